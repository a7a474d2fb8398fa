package cloud.brirenex.HOME_CARE_PATCH;

import androidx.room.RoomDatabase;

/**
 * Room database; Room generates the implementation and packetStore returns its DAO.
 */
public abstract class HomeCarePatchDB extends RoomDatabase {
    public abstract PacketStore packetStore();
}
