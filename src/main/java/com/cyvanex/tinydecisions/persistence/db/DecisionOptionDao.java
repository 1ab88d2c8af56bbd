/*
 * Room DAO for decision-option link rows: insertion, deletion by row, by decision and option pair
 * or all at once, and a LiveData list of every link.
 */
package com.cyvanex.tinydecisions.persistence.db;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface DecisionOptionDao {
    /**
     * REPLACE means inserting a pair that already exists deletes the old row through the unique
     * index and writes a new one, so the returned id can differ from the earlier link's id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertDecisionOption(DecisionOption decisionOption);

    @Delete
    void delete(DecisionOption decisionOption);

    @Query("DELETE FROM DecisionOption")
    void deleteAll();

    @Query("select * from DecisionOption")
    LiveData<List<DecisionOption>> loadAllDecisionOptions();

    /**
     * Removes a link by its pair, so callers need not know the link's own id; deletes nothing if
     * the pair is absent.
     */
    @Query("DELETE FROM DecisionOption where decision_id = :decisionId AND option_id = :optionId")
    void deleteByDecisionAndOption(long decisionId, long optionId);
}
