/*
 * Stores and reads deposit items through a Room database using two tables keyed by member and
 * itemId. DepositItem holds the amounts, image hashes, image sizes and serialized result lists,
 * and DepositImage holds four image blobs. The constructor prepares one adapter or reusable
 * statement per write. Each write method binds its arguments in placeholder order, runs inside a
 * transaction and returns the borrowed statement. Methods that delegate to the superclass wrap its
 * implementation in one outer transaction. Reads either return a single blob directly or return
 * LiveData that re-runs the query whenever the DepositItem table changes.
 */
package com.alvetec.rdcframework.model;

import android.database.Cursor;

import androidx.annotation.NonNull;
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

public final class DepositItemDao_Impl extends DepositItemDao {
  /**
   * Package-private rather than private so that DepositItemDoubleCallable can run queries against
   * this same database through dao.db.
   */
  final RoomDatabase db;

  /**
   * Inserts through this adapter use INSERT OR REPLACE, so a new row that conflicts with an
   * existing one on a unique key replaces it instead of failing.
   */
  private final EntityInsertionAdapter<DepositItem> __insertionAdapterOfDepositItem;

  private final EntityInsertionAdapter<DepositImage> __insertionAdapterOfDepositImage;

  private final EntityDeletionOrUpdateAdapter<DepositItem> __deletionAdapterOfDepositItem;

  /**
   * Matches the row to rewrite by member and itemId, the same pair that every other statement in
   * this class uses as the row key.
   */
  private final EntityDeletionOrUpdateAdapter<DepositItem> __updateAdapterOfDepositItem;

