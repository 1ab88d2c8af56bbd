/*
 * Robolectric tests that drive MainActivity's wheel through spins, exclude mode, reset, feedback
 * and fast mode. setUp restarts the device and opens the database before each test. A test then
 * either starts the activity on the default decision, or first stores its own decision and selects
 * it through shared preferences. start waits until the title shows the question and wraps the
 * wheel's listener so that it records when STOP arrives. spin then steps Robolectric's clock frame
 * by frame until that time is set. tearDown winds down whichever controller start built last, so
 * every test has to start an activity.
 */
package com.cyvanex.tinydecisions.activity;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.host.Host;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.persistence.db.Option;
import com.cyvanex.tinydecisions.pref.WheelPreference;
import com.cyvanex.tinydecisions.util.Constants;
import com.cyvanex.tinydecisions.view.WheelSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WheelTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Uptime of the last STOP event, 0 while a spin is still going; the wheel listener writes it
     * and spin's loop reads it, which may happen on different threads, hence the atomic.
     */
    private final AtomicLong stopTime = new AtomicLong();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.startDevice();
        Host.openDatabase();
    }

    @After
    public void tearDown() {
        // Only the current controller is wound down; in the fast mode test the first one has
        // already been destroyed by the test itself.
        controller.pause().stop().destroy();
    }

    private MainActivity start(final String question) throws Exception {
        // setup() runs create, start and resume, so the wheel's surface and draw loop exist before
        // the waits below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The title only shows the question once the decision has come back from the database.
        Host.idleUntil(() -> question.equals(text(R.id.tv_decision_title)));
        // onCreate and onResume each ask for the decision: both answers are in before a spin.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the wheel's stops on their way to the screen.
        wheel().setListener((event, decision) -> {
            if (event == WheelSurfaceView.Event.STOP) {
                stopTime.set(SystemClock.uptimeMillis());
            }
            // Passing every event on keeps the activity reacting as it would without the test's
            // listener.
            activity.onWheelEvent(event, decision);
        });
        return activity;
    }

    private MainActivity startWith(Decision decision) throws Exception {
        long id = Host.store(decision);
        // commit() writes synchronously, so the activity built next already reads this id as the
        // selected decision.
        context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE).edit()
                .putLong(Constants.SP_KEY_SELECTED_DECISION_ID, id).commit();
        return start(decision.getQuestionName());
    }

    private void startExcluding() throws Exception {
        Decision decision = Host.decision("Who goes?", "Ann", "Bob", "Cid");
        // With exclude on, each winner is disabled for the following spins.
        decision.setExclude(true);
        startWith(decision);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private WheelSurfaceView wheel() {
        return activity.findViewById(R.id.sv_wheel);
    }

    /** Spins until the wheel stops; gives the spin's length by the clock. */
    private long spin() throws Exception {
        // Reset first, or the loop would end at once on the previous spin's stop time.
        stopTime.set(0);
        // Under Robolectric this clock is moved only by idleFor below, so the length measured is
        // simulated time, not wall time.
        long start = SystemClock.uptimeMillis();
        // Frames come only as the clock is moved on, here frame by frame, each seen by the wheel's
        // draw thread before the next.
        ShadowChoreographer.setPaused(true);
        activity.findViewById(R.id.ibtn_decision_spin).performClick();
        // At most 500 frames of 16 ms, about 8 s of clock, which is enough for a 5 s spin; the
        // loop leaves as soon as a stop is recorded.
        for (int i = 0; i < 500 && stopTime.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(4);
        }
        // Unpaused again, so the waits that follow and later tests get frames without stepping.
        ShadowChoreographer.setPaused(false);
        // The text view is set by the activity's handling of STOP, which can come after the event
        // itself.
        Host.idleUntil(() -> wheel().getSelectedOption().getTitle().equals(text(R.id.tv_decision_selected)));
        // If no stop came within the 500 frames, stopTime is still 0 and the result is negative.
        return stopTime.get() - start;
    }

    private Option spinToWinner() throws Exception {
        spin();
        return wheel().getSelectedOption();
    }

    @Test
    public void startsWithTheDefaultDecision() throws Exception {
        start(context.getString(R.string.decision_default_question));
        // Before any spin, the selected text shows the question marks string and no option.
        assertEquals(context.getString(R.string.decision_question_marks), text(R.id.tv_decision_selected));
    }

    @Test
    public void spinStopsOnAnOptionAndShowsIt() throws Exception {
        startWith(Host.decision("Drink?", "Tea", "Coffee", "Juice"));
        Option winner = spinToWinner();
        assertTrue(Arrays.asList("Tea", "Coffee", "Juice").contains(winner.getTitle()));
        assertEquals(winner.getTitle(), text(R.id.tv_decision_selected));
    }

    @Test
    public void theWheelStillTurnsAfterAPauseWithoutAStop() throws Exception {
        start(context.getString(R.string.decision_default_question));
        // Partly covered and back: the surface stays, the draw loop must go on.
        controller.pause().resume();
        // The resumed wheel asks for its decision again: the answer is in before the spin.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // A positive length proves a STOP came after pause and resume; a dead draw loop would
        // leave stopTime at 0 and give a negative value.
        assertTrue(spin() > 0);
    }

    @Test
    public void weightsSizeTheSectorsAndAThinOneIsDrawn() throws Exception {
        Decision decision = Host.decision("Coin?", "Heads", "Edge");
        decision.getOptions().get(0).setWeight(99);
        startWith(decision);
        // Two options are drawn four times each: 90 degrees per turn, shared 99 to 1.
        Option winner = spinToWinner();
        // 90 degrees per turn times weight over 100: Heads gives 0.9 × 99 = 89.1 degrees and Edge
        // 0.9 × 1 = 0.9, whichever of them wins.
        assertEquals(0.9f * winner.getWeight(), winner.getSweepDegrees(), 0.01f);
    }

    @Test
    public void excludeModeLeavesOutThePreviousWinnerAndResetsWithOneLeft() throws Exception {
        startExcluding();
        Option first = spinToWinner();
        Option second = spinToWinner();
        assertNotEquals(first.getTitle(), second.getTitle());
        // The Option objects come from the wheel, so their enabled flags are the ones the wheel
        // goes by.
        assertFalse(first.getEnabled());

        // Only one option is left: the wheel resets instead of spinning.
        activity.findViewById(R.id.ibtn_decision_spin).performClick();
        // Three options, two spins: one is left enabled, so this click resets instead of spinning.
        assertTrue(activity.findViewById(R.id.tv_reset_wheel).isEnabled());
        assertTrue(first.getEnabled() && second.getEnabled());
    }

    @Test
    public void resetEnablesEveryOptionAgain() throws Exception {
        startExcluding();
        Option first = spinToWinner();
        spinToWinner();
        activity.findViewById(R.id.tv_reset_wheel).performClick();
        // Waits for the question marks, which the reset shows in place of the last winner.
        Host.idleUntil(() -> text(R.id.tv_decision_selected).equals(context.getString(R.string.decision_question_marks)));
        assertTrue(first.getEnabled());
        // The reset keeps the same decision on screen.
        assertEquals("Who goes?", text(R.id.tv_decision_title));
    }

    @Test
    public void feedbackFollowsTheSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(WheelPreference.KEY_PREF_SOUND_FEEDBACK, false).commit();
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer the app creates from here on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startWith(Host.decision("Drink?", "Tea", "Coffee", "Juice"));
        spinToWinner();
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) {
            // PREPARED, and not started or completed, shows that neither player played with sound
            // off.
            assertEquals(ShadowMediaPlayer.State.PREPARED, player.getState());
        }
        // A nonzero vibration time shows that haptic feedback still ran.
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);
    }

    @Test
    public void fastModeSpinsForThreeSecondsInsteadOfFive() throws Exception {
        start(context.getString(R.string.decision_default_question));
        long normal = spin();
        // At least 5000 ms of clock, and under 5500 to allow for frames stepped past the stop in
        // 16 ms steps.
        assertTrue("a normal spin takes 5 s, not " + normal, normal >= 5000 && normal < 5500);

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(WheelPreference.KEY_PREF_FAST_MODE, true).commit();
        // The activity is rebuilt rather than relying on the running one to notice the change;
        // tearDown then winds down the new controller.
        controller.pause().stop().destroy();
        start(context.getString(R.string.decision_default_question));
        long fast = spin();
        assertTrue("a fast spin takes 3 s, not " + fast, fast >= 3000 && fast < 3500);
    }
}
