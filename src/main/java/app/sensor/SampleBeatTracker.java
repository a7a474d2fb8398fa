/*
 * Detects beats in a raw sample stream and feeds their times to the inherited interval tracker.
 * addSample removes large jumps, smooths the values with a 32-sample moving average and keeps up
 * to 500 filtered values. shouldAlign then decides on each new value whether a beat has ended.
 * When it has, alignBeat detrends the samples since the last beat and finds the peak, whose
 * position goes to addTimestamp.
 */
package app.sensor;

import cloud.brirenex.HOME_CARE_PATCH.AppLogger;

import java.util.ArrayList;

public class SampleBeatTracker extends BeatIntervalTracker {

    private static int instanceCount;


    private boolean initialized = false;
    /**
     * Sum of every jump larger than 5000 seen so far, subtracted from each raw sample.
     */
    private int wrapOffset = 0;
    private int lastRaw = 0;
    private int callsSinceMin = 0;
    private int callsSinceBeat = 0;
    private double threshold = 0;
    private double runningSum = 0;
    private int samplesSinceAlign = 0;

    private ArrayList<Integer> rawWindow = new ArrayList<>();
    private ArrayList<Double> filteredSamples = new ArrayList<>();


    public SampleBeatTracker(String dbg_info) {

        super(dbg_info);

        instanceCount++;

    }


    public void addSample(int rawSample) {

        // ---------------------------------------------------------------
        // STEP 1: Remove large jumps of the raw counter
        // ---------------------------------------------------------------
        if (!initialized) {
            lastRaw = rawSample;
            initialized = true;
            return;
        }

        // A step above 5000 is absorbed into the offset so the output stays at the previous level.
        // E.g. raw 100 then 9100 adds 9000 and yields 100.
        if (Math.abs(rawSample - lastRaw) > 5000)
            wrapOffset += ((rawSample - lastRaw));

        lastRaw = rawSample;

        int unwrappedSample = rawSample - wrapOffset;

        // ---------------------------------------------------------------
        // STEP 2: 32-point moving average filter
        // ---------------------------------------------------------------
        rawWindow.add(unwrappedSample);

        // Running sum of the last 32 samples each divided by 32, which is their mean once the
        // window is full.
        runningSum += (unwrappedSample / 32.0);

        if (rawWindow.size() > 32) {

            runningSum -= (rawWindow.get(0) / 32.0);

            rawWindow.remove(0);

            filteredSamples.add(runningSum);

            // The look-back of 22 in shouldAlign and alignBeat needs at least 23 values.
            // samplesSinceAlign resets together with the beat counter in shouldAlign, so its
            // length stays at most 401 and fits in the history.
            if (filteredSamples.size() > 22) {
                samplesSinceAlign++;
                if (shouldAlign(runningSum)) {
                    BeatAlignment beat = alignBeat(samplesSinceAlign);
                    // Beat time is the segment's start on the sampleIndex line plus the peak's
                    // offset inside it.
                    addTimestamp(beat.startIndex + beat.peakIndex);
                    samplesSinceAlign = 0;
                }
            }

            if (filteredSamples.size() >= 500) {
                filteredSamples.remove(0);
            }
        }
    }

    // Takes the last len filtered samples before the 22-sample lag, removes the
    // straight line between the window's end points and finds the peak.
    public BeatAlignment alignBeat(int len) {

        BeatAlignment beatAlignment = new BeatAlignment();

        beatAlignment.length = len;
        beatAlignment.peakValue = 0;
        AppLogger.logInfo("align_beat", "len: " + len + " filtered_samples.size() " +
                filteredSamples.size() + " last_min_count " + callsSinceBeat);

        // E.g. with len 3 and 100 values, the baseline is index 75, the end point is 78, and
        // indices 76 to 78 are returned.
        int zerothSampleIndex = filteredSamples.size() - len - 22;
        int middleSampleIndex = filteredSamples.size() - 22;


        double baseline = filteredSamples.get(zerothSampleIndex);
        // At i = len the detrended value is exactly 0. The peak must therefore be above 0, or
        // peakIndex keeps its default of 0.
        double step = (filteredSamples.get(middleSampleIndex) - baseline) / len;

        // sampleIndex advances by len, so consecutive segments continue one index line.
        beatAlignment.startIndex = sampleIndex;

        for (int i = 1; i <= len; i++) {
            //subtract linear approximation to correct for slope
            double val = filteredSamples.get(zerothSampleIndex + i) - (step * i) - baseline;

            beatAlignment.samples.add(val);
            if (val > beatAlignment.peakValue) {
                beatAlignment.peakValue = val;
                beatAlignment.peakIndex = i - 1;
            }
            sampleIndex++;
        }


        return beatAlignment;
    }

    public boolean shouldAlign(double filteredSample) {

        boolean new_beat = false;

        callsSinceBeat++;
        callsSinceMin++;


        // A new low below the threshold and below the value 22 back lowers the threshold and never
        // reports a beat on that call.
        if (filteredSample < threshold && filteredSample < filteredSamples.get(filteredSamples.size() - 22)) {

            threshold = filteredSample;
            callsSinceMin = 0;
            return false;

        } else if (callsSinceMin > 44) {

            threshold = filteredSample - .1;
        }

        // A beat is reported after 400 calls without one, or when the value 22 back exactly equals
        // the threshold, i.e. the last low has moved that far back unreplaced.
        if (callsSinceBeat > 400 || filteredSamples.get(filteredSamples.size() - 22) == threshold) {

            new_beat = true;
            callsSinceBeat = 0;
            threshold = filteredSample - .1;
        }

        return new_beat;
    }

}
