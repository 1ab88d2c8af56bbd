/*
 * Hosts the decision wheel and keeps the labels and buttons around it in step with the wheel.
 * WheelSurfaceView reports START, RUNNING, STOP, NONE and RESET through onWheelEvent. Each
 * accepted event is copied into its own WheelUpdateRunnable and posted to a main-looper Handler,
 * so view updates run on the main thread whichever thread reported the event. A decision id that
 * arrives through onNewIntent switches the wheel to that decision, and the wheel is resumed and
 * paused along with the activity. The spin button starts the wheel on click and grows on a long
 * press, shrinking back on release.
 */
package com.cyvanex.tinydecisions.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.persistence.db.Option;
import com.cyvanex.tinydecisions.util.Constants;
import com.cyvanex.tinydecisions.view.WheelSurfaceView;

public class MainActivity extends BaseActivity implements WheelSurfaceView.WheelEventListener {

    private ImageView mSettingsIV;
    private ImageView mListIV;
    private TextView mDecisionTitleTV;
    private TextView mDecisionSelectedTV;
    private TextView mResetWheelTV;
    private WheelSurfaceView mWheelSurfaceView;

    private ImageButton mSpinBtn;

    private AnimatorSet mScaleUpAnimation;
    private AnimatorSet mScaleDownAnimation;
    /**
     * Never posted; it only remembers the last event so that a repeated STOP can be filtered out.
     */
    private WheelUpdateRunnable mUpdateUIRunnable;
    /**
     * Bound to the main looper so that posted runnables may touch views.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mHandler = new Handler(Looper.getMainLooper());
        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent. DEFAULT_DECISION_ID marks "no
        // decision given" and leaves the wheel unchanged.
        setIntent(intent);
        if (intent != null && intent.getExtras() != null) {
            long decisionId = intent.getExtras().getLong(Constants.EXTRA_DECISION_ID, Constants.DEFAULT_DECISION_ID);
            if (mWheelSurfaceView != null && decisionId != Constants.DEFAULT_DECISION_ID) {
                mWheelSurfaceView.setDecisionId(decisionId);
            }
        }
    }

    private void initViews() {
        mSettingsIV = findViewById(R.id.iv_decision_settings);
        mListIV = findViewById(R.id.iv_decision_list);
        mDecisionTitleTV = findViewById(R.id.tv_decision_title);
        mDecisionSelectedTV = findViewById(R.id.tv_decision_selected);
        mResetWheelTV = findViewById(R.id.tv_reset_wheel);
        mWheelSurfaceView = findViewById(R.id.sv_wheel);
        mSpinBtn = findViewById(R.id.ibtn_decision_spin);
        initSpinnerAnimation();
        mWheelSurfaceView.setListener(this);
        mSettingsIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(settings);
            }
        });
        mListIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent list = new Intent(MainActivity.this, DecisionListActivity.class);
                startActivity(list);
            }
        });
        mResetWheelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset is followed by haptic feedback from the wheel view.
                mWheelSurfaceView.reset(true);
                mWheelSurfaceView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            }
        });
    }

    private void initSpinnerAnimation() {
        // touch up, restore from enlarge
        mSpinBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a release after the long press has enlarged the button (scale above 1)
                // animates it back to normal size.
                if (event.getAction() == MotionEvent.ACTION_UP &&
                        mSpinBtn.getScaleX() > 1) {
                    // reset when touch up
                    if (mScaleDownAnimation == null) {
                        // set scale animation
                        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mSpinBtn, "scaleX", 1f);
                        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mSpinBtn, "scaleY", 1f);
                        scaleX.setDuration(1000);
                        scaleY.setDuration(1000);
                        mScaleDownAnimation = new AnimatorSet();
                        mScaleDownAnimation.play(scaleX).with(scaleY);
                    }
                    mScaleDownAnimation.start();
                }
                // Returning false leaves the event to the view, so click and long-click detection
                // still work.
                return false;
            }
        });
        // click to start
        mSpinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWheelSurfaceView.start();
            }
        });
        // long click to enlarge the spin button
        mSpinBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Built once on first use; both axes grow to 1.2 over 1000 ms together.
                if (mScaleUpAnimation == null) {
                    // set scale animation
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(mSpinBtn, "scaleX", 1.2f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(mSpinBtn, "scaleY", 1.2f);
                    scaleX.setDuration(1000);
                    scaleY.setDuration(1000);
                    mScaleUpAnimation = new AnimatorSet();
                    mScaleUpAnimation.play(scaleX).with(scaleY);
                }
                mScaleUpAnimation.start();
                // Returning false leaves the long press unconsumed, so releasing the button still
                // delivers the click that starts the wheel.
                return false;
            }
        });
    }

    @Override
    public void onWheelEvent(WheelSurfaceView.Event event, Decision decision) {
        if (mUpdateUIRunnable == null) {
            mUpdateUIRunnable = new WheelUpdateRunnable();
        }
        // update rejects only a STOP that directly follows a STOP. For example, RUNNING, STOP,
        // STOP posts only the first two, while STOP, START, STOP posts all three.
        if (mUpdateUIRunnable.update(event, decision)) {
            // Each event goes out in its own runnable, so an event that follows before the main
            // thread runs it does not overwrite it.
            WheelUpdateRunnable runnable = new WheelUpdateRunnable();
            runnable.update(event, decision);
            mHandler.post(runnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWheelSurfaceView != null) {
            mWheelSurfaceView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The wheel is paused only on KITKAT and later, while resume always runs.
        if (mWheelSurfaceView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWheelSurfaceView.pause();
        }
    }

    /**
     * Carries one event and its decision to the main thread; mPreEvent matters only on the
     * gatekeeper instance.
     */
    public class WheelUpdateRunnable implements Runnable {

