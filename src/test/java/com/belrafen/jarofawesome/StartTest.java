/*
 * Checks what the launcher intent opens after the app's background start: the jar with default
 * categories on a fresh install, the jar's words and tabs once memories exist, and the lock screen
 * when the app lock is on. The first test also acts as a start command. From optional system
 * properties it seeds memories and settings in one simulated process, resets, then starts again,
 * prints the screen it reached and saves a drawing of it. NATIVE graphics mode makes that Canvas
 * drawing a real rendering.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: ActivityLauncher from the launcher intent, its background task, then the home page.
 * {@link #startsOnTheHomePage()} is also the README's start command: it prints the screen it reached and saves
 * its picture as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
    }

    /**
     * A fresh install opens the jar with the default categories. As the start command it takes optional system
     * properties: -Dhome=N (the home-page setting: 0 jar, 1 jar photos, 2/3 random, 4 timeline, 5 calendar,
     * 6 editor), -Dnotes=N (memories written through the editor before the start) and -Dscheme=N (the night-mode
     * setting: 0 automatic, 1 light, 2 dark).
     */
    @Test
    public void startsOnTheHomePage() throws Exception {
        // Read as strings so an absent property stays null; Integer.getInteger gives 0 when notes
        // is unset or not a number.
        String home = System.getProperty("home");
        String scheme = System.getProperty("scheme");
        int notes = Integer.getInteger("notes", 0);
        // Seeding runs only when some property is given; a plain run starts the untouched fresh
        // install.
        if (home != null || notes > 0 || scheme != null) {
            AppTestSupport.startApp(AppTestSupport.launcherIntent());
            for (int i = 1; i <= notes; i++) {
                AppTestSupport.writeMemory("Memory " + i, "Something good happened, number " + i, "tag" + i);
            }
            if (home != null) {
                // Integer.parseInt throws on a non-numeric value, failing the run before the
                // start.
                AppSettings.setIntSetting(RuntimeEnvironment.getApplication(), 1, Integer.parseInt(home));
            }
            if (scheme != null) {
                AppSettings.setIntSetting(RuntimeEnvironment.getApplication(), 10, Integer.parseInt(scheme));
            }
            // Makes the start below a cold start over the seeded memories and settings.
            AppTestSupport.resetAppState();
        }

        Activity screen = AppTestSupport.startApp(AppTestSupport.launcherIntent());
        System.out.println("START: the app opened " + screen.getClass().getSimpleName());
        // The picture is saved before any assertion, so it exists even when a check fails.
        savePicture(screen, new File("target/start.png"));

        // Only the default home page is checked; with -Dhome set the run just reports the screen
        // it opened.
        if (home == null) {
            assertTrue(screen instanceof ActivityJar);
            List<ColorItem> categories = NotesDatabase.getInstance(screen).getCategories(null, false);
            assertFalse(categories.isEmpty());
        }
    }

    @Test
    public void withMemoriesTheJarShowsTheirWordsAndTabs() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        AppTestSupport.writeMemory("Beach day", "Swam at dawn", "sea");
        AppTestSupport.writeMemory("Dinner", "With friends", "pasta");
        AppTestSupport.resetAppState();

        ActivityJar jar = (ActivityJar) AppTestSupport.startApp(AppTestSupport.launcherIntent());

        // The static empty-jar flag must be off after a cold start over two memories.
        assertFalse(AppSettings.isEmptyJar);
        assertEquals(View.VISIBLE, jar.findViewById(R.id.button_listing).getVisibility());
        List<String> words = new ArrayList<>();
        // Only texts inside the jar view are gathered, so the tags must be drawn in the jar
        // itself.
        collectTexts(jar.findViewById(R.id.jar), words);
        assertTrue(words.toString(), words.contains("sea") && words.contains("pasta"));
    }

    @Test
    public void withTheAppLockOnTheLockScreenComesFirst() throws Exception {
        // Buys the app-lock item first so that its settings option is usable.
        AppTestSupport.buy("p_ja_applock", R.id.premium_applock);
        ActivityConfig settings = (ActivityConfig) AppTestSupport.bringUp(
                new Intent(RuntimeEnvironment.getApplication(), ActivityConfig.class));
        settings.findViewById(R.id.config_applock).performClick();
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, "secret-words");
        // The same words go to two DialogPwd prompts in a row.
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, "secret-words");
        // Waits for the static flag that marks the lock as enabled.
        AppTestSupport.pumpUntil(() -> AppSettings.appLockEnabled);

        // The next start of the app, in a new process
        AppTestSupport.resetAppState();
        // A cold start with the lock on is expected to open the lock screen before any other
        // screen.
        Activity screen = AppTestSupport.startApp(AppTestSupport.launcherIntent());

        assertTrue(screen.getClass().getSimpleName(), screen instanceof ActivityLockApp);
    }

    private static void collectTexts(View view, List<String> out) {
        // Depth-first, pre-order collection of trimmed TextView texts, buttons included, into out.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
    }

    static void savePicture(Activity screen, File file) throws Exception {
        View root = screen.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero width or
        // height when the decor view has no size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target folder so the stream can open on the first run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
