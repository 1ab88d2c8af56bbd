/*
 * Mirrors the options of one decision, read straight from the option DAO, into mOptions, which the
 * UI observes. A single forever-observer copies each emitted list. updateDecisionId moves that
 * observer to another decision's query and onCleared detaches it, so only one source writes into
 * mOptions at a time.
 */
package com.cyvanex.tinydecisions.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cyvanex.tinydecisions.persistence.AppRepository;
import com.cyvanex.tinydecisions.persistence.db.AppDatabase;
import com.cyvanex.tinydecisions.persistence.db.Option;

import java.util.List;

public class OptionViewModel extends AndroidViewModel {

    private AppRepository mRepository;

    /**
     * Kept separate from the DAO's LiveData so the UI can hold one object while the id underneath
     * changes. It has no value until the first query result arrives.
     */
    private final MutableLiveData<List<Option>> mOptions = new MutableLiveData<>();
    // The source of the current id, kept so it can be left when the id changes or the model is
    // cleared.
    private LiveData<List<Option>> mOptionsSource;
    private Observer<List<Option>> mOptionsObserver;

    public OptionViewModel(@NonNull Application application, AppRepository repository, long decisionId) {
        super(application);
        mRepository = repository;
        mOptionsSource = mRepository.getOptionDao().loadOptionsForDecision(decisionId);
        mOptionsSource.observeForever(mOptionsObserver = new Observer<List<Option>>() {
            @Override
            public void onChanged(@Nullable List<Option> options) {
                // The list, possibly null, is passed through unchanged.
                mOptions.setValue(options);
            }
        });
    }

    public LiveData<List<Option>> getOptions() {
        return mOptions;
    }

    /**
     * Starts mirroring options for another decision id into the same mOptions, in place of the
     * current one.
     */
    public void updateDecisionId(long id) {
        // Removed before the field is overwritten. Otherwise both ids would feed mOptions, and
        // whichever query emitted last would win.
        mOptionsSource.removeObserver(mOptionsObserver);
        mOptionsSource = mRepository.getOptionDao().loadOptionsForDecision(id);
        mOptionsSource.observeForever(mOptionsObserver = new Observer<List<Option>>() {
            @Override
            public void onChanged(@Nullable List<Option> options) {
                mOptions.setValue(options);
            }
        });
    }

    /**
     * Leaves the source of the current id, so it no longer writes into mOptions.
     */
    @Override
    protected void onCleared() {
        // The observeForever registration is not tied to any lifecycle, so it stays active until
        // it is removed here.
        mOptionsSource.removeObserver(mOptionsObserver);
    }

    /**
     * Needed because the constructor takes a repository and a decision id that the default factory
     * cannot supply.
     */
    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        @NonNull
        private final Application mApplication;

        private final long mDecisionId;

        private final AppRepository mRepository;

        public Factory(@NonNull Application application, long decisionId) {
            mApplication = application;
            mDecisionId = decisionId;
            mRepository = AppRepository.getInstance(AppDatabase.getDatabase(application));
        }

        /**
         * modelClass is ignored. Asking for any class other than OptionViewModel fails at the cast
         * where the result is used.
         */
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            //noinspection unchecked
            return (T) new OptionViewModel(mApplication, mRepository, mDecisionId);
        }
    }

}
