/*
 * Shows the decision templates from DecisionViewModel in a list with sticky headers, and the back
 * button closes the screen. The header decoration is built on the same adapter that receives the
 * templates.
 */
package com.cyvanex.tinydecisions.activity;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.adapter.DecisionTemplateAdapter;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.util.Constants;
import com.cyvanex.tinydecisions.view.StickHeaderItemDecoration;
import com.cyvanex.tinydecisions.viewmodel.DecisionViewModel;

import java.util.List;

public class DecisionTemplateActivity extends BaseActivity {
    private DecisionTemplateAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private DecisionViewModel mDecisionViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decision_template);
        setSupportActionBar(findViewById(R.id.tb_decision_template));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        findViewById(R.id.iv_decision_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // DEFAULT_DECISION_ID: the model serves the template query, not a single decision.
        mDecisionViewModel = ViewModelProviders.of(this, new DecisionViewModel.Factory(getApplication(), Constants.DEFAULT_DECISION_ID)).get(DecisionViewModel.class);
        // Observation starts before mAdapter is assigned below, but LiveData delivers values only
        // once the activity is started, so onChanged always finds the adapter already created.
        mDecisionViewModel.getTemplates().observe(this, new Observer<List<Decision>>() {
            @Override
            public void onChanged(@Nullable List<Decision> decisions) {
                mAdapter.setTemplates(decisions);
            }
        });
        mRecyclerView = findViewById(R.id.rv_decision_template);
        mAdapter = new DecisionTemplateAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(layoutManager);
        // The decoration is handed the adapter itself, so it must be the same instance that was
        // set on this RecyclerView above.
        mRecyclerView.addItemDecoration(new StickHeaderItemDecoration(mAdapter));
    }
}
