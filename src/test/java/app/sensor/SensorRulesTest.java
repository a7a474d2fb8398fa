/*
 * Checks the signal estimators and the vitals formulas by feeding them synthetic inputs and
 * comparing against the worked numbers. RateAverager gets hand-picked intervals, PulseEstimator a
 * spike train, and GlucoseEstimator paired sine waves. VitalSignsCalculator gets a mostly zero
 * profile and fixed raw temperature values. Each test builds its own objects, so no state is
 * shared between them.
 */
package app.sensor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules of the estimators and of the vitals computed from the patch profile.
 */
public class SensorRulesTest {

    @Test
    public void rateAveragerIgnoresOutOfRangeIntervalsAndReportsAfterTen() {
        // Ranges and rates scale with the constructor value: with 128, intervals from 0.3 x 128 =
        // 38.4 to 1.5 x 128 = 192 are accepted, and an interval n gives a rate of 60 x 128 / n.
        RateAverager averager = new RateAverager(128);
        averager.addInterval(30);   // under 0.3 x 128
        averager.addInterval(200);  // over 1.5 x 128
        for (int i = 0; i < 9; i++) {
            averager.addInterval(64);
        }
        // Only nine accepted intervals have arrived because the two out-of-range ones were
        // dropped, so the averager still reports the 0 average and the 100 deviation it holds
        // before ten.
        assertEquals(0, averager.getAverage(), 0);
        assertEquals(100, averager.getDeviation(), 0);
        // 64 with 128 is a rate of 120: ten steady rates average to it, with no deviation.
        averager.addInterval(64);
        assertEquals(120, averager.getAverage(), 0.01);
        assertEquals(0, averager.getDeviation(), 0.0001);
        // 128 is a rate of 60: the deviation over the last ten is taken from 120, then the
        // average steps 20% toward 60.
        averager.addInterval(128);
        // Nine rates of 120 and one of 60 differ from 120 by 60 once, so the deviation is
        // sqrt(3600 / 10) / 120, about 0.158.
        assertEquals(Math.sqrt(60 * 60 / 10.0) / 120, averager.getDeviation(), 0.0001);
        // The 20% step gives 96 + 12 = 108.
        assertEquals(0.8 * 120 + 0.2 * 60, averager.getAverage(), 0.01);
    }

    @Test
    public void pulseEstimatorFindsTheBeatOfASpikeTrain() {
        PulseEstimator pulse = new PulseEstimator();
        for (int i = 0; i < 4000; i++) {
            // One spike every 128 samples gives steady intervals of 128, which the 128 scale above
            // turns into 60.
            pulse.addSample(i % 128 == 0 ? 2000 : 0);
        }
        assertEquals(60, pulse.getRate(), 0.5);
        assertEquals(0, pulse.getRateDeviation(), 0.0001);
        // Values above 0 and above 100 occurred in the last block; none below -200 did.
        assertEquals(4, pulse.previousMask);
    }

    /**
     * Builds in-phase sines of the given period over 3000 samples. The ir amplitude stays at 2000
     * and red takes the given amplitude, so redAmplitude alone sets the red to ir beat ratio.
     */
    private static GlucoseEstimator glucoseFor(int period, int redAmplitude) {
        GlucoseEstimator estimator = new GlucoseEstimator();
        for (int i = 0; i < 3000; i++) {
            double wave = Math.sin(2 * Math.PI * i / period);
            int red = (int) (10000 + redAmplitude * wave);
            int ir = (int) (10000 + 2000 * wave);
            estimator.addSamples((int) (20000 + 5000 * wave), red, red, ir, ir);
        }
        return estimator;
    }

    @Test
    public void glucoseEstimatorTracksTheBeatAndTheRedToIrRatio() {
        GlucoseEstimator even = glucoseFor(32, 2000);
        assertEquals(60, even.getAverage(), 0.01);
        // The rate is inverse to the period: 32 samples give 60, so 24 samples give 60 x 32 / 24 =
        // 80.
        assertEquals(80, glucoseFor(24, 2000).getAverage(), 0.01);
        assertEquals(0, even.lastFlags);
        assertEquals(1.0, even.smoothedRatio, 0.001);
        // Equal red and ir beats give a smoothed ratio of 1, and with it an spo2 of -28.69 + 120.7
        // = 92.01.
        assertEquals(-28.69 + 120.7, even.spo2, 0.05);

        // A red beat far larger than the ir beat is flagged and leaves the ratio at its start.
        GlucoseEstimator flagged = glucoseFor(32, 5000);
        assertEquals(1 << 1, flagged.lastFlags & (1 << 1));
        assertEquals(0.8, flagged.smoothedRatio, 0.001);
        assertEquals(97.748, flagged.spo2, 0.001);
        // With a tie for the minimum, the first index (1, not 2) is returned.
        assertEquals(1, GlucoseEstimator.indexOfMin(new double[]{3, 1, 1}));
    }

    @Test
    public void vitalsFollowTheProfile() {
        // Every profile byte not set below stays 0.
        byte[] profile = new byte[13];
        profile[3] = 60;   // range 90
        profile[4] = 40;   // factor sqrt(90 * 40) / 60 = 1
        profile[8] = 100;  // scale
        VitalSignsCalculator vitals = new VitalSignsCalculator(profile);
        vitals.update(100);
        // 100 / 100 * 50 * (1.6 - e^-1) / 10 = 6.16
        assertEquals(6.2, vitals.getCardiacOutput(), 0);
        assertEquals(6.2, vitals.getCardiacIndex(), 0);
        // Cardiac output rounds 6.16 to one decimal, and stroke volume reads 62 from the same
        // update of 100.
        assertEquals(62, vitals.getStrokeVolume(), 0);
        assertEquals(vitals.getSystolic() - vitals.getDiastolic(), vitals.getPulsePressure());
        // The mean pressure weighs diastolic by 0.66 and systolic by 0.34, then adds 0.5 before
        // truncating, so it rounds to the nearest whole value.
        assertEquals((int) (vitals.getDiastolic() * 0.66f + vitals.getSystolic() * 0.34f + 0.5), vitals.getMeanArterialPressure());
    }

    @Test
    public void bodyTemperatureIsCompressedOutsideTheNormalRangeAndZeroOutsideReadings() {
        // The argument 2 still yields one decimal here: 36.44 becomes 36.4.
        assertEquals(36.4, VitalSignsCalculator.roundToDecimal(36.44f, 2), 0);
        // computeCelsius extrapolates from the two raw values; equal values give their mapping.
        assertEquals(36.8, VitalSignsCalculator.computeCelsius(1487, 1487), 0);
        assertEquals(36.8, VitalSignsCalculator.computeBodyTemperature(1487, 1487), 0);
        // Readings inside the normal range pass through unchanged, while those outside are pulled
        // toward it. 35.7 rises to 36.4, 39.3 falls to 38.2, and a raw value mapping to 40.0 reads
        // 0.
        assertEquals(36.4, VitalSignsCalculator.computeBodyTemperature(1496, 1496), 0);  // 35.7
        assertEquals(38.2, VitalSignsCalculator.computeBodyTemperature(1466, 1466), 0);  // 39.3
        assertEquals(0.0, VitalSignsCalculator.computeBodyTemperature(1460, 1460), 0);   // 40.0
    }
}
