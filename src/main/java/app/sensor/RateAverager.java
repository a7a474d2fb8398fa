package app.sensor;

import java.util.ArrayList;

/**
 * Converts intervals into rates relative to expectedInterval. It reports 0 and a deviation of 100
 * until ten rates are accepted.
 */
public class RateAverager {

    private ArrayList<Float> rates = new ArrayList<>();
    private float average = 0;
    private double deviation = 0;
    private boolean ready = false;
    private int expectedInterval;


    RateAverager(int expectedInterval) {
        super();
        this.expectedInterval = expectedInterval;
    }


    private void updateDeviation() {

        double devSquared = 0;
        for (float rate : rates) {
            double diff = (double) rate - average;
            devSquared += diff * diff;
        }
        deviation = (float) (Math.sqrt((float) (devSquared / 10)) / average);

    }


    public void addInterval(int interval) {

        float rate;
        // Intervals outside 0.3x to 1.5x are ignored. With 128 that means under 38.4 or over 192.
        if (interval < .3 * expectedInterval || interval > 1.5 * expectedInterval) {
            return;
        }

        // rate = 60 * expected / interval. For example, 64 with 128 gives 120.
        rate = 60 / (interval / (float) expectedInterval);
        rates.add(rate);

        if (!ready) {
            average += (rate / 10);

        }
        if (rates.size() >= 10) {
            // The first ten rates make the average. From the tenth rate on, the deviation is taken
            // over ten rates, then the oldest is dropped and the average moves 20% toward the new
            // rate.
            ready = true;

            updateDeviation();

            rates.remove(0);
            average = .8f * average + .2f * rate;
        }
    }

    public float getAverage() {

        return ready ? average : 0;
    }

    public double getDeviation() {

        return ready ? deviation : 100;
    }

}
