/*
 * Provides the concrete Room database for deposits: it builds the SQLite schema, checks an
 * existing file against the expected schema when it is opened, wipes every table on request and
 * hands out one DAO instance per type. The schema is a tree keyed by the text column member:
 * DepositItem and DepositHistory reference Deposit, and DepositImage references DepositItem
 * through (member, itemId), all with ON DELETE CASCADE. Room calls createOpenHelper and
 * createInvalidationTracker while initialising the database. The helper's delegate then creates,
 * validates or drops tables, and onOpen switches foreign-key enforcement on for the connection
 * before queries run.
 */
package com.alvetec.rdcframework.model;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RDCDatabase_Impl extends RDCDatabase {
  /**
   * DAO instances are created lazily by the accessor methods below; volatile lets the unlocked
   * first check in each accessor see an instance that another thread has already published.
   */
  private volatile DepositDao _depositDao;

  private volatile DepositHistoryDao _depositHistoryDao;

  private volatile DepositItemDao _depositItemDao;

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        // This runs before beginTransaction because SQLite ignores a change to foreign_keys while
        // a transaction is open.
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Deferring postpones constraint checks to commit, so the deletes below can run in this
        // order without a child row briefly violating its reference.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Every table is emptied explicitly, so the result does not depend on cascades firing, and
      // cascades cannot fire while enforcement is off on older releases.
      _db.execSQL("DELETE FROM `Deposit`");
      _db.execSQL("DELETE FROM `DepositItem`");
      _db.execSQL("DELETE FROM `DepositImage`");
      _db.execSQL("DELETE FROM `DepositHistory`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs even when a DELETE throws. The transaction is ended, and rolled
      // back if setTransactionSuccessful was not reached, and enforcement is restored on older
      // releases.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint copies committed pages back into the main file so the following
      // VACUUM can shrink it; the returned cursor is closed at once because only the side effect
      // matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds one
      // open around this call.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Deposit","DepositItem","DepositImage","DepositHistory");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(20200826) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // member is the only primary-key column of Deposit, so there is at most one Deposit row
        // per member; depositId is an ordinary NOT NULL column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Deposit` (`member` TEXT NOT NULL, `depositId` INTEGER NOT NULL, `memo` TEXT, `notes` TEXT, PRIMARY KEY(`member`))");
        // Items are keyed by (member, itemId) and refer to their Deposit by member; deleting the
        // Deposit row deletes its items once foreign keys are enabled in onOpen.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DepositItem` (`member` TEXT NOT NULL, `itemId` INTEGER NOT NULL, `amount` REAL NOT NULL, `amountCAR` REAL NOT NULL, `frontHash` TEXT, `backHash` TEXT, `widthFront` INTEGER NOT NULL, `heightFront` INTEGER NOT NULL, `widthBack` INTEGER NOT NULL, `heightBack` INTEGER NOT NULL, `resultsFront` TEXT, `resultsBack` TEXT, PRIMARY KEY(`member`, `itemId`), FOREIGN KEY(`member`) REFERENCES `Deposit`(`member`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Images use the same composite key as DepositItem and reference it on both columns, so
        // each item has at most one image row and loses it when the item is deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DepositImage` (`member` TEXT NOT NULL, `itemId` INTEGER NOT NULL, `imageFront` BLOB, `imageFrontColor` BLOB, `imageBack` BLOB, `imageBackColor` BLOB, PRIMARY KEY(`member`, `itemId`), FOREIGN KEY(`member`, `itemId`) REFERENCES `DepositItem`(`member`, `itemId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // History rows are keyed by (member, depositId), so one member can hold many history rows,
        // and they also cascade from Deposit on member.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DepositHistory` (`member` TEXT NOT NULL, `depositId` INTEGER NOT NULL, `depositStatus` TEXT, `accountNumber` TEXT, `releaseTimestamp` TEXT, `adminReleaseTimestamp` TEXT, `items` INTEGER NOT NULL, `amount` REAL NOT NULL, `memo` TEXT, `notes` TEXT, PRIMARY KEY(`member`, `depositId`), FOREIGN KEY(`member`) REFERENCES `Deposit`(`member`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // room_master_table records the schema identity hash; the value inserted next must equal
        // the first hash passed to RoomOpenHelper, or Room rejects the file when it opens it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '948e3e8ada8b360f83b947cd07151a46')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Deposit`");
        _db.execSQL("DROP TABLE IF EXISTS `DepositItem`");
        _db.execSQL("DROP TABLE IF EXISTS `DepositImage`");
        _db.execSQL("DROP TABLE IF EXISTS `DepositHistory`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Storing the connection first lets the base class use it in the steps below and in later
        // queries.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // The invalidation tracker is attached to this connection before any registered onOpen
        // callback runs.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before a migration changes tables; this schema has no FTS
        // tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsDeposit = new HashMap<String, TableInfo.Column>(4);
        _columnsDeposit.put("member", new TableInfo.Column("member", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeposit.put("depositId", new TableInfo.Column("depositId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeposit.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeposit.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeposit = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeposit = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeposit = new TableInfo("Deposit", _columnsDeposit, _foreignKeysDeposit, _indicesDeposit);
        final TableInfo _existingDeposit = TableInfo.read(_db, "Deposit");
        if (! _infoDeposit.equals(_existingDeposit)) {
          return new RoomOpenHelper.ValidationResult(false, "Deposit(com.alvetec.rdcframework.model.DepositBase).\n"
                  + " Expected:\n" + _infoDeposit + "\n"
                  + " Found:\n" + _existingDeposit);
        }
        final HashMap<String, TableInfo.Column> _columnsDepositItem = new HashMap<String, TableInfo.Column>(12);
        // member at key position 1 and itemId at position 2 describe PRIMARY KEY(`member`,
        // `itemId`) from createAllTables.
        _columnsDepositItem.put("member", new TableInfo.Column("member", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositItem.put("itemId", new TableInfo.Column("itemId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositItem.put("amount", new TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositItem.put("amountCAR", new TableInfo.Column("amountCAR", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositItem.put("frontHash", new TableInfo.Column("frontHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositItem.put("backHash", new TableInfo.Column("backHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositItem.put("widthFront", new TableInfo.Column("widthFront", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositItem.put("heightFront", new TableInfo.Column("heightFront", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositItem.put("widthBack", new TableInfo.Column("widthBack", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositItem.put("heightBack", new TableInfo.Column("heightBack", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositItem.put("resultsFront", new TableInfo.Column("resultsFront", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositItem.put("resultsBack", new TableInfo.Column("resultsBack", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDepositItem = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey lists the referenced table, the ON DELETE and ON UPDATE actions, then the
        // local and referenced columns, matching the clause in createAllTables.
        _foreignKeysDepositItem.add(new TableInfo.ForeignKey("Deposit", "CASCADE", "NO ACTION", Arrays.asList("member"), Arrays.asList("member")));
        final HashSet<TableInfo.Index> _indicesDepositItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDepositItem = new TableInfo("DepositItem", _columnsDepositItem, _foreignKeysDepositItem, _indicesDepositItem);
        final TableInfo _existingDepositItem = TableInfo.read(_db, "DepositItem");
        if (! _infoDepositItem.equals(_existingDepositItem)) {
          return new RoomOpenHelper.ValidationResult(false, "DepositItem(com.alvetec.rdcframework.model.DepositItem).\n"
                  + " Expected:\n" + _infoDepositItem + "\n"
                  + " Found:\n" + _existingDepositItem);
        }
        final HashMap<String, TableInfo.Column> _columnsDepositImage = new HashMap<String, TableInfo.Column>(6);
        _columnsDepositImage.put("member", new TableInfo.Column("member", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositImage.put("itemId", new TableInfo.Column("itemId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositImage.put("imageFront", new TableInfo.Column("imageFront", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositImage.put("imageFrontColor", new TableInfo.Column("imageFrontColor", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositImage.put("imageBack", new TableInfo.Column("imageBack", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositImage.put("imageBackColor", new TableInfo.Column("imageBackColor", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDepositImage = new HashSet<TableInfo.ForeignKey>(1);
        // Both key columns are matched in order against DepositItem's composite key.
        _foreignKeysDepositImage.add(new TableInfo.ForeignKey("DepositItem", "CASCADE", "NO ACTION", Arrays.asList("member", "itemId"), Arrays.asList("member", "itemId")));
        final HashSet<TableInfo.Index> _indicesDepositImage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDepositImage = new TableInfo("DepositImage", _columnsDepositImage, _foreignKeysDepositImage, _indicesDepositImage);
        final TableInfo _existingDepositImage = TableInfo.read(_db, "DepositImage");
        if (! _infoDepositImage.equals(_existingDepositImage)) {
          return new RoomOpenHelper.ValidationResult(false, "DepositImage(com.alvetec.rdcframework.model.DepositImage).\n"
                  + " Expected:\n" + _infoDepositImage + "\n"
                  + " Found:\n" + _existingDepositImage);
        }
        final HashMap<String, TableInfo.Column> _columnsDepositHistory = new HashMap<String, TableInfo.Column>(10);
        _columnsDepositHistory.put("member", new TableInfo.Column("member", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // depositId is key position 2 here, whereas in Deposit it has position 0 and is not part
        // of the key.
        _columnsDepositHistory.put("depositId", new TableInfo.Column("depositId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositHistory.put("depositStatus", new TableInfo.Column("depositStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositHistory.put("accountNumber", new TableInfo.Column("accountNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositHistory.put("releaseTimestamp", new TableInfo.Column("releaseTimestamp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositHistory.put("adminReleaseTimestamp", new TableInfo.Column("adminReleaseTimestamp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositHistory.put("items", new TableInfo.Column("items", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositHistory.put("amount", new TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositHistory.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepositHistory.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDepositHistory = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysDepositHistory.add(new TableInfo.ForeignKey("Deposit", "CASCADE", "NO ACTION", Arrays.asList("member"), Arrays.asList("member")));
        final HashSet<TableInfo.Index> _indicesDepositHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDepositHistory = new TableInfo("DepositHistory", _columnsDepositHistory, _foreignKeysDepositHistory, _indicesDepositHistory);
        final TableInfo _existingDepositHistory = TableInfo.read(_db, "DepositHistory");
        if (! _infoDepositHistory.equals(_existingDepositHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "DepositHistory(com.alvetec.rdcframework.model.DepositHistory).\n"
                  + " Expected:\n" + _infoDepositHistory + "\n"
                  + " Found:\n" + _existingDepositHistory);
        }
        // Reaching this point means all four tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "948e3e8ada8b360f83b947cd07151a46", "e2a528949de50d90d81d64d01ab3f5e2");
    // The helper opens the file named by configuration.name and routes lifecycle events to the
    // RoomOpenHelper callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public DepositDao depositDao() {
    if (_depositDao != null) {
      return _depositDao;
    } else {
      synchronized(this) {
        if(_depositDao == null) {
          _depositDao = new DepositDao_Impl(this);
        }
        return _depositDao;
      }
    }
  }

  @Override
  public DepositHistoryDao depositHistoryDao() {
    if (_depositHistoryDao != null) {
      return _depositHistoryDao;
    } else {
      synchronized(this) {
        if(_depositHistoryDao == null) {
          _depositHistoryDao = new DepositHistoryDao_Impl(this);
        }
        return _depositHistoryDao;
      }
    }
  }

  @Override
  public DepositItemDao depositItemDao() {
    if (_depositItemDao != null) {
      return _depositItemDao;
    } else {
      synchronized(this) {
        if(_depositItemDao == null) {
          _depositItemDao = new DepositItemDao_Impl(this);
        }
        return _depositItemDao;
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DepositDao.class, DepositDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DepositItemDao.class, DepositItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DepositHistoryDao.class, DepositHistoryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
