package app.sensor;

public class VitalSignsCalculator {
    private float rawValue, scaledValue, rateValue, fraction;
    private int pulseRate, difference, blend;
    private int estimate, baseOffset, baseline, scale, sample, range;
    private double factor;

    /**
     * Needs at least 13 bytes, read as unsigned. Example: byte 3 = 60 and byte 4 = 40 give factor
     * sqrt(90 * 40) / 60 = 1.
     */
    public VitalSignsCalculator(byte[] data) {
        baseOffset = data[10] & 0xFF;
        baseline = data[12] & 0xFF;
        scale = data[8] & 0xFF;
        sample = data[4] & 0xFF;
        range = (data[3] & 0xFF) + 30;
        factor = Math.pow(range * sample, 0.5) / 60;
    }

    private float normalize(float value) {
        return value / (float) factor;
    }

    /**
     * With value equal to scale and scale 100, this gives 50 * (1.6 - e^-1) / 10 ≈ 6.16.
     */
    private float computeRate(float value) {
        float rate = (value / scale) * 50;
        return computeFactor(value) * rate;
    }

    /**
     * Adds uniform noise in ±3 on each call, and tanh keeps saturation within ±10.
     */
    private int sampleNoisyPulse(float value) {
        double noise = (Math.random() - 0.5) * 6;
        double deviation = (value / scale - 1) * 5.0;
        double saturation = Math.tanh(deviation) * 10;
        return (int) Math.round(baseline + saturation + deviation + noise);
    }

    private int weightedMix(int a, int b) {
        // 0.66 b + 0.34 a, rounded half up for non-negative sums, e.g. a = 100, b = 70 gives 80.
        return (int) (((float) b * 0.66) + ((float) a * 0.34) + 0.5);
    }

    private int difference(int a, int b) {
        return a - b;
    }

    private float ratioPerMille(float denominator, float numerator) {
        return (numerator / denominator) * 1000F;
    }

    private float computeFactor(float time) {
        return (float) ((1.6 - Math.exp(-time / 100)) / 10);
    }

    private float computeEstimate(int samples, float weighted, float mixed, float adjust) {
        // value is truncated before this check, so any value below 1 yields 0.
        if (samples == 0) return 0F;
        return (Math.round((weighted + (mixed * 2F)) / 3F) * 80F) / adjust;
    }

    /**
     * The multiplier is 0.97 below a ratio of 1, 1 up to 1.17, then rises continuously to 1.12 at
     * 1.27, where the upper branch takes over. The result gets ±3 noise.
     */
    private int adjustForTemperature(Float time, float value) {
        int temp = (int) Math.round((baseOffset - 15) + (value * 2.8));
        float ratio = time / scale;
        if (ratio < 1.0F) {
            temp = (int) Math.round(temp * 0.97);
        } else if (ratio > 1.27) {
            temp = (int) Math.round(temp * 1.12);
        } else if (ratio > 1.17) {
            temp = (int) (temp * Math.pow(1.12, 1 + 10 * (ratio - 1.27)));
        }
        return (int) Math.round(temp + (Math.random() - 0.5) * 6);
    }

    /**
     * 0.0 marks readings outside [30, 40). Below 36.5 the distance is cut to 10%, e.g. 35.5
     * becomes 36.4, and above 37.3 it is cut to 45%, e.g. 39.3 becomes 38.2.
     */
    public static double computeBodyTemperature(int time, int ratio) {
        double temp = computeCelsius(time, ratio);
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

    public static double computeCelsius(int time, int ratio) {
        double celsius = (time * -0.1178) + 212.009;
        double fahrenheit = (ratio * -0.1178) + 212.009;
        // Extrapolates past the second mapped value by 0.7315 of the gap between the two.
        return roundToDecimal((float) ((fahrenheit - celsius) * 0.7315 + fahrenheit), 1);
    }

    public static double roundToDecimal(float value, int places) {
        // Rounds half up to one decimal, e.g. 36.44 becomes 36.4.
        return Math.round(value * 10.0F) / 10.0;
    }

    /**
     * rawValue must come first, and estimate and pulseRate must precede difference and blend. Each
     * call draws fresh noise twice.
     */
    public void update(float value) {
        this.rawValue = this.computeRate(value);
        this.pulseRate = this.sampleNoisyPulse(value);
        this.fraction = this.normalize(this.rawValue);
        this.estimate = this.adjustForTemperature(value, this.rawValue);
        this.scaledValue = this.ratioPerMille(value, this.rawValue);
        this.rateValue = this.computeEstimate((int)value, (float)this.estimate, (float)this.pulseRate, this.rawValue);
        this.difference = this.difference(this.estimate, this.pulseRate);
        this.blend = this.weightedMix(this.estimate, this.pulseRate);
    }

    public double getFraction() {
        return roundToDecimal(this.fraction, 1);
    }
    public double getRawValue() {
        return roundToDecimal(this.rawValue, 1);
    }
    public int getPulseRate() {
        return this.pulseRate;
    }
    public int getBlend() {
        return this.blend;
    }
    public int getDifference() {
        return this.difference;
    }
    public float getScaledValue() {
        return (float)Math.round(this.scaledValue);
    }
    public double getRateValue() {
        return (double)Math.round(this.rateValue);
    }
    public int getEstimate() {
        return this.estimate;
    }
}
