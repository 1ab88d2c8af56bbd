/*
 * Calls the app's public helpers directly under Robolectric and checks what a caller sees.
 * Decisions are built and stored through Host, and asynchronous results are awaited with Host's
 * idle helpers. A fixed idle period is used only where the test must show that nothing more
 * arrives.
 */
package com.cyvanex.tinydecisions;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvanex.tinydecisions.activity.DecisionDetailActivity;
import com.cyvanex.tinydecisions.activity.InAppBillActivity;
import com.cyvanex.tinydecisions.host.Host;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.persistence.db.Option;
import com.cyvanex.tinydecisions.router.DecisionRouter;
import com.cyvanex.tinydecisions.util.Constants;
import com.cyvanex.tinydecisions.util.ExportUtils;
import com.cyvanex.tinydecisions.util.ImportUtils;
import com.cyvanex.tinydecisions.viewmodel.OptionViewModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    /**
     * Robolectric's application, used for the clipboard service, the view model factory and the
     * package name.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void exportsADecisionAsJsonWithAnArrayOfOptions() throws Exception {
        Decision decision = Host.decision("Drink?", "Tea", "Coffee");
        // Disabling the second option lets the test see that the export carries enabled as false.
        decision.getOptions().get(1).setEnabled(false);
        JSONObject json = new JSONObject(ExportUtils.exportDecision2Json(decision));
        // The JSON id is the uuid, not the row id.
        assertEquals(decision.getUuid(), json.getString("id"));
        assertEquals("Drink?", json.getString("name"));
        JSONArray options = json.getJSONArray("options");
        assertEquals(2, options.length());
        assertEquals(decision.getOptions().get(1).getUuid(), options.getJSONObject(1).getString("id"));
        assertEquals("Coffee", options.getJSONObject(1).getString("name"));
        assertFalse(options.getJSONObject(1).getBoolean("enabled"));
    }

    @Test
    public void importsDecisionsFromTheClipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty clipboard gives null, not an empty list.
        assertNull(ImportUtils.importDecisionsFromClipBoard(clipboard));
        clipboard.setPrimaryClip(ClipData.newPlainText("decisions",
                "link\n#A\na1\na2\n\n#Lonely\nonly\n# B \nb1\nb2\n"));
        List<Decision> decisions = ImportUtils.importDecisionsFromClipBoard(clipboard);
        assertEquals(2, decisions.size());
        assertEquals("A", decisions.get(0).getQuestionName());
        assertEquals("B", decisions.get(1).getQuestionName());
        assertEquals("b2", decisions.get(1).getOptions().get(1).getTitle());
    }

    @Test
    public void optionViewModelDeliversTheOptionsOfADecisionAndThenOfAnother() throws Exception {
        Host.startDevice();
        // store gives the new decision's row id, which the factory takes as the decision to show
        // first.
        long first = Host.store(Host.decision("Drink?", "Tea", "Coffee"));
        long second = Host.store(Host.decision("Movie?", "Alien", "Heat", "Up"));
        ViewModelStore store = new ViewModelStore();
        OptionViewModel model = new ViewModelProvider(store, new OptionViewModel.Factory(app, first)).get(OptionViewModel.class);
        assertEquals("Tea", Host.valueOf(model.getOptions()).get(0).getTitle());
        model.updateDecisionId(second);
        // The switch is asynchronous, so the test waits for the second decision's three options.
        Host.idleUntil(() -> model.getOptions().getValue().size() == 3);

        // Once switched, and once cleared, the model hears nothing more of the first decision.
        final List<Integer> sizes = new ArrayList<>();
        // observeForever delivers the current value at once; the clear below keeps only later
        // deliveries.
        model.getOptions().observeForever(options -> sizes.add(options.size()));
        sizes.clear();
        // The test waits for at least one delivery after this write. Every delivery must still
        // hold three options, so any other size in the set means the model still follows the first
        // decision.
        Host.store(Host.decision("Tea?", "Green", "Black"));
        Host.idleUntil(() -> !sizes.isEmpty());
        Host.idleFor(500);
        assertEquals(Collections.singleton(3), new HashSet<>(sizes));
        // Clearing the store clears the model; after that, a write must bring no delivery at all.
        store.clear();
        sizes.clear();
        Host.store(Host.decision("Tea?", "Green", "Black"));
        Host.idleFor(500);
        assertEquals(0, sizes.size());
    }

    @Test
    public void routerStartsThePageInThisPackageWithTheExtras() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle extras = new Bundle();
        extras.putLong(Constants.EXTRA_DECISION_ID, 7);
        DecisionRouter.toPage(activity, DecisionRouter.DecisionPage.DETAIL, extras);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DecisionDetailActivity.class.getName(), started.getComponent().getClassName());
        // The intent names its target class and is also pinned to this package.
        assertEquals(app.getPackageName(), started.getPackage());
        assertEquals(7, started.getLongExtra(Constants.EXTRA_DECISION_ID, -1));

        DecisionRouter.toPageForResult(activity, DecisionRouter.DecisionPage.PURCHASE, 3);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InAppBillActivity.class.getName(), request.intent.getComponent().getClassName());
        // The request code passed in is the one used to start the page.
        assertEquals(3, request.requestCode);
    }
}
