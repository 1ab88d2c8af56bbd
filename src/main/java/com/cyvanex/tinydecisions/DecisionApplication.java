/*
 * At process start the saved language is pushed into the repository's preference-change handler;
 * after that the class only reads and writes one purchase flag. Both accessors use the same
 * private file and key from Constants, so the value setPurchase writes is what isPurchased reads,
 * and with nothing written the flag reads false.
 */
package com.cyvanex.tinydecisions;

import android.app.Application;
import android.content.Context;

import com.cyvanex.tinydecisions.persistence.AppRepository;
import com.cyvanex.tinydecisions.persistence.db.AppDatabase;
import com.cyvanex.tinydecisions.pref.DecisionLanguagePreference;
import com.cyvanex.tinydecisions.util.Constants;
import com.cyvanex.tinydecisions.util.LocaleUtils;

/**
 * Keeps whether the weights extra has been bought, as the store last confirmed it.
 */
public class DecisionApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The templates follow the persisted language from the start, not only once it is changed.
        AppRepository.getInstance(AppDatabase.getDatabase(this)).onPreferenceChange(
                new DecisionLanguagePreference(this, null), LocaleUtils.getPersistedLocale(this));
    }

    public boolean isPurchased() {
        return getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE)
                .getBoolean(Constants.SP_KEY_PURCHASE, false);
    }

    /**
     * apply() saves in the background, but the in-memory value changes at once, so an isPurchased
     * call right after already sees it.
     */
    public void setPurchase(boolean purchase) {
        getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.SP_KEY_PURCHASE, purchase).apply();
    }
}
