/*
 * Drives the app's outer shell through Robolectric. It covers the launcher shortcuts as read from
 * the shortcuts XML, the widget's add-memory start, and screens rebuilt after a theme, language or
 * night-mode change. It also covers the home tabs, the manage-space screen and the screen of kept
 * file grants. Every test begins from the state reset in setUp. Most seed data through
 * twoMemories, which writes two memories in a started app and then resets again, so the screen
 * under test opens as on a cold start over stored data. The static helpers shortcut and texts are
 * package-visible and used by the tests below to build intents and gather the words a screen
 * draws.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.media.MediaItem;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.StorageFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start's shortcuts and the add widget's start, the themed screens, the bottom tabs, the system's "manage space"
 * screen and the screen of the kept file permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Before
    public void setUp() throws Exception {
        // The same reset that twoMemories uses to end a simulated process, so each test starts
        // without settings or memories written by an earlier one.
        AppTestSupport.resetAppState();
    }

    /** The intent of a launcher shortcut as the system builds it from res/xml/shortcuts.xml. */
    static Intent shortcut(String shortcutId) throws Exception {
        // Walks the compiled XML event by event in document order, so an intent or extra tag is
        // matched only after the shortcut element whose id equals shortcutId.
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        // Attribute lookups need the android namespace URI together with the local attribute name.
        String android = "http://schemas.android.com/apk/res/android";
        // Holds the shortcutId of the most recently opened shortcut element; nested intent and
        // extra tags are attributed to it.
        String current = null;
        Intent intent = null;
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            // End tags and text events are skipped; only start tags carry the data read here.
            if (event != XmlPullParser.START_TAG) continue;
            if (xml.getName().equals("shortcut")) {
                // Opening any later shortcut element replaces current, which ends matching for the
                // requested one even though its intent was already built.
                current = xml.getAttributeValue(android, "shortcutId");
            } else if (shortcutId.equals(current) && xml.getName().equals("intent")) {
                // If the matched shortcut holds several intent tags, each one replaces the last
                // and drops the extras already put on it.
                intent = new Intent(xml.getAttributeValue(android, "action")).setClassName(
                        xml.getAttributeValue(android, "targetPackage"), xml.getAttributeValue(android, "targetClass"));
            } else if (intent != null && shortcutId.equals(current) && xml.getName().equals("extra")) {
                // Every extra is put as a boolean that defaults to false when the value attribute
                // is missing; an extra seen before the matched intent is ignored because intent is
                // still null.
                intent.putExtra(xml.getAttributeValue(android, "name"), xml.getAttributeBooleanValue(android, "value", false));
            }
        }
        // Fails with the id in the message when no shortcut with that id had an intent tag.
        assertTrue("no shortcut " + shortcutId, intent != null);
        return intent;
    }

    /**
     * Depth-first, pre-order walk: a TextView's trimmed text is added before its children's, so
     * the list follows the view tree order, and buttons count because they are TextViews. It
     * returns out so callers can pass a fresh list inline.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static List<String> texts(Activity screen) {
        // Starting at the decor view takes in the whole window, toolbar included, not just the
        // content layout.
        return texts(screen.getWindow().getDecorView(), new ArrayList<>());
    }

    /** Two memories written through the editor on a started app, then the app process ends. */
    private static void twoMemories() throws Exception {
        // The app has to be running for the editor to be reached through writeMemory.
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        AppTestSupport.writeMemory("Beach day", "Swam at dawn", "sea");
        AppTestSupport.writeMemory("Dinner", "With friends", "pasta");
        // Ending the process here makes the next startApp a cold start over the two stored
        // memories.
        AppTestSupport.resetAppState();
    }

    @Test
    public void eachLauncherShortcutOpensItsScreen() throws Exception {
        twoMemories();

        // The random screen shows one memory picked from the two, so either title passes the check
        // below.
        Activity random = AppTestSupport.startApp(shortcut("random_memory"));
        // The class's simple name is the failure message, so a failing run tells which screen
        // opened instead.
        assertTrue(random.getClass().getSimpleName(), random instanceof ActivityRandomAwe);
        List<String> drawn = texts(random);
        assertTrue(drawn.toString(), drawn.contains("Beach day") || drawn.contains("Dinner"));
        Activity timeline = AppTestSupport.startApp(shortcut("timeline"));
        assertTrue(timeline.getClass().getSimpleName(), timeline instanceof ActivityAweList);
        List<String> shown = texts(timeline);
        // The timeline, unlike the random screen, must list both seeded memories.
        assertTrue(shown.toString(), shown.contains("Beach day") && shown.contains("Dinner"));
        Activity calendar = AppTestSupport.startApp(shortcut("calendar"));
        assertTrue(calendar.getClass().getSimpleName(), calendar instanceof ActivityCalendar);

        // Built directly so the test holds this very launcher instance, watches it finish and then
        // checks that it queued no further start.
        Activity launcher = Robolectric.buildActivity(ActivityLauncher.class, shortcut("exit")).setup().get();
        // Lets background work run until the launcher finishes on its own.
        AppTestSupport.pumpUntil(launcher::isFinishing);
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void theAddWidgetsStartWritesAMemoryThenShowsTheTimeline() throws Exception {
        twoMemories();
        // The same launcher intent the home screen sends, plus the WidgetAddMemory boolean extra;
        // the test expects it to open the editor instead of the home page.
        Intent widget = new Intent(RuntimeEnvironment.getApplication(), ActivityLauncher.class)
                .addCategory(Intent.CATEGORY_LAUNCHER).putExtra("WidgetAddMemory", true);

        Activity editor = AppTestSupport.startApp(widget);
        assertTrue(editor.getClass().getSimpleName(), editor instanceof ActivityAddAwe);
        ((TextView) editor.findViewById(R.id.awe_title)).setText("Concert");
        ((TextView) editor.findViewById(R.id.section_text)).setText("Front row");
        // Confirming saves the memory and starts the next screen, which followStart picks up from
        // the editor.
        editor.findViewById(R.id.button_ok).performClick();

        Activity timeline = AppTestSupport.followStart(editor);
        assertTrue(timeline.getClass().getSimpleName(), timeline instanceof ActivityAweList);
        List<String> shown = texts(timeline);
        // Concert is the new memory and Dinner a seeded one, so the timeline must hold old and new
        // together.
        assertTrue(shown.toString(), shown.contains("Concert") && shown.contains("Dinner"));
    }

    @Test
    public void aScreenBroughtBackAfterAThemeNightOrLanguageChangeIsRecreatedWithIt() throws Exception {
        // setup runs create, start and resume; the screen records its theme in savedTheme, at
        // first the default AppTheme.
        ActivityController<ActivityAboutMenu> menu = Robolectric.buildActivity(ActivityAboutMenu.class).setup();
        ActivityAboutMenu before = menu.get();
        assertEquals(R.style.AppTheme, before.savedTheme);
        // The screen is stopped before the settings change, so it must notice them when it comes
        // back, not while visible.
        menu.pause().stop();

        // What the settings screen stores when the user picks them
        AppSettings.setThemeId(before, 2);
        // The language is stored as a string setting; the check below expects the screen brought
        // back to have this as its locale language.
        AppSettings.setStringSetting(before, 44, "es");
        // Brings the same controller back through restart, start and resume; the pump lets any
        // posted recreation finish before the screen is read again.
        menu.restart().start().resume();
        AppTestSupport.pump();

        // Read from the controller again after the pump; the test expects theme id 2 to give the
        // color5red style.
        ActivityAboutMenu after = menu.get();
        assertEquals(R.style.color5red, after.savedTheme);
        assertEquals("es", after.getResources().getConfiguration().locale.getLanguage());

        menu.pause().stop();
        // Night mode is changed the same way, while the screen is stopped.
        AppSettings.setIntSetting(after, 10, AppCompatDelegate.MODE_NIGHT_YES);
        menu.restart().start().resume();
        AppTestSupport.pump();
        // uiMode packs several fields; the night mask isolates the night bits before comparing
        // with UI_MODE_NIGHT_YES.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, menu.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(menu.get().savedFlag);
    }

    @Test
    public void theTabsOpenTheirScreensAndBackGoesHome() throws Exception {
        twoMemories();
        Activity jar = AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // Parallel arrays: the i-th tab button must start the i-th screen.
        int[] buttons = {R.id.button_random, R.id.button_listing, R.id.button_stats, R.id.button_about};
        Class<?>[] screens = {ActivityRandomAwe.class, ActivityAweList.class, ActivityCalendar.class, ActivityAboutMenu.class};
        for (int i = 0; i < buttons.length; i++) {
            // Each click is checked at once because getNextStartedActivity takes the intent off
            // Robolectric's queue of started activities.
            jar.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(jar).getNextStartedActivity().getComponent().getClassName());
        }

        // Opened on its own, not through the jar, to check that its back action starts ActivityJar
        // by an explicit intent.
        Activity random = AppTestSupport.bringUp(new Intent(jar, ActivityRandomAwe.class));
        random.onBackPressed();
        assertEquals(ActivityJar.class.getName(), shadowOf(random).getNextStartedActivity().getComponent().getClassName());
        jar.onBackPressed();
        // Back on the jar must start an intent with the home category.
        assertTrue(shadowOf(jar).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void anEmptyJarHidesTheSideTabs() throws Exception {
        // No memories are written, so the jar is empty.
        Activity jar = AppTestSupport.startApp(AppTestSupport.launcherIntent());

        // The test pins INVISIBLE, not GONE: the hidden side tabs keep their layout space.
        assertEquals(View.INVISIBLE, jar.findViewById(R.id.activity_random).getVisibility());
        assertEquals(View.INVISIBLE, jar.findViewById(R.id.activity_stats).getVisibility());
        jar.findViewById(R.id.button_random).performClick();
        jar.findViewById(R.id.button_listing).performClick();
        // One null check covers both clicks: neither random nor listing queued a start while the
        // jar is empty.
        assertNull(shadowOf(jar).getNextStartedActivity());
        jar.findViewById(R.id.button_about).performClick();
        // The about tab still opens with an empty jar.
        assertEquals(ActivityAboutMenu.class.getName(), shadowOf(jar).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void manageSpaceDeletesTheChosenData() throws Exception {
        twoMemories();
        Context app = RuntimeEnvironment.getApplication();
        // One file in each of three stores: the media dir, the thumbs pictures folder and the
        // backup base dir. Only the thumbnail belongs to an option chosen below.
        File media = new File(StorageFiles.getMediaDir(app), "photo.jpg");
        File thumb = new File(StorageFiles.getPicturesDir(app, "thumbs"), "photo.jpg");
        File backup = new File(StorageFiles.baseDir, "notes.csv");
        for (File file : new File[]{media, thumb, backup}) {
            // Parent folders are made first, and the two bytes make each file exist with content.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{1, 2});
        }
        // The system's "Manage space" button
        ActivityManageSpace manage = (ActivityManageSpace) AppTestSupport.bringUp(new Intent(app, ActivityManageSpace.class));
        View boxes = manage.findViewById(R.id.manage_space_container);
        // One click on each option, found by its integer tag 0 to 3, leaves none chosen, as the
        // check two lines down requires.
        for (int option = 0; option < 4; option++) boxes.findViewWithTag(option).performClick();
        // Confirming with nothing chosen must not open the DialogConfirm fragment.
        manage.findViewById(R.id.dialog_button_positive).performClick();
        assertNull(manage.getSupportFragmentManager().findFragmentByTag("DialogConfirm")); // nothing chosen

        boxes.findViewWithTag(0).performClick(); // the memories
        boxes.findViewWithTag(2).performClick(); // the thumbnails
        manage.findViewById(R.id.dialog_button_positive).performClick();
        // Answers the confirmation with no field id and no text, since nothing is typed; deletion
        // follows only this answer.
        AppTestSupport.answerDialog(manage, "DialogConfirm", 0, null);

        // Success is reported by a toast, then the screen finishes by itself.
        assertEquals(manage.getString(R.string.config_msg_deleted_ok), ShadowToast.getTextOfLatestToast());
        AppTestSupport.pumpUntil(manage::isFinishing);
        // With the memories option chosen, countNotes(false) must reach zero.
        assertEquals(0, NotesDatabase.getInstance(app).countNotes(false));
        assertFalse(thumb.exists());
        // Media and backup files were not chosen and must survive, so deletion follows only the
        // selected options.
        assertTrue(media.exists() && backup.exists());
        // A cold start after the wipe must treat the jar as empty and hide the listing tab as
        // well.
        AppTestSupport.resetAppState();
        Activity jar = AppTestSupport.startApp(AppTestSupport.launcherIntent());
        assertEquals(View.INVISIBLE, jar.findViewById(R.id.activity_listing).getVisibility());
    }

    @Test
    public void theUriPermitsScreenListsOpensAndReleasesTheGrants() throws Exception {
        // The app is started so writeMemory can go through the editor; the ids it returns tie each
        // grant row to its memory.
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        Context app = RuntimeEnvironment.getApplication();
        int[] notes = {AppTestSupport.writeMemory("Trip plan", "See the file", "plan"),
                AppTestSupport.writeMemory("Shopping", "See the list", "list")};
        // As the editor keeps another app's file: the grant persisted, then the row saved with the memory;
        // the second file's grant has since been lost.
        for (int i = 0; i < 2; i++) {
            // Two document URIs, file0.txt and file1.txt. Only the first gets a persisted read
            // grant, but both get a database row, so the second row has no live grant.
            Uri file = Uri.parse("content://com.example.files/document/file" + i + ".txt");
            if (i == 0) app.getContentResolver().takePersistableUriPermission(file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            NotesDatabase.getInstance(app).insertUriPermission(new MediaItem(file.toString(), notes[i], 14));
        }
        ActivityConfig settings = (ActivityConfig) AppTestSupport.bringUp(new Intent(app, ActivityConfig.class));
        settings.findViewById(R.id.config_uri_permits).performClick();
        // followStart picks up the screen that the settings click started.
        ActivityUriPermits permits = (ActivityUriPermits) AppTestSupport.followStart(settings);

        // The first visit explains; "see" shows the list
        permits.findViewById(R.id.see_permits).performClick();
        RecyclerView list = permits.findViewById(R.id.uri_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Both database rows are listed, but the count reports one grant, matching the single
        // persisted permission, not the number of rows.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(permits.getString(R.string.uri_permits_granted, 1), ((TextView) permits.findViewById(R.id.uri_count)).getText().toString());
        // Lets the RecyclerView lay out its children before their texts are read.
        AppTestSupport.pump();
        List<String> shown = texts(list, new ArrayList<>());
        // The row whose grant was lost still shows its memory title and the file name file1.txt.
        assertTrue(shown.toString(), shown.contains("Shopping") && shown.contains("file1.txt"));
        // The test does not fix the row order. The row holding Trip plan is found by where its
        // title falls in the flattened text list: the title that comes first belongs to child 0.
        View trip = list.getChildAt(shown.indexOf("Trip plan") < shown.indexOf("Shopping") ? 0 : 1);
        View shopping = list.getChildAt(trip == list.getChildAt(0) ? 1 : 0);
        int hint = ContextCompat.getColor(app, R.color.textHint);
        // The row with no live grant draws its file name in the hint color, and the row with a
        // grant in any other color.
        assertEquals(hint, ((TextView) shopping.findViewById(R.id.file_name)).getCurrentTextColor());
        assertFalse(hint == ((TextView) trip.findViewById(R.id.file_name)).getCurrentTextColor());

        trip.findViewById(R.id.uri_preview).performClick();
        // Preview starts the editor for a result; the test takes that intent from the result queue
        // and starts it by hand.
        Intent edit = shadowOf(permits).getNextStartedActivityForResult().intent;
        Activity editor = AppTestSupport.bringUp(edit);
        assertEquals("Trip plan", ((TextView) editor.findViewById(R.id.awe_title)).getText().toString());

        // A long press on the count releases every grant: the resolver's persisted list and the
        // database rows both end empty, and the count reads zero.
        permits.findViewById(R.id.uri_count).performLongClick();
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertTrue(NotesDatabase.getInstance(app).queryUriPermissions("", "").isEmpty());
        assertEquals(permits.getString(R.string.uri_permits_granted, 0), ((TextView) permits.findViewById(R.id.uri_count)).getText().toString());
    }
}
