/*
 * Gives one shared access point to the decision, option and decision-option DAOs. Reads hand back
 * the DAOs' LiveData directly, while deletes and inserts run in AsyncTasks off the main thread.
 * The class also listens for preference changes: the language preference sets mLanguage, which
 * fetchTemplates uses to pick templates by locale string. Saving a decision deletes its old row,
 * inserts it again, writes the new id back, and then stores each valid option together with a link
 * row.
 */
package com.cyvanex.tinydecisions.persistence;

import android.annotation.SuppressLint;
import android.arch.lifecycle.LiveData;
import android.os.AsyncTask;
import android.support.v7.preference.Preference;
import android.text.TextUtils;

import com.cyvanex.tinydecisions.activity.LanguageActivity;
import com.cyvanex.tinydecisions.persistence.db.AppDatabase;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.persistence.db.DecisionDao;
import com.cyvanex.tinydecisions.persistence.db.DecisionOption;
import com.cyvanex.tinydecisions.persistence.db.DecisionOptionDao;
import com.cyvanex.tinydecisions.persistence.db.Option;
import com.cyvanex.tinydecisions.persistence.db.OptionDao;
import com.cyvanex.tinydecisions.pref.DecisionLanguagePreference;

import java.util.List;
import java.util.Locale;

@SuppressWarnings("FieldCanBeLocal")
public class AppRepository implements Preference.OnPreferenceChangeListener {
    private static AppRepository sInstance;
    private DecisionDao mDecisionDao;
    private OptionDao mOptionDao;
    private DecisionOptionDao mDecisionOptionDao;

    /**
     * fetchTemplates handles both a null value and an empty locale string here.
     */
    private Locale mLanguage = LanguageActivity.LANGUAGE.AUTO.getLocale();

    public AppRepository(AppDatabase db) {
        mDecisionDao = db.decisionModel();
        mOptionDao = db.optionModel();
        mDecisionOptionDao = db.decisionOptionModel();
    }

    /**
     * Double-checked locking creates the single instance. The db argument is used only on the
     * first call; later calls return the existing instance.
     */
    public static AppRepository getInstance(AppDatabase db) {
        if (sInstance == null) {
            synchronized (AppRepository.class) {
                if (sInstance == null) {
                    sInstance = new AppRepository(db);
                }
            }
        }
        return sInstance;
    }

    public DecisionDao getDecisionDao() {
        return mDecisionDao;
    }

    public OptionDao getOptionDao() {
        return mOptionDao;
    }

    public DecisionOptionDao getDecisionOptionDao() {
        return mDecisionOptionDao;
    }

    public LiveData<Decision> fetchDecisionById(long id) {
        return mDecisionDao.loadDecisionById(id);
    }

    @SuppressLint("StaticFieldLeak")
    public void deleteDecision(final Decision decision) {
        new DeleteDecisionAsyncTask(this).execute(decision);
    }

    @SuppressLint("StaticFieldLeak")
    public void insertDecision(Decision decision) {
        new InsertDecisionAsyncTask(this).execute(decision);
    }

    public LiveData<List<Decision>> fetchAllDecisions() {
        return mDecisionDao.loadAllDecisions();
    }

    public LiveData<List<Decision>> fetchTemplates() {
        // A null locale or an empty locale string falls back to the device default, so a query
        // always gets a locale string such as en_US.
        String language = mLanguage == null ? "" : mLanguage.toString();
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().toString();
        }
        return mDecisionDao.loadTemplateDecision(language);
    }

    public LiveData<List<Option>> fetchAllOptionsForDecision(long decisionId) {
        return mOptionDao.loadOptionsForDecision(decisionId);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof DecisionLanguagePreference) {
            // newValue must be an Integer, a LANGUAGE string id, or the cast throws. Returning true
            // lets the preference store the new value.
            mLanguage = LanguageActivity.LANGUAGE.localeForStringResId((int)newValue);
        }
        return true;
    }

    private static class DeleteDecisionAsyncTask extends AsyncTask<Decision, Void, Void> {
        private AppRepository mRepository;
        DeleteDecisionAsyncTask(AppRepository repository) {
            mRepository = repository;
        }
        @Override
        protected Void doInBackground(Decision... decisions) {
            // Only the first decision passed to execute is deleted.
            mRepository.getDecisionDao().delete(decisions[0]);
            return null;
        }
    }

    private static class InsertDecisionAsyncTask extends AsyncTask<Decision, Void, Long> {
        private AppRepository mRepository;
        InsertDecisionAsyncTask(AppRepository repository) {
            mRepository = repository;
        }

        @Override
        protected Long doInBackground(Decision... decisions) {
            Decision decision = decisions[0];
            // Deleting first makes a save of an existing decision replace it. The insert then
            // returns the row id, which is written back so the link rows below can use it.
            mRepository.getDecisionDao().delete(decision);
            final long id = mRepository.getDecisionDao().insert(decision);
            decision.setId(id);
            for (Option option : decision.getOptions()) {
                // Options that fail checkValid are not stored and get no link row.
                if (option.checkValid()) {
                    final long optionId = mRepository.getOptionDao().insert(option);
                    option.setId(optionId);
                    // Each link row pairs the saved decision's id with the id returned for this
                    // option.
                    DecisionOption decisionOption = new DecisionOption();
                    decisionOption.setDecisionId(decision.getId());
                    decisionOption.setOptionId(option.getId());
                    mRepository.getDecisionOptionDao().insertDecisionOption(decisionOption);
                }
            }
            // The decision id reaches onPostExecute, which only calls super.
            return id;
        }

        @Override
        protected void onPostExecute(Long decisionId) {
            super.onPostExecute(decisionId);
        }
    }
}
