package cloud.brirenex.HOME_CARE_PATCH;

import androidx.room.RoomDatabase;

/**
 * Room database; its implementation is HomeCarePatchDB_Impl and packetStore returns its DAO.
 */
public abstract class HomeCarePatchDB extends RoomDatabase {
    public abstract PacketStore packetStore();
}
