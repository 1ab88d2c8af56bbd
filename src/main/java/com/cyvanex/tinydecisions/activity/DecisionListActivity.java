/*
 * Lists every saved decision from DecisionViewModel, showing an empty-state panel instead of the
 * list when there are none, with a banner ad below. The add button and the tap-to-create text both
 * open the template picker. The edit toggle switches the adapter between edit and normal modes. A
 * row removal reported by the adapter deletes that decision through the view model. Edit mode is
 * turned off again whenever the screen resumes.
 */
package com.cyvanex.tinydecisions.activity;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.adapter.DecisionListAdapter;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.util.Constants;
import com.cyvanex.tinydecisions.view.EditableRecyclerView;
import com.cyvanex.tinydecisions.view.MarginTopItemDecoration;
import com.cyvanex.tinydecisions.viewmodel.DecisionViewModel;

import java.util.List;

public class DecisionListActivity extends BaseActivity {
    private ImageView mCloseIV;
    private ImageView mAddIV;
    private EditableRecyclerView mListRV;
    private LinearLayout mEmptyLL;
    private TextView mTapTV;
    private TextView mEditTV;
    private AdView mAdView;

    private DecisionListAdapter mListAdapter;
    private DecisionViewModel mDecisionViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decision_list);
        setSupportActionBar(findViewById(R.id.tb_decision_list));
        // The action bar comes from the toolbar set on the line above, so it is present here.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mCloseIV = findViewById(R.id.iv_decision_close);
        mAddIV = findViewById(R.id.iv_decision_add);
        mListRV = findViewById(R.id.rv_decision_list);
        mEmptyLL = findViewById(R.id.ll_decision_list_empty);
        mTapTV = findViewById(R.id.tv_decision_tap_create);
        mEditTV = findViewById(R.id.tv_decision_edit);
        mAdView = findViewById(R.id.pv_decision_list_banner_ads);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mCloseIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAddIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DecisionListActivity.this, DecisionTemplateActivity.class);
                startActivity(intent);
            }
        });
        mTapTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), DecisionTemplateActivity.class);
                v.getContext().startActivity(intent);
            }
        });
        mEditTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the adapter again rebinds all rows so they show the new mode; while
                // editing, the label reads done.
                mListAdapter.setEdit(!mListAdapter.isEditMode());
                if (mListAdapter.isEditMode()) {
                    mEditTV.setText(getString(R.string.decision_done));
                } else {
                    mEditTV.setText(getString(R.string.decision_edit));
                }
                mListRV.setAdapter(mListAdapter);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mListRV.setLayoutManager(layoutManager);
        mListAdapter = new DecisionListAdapter();
        mListRV.setAdapter(mListAdapter);

        // DEFAULT_DECISION_ID means the model is not tied to one decision; only the list query is
        // used here.
        mDecisionViewModel = ViewModelProviders.of(this, new DecisionViewModel.Factory(getApplication(), Constants.DEFAULT_DECISION_ID)).get(DecisionViewModel.class);
        mDecisionViewModel.getAllDecision().observe(this, new Observer<List<Decision>>() {
            @Override
            public void onChanged(@Nullable List<Decision> decisions) {
                mListAdapter.setDecisions(decisions);
                // Zero items hides the list and shows the empty panel; any other count does the
                // reverse.
                if (mListAdapter.getItemCount() <= 0) {
                    mListRV.setVisibility(View.GONE);
                    mEmptyLL.setVisibility(View.VISIBLE);
                } else {
                    mListRV.setVisibility(View.VISIBLE);
                    mEmptyLL.setVisibility(View.GONE);
                }
            }
        });

        mListRV.addItemDecoration(new MarginTopItemDecoration());
        // Deletion in the database is driven by the adapter's removal notifications, so removing a
        // row in edit mode is what deletes the stored decision.
        mListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                // The removed decision is read at positionStart from the adapter's list, so the
                // list must still hold it at that index when notified; one decision is deleted for
                // each notification.
                mDecisionViewModel.delete(mListAdapter.getDecisions().get(positionStart));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A return from another screen always starts in normal mode: the adapter is set again,
        // edit mode is cleared and the label is reset.
        if (mListRV != null && mListAdapter != null && mListAdapter.isEditMode()) {
            mListRV.setAdapter(mListAdapter);
            mListAdapter.setEdit(false);
            mEditTV.setText(getString(R.string.decision_edit));
        }
    }
}
