/*
 * Covers the paid option weights. An unpaid editor's weight field acts as a button to the purchase
 * screen, a restored purchase unlocks it, and a typed weight is saved with its option. setUp keeps
 * the UnpaidBillingService that Host.startDevice returns, so a test can make the store own the
 * app's SKU. openPurchaseFromWeight() builds a blank editor, clicks the pending row's weight
 * field, builds the purchase screen from the intent started, and waits until its mService is set.
 * The editor stays in a field so a test can pause and resume it after the purchase screen closes.
 */
package com.cyvanex.tinydecisions.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.android.vending.billing.UnpaidBillingService;
import com.cyvanex.tinydecisions.DecisionApplication;
import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.host.Host;
import com.cyvanex.tinydecisions.persistence.db.AppDatabase;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.persistence.db.Option;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final DecisionApplication app = (DecisionApplication) RuntimeEnvironment.getApplication();
    private UnpaidBillingService store;
    private ActivityController<DecisionDetailActivity> editor;

    @Before
    public void setUp() throws Exception {
        store = Host.startDevice();
        Host.openDatabase();
    }

    private View pendingRow() {
        RecyclerView fields = editor.get().findViewById(R.id.rv_decision_detail);
        shadowOf(Looper.getMainLooper()).idle();
        // The pending option row sits fourth from the end, above the Add, Import and exclude rows.
        return fields.findViewHolderForAdapterPosition(fields.getAdapter().getItemCount() - 4).itemView;
    }

    private EditText weight() {
        return pendingRow().findViewById(R.id.et_decision_option_weight);
    }

    /** Taps the weight field of a new editor, and opens the purchase screen it starts. */
    private InAppBillActivity openPurchaseFromWeight() throws Exception {
        editor = Robolectric.buildActivity(DecisionDetailActivity.class).setup();
        // While unpaid, the field shows the weight label instead of a number and takes no focus,
        // so a tap goes to the purchase screen.
        assertEquals(app.getString(R.string.decision_option_weight), weight().getText().toString());
        assertFalse(weight().isFocusable());
        weight().performClick();
        Intent purchase = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(InAppBillActivity.class.getName(), purchase.getComponent().getClassName());
        final InAppBillActivity screen = Robolectric.buildActivity(InAppBillActivity.class, purchase).setup().get();
        Host.idleUntil(() -> screen.mService != null);
        return screen;
    }

    @Test
    public void unpaidTheWeightOpensThePurchaseAndRestoreSaysBuyFirst() throws Exception {
        final InAppBillActivity screen = openPurchaseFromWeight();
        // Gives the purchase screen time to finish its startup work before its button text is
        // read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.purchase_purchase_now),
                ((Button) screen.findViewById(R.id.btn_purchase_now)).getText().toString());
        screen.findViewById(R.id.btn_purchase_now).performClick();
        // The store owns nothing, so restoring reports that the item must be bought first and
        // leaves the app unpaid.
        screen.findViewById(R.id.tv_purchase_restore).performClick();
        assertEquals(app.getString(R.string.purchase_buy_first), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isPurchased());
        screen.findViewById(R.id.btn_purchase_cancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRestoredPurchaseUnlocksTheWeights() throws Exception {
        InAppBillActivity screen = openPurchaseFromWeight();
        // From here the store reports the app's SKU as owned, so restore succeeds, marks the app
        // purchased and closes the screen.
        store.setOwnedSku(app.getString(R.string.inAppSku));
        screen.findViewById(R.id.tv_purchase_restore).performClick();
        assertEquals(app.getString(R.string.purchase_restore_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(app.isPurchased());
        assertTrue(screen.isFinishing());

        // Pausing and resuming the editor rebinds the weight field, which now shows the default
        // weight 1 and takes focus.
        editor.pause().resume();
        assertEquals("1", weight().getText().toString());
        assertTrue(weight().isFocusable());
    }

    @Test
    public void aTypedWeightIsStoredWithTheOption() throws Exception {
        app.setPurchase(true);
        editor = Robolectric.buildActivity(DecisionDetailActivity.class).setup();
        RecyclerView fields = editor.get().findViewById(R.id.rv_decision_detail);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) fields.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.et_decision_question_name)).setText("Drink?");
        for (String title : new String[]{"Tea", "Coffee"}) {
            // After each Done a new pending row becomes the one fourth from the end, so it is
            // fetched again for every title.
            EditText name = pendingRow().findViewById(R.id.et_decision_option_name);
            name.setText(title);
            if (title.equals("Tea")) {
                // 3 is kept, but 120 is refused with the weight tip, so Tea is stored with weight
                // 3.
                weight().setText("3");
                weight().setText("120");
                assertEquals(app.getString(R.string.decision_weight_tip), ShadowToast.getTextOfLatestToast());
            }
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        editor.get().findViewById(R.id.iv_decision_done).performClick();

        final AppDatabase db = AppDatabase.getDatabase(app);
        Host.idleUntil(() -> Host.valueOf(db.decisionModel().loadAllDecisions()).size() == 1);
        Decision saved = Host.valueOf(db.decisionModel().loadAllDecisions()).get(0);
        List<Option> options = Host.valueOf(db.optionModel().loadOptionsForDecision(saved.getId()));
        assertEquals(3, options.get(0).getWeight());
        // Coffee's weight was never typed, so it keeps the default 1.
        assertEquals(1, options.get(1).getWeight());
    }
}
