/*
 * Stores and reads geofenced push zones in the geopush_zones table through suspend methods that
 * each pass their work to CoroutinesRoom.execute on the database given to the constructor. Writes
 * run inside a transaction. upsertAll replaces rows by zone_id through one insertion adapter, and
 * the two deletes reuse shared prepared statements that each call acquires and then releases. Each
 * read builds its own RoomSQLiteQuery, maps rows by column name through __entityOf, and releases
 * the query when the cursor closes. Every column name used here must match the table that
 * GeoPushZoneDatabase_Impl creates.
 */
package app.quavinix.geopush;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the geopush_zones table, written in the shape of Room 2.6.1's generated code since
 * Room's annotation processor is not run.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GeoPushZoneDao_Impl implements GeoPushZoneDao {
  // The database that every statement and transaction here runs against; the adapter and the
  // shared statements below are bound to it too.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by upsertAll for every row of every call.
  private final EntityInsertionAdapter<GeoPushZoneEntity> __insertionAdapterOfGeoPushZoneEntity;

  // Shared statements are compiled once and handed out through acquire and release, so later calls
  // reuse the compiled statement instead of preparing a new one.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByBusinessSlug;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public GeoPushZoneDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // OR REPLACE turns this into an upsert keyed on zone_id, the primary key. Inserting a zone
    // whose zone_id already exists deletes the old row and writes the new one, so a duplicate
    // never raises a constraint error.
    this.__insertionAdapterOfGeoPushZoneEntity = new EntityInsertionAdapter<GeoPushZoneEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `geopush_zones` (`zone_id`,`campaign_id`,`business_slug`,`business_name`,`lat`,`lon`,`radius_m`,`content_hash`,`frequency`,`title`,`body`,`primary_button_url`,`status`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds values in the column order of the INSERT above, with indices starting at 1.
      // Reordering one side without the other puts values into the wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GeoPushZoneEntity entity) {
        statement.bindString(1, entity.getZoneId());
        statement.bindLong(2, entity.getCampaignId());
        statement.bindString(3, entity.getBusinessSlug());
        statement.bindString(4, entity.getBusinessName());
        statement.bindDouble(5, entity.getLat());
        statement.bindDouble(6, entity.getLon());
        statement.bindLong(7, entity.getRadiusM());
        statement.bindString(8, entity.getContentHash());
        statement.bindString(9, entity.getFrequency());
        statement.bindString(10, entity.getTitle());
        statement.bindString(11, entity.getBody());
        // primary_button_url is the only nullable column in the table, so it is the only one bound
        // behind a null check; every other column is NOT NULL.
        if (entity.getPrimaryButtonUrl() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getPrimaryButtonUrl());
        }
        statement.bindString(13, entity.getStatus());
        statement.bindString(14, entity.getUpdatedAt());
      }
    };
    this.__preparedStmtOfDeleteByBusinessSlug = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM geopush_zones WHERE business_slug = ?";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM geopush_zones";
      }
    };
  }

  @Override
  public Object upsertAll(final List<GeoPushZoneEntity> zones,
      final Continuation<? super Unit> $completion) {
    // Passing true runs the callable on Room's transaction dispatcher, and the suspending caller
    // resumes with Unit once the callable returns.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The whole list is written in one transaction. If any row throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row of the
        // batch. An empty list commits with no change.
        __db.beginTransaction();
        try {
          __insertionAdapterOfGeoPushZoneEntity.insert(zones);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByBusinessSlug(final String businessSlug,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the transaction starts and released in the outer finally,
        // so it returns to the shared slot even when beginTransaction or the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByBusinessSlug.acquire();
        _stmt.bindString(1, businessSlug);
        try {
          __db.beginTransaction();
          try {
            // Deletes every row with that slug, whatever its status; for example, two zones with
            // the same slug and different statuses are both removed. The (business_slug, status)
            // index can serve this lookup because business_slug is its leading column.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByBusinessSlug.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Uses the same acquire, transaction and release shape as deleteByBusinessSlug, with no
        // argument to bind.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // Empties geopush_zones only; the visit tables in the same database are left
            // untouched.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object listActiveZones(final Continuation<? super List<GeoPushZoneEntity>> $completion) {
    // Matches status exactly. SQLite's default comparison is case sensitive, so a row whose status
    // is 'Active' is not returned.
    final String _sql = "SELECT * FROM geopush_zones WHERE status = 'active'";
    // The query is acquired outside the callable and released in the callable's finally, so it is
    // freed only after the callable has run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false runs this read without a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GeoPushZoneEntity>>() {
      @Override
      @NonNull
      public List<GeoPushZoneEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized from the cursor's row count. With no active zones the result is an
          // empty list, never null.
          final List<GeoPushZoneEntity> _result = new ArrayList<GeoPushZoneEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityOf(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getZone(final String zoneId,
      final Continuation<? super GeoPushZoneEntity> $completion) {
    // zone_id is the primary key, so at most one row can match.
    final String _sql = "SELECT * FROM geopush_zones WHERE zone_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, zoneId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GeoPushZoneEntity>() {
      @Override
      public GeoPushZoneEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Returns null when no row has that zone_id.
          return _cursor.moveToFirst() ? __entityOf(_cursor) : null;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up each column's index by name rather than by position, so the column order of SELECT *
  // does not matter. A column missing from the cursor makes getColumnIndexOrThrow throw. The
  // constructor arguments follow the same order as the INSERT bindings.
  private static GeoPushZoneEntity __entityOf(final Cursor _cursor) {
    // Looked up once and kept because it is used twice: for the isNull check and for the read.
    final int _primaryButtonUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "primary_button_url");
    return new GeoPushZoneEntity(
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "zone_id")),
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "campaign_id")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "business_slug")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "business_name")),
        _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "lat")),
        _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "lon")),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "radius_m")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "content_hash")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "frequency")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "title")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "body")),
        _cursor.isNull(_primaryButtonUrl) ? null : _cursor.getString(_primaryButtonUrl),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "status")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at")));
  }

  // Every column maps directly to a String, long, int or double, so this DAO needs no type
  // converters. GeoPushZoneDatabase_Impl registers this empty list under GeoPushZoneDao.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