        private Decision mDecision;
        private WheelSurfaceView.Event mEvent;
        private WheelSurfaceView.Event mPreEvent;

        public boolean update(WheelSurfaceView.Event event, Decision decision) {
            if (mPreEvent != null && mPreEvent == WheelSurfaceView.Event.STOP
                    && event == WheelSurfaceView.Event.STOP) {
                // stopped before, and already updated it
                return false;
            }
            mEvent = event;
            // mPreEvent always ends up equal to the event just accepted.
            mPreEvent = mEvent;
            mDecision = decision;
            return true;
        }

        @Override
        public void run() {
            // The selected option is read when the runnable runs, not when the event fired, so the
            // text shows the wheel's state at that moment.
            Option selected = mWheelSurfaceView.getSelectedOption();
            switch (mEvent) {
                case START:
                    // spin start
                    if (mResetWheelTV != null) {
                        // disable reset button when spinning
                        mResetWheelTV.setEnabled(false);
                    }
                    break;
                case RUNNING:
                    // spinning and update decision selected
                    if (selected != null && mDecisionSelectedTV != null && mWheelSurfaceView != null) {
                        mDecisionSelectedTV.setText(selected.getTitle());
                        mWheelSurfaceView.playVibrateAndSound(false);
                    }
                    break;
                case STOP:
                    // spin stopped and update decision selected
                    if (selected != null && mDecisionSelectedTV != null && mWheelSurfaceView != null) {
                        mDecisionSelectedTV.setText(selected.getTitle());
                        // STOP passes true here, while RUNNING and RESET pass false.
                        mWheelSurfaceView.playVibrateAndSound(true);
                        if (mResetWheelTV != null) {
                            // enable reset button when stopped
                            mResetWheelTV.setEnabled(true);
                        }
                    }
                    break;
                // Shows the opened decision's question and a placeholder in place of a selected
                // option.
                case NONE:
                    // just open the decision
                    if (mDecision != null && mDecisionTitleTV != null && mWheelSurfaceView != null) {
                        mDecisionTitleTV.setText(mDecision.getQuestionName());
                        mDecisionSelectedTV.setText(R.string.decision_question_marks);
                    }
                    break;
                case RESET:
                    // reset option
                    if (mDecision != null && mDecisionTitleTV != null && mWheelSurfaceView != null) {
                        mDecisionTitleTV.setText(mDecision.getQuestionName());
                        mDecisionSelectedTV.setText(R.string.decision_question_marks);
                        // RESET also resets the displayed texts to the question and the
                        // placeholder, and plays the same feedback as a running step.
                        mWheelSurfaceView.playVibrateAndSound(false);
                    }
                    break;
            }
        }
    }
}
