/*
 * Implements OptionDao on Room. Writes run prepared insertion and deletion statements inside a
 * transaction, and reads return LiveData that query lazily and query again whenever a table they
 * read is written. Each loader acquires one pooled query with its arguments bound up front. On its
 * first compute the LiveData registers a weak invalidation observer, then maps every cursor row to
 * a new Option. The pooled query is released only when that LiveData object is finalized, because
 * every rerun reuses it.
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
public class OptionDao_Impl implements OptionDao {
  /**
   * Database that every statement, transaction and invalidation tracker here belongs to.
   */
  private final RoomDatabase __db;

  /**
   * Reused insert statement; an id that already exists replaces that row.
   */
  private final EntityInsertionAdapter __insertionAdapterOfOption;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfOption;

  /**
   * Shared statement, acquired and released around each deleteAll so later calls can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public OptionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOption = new EntityInsertionAdapter<Option>(__db) {
      @Override
      public String createQuery() {
        // nullif maps id 0 to NULL so the database assigns a new id: an Option with id 0 becomes a
        // new row, while one with id 5 replaces row 5 because of OR REPLACE.
        return "INSERT OR REPLACE INTO `Option`(`id`,`title`,`uuid`,`weight`,`enabled`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Option value) {
        stmt.bindLong(1, value.getId());
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.getUuid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUuid());
        }
        stmt.bindLong(4, value.weight);
        final int _tmp;
        // SQLite has no boolean type, so enabled is stored as 1 or 0; the loaders read any
        // non-zero value back as true.
        _tmp = value.enabled ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__deletionAdapterOfOption = new EntityDeletionOrUpdateAdapter<Option>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Option` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Option value) {
        // Only the id picks the row; the Option's other fields play no part, and an id with no row
        // deletes nothing.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every option row at once, with no arguments to bind.
        final String _query = "DELETE FROM Option";
        return _query;
      }
    };
  }

  @Override
  public long insert(Option option) {
    __db.beginTransaction();
    try {
      // Gives the row id of the inserted or replaced row.
      long _result = __insertionAdapterOfOption.insertAndReturnId(option);
      // Without this mark endTransaction rolls back, so an insert that throws leaves nothing
      // written.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Option option) {
    // A delete that matches no row still commits, changing nothing.
    __db.beginTransaction();
    try {
      __deletionAdapterOfOption.handle(option);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction and released in finally, so the statement is returned even
    // when the delete throws.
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
  public LiveData<List<Option>> loadAllOptions() {
    final String _sql = "select * from Option";
    // No arguments, so the pooled query has zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<Option>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Option> compute() {
        // Created on the first compute only, so later reruns do not stack up observers.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Option") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Marks the data stale so compute runs again and the new result reaches active
              // observers.
              invalidate();
            }
          };
          // A weak registration lets the tracker drop the observer once this LiveData is no longer
          // referenced.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up once per query, not once per row; a missing column
          // throws.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
          final int _cursorIndexOfWeight = _cursor.getColumnIndexOrThrow("weight");
          final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
          // Sized to the row count; an empty table gives an empty list, never null.
          final List<Option> _result = new ArrayList<Option>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Option _item;
            _item = new Option();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            _item.title = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item.setUuid(_tmpUuid);
            _item.weight = _cursor.getInt(_cursorIndexOfWeight);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEnabled);
            _item.enabled = _tmp != 0;
            _result.add(_item);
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
    }.getLiveData();
  }

  @Override
  public LiveData<Option> loadOptionById(long id) {
    final String _sql = "select * from Option where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id fills the single bind slot acquired above.
    _statement.bindLong(_argIndex, id);
    return new ComputableLiveData<Option>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Option compute() {
        if (_observer == null) {
          // Watches only Option, because this query reads no other table.
          _observer = new InvalidationTracker.Observer("Option") {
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
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
          final int _cursorIndexOfWeight = _cursor.getColumnIndexOrThrow("weight");
          final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
          final Option _result;
          // Only the first row is read; an id with no row gives a null value.
          if(_cursor.moveToFirst()) {
            _result = new Option();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            _result.title = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _result.setUuid(_tmpUuid);
            _result.weight = _cursor.getInt(_cursorIndexOfWeight);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEnabled);
            _result.enabled = _tmp != 0;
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
    }.getLiveData();
  }

  @Override
  public LiveData<List<Option>> loadOptionsForDecision(long decisionId) {
    // Follows DecisionOption links from the given decision to its options; an id with no decision
    // row or no links gives an empty list.
    final String _sql = "SELECT Option.id, Option.title, Option.uuid, Option.enabled, Option.weight FROM Option INNER JOIN DecisionOption ON DecisionOption.option_id = Option.id INNER JOIN Decision on Decision.id = DecisionOption.decision_id WHERE Decision.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, decisionId);
    return new ComputableLiveData<List<Option>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Option> compute() {
        if (_observer == null) {
          // The join reads all three tables, so a write to any of them reruns the query.
          _observer = new InvalidationTracker.Observer("Option","DecisionOption","Decision") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns come in a different order from the other loaders, but they are read by name,
          // so the mapping still holds.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
          final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
          final int _cursorIndexOfWeight = _cursor.getColumnIndexOrThrow("weight");
          final List<Option> _result = new ArrayList<Option>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Option _item;
            _item = new Option();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            _item.title = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item.setUuid(_tmpUuid);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEnabled);
            _item.enabled = _tmp != 0;
            _item.weight = _cursor.getInt(_cursorIndexOfWeight);
            _result.add(_item);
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
    }.getLiveData();
  }
}
