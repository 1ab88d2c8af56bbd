/*
 * Implements the DecisionOption queries on a RoomDatabase. The constructor prepares an
 * insert-or-replace adapter, a delete-by-id adapter, and two shared statements, one for deleting a
 * decision and option pair and one for emptying the table. Every write runs in its own transaction
 * that commits only if the statement returns without throwing. loadAllDecisionOptions returns
 * LiveData that re-reads the whole table whenever DecisionOption changes.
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
public class DecisionOptionDao_Impl implements DecisionOptionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfDecisionOption;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDecisionOption;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByDecisionAndOption;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DecisionOptionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDecisionOption = new EntityInsertionAdapter<DecisionOption>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, inserting decision 3 with option 5 when that pair already exists
        // removes the old row through the unique index and inserts a fresh one; an id of 0 becomes
        // NULL through nullif so a new key is assigned.
        return "INSERT OR REPLACE INTO `DecisionOption`(`id`,`decision_id`,`option_id`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DecisionOption value) {
        // Fields are read directly rather than through getters; positions 1 to 3 follow the INSERT
        // column list.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.decisionId);
        stmt.bindLong(3, value.optionId);
      }
    };
    this.__deletionAdapterOfDecisionOption = new EntityDeletionOrUpdateAdapter<DecisionOption>(__db) {
      @Override
      public String createQuery() {
        // Matches on the link's own id only, not on its decision and option pair.
        return "DELETE FROM `DecisionOption` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DecisionOption value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfDeleteByDecisionAndOption = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Positions 1 and 2 receive decision_id and option_id, in that order.
        final String _query = "DELETE FROM DecisionOption where decision_id = ? AND option_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DecisionOption";
        return _query;
      }
    };
  }

  @Override
  public long insertDecisionOption(DecisionOption decisionOption) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfDecisionOption.insertAndReturnId(decisionOption);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(DecisionOption decisionOption) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfDecisionOption.handle(decisionOption);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByDecisionAndOption(long decisionId, long optionId) {
    // Acquired before the transaction and released in finally after endTransaction, so the
    // statement is returned even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByDecisionAndOption.acquire();
    __db.beginTransaction();
    try {
      // The decision id must go to position 1 and the option id to 2; swapping them deletes a
      // different pair or nothing.
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, decisionId);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, optionId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByDecisionAndOption.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    // Same acquire, transaction and release order as deleteByDecisionAndOption, with no arguments
    // to bind.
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
  public LiveData<List<DecisionOption>> loadAllDecisionOptions() {
    final String _sql = "select * from DecisionOption";
    // Acquired once and reused by every recompute until finalize releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<DecisionOption>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<DecisionOption> compute() {
        if (_observer == null) {
          // Watches only the DecisionOption table, so it refreshes when links are inserted or
          // deleted through this class.
          _observer = new InvalidationTracker.Observer("DecisionOption") {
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
          final int _cursorIndexOfDecisionId = _cursor.getColumnIndexOrThrow("decision_id");
          final int _cursorIndexOfOptionId = _cursor.getColumnIndexOrThrow("option_id");
          // Presized from the row count; an empty table yields an empty list.
          final List<DecisionOption> _result = new ArrayList<DecisionOption>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DecisionOption _item;
            _item = new DecisionOption();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            // decisionId and optionId are assigned straight to the fields, while id goes through
            // setId.
            _item.decisionId = _cursor.getLong(_cursorIndexOfDecisionId);
            _item.optionId = _cursor.getLong(_cursorIndexOfOptionId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query to its pool once this LiveData is garbage collected.
        _statement.release();
      }
    }.getLiveData();
  }
}
