/*
 * Holds one sensor signal: a 128-tap FIR filter over negated raw samples, a running mean over part
 * of the recent raw samples, and the last three beats. GlucoseEstimator filters every sample, asks
 * channel 0's minimum detector for beats, and then calls buildPeak on all channels with the beat
 * length.
 */
package app.sensor;

import java.util.ArrayList;

public class SignalChannel {
    private int sampleCounter = 0;
    private int lowCounter = 0;
    public ArrayList<Integer> recentSamples = new ArrayList<>();
    public double runningSum = 0;
    public ArrayList<Integer> rawSamples = new ArrayList<>();
    public ArrayList<Double> filteredSamples = new ArrayList<>();
    public ArrayList<BeatAlignment> peaks = new ArrayList<>();
    public int index;
    private double minLevel;

    public SignalChannel(int index) {
        this.index = index;
        minLevel = 0;
    }

    /**
     * In steady state recentSamples holds 96 values and runningSum is the mean of the oldest 32:
     * each call adds the value 64 back and subtracts the one dropped. Before 96 samples it is a
     * partial sum still divided by 32.
     */
    public void addRecentSample(int sample) {
        recentSamples.add(sample);
        if (recentSamples.size() > 64) {
            runningSum = runningSum + recentSamples.get(recentSamples.size() - 64 - 1) / 32.0;
        }
        if (recentSamples.size() > 96) {
            runningSum = runningSum - recentSamples.get(0) / 32.0;
            recentSamples.remove(0);
        }
    }

    /**
     * Returns 0 for the first 128 calls; after that, the dot product of the last 128 negated
     * inputs with the coefficients, with the oldest sample on coefficient 0.
     */
    public double filterSample(int current) {
        rawSamples.add(-1 * current);
        double filtered = 0;
        if (rawSamples.size() > 128) {
            rawSamples.remove(0);
            for (int j = 0; j < 128; j++) {
                filtered += rawSamples.get(j) * GlucoseEstimator.firCoefficients[j];
            }
            filteredSamples.add(filtered);
            if (filteredSamples.size() > 128)
                filteredSamples.remove(0);
        }
        return filtered;
    }

    public BeatAlignment buildPeak(int intervalSize) {
        BeatAlignment peak = new BeatAlignment();
        peak.length = intervalSize;
        peak.peakValue = 0;

        // The interval ends at index 121, six before the newest, where isPeakReady confirms
        // minima. A straight line from start to end is subtracted: start 10, end 20 and length 5
        // give step 2, so a value of 25 at i=3 becomes 9 and the end point becomes 0.
        int startIndex = 128 - intervalSize - 6 - 1;
        double start = filteredSamples.get(startIndex);
        double step = (filteredSamples.get(startIndex+intervalSize) - start) / intervalSize;

        for (int i = 1; i <= intervalSize; i++) {
            double corrected = filteredSamples.get(startIndex + i) - i * step - start;
            peak.samples.add(corrected);
            // peakValue starts at 0, so if no corrected value is positive it stays 0 and peakIndex
            // keeps its default.
            if (corrected > peak.peakValue) {
                peak.peakValue = corrected;
                peak.peakIndex = i - 1; //store peak index on its position, not on possible insert position
            }
        }

        peak.quality = this.runningSum;
        peaks.add(peak);
        if (peaks.size() > 3) peaks.remove(0);

        return peak;
    }

    /**
     * A new minimum must lie below minLevel and below the value six samples back. A beat fires
     * when that lagged value still equals minLevel, meaning nothing lower arrived in six samples,
     * or on the 76th call without one. The exact equality works because minLevel is copied from a
     * stored value.
     */
    public boolean isPeakReady(double current) {
        boolean isPeakReady = (index == 0);

        if (!isPeakReady) return false;
        isPeakReady = false;

        sampleCounter++;
        lowCounter++;

        boolean isMinimum = current < minLevel && current < filteredSamples.get(filteredSamples.size() - 6 - 1);

        if (isMinimum) {
            minLevel = current;
            lowCounter = 0;
        } else {
            if (lowCounter > 12) {
                minLevel = current - 0.1;
            }
            if (sampleCounter > 75 || filteredSamples.get(filteredSamples.size() - 6 - 1) == minLevel) {
                isPeakReady = true;
                sampleCounter = 0;
                minLevel = current - 0.1;
            }
        }

        return isPeakReady;
    }
}
