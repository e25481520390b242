/*
 * Keeps a local history of received notifications in the notification_history table and gives the
 * rest of the app blocking reads and writes on it, plus one observable query. Writes follow one
 * pattern: check that the call is not made from a suspending transaction's coroutine context, take
 * a shared prepared statement, bind its arguments in placeholder order, run it inside a
 * transaction, and hand the statement back in a finally block. Reads build a pooled query, open a
 * cursor, look up each column index by name once, and turn every row into a
 * NotificationHistoryEntity with the same 21-argument constructor. Each entity carries two
 * cached-file slots, image and business logo, with a state, file name, size and last-access time,
 * and a deliveryEffectsPending flag that one query lists and one update clears.
 */
package app.quavinix.notifications;

import android.database.Cursor;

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

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationHistoryDao_Impl implements NotificationHistoryDao {
  // Database that every statement and query here runs against; its beginTransaction/endTransaction
  // calls bracket each write so a failed statement leaves no partial change.
  private final RoomDatabase __db;

  // Builds and binds the single INSERT used by insertOrIgnore; binding reads all 21 entity fields,
  // so adding a column means changing both the column list and bind together.
  private final EntityInsertionAdapter<NotificationHistoryEntity> __insertionAdapterOfNotificationHistoryEntity;

  // Holder for the UPDATE that clears deliveryEffectsPending; like the other holders below, the
  // SQL comes from createQuery and the compiled statement is reused across calls through acquire
  // and release.
  private final SharedSQLiteStatement __preparedStmtOfMarkDeliveryEffectsComplete;

  // Holder for the UPDATE that rewrites all four image cache columns of one row.
  private final SharedSQLiteStatement __preparedStmtOfUpdateImage;

  // Holder for the UPDATE that rewrites all four business-logo cache columns of one row.
  private final SharedSQLiteStatement __preparedStmtOfUpdateBusinessLogo;

  // Holder for the UPDATE that refreshes only imageLastAccessAtMillis, and only on rows whose
  // image is 'ready'.
  private final SharedSQLiteStatement __preparedStmtOfTouchImage;

  // Holder for the UPDATE that refreshes only businessLogoLastAccessAtMillis, and only on rows
  // whose logo is 'ready'.
  private final SharedSQLiteStatement __preparedStmtOfTouchBusinessLogo;

  // Holder for the unconditional DELETE that empties the table.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only creates the statement holders; no SQL runs here, so constructing the DAO does not touch
  // the database file.
  public NotificationHistoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotificationHistoryEntity = new EntityInsertionAdapter<NotificationHistoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR IGNORE makes a row that breaks a table constraint get skipped without an
        // exception, and insertAndReturnId then reports -1 instead of a row id. nullif(?, 0) turns
        // an entity id of 0 into NULL, which for an integer primary key lets SQLite choose the id;
        // any nonzero id is written as given. The 21 columns here must stay in the same order as
        // the bind indexes below.
        return "INSERT OR IGNORE INTO `notification_history` (`id`,`type`,`title`,`body`,`url`,`businessName`,`businessSlug`,`receivedAtMillis`,`broadcastId`,`deliveryId`,`imageUrl`,`imageState`,`imageFileName`,`imageSizeBytes`,`imageLastAccessAtMillis`,`businessLogoUrl`,`businessLogoState`,`businessLogoFileName`,`businessLogoSizeBytes`,`businessLogoLastAccessAtMillis`,`deliveryEffectsPending`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final NotificationHistoryEntity entity) {
        // Index 1 fills the nullif(?, 0) slot, so a fresh entity built with id 0 gets a
        // database-chosen id while a copy of a stored entity keeps its own.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getType());
        statement.bindString(3, entity.getTitle());
        statement.bindString(4, entity.getBody());
        // Nullable fields go through a null test because bindString and bindLong take no null; a
        // missing url is stored as SQL NULL, and readers turn it back into null.
        if (entity.getUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getUrl());
        }
        // businessName, businessSlug, type, title and body are bound without a null test, so the
        // entity is expected to always supply them.
        statement.bindString(6, entity.getBusinessName());
        statement.bindString(7, entity.getBusinessSlug());
        statement.bindLong(8, entity.getReceivedAtMillis());
        // broadcastId and deliveryId may each be absent; a NULL deliveryId means getByDeliveryId
        // can never find this row, since an equality test with NULL is never true.
        if (entity.getBroadcastId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getBroadcastId());
        }
        if (entity.getDeliveryId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getDeliveryId());
        }
        if (entity.getImageUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getImageUrl());
        }
        // imageState is required even when there is no image; the touch, update and prune queries
        // compare it with the literal 'ready'.
        statement.bindString(12, entity.getImageState());
        if (entity.getImageFileName() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getImageFileName());
        }
        // Size and last-access time are boxed Long values, so null (not yet cached) is kept apart
        // from a real 0.
        if (entity.getImageSizeBytes() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getImageSizeBytes());
        }
        if (entity.getImageLastAccessAtMillis() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getImageLastAccessAtMillis());
        }
        if (entity.getBusinessLogoUrl() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getBusinessLogoUrl());
        }
        // businessLogoState is required in the same way as imageState and is compared with 'ready'
        // by the logo queries.
        statement.bindString(17, entity.getBusinessLogoState());
        if (entity.getBusinessLogoFileName() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getBusinessLogoFileName());
        }
        if (entity.getBusinessLogoSizeBytes() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getBusinessLogoSizeBytes());
        }
        if (entity.getBusinessLogoLastAccessAtMillis() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getBusinessLogoLastAccessAtMillis());
        }
        // The boolean flag is stored as 1 or 0; markDeliveryEffectsComplete and
        // listPendingDeliveryEffects test for the literal 1, and the readers treat any nonzero
        // value as true.
        statement.bindLong(21, entity.getDeliveryEffectsPending() ? 1L : 0L);
      }
    };
    this.__preparedStmtOfMarkDeliveryEffectsComplete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The extra test on deliveryEffectsPending = 1 makes the update count tell the caller
        // whether this call cleared the flag: the first call on a pending row returns 1, a repeat
        // call returns 0 because the row no longer matches.
        final String _query = "\n"
                + "        UPDATE notification_history\n"
                + "        SET deliveryEffectsPending = 0\n"
                + "        WHERE id = ? AND deliveryEffectsPending = 1\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateImage = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // All four image columns are overwritten together, so passing null for file name, size or
        // access time clears that column rather than keeping the old value. Placeholders 1 to 4
        // are the SET values and 5 is the id.
        final String _query = "\n"
                + "        UPDATE notification_history\n"
                + "        SET imageState = ?,\n"
                + "            imageFileName = ?,\n"
                + "            imageSizeBytes = ?,\n"
                + "            imageLastAccessAtMillis = ?\n"
                + "        WHERE id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBusinessLogo = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Same shape as the image update but for the business-logo columns; placeholder 5 is again
        // the row id.
        final String _query = "\n"
                + "        UPDATE notification_history\n"
                + "        SET businessLogoState = ?,\n"
                + "            businessLogoFileName = ?,\n"
                + "            businessLogoSizeBytes = ?,\n"
                + "            businessLogoLastAccessAtMillis = ?\n"
                + "        WHERE id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfTouchImage = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The 'ready' filter means refreshing the access time of an image that is not marked ready
        // changes nothing and yields a count of 0.
        final String _query = "\n"
                + "        UPDATE notification_history\n"
                + "        SET imageLastAccessAtMillis = ?\n"
                + "        WHERE id = ? AND imageState = 'ready'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfTouchBusinessLogo = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Mirrors the image touch for the logo; a row whose businessLogoState is anything other
        // than 'ready' is left unchanged.
        final String _query = "\n"
                + "        UPDATE notification_history\n"
                + "        SET businessLogoLastAccessAtMillis = ?\n"
                + "        WHERE id = ? AND businessLogoState = 'ready'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause, so every row goes, including rows still waiting on delivery effects;
        // cached files named in those rows are not touched by this statement.
        final String _query = "DELETE FROM notification_history";
        return _query;
      }
    };
  }

  // Returns the new row id, or -1 when OR IGNORE skipped the row. The assert makes Room throw if
  // this blocking call comes from a coroutine context inherited from a suspending transaction that
  // is not running on this thread.
  @Override
  public long insertOrIgnore(final NotificationHistoryEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The insert runs between beginTransaction and setTransactionSuccessful; if binding or
      // inserting throws, endTransaction in the finally block rolls the transaction back.
      final long _result = __insertionAdapterOfNotificationHistoryEntity.insertAndReturnId(entity);
      // Marking success before endTransaction is what commits the row; without it endTransaction
      // would roll back and the returned id would refer to nothing.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns how many rows were changed: 0 when no row has this id or its flag was already cleared,
  // so concurrent callers can tell which of them completed the row.
  @Override
  public int markDeliveryEffectsComplete(final long id) {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the try so the outer finally always has one to release;
    // binding happens before the transaction opens.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeliveryEffectsComplete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of rows the UPDATE changed, which is passed
        // straight back to the caller.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Releasing in the outer finally returns the shared statement even when execution or the
      // transaction throws, so the next caller can reuse it.
      __preparedStmtOfMarkDeliveryEffectsComplete.release(_stmt);
    }
  }

  // Writes the image slot of one row and returns the number of rows changed, 0 when no row has
  // this id. Nullable arguments are written as NULL.
  @Override
  public int updateImage(final long id, final String state, final String fileName,
      final Long sizeBytes, final Long lastAccessAtMillis) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateImage.acquire();
    int _argIndex = 1;
    // state has no null branch and goes straight to bindString, unlike the three nullable
    // arguments that follow.
    _stmt.bindString(_argIndex, state);
    _argIndex = 2;
    if (fileName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileName);
    }
    _argIndex = 3;
    // The Long is unboxed for bindLong only after the null test, so a null size becomes SQL NULL
    // rather than throwing.
    if (sizeBytes == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, sizeBytes);
    }
    _argIndex = 4;
    if (lastAccessAtMillis == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, lastAccessAtMillis);
    }
    _argIndex = 5;
    // The id goes last because its placeholder sits in the WHERE clause after the four SET
    // placeholders; binding it at another index would write the values into the wrong columns.
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // A count of 0 means the id matched no row; the update itself does not check or require
        // the old state.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateImage.release(_stmt);
    }
  }

  // Logo counterpart of updateImage, with the same argument order, null handling and return value,
  // applied to the businessLogo columns.
  @Override
  public int updateBusinessLogo(final long id, final String state, final String fileName,
      final Long sizeBytes, final Long lastAccessAtMillis) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBusinessLogo.acquire();
    int _argIndex = 1;
    // state is bound as a plain string at index 1; the three arguments after it may be null.
    _stmt.bindString(_argIndex, state);
    _argIndex = 2;
    if (fileName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileName);
    }
    _argIndex = 3;
    if (sizeBytes == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, sizeBytes);
    }
    _argIndex = 4;
    if (lastAccessAtMillis == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, lastAccessAtMillis);
    }
    _argIndex = 5;
    // Index 5 is the WHERE id placeholder, after the four SET values.
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // Returns the number of rows changed, so 0 tells the caller no row had this id.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateBusinessLogo.release(_stmt);
    }
  }

  // Moves the image's last-access time to the given value for a row whose image is 'ready' and
  // returns 1 if that row was changed, otherwise 0. For example, touching a row whose imageState
  // is 'pending' returns 0 and leaves its time as it was.
  @Override
  public int touchImage(final long id, final long lastAccessAtMillis) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfTouchImage.acquire();
    int _argIndex = 1;
    // The time binds to index 1 because the SET placeholder comes before the WHERE id placeholder
    // at index 2.
    _stmt.bindLong(_argIndex, lastAccessAtMillis);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // The count lets the caller see whether the touch applied or the file was not ready.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfTouchImage.release(_stmt);
    }
  }

  // Logo counterpart of touchImage: updates businessLogoLastAccessAtMillis only when
  // businessLogoState is 'ready', returning the changed-row count.
  @Override
  public int touchBusinessLogo(final long id, final long lastAccessAtMillis) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfTouchBusinessLogo.acquire();
    int _argIndex = 1;
    // Index 1 is the new access time and index 2 the row id, in placeholder order.
    _stmt.bindLong(_argIndex, lastAccessAtMillis);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfTouchBusinessLogo.release(_stmt);
    }
  }

  // Empties the table inside a transaction; the deleted-row count from executeUpdateDelete is
  // dropped because the method returns nothing.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // If the delete throws, endTransaction in the finally rolls back and the table keeps its
        // rows.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Returns every row, newest first. Rows with the same receivedAtMillis are ordered by higher id
  // first: rows received at 500 with ids 7 and 9 come out as 9 then 7. An empty table gives an
  // empty list, never null.
  @Override
  public List<NotificationHistoryEntity> list() {
    final String _sql = "SELECT * FROM notification_history ORDER BY receivedAtMillis DESC, id DESC";
    // The second argument is the number of bind arguments, 0 here; the pooled query object must be
    // released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The query runs on the calling thread with no cancellation signal and no cursor copy.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by column name once, before the loop, so the result does not depend
      // on the table's column order; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfBusinessName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessName");
      final int _cursorIndexOfBusinessSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "businessSlug");
      final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
      final int _cursorIndexOfBroadcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcastId");
      final int _cursorIndexOfDeliveryId = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryId");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfImageState = CursorUtil.getColumnIndexOrThrow(_cursor, "imageState");
      final int _cursorIndexOfImageFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "imageFileName");
      final int _cursorIndexOfImageSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "imageSizeBytes");
      final int _cursorIndexOfImageLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "imageLastAccessAtMillis");
      final int _cursorIndexOfBusinessLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoUrl");
      final int _cursorIndexOfBusinessLogoState = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoState");
      final int _cursorIndexOfBusinessLogoFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoFileName");
      final int _cursorIndexOfBusinessLogoSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoSizeBytes");
      final int _cursorIndexOfBusinessLogoLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoLastAccessAtMillis");
      final int _cursorIndexOfDeliveryEffectsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryEffectsPending");
      // The list is presized to the cursor's row count, so it does not grow while filling.
      final List<NotificationHistoryEntity> _result = new ArrayList<NotificationHistoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NotificationHistoryEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        final String _tmpUrl;
        // A NULL column would read as 0 or an empty value from the cursor, so each nullable column
        // is tested with isNull first to hand back null.
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final String _tmpBusinessName;
        // businessName and businessSlug are read without a null test, matching the insert, which
        // always binds them.
        _tmpBusinessName = _cursor.getString(_cursorIndexOfBusinessName);
        final String _tmpBusinessSlug;
        _tmpBusinessSlug = _cursor.getString(_cursorIndexOfBusinessSlug);
        final long _tmpReceivedAtMillis;
        _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
        final String _tmpBroadcastId;
        if (_cursor.isNull(_cursorIndexOfBroadcastId)) {
          _tmpBroadcastId = null;
        } else {
          _tmpBroadcastId = _cursor.getString(_cursorIndexOfBroadcastId);
        }
        final String _tmpDeliveryId;
        if (_cursor.isNull(_cursorIndexOfDeliveryId)) {
          _tmpDeliveryId = null;
        } else {
          _tmpDeliveryId = _cursor.getString(_cursorIndexOfDeliveryId);
        }
        final String _tmpImageUrl;
        if (_cursor.isNull(_cursorIndexOfImageUrl)) {
          _tmpImageUrl = null;
        } else {
          _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        }
        final String _tmpImageState;
        _tmpImageState = _cursor.getString(_cursorIndexOfImageState);
        final String _tmpImageFileName;
        if (_cursor.isNull(_cursorIndexOfImageFileName)) {
          _tmpImageFileName = null;
        } else {
          _tmpImageFileName = _cursor.getString(_cursorIndexOfImageFileName);
        }
        final Long _tmpImageSizeBytes;
        // A NULL size stays null rather than becoming 0, so callers can tell an unknown size from
        // an empty file.
        if (_cursor.isNull(_cursorIndexOfImageSizeBytes)) {
          _tmpImageSizeBytes = null;
        } else {
          _tmpImageSizeBytes = _cursor.getLong(_cursorIndexOfImageSizeBytes);
        }
        final Long _tmpImageLastAccessAtMillis;
        if (_cursor.isNull(_cursorIndexOfImageLastAccessAtMillis)) {
          _tmpImageLastAccessAtMillis = null;
        } else {
          _tmpImageLastAccessAtMillis = _cursor.getLong(_cursorIndexOfImageLastAccessAtMillis);
        }
        final String _tmpBusinessLogoUrl;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoUrl)) {
          _tmpBusinessLogoUrl = null;
        } else {
          _tmpBusinessLogoUrl = _cursor.getString(_cursorIndexOfBusinessLogoUrl);
        }
        final String _tmpBusinessLogoState;
        _tmpBusinessLogoState = _cursor.getString(_cursorIndexOfBusinessLogoState);
        final String _tmpBusinessLogoFileName;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoFileName)) {
          _tmpBusinessLogoFileName = null;
        } else {
          _tmpBusinessLogoFileName = _cursor.getString(_cursorIndexOfBusinessLogoFileName);
        }
        final Long _tmpBusinessLogoSizeBytes;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoSizeBytes)) {
          _tmpBusinessLogoSizeBytes = null;
        } else {
          _tmpBusinessLogoSizeBytes = _cursor.getLong(_cursorIndexOfBusinessLogoSizeBytes);
        }
        final Long _tmpBusinessLogoLastAccessAtMillis;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoLastAccessAtMillis)) {
          _tmpBusinessLogoLastAccessAtMillis = null;
        } else {
          _tmpBusinessLogoLastAccessAtMillis = _cursor.getLong(_cursorIndexOfBusinessLogoLastAccessAtMillis);
        }
        final boolean _tmpDeliveryEffectsPending;
        final int _tmp;
        // The stored flag is 1 or 0; any nonzero value counts as pending.
        _tmp = _cursor.getInt(_cursorIndexOfDeliveryEffectsPending);
        _tmpDeliveryEffectsPending = _tmp != 0;
        // Constructor arguments must follow the entity's parameter order, the same order the
        // insert binds.
        _item = new NotificationHistoryEntity(_tmpId,_tmpType,_tmpTitle,_tmpBody,_tmpUrl,_tmpBusinessName,_tmpBusinessSlug,_tmpReceivedAtMillis,_tmpBroadcastId,_tmpDeliveryId,_tmpImageUrl,_tmpImageState,_tmpImageFileName,_tmpImageSizeBytes,_tmpImageLastAccessAtMillis,_tmpBusinessLogoUrl,_tmpBusinessLogoState,_tmpBusinessLogoFileName,_tmpBusinessLogoSizeBytes,_tmpBusinessLogoLastAccessAtMillis,_tmpDeliveryEffectsPending);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query happen even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns a Flow that runs the same newest-first query once on collection and again each time
  // Room reports a change to notification_history, emitting a new full list every time. The query
  // runs on Room's executor, so no blocking-call assert is made here.
  @Override
  public Flow<List<NotificationHistoryEntity>> observe() {
    final String _sql = "SELECT * FROM notification_history ORDER BY receivedAtMillis DESC, id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array lists the tables whose changes re-run the query; the false flag means
    // each run does not open a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"notification_history"}, new Callable<List<NotificationHistoryEntity>>() {
      @Override
      @NonNull
      public List<NotificationHistoryEntity> call() throws Exception {
        // Each run opens and closes its own cursor, but the bound query object is shared by every
        // run and is not released here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The mapping below matches list() column for column, so a change to the entity needs
          // the same change in both places.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfBusinessName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessName");
          final int _cursorIndexOfBusinessSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "businessSlug");
          final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
          final int _cursorIndexOfBroadcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcastId");
          final int _cursorIndexOfDeliveryId = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryId");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfImageState = CursorUtil.getColumnIndexOrThrow(_cursor, "imageState");
          final int _cursorIndexOfImageFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "imageFileName");
          final int _cursorIndexOfImageSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "imageSizeBytes");
          final int _cursorIndexOfImageLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "imageLastAccessAtMillis");
          final int _cursorIndexOfBusinessLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoUrl");
          final int _cursorIndexOfBusinessLogoState = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoState");
          final int _cursorIndexOfBusinessLogoFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoFileName");
          final int _cursorIndexOfBusinessLogoSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoSizeBytes");
          final int _cursorIndexOfBusinessLogoLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoLastAccessAtMillis");
          final int _cursorIndexOfDeliveryEffectsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryEffectsPending");
          // Every emission is a new list built from a fresh cursor, so a list handed out earlier
          // does not change when the table does.
          final List<NotificationHistoryEntity> _result = new ArrayList<NotificationHistoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NotificationHistoryEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final String _tmpUrl;
            // Nullable columns use the isNull test here as in the blocking reads, so a missing url
            // arrives as null.
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final String _tmpBusinessName;
            _tmpBusinessName = _cursor.getString(_cursorIndexOfBusinessName);
            final String _tmpBusinessSlug;
            _tmpBusinessSlug = _cursor.getString(_cursorIndexOfBusinessSlug);
            final long _tmpReceivedAtMillis;
            _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
            final String _tmpBroadcastId;
            if (_cursor.isNull(_cursorIndexOfBroadcastId)) {
              _tmpBroadcastId = null;
            } else {
              _tmpBroadcastId = _cursor.getString(_cursorIndexOfBroadcastId);
            }
            final String _tmpDeliveryId;
            if (_cursor.isNull(_cursorIndexOfDeliveryId)) {
              _tmpDeliveryId = null;
            } else {
              _tmpDeliveryId = _cursor.getString(_cursorIndexOfDeliveryId);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpImageState;
            _tmpImageState = _cursor.getString(_cursorIndexOfImageState);
            final String _tmpImageFileName;
            if (_cursor.isNull(_cursorIndexOfImageFileName)) {
              _tmpImageFileName = null;
            } else {
              _tmpImageFileName = _cursor.getString(_cursorIndexOfImageFileName);
            }
            final Long _tmpImageSizeBytes;
            if (_cursor.isNull(_cursorIndexOfImageSizeBytes)) {
              _tmpImageSizeBytes = null;
            } else {
              _tmpImageSizeBytes = _cursor.getLong(_cursorIndexOfImageSizeBytes);
            }
            final Long _tmpImageLastAccessAtMillis;
            if (_cursor.isNull(_cursorIndexOfImageLastAccessAtMillis)) {
              _tmpImageLastAccessAtMillis = null;
            } else {
              _tmpImageLastAccessAtMillis = _cursor.getLong(_cursorIndexOfImageLastAccessAtMillis);
            }
            final String _tmpBusinessLogoUrl;
            if (_cursor.isNull(_cursorIndexOfBusinessLogoUrl)) {
              _tmpBusinessLogoUrl = null;
            } else {
              _tmpBusinessLogoUrl = _cursor.getString(_cursorIndexOfBusinessLogoUrl);
            }
            final String _tmpBusinessLogoState;
            _tmpBusinessLogoState = _cursor.getString(_cursorIndexOfBusinessLogoState);
            final String _tmpBusinessLogoFileName;
            if (_cursor.isNull(_cursorIndexOfBusinessLogoFileName)) {
              _tmpBusinessLogoFileName = null;
            } else {
              _tmpBusinessLogoFileName = _cursor.getString(_cursorIndexOfBusinessLogoFileName);
            }
            final Long _tmpBusinessLogoSizeBytes;
            if (_cursor.isNull(_cursorIndexOfBusinessLogoSizeBytes)) {
              _tmpBusinessLogoSizeBytes = null;
            } else {
              _tmpBusinessLogoSizeBytes = _cursor.getLong(_cursorIndexOfBusinessLogoSizeBytes);
            }
            final Long _tmpBusinessLogoLastAccessAtMillis;
            if (_cursor.isNull(_cursorIndexOfBusinessLogoLastAccessAtMillis)) {
              _tmpBusinessLogoLastAccessAtMillis = null;
            } else {
              _tmpBusinessLogoLastAccessAtMillis = _cursor.getLong(_cursorIndexOfBusinessLogoLastAccessAtMillis);
            }
            final boolean _tmpDeliveryEffectsPending;
            final int _tmp;
            // Any nonzero stored value reads as a pending flag.
            _tmp = _cursor.getInt(_cursorIndexOfDeliveryEffectsPending);
            _tmpDeliveryEffectsPending = _tmp != 0;
            _item = new NotificationHistoryEntity(_tmpId,_tmpType,_tmpTitle,_tmpBody,_tmpUrl,_tmpBusinessName,_tmpBusinessSlug,_tmpReceivedAtMillis,_tmpBroadcastId,_tmpDeliveryId,_tmpImageUrl,_tmpImageState,_tmpImageFileName,_tmpImageSizeBytes,_tmpImageLastAccessAtMillis,_tmpBusinessLogoUrl,_tmpBusinessLogoState,_tmpBusinessLogoFileName,_tmpBusinessLogoSizeBytes,_tmpBusinessLogoLastAccessAtMillis,_tmpDeliveryEffectsPending);
            _result.add(_item);
          }
          // The finished list becomes the Flow's next emission; the cursor is closed in the
          // finally before that value reaches collectors.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The shared query object is released only when the Callable is garbage-collected, because
      // every re-run of the Flow reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the rows whose businessSlug equals the argument exactly, newest first with the same id
  // tie-break as list(); no match gives an empty list.
  @Override
  public List<NotificationHistoryEntity> listByBusinessSlug(final String businessSlug) {
    final String _sql = "SELECT * FROM notification_history WHERE businessSlug = ? ORDER BY receivedAtMillis DESC, id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The slug is bound at index 1, the single placeholder; the comparison is a plain SQL
    // equality.
    _statement.bindString(_argIndex, businessSlug);
    __db.assertNotSuspendingTransaction();
    // Runs synchronously on the calling thread, like the other blocking reads.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfBusinessName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessName");
      final int _cursorIndexOfBusinessSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "businessSlug");
      final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
      final int _cursorIndexOfBroadcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcastId");
      final int _cursorIndexOfDeliveryId = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryId");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfImageState = CursorUtil.getColumnIndexOrThrow(_cursor, "imageState");
      final int _cursorIndexOfImageFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "imageFileName");
      final int _cursorIndexOfImageSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "imageSizeBytes");
      final int _cursorIndexOfImageLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "imageLastAccessAtMillis");
      final int _cursorIndexOfBusinessLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoUrl");
      final int _cursorIndexOfBusinessLogoState = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoState");
      final int _cursorIndexOfBusinessLogoFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoFileName");
      final int _cursorIndexOfBusinessLogoSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoSizeBytes");
      final int _cursorIndexOfBusinessLogoLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoLastAccessAtMillis");
      final int _cursorIndexOfDeliveryEffectsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryEffectsPending");
      // Presized to the number of matching rows for this slug.
      final List<NotificationHistoryEntity> _result = new ArrayList<NotificationHistoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NotificationHistoryEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        final String _tmpUrl;
        // Absent columns come back as null through the isNull test rather than as 0 or an empty
        // value.
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final String _tmpBusinessName;
        _tmpBusinessName = _cursor.getString(_cursorIndexOfBusinessName);
        final String _tmpBusinessSlug;
        _tmpBusinessSlug = _cursor.getString(_cursorIndexOfBusinessSlug);
        final long _tmpReceivedAtMillis;
        _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
        final String _tmpBroadcastId;
        if (_cursor.isNull(_cursorIndexOfBroadcastId)) {
          _tmpBroadcastId = null;
        } else {
          _tmpBroadcastId = _cursor.getString(_cursorIndexOfBroadcastId);
        }
        final String _tmpDeliveryId;
        if (_cursor.isNull(_cursorIndexOfDeliveryId)) {
          _tmpDeliveryId = null;
        } else {
          _tmpDeliveryId = _cursor.getString(_cursorIndexOfDeliveryId);
        }
        final String _tmpImageUrl;
        if (_cursor.isNull(_cursorIndexOfImageUrl)) {
          _tmpImageUrl = null;
        } else {
          _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        }
        final String _tmpImageState;
        _tmpImageState = _cursor.getString(_cursorIndexOfImageState);
        final String _tmpImageFileName;
        if (_cursor.isNull(_cursorIndexOfImageFileName)) {
          _tmpImageFileName = null;
        } else {
          _tmpImageFileName = _cursor.getString(_cursorIndexOfImageFileName);
        }
        final Long _tmpImageSizeBytes;
        if (_cursor.isNull(_cursorIndexOfImageSizeBytes)) {
          _tmpImageSizeBytes = null;
        } else {
          _tmpImageSizeBytes = _cursor.getLong(_cursorIndexOfImageSizeBytes);
        }
        final Long _tmpImageLastAccessAtMillis;
        if (_cursor.isNull(_cursorIndexOfImageLastAccessAtMillis)) {
          _tmpImageLastAccessAtMillis = null;
        } else {
          _tmpImageLastAccessAtMillis = _cursor.getLong(_cursorIndexOfImageLastAccessAtMillis);
        }
        final String _tmpBusinessLogoUrl;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoUrl)) {
          _tmpBusinessLogoUrl = null;
        } else {
          _tmpBusinessLogoUrl = _cursor.getString(_cursorIndexOfBusinessLogoUrl);
        }
        final String _tmpBusinessLogoState;
        _tmpBusinessLogoState = _cursor.getString(_cursorIndexOfBusinessLogoState);
        final String _tmpBusinessLogoFileName;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoFileName)) {
          _tmpBusinessLogoFileName = null;
        } else {
          _tmpBusinessLogoFileName = _cursor.getString(_cursorIndexOfBusinessLogoFileName);
        }
        final Long _tmpBusinessLogoSizeBytes;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoSizeBytes)) {
          _tmpBusinessLogoSizeBytes = null;
        } else {
          _tmpBusinessLogoSizeBytes = _cursor.getLong(_cursorIndexOfBusinessLogoSizeBytes);
        }
        final Long _tmpBusinessLogoLastAccessAtMillis;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoLastAccessAtMillis)) {
          _tmpBusinessLogoLastAccessAtMillis = null;
        } else {
          _tmpBusinessLogoLastAccessAtMillis = _cursor.getLong(_cursorIndexOfBusinessLogoLastAccessAtMillis);
        }
        final boolean _tmpDeliveryEffectsPending;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeliveryEffectsPending);
        // Nonzero maps to true for the pending flag.
        _tmpDeliveryEffectsPending = _tmp != 0;
        _item = new NotificationHistoryEntity(_tmpId,_tmpType,_tmpTitle,_tmpBody,_tmpUrl,_tmpBusinessName,_tmpBusinessSlug,_tmpReceivedAtMillis,_tmpBroadcastId,_tmpDeliveryId,_tmpImageUrl,_tmpImageState,_tmpImageFileName,_tmpImageSizeBytes,_tmpImageLastAccessAtMillis,_tmpBusinessLogoUrl,_tmpBusinessLogoState,_tmpBusinessLogoFileName,_tmpBusinessLogoSizeBytes,_tmpBusinessLogoLastAccessAtMillis,_tmpDeliveryEffectsPending);
        _result.add(_item);
      }
      // The list keeps the query's order; it is empty, not null, when nothing matched.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one row by id and returns null when none exists; LIMIT 1 stops the scan after the
  // first match.
  @Override
  public NotificationHistoryEntity get(final long id) {
    final String _sql = "SELECT * FROM notification_history WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id binds to the single WHERE placeholder.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfBusinessName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessName");
      final int _cursorIndexOfBusinessSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "businessSlug");
      final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
      final int _cursorIndexOfBroadcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcastId");
      final int _cursorIndexOfDeliveryId = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryId");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfImageState = CursorUtil.getColumnIndexOrThrow(_cursor, "imageState");
      final int _cursorIndexOfImageFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "imageFileName");
      final int _cursorIndexOfImageSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "imageSizeBytes");
      final int _cursorIndexOfImageLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "imageLastAccessAtMillis");
      final int _cursorIndexOfBusinessLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoUrl");
      final int _cursorIndexOfBusinessLogoState = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoState");
      final int _cursorIndexOfBusinessLogoFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoFileName");
      final int _cursorIndexOfBusinessLogoSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoSizeBytes");
      final int _cursorIndexOfBusinessLogoLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoLastAccessAtMillis");
      final int _cursorIndexOfDeliveryEffectsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryEffectsPending");
      final NotificationHistoryEntity _result;
      // moveToFirst is false on an empty result, which leads to the null branch below instead of
      // an exception.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        final String _tmpUrl;
        // Same null handling as the list readers: isNull first, so a missing url comes back as
        // null.
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final String _tmpBusinessName;
        _tmpBusinessName = _cursor.getString(_cursorIndexOfBusinessName);
        final String _tmpBusinessSlug;
        _tmpBusinessSlug = _cursor.getString(_cursorIndexOfBusinessSlug);
        final long _tmpReceivedAtMillis;
        _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
        final String _tmpBroadcastId;
        if (_cursor.isNull(_cursorIndexOfBroadcastId)) {
          _tmpBroadcastId = null;
        } else {
          _tmpBroadcastId = _cursor.getString(_cursorIndexOfBroadcastId);
        }
        final String _tmpDeliveryId;
        if (_cursor.isNull(_cursorIndexOfDeliveryId)) {
          _tmpDeliveryId = null;
        } else {
          _tmpDeliveryId = _cursor.getString(_cursorIndexOfDeliveryId);
        }
        final String _tmpImageUrl;
        if (_cursor.isNull(_cursorIndexOfImageUrl)) {
          _tmpImageUrl = null;
        } else {
          _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        }
        final String _tmpImageState;
        _tmpImageState = _cursor.getString(_cursorIndexOfImageState);
        final String _tmpImageFileName;
        if (_cursor.isNull(_cursorIndexOfImageFileName)) {
          _tmpImageFileName = null;
        } else {
          _tmpImageFileName = _cursor.getString(_cursorIndexOfImageFileName);
        }
        final Long _tmpImageSizeBytes;
        if (_cursor.isNull(_cursorIndexOfImageSizeBytes)) {
          _tmpImageSizeBytes = null;
        } else {
          _tmpImageSizeBytes = _cursor.getLong(_cursorIndexOfImageSizeBytes);
        }
        final Long _tmpImageLastAccessAtMillis;
        if (_cursor.isNull(_cursorIndexOfImageLastAccessAtMillis)) {
          _tmpImageLastAccessAtMillis = null;
        } else {
          _tmpImageLastAccessAtMillis = _cursor.getLong(_cursorIndexOfImageLastAccessAtMillis);
        }
        final String _tmpBusinessLogoUrl;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoUrl)) {
          _tmpBusinessLogoUrl = null;
        } else {
          _tmpBusinessLogoUrl = _cursor.getString(_cursorIndexOfBusinessLogoUrl);
        }
        final String _tmpBusinessLogoState;
        _tmpBusinessLogoState = _cursor.getString(_cursorIndexOfBusinessLogoState);
        final String _tmpBusinessLogoFileName;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoFileName)) {
          _tmpBusinessLogoFileName = null;
        } else {
          _tmpBusinessLogoFileName = _cursor.getString(_cursorIndexOfBusinessLogoFileName);
        }
        final Long _tmpBusinessLogoSizeBytes;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoSizeBytes)) {
          _tmpBusinessLogoSizeBytes = null;
        } else {
          _tmpBusinessLogoSizeBytes = _cursor.getLong(_cursorIndexOfBusinessLogoSizeBytes);
        }
        final Long _tmpBusinessLogoLastAccessAtMillis;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoLastAccessAtMillis)) {
          _tmpBusinessLogoLastAccessAtMillis = null;
        } else {
          _tmpBusinessLogoLastAccessAtMillis = _cursor.getLong(_cursorIndexOfBusinessLogoLastAccessAtMillis);
        }
        final boolean _tmpDeliveryEffectsPending;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfDeliveryEffectsPending);
        // As elsewhere, any nonzero stored flag is read as pending.
        _tmpDeliveryEffectsPending = _tmp_1 != 0;
        _result = new NotificationHistoryEntity(_tmpId,_tmpType,_tmpTitle,_tmpBody,_tmpUrl,_tmpBusinessName,_tmpBusinessSlug,_tmpReceivedAtMillis,_tmpBroadcastId,_tmpDeliveryId,_tmpImageUrl,_tmpImageState,_tmpImageFileName,_tmpImageSizeBytes,_tmpImageLastAccessAtMillis,_tmpBusinessLogoUrl,_tmpBusinessLogoState,_tmpBusinessLogoFileName,_tmpBusinessLogoSizeBytes,_tmpBusinessLogoLastAccessAtMillis,_tmpDeliveryEffectsPending);
      } else {
        // No matching row gives null, so callers must handle a missing entity.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor and query are freed whether a row was found or not.
      _statement.release();
    }
  }

  // Finds a row by its deliveryId and returns null when none matches. Rows stored with a NULL
  // deliveryId never match, since SQL equality with NULL is never true. Without ORDER BY, the
  // query does not decide which row comes back when several share a deliveryId.
  @Override
  public NotificationHistoryEntity getByDeliveryId(final String deliveryId) {
    final String _sql = "SELECT * FROM notification_history WHERE deliveryId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // deliveryId is bound with bindString and has no null branch.
    _statement.bindString(_argIndex, deliveryId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfBusinessName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessName");
      final int _cursorIndexOfBusinessSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "businessSlug");
      final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
      final int _cursorIndexOfBroadcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcastId");
      final int _cursorIndexOfDeliveryId = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryId");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfImageState = CursorUtil.getColumnIndexOrThrow(_cursor, "imageState");
      final int _cursorIndexOfImageFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "imageFileName");
      final int _cursorIndexOfImageSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "imageSizeBytes");
      final int _cursorIndexOfImageLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "imageLastAccessAtMillis");
      final int _cursorIndexOfBusinessLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoUrl");
      final int _cursorIndexOfBusinessLogoState = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoState");
      final int _cursorIndexOfBusinessLogoFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoFileName");
      final int _cursorIndexOfBusinessLogoSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoSizeBytes");
      final int _cursorIndexOfBusinessLogoLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoLastAccessAtMillis");
      final int _cursorIndexOfDeliveryEffectsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryEffectsPending");
      final NotificationHistoryEntity _result;
      // An empty cursor skips the mapping and yields null.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final String _tmpBusinessName;
        _tmpBusinessName = _cursor.getString(_cursorIndexOfBusinessName);
        final String _tmpBusinessSlug;
        _tmpBusinessSlug = _cursor.getString(_cursorIndexOfBusinessSlug);
        final long _tmpReceivedAtMillis;
        _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
        final String _tmpBroadcastId;
        if (_cursor.isNull(_cursorIndexOfBroadcastId)) {
          _tmpBroadcastId = null;
        } else {
          _tmpBroadcastId = _cursor.getString(_cursorIndexOfBroadcastId);
        }
        final String _tmpDeliveryId;
        if (_cursor.isNull(_cursorIndexOfDeliveryId)) {
          _tmpDeliveryId = null;
        } else {
          // The matched row's own deliveryId is read back through the isNull test like the other
          // optional columns.
          _tmpDeliveryId = _cursor.getString(_cursorIndexOfDeliveryId);
        }
        final String _tmpImageUrl;
        if (_cursor.isNull(_cursorIndexOfImageUrl)) {
          _tmpImageUrl = null;
        } else {
          _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        }
        final String _tmpImageState;
        _tmpImageState = _cursor.getString(_cursorIndexOfImageState);
        final String _tmpImageFileName;
        if (_cursor.isNull(_cursorIndexOfImageFileName)) {
          _tmpImageFileName = null;
        } else {
          _tmpImageFileName = _cursor.getString(_cursorIndexOfImageFileName);
        }
        final Long _tmpImageSizeBytes;
        if (_cursor.isNull(_cursorIndexOfImageSizeBytes)) {
          _tmpImageSizeBytes = null;
        } else {
          _tmpImageSizeBytes = _cursor.getLong(_cursorIndexOfImageSizeBytes);
        }
        final Long _tmpImageLastAccessAtMillis;
        if (_cursor.isNull(_cursorIndexOfImageLastAccessAtMillis)) {
          _tmpImageLastAccessAtMillis = null;
        } else {
          _tmpImageLastAccessAtMillis = _cursor.getLong(_cursorIndexOfImageLastAccessAtMillis);
        }
        final String _tmpBusinessLogoUrl;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoUrl)) {
          _tmpBusinessLogoUrl = null;
        } else {
          _tmpBusinessLogoUrl = _cursor.getString(_cursorIndexOfBusinessLogoUrl);
        }
        final String _tmpBusinessLogoState;
        _tmpBusinessLogoState = _cursor.getString(_cursorIndexOfBusinessLogoState);
        final String _tmpBusinessLogoFileName;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoFileName)) {
          _tmpBusinessLogoFileName = null;
        } else {
          _tmpBusinessLogoFileName = _cursor.getString(_cursorIndexOfBusinessLogoFileName);
        }
        final Long _tmpBusinessLogoSizeBytes;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoSizeBytes)) {
          _tmpBusinessLogoSizeBytes = null;
        } else {
          _tmpBusinessLogoSizeBytes = _cursor.getLong(_cursorIndexOfBusinessLogoSizeBytes);
        }
        final Long _tmpBusinessLogoLastAccessAtMillis;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoLastAccessAtMillis)) {
          _tmpBusinessLogoLastAccessAtMillis = null;
        } else {
          _tmpBusinessLogoLastAccessAtMillis = _cursor.getLong(_cursorIndexOfBusinessLogoLastAccessAtMillis);
        }
        final boolean _tmpDeliveryEffectsPending;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeliveryEffectsPending);
        _tmpDeliveryEffectsPending = _tmp != 0;
        _result = new NotificationHistoryEntity(_tmpId,_tmpType,_tmpTitle,_tmpBody,_tmpUrl,_tmpBusinessName,_tmpBusinessSlug,_tmpReceivedAtMillis,_tmpBroadcastId,_tmpDeliveryId,_tmpImageUrl,_tmpImageState,_tmpImageFileName,_tmpImageSizeBytes,_tmpImageLastAccessAtMillis,_tmpBusinessLogoUrl,_tmpBusinessLogoState,_tmpBusinessLogoFileName,_tmpBusinessLogoSizeBytes,_tmpBusinessLogoLastAccessAtMillis,_tmpDeliveryEffectsPending);
      } else {
        // Null is the only result when the delivery id is unknown.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows still flagged pending, oldest first, breaking equal times by lower id first: rows
  // received at 100 and 200 come out as 100 then 200. Each item can then be completed with
  // markDeliveryEffectsComplete, which removes it from later results.
  @Override
  public List<NotificationHistoryEntity> listPendingDeliveryEffects() {
    final String _sql = "\n"
            + "        SELECT * FROM notification_history\n"
            + "        WHERE deliveryEffectsPending = 1\n"
            + "        ORDER BY receivedAtMillis ASC, id ASC\n"
            + "        ";
    // No bind arguments; the filter is the literal 1 that the insert writes for a true flag.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfBusinessName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessName");
      final int _cursorIndexOfBusinessSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "businessSlug");
      final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
      final int _cursorIndexOfBroadcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcastId");
      final int _cursorIndexOfDeliveryId = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryId");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfImageState = CursorUtil.getColumnIndexOrThrow(_cursor, "imageState");
      final int _cursorIndexOfImageFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "imageFileName");
      final int _cursorIndexOfImageSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "imageSizeBytes");
      final int _cursorIndexOfImageLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "imageLastAccessAtMillis");
      final int _cursorIndexOfBusinessLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoUrl");
      final int _cursorIndexOfBusinessLogoState = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoState");
      final int _cursorIndexOfBusinessLogoFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoFileName");
      final int _cursorIndexOfBusinessLogoSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoSizeBytes");
      final int _cursorIndexOfBusinessLogoLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoLastAccessAtMillis");
      final int _cursorIndexOfDeliveryEffectsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryEffectsPending");
      // An empty list means nothing is pending.
      final List<NotificationHistoryEntity> _result = new ArrayList<NotificationHistoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NotificationHistoryEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final String _tmpBusinessName;
        _tmpBusinessName = _cursor.getString(_cursorIndexOfBusinessName);
        final String _tmpBusinessSlug;
        _tmpBusinessSlug = _cursor.getString(_cursorIndexOfBusinessSlug);
        final long _tmpReceivedAtMillis;
        _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
        final String _tmpBroadcastId;
        if (_cursor.isNull(_cursorIndexOfBroadcastId)) {
          _tmpBroadcastId = null;
        } else {
          _tmpBroadcastId = _cursor.getString(_cursorIndexOfBroadcastId);
        }
        final String _tmpDeliveryId;
        // deliveryId may be null for a pending row, so callers cannot assume it is present.
        if (_cursor.isNull(_cursorIndexOfDeliveryId)) {
          _tmpDeliveryId = null;
        } else {
          _tmpDeliveryId = _cursor.getString(_cursorIndexOfDeliveryId);
        }
        final String _tmpImageUrl;
        if (_cursor.isNull(_cursorIndexOfImageUrl)) {
          _tmpImageUrl = null;
        } else {
          _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        }
        final String _tmpImageState;
        _tmpImageState = _cursor.getString(_cursorIndexOfImageState);
        final String _tmpImageFileName;
        if (_cursor.isNull(_cursorIndexOfImageFileName)) {
          _tmpImageFileName = null;
        } else {
          _tmpImageFileName = _cursor.getString(_cursorIndexOfImageFileName);
        }
        final Long _tmpImageSizeBytes;
        if (_cursor.isNull(_cursorIndexOfImageSizeBytes)) {
          _tmpImageSizeBytes = null;
        } else {
          _tmpImageSizeBytes = _cursor.getLong(_cursorIndexOfImageSizeBytes);
        }
        final Long _tmpImageLastAccessAtMillis;
        if (_cursor.isNull(_cursorIndexOfImageLastAccessAtMillis)) {
          _tmpImageLastAccessAtMillis = null;
        } else {
          _tmpImageLastAccessAtMillis = _cursor.getLong(_cursorIndexOfImageLastAccessAtMillis);
        }
        final String _tmpBusinessLogoUrl;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoUrl)) {
          _tmpBusinessLogoUrl = null;
        } else {
          _tmpBusinessLogoUrl = _cursor.getString(_cursorIndexOfBusinessLogoUrl);
        }
        final String _tmpBusinessLogoState;
        _tmpBusinessLogoState = _cursor.getString(_cursorIndexOfBusinessLogoState);
        final String _tmpBusinessLogoFileName;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoFileName)) {
          _tmpBusinessLogoFileName = null;
        } else {
          _tmpBusinessLogoFileName = _cursor.getString(_cursorIndexOfBusinessLogoFileName);
        }
        final Long _tmpBusinessLogoSizeBytes;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoSizeBytes)) {
          _tmpBusinessLogoSizeBytes = null;
        } else {
          _tmpBusinessLogoSizeBytes = _cursor.getLong(_cursorIndexOfBusinessLogoSizeBytes);
        }
        final Long _tmpBusinessLogoLastAccessAtMillis;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoLastAccessAtMillis)) {
          _tmpBusinessLogoLastAccessAtMillis = null;
        } else {
          _tmpBusinessLogoLastAccessAtMillis = _cursor.getLong(_cursorIndexOfBusinessLogoLastAccessAtMillis);
        }
        final boolean _tmpDeliveryEffectsPending;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeliveryEffectsPending);
        // Every row returned here has the flag set, so this always maps to true for rows this
        // query selects.
        _tmpDeliveryEffectsPending = _tmp != 0;
        _item = new NotificationHistoryEntity(_tmpId,_tmpType,_tmpTitle,_tmpBody,_tmpUrl,_tmpBusinessName,_tmpBusinessSlug,_tmpReceivedAtMillis,_tmpBroadcastId,_tmpDeliveryId,_tmpImageUrl,_tmpImageState,_tmpImageFileName,_tmpImageSizeBytes,_tmpImageLastAccessAtMillis,_tmpBusinessLogoUrl,_tmpBusinessLogoState,_tmpBusinessLogoFileName,_tmpBusinessLogoSizeBytes,_tmpBusinessLogoLastAccessAtMillis,_tmpDeliveryEffectsPending);
        _result.add(_item);
      }
      // The order is ascending, the reverse of list(), so the oldest pending work is handled
      // first.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows that hold at least one cached file: either the image is 'ready' with a file name,
  // or the logo is 'ready' with a file name. A row qualifies through one side alone, so callers
  // must check each side's state and file name before acting on it. Oldest rows come first, with
  // lower id first on equal times.
  @Override
  public List<NotificationHistoryEntity> listImageFilesForPrune() {
    // Example: imageState 'ready' with imageFileName set and the logo not ready is included;
    // imageState 'ready' with a NULL imageFileName and the logo not ready is left out.
    final String _sql = "\n"
            + "        SELECT * FROM notification_history\n"
            + "        WHERE (imageState = 'ready' AND imageFileName IS NOT NULL)\n"
            + "           OR (businessLogoState = 'ready' AND businessLogoFileName IS NOT NULL)\n"
            + "        ORDER BY receivedAtMillis ASC, id ASC\n"
            + "        ";
    // No bind arguments; both state tests compare with the literal 'ready'.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfBusinessName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessName");
      final int _cursorIndexOfBusinessSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "businessSlug");
      final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
      final int _cursorIndexOfBroadcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcastId");
      final int _cursorIndexOfDeliveryId = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryId");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfImageState = CursorUtil.getColumnIndexOrThrow(_cursor, "imageState");
      final int _cursorIndexOfImageFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "imageFileName");
      final int _cursorIndexOfImageSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "imageSizeBytes");
      final int _cursorIndexOfImageLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "imageLastAccessAtMillis");
      final int _cursorIndexOfBusinessLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoUrl");
      final int _cursorIndexOfBusinessLogoState = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoState");
      final int _cursorIndexOfBusinessLogoFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoFileName");
      final int _cursorIndexOfBusinessLogoSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoSizeBytes");
      final int _cursorIndexOfBusinessLogoLastAccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "businessLogoLastAccessAtMillis");
      final int _cursorIndexOfDeliveryEffectsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryEffectsPending");
      // Empty when no row has a ready file on either side.
      final List<NotificationHistoryEntity> _result = new ArrayList<NotificationHistoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NotificationHistoryEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final String _tmpBusinessName;
        _tmpBusinessName = _cursor.getString(_cursorIndexOfBusinessName);
        final String _tmpBusinessSlug;
        _tmpBusinessSlug = _cursor.getString(_cursorIndexOfBusinessSlug);
        final long _tmpReceivedAtMillis;
        _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
        final String _tmpBroadcastId;
        if (_cursor.isNull(_cursorIndexOfBroadcastId)) {
          _tmpBroadcastId = null;
        } else {
          _tmpBroadcastId = _cursor.getString(_cursorIndexOfBroadcastId);
        }
        final String _tmpDeliveryId;
        if (_cursor.isNull(_cursorIndexOfDeliveryId)) {
          _tmpDeliveryId = null;
        } else {
          _tmpDeliveryId = _cursor.getString(_cursorIndexOfDeliveryId);
        }
        final String _tmpImageUrl;
        if (_cursor.isNull(_cursorIndexOfImageUrl)) {
          _tmpImageUrl = null;
        } else {
          _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        }
        final String _tmpImageState;
        _tmpImageState = _cursor.getString(_cursorIndexOfImageState);
        final String _tmpImageFileName;
        if (_cursor.isNull(_cursorIndexOfImageFileName)) {
          _tmpImageFileName = null;
        } else {
          // A file name is present on any side that passed the filter, but the other side's file
          // name may still be null.
          _tmpImageFileName = _cursor.getString(_cursorIndexOfImageFileName);
        }
        final Long _tmpImageSizeBytes;
        if (_cursor.isNull(_cursorIndexOfImageSizeBytes)) {
          _tmpImageSizeBytes = null;
        } else {
          // Sizes may still be null even for a ready file, since updateImage accepts a null size.
          _tmpImageSizeBytes = _cursor.getLong(_cursorIndexOfImageSizeBytes);
        }
        final Long _tmpImageLastAccessAtMillis;
        if (_cursor.isNull(_cursorIndexOfImageLastAccessAtMillis)) {
          _tmpImageLastAccessAtMillis = null;
        } else {
          // The access time that touchImage refreshes is returned here, which lets a caller rank
          // files by last use.
          _tmpImageLastAccessAtMillis = _cursor.getLong(_cursorIndexOfImageLastAccessAtMillis);
        }
        final String _tmpBusinessLogoUrl;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoUrl)) {
          _tmpBusinessLogoUrl = null;
        } else {
          _tmpBusinessLogoUrl = _cursor.getString(_cursorIndexOfBusinessLogoUrl);
        }
        final String _tmpBusinessLogoState;
        _tmpBusinessLogoState = _cursor.getString(_cursorIndexOfBusinessLogoState);
        final String _tmpBusinessLogoFileName;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoFileName)) {
          _tmpBusinessLogoFileName = null;
        } else {
          _tmpBusinessLogoFileName = _cursor.getString(_cursorIndexOfBusinessLogoFileName);
        }
        final Long _tmpBusinessLogoSizeBytes;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoSizeBytes)) {
          _tmpBusinessLogoSizeBytes = null;
        } else {
          _tmpBusinessLogoSizeBytes = _cursor.getLong(_cursorIndexOfBusinessLogoSizeBytes);
        }
        final Long _tmpBusinessLogoLastAccessAtMillis;
        if (_cursor.isNull(_cursorIndexOfBusinessLogoLastAccessAtMillis)) {
          _tmpBusinessLogoLastAccessAtMillis = null;
        } else {
          // The logo's last-access time may be null if the logo was set ready without one.
          _tmpBusinessLogoLastAccessAtMillis = _cursor.getLong(_cursorIndexOfBusinessLogoLastAccessAtMillis);
        }
        final boolean _tmpDeliveryEffectsPending;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeliveryEffectsPending);
        _tmpDeliveryEffectsPending = _tmp != 0;
        _item = new NotificationHistoryEntity(_tmpId,_tmpType,_tmpTitle,_tmpBody,_tmpUrl,_tmpBusinessName,_tmpBusinessSlug,_tmpReceivedAtMillis,_tmpBroadcastId,_tmpDeliveryId,_tmpImageUrl,_tmpImageState,_tmpImageFileName,_tmpImageSizeBytes,_tmpImageLastAccessAtMillis,_tmpBusinessLogoUrl,_tmpBusinessLogoState,_tmpBusinessLogoFileName,_tmpBusinessLogoSizeBytes,_tmpBusinessLogoLastAccessAtMillis,_tmpDeliveryEffectsPending);
        _result.add(_item);
      }
      // Ascending order puts the oldest received rows at the front of the list.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list: every column maps to a String, long, Long or boolean, so the queries
  // here need no type converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
