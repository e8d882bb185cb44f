/*
 * Implements the Deposit data-access operations on a Room database: it writes and deletes
 * DepositBase rows in the Deposit table, and it serves a live read that joins one Deposit row with
 * its DepositItem rows. The constructor compiles reusable statements bound to the same database.
 * Each write method runs its statement inside a transaction and returns any shared statement it
 * acquired in a finally block. The read's callable runs again whenever either table changes. It
 * collects member keys from the Deposit cursor, loads the matching DepositItem rows in batches
 * through the relationship helper, then maps the first row into a Deposit.
 */
package com.alvetec.rdcframework.model;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public final class DepositDao_Impl extends DepositDao {
  /**
   * Database that every adapter, shared statement and transaction in this class is bound to.
   */
  final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfDepositBase;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfDepositBase;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDepositByMember;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DepositDao_Impl(RoomDatabase database) {
    this.__db = database;
    this.__insertionAdapterOfDepositBase = new EntityInsertionAdapter<DepositBase>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that conflicts on a key or unique constraint is deleted and
        // replaced, so the insert does not fail.
        return "INSERT OR REPLACE INTO `Deposit` (`member`,`depositId`,`memo`,`notes`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DepositBase value) {
        // The bind positions must follow the column order in createQuery; null strings become SQL
        // NULL.
        if (value.member == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.member);
        }
        // depositId is a primitive long, so it is always bound and never NULL.
        stmt.bindLong(2, value.getDepositId());
        if (value.getMemo() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMemo());
        }
        if (value.getNotes() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNotes());
        }
      }
    };
    // Deletion adapter is created but never kept
    new EntityDeletionOrUpdateAdapter<DepositBase>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Deposit` WHERE `member` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DepositBase value) {
        if (value.member == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.member);
        }
      }
    };
    this.__updateAdapterOfDepositBase = new EntityDeletionOrUpdateAdapter<DepositBase>(database) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation abort this statement.
        return "UPDATE OR ABORT `Deposit` SET `member` = ?,`depositId` = ?,`memo` = ?,`notes` = ? WHERE `member` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DepositBase value) {
        if (value.member == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.member);
        }
        stmt.bindLong(2, value.getDepositId());
        if (value.getMemo() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMemo());
        }
        if (value.getNotes() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNotes());
        }
        // Parameter 5 feeds the WHERE clause with the same member as parameter 1. The row is
        // therefore found by its current member and member never changes, and if no row has that
        // member nothing is updated.
        if (value.member == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.member);
        }
      }
    };
    // Shared statements are compiled once and handed out through acquire and release, and every
    // acquire must be paired with a release so later calls can reuse the statement.
    this.__preparedStmtOfDeleteDepositByMember = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM Deposit WHERE member = ?";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM Deposit";
      }
    };
  }

  /**
   * Appends to each list in _map the DepositItem rows whose member equals that list's key. Items
   * go into the existing lists, so the caller must first put an empty list under every key it
   * wants filled; an empty map returns at once.
   */
  final void __fetchRelationshipDepositItemAscomAlvetecRdcframeworkModelDepositItem(ArrayMap<String, ArrayList<DepositItem>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // More keys than SQLite allows as bind parameters are split into chunks of at most
    // MAX_BIND_PARAMETER_CNT and handled recursively. Each chunk holds the same list objects, so
    // results still land in _map. For example, with a limit of 999, 2,100 keys make calls with
    // 999, 999 and 102 keys.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<String, ArrayList<DepositItem>> _tmpInnerMap = new ArrayMap<String, ArrayList<DepositItem>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipDepositItemAscomAlvetecRdcframeworkModelDepositItem(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<DepositItem>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Flushes the last partial chunk; it is skipped when the key count is an exact multiple of
      // the limit.
      if (_tmpIndex > 0) {
        __fetchRelationshipDepositItemAscomAlvetecRdcframeworkModelDepositItem(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `member`,`itemId`,`amount`,`amountCAR`,`frontHash`,`backHash`,`widthFront`,`heightFront`,`widthBack`,`heightBack`,`resultsFront`,`resultsBack` FROM `DepositItem` WHERE `member` IN (");
    final int _inputSize = __mapKeySet.size();
    // Adds one placeholder per key, so three keys give "IN (?,?,?)".
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in key-set iteration order, matching the placeholders one for one.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "member");
      // Without a member column the rows cannot be matched to lists, so nothing is added.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfMember = CursorUtil.getColumnIndexOrThrow(_cursor, "member");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfAmountCAR = CursorUtil.getColumnIndexOrThrow(_cursor, "amountCAR");
      final int _cursorIndexOfFrontHash = CursorUtil.getColumnIndexOrThrow(_cursor, "frontHash");
      final int _cursorIndexOfBackHash = CursorUtil.getColumnIndexOrThrow(_cursor, "backHash");
      final int _cursorIndexOfWidthFront = CursorUtil.getColumnIndexOrThrow(_cursor, "widthFront");
      final int _cursorIndexOfHeightFront = CursorUtil.getColumnIndexOrThrow(_cursor, "heightFront");
      final int _cursorIndexOfWidthBack = CursorUtil.getColumnIndexOrThrow(_cursor, "widthBack");
      final int _cursorIndexOfHeightBack = CursorUtil.getColumnIndexOrThrow(_cursor, "heightBack");
      final int _cursorIndexOfResultsFront = CursorUtil.getColumnIndexOrThrow(_cursor, "resultsFront");
      final int _cursorIndexOfResultsBack = CursorUtil.getColumnIndexOrThrow(_cursor, "resultsBack");
      while (_cursor.moveToNext()) {
        // Rows with a NULL member, or with a member that is not a key of this map, are skipped.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          ArrayList<DepositItem> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final DepositItem _item_1;
            final String _tmpMember;
            if (_cursor.isNull(_cursorIndexOfMember)) {
              _tmpMember = null;
            } else {
              _tmpMember = _cursor.getString(_cursorIndexOfMember);
            }
            final long _tmpItemId;
            _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final double _tmpAmountCAR;
            _tmpAmountCAR = _cursor.getDouble(_cursorIndexOfAmountCAR);
            // The constructor takes the four core columns, and the remaining columns are applied
            // through setters and public fields below.
            _item_1 = new DepositItem(_tmpMember,_tmpItemId,_tmpAmount,_tmpAmountCAR);
            final String _tmpFrontHash;
            if (_cursor.isNull(_cursorIndexOfFrontHash)) {
              _tmpFrontHash = null;
            } else {
              _tmpFrontHash = _cursor.getString(_cursorIndexOfFrontHash);
            }
            _item_1.setFrontHash(_tmpFrontHash);
            final String _tmpBackHash;
            if (_cursor.isNull(_cursorIndexOfBackHash)) {
              _tmpBackHash = null;
            } else {
              _tmpBackHash = _cursor.getString(_cursorIndexOfBackHash);
            }
            _item_1.setBackHash(_tmpBackHash);
            _item_1.setWidthFront(_cursor.getInt(_cursorIndexOfWidthFront));
            _item_1.setHeightFront(_cursor.getInt(_cursorIndexOfHeightFront));
            _item_1.setWidthBack(_cursor.getInt(_cursorIndexOfWidthBack));
            _item_1.setHeightBack(_cursor.getInt(_cursorIndexOfHeightBack));
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfResultsFront)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfResultsFront);
            }
            // The results columns hold text that ResultsConverters.fromString turns back into
            // objects, and it receives null when the column is NULL.
            _item_1.resultsFront = ResultsConverters.fromString(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfResultsBack)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfResultsBack);
            }
            _item_1.resultsBack = ResultsConverters.fromString(_tmp_1);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // Closes the cursor on every path, including the early return above.
      _cursor.close();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  void deleteAll() {
    // Guards against this blocking call running while a suspending transaction is active.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    // The statement is released in finally, so it returns to the shared pool even if the delete
    // throws. Without setTransactionSuccessful, endTransaction rolls the delete back.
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
  public void deleteDepositByMember(String member) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDepositByMember.acquire();
    // A null member binds NULL, and "member = NULL" matches no row, so nothing is deleted.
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
      __preparedStmtOfDeleteDepositByMember.release(_stmt);
    }
  }

  @Override
  public LiveData<Deposit> getDepositByMember(String member) {
    final String _sql = "SELECT * FROM Deposit WHERE member = ?";
    // The query is acquired once and reused on every re-run of the callable for the life of the
    // LiveData, and it is released only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (member == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, member);
    }
    // Listing both tables means a change to either Deposit or DepositItem re-runs the callable,
    // and true runs it in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"DepositItem","Deposit"}, true, new Callable<Deposit>() {
      @Override
      public Deposit call() throws Exception {
        // Both queries run in one transaction, so the Deposit row and its items come from the same
        // state of the database.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfMember = CursorUtil.getColumnIndexOrThrow(_cursor, "member");
            final int _cursorIndexOfDepositId = CursorUtil.getColumnIndexOrThrow(_cursor, "depositId");
            final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
            final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
            final ArrayMap<String, ArrayList<DepositItem>> _collectionItems = new ArrayMap<String, ArrayList<DepositItem>>();
            // First pass puts an empty list under each non-null member so the relationship helper
            // has keys to fill.
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfMember)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfMember);
                if (_collectionItems.get(_tmpKey) == null) {
                  _collectionItems.put(_tmpKey, new ArrayList<DepositItem>());
                }
              }
            }
            // Rewinds to before the first row so the mapping pass below can start with
            // moveToFirst.
            _cursor.moveToPosition(-1);
            __fetchRelationshipDepositItemAscomAlvetecRdcframeworkModelDepositItem(_collectionItems);
            final Deposit _result;
            // Only the first row is mapped, and zero rows give a null result, so observers get
            // null when the member has no deposit.
            if(_cursor.moveToFirst()) {
              final DepositBase _tmpDeposit;
              // If all four columns are NULL, the deposit field is left null but items is still
              // set.
              if ((_cursor.isNull(_cursorIndexOfMember) && _cursor.isNull(_cursorIndexOfDepositId) && _cursor.isNull(_cursorIndexOfMemo) && _cursor.isNull(_cursorIndexOfNotes))) {
                _tmpDeposit = null;
              } else {
                final String _tmpMember;
                if (_cursor.isNull(_cursorIndexOfMember)) {
                  _tmpMember = null;
                } else {
                  _tmpMember = _cursor.getString(_cursorIndexOfMember);
                }
                final long _tmpDepositId;
                _tmpDepositId = _cursor.getLong(_cursorIndexOfDepositId);
                final String _tmpMemo;
                if (_cursor.isNull(_cursorIndexOfMemo)) {
                  _tmpMemo = null;
                } else {
                  _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
                }
                final String _tmpNotes;
                if (_cursor.isNull(_cursorIndexOfNotes)) {
                  _tmpNotes = null;
                } else {
                  _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
                }
                _tmpDeposit = new DepositBase(_tmpMember,_tmpDepositId,_tmpMemo,_tmpNotes);
              }
              ArrayList<DepositItem> _tmpDepositItemCollection = null;
              if (!_cursor.isNull(_cursorIndexOfMember)) {
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfMember);
                _tmpDepositItemCollection = _collectionItems.get(_tmpKey_1);
              }
              // A row with a NULL member or with no items still gets an empty list rather than
              // null.
              if (_tmpDepositItemCollection == null) {
                _tmpDepositItemCollection = new ArrayList<DepositItem>();
              }
              _result = new Deposit();
              _result.deposit = _tmpDeposit;
              _result.items = _tmpDepositItemCollection;
            } else {
              _result = null;
            }
            // Reached only after mapping succeeds; an exception skips it and endTransaction rolls
            // back.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Returns the pooled query when this callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void insert(DepositBase deposit) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds the entity and runs the insert inside the transaction, so the row is
      // committed only if the insert completes.
      __insertionAdapterOfDepositBase.insert(deposit);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(DepositBase deposit) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds and runs the update for this one entity and returns the affected-row count,
      // which is dropped here, so updating a missing row passes silently.
      __updateAdapterOfDepositBase.handle(deposit);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
