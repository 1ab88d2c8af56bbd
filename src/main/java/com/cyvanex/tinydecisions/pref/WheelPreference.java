/*
 * Process-wide cache of the wheel's three switch values, so readers need no Context. The fields
 * keep their defaults until updatePreference reads the default SharedPreferences, and they change
 * only on that call. A caller therefore refreshes first to see a switch the user just changed.
 */
package com.cyvanex.tinydecisions.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * The wheel's settings, as the settings screen's switches stored them.
 */
public class WheelPreference {
    /**
     * Keys of the switches' values in the default SharedPreferences.
     */
    public static final String KEY_PREF_FAST_MODE = "KEY_PREF_FAST_MODE";
    public static final String KEY_PREF_SOUND_FEEDBACK = "KEY_PREF_SOUND_FEEDBACK";
    public static final String KEY_PREF_HAPTIC_FEEDBACK = "KEY_PREF_HAPTIC_FEEDBACK";

    /**
     * Created eagerly; every caller shares this one instance and its fields.
     */
    private static final WheelPreference sInstance = new WheelPreference();

    private boolean mFastMode = false;
    private boolean mSoundFeedback = true;
    private boolean mHapticFeedback = true;

    public static WheelPreference getInstance() {
        return sInstance;
    }

    /**
     * Reads the switches again; the defaults match those of the settings screen.
     */
    public WheelPreference updatePreference(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mFastMode = preferences.getBoolean(KEY_PREF_FAST_MODE, false);
        mSoundFeedback = preferences.getBoolean(KEY_PREF_SOUND_FEEDBACK, true);
        mHapticFeedback = preferences.getBoolean(KEY_PREF_HAPTIC_FEEDBACK, true);
        // Returns this so a caller can refresh and read in one chain.
        return this;
    }

    public boolean isFastMode() {
        return mFastMode;
    }

    public boolean isSoundFeedback() {
        return mSoundFeedback;
    }

    public boolean isHapticFeedback() {
        return mHapticFeedback;
    }
}
