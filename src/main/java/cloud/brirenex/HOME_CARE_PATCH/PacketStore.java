package cloud.brirenex.HOME_CARE_PATCH;

import java.util.List;

/**
 * Persists device records and tracks when records were last sent.
 */
public interface PacketStore {
    void savePacket(DeviceData stateRecord);

    List<DeviceData> loadPackets(int i);

    void setLastSent(long currentTime);

    long getLastSent();

    void deletePackets(int number);
}
