/*
 * Turns a stream of five-value sensor readings into heart-rate and spo2 estimates. addSamples
 * feeds each SignalChannel's filter and running sum and the three beat trackers. Once channel 0
 * holds 128 filtered values, each call counts one sample and asks channel 0 whether a beat just
 * ended. On a beat every channel cuts the same interval into a BeatAlignment; when three are
 * stored, updateEstimate compares the middle one across red and ir, sets quality flags, and
 * updates smoothedRatio and spo2. Beat lengths go to history, and getBestValue picks the tracker
 * with the lowest stdDev.
 */
package app.sensor;

import java.util.ArrayList;

/**
 * Tracks three channels (0 green, 1 red, 2 ir) and maps the red/ir ratio of beat amplitudes, each
 * scaled by its channel's runningSum, to an spo2 value. Index 0 is the only channel that can
 * signal a beat, and every channel's beat buffer is built on that same beat.
 */
public class GlucoseEstimator {

    // 128-tap FIR coefficients
    public static final double[] firCoefficients = {0.015625, 0.01493809448400902, 0.012990143015004826, 0.010100679717060392,
            0.0067428059175726335, 0.0034642922037595447, 0.0007959727155898563, -0.000837447474083125,
            -0.0011893823045111447, -0.00023411334246535576, 0.0018270060598456206, 0.0045972319328221115,
            0.007549108657909635, 0.01011177396023323, 0.011766676092194273, 0.012135930253837171, 0.01104854345603981,
            0.008573168305990352, 0.005011380853271184, 0.0008518762888549275, -0.003307583358684264,
            -0.006858197144625536, -0.009282318764279988, -0.010242976223459177, -0.009645571369295461,
            -0.007660810502334182, -0.004703994501077807, -0.0013728156936660147, 0.0016473393348509016,
            0.003696002708676807, 0.004250197587252616, 0.003018435913350442, 0.0, -0.004501568709909462,
            -0.009914840681250805, -0.01548289568455866, -0.02038034507515807, -0.023847546932065332,
            -0.025321087971043273, -0.024539280967412612, -0.021604428630704525, -0.016989582349750353,
            -0.011485655178470276, -0.006093855215952343, -0.0018771254238266746, 0.0002087360914831901,
            -0.000520532113310716, -0.004343112398710391, -0.0110485434560398, -0.01992259540436357,
            -0.029805821789950927, -0.0392215225866623, -0.04655857369955791, -0.050286033658787505,
            -0.049170920464072704, -0.04246894399228862, -0.030060617695488852, -0.012511786712117525,
            0.008952650455190114, 0.03256149546287877, 0.05618437364689373, 0.07757077855054859, 0.09461114468510796,
            0.10558658911970731, 0.109375, 0.10558658911970734, 0.09461114468510799, 0.0775707785505487,
            0.05618437364689377, 0.03256149546287892, 0.008952650455190163, -0.012511786712117372,
            -0.030060617695488855, -0.042468943992288496, -0.049170920464072655, -0.05028603365878743,
            -0.04655857369955788, -0.03922152258666227, -0.02980582178995091, -0.01992259540436357,
            -0.01104854345603981, -0.004343112398710406, -0.0005205321133107208, 0.00020873609148318664,
            -0.0018771254238266876, -0.006093855215952342, -0.011485655178470295, -0.016989582349750364,
            -0.02160442863070454, -0.024539280967412615, -0.025321087971043273, -0.02384754693206534,
            -0.020380345075158054, -0.015482895684558661, -0.009914840681250783, -0.00450156870990946, 0.0,
            0.0030184359133504507, 0.004250197587252631, 0.003696002708676805, 0.0016473393348509034,
            -0.00137281569366602, -0.004703994501077807, -0.007660810502334197, -0.009645571369295475,
            -0.010242976223459202, -0.009282318764280007, -0.006858197144625577, -0.0033075833586842804,
            0.0008518762888548876, 0.005011380853271161, 0.00857316830599031, 0.0110485434560398, 0.012135930253837147,
            0.011766676092194258, 0.010111773960233217, 0.0075491086579096214, 0.004597231932822108,
            0.0018270060598456137, -0.00023411334246535923, -0.0011893823045111482, -0.000837447474083132,
            0.0007959727155898494, 0.0034642922037595343, 0.00674280591757263, 0.010100679717060392,
            0.012990143015004826, 0.014938094484009012};

