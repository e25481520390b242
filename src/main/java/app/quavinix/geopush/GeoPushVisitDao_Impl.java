/*
 * Stores geo-push visits and per-zone visit state in two Room tables, implementing the coroutine
 * DAO contract through suspend-style methods that take a Continuation. A GeoPushVisit row in
 * geopush_visits is looked up and deleted by deliveryId and flattens its GeoPushZone into
 * zone_-prefixed columns. The insert binds those columns by position, and visit and pendingVisits
 * rebuild a fresh GeoPushZone and GeoPushVisit from them. geopush_visit_state is written by upsert
 * and read one zone at a time, and retireMissingStates prunes its rows whose zoneId is gone from
 * geopush_zones. Each of the four writes commits only if setTransactionSuccessful is reached, and
 * each of the three readers closes its cursor and releases its query in a finally block.
 */
package app.quavinix.geopush;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class GeoPushVisitDao_Impl implements GeoPushVisitDao {
  // The database that every adapter and shared statement below is created against; it opens the
  // transactions the writes use and runs the queries the readers use.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by each insertVisit call, so the INSERT text and its
  // binding order are defined in one place.
  private final EntityInsertionAdapter<GeoPushVisit> __insertionAdapterOfGeoPushVisit;

  // A reusable compiled DELETE; complete acquires it, binds the deliveryId, executes it and
  // releases it, so the same statement can be handed out again on the next call.
  private final SharedSQLiteStatement __preparedStmtOfComplete;

  // Has no placeholders, so retireMissingStates executes it between acquire and release without
  // binding anything.
  private final SharedSQLiteStatement __preparedStmtOfRetireMissingStates;

  // Pairs an INSERT adapter with an UPDATE-by-zoneId adapter, so saveState can write a state
  // whether or not that zone already has a row.
  private final EntityUpsertionAdapter<GeoPushVisitState> __upsertionAdapterOfGeoPushVisitState;

  public GeoPushVisitDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGeoPushVisit = new EntityInsertionAdapter<GeoPushVisit>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The 18 placeholders must stay in the same order as the column list, because bind fills
        // them purely by position. Under OR ABORT, a row that breaks a table constraint makes the
        // insert throw, so insertVisit's transaction ends without being marked successful and
        // nothing is kept.
        return "INSERT OR ABORT INTO `geopush_visits` (`deliveryId`,`startedAtMillis`,`day`,`eligible`,`zone_zoneId`,`zone_campaignId`,`zone_businessSlug`,`zone_businessName`,`zone_lat`,`zone_lon`,`zone_radiusM`,`zone_contentHash`,`zone_frequency`,`zone_title`,`zone_body`,`zone_primaryButtonUrl`,`zone_status`,`zone_updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GeoPushVisit entity) {
        // Positions 1 to 4 hold the visit's own fields and positions 5 to 18 hold the embedded
        // zone, in the same order as the zone_ columns named in the query.
        statement.bindString(1, entity.getDeliveryId());
        statement.bindLong(2, entity.getStartedAtMillis());
        statement.bindString(3, entity.getDay());
        // SQLite has no boolean type, so eligible is stored as 1 or 0; both readers turn any
        // nonzero value back into true.
        final int _tmp = entity.getEligible() ? 1 : 0;
        statement.bindLong(4, _tmp);
        // The zone is fetched once, and each of its fields is written to its own column, so a
        // visit row holds the zone's values as they were when the visit was inserted.
        final GeoPushZone _tmpZone = entity.getZone();
        statement.bindString(5, _tmpZone.getZoneId());
        statement.bindLong(6, _tmpZone.getCampaignId());
        statement.bindString(7, _tmpZone.getBusinessSlug());
        statement.bindString(8, _tmpZone.getBusinessName());
        statement.bindDouble(9, _tmpZone.getLat());
        statement.bindDouble(10, _tmpZone.getLon());
        statement.bindLong(11, _tmpZone.getRadiusM());
        statement.bindString(12, _tmpZone.getContentHash());
        statement.bindString(13, _tmpZone.getFrequency());
        statement.bindString(14, _tmpZone.getTitle());
        statement.bindString(15, _tmpZone.getBody());
        // primaryButtonUrl is the only zone field bound behind a null check; a missing URL is
        // stored as SQL NULL, and the readers turn it back into null.
        if (_tmpZone.getPrimaryButtonUrl() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _tmpZone.getPrimaryButtonUrl());
        }
        statement.bindString(17, _tmpZone.getStatus());
        statement.bindString(18, _tmpZone.getUpdatedAt());
      }
    };
    this.__preparedStmtOfComplete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deleting the row by deliveryId finishes a visit. Afterwards visit(deliveryId) returns
        // null and pendingVisits no longer lists it.
        final String _query = "DELETE FROM geopush_visits WHERE deliveryId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRetireMissingStates = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes each state row whose zoneId has no match in geopush_zones. For example, if the
        // state table holds zones A and B but geopush_zones lists only A, B's state row is removed
        // and A's stays.
        final String _query = "DELETE FROM geopush_visit_state WHERE zoneId NOT IN (SELECT zoneId FROM geopush_zones)";
        return _query;
      }
    };
    // Room's upsertion adapter first tries the INSERT; when that fails on a unique constraint, it
    // runs the UPDATE with the same entity instead.
    this.__upsertionAdapterOfGeoPushVisitState = new EntityUpsertionAdapter<GeoPushVisitState>(
        new EntityInsertionAdapter<GeoPushVisitState>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // This INSERT has no conflict clause, so a duplicate zoneId raises the constraint error
        // that makes the upsert fall back to the UPDATE adapter.
        return "INSERT INTO `geopush_visit_state` (`zoneId`,`inside`,`deliveryId`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GeoPushVisitState entity) {
        statement.bindString(1, entity.getZoneId());
        // inside is stored as 1 or 0 in the same way as eligible, and state reads it back as
        // nonzero means true.
        final int _tmp = entity.getInside() ? 1 : 0;
        statement.bindLong(2, _tmp);
        // A state without a deliveryId is stored with SQL NULL in that column, which is why state
        // checks isNull before reading it.
        if (entity.getDeliveryId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDeliveryId());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<GeoPushVisitState>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // zoneId appears both as a SET value and in the WHERE clause; bind gives both the same
        // value, so an update never moves a state to a different key.
        return "UPDATE `geopush_visit_state` SET `zoneId` = ?,`inside` = ?,`deliveryId` = ? WHERE `zoneId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GeoPushVisitState entity) {
        statement.bindString(1, entity.getZoneId());
        final int _tmp = entity.getInside() ? 1 : 0;
        statement.bindLong(2, _tmp);
        if (entity.getDeliveryId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDeliveryId());
        }
        // Position 4 is the WHERE key; binding the entity's own zoneId targets the row that the
        // failed insert collided with.
        statement.bindString(4, entity.getZoneId());
      }
    });
  }

  @Override
  public Object insertVisit(final GeoPushVisit visit, final Continuation<? super Unit> $completion) {
    // The true flag makes Room run the callable in a transaction context. The callable still
    // brackets the insert with its own begin and end.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls the transaction back instead of committing it.
        __db.beginTransaction();
        try {
          __insertionAdapterOfGeoPushVisit.insert(visit);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object complete(final String deliveryId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction opens. The outer finally
        // releases it even when the delete or the transaction fails, so the shared statement is
        // never kept checked out.
        final SupportSQLiteStatement _stmt = __preparedStmtOfComplete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, deliveryId);
        try {
          __db.beginTransaction();
          try {
            // If no row matches the deliveryId, the delete affects zero rows and the call still
            // completes normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfComplete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object retireMissingStates(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Follows the same acquire, transaction and release order as complete, minus the binding
        // step.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRetireMissingStates.acquire();
        try {
          __db.beginTransaction();
          try {
            // If every zone in the state table is still present in geopush_zones, zero rows are
            // deleted and the call still succeeds.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRetireMissingStates.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object saveState(final GeoPushVisitState state,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The insert attempt and any fallback update run inside this single transaction, so a
        // saved state is either committed in full or not written at all.
        __db.beginTransaction();
        try {
          __upsertionAdapterOfGeoPushVisitState.upsert(state);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object state(final String zoneId,
      final Continuation<? super GeoPushVisitState> $completion) {
    // The query is built and bound here, before execution starts; the callable below only runs it
    // and maps the result.
    final String _sql = "SELECT * FROM geopush_visit_state WHERE zoneId = ?";
    // The 1 is the number of arguments, which matches the single placeholder bound at index 1 just
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, zoneId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a plain read that does not need a transaction context.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GeoPushVisitState>() {
      @Override
      @Nullable
      public GeoPushVisitState call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfZoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "zoneId");
          final int _cursorIndexOfInside = CursorUtil.getColumnIndexOrThrow(_cursor, "inside");
          final int _cursorIndexOfDeliveryId = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryId");
          final GeoPushVisitState _result;
          // Only the first row is used, and an unknown zoneId yields null instead of an exception,
          // so callers must handle a zone that has never been saved.
          if (_cursor.moveToFirst()) {
            final String _tmpZoneId;
            _tmpZoneId = _cursor.getString(_cursorIndexOfZoneId);
            final boolean _tmpInside;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfInside);
            // For example, a stored 1 reads back as true and a stored 0 reads back as false.
            _tmpInside = _tmp != 0;
            final String _tmpDeliveryId;
            // deliveryId can be NULL because saveState writes NULL for a missing value; calling
            // getString without this check would not give a clear null for that case.
            if (_cursor.isNull(_cursorIndexOfDeliveryId)) {
              _tmpDeliveryId = null;
            } else {
              _tmpDeliveryId = _cursor.getString(_cursorIndexOfDeliveryId);
            }
            _result = new GeoPushVisitState(_tmpZoneId,_tmpInside,_tmpDeliveryId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed first, and then the query is released back to Room; _statement
          // must not be used after release.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object visit(final String deliveryId,
      final Continuation<? super GeoPushVisit> $completion) {
    // deliveryId is the same key that complete deletes by, so this lookup returns null once a
    // visit has been completed.
    final String _sql = "SELECT * FROM geopush_visits WHERE deliveryId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, deliveryId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Like state, this runs outside a transaction and returns a single optional result.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GeoPushVisit>() {
      @Override
      @Nullable
      public GeoPushVisit call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDeliveryId = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryId");
          final int _cursorIndexOfStartedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMillis");
          final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
          final int _cursorIndexOfEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "eligible");
          final int _cursorIndexOfZoneZoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_zoneId");
          final int _cursorIndexOfZoneCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_campaignId");
          final int _cursorIndexOfZoneBusinessSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_businessSlug");
          final int _cursorIndexOfZoneBusinessName = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_businessName");
          final int _cursorIndexOfZoneLat = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_lat");
          final int _cursorIndexOfZoneLon = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_lon");
          final int _cursorIndexOfZoneRadiusM = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_radiusM");
          final int _cursorIndexOfZoneContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_contentHash");
          final int _cursorIndexOfZoneFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_frequency");
          final int _cursorIndexOfZoneTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_title");
          final int _cursorIndexOfZoneBody = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_body");
          final int _cursorIndexOfZonePrimaryButtonUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_primaryButtonUrl");
          final int _cursorIndexOfZoneStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_status");
          final int _cursorIndexOfZoneUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_updatedAt");
          final GeoPushVisit _result;
          // When no row matches, the result is null rather than an exception, for example after
          // complete has removed the visit.
          if (_cursor.moveToFirst()) {
            final String _tmpDeliveryId;
            _tmpDeliveryId = _cursor.getString(_cursorIndexOfDeliveryId);
            final long _tmpStartedAtMillis;
            _tmpStartedAtMillis = _cursor.getLong(_cursorIndexOfStartedAtMillis);
            final String _tmpDay;
            _tmpDay = _cursor.getString(_cursorIndexOfDay);
            final boolean _tmpEligible;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEligible);
            _tmpEligible = _tmp != 0;
            // The zone is rebuilt column by column in the same field order that the insert adapter
            // bound, and then passed into the visit constructor.
            final GeoPushZone _tmpZone;
            final String _tmpZoneId;
            _tmpZoneId = _cursor.getString(_cursorIndexOfZoneZoneId);
            final long _tmpCampaignId;
            _tmpCampaignId = _cursor.getLong(_cursorIndexOfZoneCampaignId);
            final String _tmpBusinessSlug;
            _tmpBusinessSlug = _cursor.getString(_cursorIndexOfZoneBusinessSlug);
            final String _tmpBusinessName;
            _tmpBusinessName = _cursor.getString(_cursorIndexOfZoneBusinessName);
            final double _tmpLat;
            _tmpLat = _cursor.getDouble(_cursorIndexOfZoneLat);
            final double _tmpLon;
            _tmpLon = _cursor.getDouble(_cursorIndexOfZoneLon);
            final int _tmpRadiusM;
            _tmpRadiusM = _cursor.getInt(_cursorIndexOfZoneRadiusM);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfZoneContentHash);
            final String _tmpFrequency;
            _tmpFrequency = _cursor.getString(_cursorIndexOfZoneFrequency);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfZoneTitle);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfZoneBody);
            final String _tmpPrimaryButtonUrl;
            // This mirrors the insert's null handling: a NULL primaryButtonUrl column becomes a
            // null URL on the rebuilt zone.
            if (_cursor.isNull(_cursorIndexOfZonePrimaryButtonUrl)) {
              _tmpPrimaryButtonUrl = null;
            } else {
              _tmpPrimaryButtonUrl = _cursor.getString(_cursorIndexOfZonePrimaryButtonUrl);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfZoneStatus);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfZoneUpdatedAt);
            _tmpZone = new GeoPushZone(_tmpZoneId,_tmpCampaignId,_tmpBusinessSlug,_tmpBusinessName,_tmpLat,_tmpLon,_tmpRadiusM,_tmpContentHash,_tmpFrequency,_tmpTitle,_tmpBody,_tmpPrimaryButtonUrl,_tmpStatus,_tmpUpdatedAt);
            _result = new GeoPushVisit(_tmpDeliveryId,_tmpStartedAtMillis,_tmpDay,_tmpEligible,_tmpZone);
          } else {
            _result = null;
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
  public Object pendingVisits(final Continuation<? super List<GeoPushVisit>> $completion) {
    // Rows come back with the earliest start first, and deliveryId breaks ties. For example, two
    // visits both started at 1000 with ids "a" and "b" come back in the order a, b.
    final String _sql = "SELECT * FROM geopush_visits ORDER BY startedAtMillis, deliveryId";
    // The 0 reflects that this query has no placeholders to bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GeoPushVisit>>() {
      @Override
      @NonNull
      public List<GeoPushVisit> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDeliveryId = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryId");
          final int _cursorIndexOfStartedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMillis");
          final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
          final int _cursorIndexOfEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "eligible");
          final int _cursorIndexOfZoneZoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_zoneId");
          final int _cursorIndexOfZoneCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_campaignId");
          final int _cursorIndexOfZoneBusinessSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_businessSlug");
          final int _cursorIndexOfZoneBusinessName = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_businessName");
          final int _cursorIndexOfZoneLat = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_lat");
          final int _cursorIndexOfZoneLon = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_lon");
          final int _cursorIndexOfZoneRadiusM = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_radiusM");
          final int _cursorIndexOfZoneContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_contentHash");
          final int _cursorIndexOfZoneFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_frequency");
          final int _cursorIndexOfZoneTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_title");
          final int _cursorIndexOfZoneBody = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_body");
          final int _cursorIndexOfZonePrimaryButtonUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_primaryButtonUrl");
          final int _cursorIndexOfZoneStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_status");
          final int _cursorIndexOfZoneUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "zone_updatedAt");
          // The list is pre-sized to the row count; an empty table gives an empty list, never
          // null.
          final List<GeoPushVisit> _result = new ArrayList<GeoPushVisit>(_cursor.getCount());
          // moveToNext starts from before the first row, so every row is visited exactly once, in
          // the query's ORDER BY sequence.
          while (_cursor.moveToNext()) {
            final GeoPushVisit _item;
            final String _tmpDeliveryId;
            _tmpDeliveryId = _cursor.getString(_cursorIndexOfDeliveryId);
            final long _tmpStartedAtMillis;
            _tmpStartedAtMillis = _cursor.getLong(_cursorIndexOfStartedAtMillis);
            final String _tmpDay;
            _tmpDay = _cursor.getString(_cursorIndexOfDay);
            final boolean _tmpEligible;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEligible);
            _tmpEligible = _tmp != 0;
            final GeoPushZone _tmpZone;
            final String _tmpZoneId;
            _tmpZoneId = _cursor.getString(_cursorIndexOfZoneZoneId);
            final long _tmpCampaignId;
            _tmpCampaignId = _cursor.getLong(_cursorIndexOfZoneCampaignId);
            final String _tmpBusinessSlug;
            _tmpBusinessSlug = _cursor.getString(_cursorIndexOfZoneBusinessSlug);
            final String _tmpBusinessName;
            _tmpBusinessName = _cursor.getString(_cursorIndexOfZoneBusinessName);
            final double _tmpLat;
            _tmpLat = _cursor.getDouble(_cursorIndexOfZoneLat);
            final double _tmpLon;
            _tmpLon = _cursor.getDouble(_cursorIndexOfZoneLon);
            final int _tmpRadiusM;
            _tmpRadiusM = _cursor.getInt(_cursorIndexOfZoneRadiusM);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfZoneContentHash);
            final String _tmpFrequency;
            _tmpFrequency = _cursor.getString(_cursorIndexOfZoneFrequency);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfZoneTitle);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfZoneBody);
            final String _tmpPrimaryButtonUrl;
            if (_cursor.isNull(_cursorIndexOfZonePrimaryButtonUrl)) {
              _tmpPrimaryButtonUrl = null;
            } else {
              _tmpPrimaryButtonUrl = _cursor.getString(_cursorIndexOfZonePrimaryButtonUrl);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfZoneStatus);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfZoneUpdatedAt);
            _tmpZone = new GeoPushZone(_tmpZoneId,_tmpCampaignId,_tmpBusinessSlug,_tmpBusinessName,_tmpLat,_tmpLon,_tmpRadiusM,_tmpContentHash,_tmpFrequency,_tmpTitle,_tmpBody,_tmpPrimaryButtonUrl,_tmpStatus,_tmpUpdatedAt);
            // Each row becomes a new GeoPushVisit with its own GeoPushZone instance, so no zone
            // object is shared between list items.
            _item = new GeoPushVisit(_tmpDeliveryId,_tmpStartedAtMillis,_tmpDay,_tmpEligible,_tmpZone);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because no type converters are needed: the booleans and the embedded
  // zone are mapped by hand in this class.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
