/*
 * Holds one measurement record: serial, identifiers, timestamps, sent flag and raw payload, all
 * behind plain getters and setters. rawData is never empty or null. It starts as "{}", and
 * setRawData replaces an empty string with "{}".
 */
package cloud.brirenex.HOME_CARE_PATCH;

public class DeviceData {
    private String measurementData;
    private String serial;
    private boolean sent;
    private long id;
    private int onlineDevice;
    private long appTimestamp;
    private long appOsTimestamp;
    private String rawData;

    public DeviceData() {
        this.rawData = "{}";
    }

    public long getAppOsTimestamp() {
        return appOsTimestamp;
    }

    public long getAppTimestamp() {
        return appTimestamp;
    }

    public long getId() {
        return id;
    }

    public String getMeasurementData() {
        return measurementData;
    }

    public int getOnlineDevice() {
        return onlineDevice;
    }

    public String getRawData() {
        return rawData;
    }

    public String getSerial() {
        return serial;
    }

    public boolean isSent() {
        return sent;
    }

    public void setAppOsTimestamp(long appOsTimestamp) {
        this.appOsTimestamp =appOsTimestamp;
    }

    public void setAppTimestamp(long appTimestamp) {
        this.appTimestamp = appTimestamp;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMeasurementData(String measurementData) {
        this.measurementData = measurementData;
    }

    public void setOnlineDevice(int onlineDevice) {
        this.onlineDevice = onlineDevice;
    }

    /**
     * An empty string stores "{}" and logs an error. A null argument throws NullPointerException
     * at isEmpty before the field changes.
     */
    public void setRawData(String rawData) {
        if(rawData.isEmpty()){
            this.rawData = "{}";
            final String error = "raw data string is empty!";
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, error);
            return;
        }
        this.rawData = rawData;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
