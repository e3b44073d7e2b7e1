/*
 * Tests the jar home screen end to end. Memories go in either through the real editor (write,
 * fill) or straight into the note store (store). restart() then calls resetAppState and relaunches
 * to the jar so it loads them. Checks read the screen by walking visible TextViews (texts, find,
 * words, size), read dialogs through their fragment tags, and read navigation through the next
 * started intent. For the sharing tests the app's FileProvider and a receiving activity are
 * registered so the send resolves, and the sent image is decoded through its uri.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.media.PaletteItem;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The jar home page: the word cloud, its filter, refresh and add button, the photo tab, sharing it as a picture and
 * the dialogs it shows on resume.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JarTest {
    static final String PKG = "com.belrafen.jarofawesome";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        // Static fields on ActivityJar outlive any one activity and test, so they are set back
        // before each test.
        ActivityJar.useAltCounts = false;
        ActivityJar.sharedImageUri = null;
    }

    @Test
    public void wordsAreSizedByTheirCountsAndOpenTheTimelineFiltered() {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // Two Travel memories tagged sea and one Food memory tagged pasta, so Travel and sea count
        // 2 against 1.
        write("Beach", "sea", "Travel", null);
        write("Boat", "sea", "Travel", null);
        write("Dinner", "pasta", "Food", null);
        ActivityJar jar = restart();

        // Text size grows with count: Travel (2) is larger than Food (1), and sea (2) is larger
        // than pasta (1).
        assertTrue(size(jar, "Travel") > size(jar, "Food"));
        assertTrue(size(jar, "sea") > size(jar, "pasta"));

        // A tag word starts the timeline with a "tag" extra; the started timeline lists only the
        // two sea memories and not Dinner.
        find(jar.findViewById(R.id.jar), "sea").performClick();
        Intent open = shadowOf(jar).getNextStartedActivity();
        assertEquals("sea", open.getStringExtra("tag"));
        assertEquals(Arrays.asList("Beach", "Boat"), listed(AppTestSupport.bringUp(open), "Beach", "Boat", "Dinner"));

        find(jar.findViewById(R.id.jar), "Food").performClick();
        open = shadowOf(jar).getNextStartedActivity();
        // A category word passes the category's id, as a string, under "cat".
        assertEquals(String.valueOf(category("Food").getId()), open.getStringExtra("cat"));
    }

    @Test
    public void anEmptyJarWritesTheDefaultCategoriesShowsPlaceholdersAndItsWordsAddAMemory() {
        ActivityJar jar = (ActivityJar) AppTestSupport.startApp(AppTestSupport.launcherIntent());

        List<String> names = new ArrayList<>();
        // The first start of an empty store writes the names from R.array.default_cats; they are
        // compared as sets because order is not checked.
        for (ColorItem c : NotesDatabase.getInstance(jar).getCategories(null, false)) names.add(c.getText());
        assertEquals(new HashSet<>(Arrays.asList(jar.getResources().getStringArray(R.array.default_cats))), new HashSet<>(names));
        List<String> words = words(jar);
        List<String> placeholders = new ArrayList<>(names);
        placeholders.addAll(Arrays.asList(jar.getResources().getStringArray(R.array.default_tags)));
        // With no memories the cloud shows only placeholders drawn from the default categories and
        // default tags, and more than one of them.
        assertTrue(words.size() > 1 && placeholders.containsAll(words));
        // The first start greets the user once
        assertNotNull(dialog(jar, "DialogComment"));
        // The welcome flag is cleared once the greeting is shown.
        assertFalse(AppSettings.showWelcome);

        // A placeholder word opens the editor; the first memory then opens the timeline and fills the jar
        find(jar.findViewById(R.id.jar), words.get(0)).performClick();
        Intent add = shadowOf(jar).getNextStartedActivity();
        assertEquals(ActivityAddAwe.class.getName(), add.getComponent().getClassName());
        Activity editor = AppTestSupport.bringUp(add);
        fill(editor, "First", "kite", null);
        editor.findViewById(R.id.button_ok).performClick();
        // Saving finishes the editor later, so the test waits for that before reading its result.
        AppTestSupport.pumpUntil(editor::isFinishing);
        // The editor's result is handed to the jar through receiveResult, as if the jar got it
        // back from the editor.
        shadowOf(jar).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // After the first memory the jar moves on to the timeline.
        assertEquals(ActivityAweList.class.getName(), shadowOf(jar).getNextStartedActivity().getComponent().getClassName());
        AppTestSupport.pumpUntil(() -> words(jar).contains("kite"));
        // Once a real memory exists the placeholders go away, so the second placeholder word is no
        // longer shown.
        assertFalse(words(jar).contains(words.get(1)));
    }

    @Test
    public void theDefaultThemesWhiteAddIconAndItsWordStandOutOnTheFooter() {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        write("Beach", "sea", "Travel", null);
        ActivityJar jar = restart();
        // After the reset the dark theme is in use.
        assertTrue(AppSettings.isDarkTheme());

        View footer = jar.findViewById(R.id.footer), add = jar.findViewById(R.id.button_add), icon = jar.findViewById(R.id.icon_add);
        // The footer is drawn into a bitmap so that real pixel colours can be checked.
        Bitmap picture = Bitmap.createBitmap(footer.getWidth(), footer.getHeight(), Bitmap.Config.ARGB_8888);
        footer.draw(new Canvas(picture));
        // The background is sampled one pixel inside the add button's left edge, on the top row.
        int background = picture.getPixel(add.getLeft() + 1, 1);
        // The icon's centre column, just below its top padding, must be pure white.
        assertEquals(Color.WHITE, picture.getPixel(add.getLeft() + add.getWidth() / 2, icon.getPaddingTop() + 8));
        assertTrue(SettingsTest.contrast(Color.WHITE, background) >= 3);
        // the word under the icon
        int wordPixels = 0;
        // Counts pixels across the add button's width, inside the icon's bottom padding band, that
        // have a contrast of at least 3 with the background; more than 20 such pixels show that
        // the word is drawn there.
        for (int x = add.getLeft(); x < add.getRight(); x++)
            for (int y = icon.getHeight() - icon.getPaddingBottom(); y < icon.getHeight(); y++)
                if (SettingsTest.contrast(picture.getPixel(x, y), background) >= 3) wordPixels++;
        assertTrue(wordPixels > 20);
    }

    @Test
    public void pullToRefreshReshufflesTheWords() {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        write("Beach", "sea", "Travel", null);
        write("Dinner", "pasta", "Food", null);
        ActivityJar jar = restart();
        List<String> before = words(jar);

        // onRefresh is called directly in place of a pull gesture, then the test waits for the jar
        // to show words again.
        jar.onRefresh();
        AppTestSupport.pumpUntil(() -> jar.findViewById(R.id.jar).getVisibility() == View.VISIBLE && !words(jar).isEmpty());

        List<String> after = words(jar);
        // Same set of words, in a different order.
        assertEquals(new HashSet<>(before), new HashSet<>(after));
        assertNotEquals(before, after);
    }

    @Test
    public void theFilterKeepsTheWordsOfTheChosenCategories() {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        write("Beach", "sea", "Travel", null);
        write("Dinner", "pasta", "Food", null);
        ActivityJar jar = restart();

        // Filtering to Food keeps Food and its tag pasta and drops Travel and sea.
        filterBy(jar, "Food");

        assertTrue(words(jar).containsAll(Arrays.asList("Food", "pasta")));
        assertFalse(words(jar).contains("sea") || words(jar).contains("Travel"));
    }

    @Test
    public void thePhotoTabShowsRandomPhotosOpensTheirMemoryAndSwapsOneOnLongPress() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // 18 plain Work memories and 14 Travel photo memories, each photo a different colour (red
        // 10 to 140), so every picture differs.
        for (int i = 1; i <= 18; i++) store("Plain " + i, "tag" + i, "Work", null, 0, false);
        List<Integer> photoIds = new ArrayList<>();
        for (int i = 1; i <= 14; i++) photoIds.add(store("Photo " + i, "pic", "Travel", photo(Color.rgb(10 * i, 80, 200)), 0, false));
        ActivityJar jar = restart();

        jar.findViewById(R.id.button_tab).performClick();
        RecyclerView grid = jar.findViewById(R.id.media_grid);
        // Waits for the grid to appear with cells, then pumps once more so the layout settles
        // before positions are read.
        AppTestSupport.pumpUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0);
        AppTestSupport.pump();
        int shown = grid.getAdapter().getItemCount();
        // The tab shows a random subset: more than one photo but fewer than all 14.
        assertTrue(shown > 1 && shown < photoIds.size());

        View first = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cell_img);
        first.performClick();
        Intent open = shadowOf(jar).getNextStartedActivity();
        assertEquals(ActivityRandomAwe.class.getName(), open.getComponent().getClassName());
        // The opened memory's id travels as "aweId" and must be one of the photo memories.
        int opened = open.getIntExtra("aweId", -1);
        assertTrue(photoIds.contains(opened));

        // A long press swaps the cell for another photo, so the next click opens a different
        // memory.
        first.performLongClick();
        first.performClick();
        int swapped = shadowOf(jar).getNextStartedActivity().getIntExtra("aweId", -1);
        assertTrue(photoIds.contains(swapped));
        assertNotEquals(opened, swapped);

        // Work has memories but no photos: the empty view offers the filter again
        filterBy(jar, "Work");
        AppTestSupport.pumpUntil(() -> jar.findViewById(R.id.noRes).getVisibility() == View.VISIBLE);
        // When there are no results the grid is GONE, not just empty.
        assertEquals(View.GONE, grid.getVisibility());
        jar.findViewById(R.id.noRes).performClick();
        assertNotNull(dialog(jar, "DialogFilters"));

        // The viewer opens on the memory of the photo
        Activity viewer = AppTestSupport.bringUp(open);
        // Waits for the viewer's first card, then checks that its title matches getKey() of the
        // note that was opened.
        AppTestSupport.pumpUntil(() -> ((RecyclerView) viewer.findViewById(R.id.random_note)).getChildCount() > 0);
        assertEquals(NotesDatabase.getInstance(viewer).getNoteById(opened).getKey(),
                ((TextView) viewer.findViewById(R.id.random_note).findViewById(R.id.cell_awe_title)).getText().toString());
    }

    @Test
    public void withThirtyMemoriesAndThePhotoTabChosenTheJarStaysOnWords() {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        for (int i = 1; i <= 30; i++) store("Plain " + i, "tag" + i, "Work", null, 0, false);
        // The photo tab was chosen while the jar held more than 30 memories
        AppSettings.setIntSetting(RuntimeEnvironment.getApplication(), 49, 1);
        ActivityJar jar = restart();
        // At exactly 30 memories the tab button is absent.
        assertNull(jar.findViewById(R.id.button_tab));

        // A 31st memory added through the add button puts its tag into the word cloud after
        // returning, so the jar stays on words.
        jar.findViewById(R.id.button_add).performClick();
        Intent add = shadowOf(jar).getNextStartedActivity();
        Activity editor = AppTestSupport.bringUp(add);
        fill(editor, "Thirty one", "kite", null);
        editor.findViewById(R.id.button_ok).performClick();
        AppTestSupport.pumpUntil(editor::isFinishing);
        shadowOf(jar).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        backTo(jar);
        AppTestSupport.pumpUntil(() -> words(jar).contains("kite"));
    }

    @Test
    public void sharingTheJarSendsItsPictureWithTheWatermarkUnlessTurnedOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both are registered before the app starts, so the share intent can resolve and its uri
        // can be read.
        fileProvider();
        receiverFor(Intent.ACTION_SEND, "image/*");
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        write("Beach", "sea", "Travel", null);
        ActivityJar jar = restart();

        jar.findViewById(R.id.button_middle).performClick();
        // The watermark is visible while the picture is taken.
        assertEquals(View.VISIBLE, jar.findViewById(R.id.shared_by).getVisibility());
        Bitmap withMark = sentPicture(jar);
        View container = jar.findViewById(R.id.main_container);
        // The sent picture has the main container's exact size.
        assertEquals(container.getWidth(), withMark.getWidth());
        assertEquals(container.getHeight(), withMark.getHeight());
        // The watermark is hidden again afterwards.
        assertEquals(View.INVISIBLE, jar.findViewById(R.id.shared_by).getVisibility());

        // Back from the other app the copy made for it is removed
        Uri sent = ActivityJar.sharedImageUri;
        // Resuming deletes the shared copy, so opening its uri must throw FileNotFoundException.
        // If it opens, the AssertionError is thrown, and the catch does not take it because it
        // only takes FileNotFoundException.
        backTo(jar);
        AppTestSupport.pump();
        try (InputStream in = app.getContentResolver().openInputStream(sent)) {
            throw new AssertionError("the sent copy is kept");
        } catch (java.io.FileNotFoundException expected) {
        }

        // Without the watermark (a premium setting) the same jar gives another picture
        ActivityConfig settings = (ActivityConfig) AppTestSupport.bringUp(new Intent(app, ActivityConfig.class));
        // Without premium, the switch only shows a confirm dialog and the setting stays on.
        settings.findViewById(R.id.config_share_watermark).performClick();
        assertNotNull(dialog(settings, "DialogConfirm"));
        assertTrue(AppSettings.shareWatermark);
        // After the purchase the same switch turns the watermark off.
        AppTestSupport.buy("p_ja_share", R.id.premium_share);
        settings.findViewById(R.id.config_share_watermark).performClick();
        assertFalse(AppSettings.shareWatermark);

        jar.findViewById(R.id.button_middle).performClick();
        assertEquals(View.INVISIBLE, jar.findViewById(R.id.shared_by).getVisibility());
        Bitmap plain = sentPicture(jar);
        // The picture's pixels differ from those of the watermarked one.
        assertFalse(plain.sameAs(withMark));
    }

    @Test
    public void onResumeTheJarShowsTheMilestoneThenTheRatingWhoseFeedbackIsSent() {
        Context app = RuntimeEnvironment.getApplication();
        receiverFor(Intent.ACTION_SEND, "text/plain");
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // Nine memories are below the milestone, so no record dialog appears.
        for (int i = 1; i <= 9; i++) store("Plain " + i, "tag" + i, "Work", null, 0, false);
        ActivityJar jar = restart();
        assertNull(dialog(jar, "DialogRecord"));

        // The tenth memory, written through the editor, brings up the milestone dialog on resume,
        // with 10 in its title.
        write("Tenth", "ten", null, null);
        backTo(jar);
        Dialog record = dialog(jar, "DialogRecord");
        assertEquals(app.getString(R.string.dialog_num_memories, 10),
                ((TextView) record.findViewById(R.id.dialog_title)).getText().toString());
        record.findViewById(R.id.dialog_button_positive).performClick();

        // The rating date has come (the app set it when the jar passed 20 memories)
        for (int i = 11; i <= 21; i++) store("Plain " + i, "tag" + i, "Work", null, 0, false);
        // rateDate is set to today's key and committed synchronously, so the restart reads the new
        // value.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("rateDate", DateTextHelper.getDayKey(0)).commit();
        jar = restart();
        // The rating is not shown on the restart itself, only on returning after one more memory.
        assertNull(dialog(jar, "DialogOptions"));
        write("One more", "more", null, null);
        backTo(jar);
        Dialog rate = dialog(jar, "DialogOptions");
        assertNotNull(rate);
        // Showing the rating moves rateDate past today.
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("rateDate", 0)
                > DateTextHelper.getDayKey(0));

        rate.findViewById(R.id.dialog_feedback_button_share).performClick();
        AppTestSupport.pump();
        Dialog feedback = null;
        // The feedback dialog has no tag lookup here, so it is found by type among the jar's
        // fragments.
        for (androidx.fragment.app.Fragment f : jar.getSupportFragmentManager().getFragments())
            if (f instanceof FeedbackDialog) feedback = ((FeedbackDialog) f).getDialog();
        ((EditText) feedback.findViewById(R.id.feedback_share_msg)).setText("Love the jar");
        feedback.findViewById(R.id.dialog_button_positive).performClick();
        // The send comes wrapped in a chooser; its text is the message, a blank line, then the
        // links string.
        Intent chooser = shadowOf(jar).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Love the jar\n\n" + app.getString(R.string.feedback_share_msg_links), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---------------------------------------------------------------------------------------------------------
    // Helpers for this area's tests (the viewer, calendar and statistics tests use them too)

    /** The app started again in a new process, opening on the jar. */
    static ActivityJar restart() {
        // resetAppState throws checked exceptions; they are wrapped so that callers need not
        // declare them.
        try {
            AppTestSupport.resetAppState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return (ActivityJar) AppTestSupport.startApp(AppTestSupport.launcherIntent());
    }

    /** The user comes back to the screen from another one. */
    static void backTo(Activity screen) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pause and then resume through instrumentation, so the resume work runs without any other
        // activity being started.
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
        AppTestSupport.pump();
    }

    /** Writes a memory through the editor, a category tapped and a photo taken with the camera when given. */
    static int write(String title, String tags, String category, File photo) {
        // The editor is started by class name within PKG.
        Activity editor = AppTestSupport.bringUp(new Intent().setClassName(PKG, ActivityAddAwe.class.getName()));
        fill(editor, title, tags, category);
        if (photo != null) {
            // The camera app wrote the picture where the editor asked; the editor gets the result
            ActivityAddAwe.pendingPhotoPath = photo.getPath();
            ((ActivityAddAwe) editor).onActivityResult(11, Activity.RESULT_OK, null);
            AppTestSupport.pump();
        }
        editor.findViewById(R.id.button_ok).performClick();
        AppTestSupport.pumpUntil(editor::isFinishing);
        // The saved memory's id from the editor's result, or -1 when the extra is missing.
        return shadowOf(editor).getResultIntent().getIntExtra("aweId", -1);
    }

    static void fill(Activity editor, String title, String tags, String category) {
        ((EditText) editor.findViewById(R.id.awe_title)).setText(title);
        ((EditText) editor.findViewById(R.id.section_text)).setText("About " + title);
        ((EditText) editor.findViewById(R.id.awe_keywords)).setText(tags);
        // The category is found by its label text, and the label's parent view is clicked.
        if (category != null) ((View) find(editor.findViewById(R.id.awe_cat_container), category).getParent()).performClick();
    }

    /**
     * Stores a memory in the note store as the editor's save does (one section, its tag counted in its category).
     * date 0 is today.
     */
    static int store(String title, String tag, String category, File photo, int date, boolean superMemory) {
        NotesDatabase db = NotesDatabase.getInstance(RuntimeEnvironment.getApplication());
        ColorItem cat = category(category);
        // A date of 0 means today's day key; any other value is used as the day key itself.
        ItemRecord record = new ItemRecord(title, Collections.singletonList(cat), date == 0 ? DateTextHelper.getDayKey(0) : date);
        // The tag is stored between bars: "sea" becomes "|sea|".
        record.setPathString("|" + tag + "|");
        record.setFlagged(superMemory);
        // Maps keyed by section index 0 hold the section's text, photo paths, media types (0 for
        // the photo), layout and text style, making one section with at most one photo.
        SparseArray<String> texts = new SparseArray<>();
        texts.put(0, "About " + title);
        SparseArray<List<String>> paths = new SparseArray<>();
        paths.put(0, photo == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(photo.getPath())));
        SparseArray<List<Integer>> types = new SparseArray<>();
        types.put(0, photo == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(0)));
        SparseArray<String> layouts = new SparseArray<>();
        layouts.put(0, AppSettings.mosaicStyleLabel);
        SparseArray<String> styles = new SparseArray<>();
        styles.put(0, AppSettings.defaultTextStyle);
        record.setRawTitles(texts);
        record.setSourceUrls(paths);
        record.setSourceIds(types);
        record.setLabels(layouts);
        record.setExtras(styles);
        // One PaletteItem per entry of getPathList, each carrying the category's id.
        for (String path : record.getPathList()) record.addSegment(new PaletteItem(path, cat.getId()));
        int id = (int) db.insertNote(record);
        AppSettings.updateOldestDate(record.getType());
        return id;
    }

    static ColorItem category(String name) {
        // Matched on the display text; an unknown name fails the test instead of returning null.
        for (ColorItem c : NotesDatabase.getInstance(RuntimeEnvironment.getApplication()).getCategories(null, false))
            if (c.getText().equals(name)) return c;
        throw new AssertionError("no category " + name);
    }

    /** A real JPEG file of one colour, as a camera app writes it. */
    static File photo(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // createTempFile picks a unique name, so repeated calls never overwrite each other.
        File file = File.createTempFile("camera", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The app's FileProvider, which Android creates from the manifest when the app starts. */
    static void fileProvider() {
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        // The authority is PKG plus ".provider"; FileProvider refuses to start unless
        // grantUriPermissions is true.
        info.authority = PKG + ".provider";
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    /** Another app that takes what the intent sends. */
    static void receiverFor(String action, String type) {
        ComponentName other = new ComponentName("org.example.other", "org.example.other.Receive");
        // A package-manager entry with a filter for the action, the default category and the mime
        // type, so an ACTION_SEND of that type resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    /** Waits for the picture the activity sends and reads it back through its uri. */
    static Bitmap sentPicture(Activity from) throws Exception {
        Intent[] sent = new Intent[1];
        // Polls until some intent is started; the one-slot array holds it because a lambda can
        // only capture an effectively final variable.
        AppTestSupport.pumpUntil(() -> (sent[0] = shadowOf(from).getNextStartedActivity()) != null);
        // A chooser is unwrapped to the send intent inside it.
        Intent send = sent[0].hasExtra(Intent.EXTRA_INTENT) ? sent[0].getParcelableExtra(Intent.EXTRA_INTENT) : sent[0];
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = from.getContentResolver().openInputStream(uri)) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            assertNotNull(picture);
            return picture;
        }
    }

    /** Picks the category in the jar's filter dialog and applies it. */
    static void filterBy(ActivityJar jar, String category) {
        jar.findViewById(R.id.button_filter).performClick();
        Dialog filter = dialog(jar, "DialogFilters");
        ((View) find(filter.findViewById(R.id.filter_cats_container), category).getParent()).performClick();
        filter.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        // Pumps once so the filter's reload starts, then waits for the loading view to hide.
        AppTestSupport.pumpUntil(() -> jar.loadingView.getVisibility() == View.GONE);
    }

    static Dialog dialog(FragmentActivity host, String tag) {
        AppTestSupport.pump();
        DialogFragment fragment = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has that tag.
        return fragment == null ? null : fragment.getDialog();
    }

    static List<String> words(ActivityJar jar) {
        List<String> out = new ArrayList<>();
        // Trimmed, so padded words compare equal to plain text.
        for (TextView t : texts(jar.findViewById(R.id.jar))) out.add(t.getText().toString().trim());
        return out;
    }

    static float size(ActivityJar jar, String word) {
        return ((TextView) find(jar.findViewById(R.id.jar), word)).getTextSize();
    }

    /** The memory titles a timeline screen lists, among the given ones, once its list has loaded. */
    static List<String> listed(Activity list, String... titles) {
        // Waits until any one title appears, then pumps again so the rest can load; titles come
        // back in the given order, not screen order.
        AppTestSupport.pumpUntil(() -> {
            for (String t : titles) if (find(list.getWindow().getDecorView(), t) != null) return true;
            return false;
        });
        AppTestSupport.pump();
        List<String> out = new ArrayList<>();
        for (String t : titles) if (find(list.getWindow().getDecorView(), t) != null) out.add(t);
        return out;
    }

    static View find(View view, String text) {
        for (TextView t : texts(view)) if (t.getText().toString().trim().equals(text)) return t;
        return null;
    }

    static List<TextView> texts(View view) {
        List<TextView> out = new ArrayList<>();
        // Only shown TextViews count: isShown is false when the view or any ancestor isn't
        // visible. The walk is depth-first, so the order follows the view tree.
        if (view instanceof TextView && view.isShown()) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
