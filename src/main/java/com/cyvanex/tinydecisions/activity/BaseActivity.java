/*
 * Shared base for the app's screens: each one gets immersive mode, a fixed portrait orientation
 * and a context wrapped by LocaleUtils. It records the persisted locale at creation so that
 * onResume can recreate the screen when that setting has changed in the meantime.
 */
package com.cyvanex.tinydecisions.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.util.LocaleUtils;
import com.cyvanex.tinydecisions.util.SystemUiUtils;

public abstract class BaseActivity extends AppCompatActivity {
    private int mCurrentLocale = R.string.setting_auto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUiUtils.enableImmersive(this, true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mCurrentLocale = LocaleUtils.getPersistedLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtils.onAttach(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A locale changed on another screen only takes effect here after recreate, because
        // attachBaseContext runs again only for a new instance.
        if (mCurrentLocale != LocaleUtils.getPersistedLocale(this)) {
            recreate();
        }
    }
}
