/*
 * Edits one decision and its options through DecisionDetailAdapter. The decision is loaded from
 * DecisionViewModel by the id in the launch intent, or editing starts from a blank one. Done has
 * the adapter write its edits into mDecision, checks it and inserts it, as a fresh copy when it is
 * a template. It then shows an interstitial ad, and closing the ad, or having none loaded, leads
 * to the list screen. Copy inserts a renamed copy, and export shares the decision as plain text.
 * While the screen is resumed, an adapter observer keeps the option-count summary current.
 */
package com.cyvanex.tinydecisions.activity;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.cyvanex.tinydecisions.DecisionApplication;
import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.adapter.DecisionDetailAdapter;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.persistence.db.Option;
import com.cyvanex.tinydecisions.util.Constants;
import com.cyvanex.tinydecisions.util.ExportUtils;
import com.cyvanex.tinydecisions.view.MarginTopItemDecoration;
import com.cyvanex.tinydecisions.viewmodel.DecisionViewModel;

import java.util.UUID;

public class DecisionDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mBackIV;
    private ImageView mDoneIV;
    private RecyclerView mRecyclerView;
    private DecisionDetailAdapter mAdapter;
    /**
     * Created once in onResume and registered only between onResume and onPause, so the summary
     * follows adapter changes only while the screen is in front.
     */
    private RecyclerView.AdapterDataObserver mDataObserver;
    private TextView mSummaryTV;

    private ImageView mCopyIV;
    private ImageView mExportIV;

    /**
     * The decision being edited; the adapter holds the same instance, and buildDecisionToSave is
     * called on the adapter before any check, save or copy reads it.
     */
    private Decision mDecision;
    private DecisionViewModel mDecisionViewModel;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decision_detail);
        Intent intent = getIntent();
        if (intent != null) {
            // The id defaults to DEFAULT_DECISION_ID when the extra is missing. In that case nothing
            // is observed and the blank Decision from initView is edited as a new one.
            long decisionId = intent.getLongExtra(Constants.EXTRA_DECISION_ID, Constants.DEFAULT_DECISION_ID);
            mDecisionViewModel = ViewModelProviders.of(this, new DecisionViewModel.Factory(getApplication(), decisionId)).get(DecisionViewModel.class);
            if (decisionId != Constants.DEFAULT_DECISION_ID) {
                mDecisionViewModel.getDecision().observe(this, new Observer<Decision>() {
                    @Override
                    public void onChanged(@Nullable Decision decision) {
                        // LiveData delivers only after onCreate, so this replaces the blank
                        // Decision made in initView; a null value leaves that blank one in place.
                        if (decision != null) {
                            mDecision = decision;
                            mAdapter.setDecision(mDecision);
                        }
                    }
                });
            }
        }
        initView();
        initAds();
    }

    private void initAds() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        // Closing the ad leads to the list screen, the same path showInterstitial takes when no ad
        // is loaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                jump2ListActivity();
            }
        });
    }

    private void initView() {
        mBackIV = findViewById(R.id.iv_decision_back);
        mDoneIV = findViewById(R.id.iv_decision_done);
        mRecyclerView = findViewById(R.id.rv_decision_detail);
        // Touching the list hides the keyboard and clears focus from the edited field; returning
        // false lets the RecyclerView still scroll and handle the touch itself.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    view.clearFocus();
                }
                return false;
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new MarginTopItemDecoration());
        mAdapter = new DecisionDetailAdapter(this);
        // The purchase state is read here and compared again in onResume, which rebinds the list
        // if it changed while the screen was away.
        mAdapter.setPurchase(((DecisionApplication) getApplication()).isPurchased());
        mRecyclerView.setAdapter(mAdapter);
        mCopyIV = findViewById(R.id.iv_decision_copy);
        mExportIV = findViewById(R.id.iv_decision_export);

        mSummaryTV = findViewById(R.id.tv_decision_detail_summary);

        mBackIV.setOnClickListener(this);
        mDoneIV.setOnClickListener(this);
        mCopyIV.setOnClickListener(this);
        mExportIV.setOnClickListener(this);

        // mDecision is still null here on every creation, because observed values arrive later, so
        // a blank Decision is always given to the adapter first.
        if (mDecision == null) {
            mDecision = new Decision();
            mAdapter.setDecision(mDecision);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDataObserver == null) {
            mDataObserver = new RecyclerView.AdapterDataObserver() {

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    updateSummary();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    updateSummary();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    updateSummary();
                }

                @Override
                public void onChanged() {
                    super.onChanged();
                    updateSummary();
                }
            };
        }
        if (mAdapter != null) {
            // Setting the same adapter again makes the RecyclerView rebind every row with the new
            // purchase state.
            if (mAdapter.isPurchase() != ((DecisionApplication) getApplication()).isPurchased()) {
                mAdapter.setPurchase(((DecisionApplication) getApplication()).isPurchased());
                mRecyclerView.setAdapter(mAdapter);
            }
            // Registered on each resume and removed in onPause, so the single observer is never
            // registered twice.
            mAdapter.registerAdapterDataObserver(mDataObserver);
        }
    }

    private void updateSummary() {
        if (mSummaryTV != null) {
            // A null options list counts as 0; for example, three options put 3 into the
            // decision_option_count format string.
            mSummaryTV.setText(String.format(getResources().getString(R.string.decision_option_count), mDecision.getOptions() == null ? 0 : mDecision.getOptions().size()));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mDataObserver);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBackIV) {
            finish();
        } else if (v == mDoneIV) {
            mAdapter.buildDecisionToSave();
            // checkValid returns -1 for a valid decision; otherwise it returns a string resource
            // id that is shown as a toast and passed to the adapter to mark the failure.
            int checkValidity = mDecision.checkValid();
            if (checkValidity == -1) {
                saveDecision();
                // The list screen opens after the ad is closed, or at once when no ad is loaded.
                showInterstitial();
            } else {
                Toast.makeText(this, getString(checkValidity), Toast.LENGTH_SHORT).show();
                if (mAdapter != null) {
                    mAdapter.onSaveFailure(checkValidity);
                }
            }
        } else if (v == mCopyIV) {
            // Edits are pulled from the adapter first so that both the check and the copy reflect
            // what is on screen.
            mAdapter.buildDecisionToSave();
            int checkValidity = mDecision.checkValid();
            if (checkValidity != -1) {
                Toast.makeText(this, getString(R.string.decision_duplicate_failed), Toast.LENGTH_SHORT).show();
            } else {
                duplicateDecision();
                Toast.makeText(this, getString(R.string.decision_duplicated), Toast.LENGTH_SHORT).show();
                // Only the copy is inserted; the decision being edited is not saved before this
                // screen finishes.
                startActivity(new Intent(this, DecisionListActivity.class));
                finish();
            }
        } else if (v == mExportIV) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, ExportUtils.exportDecision2String(mDecision));
            // Request code 1000 is passed, and onActivityResult only hands the result on to the
            // superclass.
            startActivityForResult(Intent.createChooser(sendIntent, getResources().getString(R.string.decision_share_plaintext_activity)), 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void saveDecision() {
        // A template is never inserted itself; a copy with new UUIDs is stored instead, so the
        // saved decision is a separate one from the template.
        if (!mDecision.isTemplate()) {
            mDecisionViewModel.insert(mDecision);
        } else {
            mDecisionViewModel.insert(copyDecision());
        }
    }

    private void duplicateDecision() {
        Decision current = copyDecision();
        if (current != null) {
            // The decision_copy string is appended to the question name to tell the duplicate
            // apart.
            current.setQuestionName(current.getQuestionName() + getResources().getString(R.string.decision_copy));
            mDecisionViewModel.insert(current);
        }
    }

    /**
     * Returns null only when there is no current decision; otherwise it builds a new Decision with
     * the same name and options.
     */
    private Decision copyDecision() {
        if (mDecision == null) {
            return null;
        }
        Decision decision = new Decision();
        // Fresh UUIDs for the decision and for each option keep the copy separate from its source;
        // options are added to the list returned by the new Decision's getOptions.
        decision.setUuid(UUID.randomUUID().toString());
        decision.setQuestionName(mDecision.getQuestionName());
        for (Option option : mDecision.getOptions()) {
            Option newOption = new Option();
            newOption.setTitle(option.getTitle());
            newOption.setEnabled(option.getEnabled());
            newOption.setWeight(option.getWeight());
            newOption.setUuid(UUID.randomUUID().toString());
            decision.getOptions().add(newOption);
        }
        return decision;
    }

    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            jump2ListActivity();
        }
    }

    private void jump2ListActivity() {
        startActivity(new Intent(this, DecisionListActivity.class));
        finish();
        // A new ad is requested only when none is loading or loaded, so that one is ready for the
        // next save.
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }
}
