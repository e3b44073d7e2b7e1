/*
 * Tests the calendar screen, where month tiles count memories and open a grid of days, along with
 * its category filter. It also tests the year calendar share screen, which picks one photo per
 * month and sends the calendar as an image. Memories are stored directly through JarTest helpers
 * with a category, an optional one-colour photo, a day key and a star flag. The screen is then
 * opened and pumped so its background counts land. Tiles and cells are read from RecyclerView
 * holders, so helpers scroll or pump before looking one up, and photos are checked by their centre
 * pixel, which needs native graphics. Two tests hold AsyncTask work in a list and run it in
 * reverse, so older counts finish after newer ones.
 */
package com.belrafen.jarofawesome;

import static com.belrafen.jarofawesome.JarTest.dialog;
import static com.belrafen.jarofawesome.JarTest.find;
import static com.belrafen.jarofawesome.JarTest.listed;
import static com.belrafen.jarofawesome.JarTest.photo;
import static com.belrafen.jarofawesome.JarTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.belrafen.jarofawesome.media.DateStatsViewHolder;
import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The calendar of months and days, its filter, and the year calendar of photos shared as a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
    }

    @Test
    public void monthTilesCountTheirMemoriesWithAPhotoAndAMonthShowsItsDays() throws Exception {
        // Day keys are yyyymmdd integers, which the / 100 and year * 10000 arithmetic below relies
        // on.
        int today = DateTextHelper.getDayKey(0);
        // The last argument stars the memory; only Picnic is starred, so this month counts one
        // star.
        store("Picnic", "t", "Travel", photo(Color.RED), today, true);
        store("Museum", "t", "Food", null, today, false);
        store("Old", "t", "Food", null, DateTextHelper.getMonthsAgoKey(1), false);
        ActivityCalendar calendar = openCalendar();

        // Tile 0 is this month and tile 1 the month before.
        DateStatsViewHolder thisMonth = tile(calendar, 0);
        assertEquals("2", thisMonth.notesCount.getText().toString());
        assertEquals("1", thisMonth.starsCount.getText().toString());
        // The tile's background is the month's photo, here Picnic's red one.
        assertEquals(Color.RED, colour(thisMonth.bgImage));
        assertEquals("1", tile(calendar, 1).notesCount.getText().toString());
        // A month with no stars shows an empty star count, not 0.
        assertEquals("", tile(calendar, 1).starsCount.getText().toString());

        thisMonth.rootView.performClick();
        AppTestSupport.pump();
        assertEquals(View.VISIBLE, calendar.detailsPanel.getVisibility());
        // today / 100 drops the two day digits, so the title is built from year and month only.
        assertEquals(DateTextHelper.formatMonthYear(today / 100), calendar.monthText.getText().toString());
        // Day cells are tagged with their day key, which is how findViewWithTag and tapDay reach
        // them.
        View day = calendar.dayGrid.findViewWithTag(today);
        assertEquals("2", ((android.widget.TextView) day.findViewById(R.id.num_notes)).getText().toString());
    }

    @Test
    public void aDayWithMemoriesOpensTheTimelineOnItAndAnEmptyDayTheEditorOnItsDate() {
        int today = DateTextHelper.getDayKey(0);
        store("Picnic", "t", "Travel", null, today, false);
        store("Old", "t", "Food", null, DateTextHelper.getMonthsAgoKey(1), false);
        ActivityCalendar calendar = openCalendar();
        tile(calendar, 0).rootView.performClick();
        AppTestSupport.pump();

        tapDay(calendar, today);
        Intent timeline = shadowOf(calendar).getNextStartedActivity();
        // A day with memories starts the timeline with custom set to 14, and that timeline lists
        // only that day's memory.
        assertEquals(14, timeline.getIntExtra("custom", 0));
        assertEquals(Arrays.asList("Picnic"), listed(AppTestSupport.bringUp(timeline), "Picnic", "Old"));

        // A neighbouring day in the same month with nothing stored: the day before, or the day
        // after when today is the 1st.
        int empty = today % 100 == 1 ? today + 1 : today - 1;
        tapDay(calendar, empty);
        Intent add = shadowOf(calendar).getNextStartedActivity();
        // An empty day starts the editor with its day key as the date extra.
        assertEquals(empty, add.getIntExtra("date", 0));
        Activity editor = AppTestSupport.bringUp(add);
        ((EditText) editor.findViewById(R.id.awe_title)).setText("Forgotten day");
        editor.findViewById(R.id.button_ok).performClick();
        // Saving completes after the click returns, so the test waits for the editor to finish.
        AppTestSupport.pumpUntil(editor::isFinishing);
        // The saved memory's getType returns the day key it was dated with.
        ItemRecord saved = NotesDatabase.getInstance(editor).getNoteById(shadowOf(editor).getResultIntent().getIntExtra("aweId", -1));
        assertEquals(empty, saved.getType());
    }

    @Test
    public void theCategoryFilterCountsOnlyItsMemories() {
        // Stored with date 0, Picnic and Museum land in this month's tile, as the counts below
        // show.
        store("Picnic", "t", "Travel", null, 0, false);
        store("Museum", "t", "Food", null, 0, false);
        store("Old", "t", "Travel", null, DateTextHelper.getMonthsAgoKey(1), false);
        ActivityCalendar calendar = openCalendar();

        // With Travel chosen, this month counts Picnic and last month counts Old.
        filter(calendar, "DialogFiltersCalendar", "Travel");
        assertEquals("1", tile(calendar, 0).notesCount.getText().toString());
        assertEquals("1", tile(calendar, 1).notesCount.getText().toString());

        // Food has nothing last month
        filter(calendar, "DialogFiltersCalendar", "Travel");
        // The repeat Travel tap just above unselects it, leaving only Food; last month then shows
        // ":-(" rather than a 0.
        filter(calendar, "DialogFiltersCalendar", "Food");
        assertEquals("1", tile(calendar, 0).notesCount.getText().toString());
        assertEquals(":-(", tile(calendar, 1).notesCount.getText().toString());
    }

    @Test
    public void theFilterCountsTheOpenMonthsDaysAndOutlivesCountsOfTheOldFilterThatFinishLate() {
        int today = DateTextHelper.getDayKey(0);
        store("Picnic", "t", "Travel", null, today, false);
        store("Museum", "t", "Food", null, today, false);
        store("Old", "t", "Travel", null, DateTextHelper.getMonthsAgoKey(1), false);
        ActivityCalendar calendar = openCalendar();
        // The month is opened and left once first, so the day counts below come from a second
        // opening under the filter.
        tile(calendar, 0).rootView.performClick();
        AppTestSupport.pump();
        calendar.onBackPressed();
        AppTestSupport.pump();

        // the month's days are counted again with the filter
        filter(calendar, "DialogFiltersCalendar", "Travel");
        tile(calendar, 0).rootView.performClick();
        AppTestSupport.pump();
        View day = calendar.dayGrid.findViewWithTag(today);
        // Only Picnic matches Travel today, so the day shows 1 rather than 2.
        assertEquals("1", ((android.widget.TextView) day.findViewById(R.id.num_notes)).getText().toString());
        calendar.onBackPressed();
        AppTestSupport.pump();

        // the counts of the filter left behind finish last, after those of the new one
        List<Runnable> held = new ArrayList<>();
        // Holding the tasks instead of running them lets the test choose the order they finish in.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            // Tapping Travel again clears the filter, then Food is chosen; run in reverse, Food's
            // counts finish first and the unfiltered counts last.
            filter(calendar, "DialogFiltersCalendar", "Travel");
            filter(calendar, "DialogFiltersCalendar", "Food");
            for (int i = held.size() - 1; i >= 0; i--) held.get(i).run();
        } finally {
            // Restored in finally so later tests run their tasks normally, even after a failure.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The tiles still show Food's counts, 1 this month (Museum) and none last month, so the
        // late counts of the filter left behind are dropped.
        assertEquals("1", tile(calendar, 0).notesCount.getText().toString());
        assertEquals(":-(", tile(calendar, 1).notesCount.getText().toString());
        tile(calendar, 0).rootView.performClick();
        AppTestSupport.pump();
        day = calendar.dayGrid.findViewWithTag(today);
        // The day grid also counts under Food: Museum alone today.
        assertEquals("1", ((android.widget.TextView) day.findViewById(R.id.num_notes)).getText().toString());
    }

    @Test
    public void aTileRecycledWhileItsCountLoadsShowsTheCountOfItsNewMonth() {
        // One memory in each of the last eight months and one 24 months ago, so tiles at positions
        // 8 to 23 have nothing to count.
        for (int month = 0; month < 8; month++) store("Month " + month, "t", "Travel", null, DateTextHelper.getMonthsAgoKey(month), false);
        store("Long ago", "t", "Travel", null, DateTextHelper.getMonthsAgoKey(24), false);
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityCalendar calendar;
        try {
            calendar = openCalendar();
            // a scroll down by a tile's height at a time, as a finger does
            for (int i = 0; i < 12; i++) calendar.statsList.scrollBy(0, calendar.statsList.getChildAt(0).getHeight());
            // Pumping lets the scroll rebind tiles while their first counts are still held.
            AppTestSupport.pump();
            // the counts of the first months, whose tiles now show the last ones, finish last
            for (int i = held.size() - 1; i >= 0; i--) held.get(i).run();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        AppTestSupport.pump();
        int checked = 0;
        // A tile's position equals its months ago, so positions 8 to 23 must all show ":-("; a
        // tile still showing a count from a month it showed earlier fails.
        for (int position = 8; position < 24; position++) {
            DateStatsViewHolder tile = (DateStatsViewHolder) calendar.statsList.findViewHolderForAdapterPosition(position);
            // Holders exist only for laid-out positions, so off-screen ones are skipped; checked >
            // 0 makes sure at least one was tested.
            if (tile == null) continue;
            assertEquals(":-(", tile.notesCount.getText().toString());
            checked++;
        }
        assertTrue(checked > 0);
    }

    @Test
    public void theYearCalendarPicksPhotosByCategorySuperAndYearAndSendsItsPicture() throws Exception {
        // The send button shares a picture, so a file provider and a receiver for image sends are
        // set up first.
        JarTest.fileProvider();
        JarTest.receiverFor(Intent.ACTION_SEND, "image/*");
        // currentDayCode serves as the year here: year * 10000 + 1215 is the 15th of December of
        // that year.
        int year = AppSettings.currentDayCode;
        store("Star", "t", "Travel", photo(Color.RED), year * 10000 + 1215, true);
        store("Plain", "t", "Travel", photo(Color.YELLOW), year * 10000 + 1216, false);
        store("Cake", "t", "Food", photo(Color.BLUE), year * 10000 + 315, false);
        store("Last year", "t", "Food", photo(Color.GREEN), (year - 1) * 10000 + 515, false);
        ActivityCalendar calendar = openCalendar();
        calendar.findViewById(R.id.button_send_calendar).performClick();
        ActivityCalendarShare share = (ActivityCalendarShare) AppTestSupport.followStart(calendar);

        assertEquals(share.getString(R.string.my_memories_year, year), share.headerText.getText().toString());
        // Cells are indexed by month from 0: cell 2 is March with the blue Cake, and cell 0 is
        // January with no photo, so its image is hidden.
        assertEquals(Color.BLUE, colour(cell(share, 2).bgImage));
        assertEquals(View.GONE, cell(share, 0).bgImage.getVisibility());
        // Super memories come first: tapping December keeps picking the starred photo
        for (int i = 0; i < 5; i++) {
            // December also holds a yellow photo, yet repeated taps keep the red one while super
            // memories come first.
            cell(share, 11).rootView.performClick();
            AppTestSupport.pump();
            assertEquals(Color.RED, colour(cell(share, 11).bgImage));
        }

        // Without super memories first, another tap may pick the other photo of December
        Dialog filter = openFilter(share, "DialogFiltersCalendar");
        filter.findViewById(R.id.dialog_filter_super).performClick();
        filter.findViewById(R.id.dialog_button_positive).performClick();
        // Which photo a tap picks varies, so pumpUntil keeps tapping until the yellow one shows.
        AppTestSupport.pumpUntil(() -> {
            cell(share, 11).rootView.performClick();
            AppTestSupport.pump();
            return colour(cell(share, 11).bgImage) == Color.YELLOW;
        });

        // Under Food, December has no photo and March keeps Cake.
        filter(share, "DialogFiltersCalendar", "Food");
        assertEquals(View.GONE, cell(share, 11).bgImage.getVisibility());
        assertEquals(Color.BLUE, colour(cell(share, 2).bgImage));

        filter = openFilter(share, "DialogFiltersCalendar");
        ((View) find(filter.findViewById(R.id.dialog_years_recycler), String.valueOf(year - 1)).getParent()).performClick();
        filter.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        assertEquals(share.getString(R.string.my_memories_year, year - 1), share.headerText.getText().toString());
        assertEquals(Color.GREEN, colour(cell(share, 4).bgImage));

        share.findViewById(R.id.button_send).performClick();
        Bitmap sent = JarTest.sentPicture(share);
        // The sent picture is exactly as wide as the container.
        assertEquals(share.shareContainer.getWidth(), sent.getWidth());
        // The picture was taken with the "shared by" line below the calendar
        assertTrue(sent.getHeight() > share.shareContainer.getHeight());
    }

    // ---------------------------------------------------------------------------------------------------------

    /** The calendar as its tab opens it. */
    static ActivityCalendar openCalendar() {
        // Pumps once so the counts posted at start land before a test reads the tiles.
        ActivityCalendar calendar = (ActivityCalendar) AppTestSupport.bringUp(
                new Intent(RuntimeEnvironment.getApplication(), ActivityCalendar.class));
        AppTestSupport.pump();
        return calendar;
    }

    static DateStatsViewHolder tile(ActivityCalendar calendar, int position) {
        // Pumps first so pending counts and layout are applied; the lookup returns null for a
        // position not laid out.
        AppTestSupport.pump();
        return (DateStatsViewHolder) calendar.statsList.findViewHolderForAdapterPosition(position);
    }

    static DateStatsViewHolder cell(ActivityCalendarShare share, int month) {
        AppTestSupport.pump();
        // Scrolls the month into view so a holder exists for it, pumping before and after so the
        // scroll is laid out.
        share.recyclerView.scrollToPosition(month);
        AppTestSupport.pump();
        return (DateStatsViewHolder) share.recyclerView.findViewHolderForAdapterPosition(month);
    }

    static void tapDay(ActivityCalendar calendar, int day) {
        AppTestSupport.pump();
        GridView grid = calendar.dayGrid;
        View cell = grid.findViewWithTag(day);
        // Passes the cell's index among the grid's children as the position and 0 as the id, as
        // GridView does for a tap.
        grid.performItemClick(cell, grid.indexOfChild(cell), 0);
    }

    static Dialog openFilter(Activity screen, String tag) {
        screen.findViewById(R.id.button_filter).performClick();
        // The dialog is a fragment found by its tag, which needs a FragmentActivity.
        return dialog((androidx.fragment.app.FragmentActivity) screen, tag);
    }

    /** Taps a category in the screen's filter dialog and applies it. */
    static void filter(Activity screen, String tag, String category) {
        Dialog filter = openFilter(screen, tag);
        ((View) find(filter.findViewById(R.id.filter_cats_container), category).getParent()).performClick();
        filter.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
    }

    /** The colour in the middle of the photo an image view shows. */
    static int colour(ImageView image) {
        // Fails unless the view is visible and holds a drawable, so a hidden cell cannot pass as a
        // colour.
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // JPEG keeps a colour within a few steps
        for (int c : new int[]{Color.RED, Color.YELLOW, Color.BLUE, Color.GREEN}) {
            // Snaps a pixel within 24 of a test colour on every channel to that colour, so (240,
            // 10, 5) becomes Color.RED; anything else is returned raw, so a failed assertion shows
            // it.
            if (Math.abs(Color.red(c) - Color.red(pixel)) < 24 && Math.abs(Color.green(c) - Color.green(pixel)) < 24
                    && Math.abs(Color.blue(c) - Color.blue(pixel)) < 24) return c;
        }
        return pixel;
    }
}
