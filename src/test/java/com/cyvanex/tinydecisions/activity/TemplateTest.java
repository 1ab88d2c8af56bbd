/*
 * Checks the template picker reached from the list's add icon. Its rows follow the device locale,
 * the language chosen in settings, or the one persisted before a restart, and saving a template
 * through the editor stores an ordinary decision. rows() waits until more than three rows are laid
 * out and reads each child as a TextView, in screen order. followsTheLanguageChosenInTheSettings
 * reuses SettingsTest's static helpers to make the choice.
 */
package com.cyvanex.tinydecisions.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.host.Host;
import com.cyvanex.tinydecisions.persistence.db.AppDatabase;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.util.LocaleUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
    /**
     * The row texts expected in German, in the order rows() returns them. The English test lists
     * the same rows in English.
     */
    private static final List<String> GERMAN = Arrays.asList("Eigene", "Neu anlegen", "Vorlagen",
            "Was essen wir?", "Was machen wir am Wochenende?", "Wer spült ab?", "Ja oder nein?");
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        Host.startDevice();
        db = Host.openDatabase();
    }

    /** Opens the picker from the list's add icon. */
    private DecisionTemplateActivity openPicker() {
        DecisionListActivity list = Robolectric.buildActivity(DecisionListActivity.class).setup().get();
        list.findViewById(R.id.iv_decision_add).performClick();
        return Robolectric.buildActivity(DecisionTemplateActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static List<String> rows(DecisionTemplateActivity picker) throws Exception {
        final RecyclerView rows = picker.findViewById(R.id.rv_decision_template);
        // Only children that are laid out are read, so the result covers the rows on screen.
        Host.idleUntil(() -> rows.getChildCount() > 3);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void listsTheTemplatesOfTheCurrentLocale() throws Exception {
        // The expected English texts hold only while the default locale is US.
        assertEquals(Locale.US, Locale.getDefault());
        assertEquals(Arrays.asList("Custom", "Create", "Templates", "What shall we eat?",
                "What shall we do this weekend?", "Who does the dishes?", "Yes or no?"), rows(openPicker()));
    }

    @Test
    public void followsTheLanguageChosenInTheSettings() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsTest.chooseLanguage(SettingsTest.openSettings(main.get()), R.string.language_german);
        assertEquals(GERMAN, rows(openPicker()));
    }

    @Test
    public void keepsThePersistedLanguageAfterANewStart() throws Exception {
        // The language is persisted first, so the new device start must load it rather than the
        // default.
        LocaleUtils.setLocale(RuntimeEnvironment.getApplication(), R.string.language_german);
        Host.startDevice();
        assertEquals(GERMAN, rows(openPicker()));
    }

    @Test
    public void aSavedTemplateAddsADecisionAndStaysATemplate() throws Exception {
        DecisionTemplateActivity picker = openPicker();
        rows(picker);
        RecyclerView list = picker.findViewById(R.id.rv_decision_template);
        // Child 4 is the second template, What shall we do this weekend?, after Custom, Create,
        // Templates and What shall we eat?.
        list.getChildAt(4).performClick();
        Intent open = shadowOf(picker).getNextStartedActivity();
        final DecisionDetailActivity editor = Robolectric.buildActivity(DecisionDetailActivity.class, open).setup().get();
        final RecyclerView fields = editor.findViewById(R.id.rv_decision_detail);
        // The question field is filled once the template has loaded into the editor.
        Host.idleUntil(() -> fields.getChildCount() > 2 && "What shall we do this weekend?".equals(
                ((TextView) fields.getChildAt(0).findViewById(R.id.et_decision_question_name)).getText().toString()));
        editor.findViewById(R.id.iv_decision_done).performClick();

        Host.idleUntil(() -> Host.valueOf(db.decisionModel().loadAllDecisions()).size() == 1);
        Decision saved = Host.valueOf(db.decisionModel().loadAllDecisions()).get(0);
        assertEquals("What shall we do this weekend?", saved.getQuestionName());
        // The saved decision is not a template, and it holds the template's four options.
        assertFalse(saved.isTemplate());
        assertEquals(4, Host.valueOf(db.optionModel().loadOptionsForDecision(saved.getId())).size());
        // The en_US templates still number four, so saving added a decision beside them and left
        // them as they were.
        assertEquals(4, Host.valueOf(db.decisionModel().loadTemplateDecision("en_US")).size());
        assertEquals(DecisionListActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }
}
