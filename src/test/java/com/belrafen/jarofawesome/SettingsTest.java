/*
 * Robolectric tests open the settings screen, tap its rows and answer their dialogs, which are
 * found by fragment tag. Each test then checks three things: the label shown, the value under the
 * key in default shared preferences, and what the next start or another screen reads back. Premium
 * options are first tapped unpaid to check for the PremiumDialog prompt, and only then bought
 * through AppTestSupport.buy. Database results are counted with raw SQL on NotesDatabase. The JVM
 * default locale is saved before each test and restored after it, because a language choice can
 * change it.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.CategoryRegistry;
import com.belrafen.jarofawesome.utils.StorageFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The settings screen (ActivityConfig) and its frames: each option chosen in its dialog, saved under its key and
 * read back by the screen that uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Application context, set before every test.
     */
    private Context app;
    /**
     * Default shared preferences, where every setting checked here is read back.
     */
    private SharedPreferences prefs;
    /**
     * The default locale at the start of the test, restored in tearDown.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        // Clears app state so options saved by one test do not show up in the next.
        AppTestSupport.resetAppState();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        locale = Locale.getDefault();
    }

    /** The default locale is the JVM's: back to the one the next test starts with. */
    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * For tests that never need the screen after it is recreated.
     */
    static ActivityConfig openSettings() {
        return settings().get();
    }

    /** The settings screen's controller, which follows the screen when it is recreated. */
    static ActivityController<ActivityConfig> settings() {
        // setup() runs the screen through create, start and resume; the pump then lets its posted
        // work finish.
        ActivityController<ActivityConfig> controller = Robolectric.buildActivity(ActivityConfig.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityConfig.class)).setup();
        AppTestSupport.pump();
        return controller;
    }

    /** Taps the option at the index in the shown options dialog. */
    static void chooseOption(FragmentActivity host, int index) {
        ((RadioGroup) AppTestSupport.shownDialog(host, "DialogOptions").findViewById(R.id.radio_group)).getChildAt(index).performClick();
        // Pumps so the choice's effects, such as saving or recreating the screen, have run before
        // the test checks them.
        AppTestSupport.pump();
    }

    static void assertPremiumPrompt(FragmentActivity host) {
        // The prompt is shown asynchronously, so pending work is run before the fragment is looked
        // up.
        AppTestSupport.pump();
        // The premium prompt is shown under the "DialogConfirm" tag and must be a PremiumDialog.
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("DialogConfirm") instanceof PremiumDialog);
        ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("DialogConfirm")).dismiss();
        AppTestSupport.pump();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Counts rows of the Awe table, the memories, matching a raw SQL condition.
     */
    static int countNotes(String where) {
        return rows("Awe", where);
    }

    static int rows(String table, String where) {
        // The condition is pasted into the SQL as is, so callers quote their own strings;
        // countNotes("1") counts every row. The cursor is closed by try-with-resources.
        try (Cursor c = NotesDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT _id FROM " + table + " WHERE " + where, null)) {
            return c.getCount();
        }
    }

    @Test
    public void homePageChosenInItsDialogOpensOnTheNextStart() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // An empty jar offers the jar alone
        ActivityConfig empty = openSettings();
        // With no memories, choosing option 4 must not store a non-zero homePage.
        empty.findViewById(R.id.config_home_page).performClick();
        chooseOption(empty, 4);
        // Passes when the key is missing or holds 0.
        assertFalse(prefs.contains("homePage") && prefs.getInt("homePage", 0) != 0);
        assertEquals("Jar", text(empty, R.id.config_home_page_selected_option));
        AppTestSupport.writeMemory("Beach day", "Swam at dawn", "sea");
        AppTestSupport.writeMemory("Dinner", "With friends", "pasta");
        ActivityConfig settings = openSettings();

        settings.findViewById(R.id.config_home_page).performClick();
        // The same index now picks the timeline, because a jar with memories offers more pages.
        chooseOption(settings, 4);

        assertEquals("Timeline", text(settings, R.id.config_home_page_selected_option));
        assertEquals(4, prefs.getInt("homePage", -1));
        // The date-input row is for Android before M only
        assertEquals(View.GONE, settings.findViewById(R.id.config_date_input).getVisibility());
        AppTestSupport.resetAppState();
        // The stored page decides the first screen on the next start.
        assertTrue(AppTestSupport.startApp(AppTestSupport.launcherIntent()) instanceof ActivityAweList);
    }

    @Test
    public void darkSchemeRecreatesTheScreenAtNightAndTheNextStartKeepsIt() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // The controller is kept because the dark scheme recreates the screen and get() then
        // returns the new instance.
        ActivityController<ActivityConfig> controller = settings();
        ActivityConfig before = controller.get();

        before.findViewById(R.id.config_color_theme).performClick();
        chooseOption(before, 2);

        ActivityConfig after = controller.get();
        // The choice must have recreated the screen, not restyled it in place.
        assertNotSame(before, after);
        // Only the night bits of uiMode are compared.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, after.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals("Dark", text(after, R.id.config_color_theme_option));
        // a dark screen with light text, in every theme, each with its own accent
        android.util.TypedValue text = new android.util.TypedValue();
        // textColorPrimary resolves to a colour state list resource, whose default colour is the
        // theme's normal text colour.
        after.getTheme().resolveAttribute(android.R.attr.textColorPrimary, text, true);
        int textColor = after.getColorStateList(text.resourceId).getDefaultColor();
        for (int style : ThemePickerDialog.themeStyles) {
            for (int background : new int[]{R.attr.themeColorBg, R.attr.themeColorFooter, R.attr.themeColorTagBg}) {
                int color = AppSettings.getStyleColor(after, style, background);
                // Each background must be dark (luminance under 0.1) and keep a contrast ratio of
                // at least 4.5 with that text.
                assertTrue(Color.luminance(color) < 0.1 && contrast(textColor, color) >= 4.5);
            }
            // The accent must be the same in the day context and the night screen, so each theme
            // keeps its accent when dark.
            assertEquals(AppSettings.getStyleColor(app, style, R.attr.themeColorAccent), AppSettings.getStyleColor(after, style, R.attr.themeColorAccent));
        }
        // The base background and normal text colours pass the same two checks.
        assertTrue(Color.luminance(after.getColor(R.color.colorBg)) < 0.1
                && contrast(after.getColor(R.color.textNormal), after.getColor(R.color.colorBg)) >= 4.5);
        assertEquals(2, prefs.getInt("colorScheme", -1));
        AppTestSupport.resetAppState();
        Activity jar = AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // After a reset, the start reloads the scheme from preferences, so the value 2 here comes
        // from storage.
        assertEquals(2, AppSettings.colorScheme);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, jar.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(AppSettings.darkThemeActive);
    }

    @Test
    public void languageChosenRestartsTheAppInIt() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        ActivityConfig settings = openSettings();
        // The language in use again: nothing happens
        settings.findViewById(R.id.config_lang).performClick();
        // Option 0 is the language already in use, so no restart is started.
        chooseOption(settings, 0);
        assertNull(shadowOf(settings).getNextStartedActivity());

        settings.findViewById(R.id.config_lang).performClick();
        // Option 1 is Spanish, stored as langCode "es".
        chooseOption(settings, 1);

        Intent restart = shadowOf(settings).getNextStartedActivity();
        // The restart goes through ActivityLauncher, which decides the first screen.
        assertEquals(ActivityLauncher.class.getName(), restart.getComponent().getClassName());
        assertEquals("es", prefs.getString("langCode", ""));
        // Following the launcher shows the screen it opens in the new locale.
        Activity home = AppTestSupport.followStart(AppTestSupport.bringUp(restart));
        assertEquals("es", home.getResources().getConfiguration().locale.getLanguage());
        AppTestSupport.resetAppState();
        ActivityConfig again = openSettings();
        // After a reset, the language label and the screen's locale both come from the stored
        // code.
        assertEquals("Español", text(again, R.id.config_lang_option));
        assertEquals("es", again.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void jarTabAndNoteLayoutAreReadByTheJarAndTheTimeline() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // The main-tab row shows from 31 memories on, counted at the next start
        for (int i = 1; i <= 31; i++) AppTestSupport.writeMemory("Memory " + i, "Text " + i, "tag" + i);
        // Reset so the start counts the 31 memories and the main-tab row is shown.
        AppTestSupport.resetAppState();
        ActivityConfig settings = openSettings();

        settings.findViewById(R.id.config_jar_tab).performClick();
        // Option 1 of the jar tab is Photos, stored as jarTab 1.
        chooseOption(settings, 1);
        settings.findViewById(R.id.config_layout).performClick();
        // Option 1 of the layout is Grid, stored as gridLayout true.
        chooseOption(settings, 1);

        assertEquals("Photos", text(settings, R.id.config_jar_tab_option));
        assertEquals("Grid", text(settings, R.id.config_layout_text_option));
        assertEquals(1, prefs.getInt("jarTab", -1));
        assertTrue(prefs.getBoolean("gridLayout", false));
        settings.findViewById(R.id.button_jar).performClick();
        // button_jar starts the jar, and the jar opens on the stored tab.
        ActivityJar jar = (ActivityJar) AppTestSupport.bringUp(shadowOf(settings).getNextStartedActivity());
        assertEquals(ActivityJar.TAB_PHOTO, jar.currentTab4);
        ActivityAweList timeline = (ActivityAweList) AppTestSupport.bringUp(new Intent(app, ActivityAweList.class));
        // The timeline fills its grid asynchronously, so this waits for all 31 notes.
        AppTestSupport.pumpUntil(() -> timeline.noteGrid.getAdapter() != null && timeline.noteGrid.getAdapter().getItemCount() == 31);
        assertEquals(View.VISIBLE, timeline.noteGrid.getVisibility());
        assertEquals(View.GONE, timeline.aweList.getVisibility());
    }

    /** Taps the theme at the index in the colour-theme dialog and saves. */
    private static void pickTheme(ActivityConfig settings, int index) {
        settings.findViewById(R.id.config_theme).performClick();
        // The picker is a GridView inside the dialog shown under "DialogColorTheme".
        GridView grid = AppTestSupport.shownDialog(settings, "DialogColorTheme").findViewById(R.id.dialog_theme_picker);
        // performItemClick needs a view, so one is built from the adapter for the same index.
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, 0);
        // The positive button is looked up from the grid's root view, which is the dialog's
        // window.
        grid.getRootView().findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
    }

    @Test
    public void colourThemeIsPremiumThenSavedAndApplied() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        ActivityConfig unpaid = openSettings();
        // Unpaid, picking theme 3 only shows the premium prompt.
        pickTheme(unpaid, 3);
        assertPremiumPrompt(unpaid);
        // themeId stays at its default of 0 because nothing was saved.
        assertEquals(0, AppSettings.themeId);

        AppTestSupport.buy("p_ja_colors", R.id.premium_colors);
        ActivityController<ActivityConfig> controller = settings();
        ActivityConfig before = controller.get();
        pickTheme(before, 3);

        // Saving a theme recreates the screen so the new theme applies.
        assertNotSame(before, controller.get());
        assertEquals(3, prefs.getInt("themeId", -1));
        // The expected accent is read from theme 3's style directly, then compared with what the
        // recreated screen resolves.
        int accent = AppSettings.getStyleColor(app, ThemePickerDialog.themeStyles[3], R.attr.themeColorAccent);
        assertEquals(accent, AppSettings.getThemeColor(controller.get(), R.attr.themeColorAccent));
        AppTestSupport.resetAppState();
        Activity jar = AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // After a reset, the next start applies the stored theme too.
        assertEquals(accent, AppSettings.getThemeColor(jar, R.attr.themeColorAccent));
    }

    /**
     * The code tints footer icons white in the themes AppSettings.isDarkTheme counts as dark (and its accent in the
     * others): their footers and OK buttons must be dark enough for white, the others light; tag words must read on
     * the tag background.
     */
    @Test
    public void eachColourThemeHasTheFooterItsIconTintsNeedAndReadableTags() {
        // Settings are loaded first; the loop then sets AppSettings.themeId itself, which
        // isDarkTheme reads.
        AppSettings.loadSettings(app);
        int tagText = app.getColor(R.color.colorTagText);
        for (int id = 0; id < ThemePickerDialog.themeStyles.length; id++) {
            AppSettings.themeId = id;
            int style = ThemePickerDialog.themeStyles[id];
            for (int background : new int[]{R.attr.themeColorFooter, R.attr.themeColorAccentMed}) {
                int color = AppSettings.getStyleColor(app, style, background);
                // Dark themes need white icons to keep a contrast of at least 3 on the footer and
                // OK colour; light themes need a luminance above 0.5.
                if (AppSettings.isDarkTheme()) assertTrue("theme " + id, contrast(Color.WHITE, color) >= 3);
                else assertTrue("theme " + id, Color.luminance(color) > 0.5);
            }
            // Tag words need a contrast of at least 4.5 on the theme's tag background.
            assertTrue("theme " + id, contrast(tagText, AppSettings.getStyleColor(app, style, R.attr.themeColorTagBg)) >= 4.5);
        }
    }

    static double contrast(int one, int other) {
        // Relative luminance plus 0.05 on each side, larger over smaller, so argument order does
        // not matter and the result runs from 1 to 21; white (1.0) on black (0) gives 1.05 / 0.05
        // = 21.
        double a = Color.luminance(one) + 0.05, b = Color.luminance(other) + 0.05;
        return Math.max(a, b) / Math.min(a, b);
    }

    @Test
    public void defaultTextStylesArePremiumThenSavedAndReadAtTheNextStart() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // Two memories are written so the later count proves the default applies to each of them.
        AppTestSupport.writeMemory("Beach day", "Swam at dawn", "sea");
        AppTestSupport.writeMemory("Dinner", "With friends", "pasta");
        ActivityConfig unpaid = openSettings();
        unpaid.findViewById(R.id.default_style_title).performClick();
        assertPremiumPrompt(unpaid);
        // The prompt replaces the picker, so no activity is started.
        assertNull(shadowOf(unpaid).getNextStartedActivity());

        AppTestSupport.buy("p_ja_text_styles", R.id.premium_text_styles);
        ActivityConfig settings = openSettings();
        settings.findViewById(R.id.default_style_title).performClick();
        // The picker is started for a result; Robolectric records it, and the result is fed back
        // by hand below.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // Section 1 is the title style; section 0, used below, is the jar header.
        assertEquals(1, started.intent.getIntExtra("section", -1));
        ActivityTextStyle picker = (ActivityTextStyle) AppTestSupport.bringUp(started.intent);
        picker.findViewById(R.id.bold_text).performClick();
        picker.findViewById(R.id.button_ok).performClick();
        // Option 0 of the confirm dialog is the answer that also applies the new default to
        // existing memories, as the count below shows.
        AppTestSupport.answerDialog(picker, "DialogConfirm", 0, null);
        // Robolectric does not return results by itself, so the picker's code and intent are
        // handed to the settings screen here.
        shadowOf(settings).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The style is a "|"-separated string, stored unchanged as defaultTitleStyle.
        String style = shadowOf(picker).getResultIntent().getStringExtra("textStyle");
        // The default title is bold; the tap turned bold off
        assertEquals("0", style.split("\\|")[4]);
        assertEquals(style, prefs.getString("defaultTitleStyle", ""));
        // Every memory falls back to the new default
        assertEquals(2, countNotes("titleStyle = ''"));

        // The jar header keeps only its font
        settings.findViewById(R.id.default_jarrable_style).performClick();
        started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(0, started.intent.getIntExtra("section", -1));
        picker = (ActivityTextStyle) AppTestSupport.bringUp(started.intent);
        ((androidx.recyclerview.widget.RecyclerView) picker.findViewById(R.id.fonts_list)).getChildAt(2).performClick();
        picker.findViewById(R.id.button_ok).performClick();
        shadowOf(settings).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Field 0 of the style string is the font, and only that field is saved for the jar
        // header.
        String font = shadowOf(picker).getResultIntent().getStringExtra("textStyle").split("\\|")[0];
        assertFalse(font.equals("0"));
        assertEquals(font, prefs.getString("defaultJarrableStyle", ""));
        AppTestSupport.resetAppState();
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        assertEquals(style, AppSettings.defaultTitleStyle);
        // After a reset, AppSettings holds both styles read from preferences.
        assertEquals(font, AppSettings.defaultJarrableStyle);
    }

    @Test
    public void switchesAreSavedUnderTheirKeysAndReadBackOnTheNextStart() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        AppTestSupport.writeMemory("Beach day", "Swam at dawn", "sea");
        ActivityConfig unpaid = openSettings();
        unpaid.findViewById(R.id.config_search_anywhere).performClick();
        assertPremiumPrompt(unpaid);
        unpaid.findViewById(R.id.config_share_tags).performClick();
        assertPremiumPrompt(unpaid);
        // Unpaid, neither tap wrote its key.
        assertFalse(prefs.contains("searchAnywhere") || prefs.contains("shareTags"));
        AppTestSupport.buy("p_ja_pack5", R.id.premium_pack);

        // Each pair is the clickable row and its checkbox; the keys array below must keep the same
        // order and length, because both are read by the same index.
        int[][] rows = {
                {R.id.config_media_tabs, R.id.config_media_tabs_checkbox},
                {R.id.config_note_media_labels, R.id.config_note_media_labels_checkbox},
                {R.id.config_big_images, R.id.config_big_images_checkbox},
                {R.id.config_tag_suggestions, R.id.config_tag_suggestions_checkbox},
                {R.id.config_direct_camera_mediabutton, R.id.config_direct_camera_mediabutton_checkbox},
                {R.id.config_default_mosaics, R.id.config_default_mosaics_checkbox},
                {R.id.config_big_textbox, R.id.config_big_textbox_checkbox},
                {R.id.advanced_limit_height, R.id.advanced_limit_height_checkbox},
                {R.id.advanced_hide, R.id.advanced_hide_checkbox},
                {R.id.config_search_text_formatting, R.id.config_search_text_formatting_checkbox},
                {R.id.config_search_anywhere, R.id.config_search_anywhere_checkbox},
                {R.id.config_search_tildes, R.id.config_search_tildes_checkbox},
                {R.id.config_search_medianames, R.id.config_search_medianames_checkbox},
                {R.id.config_share_tags, R.id.config_share_tags_checkbox},
                {R.id.config_share_watermark, R.id.config_share_watermark_checkbox},
                {R.id.config_share_mosaics, R.id.config_share_mosaics_checkbox},
                {R.id.config_keep_copy_checkbox, R.id.config_keep_copy_checkbox},
                {R.id.config_warning_media, R.id.config_warning_media_checkbox},
                {R.id.config_use_copies_of_photos, R.id.config_use_copies_of_photos_checkbox},
                {R.id.config_use_copies_of_videos, R.id.config_use_copies_of_videos_checkbox},
                {R.id.config_use_copies_of_audio, R.id.config_use_copies_of_audio_checkbox},
                {R.id.config_use_copies_of_files, R.id.config_use_copies_of_files_checkbox},
                {R.id.config_thumbs_autosave, R.id.config_save_thumbs_checkbox}};
        String[] keys = {"showMediaTabs", "showMediaButtonLabels", "bigImages", "useTagSuggestions", "directCameraButton",
                "mosaicByDefault", "bigTextbox", "advancedLimitEditTextHeight", "advancedHideNontext", "textFormatting",
                "searchAnywhere", "searchIgnoreTildes", "searchMediaNames", "shareTags", "shareWatermark",
                "sharePhotosInMosaic", "keepCopyShots", "warningFirstImageAndroid11", "clonePhotos", "cloneVideos",
                "cloneAudio", "cloneFiles", "saveThumbs"};
        ActivityConfig settings = openSettings();
        // The starting states are recorded, so the test works whatever each switch's default is.
        boolean[] was = new boolean[rows.length];
        for (int i = 0; i < rows.length; i++) {
            was[i] = ((CheckBox) settings.findViewById(rows[i][1])).isChecked();
            settings.findViewById(rows[i][0]).performClick();
            assertEquals(keys[i], !was[i], ((CheckBox) settings.findViewById(rows[i][1])).isChecked());
            // The stored default is was[i], so a key that was never written would read as
            // unchanged and fail.
            assertEquals(keys[i], !was[i], prefs.getBoolean(keys[i], was[i]));
        }

        // The timeline rebuilds its notes and drops its media tabs
        Activity timeline = AppTestSupport.followStart(AppTestSupport.bringUp(new Intent(app, ActivityAweList.class)));
        assertEquals(View.GONE, timeline.findViewById(R.id.media_shortcuts).getVisibility());
        AppTestSupport.resetAppState();
        ActivityConfig again = openSettings();
        for (int i = 0; i < rows.length; i++) {
            // After a reset, each checkbox is filled from its stored key and shows the flipped
            // state.
            assertEquals(keys[i], !was[i], ((CheckBox) again.findViewById(rows[i][1])).isChecked());
        }
    }

    /** A picture another app shares through a content uri (the app's FileProvider stands in for it). */
    private Uri sharedPicture(String name) throws Exception {
        // A 40×30 PNG in the cache dir, served through the app's FileProvider authority.
        File file = new File(app.getCacheDir(), name);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return androidx.core.content.FileProvider.getUriForFile(app, "com.belrafen.jarofawesome.provider", file);
    }

    @Test
    public void checkMediaReportsTheMissingCopies() throws Exception {
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = "com.belrafen.jarofawesome.provider";
        provider.grantUriPermissions = true;
        // The provider is registered with this authority so getUriForFile and the editor's reads
        // resolve it; FileProvider requires grantUriPermissions to be true.
        Robolectric.buildContentProvider(androidx.core.content.FileProvider.class).create(provider);
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        java.util.ArrayList<Uri> pictures = new java.util.ArrayList<>();
        pictures.add(sharedPicture("one.png"));
        pictures.add(sharedPicture("two.png"));
        // A multi-share of two pictures with a title, as another app would send it.
        ActivityAddAwe editor = (ActivityAddAwe) AppTestSupport.bringUp(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .setClassName(app, ActivityAddAwe.class.getName()).putExtra(Intent.EXTRA_TITLE, "Holiday")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures));
        // The editor copies both pictures, then the memory is saved
        AppTestSupport.pumpUntil(() -> editor.sectionPaths.get(0) != null && editor.sectionPaths.get(0).size() == 2);
        editor.findViewById(R.id.button_ok).performClick();
        AppTestSupport.pumpUntil(editor::isFinishing);
        ActivityConfig settings = openSettings();

        settings.findViewById(R.id.config_thumbs_generate_button).performClick();
        AppTestSupport.pumpUntil(() -> ShadowToast.shownToastCount() > 0);
        // With every copy present, the check reports success.
        assertEquals(app.getString(R.string.generate_thumbs_ok), ShadowToast.getTextOfLatestToast());

        String paths;
        try (Cursor c = NotesDatabase.getInstance(app).getReadableDatabase().rawQuery("SELECT imgPath FROM Awe", null)) {
            c.moveToFirst();
            // imgPath of the only memory holds its copies' paths, separated by "|".
            paths = c.getString(0);
        }
        // One copy is deleted, so the next check finds one of two missing.
        assertTrue(new File(paths.split("\\|")[1]).delete());
        settings.findViewById(R.id.config_thumbs_generate_button).performClick();
        // The first toast is already counted, so waiting for more than one waits for the second
        // toast.
        AppTestSupport.pumpUntil(() -> ShadowToast.shownToastCount() > 1);
        assertEquals(app.getString(R.string.generate_thumbs_error, "1/2"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLockIsPremiumAndTakesAPasswordTypedTwice() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        ActivityConfig unpaid = openSettings();
        unpaid.findViewById(R.id.config_applock).performClick();
        assertPremiumPrompt(unpaid);
        AppTestSupport.buy("p_ja_applock", R.id.premium_applock);
        ActivityConfig settings = openSettings();
        CheckBox lock = settings.findViewById(R.id.config_applock_checkbox);

        settings.findViewById(R.id.config_applock).performClick();
        // Too short: the button does nothing; then typed differently the second time
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, "short");
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, "secret-words");
        // A valid first entry switches the same dialog to its confirm prompt.
        assertEquals(app.getString(R.string.private_confirm),
                text(((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DialogPwd")).getDialog(), R.id.dialog_pwd_text));
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, "other-words");
        assertEquals(app.getString(R.string.error_pwd_different), ShadowToast.getTextOfLatestToast());
        // A mismatch leaves both the stored flag and the checkbox off.
        assertFalse(AppSettings.hasAppLockPwd || lock.isChecked());

        settings.findViewById(R.id.config_applock).performClick();
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, "secret-words");
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, "secret-words");
        // Saving runs asynchronously; the checkbox turns on when it is done.
        AppTestSupport.pumpUntil(lock::isChecked);
        assertTrue(prefs.getBoolean("useAppLock", false) && prefs.getBoolean("hasAppLockPwd", false));

        // Off again, without a password; the next start opens on the jar
        settings.findViewById(R.id.config_applock).performClick();
        // Turning the lock off needs no password; the stored default true proves that false was
        // written.
        assertFalse(lock.isChecked() || prefs.getBoolean("useAppLock", true));
        AppTestSupport.resetAppState();
        // With the lock off, the next start opens the jar directly.
        assertTrue(AppTestSupport.startApp(AppTestSupport.launcherIntent()) instanceof ActivityJar);
    }

    @Test
    public void privateModeTakesItsPasswordAndItsResetDeletesThePrivateMemories() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        AppTestSupport.buy("p_ja_private", R.id.premium_private);
        ActivityConfig settings = openSettings();
        CheckBox privateMode = settings.findViewById(R.id.config_private_checkbox);
        settings.findViewById(R.id.config_private).performClick();
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, "private-words");
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, "private-words");
        AppTestSupport.pumpUntil(privateMode::isChecked);
        // Both the filter and the stored password flag are set.
        assertTrue(AppSettings.privateFilterEnabled && prefs.getBoolean("hasPwd", false));
        Activity editor = AppTestSupport.bringUp(new Intent(app, ActivityAddAwe.class));
        ((EditText) editor.findViewById(R.id.awe_title)).setText("Secret plan");
        // Marks this memory private before saving.
        editor.findViewById(R.id.filter_private).performClick();
        editor.findViewById(R.id.button_ok).performClick();
        AppTestSupport.pumpUntil(editor::isFinishing);
        AppTestSupport.writeMemory("Open day", "Everyone came", "party");

        // Off without a password; on again only with the right one
        settings.findViewById(R.id.config_private).performClick();
        // Turning private mode off asks for nothing.
        assertFalse(privateMode.isChecked() || AppSettings.privateFilterEnabled);
        settings.findViewById(R.id.config_private).performClick();
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, "wrong-words");
        // A wrong password only shows a toast, and the mode stays off.
        AppTestSupport.pumpUntil(() -> app.getString(R.string.error_pwd_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(privateMode.isChecked() || AppSettings.privateFilterEnabled);
        settings.findViewById(R.id.config_private).performClick();
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, "private-words");
        AppTestSupport.pumpUntil(privateMode::isChecked);
        // Only the memory marked private counts as private.
        assertEquals(1, countNotes("private = 1"));

        // A long press on the row asks to reset private mode.
        settings.findViewById(R.id.config_private).performLongClick();
        AppTestSupport.answerDialog(settings, "DialogConfirm", 0, null);
        AppTestSupport.pumpUntil(() -> app.getString(R.string.reset_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, countNotes("private = 1"));
        // The reset deletes only private memories, so the public one stays.
        assertEquals(1, countNotes("title = 'Open day'"));
        // Default true for hasPwd again proves that false was actually stored.
        assertFalse(AppSettings.hasPwd || prefs.getBoolean("hasPwd", true) || AppSettings.privateFilterEnabled);
    }

    @Test
    public void deleteDataDeletesTheTickedKindsAfterItsConfirmation() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        AppTestSupport.writeMemory("Beach day", "Swam at dawn", "sea");
        AppTestSupport.writeMemory("Dinner", "With friends", "pasta");
        // One file each for thumbnails, typed copies and backups, so the test can see which kinds
        // are deleted.
        File thumb = new File(StorageFiles.getPicturesDir(app, "thumbs"), "thumb.png");
        File copy = new File(StorageFiles.getTypedDir(app, 0), "copy.png");
        File backup = new File(StorageFiles.getStorageDir(app, null), "backup.zip");
        for (File file : new File[]{thumb, copy, backup}) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        ActivityConfig settings = openSettings();

        // Nothing ticked: Delete does nothing
        settings.findViewById(R.id.config_delete_all).performClick();
        Dialog choice = AppTestSupport.shownDialog(settings, "DialogCheckboxes");
        LinearLayout boxes = choice.findViewById(R.id.container);
        // The four boxes start ticked, so one tap each leaves none ticked.
        for (int i = 0; i < 4; i++) boxes.findViewWithTag(i).performClick();
        choice.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        // With nothing ticked, no confirmation is shown and nothing is deleted.
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("DialogConfirm"));
        // Memories and thumbnails
        boxes.findViewWithTag(0).performClick();
        // Tags 0 and 2 are memories and thumbnails.
        boxes.findViewWithTag(2).performClick();
        choice.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.answerDialog(settings, "DialogConfirm", 0, null);

        assertEquals(app.getString(R.string.config_msg_deleted_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(0, countNotes("1"));
        assertFalse(thumb.exists());
        // Kinds left unticked keep their files.
        assertTrue(copy.exists() && backup.exists());
        AppTestSupport.resetAppState();
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // After a reset, the start sees no memories left.
        assertTrue(AppSettings.isEmptyJar);
    }

    @Test
    public void categoriesAreCreatedRenamedRecolouredAndDeleted() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        int walk = ReminderTest.writeMemoryIn("Sunny walk", 2, false);
        ActivityConfig settings = openSettings();
        settings.findViewById(R.id.config_edit_cats).performClick();
        ActivityConfigFrame frame = (ActivityConfigFrame) AppTestSupport.followStart(settings);
        // The frame hosts the category editor as its current fragment.
        CatEditFragment cats = (CatEditFragment) frame.currentFragment;

        cats.catViews.getMoreButton().performClick();
        Dialog create = AppTestSupport.shownDialog(frame, "DialogNewCat");
        // A blank name is not saved
        ((EditText) create.findViewById(R.id.dialog_edit_cat_name)).setText("   ");
        create.findViewById(R.id.dialog_button_positive).performClick();
        // A name of spaces only is refused, and the dialog stays open.
        assertTrue(create.isShowing());
        ((EditText) create.findViewById(R.id.dialog_edit_cat_name)).setText("Garden");
        create.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        int garden;
        // The new category's id is looked up by name, since the dialog returns none.
        try (Cursor c = NotesDatabase.getInstance(app).getReadableDatabase().rawQuery("SELECT _id FROM Cats WHERE name = 'Garden'", null)) {
            assertTrue(c.moveToFirst());
            garden = c.getInt(0);
        }
        // The registry knows the new category without a restart.
        assertEquals("Garden", CategoryRegistry.getCategoryName(garden));

        // Category chips are tagged "cat" plus their id on an inner view; the chip is its parent.
        View chip = (View) frame.findViewById(R.id.config_cat_container).findViewWithTag("cat" + garden).getParent();
        chip.performLongClick();
        Dialog edit = AppTestSupport.shownDialog(frame, "DialogEditCat");
        ((EditText) edit.findViewById(R.id.dialog_edit_cat_name)).setText("Gardening");
        edit.findViewById(R.id.dialog_edit_cat_color).performClick();
        GridView colours = edit.findViewById(R.id.dialog_edit_cat_color_picker);
        // Index 5 of the colour grid is stored as colorId 5.
        colours.performItemClick(colours.getAdapter().getView(5, null, colours), 5, 0);
        edit.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        try (Cursor c = NotesDatabase.getInstance(app).getReadableDatabase().rawQuery("SELECT name, colorId FROM Cats WHERE _id = " + garden, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Gardening", c.getString(0));
            assertEquals(5, c.getInt(1));
        }
        assertEquals("Gardening", CategoryRegistry.getCategoryName(garden));
        // The registry follows the rename and recolour at once.
        assertEquals(5, CategoryRegistry.getCategoryById(garden).getColorIndex());

        ((View) frame.findViewById(R.id.config_cat_container).findViewWithTag("cat2").getParent()).performLongClick();
        // The neutral button of the edit dialog deletes the category, after the confirmation
        // below.
        AppTestSupport.shownDialog(frame, "DialogEditCat").findViewById(R.id.dialog_button_neutral).performClick();
        AppTestSupport.answerDialog(frame, "DialogConfirm", 0, null);
        // A deleted id gives an empty name from the registry.
        assertEquals("", CategoryRegistry.getCategoryName(2));
        assertEquals(0, rows("Cats", "_id = 2"));
        // Memories store their categories as "|id|" in cats, so after the delete the walk memory
        // no longer contains "|2|".
        assertEquals(1, countNotes("_id = " + walk + " AND cats NOT LIKE '%|2|%'"));
    }

    @Test
    public void autoBackupPromptAfterAFailedBackupOpensTheBackupScreen() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        AppTestSupport.writeMemory("Beach day", "Swam at dawn", "sea");
        // What a failed automatic backup leaves behind: auto backup on, its last run not ok
        AppSettings.setBooleanSetting(app, 13, true);
        AppSettings.setBooleanSetting(app, 15, false);
        // Reset so the next start reads the failed state.
        AppTestSupport.resetAppState();
        // The start shows the backup prompt as an options dialog on the jar.
        FragmentActivity jar = (FragmentActivity) AppTestSupport.startApp(AppTestSupport.launcherIntent());

        // "Later": nothing opens
        AppTestSupport.shownDialog(jar, "DialogOptions").findViewById(R.id.dialog_button_negative).performClick();
        AppTestSupport.pump();
        // "Later" opens nothing.
        assertNull(shadowOf(jar).getNextStartedActivity());
        AppTestSupport.resetAppState();
        // Still failed, so the next start prompts again.
        jar = (FragmentActivity) AppTestSupport.startApp(AppTestSupport.launcherIntent());
        AppTestSupport.shownDialog(jar, "DialogOptions").findViewById(R.id.dialog_button_positive).performClick();

        assertEquals(ActivityBackupAndRestore2.class.getName(), shadowOf(jar).getNextStartedActivity().getComponent().getClassName());
        // The positive answer also stores autoBackupDbOk as true.
        assertTrue(prefs.getBoolean("autoBackupDbOk", false));
    }
}
