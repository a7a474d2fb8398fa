/*
 * Turns raw sensor packets into ECG, PPG and bioz sample buffers and feeds every new sample to two
 * estimators, whose results the getters read. parsePacket handles two layouts: a fixed 29-byte one
 * with 18-bit ECG and absolute PPG, and a variable one whose header byte selects delta-coded or
 * absolute PPG and an optional bioz value. Delta decoding adds onto the prev values kept between
 * calls, so packets must come in arrival order. The public lists are trimmed as samples arrive and
 * replaced by flushBuffers, so a reader has to take a fresh reference after a flush.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import app.sensor.GlucoseEstimator;
import app.sensor.PulseEstimator;
import app.sensor.VitalSignsCalculator;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Decodes device packets into rolling ECG, PPG and bioz buffers and feeds the estimators. Only
 * parsePacket is synchronized.
 */
public class SignalProcessor {
    /**
     * This is 0x800000 = 8388608, the sign bit of a 24-bit value.
     */
    private static final int SIGN_THRESHOLD_24BIT = Integer.parseInt("800000", 16);
    int previousEcgIndex = -1;//-1 means that no packet index has been recorded yet.
    /**
     * At most 1280 ECG samples, oldest first; flushBuffers replaces the list.
     */
    public ArrayList<Integer> ecgValues = new ArrayList<>();
    /**
     * The six PPG lists get one entry per packet and keep at most 320, and index i in each list
     * comes from the same packet.
     */
    public ArrayList<Integer> ppgGreenG2Values = new ArrayList<>();
    public ArrayList<Integer> ppgRedG2Values = new ArrayList<>();
    public ArrayList<Integer> ppgIrG2Values = new ArrayList<>();
    public ArrayList<Integer> ppgGreenG1Values = new ArrayList<>();
    public ArrayList<Integer> ppgRedG1Values = new ArrayList<>();
    public ArrayList<Integer> ppgIrG1Values = new ArrayList<>();
    /**
     * Gets an entry only from dynamic packets of type 1 or 3 and keeps at most 320, so its indices
     * do not line up with the PPG lists.
     */
    public ArrayList<Integer> biozValues = new ArrayList<>();
    /**
     * Last decoded value per channel, which the next delta packet adds onto; all start at 0.
     */
    private int prevGreenG1 = 0;
    private int prevRedG1 = 0;
    private int prevIrG1 = 0;
    private int prevGreenG2 = 0;
    private int prevRedG2 = 0;
    private int prevIrG2 = 0;
    /**
     * Fed five PPG channels per packet; the respiration, SpO2, PPG heart-rate, deviation and
     * status getters read from it.
     */
    private GlucoseEstimator ppgCalculator = new GlucoseEstimator();
    /**
     * Fed every ECG sample; getHeartRate, its deviation and getHeartRateQuality read from it.
     */
    private PulseEstimator heartRateCalculator = new PulseEstimator();
    public VitalSignsCalculator listener;


    /**
     * Masks to the field width, then applies two's complement. With threshold 128 and filter 255,
     * 240 becomes 240 - 256 = -16, and 127 is unchanged.
     */
    private static int toSigned(int signedNumber, int threshold, int bitFilter) {
        signedNumber = signedNumber & bitFilter;
        if (signedNumber >= threshold) {
            signedNumber = (signedNumber - 2 * threshold);
        }
        return signedNumber;
    }

    // delta values are a single signed byte, other values two little-endian bytes
    private static int readSigned16(byte[] bytes, boolean isDelta) {
        int signedNumber = 0;
        // Bytes are combined from the highest index down, so index 0 ends up lowest: {0x34, 0x12}
        // reads as 0x1234 = 4660.
        for (int index = isDelta ? 0 : 1; index >= 0; index--) {
            int byteValue = 0xFF & bytes[index];
            signedNumber = (signedNumber << 8) + byteValue;
        }
        if (isDelta) {
            signedNumber = toSigned(signedNumber, 128, 255);
        } else {
            // Absolute 16-bit values stay unsigned, so {0xFF, 0xFF} gives 65535, while the delta
            // byte 0xFF gives -1.
            signedNumber = 0xFFFF & signedNumber;
        }
        return signedNumber;
    }

    // little-endian; delta values are 2 bytes, other values 3 bytes
    private static int readSigned24(byte[] bytes, boolean isDelta) {
        int signedNumber = 0;
        // Absolute bytes {0x00, 0x00, 0x80} give 0x800000, which becomes -8388608; delta bytes
        // {0xFE, 0xFF} give 0xFFFE, which becomes -2.
        for (int index = isDelta ? 1 : 2; index >= 0; index--) {
            int byteValue = bytes[index] & 0xFF;
            signedNumber = (signedNumber << 8) + byteValue;
        }
        signedNumber = toSigned(signedNumber, isDelta ? 32768 : SIGN_THRESHOLD_24BIT, isDelta ? 65535 : 16777215);
        return signedNumber;
    }

