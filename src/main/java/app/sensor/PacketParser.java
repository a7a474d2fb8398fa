/*
 * Decodes a raw biometric packet into a JSON object. parsePacket turns the bytes into hex tokens
 * and reads the device clock from bytes 18 to 23. It passes that clock through resolveTimestamp,
 * which may queue a date sync on the state machine and may replace the time with the app clock. It
 * then adds common fields, type-specific temperature and sensor fields, and vital signs taken from
 * a SignalProcessor when one is given, or else straight from the packet bytes. toRawJson and
 * mergeJson are separate helpers for exporting waveforms and combining objects.
 */
package app.sensor;

import cloud.brirenex.HOME_CARE_PATCH.AppLogger;
import cloud.brirenex.HOME_CARE_PATCH.HexUtil;
import cloud.brirenex.HOME_CARE_PATCH.DeviceStateMachine;
import cloud.brirenex.HOME_CARE_PATCH.DateFormatter;
import cloud.brirenex.HOME_CARE_PATCH.SignalProcessor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PacketParser {

    /**
     * Reads five consecutive hex tokens from index on as unsigned byte values. Called with 27, it
     * needs tokens 27 to 31, so the packet must hold at least 32 bytes.
     */
    private static ArrayList<Integer> parseHexRun(String[] arr, int index) {
        ArrayList<Integer> acc_arr = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            acc_arr.add(Integer.parseInt(arr[index + i], 16));
        }
        return acc_arr;
    }


    /**
     * Resolves the timestamp for an incoming packet. The device time is
     * kept unless it converts to zero or is more than 20 seconds ahead of
     * the app's clock; then the app's time is used instead.
     *
     * @param allowDeviceTimeCorrection whether to queue a date sync when
     *                                  the two clocks differ by more than
     *                                  30 seconds
     * @param deviceTimestamp           the device time as a yyMMddHHmmss
     *                                  number
     * @param deviceStateMachine        used to queue the date sync
     * @return the timestamp to use, as a yyMMddHHmmss number
     */
    private static long resolveTimestamp(boolean allowDeviceTimeCorrection, long deviceTimestamp, DeviceStateMachine deviceStateMachine) {
        // The device time and the app time both go through the same zone and yyMMddHHmmss format,
        // so the two results can be compared as plain numbers.
        TimeZone zone = DateFormatter.gmtZone;
        SimpleDateFormat format = DateFormatter.timestampFormat;
        Long device_unix_time = DateFormatter.getInstance().parseTimestampInUnit(deviceTimestamp,
                zone, format, DateFormatter.Resolution.SECONDS);
        // The app time is built by formatting now as yyMMddHHmmss and parsing it back, which drops
        // anything below a whole second before the value is read in milliseconds.
        Long app_time_stamp_ms = DateFormatter.getInstance().parseTimestampInUnit(Long.parseLong(DateFormatter.getInstance().formatNow("yyMMddHHmmss",
                zone)), zone, format, DateFormatter.Resolution.MILLIS);
        // Reduced to seconds so it matches device_unix_time, which was parsed at SECONDS
        // resolution.
        Long app_time_stamp_os = app_time_stamp_ms / 1000;

        // Diagnostic log only: none of the values built here feed into the returned timestamp.
        AppLogger.logInfo("new_time",
                " device_unix_time = " + device_unix_time +
                        " app_unix_time = " + app_time_stamp_os +
                        " app2_time_stamp = " + DateFormatter.getInstance().formatTime("yyMMddHHmmss",
                        DateFormatter.getInstance().getAdjustedTimeZone(), new Date().getTime()) +
                        " device_time_stamp: " + deviceTimestamp +
                        " fix app: " + Long.parseLong(DateFormatter.getInstance().formatTime("yyMMddHHmmss",
                        zone, app_time_stamp_ms)) +
                        " is date fine: " + DateFormatter.getInstance().isClockAccurate());

        // a device time of zero always falls back to the app time
        if (device_unix_time == 0) {
            AppLogger.logInfo("DATE_1", "app_unix_time == 0 " + (app_time_stamp_os == 0));
            AppLogger.logToErrorFile("app_unix_time == 0 " + (app_time_stamp_os == 0));

        } else {
            // A sync is queued only when correction is allowed and the device is more than 30 s
            // away in either direction. E.g. with app 1000, device 1031 or 969 queues one, while
            // 1030 or 970 does not.
            if (allowDeviceTimeCorrection
                    && (
                    device_unix_time.compareTo(app_time_stamp_os + 30) > 0 ||
                            device_unix_time.compareTo(app_time_stamp_os - 30) < 0
            )) {

                AppLogger.logInfo("new_time", "App timestamp and device timestamp diff is bigger than 30 seconds. app:"
                        + app_time_stamp_os + " device: " + device_unix_time + " diff: " + (deviceTimestamp - app_time_stamp_os));

                AppLogger.logToErrorFile("App timestamp and device timestamp diff is bigger than 30 seconds. app:"
                        + app_time_stamp_os + " device: " + device_unix_time);

                deviceStateMachine.queueDateSync();

            }

            // The device time is kept whenever it is at most 20 s ahead of the app, and any amount
            // behind is accepted. With app 1000, device 1020 is returned unchanged and 1021 falls
            // through to the app time.
            if (device_unix_time.compareTo(app_time_stamp_os + 20) <= 0) {
                return deviceTimestamp;
            }

            AppLogger.logToErrorFile("device_unix_time.compareTo(app_unix_time+20) > 0 app: " + app_time_stamp_os + " device: " + device_unix_time);
        }

        // Reached when the device time parsed to zero or is more than 20 s ahead. The app time in
        // milliseconds is formatted back into a yyMMddHHmmss number.
        return Long.parseLong(DateFormatter.getInstance().formatTime("yyMMddHHmmss",
                zone, app_time_stamp_ms));
    }

    /**
     * Copies every key of json2 into json1, overwriting keys already present, and returns json1
     * itself. A null json2 leaves json1 unchanged, and a key whose put throws is logged and
     * skipped while the loop continues.
     */
    public static JSONObject mergeJson(JSONObject json1, JSONObject json2) {

        if (json2 != null) {
            Iterator<?> keys = json2.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    json1.put(key, json2.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppLogger.logException(e);
                }
            }
        }
        return json1;
    }


    /**
     * Decodes one biometric packet. Byte layout of the fields read when
     * no signal processor is given:
     *
     * <pre>
     *   [0]       protocol_num
     *   [1..2]    calories
     *   [3..4]    movement
     *   [5]       rr
     *   [6]       spo2
     *   [7]       hr
     *   [8]       sbp              [9]  dbp
     *   [10]      hrv              [11] sv
     *   [12]      co (tenths)      [13] ci (tenths)
     *   [14..15]  svr
     *   [16]      temp (+200, in tenths)
     *   [18..23]  device time, one byte each for yy MM dd HH mm ss
     *   [24]      battery
     * </pre>
     *
     * @param deviceType                packet format: 0 carries a plain
     *                                  temperature byte, 1 to 3 carry
     *                                  extended sensor fields
     * @param allowDeviceTimeCorrection passed through to [resolveTimestamp]
     * @param signalProcessor           computed vitals and waveforms;
     *                                  optional
     * @param deviceStateMachine        used by [resolveTimestamp] to queue
     *                                  a date sync
     * @return the decoded packet as a JSON object
     */
    public static JSONObject parsePacket(byte[] sample, int deviceType, boolean allowDeviceTimeCorrection, SignalProcessor signalProcessor, DeviceStateMachine deviceStateMachine) {
        // Fields are read by token position. Two-byte fields are parsed big-endian by joining both
        // tokens before parsing, e.g. tokens 01 and 2C give 0x012C = 300.
        String data = HexUtil.toHexString(sample);
        String[] split = data.split("\\s+");

        JSONObject jsonObject = new JSONObject();
        try {

            // The timestamp is resolved first, so a date sync can already be queued even if a
            // later field fails. Only JSONException is caught below, so a short packet or a bad
            // token propagates as an exception to the caller.
            jsonObject.put("timestamp", resolveTimestamp(allowDeviceTimeCorrection, parseDeviceTime(split).longValue(), deviceStateMachine));

            jsonObject.put("protocol_num", Integer.parseInt(split[0], 16));
            // sweat is always written as 0 regardless of the packet.
            jsonObject.put("sweat", 0);
            jsonObject.put("movement", Integer.parseInt(split[3] + split[4], 16));
            jsonObject.put("calories", Integer.parseInt(split[1] + split[2], 16));

            jsonObject.put("battery", Integer.parseInt(split[24], 16));


            // Any other deviceType adds no temperature or extended fields.
            switch (deviceType) {

                case 0: {
                    // Case 0 reads a single temperature byte, offset by 200 and in tenths. E.g.
                    // 0xAD = 173 gives (173 + 200) / 10 = 37.3.
                    double temp = (Integer.parseInt(split[16], 16) + 200) / (double) 10;
                    jsonObject.put("temp", temp);
                    temp = (Integer.parseInt(split[16], 16) + 200) / (double) 10;
                    jsonObject.put("temp1", VitalSignsCalculator.roundToDecimal((float) temp, 1));
                    // temp2 stretches readings at or above 37.3 so that each 0.4 above becomes 1.0
                    // above. E.g. 37.5 becomes 37.3 + 0.2/0.4 = 37.8, while 37.2 is kept as is.
                    if (temp >= 37.3) {
                        temp = ((temp - 37.3) / 0.4) + 37.3;
                    }
                    jsonObject.put("temp2", VitalSignsCalculator.roundToDecimal((float) temp, 1));

                }
                break;

                case 1: {

                    // Types 1 to 3 read bytes 5 to 16 as optical and temperature readings. When no
                    // signal processor is given, the vitals branch below reads the same bytes
                    // again using the vitals layout.
                    putExtendedFields(split, sample, jsonObject);
                }
                break;

                case 2: {

                    putExtendedFields(split, sample, jsonObject);
                    // Byte 26 is read straight from the array as an unsigned value, so types 2 and
                    // 3 need at least 27 bytes.
                    jsonObject.put("REMAINING_OFFLINE_BLE", (sample[26] & 0xFF));
                }
                break;

                case 3: {

                    putExtendedFields(split, sample, jsonObject);
                    jsonObject.put("REMAINING_OFFLINE_BLE", (sample[26] & 0xFF));
                    // Type 3 adds the five unsigned values from bytes 27 to 31 as a list.
                    jsonObject.put("ACC_1SEC_INTERVAL", parseHexRun(split, 27));
                }
                break;
            }

            // With a processor, every vital comes from its computed results and the vital bytes of
            // the packet are not read.
            if (signalProcessor != null) {
                jsonObject.put("RAW_DATA_INTEGRITY", signalProcessor.ecgValues.size());
                jsonObject.put("ECG_HR", signalProcessor.getHeartRate());
                jsonObject.put("PPG_HR_EDGE", signalProcessor.getPpgHeartRate());
                jsonObject.put("PPG_HR_DEVICE", 1);
                jsonObject.put("PPG_HRV_EDGE", signalProcessor.getPpgHeartRateDeviation());
                jsonObject.put("ECG_HRV_EDGE", signalProcessor.getHeartRateDeviation());
                // Status and quality codes are stored as binary strings, e.g. 5 becomes "101".
                jsonObject.put("PPG_BAD_SIGNAL", Integer.toString(signalProcessor.getStatusCode(), 2));
                jsonObject.put("ECG_BAD_SIGNAL", Integer.toString(signalProcessor.getHeartRateQuality(), 2));
                jsonObject.put("gamma", signalProcessor.getSmoothedRatio());
                jsonObject.put("spo2", signalProcessor.getSpo2());
                jsonObject.put("rr", signalProcessor.getRespirationRate());
                jsonObject.put("green_br", signalProcessor.getGreenRespirationRate());
                jsonObject.put("red_br", signalProcessor.getRedRespirationRate());
                jsonObject.put("ir_br", signalProcessor.getIrRespirationRate());
                jsonObject.put("green_brv", signalProcessor.getGreenRespirationDeviation());
                jsonObject.put("red_brv", signalProcessor.getRedRespirationDeviation());
                jsonObject.put("ir_brv", signalProcessor.getIrRespirationDeviation());
                jsonObject.put("hrv", signalProcessor.getSignalQuality());

                int hr = signalProcessor.getBestHeartRate();
                jsonObject.put("hr", hr);

                int pp;

                // The haemodynamic fields come from the listener only when one is set and hr is
                // positive. update receives the heart rate before any getter is read. Otherwise
                // these fields and pp are all 0.
                if (signalProcessor.listener != null & hr > 0) {
                    signalProcessor.listener.update((float) hr);

                    jsonObject.put("ci", signalProcessor.listener.getCardiacIndex());
                    jsonObject.put("co", signalProcessor.listener.getCardiacOutput());
                    jsonObject.put("dbp", signalProcessor.listener.getDiastolic());
                    jsonObject.put("sbp", signalProcessor.listener.getSystolic());
                    jsonObject.put("sv", signalProcessor.listener.getStrokeVolume());
                    jsonObject.put("svr", signalProcessor.listener.getVascularResistance());
                    jsonObject.put("MAPrs", signalProcessor.listener.getMeanArterialPressure());
                    pp = signalProcessor.listener.getPulsePressure();


                } else {
                    pp = 0;
                    jsonObject.put("ci", 0);
                    jsonObject.put("co", 0);
                    jsonObject.put("dbp", 0);
                    jsonObject.put("sbp", 0);
                    jsonObject.put("sv", 0);
                    jsonObject.put("svr", 0);
                    jsonObject.put("MAPrs", 0);
                }

                jsonObject.put("pp", pp);


            } else {
                // pp is systolic minus diastolic from bytes 8 and 9, e.g. 120 - 80 = 40.
                jsonObject.put("pp", Integer.parseInt(split[8], 16) - Integer.parseInt(split[9], 16));
                jsonObject.put("sv", Integer.parseInt(split[11], 16));
                jsonObject.put("svr", Integer.parseInt(split[14] + split[15], 16));
                jsonObject.put("rr", Integer.parseInt(split[5], 16));
                // ci and co are sent in tenths, e.g. a byte of 32 gives 3.2.
                jsonObject.put("ci", Integer.parseInt(split[13], 16) / 10.0);
                jsonObject.put("co", Integer.parseInt(split[12], 16) / 10.0);
                jsonObject.put("dbp", Integer.parseInt(split[9], 16));
                jsonObject.put("sbp", Integer.parseInt(split[8], 16));
                // Weights diastolic 0.66 and systolic 0.34, then adds 0.5 before truncating to
                // round. E.g. 80 and 120 give 52.8 + 40.8 + 0.5 = 94.1, stored as 94.
                jsonObject.put("MAPrs", (int) ((float) Integer.parseInt(split[9], 16) * 0.66 + (float) Integer.parseInt(split[8], 16) * 0.34 + 0.5));
                jsonObject.put("hr", Integer.parseInt(split[7], 16));
                jsonObject.put("hrv", Integer.parseInt(split[10], 16));
                jsonObject.put("spo2", Integer.parseInt(split[6], 16));
            }

        } catch (JSONException e) {
            // The partly filled object is still returned, holding every field put before the
            // error.
            e.printStackTrace();
            AppLogger.logException(e);
        }


        return jsonObject;
    }

    // Joins bytes 18..23 as two-digit decimal fields into a yyMMddHHmmss number.
    private static Long parseDeviceTime(String[] data) {
        String deviceTime = "";
        for (int i = 18; i < 24; i++) {
            // Each byte is taken as a decimal number and padded to two digits. E.g. bytes 0x18,
            // 0x0C, 0x05, 0x09, 0x1E, 0x00 give 24, 12, 05, 09, 30, 00, which join to
            // 241205093000.
            String val = String.valueOf(Integer.parseInt(data[i], 16));
            if (val.length() == 1) {
                val = "0" + val;
            }
            deviceTime += val;
        }
        return Long.parseLong(deviceTime);

    }

    /**
     * Each temperature is a high byte times 256 plus a low byte: skin uses 12 and 11, and ambient
     * uses the non-adjacent 16 and 13. RED_INTENSITY is bytes 14 and 15 joined, while INFRA and
     * GREEN combine two bytes as high times 10 plus low. Returns the same object it was given.
     */
    private static JSONObject putExtendedFields(String[] split, byte[] sample, JSONObject jsonObject) {

        int skinTempRaw = Integer.parseInt(split[12], 16) * 256 + Integer.parseInt(split[11], 16);
        int ambTempRaw = Integer.parseInt(split[16], 16) * 256 + Integer.parseInt(split[13], 16);


        try {
            jsonObject.put("temp", VitalSignsCalculator.computeBodyTemperature(ambTempRaw, skinTempRaw));
            jsonObject.put("temp1", VitalSignsCalculator.computeBodyTemperature(ambTempRaw, skinTempRaw));
            jsonObject.put("temp2", VitalSignsCalculator.computeCelsius(ambTempRaw, skinTempRaw));
            jsonObject.put("RED_INTENSITY", Integer.parseInt(split[14] + split[15], 16));
            jsonObject.put("INFRA_INTENSITY", Integer.parseInt(split[5], 16) * 10 + Integer.parseInt(split[6], 16));
            jsonObject.put("GREEN_INTENSITY", Integer.parseInt(split[8], 16) * 10 + Integer.parseInt(split[9], 16));
            jsonObject.put("AMB_G1", Integer.parseInt(split[10], 16) * 256 + Integer.parseInt(split[7], 16));
            jsonObject.put("SKIN_TEMP", skinTempRaw);
            jsonObject.put("AMB_TEMP", ambTempRaw);
            // DC_LEAD_OFF is stored as Java's signed byte value and written only when byte 25
            // exists.
            if (sample.length >= 26) jsonObject.put("DC_LEAD_OFF", sample[25]);
        } catch (JSONException e) {
            e.printStackTrace();
            AppLogger.logException(e);
        }

        return jsonObject;
    }

    /**
     * Puts the processor's eight raw waveform lists under fixed keys. A JSON error is logged and
     * the object is returned with the keys put so far.
     */
    public static JSONObject toRawJson(SignalProcessor signalProcessor) {

        JSONObject rawJson = new JSONObject();

        try {
            rawJson.put("ecg", signalProcessor.ecgValues);
            rawJson.put("ppg green g1", signalProcessor.ppgGreenG1Values);
            rawJson.put("ppg green g2", signalProcessor.ppgGreenG2Values);
            rawJson.put("ppg ir g1", signalProcessor.ppgIrG1Values);
            rawJson.put("ppg ir g2", signalProcessor.ppgIrG2Values);
            rawJson.put("ppg red g1", signalProcessor.ppgRedG1Values);
            rawJson.put("ppg red g2", signalProcessor.ppgRedG2Values);
            rawJson.put("bioz", signalProcessor.biozValues);
        } catch (JSONException e) {
            e.printStackTrace();
            AppLogger.logException(e);
        }

        return rawJson;
    }


}
