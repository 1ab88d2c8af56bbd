/*
 * Room DAO for the Decision table: three queries return LiveData that refreshes when the table
 * changes, plus insert, delete and delete-all.
 */
package com.cyvanex.tinydecisions.persistence.db;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface DecisionDao {
	@Query("select * from Decision where is_template = 0")
	LiveData<List<Decision>> loadAllDecisions();//shall NOT return templated ones

	@Query("select * from Decision where id = :id")
	LiveData<Decision> loadDecisionById(long id);

	/**
	 * Rows with a null language never match, since = against NULL is not true in SQL.
	 */
	@Query("select * from Decision where language = :language and is_template = 1")
	LiveData<List<Decision>> loadTemplateDecision(String language);

	@Insert
	long insert(Decision decision);

	@Delete
	void delete(Decision decision);

	/**
	 * With foreign keys on, this also cascades to DecisionOption rows.
	 */
	@Query("DELETE FROM Decision")
	void deleteAll();
}
