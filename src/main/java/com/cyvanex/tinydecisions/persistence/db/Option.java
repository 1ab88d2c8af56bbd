/*
 * Room entity for one choice with a title, a weight and an enabled flag, plus a sweep angle that
 * is kept in memory only. Every new instance starts with a random UUID, weight 1, enabled true and
 * a sweep of 0. checkValid tests the title and weight before the values are relied on.
 */
package com.cyvanex.tinydecisions.persistence.db;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.text.TextUtils;

import java.util.UUID;

@Entity(
        indices = @Index("id")
)
public class Option {
    @PrimaryKey(autoGenerate = true)
    private long id;

    @ColumnInfo(name = "title")
    String title;

    /**
     * Each new Option draws a fresh random UUID unless setUuid replaces it.
     */
    @ColumnInfo(name = "uuid")
    private String uuid = UUID.randomUUID().toString();

    /**
     * Starts at 1, the lowest weight checkValid accepts.
     */
    @ColumnInfo(name = "weight")
    int weight = 1;

    @ColumnInfo(name = "enabled")
    boolean enabled = true;

    @Ignore
    float sweepDegrees = 0;

    public long getId(){
        return this.id;
    }

    public void setId(long id){
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getWeight() {
        return weight;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public boolean getEnabled(){
        return this.enabled;
    }

    public void setSweepDegrees(float sweepDegrees) {
        this.sweepDegrees = sweepDegrees;
    }

    public float getSweepDegrees() {
        return sweepDegrees;
    }

    /**
     * isEmpty is checked first so trim is never called on a null title; for example a title of
     * spaces with weight 3 fails, and "Pizza" with weight 0 fails, while "Pizza" with weight 1
     * passes.
     */
    public boolean checkValid() {
        return !TextUtils.isEmpty(this.title)
                && !TextUtils.isEmpty(this.title.trim())
                && this.weight > 0;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
