/*
 * Checks the saved-decision list screen: the empty prompt, removal in edit mode, and tapping a row
 * to show it on the wheel. openList() reaches the list the way a user does: it builds the wheel
 * screen, clicks its list icon and builds the list from the intent that click started. The wheel's
 * controller is kept in main so a later step can hand it a new intent. Decisions are stored
 * through Host before openList so the list loads them, and saved() reads the table back through
 * AppDatabase.
 */
package com.cyvanex.tinydecisions.activity;

import android.arch.lifecycle.ViewModelProviders;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.host.Host;
import com.cyvanex.tinydecisions.persistence.db.AppDatabase;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.view.WheelSurfaceView;
import com.cyvanex.tinydecisions.viewmodel.DecisionViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DecisionListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by each openList() call, replacing the wheel controller of any earlier call.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        Host.startDevice();
        Host.openDatabase();
    }

    /** Opens the list from the wheel's list icon. */
    private DecisionListActivity openList() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.iv_decision_list).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The wheel is paused and stopped as it would be behind the list, so it can later be
        // restarted or given a new intent.
        main.pause().stop();
        return Robolectric.buildActivity(DecisionListActivity.class, intent).setup().get();
    }

    private static RecyclerView rows(DecisionListActivity list) {
        return list.findViewById(R.id.rv_decision_list);
    }

    private static List<Decision> saved() throws Exception {
        return Host.valueOf(AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).decisionModel().loadAllDecisions());
    }

    @Test
    public void showsTheSavedDecisionsOrTheEmptyPrompt() throws Exception {
        final DecisionListActivity empty = openList();
        // Nothing is stored yet, so the list must switch to the empty prompt.
        Host.idleUntil(() -> empty.findViewById(R.id.ll_decision_list_empty).getVisibility() == View.VISIBLE);
        empty.findViewById(R.id.tv_decision_tap_create).performClick();
        assertEquals(DecisionTemplateActivity.class.getName(),
                shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        Host.store(Host.decision("Drink?", "Tea", "Coffee"));
        Host.store(Host.decision("Movie?", "Alien", "Heat"));
        final DecisionListActivity list = openList();
        // Two stored decisions give two rows, and the first one stored is shown first.
        Host.idleUntil(() -> rows(list).getChildCount() == 2);
        assertEquals(View.GONE, list.findViewById(R.id.ll_decision_list_empty).getVisibility());
        assertEquals("Drink?", ((TextView) rows(list).getChildAt(0).findViewById(R.id.tv_decision_list_item_title)).getText().toString());
    }

    @Test
    public void removeInEditModeDeletesTheDecision() throws Exception {
        Host.store(Host.decision("Drink?", "Tea", "Coffee"));
        Host.store(Host.decision("Movie?", "Alien", "Heat"));
        final DecisionListActivity list = openList();
        Host.idleUntil(() -> rows(list).getChildCount() == 2);

        TextView edit = list.findViewById(R.id.tv_decision_edit);
        // Edit mode turns the button into Done and shows each row's sort handle.
        edit.performClick();
        assertEquals(context.getString(R.string.decision_done), edit.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        View row = rows(list).getChildAt(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_decision_item_sort).getVisibility());
        long now = SystemClock.uptimeMillis();
        // The delete icon gets a raw touch-down at (10, 10), not a click, before the remove label
        // on the same row is clicked.
        row.findViewById(R.id.iv_decision_item_delete).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Row 1 is Movie?, so Drink? must be the one left in storage.
        row.findViewById(R.id.tv_decision_item_remove).performClick();
        // The row is gone from the list at once, before storage answers.
        assertEquals(1, rows(list).getAdapter().getItemCount());

        Host.idleUntil(() -> saved().size() == 1);
        assertEquals("Drink?", saved().get(0).getQuestionName());
        // The list still settles at one row once storage reports the change.
        Host.idleUntil(() -> rows(list).getChildCount() == 1);
    }

    @Test
    public void tappingARowShowsThatDecisionOnTheWheel() throws Exception {
        Host.store(Host.decision("Drink?", "Tea", "Coffee"));
        final DecisionListActivity list = openList();
        Host.idleUntil(() -> rows(list).getChildCount() == 1);
        rows(list).getChildAt(0).findViewById(R.id.ll_decision_list_item_content).performClick();

        // The manifest brings the one wheel screen back, which receives the id in onNewIntent.
        Intent tap = shadowOf(list).getNextStartedActivity();
        ActivityInfo info = context.getPackageManager().getActivityInfo(tap.getComponent(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        assertEquals(new ComponentName(context, MainActivity.class), tap.getComponent());
        // Delivers the tap to the existing wheel screen, as singleTask does, and brings it back to
        // the front.
        main.newIntent(tap).restart().start().resume();
        Host.idleUntil(() -> "Drink?".equals(((TextView) main.get().findViewById(R.id.tv_decision_title)).getText().toString()));

        // Saving another decision brings the chosen one again, not the one shown before it.
        final List<String> shown = new ArrayList<>();
        WheelSurfaceView wheel = main.get().findViewById(R.id.sv_wheel);
        // Wraps the wheel's listener so each decision it reports is recorded and still passed on
        // to the screen.
        wheel.setListener((event, decision) -> {
            shown.add(decision.getQuestionName());
            main.get().onWheelEvent(event, decision);
        });
        // Storing an unrelated decision refreshes the data, and the wheel must keep reporting
        // Drink?.
        Host.store(Host.decision("Movie?", "Alien", "Heat"));
        Host.idleUntil(() -> shown.contains("Drink?"));
        // Keeps idling so that a late report of another decision would still be caught.
        Host.idleFor(500);
        assertEquals(Collections.singleton("Drink?"), new HashSet<>(shown));

        // Still chosen when the app starts again; the closed screen's model hears no more changes.
        DecisionViewModel model = ViewModelProviders.of(main.get()).get(DecisionViewModel.class);
        // The model is taken before the screen is destroyed so it can still be observed
        // afterwards.
        main.pause().stop().destroy();
        final List<Decision> delivered = new ArrayList<>();
        model.getDecision().observeForever(delivered::add);
        // observeForever hands over the current value at once if there is one. Clearing the list
        // drops it, so only later changes count.
        delivered.clear();
        Host.store(Host.decision("Movie?", "Alien", "Heat"));
        Host.idleFor(500);
        assertEquals(0, delivered.size());
        // A fresh device start followed by a new wheel screen must still show the chosen decision.
        Host.startDevice();
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> "Drink?".equals(((TextView) again.findViewById(R.id.tv_decision_title)).getText().toString()));
    }
}
