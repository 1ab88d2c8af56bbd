/*
 * Keeps no value of its own: the language lives in LocaleUtils' preferences, which the constructor
 * and getLanguageIntent read and setLanguage writes.
 */
package com.cyvanex.tinydecisions.pref;

import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.cyvanex.tinydecisions.activity.LanguageActivity;
import com.cyvanex.tinydecisions.util.LocaleUtils;

/**
 * The language entry of the settings. It shows the current language; the settings screen opens
 * {@link #getLanguageIntent()} for a result and hands the choice to {@link #setLanguage(int)}.
 */
public class DecisionLanguagePreference extends Preference {

    public DecisionLanguagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setSummary(int) takes a string resource id, so the stored language id shows as that
        // language's name.
        setSummary(LocaleUtils.getPersistedLocale(context));
    }

    public Intent getLanguageIntent() {
        // The picker gets the current id under the same extra it uses to return the choice.
        return new Intent(getContext(), LanguageActivity.class)
                .putExtra(LanguageActivity.SELECTED_LANGUAGE, LocaleUtils.getPersistedLocale(getContext()));
    }

    /**
     * Persists the chosen language (a LANGUAGE string id) once the change listener accepts it.
     */
    public void setLanguage(int language) {
        // A listener that returns false cancels the change: nothing is saved and the summary stays
        // as it was.
        if (callChangeListener(language)) {
            LocaleUtils.setLocale(getContext(), language);
            setSummary(language);
        }
    }
}
