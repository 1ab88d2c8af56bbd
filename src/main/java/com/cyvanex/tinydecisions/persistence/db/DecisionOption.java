/*
 * Room entity for the link table between decisions and options, where each row pairs one Decision
 * id with one Option id. The unique index on (decision_id, option_id) keeps a pair from being
 * stored twice, and both foreign keys are declared ON DELETE CASCADE, so removing a Decision or an
 * Option also removes its link rows.
 */
package com.cyvanex.tinydecisions.persistence.db;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

@Entity(
        indices = {@Index(value = {"decision_id", "option_id"}, unique = true)},
        foreignKeys = {
                @ForeignKey(
                    entity = Decision.class,
                    parentColumns = "id",
                    childColumns = "decision_id",
                    onDelete = ForeignKey.CASCADE
                ),
                @ForeignKey(
                    entity=Option.class,
                    parentColumns = "id",
                    childColumns = "option_id",
                    onDelete = ForeignKey.CASCADE
                )
        }
)
public class DecisionOption {

    // No-argument constructor used when rows are read back, as loadAllDecisionOptions does before
    // setting each field.
    public DecisionOption(){}

    @PrimaryKey(autoGenerate = true)
    @NonNull
    public long id;

    // Must hold the id of an existing Decision row to satisfy the foreign key.
    @ColumnInfo(name = "decision_id")
    public long decisionId;

    // Must hold the id of an existing Option row to satisfy the foreign key.
    @ColumnInfo(name = "option_id")
    public long optionId;

    @NonNull
    public long getId() {
        return id;
    }

    public void setId(@NonNull long id) {
        this.id = id;
    }

    public long getDecisionId() {
        return decisionId;
    }

    public void setDecisionId(long decisionId) {
        this.decisionId = decisionId;
    }

    public long getOptionId() {
        return optionId;
    }

    public void setOptionId(long optionId) {
        this.optionId = optionId;
    }
}
