/*
 * Robolectric tests for the timeline list. Memories are written by driving the editor with a day
 * offset, category, tags and super flag. Media files are made in the app's media directory and
 * attached straight through NotesDatabase. Each test then opens the timeline and reads what it
 * lists, mostly through listed, which reads listState.items and returns an empty list when the
 * no-results view shows. Dialogs are found by fragment tag once both the fragment and its dialog
 * exist. Results of started activities are handed back by hand, since activities started under
 * Robolectric are only recorded. Premium features are bought first wherever a test needs them.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrafen.jarofawesome.media.DateStatsViewHolder;
import com.belrafen.jarofawesome.media.GridCellViewHolder;
import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.StorageFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The timeline (ActivityAweList): browsing, the filter and time-span dialogs, the extras other screens send,
 * search, the actions on one memory and unlocking private memories. Memories are written through the editor;
 * media are attached through the note store.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    /**
     * Category numbers. The editor and the filter dialog tag their category views "cat" plus this
     * number.
     */
    static final int FAMILY = 2, TRAVEL = 4;
    /**
     * Replaced in setUp for every test, and again in the private-memory test after its second
     * reset.
     */
    Activity jar;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        jar = AppTestSupport.startApp(AppTestSupport.launcherIntent());
    }

    @Test
    public void theTimelineListsMemoriesNewestFirstPagesOnAndShowsThemAsAGrid() {
        // Written out of date order, so the listing order can come only from the dates, not from
        // insertion.
        int oldest = write(-10, "Oldest", "first", "a", 0, false);
        write(0, "Newest", "third", "c", 0, false);
        write(-3, "Middle", "second", "b", 0, false);
        NotesDatabase db = NotesDatabase.getInstance(jar);
        ItemRecord copy = db.getNoteById(oldest);
        // 120 copies of the oldest memory bring the total to 123, more than one page.
        for (int i = 0; i < 120; i++) db.insertNote(copy);

        jar.findViewById(R.id.button_listing).performClick();
        ActivityAweList list = (ActivityAweList) AppTestSupport.followStart(jar);
        assertEquals(Arrays.asList("Newest", "Middle", "Oldest"), listed(list).subList(0, 3));
        // The first page holds 100 of the 123.
        assertEquals(100, list.listState.getItemCount());
        // scrolling near the end of the page loads the next one
        list.aweList.smoothScrollToPosition(95);
        // Scrolling to position 95 of 100 loads the rest: 100 + 23 = 123.
        AppTestSupport.pumpUntil(() -> list.listState.getItemCount() == 123);
        // scrolling back up shows the button that goes to the top
        list.aweList.smoothScrollBy(0, -400);
        AppTestSupport.pumpUntil(() -> list.gotoTopButton.getVisibility() == View.VISIBLE);
        list.gotoTopButton.performClick();
        AppTestSupport.pump();
        // After the tap, the first child is adapter position 0, the top of the list.
        assertEquals(0, list.aweList.getChildAdapterPosition(list.aweList.getChildAt(0)));

        // with the grid layout setting the same memories show as cells, newest first
        AppSettings.setBooleanSetting(jar, 29, true);
        ActivityAweList grid = openTimeline();
        assertEquals(View.VISIBLE, grid.noteGrid.getVisibility());
        // The cells are read in adapter order, one holder at a time.
        assertEquals(Arrays.asList("Newest", "Middle", "Oldest"), gridTitles(grid).subList(0, 3));

        // back in the list layout, a day's list as the viewer opens it pages on the same way below its load-more
        // cells
        AppSettings.setBooleanSetting(jar, 29, false);
        // The viewer opens on the oldest memory, whose day also holds its 120 copies, 121 memories
        // in all.
        ActivityRandomAwe viewer = (ActivityRandomAwe) AppTestSupport.bringUp(
                new Intent(jar, ActivityRandomAwe.class).putExtra("aweId", oldest));
        viewer.findViewById(R.id.cell_in_list).performClick();
        ActivityAweList day = (ActivityAweList) AppTestSupport.followStart(viewer);
        // That day's list also loads 100 first.
        assertEquals(100, day.listState.items.size());
        day.aweList.smoothScrollToPosition(95);
        // The second page adds the last 21, giving 121.
        AppTestSupport.pumpUntil(() -> day.listState.items.size() == 121);
    }

    @Test
    public void mediaTabsListPhotosAndFilesAndATapOpensTheMediumOrItsMemory() throws Exception {
        // Only two of the three memories get a medium. Plain has none, so it must appear in
        // neither tab.
        int pic = write(-1, "Pic", "x", "a", 0, false);
        int doc = write(-2, "Doc", "y", "b", 0, false);
        write(-3, "Plain", "z", "b", 0, false);
        File png = picture("p.png");
        File txt = file("notes.txt", "hello notes");
        // The two memories get different kind numbers, and the tabs below show the picture under
        // photos and the text file under files.
        attach(jar, pic, Collections.singletonList(png.getPath()), Collections.singletonList(0));
        attach(jar, doc, Collections.singletonList(txt.getPath()), Collections.singletonList(4));
        ActivityAweList list = openTimeline();

        list.findViewById(R.id.button_photos).performClick();
        AppTestSupport.pumpUntil(() -> list.mediaGrid.getChildCount() > 0);
        // Only one memory has a photo, so the grid holds one item.
        assertEquals(1, list.mediaGrid.getAdapter().getItemCount());
        View photo = list.mediaGrid.getChildAt(0).findViewById(R.id.cell_img);
        // The cell can show before its click listener is set, so the test waits for the listener
        // before tapping.
        AppTestSupport.pumpUntil(photo::hasOnClickListeners);
        photo.performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(com.belrafen.jarofawesome.utils.FullscreenImageActivity.class.getName(), opened.getComponent().getClassName());
        // The full-screen viewer gets the file's path as imgPath.
        assertEquals(png.getPath(), opened.getStringExtra("imgPath"));
        photo.performLongClick();
        // A long press opens the memory the photo belongs to, by its id.
        assertEquals(pic, shadowOf(list).getNextStartedActivity().getIntExtra("aweId", -1));

        // the files tab is premium: unpaid, its button shows the notes
        list.findViewById(R.id.button_files).performClick();
        AppTestSupport.pump();
        // Without the purchase the tab does not switch and stays at 0.
        assertEquals(0, list.currentTab3);
        AppTestSupport.buy("p_ja_media_files", R.id.premium_media_files);
        // Registers an activity that can view text/plain, so the files tab's view intent has a
        // target.
        viewerFor("text/plain");
        list.findViewById(R.id.button_files).performClick();
        AppTestSupport.pumpUntil(() -> list.mediaFilesList.getChildCount() > 0);
        assertEquals(1, list.mediaFilesList.getAdapter().getItemCount());
        View row = list.mediaFilesList.getChildAt(0);
        row.performClick();
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The opened URI is read through the content resolver and must give back the file's text.
        assertEquals("hello notes", read(list, view.getData()));
        row.performLongClick();
        assertEquals(doc, shadowOf(list).getNextStartedActivity().getIntExtra("aweId", -1));
    }

    @Test
    public void theFilterDialogNarrowsByCategoryTagSuperAndMedia() throws Exception {
        // Fam is a super family memory tagged alpha, and Trip a travel one tagged beta. Gen has no
        // category, the tag alpha and a photo.
        write(-1, "Fam", "x", "alpha", FAMILY, true);
        write(-2, "Trip", "y", "beta", TRAVEL, false);
        int gen = write(-3, "Gen", "z", "alpha", 0, false);
        attach(jar, gen, Collections.singletonList(picture("g.png").getPath()), Collections.singletonList(0));
        ActivityAweList list = openTimeline();

        Dialog filters = openFilters(list);
        category(filters, FAMILY).performClick();
        apply(filters);
        // Only Fam is in the family category.
        assertEquals(Arrays.asList("Fam"), listed(list));

        // the tag button picks tags in the tag search, then the dialog comes back with them
        filters = openFilters(list);
        // Clears the category chosen before, so only the tag filters next.
        filters.findViewById(R.id.filter_remove).performClick();
        filters.findViewById(R.id.filter_tag_button).performClick();
        // followResult only peeks at the start, so returnResult below can still take it and check
        // its request code, 6.
        ActivityTagSearch tags = (ActivityTagSearch) followResult(list);
        // The suggestion views arrive after the picker starts, so the test waits for alpha's.
        AppTestSupport.pumpUntil(() -> tags.searchTagsLayout.findViewWithTag("alpha") != null);
        tags.searchTagsLayout.findViewWithTag("alpha").performClick();
        tags.findViewById(R.id.button_ok).performClick();
        returnResult(list, tags, 6);
        // After the result, the filter dialog is open again with alpha in it.
        apply(dialog(list, "DialogFilters"));
        // Both alpha memories are listed, newest first: Fam one day back, Gen three.
        assertEquals(Arrays.asList("Fam", "Gen"), listed(list));

        filters = openFilters(list);
        // Turning super on while alpha stays selected leaves only Fam.
        filters.findViewById(R.id.dialog_filter_super).performClick();
        apply(filters);
        assertEquals(Arrays.asList("Fam"), listed(list));

        // a filter that matches nothing (travel and the tag alpha): the list says so and offers to remove the filters
        filters = openFilters(list);
        // This click turns super off again. Travel plus alpha fits no memory, since Trip is tagged
        // beta.
        filters.findViewById(R.id.dialog_filter_super).performClick();
        category(filters, TRAVEL).performClick();
        apply(filters);
        assertEquals(View.VISIBLE, list.noResultsView.getVisibility());
        list.noResRemoveAllView.performClick();
        AppTestSupport.pump();
        // Removing all filters lists all three, newest first.
        assertEquals(Arrays.asList("Fam", "Trip", "Gen"), listed(list));

        filters = openFilters(list);
        filters.findViewById(R.id.filter_media).performClick();
        filters.findViewById(R.id.filter_media_photos).performClick();
        apply(filters);
        // Only Gen has a photo.
        assertEquals(Arrays.asList("Gen"), listed(list));
    }

    @Test
    public void aWordInTheJarOrACategoryFromTheStatsOpensTheListFiltered() {
        write(-1, "Fam", "x", "alpha", FAMILY, true);
        write(-2, "Family too", "y", "beta", FAMILY, false);
        write(-3, "Gen", "z", "alpha", 0, false);
        // A fresh jar screen, held in a local that hides the field, so it shows the memories
        // written just above.
        ActivityJar jar = (ActivityJar) AppTestSupport.startApp(AppTestSupport.launcherIntent());

        // findText finds the view in the jar whose trimmed text is alpha.
        findText(jar.findViewById(R.id.jar), "alpha").performClick();
        ActivityAweList list = (ActivityAweList) AppTestSupport.followStart(jar);
        assertEquals(Arrays.asList("Fam", "Gen"), listed(list));
        // The word that opened the list is shown in its message.
        assertEquals("alpha", list.messageText.getText().toString());

        // the statistics send a category, with "super" in their super mode
        list = (ActivityAweList) AppTestSupport.bringUp(new Intent(jar, ActivityAweList.class)
                .putExtra("cat", String.valueOf(FAMILY)).putExtra("super", true));
        assertEquals(Arrays.asList("Fam"), listed(list));
        assertEquals(View.VISIBLE, list.filterStarView.getVisibility());
    }

    @Test
    public void theTimeSpanDialogNarrowsAndSortsTheList() {
        // Ten, twenty and four hundred days back.
        write(-10, "Recent", "x", "a", 0, false);
        write(-20, "Month", "y", "b", 0, false);
        write(-400, "Old", "z", "c", 0, false);
        ActivityAweList list = openTimeline();

        // newest first, "one month ago" lists what is older than a month
        Dialog span = openSpan(list);
        span.findViewById(R.id.timespan_month).performClick();
        apply(span);
        // Only the 400-day-old memory is older than a month; the 10- and 20-day-old ones are too
        // recent.
        assertEquals(Arrays.asList("Old"), listed(list));

        // oldest first over all time
        span = openSpan(list);
        // The same dialog flips the sort order and widens the span to all time.
        span.findViewById(R.id.timespan_sort).performClick();
        span.findViewById(R.id.timespan_all).performClick();
        apply(span);
        assertEquals(Arrays.asList("Old", "Month", "Recent"), listed(list));

        // the last week holds nothing: the list says so and the span can be removed
        span = openSpan(list);
        // The newest memory is ten days old, so the last week holds none.
        span.findViewById(R.id.timespan_week).performClick();
        apply(span);
        assertEquals(View.VISIBLE, list.noResultsView.getVisibility());
        // The no-results view shows the line that points to the time span.
        assertEquals(View.VISIBLE, list.noResTimespanView.getVisibility());
        list.noResRemoveAllView.performClick();
        AppTestSupport.pump();
        // With the span removed, all three are back.
        assertEquals(3, listed(list).size());
    }

    @Test
    public void aCalendarDayOrTheViewerOpenTheListOnTheirDayAndBackReturnsThere() {
        // Today's day key, which is also the tag the day grid gives today's cell.
        int today = DateTextHelper.getDayKey(0);
        int picnic = write(0, "Picnic", "x", "a", 0, false);
        write(0, "Museum", "y", "b", 0, false);
        write(-1, "Yesterday", "z", "c", 0, false);

        ActivityCalendar calendar = (ActivityCalendar) AppTestSupport.bringUp(new Intent(jar, ActivityCalendar.class));
        AppTestSupport.pump();
        ((DateStatsViewHolder) calendar.statsList.findViewHolderForAdapterPosition(0)).rootView.performClick();
        AppTestSupport.pump();
        View day = calendar.dayGrid.findViewWithTag(today);
        // The position passed is the cell's child index in the grid.
        calendar.dayGrid.performItemClick(day, calendar.dayGrid.indexOfChild(day), 0);
        ActivityAweList list = (ActivityAweList) AppTestSupport.followStart(calendar);
        // Both of today's memories are listed; Museum, written later, comes first.
        assertEquals(Arrays.asList("Museum", "Picnic"), listed(list));
        // the cell below the day's memories reaches one day further back
        row(list, 3).performClick();
        AppTestSupport.pump();
        // Reaching one day further back adds Yesterday after today's two.
        assertEquals(Arrays.asList("Museum", "Picnic", "Yesterday"), listed(list));
        list.onBackPressed();
        // Back starts the calendar again rather than only closing the list.
        assertEquals(ActivityCalendar.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        ActivityRandomAwe viewer = (ActivityRandomAwe) AppTestSupport.bringUp(
                new Intent(jar, ActivityRandomAwe.class).putExtra("aweId", picnic));
        viewer.findViewById(R.id.cell_in_list).performClick();
        list = (ActivityAweList) AppTestSupport.followStart(viewer);
        assertEquals(Arrays.asList("Museum", "Picnic"), listed(list));
        list.onBackPressed();
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityRandomAwe.class.getName(), back.getComponent().getClassName());
        // The way back to the viewer carries the memory it was showing.
        assertEquals(picnic, back.getIntExtra("aweId", -1));

        // "timespan" opens the list with the time-span dialog on a custom range
        list = (ActivityAweList) AppTestSupport.bringUp(new Intent(jar, ActivityAweList.class).putExtra("timespan", "timespan"));
        // The time-span dialog uses the DialogNewCat tag, the same one openSpan looks for.
        assertEquals(View.VISIBLE, dialog(list, "DialogNewCat").findViewById(R.id.timespan_custom_range).getVisibility());
    }

    @Test
    public void searchIsPremiumAndFindsWordsIgnoringAccentsOrInsideWords() {
        // The accented title and a word found only inside coffee provide the two search cases.
        write(-1, "Café", "good coffee", "alpha", 0, false);
        write(-2, "Walk", "in the park", "beta", 0, false);
        ActivityAweList list = openTimeline();

        list.findViewById(R.id.button_search).performClick();
        // Unpaid, the search button shows a confirmation and no search header.
        assertTrue(dialog(list, "DialogConfirm").isShowing());
        assertEquals(View.GONE, list.searchHeader.getVisibility());
        AppTestSupport.buy("p_ja_search", R.id.premium_search);

        list.findViewById(R.id.button_search).performClick();
        assertEquals(View.VISIBLE, list.searchHeader.getVisibility());
        search(list, "cafe");
        // The unaccented cafe finds Café.
        assertEquals(Arrays.asList("Café"), listed(list));
        search(list, "ffee");
        // ffee lies inside coffee but is not found while setting 33 is off.
        assertEquals(View.VISIBLE, list.noResultsView.getVisibility());
        // the offers say what they do
        for (int offer : new int[]{R.id.no_res_change, R.id.no_res_remove_search}) {
            TextView view = list.findViewById(offer);
            assertTrue(view.getVisibility() == View.VISIBLE && view.getText().length() > 0);
        }
        // With setting 33 on, ffee finds the coffee memory.
        AppSettings.setBooleanSetting(list, 33, true);
        search(list, "ffee");
        assertEquals(Arrays.asList("Café"), listed(list));
        // With setting 41 off, cafe no longer matches Café.
        AppSettings.setBooleanSetting(list, 41, false);
        search(list, "cafe");
        assertEquals(View.VISIBLE, list.noResultsView.getVisibility());

        // erasing the search to nothing brings every memory back
        for (String left : new String[]{"caf", "ca", "c", ""}) list.searchView.setQuery(left, false);
        AppTestSupport.pump();
        // The empty query lists both memories, newest first.
        assertEquals(Arrays.asList("Café", "Walk"), listed(list));
    }

    @Test
    public void aMemoryIsEditedReorderedAndDeleted() {
        // First and Second share a day; Other day is four days older.
        int first = write(-1, "First", "x", "a", 0, false);
        write(-1, "Second", "y", "b", 0, false);
        write(-5, "Other day", "z", "a", 0, false);
        ActivityAweList list = openTimeline();
        // On the same day, the later-written Second is listed first.
        assertEquals(Arrays.asList("Second", "First", "Other day"), listed(list));

        View cell = row(list, 0);
        // Tapping the first cell shows its controls, while row 2, from another day, shows no
        // reorder control.
        cell.findViewById(R.id.cell_awe).performClick();
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.cell_awe_reorder).getVisibility());
        cell.findViewById(R.id.cell_awe_reorder).performClick();
        Dialog reorder = dialog(list, "reorderDialog");
        // Drags the first row down past the second, swapping First and Second within their day.
        AppTestSupport.dragFirstRowDown(reorder.findViewById(R.id.dialog_reorder_recycler));
        reorder.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        assertEquals(Arrays.asList("First", "Second", "Other day"), listed(list));
        // The database returns the new order too.
        assertEquals(Arrays.asList("First", "Second", "Other day"), titles(NotesDatabase.getInstance(list).queryNotes(null, 0, 0)));

        row(list, 0).findViewById(R.id.cell_awe_edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        // The editor is started with the memory's id under the extra awe.
        assertEquals(first, edit.intent.getIntExtra("awe", -1));
        Activity editor = AppTestSupport.bringUp(edit.intent);
        ((EditText) editor.findViewById(R.id.awe_title)).setText("First, edited");
        editor.findViewById(R.id.button_ok).performClick();
        AppTestSupport.pumpUntil(editor::isFinishing);
        // The editor's own result code and intent are passed back to the list, as the system would
        // do.
        shadowOf(list).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppTestSupport.pump();
        // The edited title replaces the old one in place.
        assertEquals(Arrays.asList("First, edited", "Second", "Other day"), listed(list));

        // Row 1 is Second, and its delete asks for confirmation first.
        row(list, 1).findViewById(R.id.cell_awe_delete).performClick();
        Dialog confirm = dialog(list, "DialogConfirm");
        confirm.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        assertEquals(Arrays.asList("First, edited", "Other day"), listed(list));
        // The database no longer holds Second either.
        assertEquals(Arrays.asList("First, edited", "Other day"), titles(NotesDatabase.getInstance(list).queryNotes(null, 0, 0)));
    }

    @Test
    public void inTheGridAMemoryIsViewedAndADeletedOneLeavesTheGrid() {
        int one = write(-1, "One", "x", "a", 0, false);
        write(-2, "Two", "y", "b", 0, false);
        AppSettings.setBooleanSetting(jar, 29, true);
        ActivityAweList grid = openTimeline();

        // The same holder is used for the view icon and then the delete button.
        GridCellViewHolder cell = (GridCellViewHolder) grid.noteGrid.findViewHolderForAdapterPosition(0);
        cell.rootView.performClick();
        cell.seeIcon.performClick();
        Intent view = shadowOf(grid).getNextStartedActivity();
        assertEquals(ActivityRandomAwe.class.getName(), view.getComponent().getClassName());
        // The viewer opens on the first cell's memory, One, the newest.
        assertEquals(one, view.getIntExtra("aweId", -1));

        cell.deleteButton.performClick();
        dialog(grid, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        // The deleted memory is gone from the database as well as from the grid.
        assertNull(NotesDatabase.getInstance(grid).getNoteById(one));
        assertEquals(Arrays.asList("Two"), gridTitles(grid));
    }

    @Test
    public void privateMemoriesShowOnceUnlockedWithThePassword() throws Exception {
        // The private purchase is made before the editor is opened.
        AppTestSupport.buy("p_ja_private", R.id.premium_private);
        write(-1, "Open", "x", "open", 0, false);
        Activity editor = AppTestSupport.bringUp(new Intent(jar, ActivityAddAwe.class));
        ((EditText) editor.findViewById(R.id.awe_title)).setText("Secret");
        ((EditText) editor.findViewById(R.id.awe_keywords)).setText("hidden");
        editor.findViewById(R.id.filter_private).performClick();
        // The same password is given to two password dialogs in turn.
        AppTestSupport.answerDialog((FragmentActivity) editor, "DialogPwd", R.id.dialog_pwd_edit, "pass-word");
        AppTestSupport.answerDialog((FragmentActivity) editor, "DialogPwd", R.id.dialog_pwd_edit, "pass-word");
        // Saving waits until the checkbox shows the memory as private.
        AppTestSupport.pumpUntil(((CheckBox) editor.findViewById(R.id.private_checkbox))::isChecked);
        editor.findViewById(R.id.button_ok).performClick();
        AppTestSupport.pumpUntil(editor::isFinishing);

        // after a new start the private memory is hidden, and its tag offers to unlock it
        AppTestSupport.resetAppState();
        jar = AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // Only Open is listed.
        assertEquals(Arrays.asList("Open"), listed(openTimeline()));
        // Opening by the private memory's tag shows nothing but offers to unlock.
        ActivityAweList list = (ActivityAweList) AppTestSupport.bringUp(new Intent(jar, ActivityAweList.class).putExtra("tag", "hidden"));
        assertEquals(View.VISIBLE, list.noResultsView.getVisibility());
        assertTrue(((TextView) list.unlockPrivateView).getText().length() > 0);
        list.unlockPrivateView.performClick();
        // A wrong password shows the wrong-password toast and unlocks nothing.
        AppTestSupport.answerDialog(list, "DialogPwd", R.id.dialog_pwd_edit, "wrong-word");
        AppTestSupport.pumpUntil(() -> list.getString(R.string.error_pwd_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, list.noResultsView.getVisibility());

        list.unlockPrivateView.performClick();
        AppTestSupport.answerDialog(list, "DialogPwd", R.id.dialog_pwd_edit, "pass-word");
        // The right password hides the no-results view once the private memory loads.
        AppTestSupport.pumpUntil(() -> list.noResultsView.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Secret"), listed(list));
        // The unlocked memory's row carries the private marker.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.cell_awe_private).getVisibility());
    }

    @Test
    public void withTheHiddenAntialiasingSettingMosaicsLoadInTheListAndTheViewer() throws Exception {
        int two = write(-1, "Two photos", "x", "a", 0, false);
        // Two pictures go in the first section of one memory.
        attach(jar, two, Arrays.asList(picture("a.png").getPath(), picture("b.png").getPath()), Arrays.asList(0, 0));
        AppSettings.setBooleanSetting(jar, 63, true);

        ActivityAweList list = openTimeline();
        AppTestSupport.pump();
        // Both pictures are loaded in the row's mosaic.
        assertEquals(2, loadedImages(row(list, 0).findViewById(R.id.short_mosaic_container)));
        ActivityRandomAwe viewer = (ActivityRandomAwe) AppTestSupport.bringUp(new Intent(jar, ActivityRandomAwe.class).putExtra("aweId", two));
        AppTestSupport.pump();
        // Both are also loaded in the viewer's sections.
        assertEquals(2, loadedImages(viewer.findViewById(R.id.sections_container)));
    }

    /**
     * Counts visible image views that have a drawable, depth-first through view groups. For
     * example, a mosaic with two loaded images and one empty image gives 2.
     */
    static int loadedImages(View view) {
        if (view instanceof ImageView) return ((ImageView) view).getDrawable() != null && view.getVisibility() == View.VISIBLE ? 1 : 0;
        int n = 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += loadedImages(((ViewGroup) view).getChildAt(i));
        return n;
    }

    ActivityAweList openTimeline() {
        // REORDER_TO_FRONT brings an already running timeline forward instead of stacking a new
        // one, and no animation is played.
        return (ActivityAweList) AppTestSupport.bringUp(new Intent(jar, ActivityAweList.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    static View row(ActivityAweList list, int position) {
        // Scrolling and pumping binds the row's holder. An off-screen position would have no
        // holder, and the call below would fail.
        list.aweList.scrollToPosition(position);
        AppTestSupport.pump();
        return list.aweList.findViewHolderForAdapterPosition(position).itemView;
    }

    static Dialog openFilters(ActivityAweList list) {
        list.findViewById(R.id.button_filter).performClick();
        return dialog(list, "DialogFilters");
    }

    static Dialog openSpan(ActivityAweList list) {
        // The middle button opens the time-span dialog, tagged DialogNewCat.
        list.findViewById(R.id.button_middle).performClick();
        return dialog(list, "DialogNewCat");
    }

    static void apply(Dialog dialog) {
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
    }

    static View category(Dialog filters, int id) {
        // The tagged view sits inside the clickable category cell, so its parent is returned.
        return (View) filters.findViewById(R.id.filter_cats_container).findViewWithTag("cat" + id).getParent();
    }

    static void search(ActivityAweList list, String text) {
        // Submits the query, unlike the erasing loop in the search test.
        list.searchView.setQuery(text, true);
        AppTestSupport.pump();
    }

    static Dialog dialog(FragmentActivity host, String tag) {
        // A DialogFragment can be found before its dialog exists, so both are waited for.
        AppTestSupport.pumpUntil(() -> host.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static Activity followResult(Activity from) {
        // Only peeks, so the start stays recorded for returnResult.
        return AppTestSupport.bringUp(shadowOf(from).peekNextStartedActivityForResult().intent);
    }

    static void returnResult(Activity to, Activity from, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(to).getNextStartedActivityForResult();
        // Fails if the recorded start had a different request code.
        assertEquals(requestCode, started.requestCode);
        shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        AppTestSupport.pump();
    }

    /** What the list shows, in its order. */
    static List<String> listed(ActivityAweList list) {
        // An empty list is returned whenever the no-results view shows, whatever listState.items
        // still holds.
        if (list.noResultsView.getVisibility() == View.VISIBLE) return new ArrayList<>();
        return titles(list.listState.items);
    }

    static List<String> titles(List<ItemRecord> records) {
        List<String> out = new ArrayList<>();
        // getKey gives each memory's title.
        for (ItemRecord r : records) out.add(r.getKey());
        return out;
    }

    static List<String> gridTitles(ActivityAweList grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.noteGrid.getAdapter().getItemCount(); i++) {
            // Each cell is scrolled into view so its holder exists before its title is read.
            grid.noteGrid.scrollToPosition(i);
            AppTestSupport.pump();
            out.add(((GridCellViewHolder) grid.noteGrid.findViewHolderForAdapterPosition(i)).titleText.getText().toString());
        }
        return out;
    }

    static View findText(View view, String text) {
        // Depth-first, it returns the first TextView whose trimmed text matches, or null.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Writes a memory through the editor on a day some days from today, in a category, maybe super. */
    static int write(int days, String title, String text, String tags, int category, boolean superMemory) {
        // days is an offset from today, turned into the new memory's day key.
        Intent add = new Intent().setClassName("com.belrafen.jarofawesome", ActivityAddAwe.class.getName())
                .putExtra("date", DateTextHelper.getOffsetDayKey(days, 0));
        Activity editor = AppTestSupport.bringUp(add);
        // 0 means no category; otherwise the cell holding the view tagged "cat" plus the number is
        // clicked.
        if (category > 0)
            ((View) editor.findViewById(R.id.awe_cat_container).findViewWithTag("cat" + category).getParent()).performClick();
        if (superMemory) editor.findViewById(R.id.awe_super).performClick();
        ((EditText) editor.findViewById(R.id.awe_title)).setText(title);
        ((EditText) editor.findViewById(R.id.section_text)).setText(text);
        ((EditText) editor.findViewById(R.id.awe_keywords)).setText(tags);
        editor.findViewById(R.id.button_ok).performClick();
        AppTestSupport.pumpUntil(editor::isFinishing);
        // The new memory's id, or -1 if the result has none.
        return shadowOf(editor).getResultIntent().getIntExtra("aweId", -1);
    }

    /** Gives a memory media in its first section, through the note store. */
    static void attach(Activity context, int id, List<String> paths, List<Integer> kinds) {
        // All paths and their kinds, matched by position, go into section 0, and the memory is
        // saved with updateNote.
        NotesDatabase db = NotesDatabase.getInstance(context);
        ItemRecord memory = db.getNoteById(id);
        SparseArray<List<String>> urls = new SparseArray<>();
        // The lists are copied, so the caller's lists stay separate from the memory's.
        urls.put(0, new ArrayList<>(paths));
        SparseArray<List<Integer>> types = new SparseArray<>();
        types.put(0, new ArrayList<>(kinds));
        memory.setSourceUrls(urls);
        memory.setSourceIds(types);
        db.updateNote(context, memory);
    }

    File picture(String name) throws Exception {
        File f = new File(media(jar), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank 40 by 30 PNG is enough for the image loading the tests check.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    File file(String name, String content) throws Exception {
        File f = new File(media(jar), name);
        // Written with the platform's default charset, the same one read decodes with.
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    static File media(Activity context) {
        File dir = StorageFiles.getMediaDir(context);
        // The result of mkdirs is ignored, since the directory may already exist.
        dir.mkdirs();
        return dir;
    }

    /** Another app that views or receives the given MIME type. */
    void viewerFor(String mime) throws Exception {
        // A made-up activity in another package, registered only with the shadow package manager.
        ComponentName viewer = new ComponentName("other.app", "other.app.Viewer");
        shadowOf(jar.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // CATEGORY_DEFAULT is needed for an implicit view intent to match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mime);
        shadowOf(jar.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    static String read(Activity context, Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Reads the whole stream and decodes it as text.
            return new String(in.readAllBytes());
        }
    }
}
