/*
 * Robolectric tests that drive the tag picker three ways: from the editor's tag field, with
 * request code 6 and a result carried back into the editor and saved; from the timeline's filter
 * dialog, where the chosen tags become the timeline's filter; and directly with extras, to check
 * sorting and the reorder dialog. Every test starts from the same four memories written in setUp,
 * so the tag counts are fixed. The helpers type a query and read the suggestion texts in display
 * order, and one builds a finger drag out of raw touch events.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

/**
 * The tag picker (ActivityTagSearch): started by the editor's tag field to choose a memory's tags, and by the
 * timeline's filter dialog to filter by tags; its sort options and the reorder dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TagSearchTest {
    /**
     * The launcher activity started in setUp. Tests use it as the context for intents and as the
     * screen the editor is opened from.
     */
    private Activity jar;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the app starts, so each test sees only the memories written
        // below.
        AppTestSupport.resetAppState();
        jar = AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // Two memories carry sun and one each carries sea and sky. That makes sun the most used
        // tag, and it means typing "se" matches only sea.
        AppTestSupport.writeMemory("Morning", "Bright", "sun");
        AppTestSupport.writeMemory("Noon", "Hot", "sun");
        AppTestSupport.writeMemory("Harbour", "Boats", "sea");
        AppTestSupport.writeMemory("Evening", "Clouds", "sky");
    }

    @Test
    public void tagsChosenInThePickerComeBackToTheMemory() {
        jar.findViewById(R.id.button_add).performClick();
        Activity editor = AppTestSupport.followStart(jar);
        EditorTest.type(editor, R.id.section_text, "Picnic in the park");
        editor.findViewById(R.id.awe_keywords).performClick();
        // Taking the recorded start consumes it. The captured intent is then used both to bring
        // the picker up and to route its result back.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(6, request.requestCode);
        Activity picker = AppTestSupport.bringUp(request.intent);
        // with nothing typed the most used tag comes first
        assertEquals("#sun", suggestions(picker).get(0));

        // as you type: what you typed, offered as a new tag, then the tags that start with it
        search(picker, "se");
        assertEquals(Arrays.asList("#se", "#sea"), suggestions(picker));
        // The trailing comma commits picnic as a chosen tag. That is why it comes first in the
        // selection checked below, ahead of sun, which is picked by a tap.
        search(picker, "picnic,");
        search(picker, "su");
        // Suggestion views are tagged with the bare tag name, without the hash shown in their
        // text.
        picker.findViewById(R.id.search_tags).findViewWithTag("sun").performClick();
        assertEquals(Arrays.asList("#picnic", "#sun"), EditorTest.texts(picker.findViewById(R.id.selected_tags)));
        picker.findViewById(R.id.button_ok).performClick();
        assertTrue(picker.isFinishing());

        // The editor gets the picker's result only when it is handed over here, paired with the
        // original request intent.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertTrue(EditorTest.texts(editor.findViewById(R.id.awe_tag_container)).containsAll(Arrays.asList("#picnic", "#sun")));
        // The saved memory keeps the tags without hashes, in the order they were chosen.
        assertEquals(Arrays.asList("picnic", "sun"), EditorTest.db().getNoteById(EditorTest.save(editor)).getPathList());
    }

    @Test
    public void inFilterModeTheChosenTagsFilterTheTimeline() {
        ActivityAweList timeline = (ActivityAweList) AppTestSupport.bringUp(new Intent(jar, ActivityAweList.class));
        timeline.findViewById(R.id.button_filter).performClick();
        EditorTest.dialog(timeline, "DialogFilters").findViewById(R.id.filter_tag_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(timeline).getNextStartedActivityForResult();
        Activity picker = AppTestSupport.bringUp(request.intent);

        // a search that matches nothing says so
        search(picker, "zebra");
        // zebra matches none of the four tags, so the no-results view shows instead of
        // suggestions.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.search_tags_no_res).getVisibility());
        // A single s matches sea, sky and sun, so both taps below find their views.
        search(picker, "s");
        picker.findViewById(R.id.search_tags).findViewWithTag("sea").performClick();
        picker.findViewById(R.id.search_tags).findViewWithTag("sky").performClick();
        picker.findViewById(R.id.button_ok).performClick();
        assertTrue(picker.isFinishing());

        // back on the timeline the filter dialog comes again with the tags, and applying it filters the list
        shadowOf(timeline).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The result reopens the filter dialog, so the looper is pumped before the dialog is
        // looked up again.
        AppTestSupport.pump();
        Dialog filters = EditorTest.dialog(timeline, "DialogFilters");
        assertTrue(EditorTest.texts(filters.findViewById(R.id.filter_tag_container)).containsAll(Arrays.asList("#sea", "#sky")));
        filters.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        // The filter is stored as bare tag names, in the order they were picked.
        assertEquals(Arrays.asList("sea", "sky"), AppSettings.getSelectedCategories(false));
        List<String> shown = EditorTest.texts(timeline.findViewById(R.id.awe_list));
        // Harbour carries sea and Evening carries sky, while Morning and Noon carry only sun and
        // must be gone. The list's text serves as the failure message.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Harbour", "Evening")));
        assertFalse(shown.toString(), shown.contains("Morning") || shown.contains("Noon"));
    }

    @Test
    public void theSuggestionsAreSortedAndTheChosenTagsReordered() {
        // the picker as the editor's tag field starts it, for a memory tagged sun, sea and sky
        Activity picker = AppTestSupport.bringUp(new Intent(jar, ActivityTagSearch.class)
                .putExtra("tagString", "|sun|sea|sky|").putExtra("tagBgColor", 0xffcccccc).putExtra("selectedCats", ""));
        search(picker, "s");
        // Only the first two entries are pinned: the typed text, then sun, which is used twice,
        // ahead of the tags used once.
        assertEquals(Arrays.asList("#s", "#sun"), suggestions(picker).subList(0, 2));
        picker.findViewById(R.id.icon_header_button).performClick();
        Dialog sort = EditorTest.dialog((FragmentActivity) picker, "DialogOptions");
        EditorTest.withText(sort.findViewById(R.id.radio_group), "Name").performClick();
        assertEquals(1, AppSettings.orderTagsBy);
        // After Name is chosen, the same four entries come in alphabetical order, with the typed
        // one first.
        assertEquals(Arrays.asList("#s", "#sea", "#sky", "#sun"), suggestions(picker));

        picker.findViewById(R.id.reorder_tag_icon).performClick();
        Dialog reorder = EditorTest.dialog((FragmentActivity) picker, "DialogReorder");
        // Moving the first chosen tag below the second turns sun, sea, sky into sea, sun, sky.
        dragFirstBelowSecond(reorder.findViewById(R.id.dialog_reorder_recycler));
        reorder.findViewById(R.id.dialog_button_positive).performClick();
        assertEquals(Arrays.asList("#sea", "#sun", "#sky"), EditorTest.texts(picker.findViewById(R.id.selected_tags)));
        picker.findViewById(R.id.button_ok).performClick();
        // The result joins the reordered tags with pipes and, unlike the tagString extra, has no
        // leading or trailing pipe.
        assertEquals("sea|sun|sky", shadowOf(picker).getResultIntent().getStringExtra("selectedTags"));
    }

    /** Long-presses the first row of the list and drags it below the second, as a finger does. */
    private static void dragFirstBelowSecond(RecyclerView list) {
        View first = list.getChildAt(0);
        float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        // Every event of the gesture shares this down time, as a single touch sequence requires.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Pumping twice while the finger is held lets the long press begin before any move
        // arrives.
        AppTestSupport.pump();
        AppTestSupport.pump();
        // a little more than one row down, staying inside the list
        for (int step = 1; step <= 6; step++) {
            // Each of the six steps moves a fifth of a row, 1.2 rows in all. With a 100-pixel row
            // the finger goes from y+20 to y+120.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() * 0.2f, 0));
            // Idling the main looper after each move lets the work queued by that move run before
            // the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.2f, 0));
        AppTestSupport.pump();
    }

    /** Types into the picker's search box and waits for the suggestions. */
    private static void search(Activity picker, String text) {
        ((EditText) picker.findViewById(R.id.search_src_text)).setText(text);
        // The pump lets the suggestions update for the new text before any caller reads them.
        AppTestSupport.pump();
    }

    private static List<String> suggestions(Activity picker) {
        // Pumping first lets pending suggestion updates land, so callers can read right after a
        // click or a sort change.
        AppTestSupport.pump();
        return EditorTest.texts(picker.findViewById(R.id.search_tags));
    }
}