    /**
     * Samples counted since the previous beat once filtering is primed; it becomes the beat length
     * given to buildPeak and history, then restarts at 0.
     */
    private int sampleCount = 0;
    /**
     * Bitmask left by the latest updateEstimate: bit 1 ratio out of bounds, 3 red/ir shape
     * mismatch, 4 above 30000, 5 below 800, 6 deep negative dip, 9 amplitude jump; 0 means the
     * beat was averaged in.
     */
    public int lastFlags;
    /**
     * Bits gather here across the three checks of one beat and are cleared after the copy to
     * lastFlags, so each beat is judged on its own.
     */
    private int flags;
    /**
     * The start value matches the spo2 default: -28.69 * 0.8 + 120.7 = 97.748.
     */
    public double smoothedRatio = 0.8;
    /**
     * Stays 98 until the first three-beat evaluation rewrites it.
     */
    public double spo2 = 98;
    /**
     * Receives each beat's length in samples; getAverage and getDeviation pass straight through to
     * it.
     */
    private RateAverager history = new RateAverager(32);
    /**
     * Working values of the last updateEstimate, kept as fields so checkRatio can read ratio.
     */
    double amplitude1 = 0, amplitude2 = 0, reference1 = 0, reference2 = 0, ratio = 0;

    /**
     * addSamples feeds index 0 with greenUp, 1 with redDown and redUp, and 2 with irDown and irUp;
     * the checks treat 1 and 2 as red and ir.
     */
    private SignalChannel[] channels = new SignalChannel[3];
    private SmoothedBeatTracker greenChannel;
    private SampleBeatTracker redChannel;
    private SampleBeatTracker irChannel;

    public GlucoseEstimator() {
        channels[0] = new SignalChannel(0);
        channels[1] = new SignalChannel(1);
        channels[2] = new SignalChannel(2);

        greenChannel = new SmoothedBeatTracker("green");
        redChannel = new SampleBeatTracker("red");
        irChannel = new SampleBeatTracker("ir");
    }

    /**
     * Uses the middle of the three stored beats (index 1), so checkChannelRanges can compare it
     * with neighbours on both sides. Example: red peak 1000 over runningSum 2000 and ir peak 1500
     * over 2000 give ratio 0.5 / 0.75 ≈ 0.667.
     */
    private void updateEstimate() {
        amplitude1 = channels[1].peaks.get(1).peakValue;
        amplitude2 = channels[2].peaks.get(1).peakValue;
        reference1 = channels[1].peaks.get(1).quality;
        reference2 = channels[2].peaks.get(1).quality;
        ratio = (amplitude1 / reference1) / (amplitude2 / reference2);

        // 0/0 gives NaN; mapping it to 0 makes checkRatio flag it through ratio < 0.5.
        if (Double.isNaN(ratio)) {
            ratio = 0;
        }

        // Flags are set after ratio is known and before smoothing, so checkRatio compares against
        // the smoothedRatio of earlier beats.
        evaluateFlags();

        // A flagged beat never enters the average; only the drift toward 0.8 runs.
        if (flags > 0) {
            decaySmoothedRatio();
        } else {
            // Exponential average weighting the new beat by 0.1: from 0.8, a ratio of 1.0 gives
            // 0.82.
            smoothedRatio = 0.9 * smoothedRatio + 0.1 * ratio;
        }

        // A ratio of 1.0 gives 92.01, and each +0.1 of ratio lowers spo2 by 2.869.
        spo2 = -28.69 * smoothedRatio + 120.7;

        lastFlags = flags;
        flags = 0;
    }

    private void evaluateFlags() {
        checkChannelRanges();
        checkCorrelation();
        checkRatio();
    }

    /**
     * Dividing each sample by its own beat's peak lets shapes compare regardless of amplitude.
     * length comes from the red beat; the ir beat was built in the same call with the same
     * sampleCount, so both lists have that many entries. Example: absolute differences 0.1, 0.2
     * and 0.3 over a 3-sample beat give a mean of 0.2, which sets bit 3.
     */
    private void checkCorrelation() {
        double peak1 = channels[1].peaks.get(1).peakValue;
        double peak2 = channels[2].peaks.get(1).peakValue;
        ArrayList<Double> samples1 = channels[1].peaks.get(1).samples;
        ArrayList<Double> samples2 = channels[2].peaks.get(1).samples;
        int length = channels[1].peaks.get(1).length;
        double diffSum = 0;

        for (int i = 0; i < length; i++) {
            double normalized1 = samples1.get(i) / peak1;
            double normalized2 = samples2.get(i) / peak2;

            if (normalized2 < -0.2 || normalized1 < -0.2) { //flag 6
                flags |= 1 << 6;
            }

            diffSum += Math.abs(normalized1 - normalized2);
        }

        if (diffSum / length > 0.1) { //flag 3
            flags |= 1 << 3;
        }
    }

    /**
     * Besides the fixed 0.5 to 2 range, a ratio above 1.5 is flagged when it exceeds twice the
     * smoothed value: with smoothedRatio 0.85, ratio 1.8 is flagged and 1.6 is not.
     */
    private void checkRatio() {
        if ((ratio > 2 * smoothedRatio && ratio > 1.5) || ratio < 0.5 || ratio > 2) { // flag 1
            flags |= 1 << 1;
        }
    }

