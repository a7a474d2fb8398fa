/*
 * Turns beat timestamps into a smoothed beat interval, a beats-per-minute figure and the spread of
 * recent intervals. Subclasses call addTimestamp once per beat. Each interval after the first goes
 * to updateAverage, and once three intervals are held, updateStdDev runs over them before the
 * oldest is dropped.
 */
package app.sensor;

import java.util.ArrayList;

public class BeatIntervalTracker {

    public double stdDev;
    public double bpm = 0;

    protected int sampleIndex = 0;
    public double avgInterval = 5.0;

    private double prevInterval = 5.0;

    protected ArrayList<TimedValue> recentIntervals = new ArrayList<>();
    private int lastTimestamp = 0;

    public BeatIntervalTracker(String dbg_info) {
    }


    protected void addTimestamp(int t) {
        // The first call only stores the time, because a stored zero means there is no earlier
        // beat.
        if (lastTimestamp == 0) {
            lastTimestamp = t;

        } else {
            double interval = (t - lastTimestamp) / 32.0;

            updateAverage(interval);

            recentIntervals.add(new TimedValue(lastTimestamp, interval));

            if (recentIntervals.size() >= 3) {
                updateStdDev();
                recentIntervals.remove(0);
            }

            lastTimestamp = t;
        }
    }

    protected void updateAverage(double interval) {
        // Only intervals between 2 and 12 move the average. An interval within 2 of the previous
        // one and above 3 gets weight 0.4, others 0.1. E.g. average 5.0, previous 5, new 6 gives
        // 0.6*5 + 0.4*6 = 5.4 and bpm 60/5.4 ≈ 11.1.
        if (interval > 2.0 && interval < 12.0) {

            // intervals close to the previous one are weighted more strongly
            double a;
            double b;
            if (Math.abs(interval - prevInterval) < 2 && interval > 3 && interval < 12) {
                a = 0.6;
                b = 0.4;

            } else {
                a = 0.9;
                b = 0.1;
            }

            avgInterval = a * avgInterval + b * interval;
        }
        bpm = 60.0 / avgInterval;

        prevInterval = interval;


    }

    protected void updateStdDev() {

        double sum = 0;
        double mean = 0;

        for (TimedValue val : recentIntervals) {
            sum += val.val;
        }

        mean = sum / recentIntervals.size();

        double stdDevSquared = 0;
        for (TimedValue val : recentIntervals) {
            stdDevSquared += Math.pow(val.val - mean, 2);
        }

        // Population standard deviation: the squared spread is divided by the count, not by count
        // minus one.
        stdDev = Math.sqrt(stdDevSquared / recentIntervals.size());

    }


}
