/*
 * Implements SyncedIdDao over a RoomDatabase for the synced_ids table, which ties an external
 * string id to the time it was imported and to a local task id. The writes insert, link and clear
 * each run in their own transaction and commit only if the statement finished. link and clear each
 * reuse one shared compiled statement, acquired and released around every call. The reads count
 * and taskId bind the id into a pooled RoomSQLiteQuery and read a single aggregate column. Every
 * method first asserts it is not inside a suspending transaction.
 */
package com.cymenix.worktasks.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class SyncedIdDao_Impl implements SyncedIdDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter<SyncedId> __insertionAdapterOfSyncedId;
  private final SharedSQLiteStatement __preparedStmtOfLink;
  private final SharedSQLiteStatement __preparedStmtOfClear;
  public SyncedIdDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Binds id, importedAt and taskId to placeholders 1 to 3, and this order must match the column
    // list in createQuery. A row that conflicts on a unique key is replaced rather than failing.
    this.__insertionAdapterOfSyncedId = new EntityInsertionAdapter<SyncedId>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement statement, final SyncedId entity) {
        if (entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.id);
        }
        statement.bindLong(2, entity.importedAt);
        statement.bindLong(3, entity.taskId);
      }

      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `synced_ids` (`id`,`importedAt`,`taskId`) VALUES (?,?,?)";
      }
    };
    this.__preparedStmtOfLink = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new taskId and placeholder 2 is the id, so link binds them in that
        // order.
        final String _query = "UPDATE synced_ids SET taskId = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM synced_ids";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SyncedId row) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSyncedId.insert(row);
      __db.setTransactionSuccessful();
    } finally {
      // If setTransactionSuccessful was not reached, endTransaction rolls the insert back and the
      // exception propagates.
      __db.endTransaction();
    }
  }

  @Override
  public void link(final String id, final long taskId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfLink.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, taskId);
    _argIndex = 2;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    try {
      __db.beginTransaction();
      try {
        // The affected-row count is discarded, so an id with no row is left unchanged without any
        // error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Released in the outer finally so the shared statement is returned for reuse even when the
      // update throws.
      __preparedStmtOfLink.release(_stmt);
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public int count(final String id) {
    final String _sql = "SELECT COUNT(*) FROM synced_ids WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds SQL NULL, and id = NULL matches no row, so the count is 0.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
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
  public long taskId(final String id) {
    // MAX picks the largest taskId among matching rows and COALESCE turns the empty case into 0,
    // so 0 means either no row for this id or a row linked to task 0.
    final String _sql = "SELECT COALESCE(MAX(taskId), 0) FROM synced_ids WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed because every column is a string or a long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