    public int getRespirationRate() {
        return ppgCalculator.getBestValue();
    }

    public int getHeartRateQuality() {
        return heartRateCalculator.previousMask;
    }

    /**
     * Math.round returns an int here only because getRate gives a float; 72.5 becomes 73.
     */
    public int getHeartRate() {
        return Math.round(heartRateCalculator.getRate());
    }

    public double getHeartRateDeviation() {
        return heartRateCalculator.getRateDeviation();
    }

    public double getSmoothedRatio() {
        return ppgCalculator.smoothedRatio;
    }

    /**
     * The value is narrowed to float before roundToDecimal, so any precision beyond float is lost
     * first.
     */
    public double getGreenRespirationRate() {
        return VitalSignsCalculator.roundToDecimal((float) ppgCalculator.getGreenValue(), 2);
    }

    public double getGreenRespirationDeviation() {
        return VitalSignsCalculator.roundToDecimal((float) ppgCalculator.getGreenQuality(), 2);
    }

    public int getBestHeartRate() {
        // Uses the source with the lower deviation. On a tie, the rounded average from
        // ppgCalculator is used.
        return heartRateCalculator.getRateDeviation() < ppgCalculator.getDeviation() ? getHeartRate() : getPpgHeartRate();
    }

    public int getSignalQuality() {
        // Takes the smaller deviation times 100. A deviation of 0.237 gives 24. Results of 100 or
        // more, such as 1.2 giving 120, are reported as 0.
        int number = (int) Math.round(Math.min(ppgCalculator.getDeviation(), heartRateCalculator.getRateDeviation()) * 100);
        if (number >= 100) {
            number = 0;
        }
        return number;
    }

    public double getIrRespirationRate() {
        return VitalSignsCalculator.roundToDecimal((float) ppgCalculator.getIrValue(), 2);
    }

    public double getIrRespirationDeviation() {
        return VitalSignsCalculator.roundToDecimal((float) ppgCalculator.getIrQuality(), 2);
    }

    /**
     * The PPG estimator's lastFlags, passed through unchanged.
     */
    public int getStatusCode() {
        return ppgCalculator.lastFlags;
    }

    /**
     * getAverage gives a float, so Math.round yields an int, with halves rounded up.
     */
    public int getPpgHeartRate() {
        return Math.round(ppgCalculator.getAverage());
    }

    /**
     * Unrounded, unlike getPpgHeartRate.
     */
    public double getPpgHeartRateDeviation() {
        return ppgCalculator.getDeviation();
    }

    public double getRedRespirationRate() {
        return VitalSignsCalculator.roundToDecimal((float) ppgCalculator.getRedValue(), 2);
    }

    public double getRedRespirationDeviation() {
        return VitalSignsCalculator.roundToDecimal((float) ppgCalculator.getRedQuality(), 2);
    }

    /**
     * spo2 is rounded as a double: 99.5 gives 100, and 100.4 is capped to 100.
     */
    public int getSpo2() {
        // The value is capped at 100 and rounded otherwise.
        return ppgCalculator.spo2 > 100 ? 100 : (int) Math.round(ppgCalculator.spo2);
    }

