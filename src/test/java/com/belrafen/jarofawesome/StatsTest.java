/*
 * Drives the statistics screen opened from the calendar, over memories stored through
 * JarTest.store. The helpers rows, row and tags pump the main looper before reading the
 * RecyclerViews, so each one sees what the last click produced. rows lists the category labels,
 * row returns the item view bound at an adapter position, and tags flattens a row's tag list into
 * name, count and percent strings.
 */
package com.belrafen.jarofawesome;

import static com.belrafen.jarofawesome.JarTest.listed;
import static com.belrafen.jarofawesome.JarTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Statistics: a bar per category with its count and share, its tags page by page, and the super toggle. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        // superMode is static and would otherwise carry over from a test that left the toggle on.
        ActivityStats.superMode = false;
        // A running app is needed before the calendar, and through it the statistics, can be
        // opened.
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
    }

    @Test
    public void categoryBarsCountTheirMemoriesAndTheirTagsPageAndOpenTheTimeline() {
        store("Beach", "sea", "Travel", null, 0, false);
        store("Boat", "sea", "Travel", null, 0, false);
        store("Hike", "hill", "Travel", null, 0, false);
        // Twelve Work memories, each with its own tag, so Work has more tags than fit on one page.
        for (int i = 1; i <= 12; i++) store("Task " + i, "task" + i, "Work", null, 0, false);
        ActivityStats stats = openStats();

        // Rows are ordered by count, largest first, with the count in brackets.
        assertEquals(Arrays.asList("Work (12)", "Travel (3)"), rows(stats));
        // Worked shares over 15 memories: 12 of 15 is 80% and 3 of 15 is 20%.
        assertEquals("80%", text(row(stats, 0), R.id.stats_percent));
        assertEquals("20%", text(row(stats, 1), R.id.stats_percent));
        assertEquals(stats.getString(R.string.stats_text_normal, 15), stats.statsText.getText().toString());

        row(stats, 1).performClick();
        // Travel's tags: sea is 2 of 3 and shows 67%, hill is 1 of 3 and shows 34%. Both figures
        // fit rounding up, since 33.3 would round to 33.
        assertEquals(Arrays.asList("#sea (2) 67%", "#hill (1) 34%"), tags(row(stats, 1)));
        ((RecyclerView) row(stats, 1).findViewById(R.id.stats_tag_list)).getChildAt(0).performClick();
        // Clicking a tag starts the timeline with that tag in the tag extra.
        Intent timeline = shadowOf(stats).getNextStartedActivity();
        assertEquals("sea", timeline.getStringExtra("tag"));
        // listed reports which of the given titles the timeline shows; Hike has another tag and
        // must be absent.
        assertEquals(Arrays.asList("Beach", "Boat"), listed(AppTestSupport.bringUp(timeline), "Beach", "Boat", "Hike"));

        row(stats, 1).findViewById(R.id.stats_cat_name).performClick();
        // Clicking the category name passes its id as a string in the cat extra.
        assertEquals(String.valueOf(JarTest.category("Travel").getId()), shadowOf(stats).getNextStartedActivity().getStringExtra("cat"));

        // Ten tags a page
        row(stats, 0).performClick();
        // Work has 12 tags: the first page shows 10, see-more shows the other 2, then the button
        // is hidden.
        assertEquals(10, tags(row(stats, 0)).size());
        row(stats, 0).findViewById(R.id.stats_see_more_tags).performClick();
        AppTestSupport.pump();
        assertEquals(12, tags(row(stats, 0)).size());
        assertEquals(View.GONE, row(stats, 0).findViewById(R.id.stats_see_more_tags).getVisibility());

    }

    @Test
    public void theSuperToggleCountsOnlySuperMemories() {
        store("Beach", "sea", "Travel", null, 0, false);
        store("Dinner", "pasta", "Food", null, 0, false);
        ActivityStats stats = openStats();

        // None is super yet
        stats.findViewById(R.id.stats_supercontainer).performClick();
        AppTestSupport.pump();
        // With no super memory, the toggle gives the zero text and no rows at all.
        assertEquals(stats.getString(R.string.stats_text_super_0), stats.statsText.getText().toString());
        assertEquals(new ArrayList<String>(), rows(stats));

        store("Starry night", "stars", "Travel", null, 0, true);
        store("Sunrise", "sun", "Travel", null, 0, true);
        // Two clicks turn the toggle off and on again, so the super view reloads with the two
        // memories just stored.
        stats.findViewById(R.id.stats_supercontainer).performClick();
        stats.findViewById(R.id.stats_supercontainer).performClick();
        AppTestSupport.pump();
        // 2 super memories out of 4 in total, given as 2 and 50.
        assertEquals(stats.getString(R.string.stats_text_super, 2, 50), stats.statsText.getText().toString());
        assertEquals(Arrays.asList("Travel (2)"), rows(stats));
        row(stats, 0).performClick();
        // Compared as sets because the two tags tie at one each, and their order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("#stars (1) 50%", "#sun (1) 50%")), new HashSet<>(tags(row(stats, 0))));
        row(stats, 0).findViewById(R.id.stats_cat_name).performClick();
        // Opening the category with the toggle on passes super as true to the timeline.
        assertTrue(shadowOf(stats).getNextStartedActivity().getBooleanExtra("super", false));
    }

    // ---------------------------------------------------------------------------------------------------------

    /** Statistics from the calendar's button. */
    static ActivityStats openStats() {
        // Starts from the calendar, the route the tests use to reach the statistics screen.
        ActivityCalendar calendar = CalendarTest.openCalendar();
        calendar.findViewById(R.id.button_tag_stats).performClick();
        return (ActivityStats) AppTestSupport.followStart(calendar);
    }

    static List<String> rows(ActivityStats stats) {
        // Pumping first lets a pending refresh lay out its rows before they are counted.
        AppTestSupport.pump();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < stats.statsList.getChildCount(); i++)
            out.add(text(stats.statsList.getChildAt(i), R.id.stats_cat_name));
        return out;
    }

    static View row(ActivityStats stats, int position) {
        AppTestSupport.pump();
        // findViewHolderForAdapterPosition returns null for a position not laid out, and the call
        // would then throw.
        return stats.statsList.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> tags(View row) {
        AppTestSupport.pump();
        RecyclerView list = row.findViewById(R.id.stats_tag_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View tag = list.getChildAt(i);
            // The button and count texts are joined with nothing between, then a space and the
            // percent, giving strings like #sea (2) 67%.
            out.add(text(tag, R.id.stats_tag_button) + text(tag, R.id.stats_tag_num) + " " + text(tag, R.id.stats_tag_percent));
        }
        return out;
    }

    static String text(View view, int id) {
        // Throws when the view has no child with this id or that child is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
