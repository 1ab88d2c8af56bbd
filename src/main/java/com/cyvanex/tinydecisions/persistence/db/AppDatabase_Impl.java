/*
 * Builds and opens the app's SQLite database through Room with three tables: Decision, Option and
 * the DecisionOption link table, whose unique (decision_id, option_id) index allows each pair
 * once. createOpenHelper passes a RoomOpenHelper delegate to the configured helper factory. The
 * delegate creates the tables on first run, turns on foreign keys at every open and checks the
 * schema after a migration. The invalidation tracker watches the same tables, clearAllTables
 * empties them in one transaction, and each DAO getter lazily builds one shared DAO.
 */
package com.cyvanex.tinydecisions.persistence.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so a DAO published inside the synchronized block of its getter is seen fully built by
   * threads that read it without the lock; the same holds for the two fields below.
   */
  private volatile DecisionDao _decisionDao;

  private volatile OptionDao _optionDao;

  private volatile DecisionOptionDao _decisionOptionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 3; the two strings after the delegate are identity hashes that RoomOpenHelper
    // compares with the value kept in room_master_table to tell whether the schema on disk matches
    // this code.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Decision` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `question_name` TEXT, `uuid` TEXT, `is_template` INTEGER NOT NULL, `language` TEXT, `exclude` INTEGER NOT NULL)");
        _db.execSQL("CREATE  INDEX `index_Decision_id` ON `Decision` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Option` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `uuid` TEXT, `weight` INTEGER NOT NULL, `enabled` INTEGER NOT NULL)");
        _db.execSQL("CREATE  INDEX `index_Option_id` ON `Option` (`id`)");
        // Deleting a Decision or Option removes its link rows through ON DELETE CASCADE, but only
        // while foreign keys are enabled, which onOpen ensures.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DecisionOption` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `decision_id` INTEGER NOT NULL, `option_id` INTEGER NOT NULL, FOREIGN KEY(`decision_id`) REFERENCES `Decision`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`option_id`) REFERENCES `Option`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX `index_DecisionOption_decision_id_option_id` ON `DecisionOption` (`decision_id`, `option_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash checked on later opens; INSERT OR REPLACE keeps it a
        // single row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a36a39ac74c265e826def7d43da71acb\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room calls this when it recreates the database instead of migrating it.
        _db.execSQL("DROP TABLE IF EXISTS `Decision`");
        _db.execSQL("DROP TABLE IF EXISTS `Option`");
        _db.execSQL("DROP TABLE IF EXISTS `DecisionOption`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // The callback list from the database builder may be null when none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the connection for the base class before anything else runs on it.
        mDatabase = _db;
        // SQLite leaves foreign key enforcement off on each new connection, so without this the
        // references and cascades on DecisionOption would not apply.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Runs after a migration: for each table it builds the expected columns, foreign keys and
        // indices, reads the real ones with TableInfo.read, and throws on the first mismatch,
        // printing both. Column arguments are name, type, not-null flag and primary key position,
        // so id is a non-null INTEGER at key position 1 and every other column has 0.
        final HashMap<String, TableInfo.Column> _columnsDecision = new HashMap<String, TableInfo.Column>(6);
        _columnsDecision.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsDecision.put("question_name", new TableInfo.Column("question_name", "TEXT", false, 0));
        _columnsDecision.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0));
        _columnsDecision.put("is_template", new TableInfo.Column("is_template", "INTEGER", true, 0));
        _columnsDecision.put("language", new TableInfo.Column("language", "TEXT", false, 0));
        _columnsDecision.put("exclude", new TableInfo.Column("exclude", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDecision = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDecision = new HashSet<TableInfo.Index>(1);
        _indicesDecision.add(new TableInfo.Index("index_Decision_id", false, Arrays.asList("id")));
        final TableInfo _infoDecision = new TableInfo("Decision", _columnsDecision, _foreignKeysDecision, _indicesDecision);
        final TableInfo _existingDecision = TableInfo.read(_db, "Decision");
        if (! _infoDecision.equals(_existingDecision)) {
          throw new IllegalStateException("Migration didn't properly handle Decision(com.cyvanex.tinydecisions.persistence.db.Decision).\n"
                  + " Expected:\n" + _infoDecision + "\n"
                  + " Found:\n" + _existingDecision);
        }
        final HashMap<String, TableInfo.Column> _columnsOption = new HashMap<String, TableInfo.Column>(5);
        _columnsOption.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsOption.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsOption.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0));
        _columnsOption.put("weight", new TableInfo.Column("weight", "INTEGER", true, 0));
        _columnsOption.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOption = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOption = new HashSet<TableInfo.Index>(1);
        _indicesOption.add(new TableInfo.Index("index_Option_id", false, Arrays.asList("id")));
        final TableInfo _infoOption = new TableInfo("Option", _columnsOption, _foreignKeysOption, _indicesOption);
        final TableInfo _existingOption = TableInfo.read(_db, "Option");
        if (! _infoOption.equals(_existingOption)) {
          throw new IllegalStateException("Migration didn't properly handle Option(com.cyvanex.tinydecisions.persistence.db.Option).\n"
                  + " Expected:\n" + _infoOption + "\n"
                  + " Found:\n" + _existingOption);
        }
        final HashMap<String, TableInfo.Column> _columnsDecisionOption = new HashMap<String, TableInfo.Column>(3);
        _columnsDecisionOption.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsDecisionOption.put("decision_id", new TableInfo.Column("decision_id", "INTEGER", true, 0));
        _columnsDecisionOption.put("option_id", new TableInfo.Column("option_id", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDecisionOption = new HashSet<TableInfo.ForeignKey>(2);
        // Arguments are referenced table, on-delete action, on-update action, local columns and
        // referenced columns, matching the clause in CREATE TABLE.
        _foreignKeysDecisionOption.add(new TableInfo.ForeignKey("Decision", "CASCADE", "NO ACTION",Arrays.asList("decision_id"), Arrays.asList("id")));
        _foreignKeysDecisionOption.add(new TableInfo.ForeignKey("Option", "CASCADE", "NO ACTION",Arrays.asList("option_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesDecisionOption = new HashSet<TableInfo.Index>(1);
        // true marks the index unique, as in the CREATE UNIQUE INDEX above.
        _indicesDecisionOption.add(new TableInfo.Index("index_DecisionOption_decision_id_option_id", true, Arrays.asList("decision_id","option_id")));
        final TableInfo _infoDecisionOption = new TableInfo("DecisionOption", _columnsDecisionOption, _foreignKeysDecisionOption, _indicesDecisionOption);
        final TableInfo _existingDecisionOption = TableInfo.read(_db, "DecisionOption");
        if (! _infoDecisionOption.equals(_existingDecisionOption)) {
          throw new IllegalStateException("Migration didn't properly handle DecisionOption(com.cyvanex.tinydecisions.persistence.db.DecisionOption).\n"
                  + " Expected:\n" + _infoDecisionOption + "\n"
                  + " Found:\n" + _existingDecisionOption);
        }
      }
    }, "a36a39ac74c265e826def7d43da71acb", "6c0a7f01b10d48e509051861a5c8219b");
    // The file name comes from the builder's configuration; the callback carries the delegate
    // above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Changes to these tables notify observers such as the LiveData queries of the DAOs.
    return new InvalidationTracker(this, "Decision","Option","DecisionOption");
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread, since the deletes and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Deferring foreign key checks needs API 21 or later; older devices switch enforcement off
    // instead.
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Postpones constraint checks to commit, so the order of the three deletes cannot fail
        // partway.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `Decision`");
      _db.execSQL("DELETE FROM `Option`");
      _db.execSQL("DELETE FROM `DecisionOption`");
      super.setTransactionSuccessful();
    } finally {
      // Commits only if setTransactionSuccessful ran; otherwise every delete is rolled back.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Checkpoints the write-ahead log into the main file so the following VACUUM can shrink it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside an open transaction, so it is skipped while the caller still holds
      // one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DecisionDao decisionModel() {
    // Double-checked locking: the unlocked read is the fast path, and the second check under the
    // lock stops two threads from each building a DAO. Example: two threads see null, one builds
    // DecisionDao_Impl, and the other then finds it set and returns the same object.
    if (_decisionDao != null) {
      return _decisionDao;
    } else {
      synchronized(this) {
        if(_decisionDao == null) {
          _decisionDao = new DecisionDao_Impl(this);
        }
        return _decisionDao;
      }
    }
  }

  @Override
  public OptionDao optionModel() {
    if (_optionDao != null) {
      return _optionDao;
    } else {
      synchronized(this) {
        if(_optionDao == null) {
          _optionDao = new OptionDao_Impl(this);
        }
        return _optionDao;
      }
    }
  }

  @Override
  public DecisionOptionDao decisionOptionModel() {
    // Same once-only creation as decisionModel; all three getters lock on this database instance.
    if (_decisionOptionDao != null) {
      return _decisionOptionDao;
    } else {
      synchronized(this) {
        if(_decisionOptionDao == null) {
          _decisionOptionDao = new DecisionOptionDao_Impl(this);
        }
        return _decisionOptionDao;
      }
    }
  }
}