  /**
   * Each SharedSQLiteStatement below is compiled from its query and reused across calls. Every
   * acquire() in a method must be paired with a release() on the same field, or later calls cannot
   * reuse the compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateFrontAmountResults;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBackResults;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFrontImageInfo;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFrontImages;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBackImageInfo;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBackImages;

  private final SharedSQLiteStatement __preparedStmtOfClearItem;

  private final SharedSQLiteStatement __preparedStmtOfClearImagesForItem;

  public DepositItemDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfDepositItem = new EntityInsertionAdapter<DepositItem>(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // The column list fixes the bind indexes used below: member is 1, itemId is 2 and so on
        // through resultsBack at 12. Reordering one without the other would store values in the
        // wrong columns.
        return "INSERT OR REPLACE INTO `DepositItem` (`member`,`itemId`,`amount`,`amountCAR`,`frontHash`,`backHash`,`widthFront`,`heightFront`,`widthBack`,`heightBack`,`resultsFront`,`resultsBack`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DepositItem entity) {
        // Nullable object fields are bound as SQL NULL rather than passed to bindString. Primitive
        // fields such as itemId, the amounts and the sizes are bound directly, because they cannot
        // be null.
        if (entity.getMember() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMember());
        }
        statement.bindLong(2, entity.getItemId());
        statement.bindDouble(3, entity.getAmount());
        statement.bindDouble(4, entity.getAmountCAR());
        if (entity.getFrontHash() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getFrontHash());
        }
        if (entity.getBackHash() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getBackHash());
        }
        statement.bindLong(7, entity.getWidthFront());
        statement.bindLong(8, entity.getHeightFront());
        statement.bindLong(9, entity.getWidthBack());
        statement.bindLong(10, entity.getHeightBack());
        // The result lists are stored as one text column each. ResultsConverters turns each list
        // into a string, and a null string from the converter is stored as NULL.
        final String _tmp = ResultsConverters.fromArrayList(entity.resultsFront);
        if (_tmp == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp);
        }
        final String _tmp_1 = ResultsConverters.fromArrayList(entity.resultsBack);
        if (_tmp_1 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_1);
        }
      }
    };
    this.__insertionAdapterOfDepositImage = new EntityInsertionAdapter<DepositImage>(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // DepositImage rows carry the raw image bytes, kept apart from the lighter DepositItem
        // row. A null array becomes a NULL blob.
        return "INSERT OR REPLACE INTO `DepositImage` (`member`,`itemId`,`imageFront`,`imageFrontColor`,`imageBack`,`imageBackColor`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DepositImage entity) {
        if (entity.getMember() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMember());
        }
        statement.bindLong(2, entity.getItemId());
        if (entity.getImageFront() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getImageFront());
        }
        if (entity.getImageFrontColor() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getImageFrontColor());
        }
        if (entity.getImageBack() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getImageBack());
        }
        if (entity.getImageBackColor() == null) {
          statement.bindNull(6);
        } else {
          statement.bindBlob(6, entity.getImageBackColor());
        }
      }
    };
    this.__deletionAdapterOfDepositItem = new EntityDeletionOrUpdateAdapter<DepositItem>(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // Deletion keys only on member and itemId, so the other fields of the passed entity are
        // ignored. A null member binds NULL, and `member = NULL` is never true in SQL, so such an
        // entity deletes nothing.
        return "DELETE FROM `DepositItem` WHERE `member` = ? AND `itemId` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DepositItem entity) {
        if (entity.getMember() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMember());
        }
        statement.bindLong(2, entity.getItemId());
      }
    };
    this.__updateAdapterOfDepositItem = new EntityDeletionOrUpdateAdapter<DepositItem>(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // UPDATE OR ABORT makes a constraint violation fail the statement. Placeholders 1 to 12
        // carry the new values and 13 to 14 repeat the key for the WHERE clause, so member and
        // itemId are rewritten with the same values they are matched on.
        return "UPDATE OR ABORT `DepositItem` SET `member` = ?,`itemId` = ?,`amount` = ?,`amountCAR` = ?,`frontHash` = ?,`backHash` = ?,`widthFront` = ?,`heightFront` = ?,`widthBack` = ?,`heightBack` = ?,`resultsFront` = ?,`resultsBack` = ? WHERE `member` = ? AND `itemId` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DepositItem entity) {
        if (entity.getMember() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMember());
        }
        statement.bindLong(2, entity.getItemId());
        statement.bindDouble(3, entity.getAmount());
        statement.bindDouble(4, entity.getAmountCAR());
        if (entity.getFrontHash() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getFrontHash());
        }
        if (entity.getBackHash() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getBackHash());
        }
        statement.bindLong(7, entity.getWidthFront());
        statement.bindLong(8, entity.getHeightFront());
        statement.bindLong(9, entity.getWidthBack());
        statement.bindLong(10, entity.getHeightBack());
        final String _tmp = ResultsConverters.fromArrayList(entity.resultsFront);
        if (_tmp == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp);
        }
        final String _tmp_1 = ResultsConverters.fromArrayList(entity.resultsBack);
        if (_tmp_1 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_1);
        }
        // The key is bound a second time here for the WHERE clause. Index 13 is member and 14 is
        // itemId, and they must follow the twelve SET values.
        if (entity.getMember() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getMember());
        }
        statement.bindLong(14, entity.getItemId());
      }
    };
    this.__preparedStmtOfUpdateFrontAmountResults = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // Rewrites only the front amounts and resultsFront. Here the results arrive as an already
        // serialized string, not a list, so the caller must pass the same format that
        // ResultsConverters produces.
        final String _query = "UPDATE DepositItem SET amount = ?, amountCAR = ?, resultsFront = ? WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBackResults = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        final String _query = "UPDATE DepositItem SET resultsBack = ? WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFrontImageInfo = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // Unlike the back-side info statement below, the front-side one also overwrites
        // resultsFront in the same update.
        final String _query = "UPDATE DepositItem SET frontHash = ?, widthFront = ?, heightFront = ?, resultsFront = ? WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFrontImages = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // Touches only the DepositImage table. If no image row exists yet for the key, nothing is
        // updated and no row is created.
        final String _query = "UPDATE DepositImage SET imageFront = ?, imageFrontColor = ? WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBackImageInfo = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // Sets the back hash and dimensions only. resultsBack is left as it is and is changed
        // through updateBackResults instead.
        final String _query = "UPDATE DepositItem SET backHash = ?, widthBack = ?, heightBack = ? WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBackImages = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        final String _query = "UPDATE DepositImage SET imageBack = ?, imageBackColor = ? WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearItem = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // Resets the amounts and sizes to 0 and the result columns to an empty string, not NULL.
        // frontHash and backHash are not in the SET list and keep their values.
        final String _query = "UPDATE DepositItem SET amount = 0, amountCAR = 0, widthFront = 0, heightFront = 0, widthBack = 0, heightBack = 0, resultsFront = '', resultsBack = '' WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearImagesForItem = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // Nulls all four blobs but keeps the DepositImage row, so later image updates for this key
        // still find a row to update.
        final String _query = "UPDATE DepositImage SET imageFront = null, imageFrontColor = null, imageBack = null, imageBackColor = null WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
  }

  /**
   * Empty because ResultsConverters is called statically in the bind and read code, so Room has no
   * converter instances to supply to this DAO.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  void insert(final DepositItem depositItem) {
    // Room's guard against running this blocking write inside a suspending transaction on the
    // current thread. It runs before beginTransaction.
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      this.__insertionAdapterOfDepositItem.insert(depositItem);
      // Marks the transaction for commit only after the insert returns. If the insert throws,
      // endTransaction in the finally block rolls it back.
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  void insertImage(final DepositImage depositImage) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      this.__insertionAdapterOfDepositImage.insert(depositImage);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void insertDepositItemImage(final String member, final long itemId) {
    // There is no assertNotSuspendingTransaction here. The superclass's writes run their own
    // checks and transactions, and those nest inside this one. A failing nested write leaves the
    // outer transaction uncommitted.
    this.db.beginTransaction();
    try {
      super.insertDepositItemImage(member, itemId);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void delete(final DepositItem... depositItems) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // handleMultiple runs the bound delete once per entity inside this single transaction. An
      // empty array deletes nothing and commits an empty transaction.
      this.__deletionAdapterOfDepositItem.handleMultiple(depositItems);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void update(final DepositItem... depositItems) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // All entities are updated in one transaction. If the update of any one of them aborts, the
      // updates already made to the others are rolled back too.
      this.__updateAdapterOfDepositItem.handleMultiple(depositItems);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void updateFrontAmountResults(final String member, final long itemId, final double amount,
      final double amountCAR, final String results) {
    this.db.assertNotSuspendingTransaction();
    // Borrows the shared statement. Its bindings are set fresh on each call, and it is returned in
    // the finally block below.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateFrontAmountResults.acquire();
    // Bind order follows the query's placeholders: amount, amountCAR and results for SET, then
    // member and itemId for WHERE. For example, a call of ("m1", 7, 12.5, 12.5, "r") binds 1=12.5,
    // 2=12.5, 3="r", 4="m1", 5=7.
    int _argIndex = 1;
    _stmt.bindDouble(_argIndex, amount);
    _argIndex = 2;
    _stmt.bindDouble(_argIndex, amountCAR);
    _argIndex = 3;
    if (results == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, results);
    }
    _argIndex = 4;
    if (member == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, member);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, itemId);
    this.db.beginTransaction();
    try {
      // The affected row count is not checked. A key with no matching row, including a null
      // member, is a silent no-op.
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      // Released after endTransaction inside finally, so the statement goes back for reuse even
      // when execution throws.
      this.__preparedStmtOfUpdateFrontAmountResults.release(_stmt);
    }
  }

  @Override
  public void updateBackResults(final String member, final long itemId, final String results) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateBackResults.acquire();
    int _argIndex = 1;
    if (results == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, results);
    }
    _argIndex = 2;
    if (member == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, member);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, itemId);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.__preparedStmtOfUpdateBackResults.release(_stmt);
    }
  }

  @Override
  void updateFrontImageInfoForItem(final String member, final long itemId, final String frontHash,
      final int width, final int height, final String results) {
    // Follows the same acquire, bind, execute and release pattern as updateFrontAmountResults.
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateFrontImageInfo.acquire();
    int _argIndex = 1;
    if (frontHash == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, frontHash);
    }
    _argIndex = 2;
    // Width and height are ints widened to long for bindLong, so no value is lost.
    _stmt.bindLong(_argIndex, width);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, height);
    _argIndex = 4;
    if (results == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, results);
    }
    _argIndex = 5;
    if (member == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, member);
    }
    _argIndex = 6;
    _stmt.bindLong(_argIndex, itemId);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.__preparedStmtOfUpdateFrontImageInfo.release(_stmt);
    }
  }

  @Override
  void updateFrontImagesForItem(final String member, final long itemId, final byte[] frontImage,
      final byte[] frontImageColor) {
    this.db.assertNotSuspendingTransaction();
    // Writes to DepositImage, not DepositItem. The blobs are bound as given, and null arrays store
    // NULL.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateFrontImages.acquire();
    int _argIndex = 1;
    if (frontImage == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, frontImage);
    }
    _argIndex = 2;
    if (frontImageColor == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, frontImageColor);
    }
    _argIndex = 3;
    if (member == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, member);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, itemId);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.__preparedStmtOfUpdateFrontImages.release(_stmt);
    }
  }

  @Override
  public void updateFrontImageDataForItem(final String member, final long itemId,
      final byte[] frontImage, final byte[] frontImageColor, final String frontHash,
      final int width, final int height, final String results) {
    // Gives whatever the superclass implementation writes for the front image one commit. If any
    // nested write fails, none of its changes are kept.
    this.db.beginTransaction();
    try {
      super.updateFrontImageDataForItem(member, itemId, frontImage, frontImageColor, frontHash,
          width, height, results);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  void updateBackImageInfoForItem(final String member, final long itemId, final String backHash,
      final int width, final int height) {
    this.db.assertNotSuspendingTransaction();
    // The back-side info statement binds five values: hash, width, height, member and itemId.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateBackImageInfo.acquire();
    int _argIndex = 1;
    if (backHash == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, backHash);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, width);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, height);
    _argIndex = 4;
    if (member == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, member);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, itemId);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.__preparedStmtOfUpdateBackImageInfo.release(_stmt);
    }
  }

  @Override
  void updateBackImagesForItem(final String member, final long itemId, final byte[] backImage,
      final byte[] backImageColor) {
    this.db.assertNotSuspendingTransaction();
    // Counterpart of updateFrontImagesForItem for the imageBack and imageBackColor columns.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateBackImages.acquire();
    int _argIndex = 1;
    if (backImage == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, backImage);
    }
    _argIndex = 2;
    if (backImageColor == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, backImageColor);
    }
    _argIndex = 3;
    if (member == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, member);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, itemId);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.__preparedStmtOfUpdateBackImages.release(_stmt);
    }
  }

  @Override
  public void updateBackImageDataForItem(final String member, final long itemId,
      final byte[] backImage, final byte[] backImageColor, final String backHash,
      final int width, final int height) {
    // Same outer-transaction wrapping as updateFrontImageDataForItem, applied to the superclass's
    // back-image logic.
    this.db.beginTransaction();
    try {
      super.updateBackImageDataForItem(member, itemId, backImage, backImageColor, backHash,
          width, height);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  void clearItem(final String member, final long itemId) {
    this.db.assertNotSuspendingTransaction();
    // Clears only the DepositItem fields listed in the query. The image blobs are cleared
    // separately by clearImagesForItem.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfClearItem.acquire();
    int _argIndex = 1;
    if (member == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, member);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, itemId);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.__preparedStmtOfClearItem.release(_stmt);
    }
  }

  @Override
  void clearImagesForItem(final String member, final long itemId) {
    this.db.assertNotSuspendingTransaction();
    // Leaves the DepositItem row untouched. Only the DepositImage blobs for this key become NULL.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfClearImagesForItem.acquire();
    int _argIndex = 1;
    if (member == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, member);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, itemId);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.__preparedStmtOfClearImagesForItem.release(_stmt);
    }
  }

  @Override
  public void resetDepositItem(final String member, final long itemId) {
    // The superclass's reset logic runs in one transaction, so its nested writes are committed or
    // discarded together.
    this.db.beginTransaction();
    try {
      super.resetDepositItem(member, itemId);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public LiveData<List<DepositItem>> selectItemsForDeposit(final String member) {
    final String _sql = "SELECT * FROM DepositItem WHERE member = ?";
    // The query object is taken from Room's pool with one argument slot. Because LiveData may
    // re-run it many times, it is released only in finalize, not after the first run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (member == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, member);
    }
    // Observes the DepositItem table. The callable re-runs whenever that table is invalidated by a
    // write, and false means the query is not wrapped in a transaction.
    return db.getInvalidationTracker().createLiveData(new String[] {"DepositItem"}, false, new Callable<List<DepositItem>>() {
      @Override
      public List<DepositItem> call() {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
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
          // Pre-sizes the list to the cursor's row count. An unknown member yields an empty list,
          // not null.
          final List<DepositItem> _result = new ArrayList<DepositItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DepositItem _item;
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
            // Member, itemId and the amounts go through the constructor, and the remaining columns
            // are applied afterward through setters or direct field writes.
            _item = new DepositItem(_tmpMember,_tmpItemId,_tmpAmount,_tmpAmountCAR);
            final String _tmpFrontHash;
            if (_cursor.isNull(_cursorIndexOfFrontHash)) {
              _tmpFrontHash = null;
            } else {
              _tmpFrontHash = _cursor.getString(_cursorIndexOfFrontHash);
            }
            _item.setFrontHash(_tmpFrontHash);
            final String _tmpBackHash;
            if (_cursor.isNull(_cursorIndexOfBackHash)) {
              _tmpBackHash = null;
            } else {
              _tmpBackHash = _cursor.getString(_cursorIndexOfBackHash);
            }
            _item.setBackHash(_tmpBackHash);
            final int _tmpWidthFront;
            _tmpWidthFront = _cursor.getInt(_cursorIndexOfWidthFront);
            _item.setWidthFront(_tmpWidthFront);
            final int _tmpHeightFront;
            _tmpHeightFront = _cursor.getInt(_cursorIndexOfHeightFront);
            _item.setHeightFront(_tmpHeightFront);
            final int _tmpWidthBack;
            _tmpWidthBack = _cursor.getInt(_cursorIndexOfWidthBack);
            _item.setWidthBack(_tmpWidthBack);
            final int _tmpHeightBack;
            _tmpHeightBack = _cursor.getInt(_cursorIndexOfHeightBack);
            _item.setHeightBack(_tmpHeightBack);
            final ArrayList<String> _tmpResultsFront;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfResultsFront)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfResultsFront);
            }
            // A NULL column passes null into ResultsConverters.fromString, and whatever that
            // returns, including null, is stored in the field.
            _tmpResultsFront = ResultsConverters.fromString(_tmp);
            if (_tmpResultsFront == null) {
              _item.resultsFront = null;
            } else {
              _item.resultsFront = _tmpResultsFront;
            }
            final ArrayList<String> _tmpResultsBack;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfResultsBack)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfResultsBack);
            }
            _tmpResultsBack = ResultsConverters.fromString(_tmp_1);
            if (_tmpResultsBack == null) {
              _item.resultsBack = null;
            } else {
              _item.resultsBack = _tmpResultsBack;
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on every run, but the query statement is kept for the next
          // re-run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query only when the callable is garbage-collected, because each
        // LiveData refresh reuses the same bound statement.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Integer> countItemsForDeposit(final String member) {
    // Counts rows for one member. The LiveData emits a new count after any change to DepositItem.
    final String _sql = "SELECT COUNT(*) FROM DepositItem WHERE member = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (member == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, member);
    }
    return db.getInvalidationTracker().createLiveData(new String[] {"DepositItem"}, false, new Callable<Integer>() {
      @Override
      public Integer call() {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row with a non-NULL value, so in practice the null branches
          // are not reached and an unknown member gives 0.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  byte[] selectFrontImageForItem(final String member, final long itemId) {
    // Reads one blob for a single key. The pooled query is released in finally because it runs
    // exactly once.
    final String _sql = "SELECT imageFront FROM DepositImage WHERE member = ? AND itemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (member == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, member);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemId);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final byte[] _result;
      // Returns null both when no DepositImage row exists and when the column is NULL, so callers
      // cannot tell these cases apart.
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getBlob(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released after the cursor is closed, so the query object goes back to Room's pool even if
      // reading the blob throws.
      _statement.release();
    }
  }

  @Override
  byte[] selectFrontImageColorForItem(final String member, final long itemId) {
    // Same single-row blob read as selectFrontImageForItem, applied to imageFrontColor.
    final String _sql = "SELECT imageFrontColor FROM DepositImage WHERE member = ? AND itemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (member == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, member);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemId);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final byte[] _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getBlob(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  byte[] selectBackImageForItem(final String member, final long itemId) {
    // Same single-row blob read, applied to imageBack.
    final String _sql = "SELECT imageBack FROM DepositImage WHERE member = ? AND itemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (member == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, member);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemId);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final byte[] _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getBlob(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  byte[] selectBackImageColorForItem(final String member, final long itemId) {
    // Same single-row blob read, applied to imageBackColor.
    final String _sql = "SELECT imageBackColor FROM DepositImage WHERE member = ? AND itemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (member == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, member);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemId);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final byte[] _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getBlob(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
