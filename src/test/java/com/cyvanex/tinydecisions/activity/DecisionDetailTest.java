/*
 * Drives the decision editor under Robolectric through its visible rows and checks what reaches
 * the database, the toasts and the intents it starts. Each test opens the editor either blank,
 * through the template picker's Create row, or on a decision stored beforehand. It then edits the
 * editor through shared helpers: row() binds a position, ask() and addOption() type, and saved()
 * and optionsOf() read the tables back. The editor's list always ends with the pending option row,
 * the Add row, the Import row and the exclude row, so the helpers count those positions from the
 * end. Results written to storage are awaited with Host.idleUntil rather than read right after the
 * click.
 */
package com.cyvanex.tinydecisions.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.host.Host;
import com.cyvanex.tinydecisions.persistence.db.AppDatabase;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.persistence.db.Option;
import com.cyvanex.tinydecisions.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DecisionDetailTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppDatabase db;
    /**
     * The editor under test. create() and openSaved() set it, and every row helper reads from it,
     * so one of them must run first in each test.
     */
    private DecisionDetailActivity editor;

    @Before
    public void setUp() throws Exception {
        // The device is started before the database is opened, the same order every test class
        // here keeps.
        Host.startDevice();
        db = Host.openDatabase();
    }

    /** Opens a blank editor through the picker's Create row. */
    private DecisionDetailActivity create() throws Exception {
        final DecisionTemplateActivity picker = Robolectric.buildActivity(DecisionTemplateActivity.class).setup().get();
        final RecyclerView rows = picker.findViewById(R.id.rv_decision_template);
        // Row 1 is the Create row, so the picker must have laid out at least two rows before it
        // can be clicked.
        Host.idleUntil(() -> rows.getChildCount() > 1);
        rows.getChildAt(1).performClick();
        // The click only records the intent in the picker's shadow, so the editor is built from
        // that intent by hand.
        editor = Robolectric.buildActivity(DecisionDetailActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        // Lets work posted during setup run, so the rows are bound before the tests read them.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** Opens the editor on a saved decision, as the list's info icon does. */
    private void openSaved(String question) throws Exception {
        long id = Host.store(Host.decision(question, "Tea", "Coffee"));
        editor = Robolectric.buildActivity(DecisionDetailActivity.class,
                new Intent(context, DecisionDetailActivity.class).putExtra(Constants.EXTRA_DECISION_ID, id)).setup().get();
        // A saved decision with two options shows seven rows: question, Tea, Coffee, then the
        // pending, Add, Import and exclude rows. Waiting for that count means its options have
        // loaded.
        Host.idleUntil(() -> count() == 7);
    }

    private View row(int position) {
        RecyclerView fields = editor.findViewById(R.id.rv_decision_detail);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the list is scrolled there and the looper idled first.
        fields.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return fields.findViewHolderForAdapterPosition(position).itemView;
    }

    private int count() {
        return ((RecyclerView) editor.findViewById(R.id.rv_decision_detail)).getAdapter().getItemCount();
    }

    private void ask(String question) {
        ((EditText) row(0).findViewById(R.id.et_decision_question_name)).setText(question);
    }

    /** Types into the pending row (above the Add, Import and exclude rows) and presses Done. */
    private void addOption(String title) {
        // Counting from the end, count()-1 is exclude, -2 Import, -3 Add and -4 the pending row.
        // In a blank editor of five rows, that is position 1.
        EditText name = row(count() - 4).findViewById(R.id.et_decision_option_name);
        name.setText(title);
        // Done commits the pending row as an option and a new pending row takes its place, so each
        // call adds exactly one option.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start and count of each insertion that the editor's adapter reports from now on. */
    private List<Integer> insertions() {
        final List<Integer> inserted = new ArrayList<>();
        ((RecyclerView) editor.findViewById(R.id.rv_decision_detail)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        // Each insertion is stored as a start and count pair, so one row inserted
                        // at position 1 reads as [1, 1].
                        inserted.add(positionStart);
                        inserted.add(itemCount);
                    }
                });
        return inserted;
    }

    private List<Decision> saved() throws Exception {
        return Host.valueOf(db.decisionModel().loadAllDecisions());
    }

    private List<String> optionsOf(Decision decision) throws Exception {
        List<String> titles = new ArrayList<>();
        for (Option option : Host.valueOf(db.optionModel().loadOptionsForDecision(decision.getId()))) {
            titles.add(option.getTitle());
        }
        return titles;
    }

    @Test
    public void savesANewDecisionWithItsOptions() throws Exception {
        create();
        ask("Drink?");
        addOption("Tea");
        addOption("Coffee");
        // The summary counts the committed options only, not the pending row.
        assertEquals("2 options", ((TextView) editor.findViewById(R.id.tv_decision_detail_summary)).getText().toString());
        ((android.widget.Switch) row(count() - 1).findViewById(R.id.sw_decision_item_exclude)).setChecked(true);
        editor.findViewById(R.id.iv_decision_done).performClick();

        Host.idleUntil(() -> saved().size() == 1);
        Decision decision = saved().get(0);
        assertEquals("Drink?", decision.getQuestionName());
        assertTrue(decision.isExclude());
        // Options come back in the order they were added.
        assertEquals(Arrays.asList("Tea", "Coffee"), optionsOf(decision));
        // No interstitial is ever loaded: the list follows at once.
        assertEquals(DecisionListActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savingTheEditsOfASavedDecisionReplacesIt() throws Exception {
        openSaved("Drink?");
        ask("Hot drink?");
        addOption("Cocoa");
        editor.findViewById(R.id.iv_decision_done).performClick();

        // The edits replace the decision: it is deleted, then stored again.
        Host.idleUntil(() -> {
            List<Decision> decisions = saved();
            return decisions.size() == 1 && "Hot drink?".equals(decisions.get(0).getQuestionName());
        });
        // Exactly one decision remains, so the old one was not kept beside the edited one.
        assertEquals(1, saved().size());
        // The two stored options are kept and the newly added one follows them.
        assertEquals(Arrays.asList("Tea", "Coffee", "Cocoa"), optionsOf(saved().get(0)));
    }

    @Test
    public void theAddRowOpensAPendingRowAboveItself() throws Exception {
        create();
        // Deleting the pending row of a blank editor leaves four rows: question, Add, Import and
        // exclude.
        row(1).findViewById(R.id.iv_decision_item_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, count());

        List<Integer> inserted = insertions();
        // Row 1 is now the Add row. Clicking it inserts one pending row at 1, which pushes Add
        // down to 2.
        row(1).performClick();
        assertEquals(Arrays.asList(1, 1), inserted);
        assertEquals(5, count());
        assertEquals(context.getString(R.string.decision_add_option),
                ((TextView) row(2).findViewById(R.id.tv_decision_detail_operation)).getText().toString());
    }

    @Test
    public void anIncompleteDecisionIsNotSaved() throws Exception {
        create();
        addOption("Tea");
        addOption("Coffee");
        // No question was typed, so saving is refused with a toast and focus moves to the question
        // field.
        editor.findViewById(R.id.iv_decision_done).performClick();
        assertEquals(context.getString(R.string.decision_question_required), ShadowToast.getTextOfLatestToast());
        assertTrue(row(0).findViewById(R.id.et_decision_question_name).hasFocus());

        // A second blank editor replaces the one in the field for the next case.
        create();
        ask("Drink?");
        addOption("Tea");
        int rows = count();
        // One option is short of the two needed. The refusal must leave the open pending row in
        // place.
        editor.findViewById(R.id.iv_decision_done).performClick();
        assertEquals(context.getString(R.string.decision_2options_required), ShadowToast.getTextOfLatestToast());
        assertEquals("a pending option row is open", rows, count());
        // Gives any stray write time to land before checking that nothing was stored.
        Thread.sleep(300);
        assertEquals(0, saved().size());
    }

    @Test
    public void copyStoresASecondDecisionWithTheSuffix() throws Exception {
        openSaved("Tip 10%?");
        // The '%' in the question must come through unchanged into the copied name.
        editor.findViewById(R.id.iv_decision_copy).performClick();

        Host.idleUntil(() -> saved().size() == 2);
        // The copy is read as the second of the two stored decisions.
        Decision copy = saved().get(1);
        assertEquals("Tip 10%? (copy)", copy.getQuestionName());
        assertEquals(Arrays.asList("Tea", "Coffee"), optionsOf(copy));
    }

    @Test
    public void shareSendsTheDecisionAsText() throws Exception {
        create();
        ask("Drink?");
        addOption("Tea");
        addOption("Coffee");
        editor.findViewById(R.id.iv_decision_export).performClick();

        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the app link, then the question after '#', then one option per line,
        // with every line ended by a newline.
        assertEquals(Constants.APP_LINK + "\n#Drink?\nTea\nCoffee\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void importAddsAnOptionForEachLineOfTheClipboard() throws Exception {
        create();
        ask("Drink?");
        // count()-2 is the Import row. Before the test puts anything on the clipboard, clicking it
        // shows a note instead of importing.
        row(count() - 2).performClick();
        assertEquals(context.getString(R.string.decision_import_note), ShadowToast.getTextOfLatestToast());

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clipboard of blank lines only yields no option and the nothing-to-import toast.
        clipboard.setPrimaryClip(ClipData.newPlainText("options", "\n\n"));
        row(count() - 2).performClick();
        Host.idleUntil(() -> context.getString(R.string.decision_nothing_to_import).equals(ShadowToast.getTextOfLatestToast()));

        // Four lines with one blank line among them give three options, so the toast's %d is
        // filled with 3.
        clipboard.setPrimaryClip(ClipData.newPlainText("options", "Tea\n\nCoffee\nJuice\n"));
        List<Integer> inserted = insertions();
        row(count() - 2).performClick();
        Host.idleUntil(() -> context.getString(R.string.decision_import_option_successfully).replace("%d", "3")
                .equals(ShadowToast.getTextOfLatestToast()));
        // The rows are reported where they stand: after the question, as options 1 to 3.
        assertEquals(Arrays.asList(1, 3), inserted);
        // Saving keeps the imported options in clipboard order.
        editor.findViewById(R.id.iv_decision_done).performClick();
        Host.idleUntil(() -> saved().size() == 1);
        assertEquals(Arrays.asList("Tea", "Coffee", "Juice"), optionsOf(saved().get(0)));
    }
}
