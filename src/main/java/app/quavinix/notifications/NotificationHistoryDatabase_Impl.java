/*
 * Opens the notification history database at schema version 5, which holds a single table and one
 * DAO built lazily on first request. A new file gets the version 5 table and its unique index
 * directly from createAllTables. A file at an older version reaches version 5 through the
 * migrations given to Room's builder. Clearing, dropping and change tracking all cover only
 * notification_history. The identity hash appears in three places that must change together
 * whenever the schema changes.
 */
package app.quavinix.notifications;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Written in the shape of Room 2.6.1's generated database class, since Room's annotation processor
// is not run. The table is the one that NotificationHistoryDao_Impl reads and writes and that
// MIGRATION_1_2..MIGRATION_4_5 build up to version 5.
@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationHistoryDatabase_Impl extends NotificationHistoryDatabase {
  // One DAO instance is shared by every caller of notificationHistoryDao.
  private volatile NotificationHistoryDao _notificationHistoryDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // With version 5, a stored file at versions 1 to 4 is upgraded through migrations, while a new
    // file is created at 5 in one step.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // With AUTOINCREMENT, SQLite never reuses an id, even after the row with the highest id is
        // deleted. The columns here must match what the migrations produce, so a fresh install and
        // an upgraded one hold the same table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `notification_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `url` TEXT, `businessName` TEXT NOT NULL, `businessSlug` TEXT NOT NULL, `receivedAtMillis` INTEGER NOT NULL, `broadcastId` TEXT, `deliveryId` TEXT, `imageUrl` TEXT, `imageState` TEXT NOT NULL, `imageFileName` TEXT, `imageSizeBytes` INTEGER, `imageLastAccessAtMillis` INTEGER, `businessLogoUrl` TEXT, `businessLogoState` TEXT NOT NULL, `businessLogoFileName` TEXT, `businessLogoSizeBytes` INTEGER, `businessLogoLastAccessAtMillis` INTEGER, `deliveryEffectsPending` INTEGER NOT NULL)");
        // A second row with the same non-null deliveryId fails the unique index. Rows whose
        // deliveryId is null never collide, because SQLite treats NULLs as distinct in a unique
        // index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_notification_history_deliveryId` ON `notification_history` (`deliveryId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash string must stay equal to the two strings passed after the delegate.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'quavinix-notification-history-5')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only one table exists to drop; the callbacks hear about the destructive migration after
        // it is gone.
        db.execSQL("DROP TABLE IF EXISTS `notification_history`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Sets the open database and starts the tracker before any callback sees the open.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Has no effect on triggers here because the table is not an FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "quavinix-notification-history-5", "quavinix-notification-history-5");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // notification_history is the only table whose changes are reported to observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notification_history");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // A DELETE does not reset AUTOINCREMENT's counter in sqlite_sequence. After a clear, new
      // rows keep numbering on from the highest id ever used.
      _db.execSQL("DELETE FROM `notification_history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint moves the deletion from the WAL into the main file. VACUUM then shrinks the
      // file, but only when no outer transaction is open, since SQLite refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The single DAO needs no type converters, and Room checks this map against the converters
    // given to the builder.
    _typeConvertersMap.put(NotificationHistoryDao.class, NotificationHistoryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public NotificationHistoryDao notificationHistoryDao() {
    // Same double-checked locking as the geopush database: a lock-free read once the DAO is built,
    // and a second check under the lock.
    if (_notificationHistoryDao != null) {
      return _notificationHistoryDao;
    } else {
      synchronized (this) {
        if (_notificationHistoryDao == null) {
          _notificationHistoryDao = new NotificationHistoryDao_Impl(this);
        }
        return _notificationHistoryDao;
      }
    }
  }
}