    /**
     * Runs on all three channels, green included, and needs three stored peaks in each; addSamples
     * builds a peak in every channel on each beat, so when red holds three, so do the others. Bit
     * 9 fires when the middle amplitude is more than three times a neighbour or under a third of
     * it, e.g. 500, 1600, 1500.
     */
    private void checkChannelRanges() {
        for (SignalChannel channel : channels) {
            if (channel.peaks.get(0).peakValue > 3 * channel.peaks.get(1).peakValue ||
                    channel.peaks.get(1).peakValue > 3 * channel.peaks.get(0).peakValue ||
                    channel.peaks.get(1).peakValue > 3 * channel.peaks.get(2).peakValue ||
                    channel.peaks.get(2).peakValue > 3 * channel.peaks.get(1).peakValue) { // flag 9
                flags |= 1 << 9;
            }

            if (channel.peaks.get(1).peakValue > 30000) { // flag 4
                flags |= 1 << 4;
            }

            if (channel.peaks.get(1).peakValue < 800) { // flag 5
                flags |= 1 << 5;
            }
        }
    }

    /**
     * Moves smoothedRatio down 0.01 per flagged beat only while above 0.8, so it can settle just
     * under: 0.805 becomes 0.795 and then stays.
     */
    private void decaySmoothedRatio() {
        if (smoothedRatio > 0.8) {
            smoothedRatio -= 0.01;
        }
    }

    /**
     * Strict < keeps the first index on ties; an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int indexOfMin(double[] array) {
        int minIndex = 0;
        double minValue = array[0];
        for (int i = 1; i < array.length; i++) {
            if (array[i] < minValue) {
                minIndex = i;
                minValue = array[i];
            }
        }
        return minIndex;
    }

    /**
     * Filtering runs before the beat test so channel 0's newest value, returned as greenDown, is
     * already in filteredSamples when isPeakReady and buildPeak read it. The Up values feed only
     * runningSum, which becomes each beat's quality.
     */
    public void addSamples(int greenUp, int redUp, int redDown, int irUp, int irDown) {
        double greenDown = channels[0].filterSample(greenUp);
        channels[1].filterSample(redDown);
        channels[2].filterSample(irDown);

        irChannel.addSample(irDown);
        redChannel.addSample(redDown);

        channels[1].addRecentSample(redUp);
        channels[2].addRecentSample(irUp);

        // filteredSamples reaches 128 only on the 256th call: the first 128 calls fill rawSamples,
        // and each later call adds one filtered value. buildPeak indexes into this full window.
        if (channels[0].filteredSamples.size() >= 128) { //continue only if there are enough samples
            sampleCount++;

            // isPeakReady forces a beat on its 76th call without one and is called exactly when
            // sampleCount increments, so a beat interval is at most 76 samples.
            if (channels[0].isPeakReady(greenDown)) { //evaluate peaks only when the green channel reports a beat
                for (SignalChannel channel : channels) {
                    // Cutting the same interval from every channel keeps red and ir beats aligned
                    // sample by sample for checkCorrelation.
                    BeatAlignment peak = channel.buildPeak(sampleCount);
                    if (channel.index == 0) greenChannel.addBeat(peak);
                }

                // Red reaches three peaks on the third beat and stays there, since buildPeak drops
                // the oldest.
                if (channels[1].peaks.size() == 3) { // 3 peaks are sufficient for evaluation
                    updateEstimate();
                }
                // The interval is recorded before sampleCount restarts for the next beat.
                history.addInterval(sampleCount);
                sampleCount = 0;
            }
        }
    }

    public float getAverage() {
        return history.getAverage();
    }

    public double getDeviation() {
        return history.getDeviation();
    }

    /**
     * Order is green, ir, red; indexOfMin takes the first lowest stdDev, so ties favour green,
     * then ir. Math.round returns a long, cast to int.
     */
    public int getBestValue() {
        double[] stdDevs = new double[3];
        stdDevs[0] = greenChannel.stdDev;
        stdDevs[1] = irChannel.stdDev;
        stdDevs[2] = redChannel.stdDev;
        double[] bpms = new double[3];
        bpms[0] = greenChannel.bpm;
        bpms[1] = irChannel.bpm;
        bpms[2] = redChannel.bpm;
        return (int) Math.round(bpms[indexOfMin(stdDevs)]);
    }

    public double getGreenValue() {
        return greenChannel.bpm;
    }

    public double getGreenQuality() {
        return greenChannel.stdDev;
    }

    public double getIrValue() {
        return irChannel.bpm;
    }

    public double getIrQuality() {
        return irChannel.stdDev;
    }

    public double getRedValue() {
        return redChannel.bpm;
    }

    public double getRedQuality() {
        return redChannel.stdDev;
    }
}
