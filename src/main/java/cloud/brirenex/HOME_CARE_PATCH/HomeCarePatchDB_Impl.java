/*
 * Builds and opens the SQLite database behind HomeCarePatchDB, at schema version 1, with a single
 * BB_Measurements table keyed by id. The open helper creates the table on first open, and onOpen
 * gives the open database to Room before starting the invalidation tracker, so queries through
 * packetStore run against it. packetStore makes one MeasurementDaoImpl bound to this database on
 * first use and returns it after that.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * Room's implementation of HomeCarePatchDB, which Room looks up under this name: it holds the
 * BB_Measurements table that MeasurementDaoImpl reads and writes.
 */
public final class HomeCarePatchDB_Impl extends HomeCarePatchDB {
  /**
   * Made on the first packetStore call; volatile so other threads see the instance once it is set.
   */
  private volatile PacketStore packetStore;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 1 is the schema version, and the two identity strings are checked against the ones stored in
    // the database when it opens.
    final SupportSQLiteOpenHelper.Callback helper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Boolean and timestamp columns are INTEGER NOT NULL; the three text columns may hold
        // null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `BB_Measurements` (`id` INTEGER NOT NULL, `sent` INTEGER NOT NULL, `measurement_data` TEXT, `raw_data` TEXT, `serial` TEXT, `app_timestamp` INTEGER NOT NULL, `app_os_timestamp` INTEGER NOT NULL, `online_device` INTEGER NOT NULL, PRIMARY KEY(`id`))");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `BB_Measurements`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The open database must be set before the tracker is initialised, since the tracker works
        // on it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Always reports the schema as valid, without checking the table's columns.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "home_care_patch_1", "home_care_patch_1");
    return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(helper).build());
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Tracks the one table, with no shadow tables or views.
    return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "BB_Measurements");
  }

  @Override
  public void clearAllTables() {
    // Removes every row but keeps the table.
    getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `BB_Measurements`");
  }

  @Override
  public PacketStore packetStore() {
    if (packetStore == null) {
      packetStore = new MeasurementDaoImpl(this);
    }
    return packetStore;
  }
}
