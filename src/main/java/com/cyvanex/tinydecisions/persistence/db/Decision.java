/*
 * Room entity for a decision question stored in the Decision table, also carrying in-memory state
 * the database ignores: its options, the chosen option and a cached total weight. Options arrive
 * through setOptions, and the counting, validation and weight methods read that list.
 */
package com.cyvanex.tinydecisions.persistence.db;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.text.TextUtils;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Entity(indices = {@Index("id")})
public class Decision {
	@PrimaryKey(autoGenerate = true)
	private long id;
	@ColumnInfo(name = "question_name")
	private String questionName;
	// Each new instance gets a fresh random value; setUuid replaces it.
	@ColumnInfo(name = "uuid")
	private String uuid = UUID.randomUUID().toString();
	@Ignore
	private List<Option> mOptions;
	@Ignore
	private Option mSelectedOption;
	@Ignore
	private int mTotalWeight = 0;
	@ColumnInfo(name = "is_template")
	private boolean isTemplate;
	@ColumnInfo(name = "language")
	private String language;
	@ColumnInfo(name = "exclude")
	boolean exclude = false;

	public long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getQuestionName() {
		return questionName;
	}

	public void setQuestionName(String questionName) {
		this.questionName = questionName;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isTemplate() {
		return isTemplate;
	}

	public void setTemplate(boolean template) {
		isTemplate = template;
	}

	public boolean isExclude() {
		return exclude;
	}

	public void setExclude(boolean exclude) {
		this.exclude = exclude;
	}

	// Creates and keeps an empty list on first use, so the result is never null.
	public List<Option> getOptions() {
		if (mOptions == null) {
			mOptions = new ArrayList<>();
		}
		return mOptions;
	}

	public void setOptions(List<Option> options) {
		mOptions = options;
		// Clearing the cache makes the next getTotalWeight sum the new list.
		mTotalWeight = 0;
	}

	public Option getSelectedOption() {
		return mSelectedOption;
	}

	public void setSelectedOption(Option option) {
		mSelectedOption = option;
	}

	// Returns a string resource id for the first problem found, or -1 when valid. The option check
	// is skipped while mOptions is null. Example: three options with one failing its checkValid
	// count as 2, which passes only if Constants.MIN_OPTIONS is at most 2.
	public int checkValid() {
		if (TextUtils.isEmpty(getQuestionName())) {
			return R.string.decision_question_required;
		}
		if (mOptions != null && getValidOptionCount() < Constants.MIN_OPTIONS) {
			return R.string.decision_2options_required;
		}

		return -1;
	}

	public void reset() {
		// Reads mOptions directly, so options must have been set or fetched through getOptions
		// first; enables every option again.
		for (Option option : mOptions) {
			option.setEnabled(true);
		}
	}

	public int getAvailableOptionCount() {
		// Going through getOptions turns a null list into an empty one, giving a count of 0.
		mOptions = getOptions();
		int availableOptionCount = 0;
		for (Option option : mOptions) {
			if (option.getEnabled()) {
				++availableOptionCount;
			}
		}
		return availableOptionCount;
	}

	public int getValidOptionCount() {
		if (mOptions == null) {
			return 0;
		}

		int count = 0;
		for (Option option : mOptions) {
			if (option.checkValid()) {
				++count;
			}
		}
		return count;
	}

	public int getTotalWeight() {
		// Once positive, the cached sum is returned unchanged until setOptions, even after changed
		// weights. A sum of 0 is recomputed on every call. Example: weights 2, 3, 5 give 10.
		if (mTotalWeight > 0) {
			return mTotalWeight;
		}
		mTotalWeight = 0;
		if (mOptions == null) {
			return mTotalWeight;
		}
		for (Option option : mOptions) {
			mTotalWeight += option.getWeight();
		}
		return mTotalWeight;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(String lang) {
		this.language = lang;
	}
}
