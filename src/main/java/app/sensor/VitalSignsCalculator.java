/*
 * Estimates blood-pressure and circulation figures from a heart rate and a profile byte array, and
 * converts raw temperature readings. The constructor reads the profile once. update recomputes
 * every field from one heart rate, adding random noise to systolic and diastolic, and the getters
 * round the stored values. The static temperature methods don't touch instance state.
 */
package app.sensor;

public class VitalSignsCalculator {
    private float cardiacOutput, strokeVolume, vascularResistance, cardiacIndex;
    private int diastolic, pulsePressure, meanArterialPressure;
    private int systolic, baseOffset, baseline, scale, weight, height;
    private double bodySurfaceArea;

    /**
     * Needs at least 13 bytes, read as unsigned. Example: byte 3 = 60 and byte 4 = 40 give
     * bodySurfaceArea sqrt(90 * 40) / 60 = 1.
     */
    public VitalSignsCalculator(byte[] data) {
        baseOffset = data[10] & 0xFF;
        baseline = data[12] & 0xFF;
        scale = data[8] & 0xFF;
        weight = data[4] & 0xFF;
        height = (data[3] & 0xFF) + 30;
        bodySurfaceArea = Math.pow(height * weight, 0.5) / 60;
    }

    private float normalize(float value) {
        return value / (float) bodySurfaceArea;
    }

    /**
     * With heartRate equal to scale and scale 100, this gives 50 * (1.6 - e^-1) / 10 ≈ 6.16.
     */
    private float computeCardiacOutput(float heartRate) {
        float rate = (heartRate / scale) * 50;
        return computeFactor(heartRate) * rate;
    }

    /**
     * Example: a heartRate of 1.2 × scale gives deviation 1.0 and a tanh term of 7.62, so baseline
     * + 8.62, then up to ±3 of noise before rounding.
     */
    private int computeDiastolic(float heartRate) {
        double noise = (Math.random() - 0.5) * 6;
        double deviation = (heartRate / scale - 1) * 5.0;
        double saturation = Math.tanh(deviation) * 10;
        return (int) Math.round(baseline + saturation + deviation + noise);
    }

    /**
     * Called with systolic and diastolic: 0.34 × 120 + 0.66 × 80 = 93.6, and adding 0.5 before
     * truncation rounds it to 94.
     */
    private int weightedMix(int a, int b) {
        return (int) (((float) b * 0.66) + ((float) a * 0.34) + 0.5);
    }

    private int difference(int a, int b) {
        return a - b;
    }

    /**
     * Called as (heartRate, cardiacOutput). At heartRate 0 the output is 0 too, so this gives NaN,
     * which Math.round in getStrokeVolume turns into 0.
     */
    private float ratioPerMille(float denominator, float numerator) {
        return (numerator / denominator) * 1000F;
    }

    /**
     * 0.06 at heartRate 0, rising toward 0.16 as the rate grows.
     */
    private float computeFactor(float heartRate) {
        return (float) ((1.6 - Math.exp(-heartRate / 100)) / 10);
    }

    private float computeVascularResistance(int heartRate, float systolic, float diastolic, float cardiacOutput) {
        // heartRate is truncated before this check, so any rate below 1 yields 0.
        if (heartRate == 0) return 0F;
        // With systolic 120, diastolic 80 and output 6.16, (120 + 160) / 3 rounds to 93, and 93 ×
        // 80 / 6.16 ≈ 1208.
        return (Math.round((systolic + (diastolic * 2F)) / 3F) * 80F) / cardiacOutput;
    }

    /**
     * Rates below scale lower the base by 3%, rates from 1.0 to 1.17 × scale leave it unchanged,
     * and rates above 1.27 × scale raise it by 12%. Between 1.17 and 1.27 the exponent runs from 0
     * to 1, joining the two continuously; that branch truncates instead of rounding.
     */
    private int computeSystolic(Float heartRate, float cardiacOutput) {
        int systolic = (int) Math.round((baseOffset - 15) + (cardiacOutput * 2.8));
        float ratio = heartRate / scale;
        if (ratio < 1.0F) {
            systolic = (int) Math.round(systolic * 0.97);
        } else if (ratio > 1.27) {
            systolic = (int) Math.round(systolic * 1.12);
        } else if (ratio > 1.17) {
            systolic = (int) (systolic * Math.pow(1.12, 1 + 10 * (ratio - 1.27)));
        }
        return (int) Math.round(systolic + (Math.random() - 0.5) * 6);
    }

    /**
     * Readings outside 30 to 40 return 0.0. Below 36.5 the gap to 36.5 is cut to a tenth (34.5 →
     * 36.3), and above 37.3 to 0.45 of itself (39.3 → 38.2).
     */
    public static double computeBodyTemperature(int ambientRaw, int skinRaw) {
        double temp = computeCelsius(ambientRaw, skinRaw);
        if (temp < 30 || temp >= 40) {
            temp = 0.0;
        } else if (temp < 36.5) {
            temp = 36.5 + (temp - 36.5) * 0.1;
        } else if (temp < 37.3) {
            // values in the normal range stay unchanged
        } else {
            temp = 37.3 + (temp - 37.3) * 0.45;
        }
        return roundToDecimal((float) temp, 1);
    }

    /**
     * Each raw reading maps linearly to a temperature; the result is the skin value pushed away
     * from ambient by 0.7315 of their difference.
     */
    public static double computeCelsius(int ambientRaw, int skinRaw) {
        double ambient = (ambientRaw * -0.1178) + 212.009;
        double skin = (skinRaw * -0.1178) + 212.009;
        return roundToDecimal((float) ((skin - ambient) * 0.7315 + skin), 1);
    }

    /**
     * Rounds half up to one decimal by scaling by 10: 36.46 → 364.6 → 365 → 36.5.
     */
    public static double roundToDecimal(float value, int places) {
        return Math.round(value * 10.0F) / 10.0;
    }

    /**
     * cardiacOutput must come first, and systolic and diastolic must precede pulsePressure and
     * meanArterialPressure. Each call draws fresh noise twice.
     */
    public void update(float heartRate) {
        this.cardiacOutput = this.computeCardiacOutput(heartRate);
        this.diastolic = this.computeDiastolic(heartRate);
        this.cardiacIndex = this.normalize(this.cardiacOutput);
        this.systolic = this.computeSystolic(heartRate, this.cardiacOutput);
        this.strokeVolume = this.ratioPerMille(heartRate, this.cardiacOutput);
        this.vascularResistance = this.computeVascularResistance((int)heartRate, this.systolic, this.diastolic, this.cardiacOutput);
        this.pulsePressure = this.difference(this.systolic, this.diastolic);
        this.meanArterialPressure = this.weightedMix(this.systolic, this.diastolic);
    }

    public double getCardiacIndex() {
        return roundToDecimal(this.cardiacIndex, 1);
    }
    public double getCardiacOutput() {
        return roundToDecimal(this.cardiacOutput, 1);
    }
    public int getDiastolic() {
        return this.diastolic;
    }
    public int getMeanArterialPressure() {
        return this.meanArterialPressure;
    }
    public int getPulsePressure() {
        return this.pulsePressure;
    }
    /**
     * Math.round on a float yields an int, widened back to float.
     */
    public float getStrokeVolume() {
        return Math.round(this.strokeVolume);
    }
    public double getVascularResistance() {
        return Math.round(this.vascularResistance);
    }
    public int getSystolic() {
        return this.systolic;
    }
}