    /**
     * Each call appends exactly one value to every PPG list and four to the ECG list, plus one
     * bioz value for dynamic types 1 and 3; the lock keeps concurrent calls from interleaving
     * their updates to the prev values.
     */
    public synchronized void parsePacket(byte[] packet) {
        int greenG2;
        int greenG1;
        int irG2;
        int irG1;
        int redG2;
        int redG1;
        // A 29-byte packet has a fixed layout. Any other length starts with a header byte holding
        // the index and the type.
        if(packet.length != 29) {//dynamic length packet
            byte idx = packet[0];
            // Header 0x45 gives index 5 and type 2.
            int ecgIdx = idx & 0x1F;//lower 5 bits
            // idx is a signed byte, so headers of 0x80 and above give a negative type, for example
            // 0xE0 gives -1. Those fall into the zero branch below.
            int packetType = idx >> 5;//upper 3 bits
            // The index runs from 0 to 31, so a wrap from 31 to 0 is accepted. A first packet with
            // index 0 is also accepted, but any other first index logs a warning.
            if (ecgIdx - previousEcgIndex != 1 && ecgIdx != 0) {
                //ecg index does not follow the previous one
                AppLogger.logWarn("PACKET_INDEX", "Packet index is inconsistent ecg_idx==" + ecgIdx + " previous_ecg_idx==" + previousEcgIndex);
            }
            // The index is stored even when it did not follow, so the check resumes from the new
            // index.
            previousEcgIndex = ecgIdx;
            // Types 0 and 1 carry PPG as differences from the previous sample. Types 2 and 3 carry
            // absolute values.
            boolean useDeltaCompression = (packetType == 0) || (packetType == 0x1);
            if (packetType == 0x3 || (packetType == 0x1)) {
                //packetType 1 or 3 contain a bioz value
                int bioz = 0;
                // The three bytes before the last byte form a big-endian value, and only its low
                // 20 bits are kept. The last byte is never read.
                byte[] biozValue = Arrays.copyOfRange(packet, (packet.length) - 4, (packet.length) - 1);
                for (byte packetByte : biozValue) {
                    bioz = (bioz << 8) + (packetByte & 0xFF);
                }
                biozValues.add(bioz & 0xFFFFF);//keep the lower 20 bits
                // At most 320 bioz samples are kept, and the oldest is dropped first.
                if (biozValues.size() > 320) {
                    biozValues.remove(0);
                }
            }
            if (useDeltaCompression) {
                // G1 deltas are one byte each, at offsets 9 to 11. G2 deltas are two bytes each,
                // at offsets 12 to 17. They add onto the prev values, so after a zeroed packet the
                // following deltas build up from 0.
                int deltaGreenG1 = readSigned16(Arrays.copyOfRange(packet, 9, 10), true);
                greenG1 = prevGreenG1 + deltaGreenG1;

                int deltaIrG1 = readSigned16(Arrays.copyOfRange(packet, 10, 11), true);
                irG1 = prevIrG1 + deltaIrG1;

                int deltaRedG1 = readSigned16(Arrays.copyOfRange(packet, 11, 12), true);
                redG1 = prevRedG1 + deltaRedG1;

                // The two-byte deltas are little-endian, so bytes 0x10 0x00 add 16.
                int deltaGreenG2 = readSigned24(Arrays.copyOfRange(packet, 12, 14), true);
                greenG2 = prevGreenG2 + deltaGreenG2;

                int deltaIrG2 = readSigned24(Arrays.copyOfRange(packet, 14, 16), true);
                irG2 = prevIrG2 + deltaIrG2;

                int deltaRedG2 = readSigned24(Arrays.copyOfRange(packet, 16, 18), true);
                redG2 = prevRedG2 + deltaRedG2;
            } else if ((packetType == 0x2) || (packetType == 0x3)) {
                // G1 values are two bytes each, at offsets 9 to 14, and read unsigned. G2 values
                // are three bytes each, at offsets 15 to 23, and read signed.
                greenG1 = readSigned16(Arrays.copyOfRange(packet, 9, 11), false);
                irG1 = readSigned16(Arrays.copyOfRange(packet, 11, 13), false);
                redG1 = readSigned16(Arrays.copyOfRange(packet, 13, 15), false);
                greenG2 = readSigned24(Arrays.copyOfRange(packet, 15, 18), false);
                irG2 = readSigned24(Arrays.copyOfRange(packet, 18, 21), false);
                redG2 = readSigned24(Arrays.copyOfRange(packet, 21, 24), false);
            } else {
                //packet type is not recognized, initialize variables to 0 and continue
                greenG1 = 0;
                irG1 = 0;
                redG1 = 0;
                greenG2 = 0;
                irG2 = 0;
                redG2 = 0;
            }
            // The prev values are updated only by dynamic packets. A 29-byte packet leaves them
            // unchanged for the next delta packet.
            prevGreenG1 = greenG1;
            prevRedG1 = redG1;
            prevIrG1 = irG1;
            prevGreenG2 = greenG2;
            prevRedG2 = redG2;
            prevIrG2 = irG2;
            // There are four ECG samples, two bytes each, big-endian, at offsets 1 to 8. For
            // example 0xFF 0xFE becomes 65534, which is -2.
            for (int i = 0; i < 4; i++) {
                // Sample i spans bytes 1+2i and 2+2i, so sample 3 is bytes 7 and 8.
                byte[] ecgPacketValue = Arrays.copyOfRange(packet, 1 + 2 * i, 1 + (2 * (i + 1)));
                int ecgValue = 0;
                for (byte packetValue : ecgPacketValue) {
                    ecgValue = (ecgValue << 8) + (packetValue & 0xFF);
                }
                ecgValue = toSigned(ecgValue, 32768, 65535);
                ecgValues.add(ecgValue);

                // The ECG buffer is capped at 1280, which is four samples per packet times 320
                // packets.
                if (ecgValues.size() > 1280) {
                    ecgValues.remove(0);
                }
                // Each ECG sample is passed to the heart-rate estimator in arrival order, right
                // after it is buffered.
                heartRateCalculator.addSample(ecgValue);
            }
        } else {//static length of 29 bytes
            // Here there are four samples of three bytes each, at offsets 1 to 12. The shift by 6
            // keeps the top 18 bits. 0xFFFFC0 becomes 262143, which is -1, and 131072, the sign
            // bit alone, is -131072.
            for (int i = 0; i < 4; i++) {
                // Sample i spans bytes 1+3i to 3+3i, so the last sample is bytes 10 to 12.
                byte[] ecgPacketValue = Arrays.copyOfRange(packet, 1 + 3 * i, 1 + (3 * (i + 1)));
                int ecgValue = 0;
                for (byte packetValue : ecgPacketValue) {
                    ecgValue = (ecgValue << 8) + (packetValue & 0xFF);
                }
                ecgValue = (ecgValue & 16777215) >>> 6;
                if (ecgValue >= 131072) {
                    ecgValue = (ecgValue - 262144);
                }
                ecgValues.add(ecgValue);
                if (ecgValues.size() > 1280) {
                    ecgValues.remove(0);
                }
                heartRateCalculator.addSample(ecgValue);
            }

            // Each colour stores a three-byte G2 value followed by a two-byte G1 value, starting
            // at offset 13. Byte 28 is not read.
            greenG2 = readSigned24(Arrays.copyOfRange(packet, 13, 16), false);

            greenG1 = readSigned16(Arrays.copyOfRange(packet, 16, 18), false);

            irG2 = readSigned24(Arrays.copyOfRange(packet, 18, 21), false);

            irG1 = readSigned16(Arrays.copyOfRange(packet, 21, 23), false);

            redG2 = readSigned24(Arrays.copyOfRange(packet, 23, 26), false);

            redG1 = readSigned16(Arrays.copyOfRange(packet, 26, 28), false);

        }

        // Both layouts reach this point, so every packet adds one sample per PPG channel, zeros
        // for an unknown type.
        ppgGreenG2Values.add(greenG2);
        ppgGreenG1Values.add(greenG1);
        ppgIrG2Values.add(irG2);
        ppgIrG1Values.add(irG1);
        ppgRedG2Values.add(redG2);
        ppgRedG1Values.add(redG1);

        // All six PPG lists always grow together, so checking one size trims them all in step.
        if (ppgGreenG2Values.size() > 320) {
            ppgGreenG2Values.remove(0);
            ppgGreenG1Values.remove(0);
            ppgIrG2Values.remove(0);
            ppgIrG1Values.remove(0);
            ppgRedG2Values.remove(0);
            ppgRedG1Values.remove(0);
        }

        // The argument order matters to the estimator. greenG1 is not passed.
        ppgCalculator.addSamples(greenG2, redG1, redG2, irG1, irG2);
    }

