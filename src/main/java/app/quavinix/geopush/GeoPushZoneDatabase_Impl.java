/*
 * Opens the geopush SQLite database at schema version 2 and hands out one lazily built instance of
 * each of its two DAOs. createOpenHelper gives Room's open helper a delegate that creates the
 * tables on a fresh install and drops them on a destructive migration. When the file opens, the
 * same delegate starts the invalidation tracker and runs the registered callbacks. The identity
 * hash written into room_master_table equals both strings passed with the delegate, so Room
 * accepts the file on later opens. dropAllTables, createInvalidationTracker and clearAllTables
 * must all name the same three tables.
 */
package app.quavinix.geopush;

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
// is not run. Version 2: geopush_zones as GeoPushZoneDao_Impl uses it, and the two tables that
// GEOPUSH_MIGRATION_1_2 adds and GeoPushVisitDao_Impl uses.
@SuppressWarnings({"unchecked", "deprecation"})
public final class GeoPushZoneDatabase_Impl extends GeoPushZoneDatabase {
  // volatile lets the unsynchronized first check in geoPushZoneDao see an instance that another
  // thread built and published.
  private volatile GeoPushZoneDao _geoPushZoneDao;

  private volatile GeoPushVisitDao _geoPushVisitDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 2 is the schema version. A file stored at a lower version goes through the registered
    // migrations; only a new file runs createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `geopush_zones` (`zone_id` TEXT NOT NULL, `campaign_id` INTEGER NOT NULL, `business_slug` TEXT NOT NULL, `business_name` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `radius_m` INTEGER NOT NULL, `content_hash` TEXT NOT NULL, `frequency` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `primary_button_url` TEXT, `status` TEXT NOT NULL, `updated_at` TEXT NOT NULL, PRIMARY KEY(`zone_id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_geopush_zones_business_slug_status` ON `geopush_zones` (`business_slug`, `status`)");
        // A fresh install gets the two visit tables by running the same migration that upgrades a
        // version 1 file, so both paths end with the same schema.
        GeoPushVisitStoreKt.getGEOPUSH_MIGRATION_1_2().migrate(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // 42 is the fixed row id that Room reads the identity hash from. The hash must equal the
        // two strings passed after the delegate, or Room rejects the file on open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'quavinix-geopush-zones-2')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // All three tables are dropped, so after a destructive migration createAllTables finds no
        // old table to skip over with IF NOT EXISTS.
        db.execSQL("DROP TABLE IF EXISTS `geopush_zones`");
        db.execSQL("DROP TABLE IF EXISTS `geopush_visits`");
        db.execSQL("DROP TABLE IF EXISTS `geopush_visit_state`");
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
        // mDatabase is set and the invalidation tracker is started before the callbacks run, so a
        // callback that queries through Room already has a working tracker.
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
        // Removes FTS sync triggers before migrations run; no table in this schema is an FTS
        // table.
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
    }, "quavinix-geopush-zones-2", "quavinix-geopush-zones-2");
    // The file name comes from the configuration, and the factory that builds the helper also
    // comes from the builder's configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these three tables raise change notifications, so a table missing from this list would
    // not refresh observers when it changes. The empty maps mean there are no FTS shadow tables
    // and no views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "geopush_zones","geopush_visits","geopush_visit_state");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `geopush_zones`");
      _db.execSQL("DELETE FROM `geopush_visits`");
      _db.execSQL("DELETE FROM `geopush_visit_state`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Once the transaction ends, a full WAL checkpoint writes the deletions into the main file
      // and VACUUM shrinks it. VACUUM runs only outside a transaction because SQLite rejects it
      // inside one, for example when a caller invokes clearAllTables within its own transaction.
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
    // Both DAOs report empty converter lists, so Room has no required converter to check against
    // the builder.
    _typeConvertersMap.put(GeoPushZoneDao.class, GeoPushZoneDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GeoPushVisitDao.class, GeoPushVisitDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migrations, so both this set and the list below are empty.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  // Double-checked locking: the fast path skips the lock once the DAO exists, and the second check
  // inside synchronized stops two threads from each building one.
  @Override
  public GeoPushZoneDao geoPushZoneDao() {
    if (_geoPushZoneDao != null) {
      return _geoPushZoneDao;
    } else {
      synchronized (this) {
        if (_geoPushZoneDao == null) {
          _geoPushZoneDao = new GeoPushZoneDao_Impl(this);
        }
        return _geoPushZoneDao;
      }
    }
  }

  @Override
  public GeoPushVisitDao geoPushVisitDao() {
    if (_geoPushVisitDao != null) {
      return _geoPushVisitDao;
    } else {
      synchronized (this) {
        if (_geoPushVisitDao == null) {
          _geoPushVisitDao = new GeoPushVisitDao_Impl(this);
        }
        return _geoPushVisitDao;
      }
    }
  }
}
