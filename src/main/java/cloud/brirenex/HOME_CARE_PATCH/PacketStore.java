package cloud.brirenex.HOME_CARE_PATCH;

import java.util.List;

/**
 * Persists device records until they are sent; a sent record is deleted.
 */
public interface PacketStore {
    void savePacket(DeviceData stateRecord);

    List<DeviceData> loadPackets(int limit);

    void deletePacket(long id);

    long getLastId();

    void deletePackets(int keep);
}
