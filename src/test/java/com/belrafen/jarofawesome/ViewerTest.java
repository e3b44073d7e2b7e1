/*
 * Drives ActivityRandomAwe under Robolectric. Each test stores memories through the JarTest
 * helpers, opens the viewer with an intent through openViewer, and checks what its one-row list
 * and message line show. The helpers at the end act as a user would: choose picks a filter option,
 * swipe reports a finished swipe, tap sends a down and up touch pair, and delete confirms a
 * deletion. Each helper pumps the main looper afterwards so that asynchronous loads have settled
 * before the next assertion. Every test starts from reset app state and reset viewer statics, so
 * nothing carries over from an earlier test.
 */
package com.belrafen.jarofawesome;

import static com.belrafen.jarofawesome.JarTest.backTo;
import static com.belrafen.jarofawesome.JarTest.category;
import static com.belrafen.jarofawesome.JarTest.dialog;
import static com.belrafen.jarofawesome.JarTest.find;
import static com.belrafen.jarofawesome.JarTest.listed;
import static com.belrafen.jarofawesome.JarTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The random viewer: one memory at a time, its filters, the intents that open a given memory and the actions on
 * the memory shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * The Robolectric application, used for string resources and for the database singleton.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        // These statics outlive a single activity, so they are reset here to false and -1 before
        // the launcher is started.
        ActivityRandomAwe.needsReload = false;
        ActivityRandomAwe.currentAweId = -1;
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
    }

    @Test
    public void itShowsOneMemoryAtATimeAndSwipesToTheNextAndBack() throws Exception {
        // Four undated, non-super memories in one category, so that the filter-free cycle has more
        // entries than the three the test walks through.
        for (String title : Arrays.asList("One", "Two", "Three", "Four")) store(title, "t", "Travel", null, 0, false);
        ActivityRandomAwe viewer = openViewer(new Intent());

        String first = shown(viewer);
        // The adapter holds only the memory shown, so a swipe replaces that item instead of
        // scrolling to another one.
        assertEquals(1, viewer.noteList.getAdapter().getItemCount());
        swipe(viewer, ItemTouchHelper.START);
        String second = shown(viewer);
        swipe(viewer, ItemTouchHelper.START);
        String third = shown(viewer);
        // A set of size three proves that two forward swipes showed three different memories.
        assertEquals(3, new HashSet<>(Arrays.asList(first, second, third)).size());

        // END goes back one step, so after two START swipes the second memory shows again.
        swipe(viewer, ItemTouchHelper.END);
        assertEquals(second, shown(viewer));
    }

    @Test
    public void theFilterKeepsSuperMemoriesCategoriesOrThisDayInThePast() {
        int monthAgo = DateTextHelper.getMonthsAgoKey(1);
        // A memory dated forty days back, which the test expects the this-day filter not to match.
        store("Forty days ago", "t", "Travel", null, DateTextHelper.getOffsetDayKey(-40, 0), false);
        store("Starred", "t", "Travel", null, 0, true);
        store("Lunch", "t", "Food", null, 0, false);
        ActivityRandomAwe viewer = openViewer(new Intent());

        // Option 2 keeps only super memories, and the message line then shows the super_filter
        // label.
        choose(viewer, 2);
        assertEquals(Arrays.asList("Starred"), cycle(viewer));
        assertEquals(app.getString(R.string.super_filter), viewer.msgText.getText().toString());

        choose(viewer, 3);
        Dialog categories = dialog(viewer, "DialogFilters");
        ((View) find(categories.findViewById(R.id.filter_cats_container), "Food").getParent()).performClick();
        categories.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        assertEquals(Arrays.asList("Lunch"), cycle(viewer));
        assertEquals("Food", viewer.msgText.getText().toString());

        // Nothing was written on this day in past months or years
        choose(viewer, 1);
        // Option 1 finds nothing here, so the no-results panel shows, and its timespan button
        // starts an activity that carries a "timespan" extra.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.random_no_results).getVisibility());
        viewer.findViewById(R.id.no_res_timespan).performClick();
        assertTrue(shadowOf(viewer).getNextStartedActivity().hasExtra("timespan"));

        // A memory dated one month ago, to the day, makes option 1 match once the filter is chosen
        // again and the viewer reloads.
        store("A month ago", "t", "Food", null, monthAgo, false);
        choose(viewer, 1);
        assertEquals(Arrays.asList("A month ago"), cycle(viewer));
        // The message line is the viewer's own formatTimespanAgo text for that date key.
        assertEquals(ActivityRandomAwe.formatTimespanAgo(viewer, monthAgo), viewer.msgText.getText().toString());
    }

    @Test
    public void aMemoryOpensByItsIdOrByTheWidgetsAndTheRemindersAction() {
        // store returns the new memory's id, which the intents below carry.
        int beach = store("Beach", "t", "Travel", null, 0, false);
        store("Soup", "t", "Food", null, 0, false);
        int cake = store("Cake", "t", "Food", null, 0, true);
        int hike = store("Hike", "t", "Travel", null, 0, false);
        // The category id as a string, the form the widget action and
        // AppSettings.randomFilterCatIds hold.
        String food = String.valueOf(category("Food").getId());

        ActivityRandomAwe viewer = openViewer(new Intent().putExtra("aweId", hike));
        assertEquals("Hike", shown(viewer));
        // Opening a memory by its "aweId" extra leaves the saved filter at option 0.
        assertEquals(0, AppSettings.randomFilter);

        // A widget set to the Food category, showing the beach memory
        viewer = openViewer(new Intent("awe_id-" + beach + "-3-" + food));
        List<String> widget = cycle(viewer);
        assertEquals("Beach", widget.get(0));
        assertEquals(new HashSet<>(Arrays.asList("Beach", "Soup", "Cake")), new HashSet<>(widget));
        assertEquals(food, AppSettings.randomFilterCatIds);
        assertEquals("Food", viewer.msgText.getText().toString());

        // The reminder for super memories
        viewer = openViewer(new Intent("awe_id-" + hike + "-2"));
        assertEquals(Arrays.asList("Hike", "Cake"), cycle(viewer));
        // getPosition on the second record holds Cake's id, not its index in the list.
        assertEquals(cake, viewer.noteAdapter.awes.get(1).getPosition());
    }

    @Test
    public void theMemoryShownOpensInTheTimelineIsEditedSharedAndItsLabelsOpenTheTimelineFiltered() {
        JarTest.receiverFor(Intent.ACTION_SEND, "text/plain");
        // Walk is dated yesterday and Lunch today, so the timeline opened from Walk must list Walk
        // alone.
        int walk = store("Walk", "park", "Travel", null, DateTextHelper.getOffsetDayKey(-1, 0), false);
        store("Lunch", "t", "Food", null, 0, false);
        ActivityRandomAwe viewer = openViewer(new Intent().putExtra("aweId", walk));
        View cell = viewer.noteList.getChildAt(0);

        cell.findViewById(R.id.cell_in_list).performClick();
        Intent timeline = shadowOf(viewer).getNextStartedActivity();
        // Tapping the card starts the timeline with "custom" set to 16; of Walk and Lunch, only
        // Walk must be listed there.
        assertEquals(16, timeline.getIntExtra("custom", 0));
        assertEquals(Arrays.asList("Walk"), listed(AppTestSupport.bringUp(timeline), "Walk", "Lunch"));

        // Labels are hit with real touch events on their parent row rather than performClick. The
        // category label starts an intent whose "cat" extra is the category id; the tag label
        // starts one whose "tag" extra is the tag text.
        tap((View) find(cell, "Travel").getParent());
        assertEquals(String.valueOf(category("Travel").getId()), shadowOf(viewer).getNextStartedActivity().getStringExtra("cat"));
        tap((View) find(cell, "#park").getParent());
        assertEquals("park", shadowOf(viewer).getNextStartedActivity().getStringExtra("tag"));

        cell.findViewById(R.id.cell_awe_button_share).performClick();
        viewer.findViewById(R.id.share_as_text).performClick();
        Intent send = shadowOf(viewer).getNextStartedActivity();
        // A chooser wraps the send intent in EXTRA_INTENT, so the inner intent is unwrapped before
        // its text is read.
        if (send.hasExtra(Intent.EXTRA_INTENT)) send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a blank line, the notes, then the category and tag as
        // hashtags, all inside the shared_from string.
        assertEquals(app.getString(R.string.shared_from, "Walk\n\nAbout Walk\n#Travel #park"), send.getStringExtra(Intent.EXTRA_TEXT));
        // Closes the share sheet so that the edit button is reached next.
        viewer.onBackPressed();

        cell.findViewById(R.id.cell_awe_edit).performClick();
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        Activity editor = AppTestSupport.bringUp(edit);
        ((EditText) editor.findViewById(R.id.awe_title)).setText("Long walk");
        editor.findViewById(R.id.button_ok).performClick();
        AppTestSupport.pumpUntil(editor::isFinishing);
        // The editor's result is handed to the viewer as an activity result, as the system would
        // do, before the viewer comes back to the front.
        shadowOf(viewer).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        backTo(viewer);
        // The viewer must redraw the edited memory with its new title.
        AppTestSupport.pumpUntil(() -> "Long walk".equals(shown(viewer)));
    }

    @Test
    public void aMemoryWithAPhotoShowsItsWholeCardAboveTheSpacer() throws Exception {
        // The memory carries a generated blue picture, so the card is laid out with a photo.
        int photo = store("Photo day", "sea", "Travel", GalleryDateTest.picture("shot.png", Color.BLUE), 0, false);
        ActivityRandomAwe viewer = openViewer(new Intent().putExtra("aweId", photo));
        AppTestSupport.pumpFor(1000); // the card's spacer is sized 700 ms after the photo's mosaic

        View cell = viewer.noteList.getChildAt(0);
        View actions = cell.findViewById(R.id.cell_awe_actions);
        assertTrue(actions.getHeight() > 0);
        // The card must reach at least the bottom of the actions row, so the actions are not cut
        // off once the spacer is sized.
        assertTrue(cell.findViewById(R.id.cell_awe).getHeight() >= actions.getBottom());
    }

    @Test
    public void deletingTheShownMemoryShowsAnotherAndTheLastOneLeavesForTheJar() {
        int one = store("One", "t", "Travel", null, 0, false);
        int two = store("Two", "t", "Travel", null, 0, false);
        ActivityRandomAwe viewer = openViewer(new Intent().putExtra("aweId", one));

        // Deleting the memory opened by id removes it from the database, and the viewer moves on
        // to the one that is left.
        delete(viewer);
        assertNull(NotesDatabase.getInstance(app).getNoteById(one));
        AppTestSupport.pumpUntil(() -> "Two".equals(shown(viewer)));

        delete(viewer);
        assertNull(NotesDatabase.getInstance(app).getNoteById(two));
        // Deleting the last memory marks the jar empty, starts ActivityJar and finishes the
        // viewer.
        assertTrue(AppSettings.isEmptyJar);
        assertEquals(ActivityJar.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(viewer.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------------------

    static ActivityRandomAwe openViewer(Intent intent) {
        // Points the given intent at the viewer while keeping its action and extras, then waits
        // until the loading view is gone, which marks the end of the first load.
        intent.setClassName(JarTest.PKG, ActivityRandomAwe.class.getName());
        ActivityRandomAwe viewer = (ActivityRandomAwe) AppTestSupport.bringUp(intent);
        AppTestSupport.pumpUntil(() -> viewer.loadingView.getVisibility() == View.GONE);
        return viewer;
    }

    static String shown(ActivityRandomAwe viewer) {
        // Pumps first so that a pending rebind is drawn, and returns null when the list has no
        // child.
        AppTestSupport.pump();
        View cell = viewer.noteList.getChildAt(0);
        return cell == null ? null : ((TextView) cell.findViewById(R.id.cell_awe_title)).getText().toString();
    }

    /** The memories the viewer goes through, the one shown first. */
    static List<String> cycle(ActivityRandomAwe viewer) {
        List<String> titles = new ArrayList<>();
        // Reads each record's key in adapter order, so index 0 is the memory shown.
        for (ItemRecord awe : viewer.noteAdapter.awes) titles.add(awe.getKey());
        return titles;
    }

    /** Picks an option of the viewer's filter dialog. */
    static void choose(ActivityRandomAwe viewer, int option) {
        viewer.findViewById(R.id.button_filter).performClick();
        RadioGroup options = dialog(viewer, "DialogOptions").findViewById(R.id.radio_group);
        // Fails on a disabled option instead of clicking it without effect.
        assertTrue(options.getChildAt(option).isClickable());
        options.getChildAt(option).performClick();
        AppTestSupport.pumpUntil(() -> viewer.loadingView.getVisibility() == View.GONE);
        // One more pump after loading ends lets the list bind the new result.
        AppTestSupport.pump();
    }

    /** Swipes the memory shown as ItemTouchHelper reports a finished swipe gesture. */
    static void swipe(ActivityRandomAwe viewer, int direction) throws Exception {
        // The ItemTouchHelper attaches itself as an item decoration, so it is found among the
        // decorations.
        for (int i = 0; i < viewer.noteList.getItemDecorationCount(); i++) {
            if (viewer.noteList.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // Its private callback is read by reflection, and onSwiped is called on the holder
                // at position 0, skipping any gesture animation.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                RecyclerView.ViewHolder holder = viewer.noteList.findViewHolderForAdapterPosition(0);
                ((ItemTouchHelper.Callback) callback.get(viewer.noteList.getItemDecorationAt(i))).onSwiped(holder, direction);
                AppTestSupport.pump();
                return;
            }
        }
        // Reached only when no ItemTouchHelper is attached to the list.
        throw new AssertionError("no swipe helper");
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // The down and up events share one downTime and fall 50 ms apart, well under the
        // long-press timeout, so the view handles them as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppTestSupport.pump();
    }

    static void delete(ActivityRandomAwe viewer) {
        viewer.noteList.getChildAt(0).findViewById(R.id.cell_awe_delete).performClick();
        // The deletion takes effect only after the positive button of the confirmation dialog.
        dialog(viewer, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
    }
}
