package com.cyvanex.tinydecisions;

import android.app.Application;
import android.content.Context;

import com.cyvanex.tinydecisions.util.Constants;

/**
 * Keeps whether the weights extra has been bought, as the store last confirmed it.
 */
public class DecisionApplication extends Application {

    public boolean isPurchased() {
        return getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE)
                .getBoolean(Constants.SP_KEY_PURCHASE, false);
    }

    public void setPurchase(boolean purchase) {
        getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.SP_KEY_PURCHASE, purchase).apply();
    }
}
