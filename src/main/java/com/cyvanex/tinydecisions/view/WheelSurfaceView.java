package com.cyvanex.tinydecisions.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.DecelerateInterpolator;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.persistence.db.Option;
import com.cyvanex.tinydecisions.pref.WheelPreference;
import com.cyvanex.tinydecisions.util.Constants;
import com.cyvanex.tinydecisions.viewmodel.DecisionViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

/**
 * Wheel custom view
 */
public class WheelSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private static final String TAG = "WheelSurfaceView";

    // Wheel status
    public enum State {
        /**
         * NONE is set by reset, RUNNING by start after the animator starts, and STOPPED by the
         * animator's end listener; draw repaints every frame only in RUNNING.
         */
        NONE, RUNNING, STOPPED // stopped status only triggered by start function
    }

    // Wheel event
    public enum Event {
        /**
         * NONE follows a new decision, START precedes a spin, RUNNING fires when a different
         * option reaches the pointer, STOP fires on each drawn STOPPED frame, and RESET fires only
         * from reset(true).
         */
        NONE, START, RUNNING, STOP, RESET, // RUNNING event will keep triggering
    }

    private State mState = State.NONE;
    /**
     * Id handed to the view model; DEFAULT_DECISION_ID means no stored decision.
     */
    private long mDecisionId = Constants.DEFAULT_DECISION_ID;
    private Decision mCurrentDecision;
    /**
     * Option under the pointer, written by the draw thread during RUNNING and STOPPED frames, and
     * only while a listener is set.
     */
    private Option mSelectedOption = null;
    /**
     * How many times the option list repeats around the wheel, so the wheel has options ×
     * mRepeatCount sectors.
     */
    private int mRepeatCount = 1;

    private SurfaceHolder mHolder;
    private Canvas mCanvas;
    private Thread mThread;
    // Volatile, so the draw thread sees a stop that surfaceDestroyed and resume() wait on.
    private volatile boolean mIsRunning = false;
    /**
     * Asks for one repaint in NONE or STOPPED; the draw thread clears it right after locking the
     * canvas.
     */
    private volatile boolean mDrawOnce = true;

    // Colors of arc + text + border
    private int[] mColorPalette = {
            getResources().getColor(R.color.decision_palette_color1),
            getResources().getColor(R.color.decision_palette_color2),
            getResources().getColor(R.color.decision_palette_color3),
            getResources().getColor(R.color.decision_palette_color4),
            getResources().getColor(R.color.decision_palette_color5),
            getResources().getColor(R.color.decision_palette_color6),
            getResources().getColor(R.color.decision_palette_color7),
            getResources().getColor(R.color.decision_palette_color8)};

    /**
     * Used after a spin for enabled sectors not under the pointer, indexed by option position
     * modulo 8.
     */
    private int[] mColorDimPalette = {
            getResources().getColor(R.color.decision_palette_dim_color1),
            getResources().getColor(R.color.decision_palette_dim_color2),
            getResources().getColor(R.color.decision_palette_dim_color3),
            getResources().getColor(R.color.decision_palette_dim_color4),
            getResources().getColor(R.color.decision_palette_dim_color5),
            getResources().getColor(R.color.decision_palette_dim_color6),
            getResources().getColor(R.color.decision_palette_dim_color7),
            getResources().getColor(R.color.decision_palette_dim_color8)};

    /**
     * Used after a spin for the sector under the pointer.
     */
    private int[] mColorHighLightPalette = {
            getResources().getColor(R.color.decision_palette_highlight_color1),
            getResources().getColor(R.color.decision_palette_highlight_color2),
            getResources().getColor(R.color.decision_palette_highlight_color3),
            getResources().getColor(R.color.decision_palette_highlight_color4),
            getResources().getColor(R.color.decision_palette_highlight_color5),
            getResources().getColor(R.color.decision_palette_highlight_color6),
            getResources().getColor(R.color.decision_palette_highlight_color7),
            getResources().getColor(R.color.decision_palette_highlight_color8)};

    /**
     * Disabled-option colour while idle or spinning; the dim variant below is used after a spin.
     */
    private int mColorDisable = getResources().getColor(R.color.decision_palette_disable);
    private int mColorDimDisable =
            getResources().getColor(R.color.decision_palette_dim_disable);

    /**
     * Fills the whole canvas before each frame's sectors are drawn.
     */
    private int mWheelBgColor = getResources().getColor(R.color.decision_white);

    private Paint mArcPaint;
    private Paint mDividerPaint;
    private TextPaint mTextPaint;
    private Paint mBorderPaint;
    /**
     * Only the left padding is read, and it is applied to both axes of mRealRange.
     */
    private int mPadding;

    private int mCenter;
    private int mRadius;
    /**
     * Radius of the sector area inside the border stroke.
     */
    private int mRealRadius;
    private int mBorderWidth;

    /**
     * Square bounds passed to drawArc, rebuilt in surfaceCreated from the measured sizes.
     */
    private RectF mRealRange = new RectF();

    /**
     * Idle angle of the first sector and the value each spin animates from; only reset and
     * adjustSpin change it.
     */
    private float mStartAngle = 0;
    /**
     * End value of the current spin; after it stops, sectors are drawn from this value modulo 360.
     */
    private volatile float mTotalSweepDegrees = 0;
    /**
     * Loop flag for randomTotalDegrees: true when a pass found the sector under the pointer.
     */
    private boolean mDegreesCalculated = false;
    private Random mRandom = new Random();

    private float mGapCenter =
            getResources().getDimension(R.dimen.decision_wheel_text_gap_center);
    private float mGapBorder =
            getResources().getDimension(R.dimen.decision_wheel_text_gap_border);
    private float mTextSize = getResources().getDimension(R.dimen.decision_text_size_20);
    /**
     * Radial width given to every text layout, computed once from the first uncached sector.
     */
    private float mTextWidth = 0;
    /**
     * Text layouts cached by sector index; cleared whenever the decision changes because the
     * sector geometry changes with it.
     */
    private StaticLayout[] mStaticLayoutArray = new StaticLayout[Constants.MAX_OPTIONS];

    private float mLineWidth =
            getResources().getDimension(R.dimen.decision_wheel_divider_width);

    public WheelSurfaceView(Context context) {
        this(context, null);
    }

    public WheelSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Registers for surface callbacks, which start and stop the draw thread. The border width is
     * read before the decision loads, so that onMeasure and surfaceCreated can use it; the casts
     * in createViewModel need this view to be built with a FragmentActivity context.
     */
    public WheelSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHolder = getHolder();
        mHolder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);

        mBorderWidth =
                (int) getResources().getDimension(R.dimen.decision_wheel_border_width);
        Arrays.fill(mStaticLayoutArray, null);
        loadLastSelectedDecision();
    }

    private void loadLastSelectedDecision() {
        SharedPreferences preferences =
                getContext().getSharedPreferences(Constants.SP_NAME,
                        Context.MODE_PRIVATE);
        // DEFAULT_DECISION_ID means no decision was stored. A default wheel is then built, so
        // there is content before the view model delivers.
        mDecisionId = preferences.getLong(Constants.SP_KEY_SELECTED_DECISION_ID, Constants.DEFAULT_DECISION_ID);
        if (mDecisionId == Constants.DEFAULT_DECISION_ID) {
            initDefaultDecision();
        }
        // Runs after mDecisionId is read, because the factory captures that id.
        createViewModel();
    }

    private void createViewModel() {
        DecisionViewModel.Factory factory = new DecisionViewModel.Factory(
                ((Activity) getContext()).getApplication(), mDecisionId);
        // ViewModelProviders returns any existing DecisionViewModel for this activity and only
        // uses the factory to create a new one, so an id change has to go through
        // updateDecisionId.
        mDecisionViewModel = ViewModelProviders
                .of((FragmentActivity) getContext(), factory)
                .get(DecisionViewModel.class);
        // LiveData delivers on the main thread and only while the activity is at least started.
        mDecisionViewModel.getDecision()
                .observe((FragmentActivity) getContext(), new Observer<Decision>() {
                    @Override
                    public void onChanged(@Nullable Decision decision) {
                        // Any checkValid result other than -1 counts as invalid and swaps in the
                        // default wheel.
                        if (decision == null ||
                                decision.checkValid() != -1) {
                            initDefaultDecision();
                        } else {
                            setDecision(decision);
                        }
                    }
                });
    }

    private DecisionViewModel mDecisionViewModel;

    /**
     * It is recommended to update DecisionId directly for better performance
     *
     * @param decisionId decision id
     */
    public void setDecisionId(long decisionId) {
        mDecisionId = decisionId;
        // The new decision is not applied here; it arrives later through the observer in
        // createViewModel.
        updateDecisionIfNeeded();
    }

    private void setDecision(Decision decision) {
        if (decision != null) {
            mCurrentDecision = decision;
            // Cached layouts belong to the previous sector sizes.
            Arrays.fill(mStaticLayoutArray, null);
            // More than 6 options keep one copy of each; with equal weights, 3 options give repeat
            // 3, so 9 sectors of 40°.
            mRepeatCount = 1;
            if (mCurrentDecision.getOptions().size() <= 2) {
                // 1 / mRepeatCount = 0.25
                mRepeatCount = 4;
            } else if (mCurrentDecision.getOptions().size() <= 4) {
                // 1 / mRepeatCount = 0.33
                mRepeatCount = 3;
            } else if (mCurrentDecision.getOptions().size() <= 6) {
                // 1 / mRepeatCount = 0.5
                mRepeatCount = 2;
            }
            // Runs after mRepeatCount is chosen, because adjustSpin walks options × mRepeatCount
            // sectors; passing false sends no RESET event.
            reset(false);
            if (mListener != null) {
                mListener.onWheelEvent(Event.NONE, mCurrentDecision);
            }
            // Stores the id so that the next construction loads this decision; commit writes
            // synchronously on the calling thread.
            SharedPreferences preferences =
                    getContext().getSharedPreferences(Constants.SP_NAME,
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(Constants.SP_KEY_SELECTED_DECISION_ID,
                    mCurrentDecision.getId());
            editor.commit();
        }
    }

    /**
     * START, NONE and RESET come on the caller's thread, while RUNNING and STOP come on the draw
     * thread; read getSelectedOption for the option concerned.
     */
    public interface WheelEventListener {
        void onWheelEvent(Event event, Decision decision);
    }

    private WheelEventListener mListener;

    public void setListener(WheelEventListener listener) {
        // Events raised before a listener is set, such as the NONE from construction, are not
        // replayed.
        mListener = listener;
    }

    /**
     * Activate valid default wheel when question and options are empty.
     */
    private void initDefaultDecision() {
        Resources resources = getResources();
        mCurrentDecision = new Decision();
        mCurrentDecision.setUuid(UUID.randomUUID().toString());
        mCurrentDecision.setQuestionName(
                getResources().getString(R.string.decision_default_question));
        ArrayList<Option> options = new ArrayList<>();
        Option optionA = new Option();
        optionA.setTitle(
                resources.getString(R.string.decision_default_option_1));
        Option optionB = new Option();
        optionB.setTitle(resources.getString(R.string.decision_default_option_2));
        Option optionC = new Option();
        optionC.setTitle(resources.getString(R.string.decision_default_option_3));
        Option optionD = new Option();
        optionD.setTitle(resources.getString(R.string.decision_default_option_4));
        Option optionE = new Option();
        optionE.setTitle(resources.getString(R.string.decision_default_option_5));
        Option optionF = new Option();
        optionF.setTitle(resources.getString(R.string.decision_default_option_6));
        options.add(optionA);
        options.add(optionB);
        options.add(optionC);
        options.add(optionD);
        options.add(optionE);
        options.add(optionF);
        mCurrentDecision.setOptions(options);
        setDecision(mCurrentDecision);
    }

    public Option getSelectedOption() {
        // Null until a listener has seen an option under the pointer.
        return mSelectedOption;
    }

    @Override
    public boolean isHapticFeedbackEnabled() {
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Forces a square of the smaller side. For example, 1000×800 with 20px padding gives width
        // 800, radius 380 and centre 400.
        int width = Math.min(getMeasuredWidth(), getMeasuredHeight());
        mRadius = (width - getPaddingLeft() - getPaddingRight()) / 2;
        mRealRadius = mRadius - mBorderWidth;
        mPadding = getPaddingLeft();
        mCenter = width / 2;
        setMeasuredDimension(width, width);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The players are created for each surface and released in surfaceDestroyed.
        mWheelMediaPlayer = MediaPlayer.create(getContext(), R.raw.wheel_haptic);
        mSuccessMediaPlayer = MediaPlayer.create(getContext(), R.raw.success_haptic);

        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        mArcPaint.setDither(true);

        mDividerPaint = new Paint();
        mDividerPaint.setColor(getResources().getColor(R.color.decision_white));
        mDividerPaint.setAntiAlias(true);
        mDividerPaint.setStyle(Paint.Style.STROKE);
        mDividerPaint.setStrokeWidth(mLineWidth);

        mTextPaint = new TextPaint();
        mTextPaint.setColor(getResources().getColor(R.color.decision_white));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);

        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(
                getResources().getDimension(R.dimen.decision_wheel_border_width));
        mBorderPaint.setColor(getResources().getColor(R.color.decision_wheel_border));
        // A blur radius of 10 with zero offset gives the border an even glow.
        mBorderPaint.setShadowLayer(10, 0, 0,
                getResources().getColor(R.color.decision_wheel_border_shadow));

        // The bounds sit inside padding plus border. With padding 20, border 8 and mRealRadius
        // 372, the square runs from 28 to 772 and its centre is 400, matching mCenter.
        mRealRange = new RectF(mPadding + mBorderWidth, mPadding + mBorderWidth,
                mPadding + mRealRadius * 2 + mBorderWidth,
                mPadding + mRealRadius * 2 + mBorderWidth);

        // The flag is set before start so that run's loop is entered.
        mIsRunning = true;
        mThread = new Thread(this);
        mThread.setName("WheelSurfaceView_Thread");
        mThread.start();
    }

    void updateDecisionIfNeeded() {
        // The view model decides whether the id differs, and delivers the decision through the
        // observer.
        mDecisionViewModel.updateDecisionId(mDecisionId);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // stop thread, and wait for its last frame before the surface goes
        mIsRunning = false;
        try {
            // join waits for the loop to finish its current frame, so no canvas is locked after
            // the surface is gone.
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mThread = null;
        if (mWheelAnimator != null && mWheelAnimator.isRunning()) {
            // Cancelling also delivers onAnimationEnd, which sets STOPPED and mDrawOnce.
            mWheelAnimator.cancel();
        }
        if (mWheelMediaPlayer != null) {
            // Released players are replaced only when surfaceCreated runs again.
            mWheelMediaPlayer.stop();
            mWheelMediaPlayer.release();
        }
        if (mSuccessMediaPlayer != null) {
            mSuccessMediaPlayer.stop();
            mSuccessMediaPlayer.release();
        }
    }

    @Override
    public void run() {
        while (mIsRunning) {
            long start = System.currentTimeMillis();
            // Holding the holder's lock groups each lock, draw and post of the canvas as one unit.
            synchronized (mHolder) {
                draw();
            }
            long end = System.currentTimeMillis();
            // Sleeps off the rest of a 16ms frame. A 5ms draw sleeps 11ms, while a draw of 16ms or
            // more loops again at once.
            if (end - start < 16) { // more than 60fps
                try {
                    Thread.sleep(16 - (end - start));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void draw() {
        try {
            // Nothing is drawn until a decision exists.
            if (mCurrentDecision == null) {
                return;
            }
            mCanvas = null;
            switch (mState) {
                case RUNNING:
                    // A spin repaints every frame, because the animator moves the angle.
                    mCanvas = mHolder.lockCanvas();
                    drawBg();
                    drawArcContent();
                    break;
                case NONE:
                case STOPPED:
                    // Idle and stopped wheels are static, so a frame is drawn only when asked for.
                    // lockCanvas can return null when the surface is not ready, and each draw
                    // helper then returns early.
                    if (mDrawOnce) {
                        mCanvas = mHolder.lockCanvas();
                        refreshDrawableState();
                        mDrawOnce = false;
                        drawBg();
                        drawArcContent();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCanvas != null) {
                // Only a canvas that was locked is posted, even when drawing threw.
                mHolder.unlockCanvasAndPost(mCanvas);
            }
        }
    }

    /**
     * Draw sectors and content
     */
    private void drawArcContent() {
        if (mCanvas == null) {
            return;
        }
        float sweepAngle = 0;

        // One pass over all repeated sectors, reusing option i % size.
        int probableCount = mCurrentDecision.getOptions().size() * mRepeatCount;
        Option option;
        int optionPos = 0;
        // The start angle of the first sector is the animated value while spinning, mStartAngle
        // when idle, and otherwise the stopped end angle modulo 360.
        float currentDegree =
                mWheelAnimator != null && mWheelAnimator.isRunning() ?
                        (float) mWheelAnimator.getAnimatedValue() :
                        mState == State.NONE ? mStartAngle : mTotalSweepDegrees % 360;
        for (int i = 0; i < probableCount; i++) {
            optionPos = i % mCurrentDecision.getOptions().size();
            option = mCurrentDecision.getOptions().get(optionPos);
            // A sweep is computed once and cached on the option. For weights 1, 1 and 2 with
            // repeat 3, 360/4/3×1 gives 30° and the heavy option gets 60°, filling 360° over 9
            // sectors.
            if (option.getSweepDegrees() <= 0) {
                option.setSweepDegrees(360f / mCurrentDecision.getTotalWeight() /
                        mRepeatCount * option.getWeight());
            }
            sweepAngle = option.getSweepDegrees();
            float degree = currentDegree % 360;
            if (mState == State.STOPPED) {
                // The sector covers the pointer when its start lies in [270 − sweep, 270). A 30°
                // sector starting at 250 spans 250 to 280 and matches.
                if (degree >= 270 - sweepAngle && degree < 270) {
                    mArcPaint.setColor(
                            mColorHighLightPalette[
                                    optionPos % mColorHighLightPalette.length]);
                    if (mListener != null) {
                        mSelectedOption = option;
                        // STOP is sent once per STOPPED frame, and such a frame is drawn once per
                        // mDrawOnce request.
                        mListener.onWheelEvent(Event.STOP, mCurrentDecision);
                    }
                } else {
                    if (option.getEnabled()) {
                        mArcPaint.setColor(mColorDimPalette[
                                optionPos % mColorDimPalette.length]);
                    } else {
                        mArcPaint.setColor(mColorDimDisable);
                    }
                }
            } else {
                if (degree >= 270 - sweepAngle && degree < 270 &&
                        mState == State.RUNNING) {
                    // With repeats the same option objects come round again, so the event fires at
                    // each crossing into a different option.
                    if (mListener != null && mSelectedOption != option) {
                        mSelectedOption = option;
                        mListener.onWheelEvent(Event.RUNNING, mCurrentDecision);
                    }
                }
                if (option.getEnabled()) {
                    mArcPaint.setColor(mColorPalette[optionPos % mColorPalette.length]);
                } else {
                    mArcPaint.setColor(mColorDisable);
                }
            }
            // The fill is drawn first, then the divider stroke on the same wedge; useCenter also
            // strokes the two radii.
            mCanvas.drawArc(mRealRange, currentDegree, sweepAngle, true, mArcPaint);
            mCanvas.drawArc(mRealRange, currentDegree, sweepAngle, true, mDividerPaint);
            // The sector index, not the option position, keys the layout cache, because each
            // repeat has its own angle.
            drawText(i, currentDegree, sweepAngle, option.getTitle());
            currentDegree += sweepAngle;
        }
    }

    /**
     * Draw Text
     *
     * @param index          Sector index
     * @param startFromAngle Start angle
     * @param sweepAngle     Rotating angle
     * @param text           Text content
     */
    private void drawText(int index, float startFromAngle, float sweepAngle, String text) {
        if (mCanvas == null) {
            return;
        }

        // Height available for the text block, taken at the inner gap; with mGapCenter 40px and a
        // 30° sector it is 20px.
        float maxTextLayoutHeight = (float) Math.abs(mGapCenter * Math
                .sin(Math.toRadians(sweepAngle)));
        StaticLayout staticLayout;
        // A cached layout is reused only after the shared width has been computed.
        if (mStaticLayoutArray[index] != null && mTextWidth > 0) {
            staticLayout = mStaticLayoutArray[index];
        } else {
            float textCenterXByCircle = (float) (mCenter + (mRealRadius - mGapBorder) *
                    Math.cos(Math.toRadians((startFromAngle + sweepAngle / 2) % 360)));
            float textCenterYByCircle = (float) (mCenter + (mRealRadius - mGapBorder) *
                    Math.sin(Math.toRadians((startFromAngle + sweepAngle / 2) % 360)));

            // Align right according to split line.
            float textRightXBySplit = (float) (mCenter +
                    (mGapCenter * Math.cos(Math.toRadians((startFromAngle + sweepAngle / 2) % 360))));
            float textRightYBySplit = (float) (mCenter +
                    (mGapCenter * Math.sin(Math.toRadians((startFromAngle + sweepAngle / 2) % 360))));

            // Both points lie on the same bisector, so this distance comes to mRealRadius −
            // mGapBorder − mGapCenter; for example, 372 − 20 − 40 = 312px.
            mTextWidth = (float) Math.sqrt(Math.pow(
                    textRightXBySplit - textCenterXByCircle, 2) +
                    Math.pow(textRightYBySplit - textCenterYByCircle, 2));
            TextPaint textPaint = new TextPaint(mTextPaint);
            textPaint.setTextSize(mTextPaint.getTextSize());
            // ALIGN_OPPOSITE pushes left-to-right text to the far end of the width, toward the
            // rim.
            staticLayout = new StaticLayout(text, 0, text.length(),
                    textPaint, (int) mTextWidth, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0f,
                    false);
            // Shrinks the text by 1dp per pass, never below 1px, until the wrapped block is no
            // taller than maxTextLayoutHeight or the text is 1px.
            while (staticLayout.getHeight() > maxTextLayoutHeight && textPaint.getTextSize() > 1) {
                // Each pass shrinks by one dp, so at density 2 a 40px size goes to 38 and then 36.
                textPaint.setTextSize(Math.max(1, textPaint.getTextSize() -
                        1 * getResources().getDisplayMetrics().density));
                staticLayout = new StaticLayout(text, 0, text.length(),
                        textPaint, (int) mTextWidth, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0f,
                        false);
            }

            mStaticLayoutArray[index] = staticLayout;
        }
        // Angular shift that centres the block across the sector. Height 20 with a 10px layout in
        // a 30° sector gives (10/20)/2×30 = 7.5°.
        float offset = ((maxTextLayoutHeight - staticLayout.getHeight()) /
                maxTextLayoutHeight) / 2 * sweepAngle;
        float startX = (float) (mCenter + (mGapCenter)
                * Math.cos(Math.toRadians((offset + startFromAngle) % 360)));
        float startY = (float) (mCenter + (mGapCenter)
                * Math.sin(Math.toRadians((offset + startFromAngle) % 360)));
        // save and restore keep this sector's translate and rotate from reaching the next sector.
        mCanvas.save();
        mCanvas.translate(startX, startY);
        // Rotating to the bisector lays the text radially outward from the inner gap.
        mCanvas.rotate(startFromAngle + sweepAngle / 2);
        staticLayout.draw(mCanvas);
        mCanvas.restore();
    }

    /**
     * Draw wheel background and border
     */
    private void drawBg() {
        if (mCanvas == null) {
            return;
        }
        mCanvas.drawColor(mWheelBgColor);
        // Circle border
        mCanvas.drawCircle(mCenter, mCenter, mRealRadius, mBorderPaint);
    }

    private ValueAnimator mWheelAnimator;
    /**
     * Created and added only once, together with the animator, so repeated spins do not stack
     * listeners.
     */
    private Animator.AnimatorListener mAnimatorListener;

    /**
     * This Wheel can start only when it has more than one available option.
     */
    public void start() {
        if (mCurrentDecision == null) {
            initDefaultDecision();
        }
        // After a default has been built the decision is not null, so this return only guards.
        if (mCurrentDecision == null) {
            return;
        }
        // In exclude mode, the option picked by the finished spin is disabled before the next
        // spin, so it cannot win again.
        if (mSelectedOption != null && mState == State.STOPPED) {
            if (mCurrentDecision.isExclude()) {
                mSelectedOption.setEnabled(false);
            }
        }
        // With one or no available options the wheel resets instead of spinning.
        if (mCurrentDecision.getAvailableOptionCount() <= 1) {
            reset(false);
            return;
        }
        if (mListener != null) {
            mListener.onWheelEvent(Event.START, mCurrentDecision);
        }
        // The cancel's end callback sets STOPPED briefly; the RUNNING assignment below replaces
        // it.
        if (mWheelAnimator != null && mWheelAnimator.isRunning()) {
            mWheelAnimator.cancel();
        }

        if (mWheelAnimator == null) {
            // Each spin animates from mStartAngle to this target; the target must be chosen before
            // the animator's values are set.
            mTotalSweepDegrees = randomTotalDegrees();
            mWheelAnimator = ValueAnimator.ofFloat(mStartAngle, mTotalSweepDegrees);
            mWheelAnimator.setInterpolator(new DecelerateInterpolator());
            if (mAnimatorListener == null) {
                mAnimatorListener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mState = State.STOPPED;
                        mDrawOnce = true;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                };
            }
            mWheelAnimator.addListener(mAnimatorListener);
        } else {
            mTotalSweepDegrees = randomTotalDegrees();
            mWheelAnimator.setFloatValues(mStartAngle, mTotalSweepDegrees);
        }
        // Fast mode spins for 3 seconds and normal mode for 5 seconds; mPreference must have been
        // set by resume.
        if (mPreference.isFastMode()) {
            mWheelAnimator.setDuration(3000);
        } else {
            mWheelAnimator.setDuration(5000);
        }
        mWheelAnimator.start();
        synchronized (mState) {
            // RUNNING makes the draw thread repaint every frame.
            mState = State.RUNNING;
        }
    }

    public void reset(boolean needToastOnChange) {
        mStartAngle = 0; // Reset start angle to zero, pointing to 3 o'clock.
        // Adjust start angle to make the arc aligning center vertical line.
        adjustSpin();
        mDrawOnce = true;
        if (mWheelAnimator != null) {
            mWheelAnimator.cancel();
        }
        // Set after the cancel, whose end callback had set STOPPED, so that the wheel stays idle.
        mState = State.NONE;
        mCurrentDecision.reset();
        // Only callers passing true get a RESET event.
        if (mListener != null && needToastOnChange) {
            mListener.onWheelEvent(Event.RESET, mCurrentDecision);
        }
    }

    /**
     * Package-private, created in surfaceCreated and released in surfaceDestroyed.
     */
    MediaPlayer mWheelMediaPlayer;
    MediaPlayer mSuccessMediaPlayer;

    /**
     * The success clip plays when true and the tick clip when false; any exception from sound or
     * vibration is logged and swallowed, so a failed cue never reaches the caller.
     */
    public void playVibrateAndSound(boolean success) {
        try {
            if (mPreference.isSoundFeedback()) {
                if (success) {
                    mSuccessMediaPlayer.start();
                } else {
                    mWheelMediaPlayer.start();
                }
            }
            if (mPreference.isHapticFeedback()) {
                // Start vibrator for 1ms
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(1, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when playing sound or vibrating. " + (e == null ? "null" : e.getMessage()));
        }
    }

    /**
     * Assigned only in resume, from the WheelPreference singleton.
     */
    private WheelPreference mPreference;

    /**
     * KITKAT is required because Animator.pause and isPaused were added at API 19.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void pause() {
        // The draw loop ends after its current frame; the thread is joined later, in resume or
        // surfaceDestroyed.
        mIsRunning = false;
        if (mWheelAnimator != null && mWheelAnimator.isRunning()) {
            // Pausing keeps the spin's position, so resume continues it.
            mWheelAnimator.pause();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean isPaused() {
        return mWheelAnimator != null && mWheelAnimator.isPaused();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void resume() {
        updateDecisionIfNeeded();
        // Preferences are reloaded on each resume, so spin speed and feedback settings follow
        // changes.
        mPreference = WheelPreference.getInstance().updatePreference(getContext());
        // pause() ended the draw loop; while the surface is still there, it starts again.
        if (mThread != null && !mIsRunning) {
            try {
                // The old thread must have exited before a new one starts, so that only one thread
                // draws.
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mIsRunning = true;
            mThread = new Thread(this);
            mThread.setName("WheelSurfaceView_Thread");
            mThread.start();
        }
        if (mWheelAnimator != null && isPaused()) {
            mWheelAnimator.resume();
            mIsRunning = true;
        }
        // Repaints an idle or stopped wheel once after resuming.
        mDrawOnce = true;
    }

    /**
     * Shift the start angle so that the arc covering 270 degrees is centred on it.
     */
    private void adjustSpin() {
        if (mCurrentDecision == null || mCurrentDecision.getOptions() == null ||
                mCurrentDecision.getOptions().size() <= 0) {
            return;
        }
        // Running start angle of the sector being tested, starting from zero.
        float sweepDegree = 0;
        float sweepAngle = 0;
        int probableCount = mCurrentDecision.getOptions().size() * mRepeatCount;
        int optionPos = 0;
        Option option;
        for (int i = 0; i < probableCount; i++) {
            optionPos = i % mCurrentDecision.getOptions().size();
            option = mCurrentDecision.getOptions().get(optionPos);
            if (option.getSweepDegrees() <= 0) {
                option.setSweepDegrees(360f / mCurrentDecision.getTotalWeight() /
                        mRepeatCount * option.getWeight());
            }
            sweepAngle = option.getSweepDegrees();
            // Finds the sector over 270 at start angle zero and shifts mStartAngle so that the
            // sector's middle lands on 270. With 12 sectors of 30°, the sector at 240 has its
            // middle at 255, so mStartAngle becomes +15.
            if (sweepDegree >= 270 - sweepAngle && sweepDegree < 270) {
                float degrees = sweepDegree + sweepAngle / 2;
                if (degrees >= 270) {
                    mStartAngle -= (degrees - 270);
                } else {
                    mStartAngle += (270 - degrees);
                }
                return;
            }
            sweepDegree += sweepAngle;
        }
    }

    /**
     * Picks a random end angle at least five turns past mStartAngle, retrying while the sector
     * that would land under the pointer is disabled.
     */
    private synchronized float randomTotalDegrees() {
        int minRotateCircles = 5;
        float basicDegrees = mStartAngle;
        // With mStartAngle 15 this gives a value from 1815 to 2174.
        float desDegrees = basicDegrees + 360 * minRotateCircles +
                mRandom.nextInt(360);
        do {
            mDegreesCalculated = false;
            int probableCount = mCurrentDecision.getOptions().size() * mRepeatCount;
            // The angle tested is the animator's value while it runs, mStartAngle in NONE, and
            // otherwise the candidate desDegrees.
            float currentDegree =
                    mWheelAnimator != null && mWheelAnimator.isRunning() ?
                            (float) mWheelAnimator.getAnimatedValue() :
                            mState == State.NONE ? mStartAngle : desDegrees;
            currentDegree = currentDegree % 360;

            Option option;
            int optionPos = 0;
            float sweepAngle = 0;
            for (int i = 0; i < probableCount; i++) {
                optionPos = i % mCurrentDecision.getOptions().size();
                option = mCurrentDecision.getOptions().get(optionPos);
                if (option.getSweepDegrees() <= 0) {
                    option.setSweepDegrees(360f / mCurrentDecision.getTotalWeight() /
                            mRepeatCount * option.getWeight());
                }
                sweepAngle = option.getSweepDegrees();
                float degree = currentDegree % 360;
                if (degree >= 270 - sweepAngle && degree < 270) {
                    // Marks that this pass found the pointer sector, so a disabled hit repeats the
                    // outer loop.
                    mDegreesCalculated = true;
                    if (option.getEnabled()) {
                        return desDegrees;
                    } else {
                        // The landing option is disabled, spin further and try again.
                        desDegrees = basicDegrees + 360 * (minRotateCircles * 2) +
                                mRandom.nextInt(360);
                        // Leaves the sector walk; the do-while then tests the new candidate.
                        break;
                    }
                }
                currentDegree += sweepAngle;
            }
        } while (mDegreesCalculated);
        // Reached when a pass found no sector under the pointer, in which case the last candidate
        // is used.
        return desDegrees;
    }
}
