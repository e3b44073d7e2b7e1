/*
 * Gives the Robolectric tests what a device and a fresh process would. resetAppState clears every
 * static that would carry one test's database, settings, WorkManager or AppCompat state into the
 * next, so it must run before a test starts any screen. pumpUntil is the single waiting loop:
 * pump, pumpFor, followStart, shownDialog and writeMemory all wait through it, so every wait runs
 * the main looper and ends within its 20-second deadline. bringUp creates, starts and resumes an
 * activity, and the user-like helpers (writeMemory, buy, answerDialog, startApp, dragFirstRowDown)
 * chain these steps to drive screens by clicks and touches.
 */
package com.belrafen.jarofawesome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.android.billingclient.api.BillingClient;
import com.belrafen.jarofawesome.utils.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start command: a fresh app state per run (the app keeps its
 * settings and database in static fields, which outlive one Robolectric test), the main looper pumped while
 * background tasks run, and started activities brought up as Android would.
 */
public final class AppTestSupport {
    /**
     * Only static helpers; never instantiated.
     */
    private AppTestSupport() {
    }

    /** Forgets the settings and the database that an earlier test in this JVM loaded. */
    public static void resetAppState() throws Exception {
        // Reached by reflection because the field is private; setting it to null leaves this test
        // no instance that an earlier test opened.
        Field instance = NotesDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Each setting cached in a static is set back here so that a value loaded during an
        // earlier test in the same JVM does not carry over.
        AppSettings.timespan = null;
        AppSettings.installationDate = null;
        AppSettings.isFirstInstall = false;
        AppSettings.privateFilterEnabled = false;
        AppSettings.autoBackupPending = false;
        // the timeline's filters live only in memory
        AppSettings.superFilter = false;
        AppSettings.privateOnly = false;
        AppSettings.otherFiltersActive = false;
        AppSettings.resetMediaFilters();
        // Both selections, one for each value of the flag, are emptied.
        AppSettings.setSelectedCategories(false, new java.util.ArrayList<>());
        AppSettings.setSelectedCategories(true, new java.util.ArrayList<>());
        // the editor's last picked date and a settings change's request to rebuild the timeline live only in memory
        AppSettings.unusedCounter = 0;
        AppSettings.recreateNotes = false;
        // FileProvider keeps each authority's roots (an earlier test's data directory) in a static map
        Field fileRoots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        fileRoots.setAccessible(true);
        ((java.util.Map<?, ?>) fileRoots.get(null)).clear();
        // Purchases recorded by an earlier test's buy would otherwise still count in this one.
        BillingClient.clearTestPurchases();
        // AppCompat keeps the night mode and every activity not destroyed (an earlier test's too) in static fields,
        // and recreates those activities when the night mode changes; a new process has neither.
        Field nightMode = AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
        nightMode.setAccessible(true);
        nightMode.set(null, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        // Android creates the manifest's content providers when the app starts; Robolectric doesn't, so the
        // start-up provider that initialises WorkManager is created here (after forgetting an earlier test's).
        WorkManagerImpl.setDelegate(null);
        // Both would keep the first test's WorkManager (its context, database and job scheduler) for the next ones
        for (Field started : new Field[]{WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                androidx.startup.AppInitializer.class.getDeclaredField("sInstance")}) {
            started.setAccessible(true);
            started.set(null, null);
        }
        // Comes last because it runs the start-up initialisers, which must find the WorkManager
        // and AppInitializer singletons already cleared; the authority is the package name with
        // the androidx-startup suffix.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.belrafen.jarofawesome.androidx-startup");
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results to it); the looper's
     * clock moves on as the wall clock does, so delayed posts run too.
     */
    public static void pumpUntil(BooleanSupplier done) {
        // Every wait is bounded by 20 seconds of wall-clock time, so a condition that never holds
        // fails the test with an AssertionError instead of hanging it.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            // Runs whatever is due in the next 10 ms of looper time. The condition is only checked
            // after this step, so even a condition that is already true costs one step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                // The real sleep gives background threads time to work and keeps the looper clock
                // roughly in step with the wall clock, since each round moves both by about 10 ms.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** Lets queued background work finish: pumps for a short while. */
    public static void pump() {
        // 300 ms covers posts delayed up to about that long; longer delays need pumpFor or
        // pumpUntil.
        pumpFor(300);
    }

    /** Pumps the main looper for the given time, so that posts delayed that long run. */
    public static void pumpFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // With 300, the loop runs about 30 rounds of a 10 ms idle plus a 10 ms sleep, so the
        // looper's clock ends near 300 ms further on.
        pumpUntil(() -> System.currentTimeMillis() > end);
    }

    /** Waits for the activity to start another screen and brings that screen up. */
    public static Activity followStart(Activity from) {
        // A one-element array lets the lambda keep what it read. getNextStartedActivity removes
        // the intent from the queue, so it has to be saved on the read that finds it.
        Intent[] next = new Intent[1];
        pumpUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return bringUp(next[0]);
    }

    /** Creates, starts and resumes the activity the intent names, and lets its first tasks run. */
    public static Activity bringUp(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and visible,
            // as a launch does.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // Lets work that the activity posted while starting run before it is handed back.
            pump();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes a memory as a user does: the add button's editor, a title, a text and tags typed in, then Save.
     * Returns the id the editor hands back.
     */
    public static int writeMemory(String title, String text, String tags) {
        // An explicit intent naming the editor, because bringUp needs the component set.
        Intent add = new Intent().setClassName("com.belrafen.jarofawesome", ActivityAddAwe.class.getName());
        Activity editor = bringUp(add);
        ((EditText) editor.findViewById(R.id.awe_title)).setText(title);
        ((EditText) editor.findViewById(R.id.section_text)).setText(text);
        ((EditText) editor.findViewById(R.id.awe_keywords)).setText(tags);
        // Save ends the editor with a result. The wait ends once the editor is finishing, and the
        // result intent is read only after that.
        editor.findViewById(R.id.button_ok).performClick();
        pumpUntil(editor::isFinishing);
        // -1 is returned when the result has no aweId extra.
        return shadowOf(editor).getResultIntent().getIntExtra("aweId", -1);
    }

    /**
     * Buys a product as a paying user would: the test records the purchase in the billing stand-in (its only
     * way to pay), then the product's row on the premium screen is tapped.
     */
    public static void buy(String productId, int productRowId) {
        // Recorded before the premium screen comes up, so the purchase is already there when the
        // row's tap is handled.
        BillingClient.recordTestPurchase(productId);
        Activity premium = bringUp(new Intent().setClassName("com.belrafen.jarofawesome", ActivityPremium.class.getName()));
        // productRowId must be a view on the premium screen; an id that is not there throws a
        // NullPointerException here.
        premium.findViewById(productRowId).performClick();
        pump();
    }

    /**
     * Waits for the dialog fragment with the tag to be up and returns its dialog; a dialog of the same tag that is
     * still being dismissed (its fragment not yet removed) is not taken for it.
     */
    public static Dialog shownDialog(FragmentActivity host, String tag) {
        Dialog[] shown = new Dialog[1];
        pumpUntil(() -> {
            // The cast assumes the fragment under this tag is a DialogFragment; any other type
            // throws ClassCastException.
            DialogFragment fragment = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
            // Only a resumed fragment counts. A null dialog keeps the loop waiting, as does a
            // dialog that is not showing yet.
            shown[0] = fragment != null && fragment.isResumed() ? fragment.getDialog() : null;
            return shown[0] != null && shown[0].isShowing();
        });
        return shown[0];
    }

    /** Types into the shown dialog fragment with the tag and taps its positive button. */
    public static void answerDialog(FragmentActivity host, String tag, int editId, String text) {
        Dialog dialog = shownDialog(host, tag);
        // An editId of 0 means there is no field to fill, as in a plain confirmation.
        if (editId != 0) {
            ((EditText) dialog.findViewById(editId)).setText(text);
        }
        // Every dialog answered here has its positive button under this same id; the pump lets the
        // click's handler finish.
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        pump();
    }

    /** The launcher icon's intent: ActivityLauncher with MAIN/LAUNCHER. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.belrafen.jarofawesome", ActivityLauncher.class.getName());
    }

    /** Starts the app from its launcher intent and returns the screen it opens. */
    public static Activity startApp(Intent launcherIntent) {
        // The launcher is built directly rather than through bringUp, since it only has to start
        // the next screen; followStart waits for that start and brings the screen up.
        Activity launcher = Robolectric.buildActivity(ActivityLauncher.class, launcherIntent).setup().get();
        return followStart(launcher);
    }

    /** Drags a reorder list's first row one row down, as a long press and a move do. */
    public static void dragFirstRowDown(RecyclerView list) {
        // Takes the first item decoration to be the list's ItemTouchHelper; any other decoration
        // at index 0 fails the cast.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        // The first row on screen; the list must already be laid out and hold at least one row.
        View row = list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // The first row sits at the list's top-left, so its centre in row coordinates is also its
        // centre in list coordinates.
        float x = row.getWidth() / 2f, y = row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Calling startDrag does what the long press would. The DOWN event sent just before gives
        // the helper the touch it goes on to track.
        helper.startDrag(list.getChildViewHolder(row));
        // Four moves of 0.4 row heights each, 20 ms apart, reach 0.4, 0.8, 1.2 and 1.6 rows below
        // the start, so the dragged row passes more than half of the next row.
        for (int step = 1; step <= 4; step++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x, y + step * row.getHeight() * 0.4f, 0));
        // The UP event lands 1.6 rows down, where the last move left the row; the pump then lets
        // the drop and anything it posts run.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.6f, 0));
        pump();
    }
}
