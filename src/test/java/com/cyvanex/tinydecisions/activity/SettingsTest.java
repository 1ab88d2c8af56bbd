/*
 * Tests that settings take effect on the screens built afterwards: a sound switch the wheel reads
 * on resume, and a language choice that changes the wheel title and the template language.
 * openSettings(), clickPreference() and chooseLanguage() are static so TemplateTest can reuse
 * them. chooseLanguage() walks the whole round trip. It clicks the language preference and takes
 * the intent the settings screen started for a result. It builds LanguageActivity from that intent
 * and clicks the chosen row. Finally it feeds the chooser's result code and intent back to the
 * settings screen and resumes it.
 */
package com.cyvanex.tinydecisions.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.host.Host;
import com.cyvanex.tinydecisions.persistence.AppRepository;
import com.cyvanex.tinydecisions.persistence.db.AppDatabase;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.pref.WheelPreference;
import com.cyvanex.tinydecisions.util.Constants;
import com.cyvanex.tinydecisions.util.LocaleUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.startDevice();
        Host.openDatabase();
    }

    /** Opens the settings from the wheel's settings icon. */
    static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        main.findViewById(R.id.iv_decision_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    static void clickPreference(SettingsActivity settings, String key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fl_decision_settings);
        RecyclerView list = fragment.getListView();
        // The preference list's adapter maps a preference key to its adapter position, so rows are
        // found by key rather than by place.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        // The row must already be laid out, because findViewHolderForAdapterPosition gives null
        // otherwise.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Chooses a language in LanguageActivity as the settings screen starts it, and goes back. */
    static void chooseLanguage(ActivityController<SettingsActivity> settings, int language) {
        clickPreference(settings.get(), Constants.KEY_PREF_LANGUAGE);
        ShadowActivity.IntentForResult request = shadowOf(settings.get()).getNextStartedActivityForResult();
        // The chooser is opened with the persisted language as its current selection.
        assertEquals(LocaleUtils.getPersistedLocale(settings.get()),
                request.intent.getIntExtra(LanguageActivity.SELECTED_LANGUAGE, 0));

        LanguageActivity chooser = Robolectric.buildActivity(LanguageActivity.class, request.intent).setup().get();
        RecyclerView languages = chooser.findViewById(R.id.rv_decision_language);
        int position = 0;
        // A language's adapter position is taken to be its index in LANGUAGE. A resource id not in
        // the enum runs past its end and throws ArrayIndexOutOfBoundsException.
        while (LanguageActivity.LANGUAGE.values()[position].getStringResId() != language) {
            position++;
        }
        // Scrolled and idled so the row's view holder exists before it is clicked.
        languages.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        languages.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(settings.get()).receiveResult(request.intent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        // Resumed after the result is delivered, as on returning from the chooser.
        settings.resume();
    }

    @Test
    public void aSwitchTurnedOffIsWhatTheWheelReadsOnResume() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Sound feedback starts on, so one click on its switch turns it off.
        assertTrue(WheelPreference.getInstance().isSoundFeedback());
        ActivityController<SettingsActivity> settings = openSettings(main.get());
        // The wheel stays stopped while settings are open and is restarted after they close, so
        // the change is seen on resume.
        main.pause().stop();
        clickPreference(settings.get(), WheelPreference.KEY_PREF_SOUND_FEEDBACK);
        settings.pause().stop().destroy();
        main.restart().start().resume();
        assertFalse(WheelPreference.getInstance().isSoundFeedback());
        // Only the clicked switch changes, so haptic feedback stays on.
        assertTrue(WheelPreference.getInstance().isHapticFeedback());
    }

    @Test
    public void aChosenLanguageIsKeptAndShownByTheScreensBuiltAfterwards() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SettingsActivity> settings = openSettings(main.get());
        chooseLanguage(settings, R.string.language_german);

        assertEquals(R.string.language_german, LocaleUtils.getPersistedLocale(context));
        final MainActivity wheel = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A wheel screen built after the choice shows its title in German.
        Host.idleUntil(() -> "Was essen wir?".equals(((TextView) wheel.findViewById(R.id.tv_decision_title)).getText().toString()));
    }

    @Test
    public void theTemplateLanguageFollowsTheChoice() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        chooseLanguage(openSettings(main.get()), R.string.language_french);
        AppRepository repository = AppRepository.getInstance(AppDatabase.getDatabase(context));
        // Every template fetched after choosing French carries the language code fr.
        List<Decision> templates = Host.valueOf(repository.fetchTemplates());
        assertFalse(templates.isEmpty());
        for (Decision template : templates) {
            assertEquals("fr", template.getLanguage());
        }
    }
}