    /**
     * Replaces the stored listener; null is accepted.
     */
    public void setListener(VitalSignsCalculator listener) {
        this.listener = listener;

    }

    /**
     * The lists are replaced rather than cleared, so any reference taken earlier keeps the old
     * samples. The estimators, the prev values and previousEcgIndex are not reset.
     */
    public void flushBuffers() {
        AppLogger.logInfo("raw_data_bytes", "ecg size = " + ecgValues.size()
                + "\nppg_green_g2_Arr size = " + ppgGreenG2Values.size() + ", ppg_green_g1_Arr size = " + ppgGreenG1Values.size()
                + "\nppg_ir_g2_Arr size = " + ppgIrG2Values.size() + ", ppg_ir_g1_Arr size = " + ppgIrG1Values.size()
                + "\nppg_red_g2_Arr size = " + ppgRedG2Values.size() + ", ppg_red_g1_Arr size = " + ppgRedG1Values.size()
                + "\nbioz_Arr size = " + biozValues.size());
        ecgValues = new ArrayList<>();
        ppgGreenG2Values = new ArrayList<>();
        ppgRedG2Values = new ArrayList<>();
        ppgIrG2Values = new ArrayList<>();
        ppgGreenG1Values = new ArrayList<>();
        ppgRedG1Values = new ArrayList<>();
        ppgIrG1Values = new ArrayList<>();
        biozValues = new ArrayList<>();
    }
}
