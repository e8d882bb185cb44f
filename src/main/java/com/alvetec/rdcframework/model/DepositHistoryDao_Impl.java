/*
 * Data-access layer that stores, deletes and observes `DepositHistory` rows through a Room
 * database, with each row keyed by `member` plus `depositId`. The constructor builds the insert,
 * update and delete adapters and three reusable delete statements, each bound to the one `__db`.
 * Every write method checks it is not inside a suspending transaction, opens a transaction, runs
 * its statement and commits, so a failure part-way rolls back the whole call. The query method
 * returns `LiveData` that reruns the select whenever the `DepositHistory` table changes.
 */
package com.alvetec.rdcframework.model;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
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

/**
 * Unchecked warnings are suppressed because the adapter fields below are declared with raw types
 * while the anonymous classes assigned to them are typed to `DepositHistory`.
 */
@SuppressWarnings("unchecked")
public final class DepositHistoryDao_Impl implements DepositHistoryDao {
  /**
   * Database shared by every adapter and statement in this class; all transactions are begun and
   * ended on it.
   */
  final RoomDatabase __db;

  /**
   * Writes whole rows with INSERT OR REPLACE, so a row whose key already exists is overwritten
   * rather than rejected.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDepositHistory;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDepositHistory;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfDepositHistory;

  /**
   * Reusable statement with no arguments that empties the table.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Deletes one row by `member` and `depositId`, reporting how many rows it removed.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteDepositForMember;

  /**
   * Deletes every row for one `member`; it backs the one-argument `deleteAll`.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll_1;

  public DepositHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDepositHistory = new EntityInsertionAdapter<DepositHistory>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `DepositHistory` (`member`,`depositId`,`depositStatus`,`accountNumber`,`releaseTimestamp`,`adminReleaseTimestamp`,`items`,`amount`,`memo`,`notes`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DepositHistory value) {
        // Placeholder positions must follow the column order in the query above; each nullable
        // string is bound as SQL NULL when absent, while `depositId`, `items` and `amount` are
        // primitives and are always bound.
        if (value.member == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.member);
        }
        stmt.bindLong(2, value.depositId);
        if (value.depositStatus == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.depositStatus);
        }
        if (value.accountNumber == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.accountNumber);
        }
        if (value.releaseTimestamp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.releaseTimestamp);
        }
        if (value.adminReleaseTimestamp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.adminReleaseTimestamp);
        }
        stmt.bindLong(7, value.items);
        stmt.bindDouble(8, value.amount);
        if (value.memo == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.memo);
        }
        if (value.notes == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.notes);
        }
      }
    };
    // Removes the row whose `member` and `depositId` match the given object; the other fields are
    // not consulted.
    this.__deletionAdapterOfDepositHistory = new EntityDeletionOrUpdateAdapter<DepositHistory>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DepositHistory` WHERE `member` = ? AND `depositId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DepositHistory value) {
        if (value.member == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.member);
        }
        stmt.bindLong(2, value.depositId);
      }
    };
    // UPDATE OR ABORT fails the statement on a constraint conflict instead of replacing another
    // row.
    this.__updateAdapterOfDepositHistory = new EntityDeletionOrUpdateAdapter<DepositHistory>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `DepositHistory` SET `member` = ?,`depositId` = ?,`depositStatus` = ?,`accountNumber` = ?,`releaseTimestamp` = ?,`adminReleaseTimestamp` = ?,`items` = ?,`amount` = ?,`memo` = ?,`notes` = ? WHERE `member` = ? AND `depositId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DepositHistory value) {
        if (value.member == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.member);
        }
        stmt.bindLong(2, value.depositId);
        if (value.depositStatus == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.depositStatus);
        }
        if (value.accountNumber == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.accountNumber);
        }
        if (value.releaseTimestamp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.releaseTimestamp);
        }
        if (value.adminReleaseTimestamp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.adminReleaseTimestamp);
        }
        stmt.bindLong(7, value.items);
        stmt.bindDouble(8, value.amount);
        if (value.memo == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.memo);
        }
        if (value.notes == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.notes);
        }
        // Positions 11 and 12 feed the WHERE clause from the object's own key, so the row updated
        // is the one already holding that key, and SET writes the same key back unchanged.
        if (value.member == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.member);
        }
        stmt.bindLong(12, value.depositId);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DepositHistory";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDepositForMember = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DepositHistory WHERE member = ? AND depositId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DepositHistory WHERE member = ?";
        return _query;
      }
    };
  }

  /**
   * No type converters are needed, because every column maps directly to a string, long, int or
   * double.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void bulkInsert(List<DepositHistory> depositHistories) {
    // Throws if called from inside a suspending transaction, where this blocking transaction would
    // not be allowed.
    __db.assertNotSuspendingTransaction();
    // The whole list is written in one transaction: if, say, the second of three rows fails,
    // `setTransactionSuccessful` is skipped and `endTransaction` rolls back the first as well.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDepositHistory.insert(depositHistories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(DepositHistory... histories) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete once per element; an element with no matching row removes nothing and
      // raises no error.
      __deletionAdapterOfDepositHistory.handleMultiple(histories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in `finally` after it
    // ends, so it returns to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteAll(String member) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll_1.acquire();
    // A null member binds NULL, and `member = NULL` matches no row in SQL, so `deleteAll(null)`
    // deletes nothing.
    if (member == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, member);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll_1.release(_stmt);
    }
  }

  @Override
  public int deleteDepositForMember(String member, long depositId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDepositForMember.acquire();
    if (member == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, member);
    }
    _stmt.bindLong(2, depositId);
    __db.beginTransaction();
    try {
      // Returns the number of rows removed: 1 when a row with that member and id existed, and 0
      // when none matched.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDepositForMember.release(_stmt);
    }
  }

  @Override
  public void insert(DepositHistory depositHistory) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDepositHistory.insert(depositHistory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<DepositHistory>> selectHistoryForMember(String member) {
    // Rows come back newest id first, for example ids 12, 9, 3 in that order.
    final String _sql = "SELECT * FROM DepositHistory WHERE member = ? ORDER BY depositId DESC";
    // Declares one bind argument; the query object is kept and reused every time the callable
    // reruns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (member == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, member);
    }
    // The `LiveData` watches the `DepositHistory` table and reruns the callable after any change
    // to it, such as an insert or delete through this class; `false` means the query is not
    // wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"DepositHistory"}, false, new Callable<List<DepositHistory>>() {
      @Override
      public List<DepositHistory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run and then reused for every row; a
          // missing column throws rather than yielding wrong data.
          final int _cursorIndexOfMember = CursorUtil.getColumnIndexOrThrow(_cursor, "member");
          final int _cursorIndexOfDepositId = CursorUtil.getColumnIndexOrThrow(_cursor, "depositId");
          final int _cursorIndexOfDepositStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "depositStatus");
          final int _cursorIndexOfAccountNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "accountNumber");
          final int _cursorIndexOfReleaseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "releaseTimestamp");
          final int _cursorIndexOfAdminReleaseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "adminReleaseTimestamp");
          final int _cursorIndexOfItems = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          // The list is sized from the row count so it does not grow while the rows are added; an
          // empty result gives an empty list, not null.
          final List<DepositHistory> _result = new ArrayList<DepositHistory>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DepositHistory _item;
            final String _tmpMember;
            if (_cursor.isNull(_cursorIndexOfMember)) {
              _tmpMember = null;
            } else {
              _tmpMember = _cursor.getString(_cursorIndexOfMember);
            }
            // `member` is passed to the constructor, and the remaining columns are assigned to
            // fields afterwards.
            _item = new DepositHistory(_tmpMember);
            final long _tmpDepositId;
            _tmpDepositId = _cursor.getLong(_cursorIndexOfDepositId);
            _item.depositId = _tmpDepositId;
            if (_cursor.isNull(_cursorIndexOfDepositStatus)) {
              _item.depositStatus = null;
            } else {
              _item.depositStatus = _cursor.getString(_cursorIndexOfDepositStatus);
            }
            if (_cursor.isNull(_cursorIndexOfAccountNumber)) {
              _item.accountNumber = null;
            } else {
              _item.accountNumber = _cursor.getString(_cursorIndexOfAccountNumber);
            }
            if (_cursor.isNull(_cursorIndexOfReleaseTimestamp)) {
              _item.releaseTimestamp = null;
            } else {
              _item.releaseTimestamp = _cursor.getString(_cursorIndexOfReleaseTimestamp);
            }
            if (_cursor.isNull(_cursorIndexOfAdminReleaseTimestamp)) {
              _item.adminReleaseTimestamp = null;
            } else {
              _item.adminReleaseTimestamp = _cursor.getString(_cursorIndexOfAdminReleaseTimestamp);
            }
            final int _tmpItems;
            _tmpItems = _cursor.getInt(_cursorIndexOfItems);
            _item.items = _tmpItems;
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            _item.amount = _tmpAmount;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _item.memo = null;
            } else {
              _item.memo = _cursor.getString(_cursorIndexOfMemo);
            }
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _item.notes = null;
            } else {
              _item.notes = _cursor.getString(_cursorIndexOfNotes);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query cannot be released after each run because later reruns need it, so it goes back
      // to the pool only when this callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void update(DepositHistory... histories) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element is updated by its own key inside one transaction, so one failing row undoes
      // the updates already made to the others.
      __updateAdapterOfDepositHistory.handleMultiple(histories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
