/*
 * Room DAO for Option rows: a replacing insert, single and bulk deletes, and LiveData queries for
 * every option, one option by id, and the options linked to a decision through the DecisionOption
 * table.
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
public interface OptionDao {
    /**
     * REPLACE means inserting an Option whose id already belongs to a row removes that row and
     * writes the new values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(Option option);

    @Delete
    void delete(Option option);

    @Query("DELETE FROM Option")
    void deleteAll();

    @Query("select * from Option")
    LiveData<List<Option>> loadAllOptions();

    @Query("select * from Option where id = :id")
    LiveData<Option> loadOptionById(long id);

    /**
     * Walks from Option through DecisionOption to Decision; the unique pair index keeps each
     * option from appearing twice for one decision. Only stored columns are selected, so
     * sweepDegrees keeps its default of 0 on every result.
     */
    @Query(
            "SELECT Option.id, Option.title, Option.uuid, Option.enabled, Option.weight"
            + " FROM Option"
            + " INNER JOIN DecisionOption ON DecisionOption.option_id = Option.id"
            + " INNER JOIN Decision on Decision.id = DecisionOption.decision_id"
            + " WHERE Decision.id = :decisionId"
    )
    LiveData<List<Option>> loadOptionsForDecision(long decisionId);
}
