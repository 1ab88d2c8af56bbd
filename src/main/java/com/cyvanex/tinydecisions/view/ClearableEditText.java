/*
 * EditText that shows a clear icon at its right end while it has focus and holds text. Tapping the
 * icon clears both the text and any error. The view registers itself as its own touch, focus and
 * text listener through super. It overrides the public setters so that outside listeners are only
 * stored and are called after its own handling. The drawable's own visible flag records whether
 * the icon shows, and onTouch reads that flag to decide whether a touch hits the icon.
 */
package com.cyvanex.tinydecisions.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyvanex.tinydecisions.R;

public class ClearableEditText extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {
    private Drawable mClearTextIcon;

    private View.OnFocusChangeListener mOnFocusChangeListener;
    private View.OnTouchListener mOnTouchListener;

    public ClearableEditText(Context context) {
        super(context);
        init(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        // The listener is stored instead of passed to super, so the internal focus handling is
        // never replaced. It is called from onFocusChange.
        this.mOnFocusChangeListener = l;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        this.mOnTouchListener = l;
    }

    private void init(Context context) {
        Drawable tempDrawable = ContextCompat.getDrawable(context, R.drawable.ic_clear);
        tempDrawable = DrawableCompat.wrap(tempDrawable);
        // The icon is tinted once, with the hint colour current at construction. A later hint
        // colour change does not retint it.
        DrawableCompat.setTint(tempDrawable, getCurrentHintTextColor());
        mClearTextIcon = tempDrawable;

        // setCompoundDrawables uses the drawable's existing bounds, so they must be set before
        // use. The size is 72 raw pixels, not scaled for density.
        mClearTextIcon.setBounds(0, 0, 72, 72);
        setClearIconVisible(false);
        // Must go through super, because this class's override would only store the listener and
        // never install it.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // On gaining focus the icon shows only for non-empty text. Losing focus always hides
            // it.
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }

        if (mOnFocusChangeListener != null) {
            mOnFocusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();

        // The hit zone is the strip left of the right padding, as wide as the icon. With width
        // 600, paddingRight 24 and icon width 72, any x above 504 counts as a hit.
        if (mClearTextIcon != null && mClearTextIcon.isVisible() &&
                x > getWidth() - getPaddingRight() - mClearTextIcon.getBounds().width()) {

            // Every event in the zone is consumed, so the DOWN event is taken and the UP event
            // arrives here. Text is cleared only on UP.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setError(null);
                // Clearing fires onTextChanged, which hides the icon because the text is now
                // empty.
                setText("");
            }
            return true;

        }
        // Outside the icon the touch goes to the outside listener. With no listener this returns
        // false, so normal EditText touch handling continues.
        return mOnTouchListener != null && mOnTouchListener.onTouch(v, event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text changes while unfocused, such as setText from code, do not show the icon, which
        // matches the rule in onFocusChange.
        if (isFocused()) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void setClearIconVisible(boolean visible) {
        if (mClearTextIcon != null) {
            // onTouch reads this visible flag, so it must stay in step with whether the icon is
            // actually attached.
            mClearTextIcon.setVisible(visible, false);

            final Drawable[] compoundDrawables = getCompoundDrawables();
            // Drawables are indexed left, top, right, bottom, so only the right slot changes and
            // the other three are kept.
            setCompoundDrawables(
                    compoundDrawables[0],
                    compoundDrawables[1],
                    visible ? mClearTextIcon : null,
                    compoundDrawables[3]);
        }
    }

}
