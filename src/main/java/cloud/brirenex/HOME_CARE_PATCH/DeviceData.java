package cloud.brirenex.HOME_CARE_PATCH;

/**
 * Plain holder for one patch reading. rawData is never empty: it starts as "{}" and is reset to
 * "{}" when given an empty string.
 */
public class DeviceData {
    private String name;
    private String address;
    private boolean connected;
    private long timestamp;
    private int sampleCount;
    private long startTime;
    private long endTime;
    private String rawData;

    public DeviceData() {
        this.rawData = "{}";
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public String getRawData() {
        return rawData;
    }

    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setEndTime(long endTime) {
        this.endTime =endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public void setRawData(String rawData) {
        // rawData must not be null, because isEmpty is called on it. An empty string is logged as
        // an error and stored as "{}", so readers always get JSON object text.
        if(rawData.isEmpty()){
            this.rawData = "{}";
            final String error = "raw data string is empty!";
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, error);
            return;
        }
        this.rawData = rawData;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
