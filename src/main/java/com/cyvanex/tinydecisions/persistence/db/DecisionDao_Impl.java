/*
 * Implements the Decision queries on a RoomDatabase: writes go through prebuilt statements inside
 * a transaction, and reads return LiveData that re-runs its query whenever the Decision table
 * changes. The constructor builds one insertion adapter, one deletion adapter and one shared
 * delete-all statement, all tied to the same database. Each write method brackets its work with
 * beginTransaction, setTransactionSuccessful and endTransaction. Each read method acquires one
 * RoomSQLiteQuery, binds its arguments, and hands it to a ComputableLiveData whose compute
 * registers a weak invalidation observer on its first run and maps cursor rows into Decision
 * objects.
 */
package com.cyvanex.tinydecisions.persistence.db;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class DecisionDao_Impl implements DecisionDao {
  /**
   * Database that every adapter, statement and query in this class runs against; set once by the
   * constructor.
   */
  private final RoomDatabase __db;

  /**
   * Used only by insert; inserts one Decision and aborts the statement on a constraint conflict.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDecision;

  /**
   * Used only by delete; matches the row by id alone, so the other fields of the passed Decision
   * play no part.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDecision;

  /**
   * Reusable compiled statement that empties the Decision table; deleteAll acquires it and must
   * release it afterwards.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DecisionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDecision = new EntityInsertionAdapter<Decision>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds NULL in place of an id of 0, so a Decision whose id was never set is
        // inserted without an explicit key; any other id, such as 7, is written as given, and
        // under OR ABORT a clash on a unique column aborts the statement.
        return "INSERT OR ABORT INTO `Decision`(`id`,`question_name`,`uuid`,`is_template`,`language`,`exclude`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Decision value) {
        // Positions 1 to 6 follow the column list in the INSERT text; changing the order on one
        // side without the other writes values into the wrong columns.
        stmt.bindLong(1, value.getId());
        // Null strings are bound explicitly as SQL NULL instead of being passed to bindString.
        if (value.getQuestionName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getQuestionName());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUuid());
        }
        final int _tmp;
        // Booleans are stored as integers, true as 1 and false as 0, which is what the is_template
        // = 0 and is_template = 1 filters in the read queries rely on.
        _tmp = value.isTemplate() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getLanguage() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLanguage());
        }
        final int _tmp_1;
        _tmp_1 = value.isExclude() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
      }
    };
    this.__deletionAdapterOfDecision = new EntityDeletionOrUpdateAdapter<Decision>(__db) {
      @Override
      public String createQuery() {
        // A Decision whose id is still 0 deletes nothing unless a row with id 0 exists.
        return "DELETE FROM `Decision` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Decision value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // acquire hands out the cached compiled statement when it is free, so each acquire must be
    // paired with a release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Decision";
        return _query;
      }
    };
  }

  @Override
  public long insert(Decision decision) {
    // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction in
    // finally rolls the insert back.
    __db.beginTransaction();
    try {
      // Returns the row id reported by the insert.
      long _result = __insertionAdapterOfDecision.insertAndReturnId(decision);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Decision decision) {
    // The delete commits only when handle returns without throwing.
    __db.beginTransaction();
    try {
      __deletionAdapterOfDecision.handle(decision);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back even when the delete throws.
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
  public LiveData<List<Decision>> loadAllDecisions() {
    // Only non-template rows are returned; loadTemplateDecision serves the rows with is_template =
    // 1.
    final String _sql = "select * from Decision where is_template = 0";
    // Acquired once per call with no arguments and reused by every recompute of the LiveData below
    // until finalize releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<Decision>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Decision> compute() {
        // The observer is created on the first compute only; later recomputes reuse it, so each
        // LiveData holds one registration.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Decision") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any change to the Decision table, template rows included, marks the data stale so
              // compute runs again and emits the whole list anew.
              invalidate();
            }
          };
          // Registered weakly, so the tracker does not keep this LiveData alive; the _observer
          // field is what holds the strong reference.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per run; getColumnIndexOrThrow throws if a
          // column is missing instead of returning -1.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfQuestionName = _cursor.getColumnIndexOrThrow("question_name");
          final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
          final int _cursorIndexOfIsTemplate = _cursor.getColumnIndexOrThrow("is_template");
          final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("language");
          final int _cursorIndexOfExclude = _cursor.getColumnIndexOrThrow("exclude");
          // Presized from the row count; a query with no rows yields an empty list, not null.
          final List<Decision> _result = new ArrayList<Decision>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Decision _item;
            _item = new Decision();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpQuestionName;
            _tmpQuestionName = _cursor.getString(_cursorIndexOfQuestionName);
            _item.setQuestionName(_tmpQuestionName);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item.setUuid(_tmpUuid);
            final boolean _tmpIsTemplate;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTemplate);
            // Any non-zero stored value reads as true, not only 1.
            _tmpIsTemplate = _tmp != 0;
            _item.setTemplate(_tmpIsTemplate);
            final String _tmpLanguage;
            _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            _item.setLanguage(_tmpLanguage);
            final boolean _tmpExclude;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfExclude);
            _tmpExclude = _tmp_1 != 0;
            _item.setExclude(_tmpExclude);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so the cursor is freed even if a column lookup or setter throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query object to its pool once this LiveData is garbage collected; compute
        // keeps using it until then.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<Decision> loadDecisionById(long id) {
    // One argument slot, bound to the id before the LiveData is built, so every recompute looks up
    // the same id.
    final String _sql = "select * from Decision where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return new ComputableLiveData<Decision>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Decision compute() {
        // Same lazy, weak registration as in loadAllDecisions, so changes to any Decision row, not
        // just this id, trigger a new lookup.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Decision") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfQuestionName = _cursor.getColumnIndexOrThrow("question_name");
          final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
          final int _cursorIndexOfIsTemplate = _cursor.getColumnIndexOrThrow("is_template");
          final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("language");
          final int _cursorIndexOfExclude = _cursor.getColumnIndexOrThrow("exclude");
          final Decision _result;
          // Only the first row is read; when no row has the id, observers receive null and must
          // handle it, for example after the decision is deleted.
          if(_cursor.moveToFirst()) {
            _result = new Decision();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpQuestionName;
            _tmpQuestionName = _cursor.getString(_cursorIndexOfQuestionName);
            _result.setQuestionName(_tmpQuestionName);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _result.setUuid(_tmpUuid);
            final boolean _tmpIsTemplate;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTemplate);
            _tmpIsTemplate = _tmp != 0;
            _result.setTemplate(_tmpIsTemplate);
            final String _tmpLanguage;
            _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            _result.setLanguage(_tmpLanguage);
            final boolean _tmpExclude;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfExclude);
            _tmpExclude = _tmp_1 != 0;
            _result.setExclude(_tmpExclude);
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
        // Releases the bound query once the LiveData is collected.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<Decision>> loadTemplateDecision(String language) {
    // Comparing with = means a null language, bound as SQL NULL below, never matches, so passing
    // null yields an empty list rather than rows whose language is null.
    final String _sql = "select * from Decision where language = ? and is_template = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    return new ComputableLiveData<List<Decision>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Decision> compute() {
        // Observer registered once per LiveData on the first compute, as in the other read
        // methods.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Decision") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfQuestionName = _cursor.getColumnIndexOrThrow("question_name");
          final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
          final int _cursorIndexOfIsTemplate = _cursor.getColumnIndexOrThrow("is_template");
          final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("language");
          final int _cursorIndexOfExclude = _cursor.getColumnIndexOrThrow("exclude");
          final List<Decision> _result = new ArrayList<Decision>(_cursor.getCount());
          // Each row becomes a new Decision; a language with no templates gives an empty list.
          while(_cursor.moveToNext()) {
            final Decision _item;
            _item = new Decision();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpQuestionName;
            _tmpQuestionName = _cursor.getString(_cursorIndexOfQuestionName);
            _item.setQuestionName(_tmpQuestionName);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item.setUuid(_tmpUuid);
            final boolean _tmpIsTemplate;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTemplate);
            _tmpIsTemplate = _tmp != 0;
            _item.setTemplate(_tmpIsTemplate);
            final String _tmpLanguage;
            _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            _item.setLanguage(_tmpLanguage);
            final boolean _tmpExclude;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfExclude);
            _tmpExclude = _tmp_1 != 0;
            _item.setExclude(_tmpExclude);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the bound query once the LiveData is collected.
        _statement.release();
      }
    }.getLiveData();
  }
}
