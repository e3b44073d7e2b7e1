/*
 * Drives the note editor through Robolectric from every place it can be opened, then checks what
 * lands in NotesDatabase and on the screens that show it. Each test starts from setUp's fresh app
 * state with the jar screen running. It opens an editor through a real click, notification, widget
 * extra or share intent, types into its fields, and saves through the shared save helper, which
 * returns the id the editor puts in its result intent. Assertions then read the stored ItemRecord,
 * the category and Tags tables, and the texts a timeline or editor view tree shows. The static
 * helpers are package-visible so other tests can reuse the same database, typing, tapping and
 * view-walking steps.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.notifications.NotificationHelper;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.StorageFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The note editor (ActivityAddAwe) and its dialogs, started where a user starts them: the add buttons, a calendar
 * day, the add widget, the write reminder, a timeline row's edit button and a share from another app.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * The jar screen started in setUp; its add button is the usual way tests reach the editor, so
     * it must be running before any test body.
     */
    private Activity jar;

    /**
     * Resetting before starting keeps notes, categories and settings from one test out of the
     * next, since several tests count notes or read remembered settings.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        jar = AppTestSupport.startApp(AppTestSupport.launcherIntent());
    }

    @Test
    public void aMemoryWrittenFromTheJarIsStoredAndTheTimelineShowsIt() {
        Activity editor = addFromJar();
        type(editor, R.id.awe_title, "Beach day");
        type(editor, R.id.section_text, "Swam at dawn");
        type(editor, R.id.awe_keywords, "sea");
        editor.findViewById(R.id.awe_date_yesterdate).performClick();
        tapCategory(editor, "Family");
        tapCategory(editor, "Travel");

        // The clicks above feed one save: the yesterday button gives isoDate(-1), two category
        // taps give two ids, and the keyword field gives one tag. Category ids are compared sorted
        // because their stored order is not under test.
        ItemRecord note = db().getNoteById(save(editor));
        assertEquals("Beach day", note.getKey());
        assertEquals("Swam at dawn", note.getRawTitle(0));
        assertEquals(isoDate(-1), note.getType());
        assertEquals(sorted(catId("Family"), catId("Travel")), sorted(note.getCategoryIds().toArray(new Integer[0])));
        assertEquals(Collections.singletonList("sea"), note.getPathList());
        // A count of 1 on Travel shows that saving also raised that category's memory counter.
        assertEquals(1, category("Travel").getCount());

        Activity timeline = AppTestSupport.bringUp(new Intent(jar, ActivityAweList.class));
        List<String> shown = texts(timeline.findViewById(R.id.awe_list));
        // The timeline shows tags with a leading '#', while the stored path list holds them bare;
        // the list is passed as the message so a failure shows what was actually rendered.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Beach day", "Swam at dawn", "Family", "Travel", "#sea")));
    }

    @Test
    public void backWithContentSavesButCancelAndAnEmptyNoteLeaveNothing() {
        Activity editor = addFromJar();
        type(editor, R.id.section_text, "Only a text");
        // Back with only body text still saves; the id is read from the result intent once the
        // activity reports it is finishing.
        editor.onBackPressed();
        AppTestSupport.pumpUntil(editor::isFinishing);
        ItemRecord note = db().getNoteById(shadowOf(editor).getResultIntent().getIntExtra("aweId", -1));
        assertEquals("Only a text", note.getRawTitle(0));
        // with no category chosen the memory goes to General
        assertEquals(Collections.singletonList(1), note.getCategoryIds());

        editor = addFromJar();
        type(editor, R.id.awe_title, "Not kept");
        // Cancel finishes without setting any result, so no id comes back.
        editor.findViewById(R.id.button_cancel).performClick();
        assertTrue(editor.isFinishing());
        assertNull(shadowOf(editor).getResultIntent());

        editor = addFromJar();
        // OK on an editor with nothing typed also finishes with no result.
        editor.findViewById(R.id.button_ok).performClick();
        assertTrue(editor.isFinishing());
        assertNull(shadowOf(editor).getResultIntent());
        // Only the back-pressed note exists, so neither the cancel nor the empty OK wrote a row.
        assertEquals(1, db().countNotes(false));
    }

    @Test
    public void aCalendarDayTheAddWidgetAndTheWriteReminderOpenTheEditor() {
        Context context = RuntimeEnvironment.getApplication();
        Activity calendar = AppTestSupport.bringUp(new Intent(context, ActivityCalendar.class));
        // Derives the first day of the current month from yyyymmdd, e.g. 20230204 / 100 * 100 + 1
        // is 20230201.
        int firstOfMonth = isoDate(0) / 100 * 100 + 1;
        // this month's cell, then its first day (a day without memories)
        ((ViewGroup) calendar.findViewById(R.id.calendar_grid)).getChildAt(0).performClick();
        AdapterView<?> days = calendar.findViewById(R.id.calendar);
        // Pumped before the search so the day list's children exist to be matched.
        AppTestSupport.pump();
        // Day cells carry their yyyymmdd as the view tag, so the loop clicks whichever child holds
        // the first of the month.
        for (int i = 0; i < days.getChildCount(); i++)
            if (Integer.valueOf(firstOfMonth).equals(days.getChildAt(i).getTag()))
                days.performItemClick(days.getChildAt(i), i, i);
        Activity editor = AppTestSupport.followStart(calendar);
        type(editor, R.id.section_text, "First day of the month");
        assertEquals(firstOfMonth, db().getNoteById(save(editor)).getType());

        // The widget goes through the launcher activity with the WidgetAddMemory extra, and
        // startApp returns the editor it ends on.
        editor = AppTestSupport.startApp(new Intent(context, ActivityLauncher.class)
                .addCategory(Intent.CATEGORY_LAUNCHER).putExtra("WidgetAddMemory", true));
        type(editor, R.id.section_text, "From the widget");
        assertEquals("From the widget", db().getNoteById(save(editor)).getRawTitle(0));
        // started from the widget, the app goes on to the timeline
        assertEquals(ActivityAweList.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        NotificationHelper.showWriteReminder(context);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        AppTestSupport.pumpUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // The notification's content intent is a PendingIntent; its saved intent is started
        // directly, as a tap would.
        ShadowPendingIntent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent);
        editor = AppTestSupport.bringUp(tap.getSavedIntent());
        type(editor, R.id.section_text, "After the reminder");
        assertEquals("After the reminder", db().getNoteById(save(editor)).getRawTitle(0));
        // Saving from the reminder's editor leaves no notification posted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Three saves in this test, one per entry point.
        assertEquals(3, db().countNotes(false));
    }

    @Test
    public void aTimelineRowOpensItsMemoryAndSaveUpdatesItWithItsTagCounters() {
        // written from the timeline's add button, which then lists it
        ActivityAweList timeline = (ActivityAweList) AppTestSupport.bringUp(new Intent(jar, ActivityAweList.class));
        timeline.findViewById(R.id.button_add).performClick();
        // The start request is peeked, not consumed, so the same intent can later go to
        // receiveResult and match the timeline's request.
        Intent add = shadowOf(timeline).peekNextStartedActivityForResult().intent;
        Activity editor = AppTestSupport.followStart(timeline);
        type(editor, R.id.awe_title, "Trip");
        type(editor, R.id.section_text, "By the sea");
        tapCategory(editor, "Family");
        tapCategory(editor, "Travel");
        // awe_super toggles the star: on for the first save, off again after the second click
        // below.
        editor.findViewById(R.id.awe_super).performClick();
        pickTags(editor, "sea|sun");
        int id = save(editor);
        // The editor's result is handed to the timeline by hand, because Robolectric does not
        // route it between the two activities on its own.
        shadowOf(timeline).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        AppTestSupport.pump();
        assertTrue(texts(timeline.findViewById(R.id.awe_list)).contains("Trip"));

        timeline.findViewById(R.id.cell_awe_edit).performClick();
        Intent edit = shadowOf(timeline).peekNextStartedActivityForResult().intent;
        editor = AppTestSupport.followStart(timeline);
        assertEquals("Trip", ((EditText) editor.findViewById(R.id.awe_title)).getText().toString());
        assertEquals("By the sea", ((EditText) editor.findViewById(R.id.section_text)).getText().toString());
        assertTrue(texts(editor.findViewById(R.id.awe_tag_container)).containsAll(Arrays.asList("#sea", "#sun")));

        // one category and one tag swapped in the same edit, the star taken off
        type(editor, R.id.awe_title, "Trip to the coast");
        editor.findViewById(R.id.awe_super).performClick();
        tapCategory(editor, "Travel");
        tapCategory(editor, "Friends");
        pickTags(editor, "sea|wave");
        // Editing an existing memory returns the same id instead of creating a new row.
        assertEquals(id, save(editor));

        ItemRecord note = db().getNoteById(id);
        assertEquals("Trip to the coast", note.getKey());
        assertEquals(sorted(catId("Family"), catId("Friends")), sorted(note.getCategoryIds().toArray(new Integer[0])));
        assertEquals(Arrays.asList("sea", "wave"), note.getPathList());
        assertFalse(note.isFlagged());
        // Each entry reads name=num/numSuper. Family and Friends count each tag once with no
        // starred use, because the star was removed. Travel, taken off the memory, and sun,
        // dropped from the tags, keep no non-zero counters.
        assertEquals(Arrays.asList("sea=1/0", "wave=1/0"), tagCounts("Family"));
        assertEquals(Arrays.asList("sea=1/0", "wave=1/0"), tagCounts("Friends"));
        assertEquals(Collections.emptyList(), tagCounts("Travel"));
        assertEquals(1, db().countNotes(false));

        shadowOf(timeline).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        AppTestSupport.pump();
        List<String> shown = texts(timeline.findViewById(R.id.awe_list));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Trip to the coast", "Friends", "#wave")));
        assertFalse(shown.toString(), shown.contains("Travel") || shown.contains("#sun"));
    }

    @Test
    public void aShareFromAnotherAppFillsTheFirstSectionWithAtMostSixStreams() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Uri> streams = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            File photo = new File(context.getCacheDir(), "shared" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // The quality 90 - i differs per file, so the seven files are not all identical
                // and the byte comparison below ties each copy to its own source in order.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90 - i, out);
            }
            // The authority must match the FileProvider the app declares, or getUriForFile throws.
            streams.add(FileProvider.getUriForFile(context, "com.belrafen.jarofawesome.provider", photo));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putExtra(Intent.EXTRA_SUBJECT, "Holiday photos").putExtra(Intent.EXTRA_TEXT, "Look at these")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        // the manifest's filter is what lets another app reach the editor
        ResolveInfo target = context.getPackageManager().queryIntentActivities(share, 0).get(0);
        // Takes the first activity the share resolves to and starts it explicitly with the same
        // share intent.
        Activity editor = AppTestSupport.bringUp(share.setClassName(context, target.activityInfo.name));

        ViewGroup media = editor.findViewById(R.id.section_multiple_photo_container);
        // Seven streams were shared, but only six are loaded; waiting for exactly six keeps the
        // check from passing early.
        AppTestSupport.pumpUntil(() -> media.getChildCount() == 6);
        assertEquals("Holiday photos", ((EditText) editor.findViewById(R.id.awe_title)).getText().toString());
        assertEquals("Look at these", ((EditText) editor.findViewById(R.id.section_text)).getText().toString());

        ItemRecord note = db().getNoteById(save(editor));
        assertEquals("Look at these", note.getRawTitle(0));
        // the seventh stream is left out; the six are copies in the app's media folder
        List<String> paths = note.getSourceUrlsAt(0);
        assertEquals(6, paths.size());
        for (int i = 0; i < 6; i++) {
            File copy = new File(paths.get(i));
            // Copies land in StorageFiles.getTypedDir(context, 0), and their bytes match streams 1
            // to 6 in order.
            assertEquals(StorageFiles.getTypedDir(context, 0), copy.getParentFile());
            assertArrayEquals(Files.readAllBytes(new File(context.getCacheDir(), "shared" + (i + 1) + ".jpg").toPath()),
                    Files.readAllBytes(copy.toPath()));
        }
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0), note.getSourceIdsAt(0));
        assertEquals(ActivityAweList.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDateComesFromTheCalendarTheTextInputOrTheLastDatePicked() {
        FragmentActivity editor = (FragmentActivity) addFromJar();
        // A new memory starts with the today button active.
        assertTrue(editor.findViewById(R.id.awe_date_today).isActivated());
        editor.findViewById(R.id.awe_date_picker).performClick();
        Dialog calendar = dialog(editor, "DialogCalendar");
        // Picks the 10th, or the 11th when today is the 10th, so the picked day always differs
        // from the one already shown.
        int day = isoDate(0) % 100 == 10 ? 11 : 10;
        tapCalendarDay(calendar.findViewById(R.id.calendar), day);
        calendar.findViewById(R.id.dialog_button_positive).performClick();
        // Builds the expected label from the current month and the picked day, e.g. 20230200 + 10
        // = 20230210, formatted as the editor formats it.
        String picked = DateTextHelper.formatIsoDate(isoDate(0) / 100 * 100 + day);
        assertEquals(picked, ((TextView) editor.findViewById(R.id.awe_date_display)).getText().toString());
        // opened again on that day, OK keeps it
        editor.findViewById(R.id.awe_date_picker).performClick();
        dialog(editor, "DialogCalendar").findViewById(R.id.dialog_button_positive).performClick();
        assertEquals(picked, ((TextView) editor.findViewById(R.id.awe_date_display)).getText().toString());

        // the calendar's text button switches to typing the date, and the setting remembers it
        editor.findViewById(R.id.awe_date_picker).performClick();
        dialog(editor, "DialogCalendar").findViewById(R.id.dialog_button_neutral).performClick();
        Dialog input = dialog(editor, "DialogDateInput");
        ((EditText) input.findViewById(R.id.input_year)).setText("2023");
        ((EditText) input.findViewById(R.id.input_month)).setText("02");
        ((EditText) input.findViewById(R.id.input_day)).setText("30");
        // a day the month doesn't have is refused and cleared
        assertEquals(editor.getString(R.string.error_date_nonexistent, "February", 30), ShadowToast.getTextOfLatestToast());
        // The toast and the cleared field follow from typing alone, with no button pressed, so the
        // day is checked as it is entered.
        assertEquals("", ((EditText) input.findViewById(R.id.input_day)).getText().toString());
        ((EditText) input.findViewById(R.id.input_day)).setText("04");
        input.findViewById(R.id.dialog_button_positive).performClick();
        type(editor, R.id.section_text, "A typed date");
        // 20230204 is 2023 * 10000 + 2 * 100 + 4, the date typed above.
        assertEquals(20230204, db().getNoteById(save(editor)).getType());

        // the next memory offers the date picked last, and the date button now opens the text input
        editor = (FragmentActivity) addFromJar();
        editor.findViewById(R.id.awe_date_last).performClick();
        type(editor, R.id.section_text, "Same day");
        editor.findViewById(R.id.awe_date_picker).performClick();
        AppTestSupport.pump();
        // The text input opens in place of the calendar because the switch to typing was
        // remembered.
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("DialogDateInput"));
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("DialogCalendar"));
        // and its calendar button goes back to the calendar
        dialog(editor, "DialogDateInput").findViewById(R.id.dialog_button_neutral).performClick();
        dialog(editor, "DialogCalendar");
        // Going back to the calendar sets dateInputFormat to 0 again.
        assertEquals(0, AppSettings.dateInputFormat);
        // The last-date button gives the second memory the typed date too.
        assertEquals(20230204, db().getNoteById(save(editor)).getType());
    }

    @Test
    public void categoriesAreAddedRenamedRecolouredAndDeletedInTheEditor() {
        FragmentActivity editor = (FragmentActivity) addFromJar();
        View categories = editor.findViewById(R.id.awe_cat_container);
        int family = catId("Family");
        ((View) categories.findViewWithTag("cat" + family).getParent()).performLongClick();
        Dialog edit = dialog(editor, "DialogEditCat");
        ((EditText) edit.findViewById(R.id.dialog_edit_cat_name)).setText("Kin");
        edit.findViewById(R.id.dialog_edit_cat_color).performClick();
        AppTestSupport.pump();
        AdapterView<?> colours = edit.findViewById(R.id.dialog_edit_cat_color_picker);
        // Chooses index 3, or 4 if Family already uses 3, so the saved colour is a real change.
        int colour = category("Family").getColorIndex() == 3 ? 4 : 3;
        colours.performItemClick(colours.getChildAt(colour), colour, colour);
        edit.findViewById(R.id.dialog_button_positive).performClick();
        // Renaming keeps the id; the wait polls until the database shows the new name.
        AppTestSupport.pumpUntil(() -> category("Kin") != null);
        assertEquals(family, catId("Kin"));
        assertEquals(colour, category("Kin").getColorIndex());

        ((View) categories.findViewWithTag("cat" + catId("Work")).getParent()).performLongClick();
        // The edit dialog's neutral button leads to a confirm dialog, and only its positive button
        // removes Work.
        dialog(editor, "DialogEditCat").findViewById(R.id.dialog_button_neutral).performClick();
        dialog(editor, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pumpUntil(() -> category("Work") == null);

        ((View) withText(categories, "+").getParent()).performClick();
        Dialog newCategory = dialog(editor, "DialogNewCat");
        // a blank name is not saved
        ((EditText) newCategory.findViewById(R.id.dialog_edit_cat_name)).setText("  ");
        newCategory.findViewById(R.id.dialog_button_positive).performClick();
        // The dialog stays open on a whitespace-only name.
        assertTrue(newCategory.isShowing());
        ((EditText) newCategory.findViewById(R.id.dialog_edit_cat_name)).setText("Garden");
        newCategory.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pumpUntil(() -> category("Garden") != null);

        tapCategory(editor, "Kin");
        type(editor, R.id.section_text, "Planted tomatoes");
        List<String> shown = texts(categories);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Garden", "Kin")) && !shown.contains("Family") && !shown.contains("Work"));
        // the new category is chosen for the memory as it is made
        ItemRecord note = db().getNoteById(save(editor));
        // The memory holds Garden, which was never tapped, plus the renamed Family id.
        assertEquals(sorted(catId("Garden"), family), sorted(note.getCategoryIds().toArray(new Integer[0])));
    }

    @Test
    public void withSuggestionsOffTagsAreTypedAndACommaCompletesEach() {
        // Setting 62 is switched off before addFromJar, so the editor starts with it already off.
        AppSettings.setBooleanSetting(jar, 62, false);
        Activity editor = addFromJar();
        type(editor, R.id.section_text, "Lunch outside");
        type(editor, R.id.awe_keywords, "sea,");
        type(editor, R.id.awe_keywords, "sun,");
        // Each trailing comma turns the typed word into a tag chip and empties the field.
        assertEquals("", ((EditText) editor.findViewById(R.id.awe_keywords)).getText().toString());
        // a tag is taken off by tapping it
        ((View) withText(editor.findViewById(R.id.awe_tag_container), "#sea").getParent()).performClick();
        type(editor, R.id.awe_keywords, "picnic");
        // The word left in the field without a comma is still saved as a tag, after the chips
        // already made.
        assertEquals(Arrays.asList("sun", "picnic"), db().getNoteById(save(editor)).getPathList());
    }

    // ---- helpers shared with TagSearchTest ----

    private Activity addFromJar() {
        // Opens the editor through the jar's add button and returns the activity that click
        // started.
        jar.findViewById(R.id.button_add).performClick();
        return AppTestSupport.followStart(jar);
    }

    static NotesDatabase db() {
        // The database is fetched for the application context, so every helper and test uses the
        // same instance.
        return NotesDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    static ColorItem category(String name) {
        // Linear scan over all categories that returns the first with this exact name, or null;
        // catId and tapCategory dereference the result, so they need the category to exist.
        for (ColorItem c : db().getCategories(null, false)) if (name.equals(c.getText())) return c;
        return null;
    }

    static int catId(String name) {
        return category(name).getId();
    }

    /**
     * Sets the text directly, so text watchers run but no key events are sent.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * The tagged view is a child of the chip, so the click goes to its parent.
     */
    static void tapCategory(Activity editor, String name) {
        ((View) editor.findViewById(R.id.awe_cat_container).findViewWithTag("cat" + catId(name)).getParent()).performClick();
    }

    static Dialog dialog(FragmentActivity host, String tag) {
        // Polls until the fragment with this tag has been added, then returns the Dialog it shows.
        AppTestSupport.pumpUntil(() -> host.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps a day of the month a CalendarView shows, as a screen reader user does. */
    static void tapCalendarDay(View view, int day) {
        // Recurses through the tree. Only a SimpleMonthView whose left edge is at 0 takes the
        // click, so month pages laid out beside it are skipped, and the day number is used as the
        // virtual view id.
        if (view.getClass().getSimpleName().equals("SimpleMonthView") && view.getLeft() == 0)
            view.getAccessibilityNodeProvider().performAction(day, AccessibilityNodeInfo.ACTION_CLICK, null);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tapCalendarDay(((ViewGroup) view).getChildAt(i), day);
    }

    /** The tag field opens the tag picker (request 6); its answer comes back as the picker sends it. */
    static void pickTags(Activity editor, String selectedTags) {
        // Tapping the tag field starts the picker. The test checks that the intent targets
        // ActivityTagSearch, then answers with selectedTags, a '|'-separated list such as
        // "sea|sun".
        editor.findViewById(R.id.awe_keywords).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivityTagSearch.class.getName(), picker.getComponent().getClassName());
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selectedTags", selectedTags));
    }

    /** "name=num/numSuper" of the category's tags whose counters are not zero. */
    static List<String> tagCounts(String category) {
        // Rows are read straight from the Tags table, sorted by name, with all-zero rows left out;
        // a tag used once and never starred reads sea=1/0.
        List<String> out = new ArrayList<>();
        try (android.database.Cursor c = db().getReadableDatabase().rawQuery(
                "SELECT name, num, numSuper FROM Tags WHERE _idCat = ? AND (num != 0 OR numSuper != 0) ORDER BY name", new String[]{String.valueOf(catId(category))})) {
            while (c.moveToNext()) out.add(c.getString(0) + "=" + c.getInt(1) + "/" + c.getInt(2));
        }
        return out;
    }

    /** Taps Save and returns the id the editor hands back. */
    static int save(Activity editor) {
        // The result intent is read only after the editor is finishing. An editor that sets no
        // result leaves getResultIntent null and this line fails, so save suits only content that
        // will be stored.
        editor.findViewById(R.id.button_ok).performClick();
        AppTestSupport.pumpUntil(editor::isFinishing);
        return shadowOf(editor).getResultIntent().getIntExtra("aweId", -1);
    }

    /** yyyymmdd of today plus the given days. */
    static int isoDate(int days) {
        // Calendar.add rolls months and years over, so isoDate(-1) on the first of a month gives
        // the last day of the month before.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // Calendar.MONTH is zero-based, hence the +1 before packing year, month and day as
        // yyyymmdd.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
    }

    static List<Integer> sorted(Integer... ids) {
        // Copied into an ArrayList because Arrays.asList only wraps the array. The sorted result
        // compares equal whatever order the ids were stored in.
        List<Integer> out = new ArrayList<>(Arrays.asList(ids));
        Collections.sort(out);
        return out;
    }

    static TextView withText(View view, String text) {
        // Depth-first: the view itself is tested first, then each child in order. contentEquals
        // compares the shown CharSequence as plain text, and null comes back when nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts a view shows. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE is skipped along with all its children, so hidden rows never
        // count as shown; EditTexts are TextViews and are included, trimmed.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
