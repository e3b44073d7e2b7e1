package com.belrafen.jarofawesome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.belrafen.jarofawesome.utils.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start command: a fresh app state per run (the app keeps its
 * settings and database in static fields, which outlive one Robolectric test), the main looper pumped while
 * background tasks run, and started activities brought up as Android would.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Forgets the settings and the database that an earlier test in this JVM loaded. */
    public static void resetAppState() throws Exception {
        Field instance = NotesDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppSettings.timespan = null;
        AppSettings.installationDate = null;
        AppSettings.isFirstInstall = false;
        // Android creates the manifest's content providers when the app starts; Robolectric doesn't, so the
        // start-up provider that initialises WorkManager is created here (after forgetting an earlier test's).
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.belrafen.jarofawesome.androidx-startup");
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void pumpUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets queued background work finish: pumps for a short while. */
    public static void pump() {
        long end = System.currentTimeMillis() + 300;
        pumpUntil(() -> System.currentTimeMillis() > end);
    }

    /** Waits for the activity to start another screen and brings that screen up. */
    public static Activity followStart(Activity from) {
        Intent[] next = new Intent[1];
        pumpUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return bringUp(next[0]);
    }

    /** Creates, starts and resumes the activity the intent names, and lets its first tasks run. */
    public static Activity bringUp(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            pump();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The launcher icon's intent: ActivityLauncher with MAIN/LAUNCHER. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.belrafen.jarofawesome", ActivityLauncher.class.getName());
    }

    /** Starts the app from its launcher intent and returns the screen it opens. */
    public static Activity startApp(Intent launcherIntent) {
        Activity launcher = Robolectric.buildActivity(ActivityLauncher.class, launcherIntent).setup().get();
        return followStart(launcher);
    }
}
