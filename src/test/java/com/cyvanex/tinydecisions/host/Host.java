package com.cyvanex.tinydecisions.host;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.cyvanex.tinydecisions.persistence.AppRepository;
import com.cyvanex.tinydecisions.persistence.db.AppDatabase;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.persistence.db.DecisionOption;
import com.cyvanex.tinydecisions.persistence.db.Option;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and the store give the app under Robolectric, and waiting for the app's
 * background work.
 */
public class Host {

    /**
     * A device for a new run of the app. Robolectric gives each test a fresh application and data
     * folder, but the app's singletons outlive it in the sandbox: they start again, and the
     * application with them, as in a new process. The device plays sounds, and its store app serves
     * the billing stand-in.
     *
     * @return the store's billing service
     */
    public static UnpaidBillingService startDevice() throws Exception {
        // The field names must match the static fields of those classes, or getDeclaredField
        // throws and setup fails.
        clear(AppDatabase.class, "INSTANCE");
        clear(AppRepository.class, "sInstance");
        // Runs after the fields are cleared, so whatever onCreate builds gets fresh singletons for
        // this test's application.
        RuntimeEnvironment.getApplication().onCreate();
        // Every source reports 200 ms of length and no preparation delay, so players prepare at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        return installStore();
    }

    /**
     * Opens the database, as the first screen would, and waits until the templates that its
     * creation stores are in.
     */
    public static AppDatabase openDatabase() throws Exception {
        final AppDatabase db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication());
        // Opening the writable database makes Room create it and run its creation callback now,
        // off the main thread.
        inBackground(() -> db.getOpenHelper().getWritableDatabase());
        // The inserts run one after another on AsyncTask's serial executor.
        final CountDownLatch done = new CountDownLatch(1);
        // Tasks on the serial executor run in order, so this countdown runs only after every
        // insert queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        return db;
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because the fields are static.
        field.set(null, null);
    }

    private static UnpaidBillingService installStore() {
        UnpaidBillingService service = new UnpaidBillingService();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "BillingService"), service);
        return service;
    }

    /**
     * Runs the main looper, with the app's background threads going on, until the condition holds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // A 20 s wall-clock limit, after which the wait fails with an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The real sleep lets background threads, which the looper does not run, make progress
            // between checks.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /**
     * Runs the main looper, with the app's background threads going on, for the given time.
     */
    public static void idleFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        // Goes through idleUntil, so waits longer than 20 s fail with a timeout.
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Room refuses the main thread, where a test runs.
     */
    public static <T> T inBackground(Callable<T> work) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // get() blocks the caller; a failure inside work comes back wrapped in an
            // ExecutionException.
            return executor.submit(work).get();
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Stores a decision with its options as the editor's save does, and gives its id.
     */
    public static long store(final Decision decision) throws Exception {
        // Opening first also waits for the templates, so the ids given here follow theirs.
        final AppDatabase db = openDatabase();
        return inBackground(() -> {
            long id = db.decisionModel().insert(decision);
            // Only the decision gets its id written back; the options' ids go only into the link
            // rows.
            decision.setId(id);
            for (Option option : decision.getOptions()) {
                DecisionOption link = new DecisionOption();
                link.setDecisionId(id);
                // Each option is inserted and its new id joined to the decision by one
                // DecisionOption row.
                link.setOptionId(db.optionModel().insert(option));
                db.decisionOptionModel().insertDecisionOption(link);
            }
            return id;
        });
    }

    /**
     * Builds an unsaved decision; it relies on getOptions giving a list that can be added to.
     */
    public static Decision decision(String question, String... options) {
        Decision decision = new Decision();
        decision.setQuestionName(question);
        for (String title : options) {
            Option option = new Option();
            option.setTitle(title);
            decision.getOptions().add(option);
        }
        return decision;
    }

    /**
     * The first value that the LiveData delivers, as the app's observers receive it.
     */
    public static <T> T valueOf(LiveData<T> data) throws Exception {
        final AtomicReference<T> value = new AtomicReference<>();
        Observer<T> observer = value::set;
        data.observeForever(observer);
        // A null value does not count as delivered, so data that only ever gives null times out.
        idleUntil(() -> value.get() != null);
        data.removeObserver(observer);
        return value.get();
    }

    public static void collectTexts(View view, List<String> texts) {
        // Both INVISIBLE and GONE cut off the view and its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the rest are added depth first, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
