/*
 * Exposes one decision with its options attached, plus the full decision list and the templates,
 * all as LiveData from the repository. The single decision comes from a two-step chain: a decision
 * query is observed forever, and each row it emits starts an options query whose results are set
 * on that row before it is published in mDecision. updateDecisionId moves the chain to another id,
 * and onCleared detaches it; both rely on the stored sources and observers. observeForever and
 * setValue must run on the main thread, so the constructor and updateDecisionId must run there
 * too.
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
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.persistence.db.Option;

import java.util.List;

public class DecisionViewModel extends AndroidViewModel {

    private AppRepository mRepository;

    /**
     * Has no value until the first options list arrives or the decision is null. Observers receive
     * the same Decision instance again each time its options change.
     */
    private final MutableLiveData<Decision> mDecision = new MutableLiveData<>();
    private final LiveData<List<Decision>> mAllDecisions;
    private final LiveData<List<Decision>> mTemplates;
    // The sources observed for the current id, kept so they can be left when the id changes or
    // the model is cleared.
    private LiveData<Decision> mDecisionSource;
    private Observer<Decision> mDecisionObserver;
    private LiveData<List<Option>> mOptionsSource;
    private Observer<List<Option>> mOptionsObserver;

    public DecisionViewModel(@NonNull Application application, AppRepository repository, long decisionId) {
        super(application);
        mRepository = repository;
        // Options can only be queried once the decision's id is known. mDecision is set only when
        // the options emit, not when the decision alone arrives. Each new decision row replaces
        // the options source of the previous one.
        mDecisionSource = mRepository.fetchDecisionById(decisionId);
        mDecisionSource.observeForever(mDecisionObserver = new Observer<Decision>() {
            @Override
            public void onChanged(@Nullable final Decision decision) {
                // Drops the previous row's options source first, so options bound to an older
                // Decision object cannot overwrite a newer one. For example, if decision 5 is
                // updated twice, only the latest options query writes.
                leaveOptions();
                if (decision != null) {
                    mOptionsSource = mRepository.fetchAllOptionsForDecision(decision.getId());
                    mOptionsSource.observeForever(mOptionsObserver = new Observer<List<Option>>() {
                        @Override
                        public void onChanged(@Nullable List<Option> options) {
                            // The list is set on the captured row, and that same object is
                            // republished. For example, decision 5 with options [a, b] is emitted
                            // as decision 5 holding two options.
                            decision.setOptions(options);
                            mDecision.setValue(decision);
                        }
                    });
                } else {
                    // A missing row publishes null at once, without querying any options.
                    mDecision.setValue(null);
                }
            }
        });
        mAllDecisions = mRepository.fetchAllDecisions();
        mTemplates = mRepository.fetchTemplates();
    }

    public LiveData<Decision> getDecision() {
        return mDecision;
    }

    public LiveData<List<Decision>> getAllDecision() {
        return mAllDecisions;
    }

    public LiveData<List<Decision>> getTemplates() {
        return mTemplates;
    }

    /**
     * Leaves the sources of the current id, then runs the same decision-then-options chain as
     * the constructor for a new id.
     */
    public void updateDecisionId(long id) {
        // The observer must be removed from the old source before the field is replaced. Otherwise
        // the old id would keep writing into mDecision with no reference left to stop it.
        mDecisionSource.removeObserver(mDecisionObserver);
        leaveOptions();
        mDecisionSource = mRepository.fetchDecisionById(id);
        mDecisionSource.observeForever(mDecisionObserver = new Observer<Decision>() {
            @Override
            public void onChanged(@Nullable final Decision decision) {
                leaveOptions();
                if (decision != null) {
                    mOptionsSource = mRepository.fetchAllOptionsForDecision(decision.getId());
                    mOptionsSource.observeForever(mOptionsObserver = new Observer<List<Option>>() {
                        @Override
                        public void onChanged(@Nullable List<Option> options) {
                            decision.setOptions(options);
                            mDecision.setValue(decision);
                        }
                    });
                } else {
                    mDecision.setValue(null);
                }
            }
        });
    }

    /**
     * Leaves the sources of the current id, so they no longer write into mDecision.
     */
    @Override
    protected void onCleared() {
        // observeForever observers are not bound to a lifecycle, so without this removal the
        // repository's LiveData would keep calling into this model after it is cleared.
        mDecisionSource.removeObserver(mDecisionObserver);
        leaveOptions();
    }

    /**
     * mOptionsSource is not reset afterwards, so a second call removes an observer that is already
     * gone, which LiveData ignores.
     */
    private void leaveOptions() {
        if (mOptionsSource != null) {
            mOptionsSource.removeObserver(mOptionsObserver);
        }
    }

    public void insert(Decision decision) {
        mRepository.insertDecision(decision);
    }

    public void delete(Decision decision) {
        mRepository.deleteDecision(decision);
    }

    /**
     * Supplies the repository and the decision id, which ViewModelProvider cannot pass to the
     * constructor itself.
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
         * modelClass is not consulted. Callers must ask for DecisionViewModel, because any other
         * class fails the cast where the result is used.
         */
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            //noinspection unchecked
            return (T) new DecisionViewModel(mApplication, mRepository, mDecisionId);
        }
    }

}
