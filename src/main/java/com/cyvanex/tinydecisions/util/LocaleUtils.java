/*
 * Reads and writes the language id in the default SharedPreferences and builds contexts whose
 * resources follow it; onAttach maps the stored id to a Locale through
 * LANGUAGE.localeForStringResId.
 */
package com.cyvanex.tinydecisions.util;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.preference.PreferenceManager;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.activity.LanguageActivity;

/**
 * The app's language: the string id of a {@link LanguageActivity.LANGUAGE}, kept under
 * {@link Constants#KEY_PREF_LANGUAGE}.
 */
public class LocaleUtils {

    /**
     * Gives a context whose resources use the persisted language.
     */
    public static Context onAttach(Context context) {
        // Copied so the given context's own configuration stays as it was.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(LanguageActivity.LANGUAGE.localeForStringResId(getPersistedLocale(context)));
        return context.createConfigurationContext(configuration);
    }

    public static int getPersistedLocale(Context context) {
        // With nothing stored, this returns the automatic setting's id.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(Constants.KEY_PREF_LANGUAGE, R.string.setting_auto);
    }

    public static void setLocale(Context context, int language) {
        // apply() changes the in-memory value at once, so a getPersistedLocale call right after
        // already sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(Constants.KEY_PREF_LANGUAGE, language).apply();
    }
}
