/*
 * Estimates a pulse rate from raw samples. addSample runs an 11-tap FIR filter over a sliding
 * window, takes a three-point slope of its output, then the absolute slope of those slopes, and
 * collects these magnitudes. At every 200th sample it scales the collected magnitudes by their
 * maximum and picks candidates above 0.7. The distance between well-separated candidates goes to a
 * RateAverager expecting 128, which getRate and getRateDeviation read. updateState separately
 * keeps a bit mask of value ranges not reached in each 200-sample block.
 */
package app.sensor;

import java.util.ArrayList;

public class PulseEstimator {


    private class Candidate {
        public int index;
        public double score;

        private Candidate(int index, double score) {
            this.index = index;
            this.score = score;
        }

    }


    /**
     * Advances once per magnitude examined, which is once per sample after the first 14. Candidate
     * distances are therefore in samples and carry across blocks.
     */
    private int peakIndex = 0;

    private int sampleCount = 0;

    /**
     * Expected interval for the averager, which accepts only 0.3 to 1.5 times it (38.4 to 192) and
     * rates 128 as 60.
     */
    private int bufferSize = 128;

    private RateAverager averager = new RateAverager(bufferSize);

    private ArrayList<Integer> rawWindow = new ArrayList<>();
    private ArrayList<Double> firOutputs = new ArrayList<>();
    private ArrayList<Double> slopes = new ArrayList<>();
    private ArrayList<Double> slopeMagnitudes = new ArrayList<>();

    private double maxSlope = 0;


    private final double[] firCoefficients = {-0.18895439, -0.3220602, -0.15823767, 0.49363946, 1.17282035, 1.1113869, 0.24107974, -0.63946634, -0.87496122, -0.58485883, -0.25038784};

    private Candidate firstCandidate = null;
    private Candidate lastCandidate = null;

    public int previousMask = 0;
    private int stateMask = 0;

    /**
     * Resets to bits 1, 2 and 4 at each 200th sample, so the mask stays 0 before that. A bit is
     * cleared by a value above 0, above 100 or below -200 respectively. E.g. a block staying
     * between -50 and 50 ends as 6.
     */
    private void updateState(int value) {

        if(sampleCount%200 == 0) {
            previousMask = stateMask;
            stateMask = (1 | 2 | 4);
        }

        //1
        if(value > 0) {
            stateMask &= ~(1);
        }

        //2
        if(value > 100) {
            stateMask &= ~(2);
        }

        //4
        if(value < -200) {
            stateMask &= ~(4);
        }
    }

    /**
     * Averages two successive differences, which equals (v2 - v0) / 2. E.g. 1, 4, 5 gives 2.
     */
    private static double slope(ArrayList<Double> vals) {

        return (vals.get(1) - vals.get(0)) / 2 + (vals.get(2) - vals.get(1)) / 2;
    }

    public void addSample(int rawSample) {

        sampleCount++;

        updateState(rawSample);

        rawWindow.add(rawSample);


        // The filter runs once 11 samples are held, and the oldest is dropped after each output so
        // the window slides by one.
        if (rawWindow.size() == 11) {

            double firOut = 0;

            int idx = 0;
            for (double x : firCoefficients) {
                firOut += x * rawWindow.get(idx);
                idx++;
            }
            rawWindow.remove(0);

            firOutputs.add(firOut);


            if (firOutputs.size() == 3) {

                double s = slope(firOutputs);

                firOutputs.remove(0);

                slopes.add(s);

                if (slopes.size() == 3) {

                    double sm = Math.abs(slope(slopes));

                    slopes.remove(0);

                    slopeMagnitudes.add(sm);

                    if (maxSlope < sm) {
                        maxSlope = sm;
                    }

                    // The search runs only at each 200th sample, over this block's magnitudes
                    // scaled by this block's maximum. Both are reset afterwards.
                    if (sampleCount % 200 == 0) {

                        for (double slopeMagnitude : slopeMagnitudes) {
                            double sM = slopeMagnitude / maxSlope;

                            if (sM > 0.7) {

                                Candidate candidate = new Candidate(peakIndex, sM);

                                if (firstCandidate == null) {
                                    firstCandidate = candidate;
                                    lastCandidate = candidate;

                                } else {
                                    //keep best candidate when candidates are close..
                                    if (candidate.index - lastCandidate.index >= 40 ||
                                            candidate.score > lastCandidate.score) {
                                        lastCandidate = candidate;
                                    }
                                }
                            }
                            // Checked at every index walked. Once it is over 40 past the last
                            // candidate and differs from the first, their distance is added and
                            // the last becomes the new first. E.g. first 100 and last 230 add 130,
                            // giving a rate of 60 * 128/130 ≈ 59.1.
                            if (lastCandidate != null & firstCandidate != null) {
                                if (peakIndex > lastCandidate.index + 40 & firstCandidate.index != lastCandidate.index) {
                                    averager.addInterval(lastCandidate.index - firstCandidate.index);
                                    firstCandidate = lastCandidate;
                                }
                            }

                            peakIndex++;
                        }

                        maxSlope = 0;
                        slopeMagnitudes = new ArrayList<>();
                    }
                }
            }

        }
    }

    /**
     * Returns 0 until the averager holds ten accepted intervals, and the deviation reads 100 until
     * then.
     */
    public float getRate() {
        return this.averager.getAverage();
    }
    public double getRateDeviation() {
        return this.averager.getDeviation();
    }

}
