/*
 * Stores DeviceData packets as rows of the BB_Measurements SQLite table through Room and reads
 * them back. savePacket inserts a row, loadPackets returns unsent rows oldest id first,
 * deletePacket removes one row by id, deletePackets trims the table to the newest ids, and
 * getLastId reports the highest id. The write statements are compiled once in the constructor and
 * borrowed per call with acquire/release. Each write runs in its own transaction. No method may be
 * called from inside a suspending Room transaction.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class MeasurementDaoImpl implements PacketStore {
  private final RoomDatabase database;
  /**
   * INSERT OR ABORT means a packet whose id already exists makes the insert fail instead of
   * replacing the stored row.
   */
  private final EntityInsertionAdapter<DeviceData> insertStatement;
  /**
   * Deletes every row outside the newest N ids; N is bound per call by deletePackets.
   */
  private final SharedSQLiteStatement trimStatement;
  private final SharedSQLiteStatement deleteStatement;

  public MeasurementDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertStatement = new EntityInsertionAdapter<DeviceData>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `BB_Measurements` (`id`,`sent`,`measurement_data`,`raw_data`,`serial`,`app_timestamp`,`app_os_timestamp`,`online_device`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, DeviceData value) {
        statement.bindLong(1, value.getId());
        // The boolean is stored as integer 1 or 0; loadPackets turns any nonzero value back into
        // true.
        statement.bindLong(2, value.isSent() ? 1L : 0L);
        // The three text columns may hold NULL, so a null getter result is bound as SQL NULL
        // rather than passed to bindString.
        if (value.getMeasurementData() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getMeasurementData());
        }

        if (value.getRawData() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getRawData());
        }

        if (value.getSerial() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getSerial());
        }
        statement.bindLong(6, value.getAppTimestamp());
        statement.bindLong(7, value.getAppOsTimestamp());
        statement.bindLong(8, value.getOnlineDevice());
      }
    };
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE BB_Measurements SET sent = 1 WHERE id = ?";
      }
    };
    this.trimStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Example: with ids 1 to 5 and a bound value of 3, the subquery returns 5, 4 and 3, so
        // rows 1 and 2 go; a bound 0 empties the subquery and deletes every row.
        return "DELETE FROM BB_measurements where id NOT IN (SELECT id from BB_measurements ORDER BY id DESC LIMIT ?)";
      }
    };
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM BB_measurements where sent = 1";
      }
    };
    this.deleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM BB_measurements where id = ?";
      }
    };
  }

  @Override
  public void savePacket(DeviceData packet) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // transaction back.
      this.insertStatement.insert(packet);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public List<DeviceData> loadPackets(int limit) {
    // Only rows with sent = 0 are returned, lowest id first, at most limit of them.
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from BB_Measurements where sent = 0  ORDER BY id ASC LIMIT ?", 1);
    _statement.bindLong(1, limit);
    this.database.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      int _cursorIndexOfMeasurementData = CursorUtil.getColumnIndexOrThrow(_cursor, "measurement_data");
      int _cursorIndexOfRawData = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_data");
      int _cursorIndexOfSerial = CursorUtil.getColumnIndexOrThrow(_cursor, "serial");
      int _cursorIndexOfAppTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "app_timestamp");
      int _cursorIndexOfAppOsTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "app_os_timestamp");
      int _cursorIndexOfOnlineDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "online_device");
      // Presizing from getCount avoids growing the list while rows are copied.
      List<DeviceData> _result = new ArrayList<>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        DeviceData _item = new DeviceData();
        // Mirrors bind(): each column goes back into the field named after it.
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setSent(_cursor.getInt(_cursorIndexOfSent) != 0);
        _item.setMeasurementData(_cursor.getString(_cursorIndexOfMeasurementData));
        _item.setRawData(_cursor.getString(_cursorIndexOfRawData));
        _item.setSerial(_cursor.getString(_cursorIndexOfSerial));
        _item.setAppTimestamp(_cursor.getLong(_cursorIndexOfAppTimestamp));
        _item.setAppOsTimestamp(_cursor.getLong(_cursorIndexOfAppOsTimestamp));
        _item.setOnlineDevice(_cursor.getInt(_cursorIndexOfOnlineDevice));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the query returns it to Room's pool; the finally
      // block does this even when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deletePacket(long id) {
    this.database.assertNotSuspendingTransaction();
    // The shared statement is borrowed here and must be released in the finally block so the next
    // call can reuse it.
    SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
    _stmt.bindLong(1, id);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteStatement.release(_stmt);
    }
  }

  @Override
  public long getLastId() {
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT Max(id) FROM BB_measurements", 0);
    this.database.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      long _result;
      // On an empty table MAX still yields one row holding NULL, so the 0 fallback is reached only
      // when no row comes back at all.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deletePackets(int keep) {
    this.database.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = this.trimStatement.acquire();
    // The number of newest rows to keep is bound into the LIMIT of the trim statement.
    _stmt.bindLong(1, keep);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.trimStatement.release(_stmt);
    }
  }
}
