/*
 * Hosts the preference screen: the activity gives a back button and a container, and an inner
 * fragment fills that container from the preferences XML. The language entry is not edited in
 * place. A click starts the language picker for a result, and the returned id goes back to the
 * entry, whose change listener is the repository.
 */
package com.cyvanex.tinydecisions.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.persistence.AppRepository;
import com.cyvanex.tinydecisions.persistence.db.AppDatabase;
import com.cyvanex.tinydecisions.pref.DecisionLanguagePreference;
import com.cyvanex.tinydecisions.util.Constants;

/**
 * Switches read by WheelPreference, and the language entry.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.iv_decision_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // On recreation the fragment manager restores the fragment it had; replacing it again
        // would drop that instance and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_decision_settings, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Pairs the picker's result with its request in onActivityResult.
         */
        private static final int REQUEST_LANGUAGE = 1;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // The repository follows the language, so the template list does too.
            findPreference(Constants.KEY_PREF_LANGUAGE).setOnPreferenceChangeListener(
                    AppRepository.getInstance(AppDatabase.getDatabase(getContext())));
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Only the language entry is intercepted; the switches and any other entries keep the
            // default handling.
            if (preference instanceof DecisionLanguagePreference) {
                startActivityForResult(((DecisionLanguagePreference) preference).getLanguageIntent(), REQUEST_LANGUAGE);
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled picker or missing data leaves the language as it was; a result without
            // the extra falls back to the automatic setting.
            if (requestCode == REQUEST_LANGUAGE && resultCode == Activity.RESULT_OK && data != null) {
                // The screen is rebuilt in the new language as it resumes (BaseActivity).
                ((DecisionLanguagePreference) findPreference(Constants.KEY_PREF_LANGUAGE)).setLanguage(
                        data.getIntExtra(LanguageActivity.SELECTED_LANGUAGE, R.string.setting_auto));
            }
        }
    }
}
