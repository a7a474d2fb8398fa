/*
 * Finds beats among aligned beat segments. Each segment's peak is placed on a running sample
 * index, and peak values are smoothed with five weights. Each smoothed value above both neighbours
 * passes its time to addTimestamp.
 */
package app.sensor;

import java.util.ArrayList;

public class SmoothedBeatTracker extends BeatIntervalTracker {


    /**
     * The weights sum to 1, e.g. peaks 1, 2, 5, 2, 1 smooth to 0.1 + 0.4 + 2.0 + 0.4 + 0.1 = 3.0.
     */
    private final double[] smoothingWeights = {0.1, 0.2, 0.4, 0.2, 0.1};

    private ArrayList<BeatAlignment> beatHistory = new ArrayList<>();
    private ArrayList<TimedValue> window = new ArrayList<>();

    private ArrayList<TimedValue> smoothed = new ArrayList<>();


    public SmoothedBeatTracker(String dbg_info) {

        super(dbg_info);
        beatHistory = new ArrayList<>();

    }

    private boolean isLocalMax() {
        return smoothed.get(1).val > smoothed.get(0).val && smoothed.get(1).val > smoothed.get(2).val;
    }


    public void addBeat(BeatAlignment alignment) {

        // The caller's startIndex is overwritten, and sampleIndex then advances by the segment's
        // sample count.
        alignment.startIndex = sampleIndex;

        beatHistory.add(alignment);

        for (double s : alignment.samples) {
            sampleIndex++;
        }

        TimedValue timedBeat = new TimedValue(alignment.startIndex + alignment.peakIndex, alignment.peakValue);

        window.add(timedBeat);

        if (window.size() >=5) {

            double sum = 0;
            for (int i = 0; i < 5; i++) {
                sum += smoothingWeights[i] * window.get(i).val;
            }

            // Dated at the middle beat of the five, so a maximum is detected only three beats
            // after it occurred.
            TimedValue smoothedBeat = new TimedValue(window.get(2).timestamp, sum);

            smoothed.add(smoothedBeat);

            if (smoothed.size() == 3) {

                if (isLocalMax()) {
                    addTimestamp(smoothed.get(1).timestamp);
                }

                smoothed.remove(0);
            }

            window.remove(0);
        }

    }

}
