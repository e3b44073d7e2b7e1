/*
 * Drives the note editor through its real buttons, dialogs and started pickers, then reads back
 * the stored record to check titles, styles, media paths, source ids and the private flag. Each
 * test resets app state, sets up GalleryDateTest's device media and starts the app; tearDown
 * removes the device media again. The editor runs under an ActivityController kept in a field.
 * answer() uses it to pause, save, stop, restart and resume the editor around a picker's result,
 * in the order Android uses when another screen covers it. Purchases go through
 * AppTestSupport.buy, and each test opens a new editor after buying.
 */
package com.belrafen.jarofawesome;

import static com.belrafen.jarofawesome.GalleryDateTest.IMAGES;
import static com.belrafen.jarofawesome.GalleryDateTest.addMedia;
import static com.belrafen.jarofawesome.GalleryDateTest.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.BitmapUtils;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.FullscreenImageActivity;
import com.belrafen.jarofawesome.utils.StorageFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * The note editor's sections, text styles, media and private flag (ActivityAddAwe and its dialogs), run from its
 * buttons as a user does, ending in the stored memory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorMediaTest {

    private Context app;
    /**
     * Holds the controller of the editor opened most recently. answer() and the followStart call
     * in the last test act on it, so opening a second editor moves them to the new one.
     */
    private ActivityController<ActivityAddAwe> controller;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        // Device media are set up before the app starts, so pickers and the date gallery see them
        // from the first screen on.
        GalleryDateTest.setUpDeviceMedia();
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
    }

    @After
    public void tearDown() {
        // Undoes setUpDeviceMedia, so no pictures carry over into the next test.
        GalleryDateTest.tearDownDeviceMedia();
    }

    private ActivityAddAwe openEditor() {
        return open(new Intent(app, ActivityAddAwe.class));
    }

    /** The editor of a stored memory, as a tap on it opens it. */
    private ActivityAddAwe editMemory(int id) {
        return open(new Intent(app, ActivityAddAwe.class).putExtra("awe", id));
    }

    private ActivityAddAwe open(Intent intent) {
        // setup() takes the editor through create, start and resume in one call, then pump lets
        // its posted work run.
        controller = Robolectric.buildActivity(ActivityAddAwe.class, intent).setup();
        AppTestSupport.pump();
        // Clears starts the editor made while opening, so later checks see only activities started
        // by the test's own taps.
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller.get();
    }

    /**
     * The screen the editor started for a result covers it, so Android stops it and saves its state; then the editor
     * comes back and gets the answer.
     */
    private void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // Pausing, saving state and stopping mirror what Android does when the picker covers the
        // editor, so the editor must cope with its saved state before the result arrives.
        controller.pause().saveInstanceState(new Bundle()).stop();
        controller.restart();
        // The result arrives after restart and before resume, the point where Android delivers
        // onActivityResult.
        shadowOf(controller.get()).receiveResult(started.intent, resultCode, data);
        controller.resume();
        AppTestSupport.pump();
    }

    /** Taps a style button: the picker opens for the section, picks the font and bold, and OK answers the editor. */
    private String pickStyle(View button, int sectionIndex, String font) {
        button.performClick();
        // The style picker is started for result with request code 23 and carries the section
        // index in "section"; the title passes -1 instead.
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(23, started.requestCode);
        assertEquals(sectionIndex, started.intent.getIntExtra("section", 0));
        ActivityTextStyle picker = (ActivityTextStyle) AppTestSupport.bringUp(started.intent);
        TextStyleTest.fontRow(picker, font).performClick();
        picker.findViewById(R.id.bold_text).performClick();
        picker.findViewById(R.id.button_ok).performClick();
        // The picker's own result code and intent are passed back, so the editor receives exactly
        // what OK set.
        answer(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Returns the style string the picker produced, which the test then compares with the
        // stored record.
        return shadowOf(picker).getResultIntent().getStringExtra("textStyle");
    }

    private static View section(ActivityAddAwe editor, int index) {
        // Sections are the children of sections_container in order, so index 0 is the first
        // section.
        return ((ViewGroup) editor.findViewById(R.id.sections_container)).getChildAt(index);
    }

    private static Fragment shown(ActivityAddAwe editor, String tag) {
        // Dialog fragments commit asynchronously, so pumping first makes a dialog that was just
        // tapped open findable by its tag.
        AppTestSupport.pump();
        return editor.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the button as an unpaid user: the premium dialog with the message shows and nothing starts. */
    private static void meetsPremiumGate(ActivityAddAwe editor, View button, int messageId) {
        button.performClick();
        // The premium dialog can appear under either tag, so both tags are tried before checking
        // that it is a PremiumDialog.
        Fragment dialog = shown(editor, "DialogConfirm");
        if (dialog == null) dialog = shown(editor, "DialogPremium");
        assertTrue(dialog instanceof PremiumDialog);
        TextView message = ((DialogFragment) dialog).getDialog().findViewById(R.id.dialog_premium_msg);
        assertEquals(editor.getString(messageId), message.getText().toString());
        // Nothing may be started for result: the gate must block the action, not just show a
        // message next to it.
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        ((DialogFragment) dialog).dismiss();
        AppTestSupport.pump();
    }

    /** Answers the first-media warning, if it shows, as a user who read it. */
    private static void readMediaWarning(ActivityAddAwe editor) {
        Fragment warning = shown(editor, "DialogInfo");
        // The warning shows only on first media use, so it is answered only when DialogInfo holds
        // a MediaWarningDialog. The read confirmation is ticked before the positive button.
        if (warning instanceof MediaWarningDialog) {
            ((DialogFragment) warning).getDialog().findViewById(R.id.read_confirmation_button).performClick();
            ((DialogFragment) warning).getDialog().findViewById(R.id.dialog_button_positive).performClick();
            AppTestSupport.pump();
        }
    }

    /** Taps a media button of a section and returns the picker it starts. */
    private static ShadowActivity.IntentForResult tapMedia(ActivityAddAwe editor, int sectionIndex, int buttonId) {
        section(editor, sectionIndex).findViewById(buttonId).performClick();
        readMediaWarning(editor);
        // The picker must have been started for result. getNextStartedActivity is also called and
        // its value dropped, taking one entry off that queue before the next tap.
        ShadowActivity.IntentForResult next = shadowOf(editor).getNextStartedActivityForResult();
        assertNotNull(next);
        shadowOf(editor).getNextStartedActivity();
        return next;
    }

    /** What another app's picker returns: the picked uris with a read grant. */
    private static Intent picked(Uri... uris) {
        // The read grant is what lets GrantedPersistence accept persisting these uris later.
        Intent data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // newRawUri needs a first item, so uris[0] seeds the clip and the rest are added after it.
        // Calling this with no uris throws an ArrayIndexOutOfBoundsException.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        data.setClipData(clip);
        return data;
    }

    private static int shownMedia(ActivityAddAwe editor, int sectionIndex) {
        ViewGroup photos = section(editor, sectionIndex).findViewById(R.id.section_multiple_photo_container);
        int visible = 0;
        // Counts only children whose visibility is VISIBLE, so hidden children of the container
        // are not counted.
        for (int i = 0; i < photos.getChildCount(); i++) if (photos.getChildAt(i).getVisibility() == View.VISIBLE) visible++;
        return visible;
    }

    private ItemRecord save(ActivityAddAwe editor) {
        // Saving finishes the editor asynchronously, so the test waits for isFinishing before
        // reading the "aweId" result. The default of -1 is used only when the extra is missing.
        editor.findViewById(R.id.button_ok).performClick();
        AppTestSupport.pumpUntil(editor::isFinishing);
        int id = shadowOf(editor).getResultIntent().getIntExtra("aweId", -1);
        return NotesDatabase.getInstance(app).getNoteById(id);
    }

    @Test
    public void photosPickedAfterTheFirstMediaWarningAreCopiedIntoAppStorage() throws Exception {
        File red = picture("red.png", Color.RED), blue = picture("blue.png", Color.BLUE);
        // The uris are passed to picked in this order, so the red copy is expected at index 0 and
        // the blue at index 1.
        Uri first = addMedia(IMAGES, red, "image/png", 1_700_000_000L, true);
        Uri second = addMedia(IMAGES, blue, "image/png", 1_700_000_100L, true);
        ActivityAddAwe editor = openEditor();
        ((EditText) editor.findViewById(R.id.section_text)).setText("A walk by the sea");

        section(editor, 0).findViewById(R.id.media_photo).performClick();
        // The first tap on a media button shows the warning rather than a picker.
        Fragment warning = shown(editor, "DialogInfo");
        assertTrue(warning instanceof MediaWarningDialog);
        View dialog = ((DialogFragment) warning).getDialog().getWindow().getDecorView();
        // Continue does nothing until the user confirms having read it
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        // Without the confirmation ticked, the positive button must not start any activity.
        assertNull(shadowOf(editor).getNextStartedActivity());
        dialog.findViewById(R.id.read_confirmation_button).performClick();
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();

        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(11, picker.requestCode);
        assertEquals("image/*", ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        answer(picker, Activity.RESULT_OK, picked(first, second));
        // Picked media load after the result comes back, so the test waits until both show before
        // saving.
        AppTestSupport.pumpUntil(() -> shownMedia(editor, 0) == 2);

        ItemRecord note = save(editor);
        List<String> paths = note.getSourceUrls().get(0);
        assertEquals(2, paths.size());
        // Both photos are recorded with source id 0 in the first section.
        assertEquals(List.of(0, 0), note.getSourceIds().get(0));
        for (int i = 0; i < 2; i++) {
            File copy = new File(paths.get(i));
            // Each copy must sit in the typed directory for id 0 and hold the same bytes as its
            // original.
            assertEquals(StorageFiles.getTypedDir(app, 0), copy.getParentFile());
            assertArrayEquals(Files.readAllBytes((i == 0 ? red : blue).toPath()), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void sectionsAndTextStylesOncePremium() {
        ActivityAddAwe editor = openEditor();
        ViewGroup sections = editor.findViewById(R.id.sections_container);
        // Unpaid, adding a section hits the premium dialog and the editor keeps its single
        // section.
        meetsPremiumGate(editor, editor.findViewById(R.id.note_add_section), R.string.dialog_premium_sections);
        assertEquals(1, sections.getChildCount());
        meetsPremiumGate(editor, editor.findViewById(R.id.title_style), R.string.dialog_premium_text_styles);
        editor.findViewById(R.id.button_cancel).performClick();

        // The first editor is cancelled before buying, and a new editor is opened after the
        // purchase.
        AppTestSupport.buy("p_ja_minipack_notecustom1", R.id.premium_minipack_notecustom);
        editor = openEditor();
        sections = editor.findViewById(R.id.sections_container);
        editor.findViewById(R.id.note_add_section).performClick();
        editor.findViewById(R.id.note_add_section).performClick();
        // Two taps on note_add_section added to the one default section give three.
        assertEquals(3, sections.getChildCount());
        ((EditText) editor.findViewById(R.id.awe_title)).setText("Holiday");
        ((EditText) section(editor, 0).findViewById(R.id.section_text)).setText("Day one");
        ((EditText) section(editor, 2).findViewById(R.id.section_text)).setText("Day two");

        // Section index 2 must send 2 in its "section" extra and the title must send -1, each
        // picking a different font plus bold.
        String sectionStyle = pickStyle(section(editor, 2).findViewById(R.id.section_text_style), 2, "Lobster");
        String titleStyle = pickStyle(editor.findViewById(R.id.title_style), -1, "Salsa");
        EditText styled = section(editor, 2).findViewById(R.id.section_text);
        assertEquals("Day two", styled.getText().toString());
        // The section keeps its text and shows the bold face after the editor comes back from the
        // picker.
        assertTrue(styled.getTypeface().isBold());

        ItemRecord note = save(editor);
        // the empty middle section is left out
        assertEquals(2, note.getRawTitles().size());
        // The stored titles skip the empty middle section, so "Day two" moves from section index 2
        // to stored index 1.
        assertEquals("Day two", note.getRawTitles().get(1));
        assertTrue(sectionStyle, sectionStyle.startsWith("Lobster|"));
        // Section styles are stored per stored section in getExtras, so this style follows the
        // same shift to index 1; the title style goes to getSettings.
        assertEquals(sectionStyle, note.getExtras().get(1));
        assertTrue(titleStyle.startsWith("Salsa|"));
        assertEquals(titleStyle, note.getSettings());
    }

    @Test
    public void aMemoryWhoseFirstSectionHasNoMediaIsEditedAndSavedAgain() throws Exception {
        Uri photo = addMedia(IMAGES, picture("second.png", Color.GREEN), "image/png", 1_700_000_000L, true);
        AppTestSupport.buy("p_ja_minipack_notecustom1", R.id.premium_minipack_notecustom);
        ActivityAddAwe editor = openEditor();
        editor.findViewById(R.id.note_add_section).performClick();
        ((EditText) section(editor, 0).findViewById(R.id.section_text)).setText("Words only");
        // Section 0 gets text only and section 1 gets the photo, so the first section carries no
        // media.
        answer(tapMedia(editor, 1, R.id.media_photo), Activity.RESULT_OK, picked(photo));
        AppTestSupport.pumpUntil(() -> shownMedia(editor, 1) == 1);
        // getPosition returns the stored id, which editMemory passes back as the "awe" extra.
        int id = save(editor).getPosition();

        ActivityAddAwe edit = editMemory(id);
        ((EditText) edit.findViewById(R.id.awe_title)).setText("Edited");
        ItemRecord note = save(edit);
        assertEquals("Edited", note.getKey());
        // Saving the edit again must keep section 1's single medium even though section 0 has
        // none.
        assertEquals(1, note.getSourceUrlsAt(1).size());
    }

    @Test
    public void aSeventhMediumIsOneTooMany() throws Exception {
        Uri[] seven = new Uri[7];
        // Seven pictures in different shades of red, one more than the six the section keeps
        // below.
        for (int i = 0; i < 7; i++) seven[i] = addMedia(IMAGES, picture("p" + i + ".png", Color.rgb(30 * i, 0, 0)), "image/png", 1_700_000_000L, true);
        ActivityAddAwe editor = openEditor();
        answer(tapMedia(editor, 0, R.id.media_photo), Activity.RESULT_OK, picked(seven));
        // Picking too many shows the msg_max_photos toast rather than failing silently.
        assertEquals(editor.getString(R.string.msg_max_photos), ShadowToast.getTextOfLatestToast());
        AppTestSupport.pumpUntil(() -> shownMedia(editor, 0) == 6);
        // Once six media fill the section, its media buttons hide.
        assertEquals(View.GONE, section(editor, 0).findViewById(R.id.media_buttons).getVisibility());
        assertEquals(6, save(editor).getSourceUrls().get(0).size());
    }

    @Test
    public void mediaBeyondPhotosArePremiumAndOpenTheirPickersOncePaid() throws Exception {
        File clip = picture("clip.mp4", Color.BLACK);
        // Each pair is a media button and the premium message it must show when unpaid. Video and
        // recorder share one message, and file and online file share another.
        int[][] gates = {{R.id.media_video, R.string.dialog_premium_media}, {R.id.media_recorder, R.string.dialog_premium_media},
                {R.id.media_file, R.string.dialog_premium_media_files}, {R.id.media_online_pic, R.string.dialog_premium_online_pics},
                {R.id.media_online_file, R.string.dialog_premium_media_files}, {R.id.media_gallery_date, R.string.dialog_premium_date_gallery}};
        ActivityAddAwe editor = openEditor();
        // The photo button is tapped first so that the one-time warning is already answered when
        // the gated buttons are tapped.
        tapMedia(editor, 0, R.id.media_photo); // the first-media warning comes first
        for (int[] gate : gates) meetsPremiumGate(editor, section(editor, 0).findViewById(gate[0]), gate[1]);
        editor.findViewById(R.id.button_cancel).performClick();

        AppTestSupport.buy("p_ja_minipack_media1", R.id.premium_minipack_media);
        AppTestSupport.buy("p_ja_calendar_gallery", R.id.premium_date_gallery);
        ActivityAddAwe paid = openEditor();
        ShadowActivity.IntentForResult video = tapMedia(paid, 0, R.id.media_video);
        assertEquals(11, video.requestCode);
        assertEquals("video/*", ((Intent) video.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        answer(video, Activity.RESULT_OK, picked(addMedia(GalleryDateTest.VIDEOS, clip, "video/mp4", 1_700_000_000L, true)));
        AppTestSupport.pumpUntil(() -> shownMedia(paid, 0) == 1);
        // Recorder, file and date-gallery taps start their pickers with their own request codes:
        // 24, 25 and 31.
        assertEquals(24, tapMedia(paid, 0, R.id.media_recorder).requestCode);
        assertEquals(25, tapMedia(paid, 0, R.id.media_file).requestCode);
        ShadowActivity.IntentForResult day = tapMedia(paid, 0, R.id.media_gallery_date);
        assertEquals(31, day.requestCode);
        assertEquals(ActivityGalleryDate.class.getName(), day.intent.getComponent().getClassName());
        // The online picture button opens an OnlineMediaDialog in the editor rather than starting
        // an activity.
        section(paid, 0).findViewById(R.id.media_online_pic).performClick();
        DialogFragment online = (DialogFragment) shown(paid, "DialogOnlineMedia");
        assertTrue(online instanceof OnlineMediaDialog);
        online.dismiss();

        // the video was copied into the app's movies
        ItemRecord note = save(paid);
        // The video is recorded with source id 1, and its copy sits in the typed directory for 1.
        assertEquals(List.of(1), note.getSourceIds().get(0));
        assertEquals(StorageFiles.getTypedDir(app, 1), new File(note.getSourceUrls().get(0).get(0)).getParentFile());
    }

    @Test
    public void everyOfferedLayoutHasStoredFactorsThatFitItsRows() {
        NotesDatabase db = NotesDatabase.getInstance(app);
        for (int count = 2; count <= 6; count++) {
            // Style 0 is skipped, so styles run from 1 to one less than the number of layout icons
            // for each count from 2 to 6.
            for (int style = 1; style < AppSettings.getLayoutIcons(count).length; style++) {
                // The style key is a single character, offset from styleKeyBaseChar by the style
                // number.
                String key = String.valueOf((char) (AppSettings.styleKeyBaseChar + style));
                // The first child of the built layout holds one ViewGroup per row.
                ViewGroup rows = (ViewGroup) BitmapUtils.buildMosaicLayout(app, new FrameLayout(app), count, key).getChildAt(0);
                List<Float> factors = db.getMosaicFactors(count, key);
                int image = 0;
                for (int r = 0; r < rows.getChildCount(); r++) {
                    int inRow = ((ViewGroup) rows.getChildAt(r)).getChildCount();
                    // Each image's stored factor must be 1 divided by the number of images in its
                    // row, within 0.001. A row of two gives 0.5 each, a row of three about 0.333.
                    for (int i = 0; i < inRow; i++) assertEquals(count + key, 1f / inRow, factors.get(image++), 0.001f);
                }
                // The factor count must equal the number of images, so stored factors can be
                // neither missing nor extra.
                assertEquals(count + key, image, factors.size());
            }
        }
    }

    /** Types the password into the shown password dialog and taps its button. */
    private static void enterPassword(ActivityAddAwe editor, String password) {
        // Finds the password dialog by its DialogPwd tag after a pump, then types the text and
        // presses the positive button.
        DialogFragment dialog = (DialogFragment) shown(editor, "DialogPwd");
        ((EditText) dialog.getDialog().findViewById(R.id.dialog_pwd_edit)).setText(password);
        dialog.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
    }

    @Test
    public void aPrivateMemoryNeedsItsPasswordAndAWrongOneIsRefused() throws Exception {
        ActivityAddAwe editor = openEditor();
        // Unpaid, the private button shows the private premium message and starts nothing.
        meetsPremiumGate(editor, editor.findViewById(R.id.filter_private), R.string.dialog_premium_private);
        editor.findViewById(R.id.button_cancel).performClick();
        AppTestSupport.buy("p_ja_private", R.id.premium_private);

        // the first private memory sets the password, typed twice
        editor = openEditor();
        ((EditText) editor.findViewById(R.id.section_text)).setText("Only for me");
        editor.findViewById(R.id.filter_private).performClick();
        // With no password stored yet, it is typed twice to set it.
        enterPassword(editor, "secret-words");
        enterPassword(editor, "secret-words");
        CheckBox isPrivate = editor.findViewById(R.id.private_checkbox);
        // The checkbox ticks only after the dialogs finish, so the test waits for it.
        AppTestSupport.pumpUntil(isPrivate::isChecked);
        // In these assertions, isEnabled on the stored record is what the private flag sets.
        assertTrue(save(editor).isEnabled());

        // after a new start the password is asked again: a wrong one is refused, the right one marks the memory
        AppTestSupport.resetAppState();
        // After the reset the stored password is asked for once, not twice.
        ActivityAddAwe next = openEditor();
        ((EditText) next.findViewById(R.id.section_text)).setText("Also mine");
        next.findViewById(R.id.filter_private).performClick();
        enterPassword(next, "wrong-words");
        // A wrong password shows the error_pwd_wrong toast and leaves the checkbox unticked.
        AppTestSupport.pumpUntil(() -> next.getString(R.string.error_pwd_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(isPrivate(next));
        next.findViewById(R.id.filter_private).performClick();
        enterPassword(next, "secret-words");
        AppTestSupport.pumpUntil(() -> isPrivate(next));
        assertTrue(save(next).isEnabled());
    }

    private static boolean isPrivate(ActivityAddAwe editor) {
        return ((CheckBox) editor.findViewById(R.id.private_checkbox)).isChecked();
    }


    @Test
    public void mediaAreLaidOutReorderedPreviewedAndRemovedOncePremium() throws Exception {
        Uri[] four = new Uri[4];
        // Four pictures in different shades of green.
        for (int i = 0; i < 4; i++) four[i] = addMedia(IMAGES, picture("m" + i + ".png", Color.rgb(0, 50 * i, 0)), "image/png", 1_700_000_000L, true);
        ActivityAddAwe editor = openEditor();
        answer(tapMedia(editor, 0, R.id.media_photo), Activity.RESULT_OK, picked(four));
        AppTestSupport.pumpUntil(() -> shownMedia(editor, 0) == 4);
        View bar = section(editor, 0).findViewById(R.id.section_reorder_and_layouts_container);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // With four media the reorder and layout bar shows, but tapping it unpaid hits the mosaics
        // premium gate.
        meetsPremiumGate(editor, bar, R.string.dialog_premium_mosaics);
        int id = save(editor).getPosition();
        // The stored copy paths are kept so the final order can be compared against them.
        List<String> copies = NotesDatabase.getInstance(app).getNoteById(id).getSourceUrls().get(0);

        AppTestSupport.buy("p_ja_minipack_notecustom1", R.id.premium_minipack_notecustom);
        ActivityAddAwe edit = editMemory(id);
        AppTestSupport.pumpUntil(() -> shownMedia(edit, 0) == 4);

        // remove the second medium: the layout goes back to the default one
        ViewGroup photos = section(edit, 0).findViewById(R.id.section_multiple_photo_container);
        // Deleting the second medium leaves copies 0, 2 and 3 in that order.
        photos.getChildAt(1).findViewById(R.id.note_pic_delete).performClick();
        assertEquals(3, shownMedia(edit, 0));

        // choose the third layout for three images: two side by side over one
        section(edit, 0).findViewById(R.id.section_mosaic_layout_icon).performClick();
        DialogFragment layouts = (DialogFragment) shown(edit, "DialogReorder");
        RecyclerView grid = layouts.getDialog().findViewById(R.id.dialog_layouts_recycler);
        // For three images the layouts dialog offers seven items, and position 2 is chosen.
        assertEquals(7, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        layouts.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();

        section(edit, 0).findViewById(R.id.section_reorder_icon).performClick();
        DialogFragment reorder = (DialogFragment) shown(edit, "DialogReorder");
        // Dragging the first row down swaps the first two, so the order goes from copies 0, 2, 3
        // to 2, 0, 3, as asserted below.
        AppTestSupport.dragFirstRowDown(reorder.getDialog().findViewById(R.id.dialog_reorder_recycler));
        reorder.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();

        section(edit, 0).findViewById(R.id.section_mosaic_preview_icon).performClick();
        DialogFragment preview = (DialogFragment) shown(edit, "DialogPreviewMosaic");
        ViewGroup mosaic = (ViewGroup) ((ViewGroup) preview.getDialog().findViewById(R.id.cell_img_container)).getChildAt(0);
        // The preview has two rows, two images over one, which matches the chosen layout.
        assertEquals(2, mosaic.getChildCount());
        assertEquals(2, ((ViewGroup) mosaic.getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) mosaic.getChildAt(1)).getChildCount());
        preview.dismiss();

        ItemRecord note = save(edit);
        assertEquals(List.of(copies.get(2), copies.get(0), copies.get(3)), note.getSourceUrls().get(0));
        // The layout picked for section 0 is stored as the label "c".
        assertEquals("c", note.getLabels().get(0));
    }

    /** As Android, a pick that came with no read or write grant can't be persisted (Robolectric lets it pass). */
    @Implements(ContentResolver.class)
    public static class GrantedPersistence extends ShadowContentResolver {
        @Implementation
        @Override
        protected void takePersistableUriPermission(Uri uri, int modeFlags) {
            // Throws when neither the read nor the write flag is set. For example, modeFlags 0
            // fails, while FLAG_GRANT_READ_URI_PERMISSION alone goes on to the Robolectric
            // behaviour.
            if ((modeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) == 0)
                throw new SecurityException("No persistable permission grants found for " + uri);
            super.takePersistableUriPermission(uri, modeFlags);
        }
    }

    @Test
    @Config(shadows = GrantedPersistence.class)
    public void anotherAppsFileIsKeptByAPersistedGrantOrCopiedOnceConfirmed() throws Exception {
        // Registers GalleryDateTest's DeviceMedia provider under a second authority, and the file
        // picks are served from there.
        Robolectric.setupContentProvider(GalleryDateTest.DeviceMedia.class, "com.example.files");
        Uri files = Uri.parse("content://com.example.files/primary/files/media");
        // addMedia is given the time in seconds, so the milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        Uri granted = addMedia(files, text("plan.txt", "the plan"), "text/plain", now, false);
        Uri lent = addMedia(files, text("list.txt", "the list"), "text/plain", now, false);
        AppTestSupport.buy("p_ja_minipack_media1", R.id.premium_minipack_media);
        ActivityAddAwe editor = openEditor();
        // the first-media warning also holds the copy settings: files are not to be copied
        section(editor, 0).findViewById(R.id.media_file).performClick();
        View warning = ((DialogFragment) shown(editor, "DialogInfo")).getDialog().getWindow().getDecorView();
        // The copy setting is toggled inside the warning before readMediaWarning confirms it,
        // since confirming closes the dialog.
        warning.findViewById(R.id.config_use_copies_of_files).performClick();
        readMediaWarning(editor);
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(25, picker.requestCode);

        // a pick with a read grant: the grant is kept, and the dialog tells how many more can be
        answer(picker, Activity.RESULT_OK, picked(granted));
        DialogFragment permits = (DialogFragment) shown(editor, "DialogUriPermits");
        TextView message = permits.getDialog().findViewById(R.id.dialog_confirm_msg);
        // The message must begin with dialog_warning_uri_permits formatted with 127.
        assertTrue(message.getText().toString(), message.getText().toString().startsWith(editor.getString(R.string.dialog_warning_uri_permits, 127)));
        permits.dismiss();

        // a pick with no grant to keep: a copy, once the user confirms it (a cancel adds nothing)
        for (int button : new int[]{R.id.dialog_button_negative, R.id.dialog_button_positive}) {
            section(editor, 0).findViewById(R.id.media_file).performClick();
            // This pick passes the uri as data with no grant flags, so persisting it throws in the
            // shadow and the clone dialog appears.
            answer(shadowOf(editor).getNextStartedActivityForResult(), Activity.RESULT_OK, new Intent().setData(lent));
            DialogFragment clone = (DialogFragment) shown(editor, "DialogContentClone");
            assertTrue(clone instanceof CloneConfirmDialog);
            clone.getDialog().findViewById(button).performClick();
            int media = button == R.id.dialog_button_negative ? 1 : 2;
            AppTestSupport.pumpUntil(() -> shownMedia(editor, 0) == media);
        }

        ItemRecord note = save(editor);
        // The granted file is kept by its uri string; the lent one is a copy whose bytes read "the
        // list".
        assertEquals(granted.toString(), note.getSourceUrls().get(0).get(0));
        assertEquals(List.of(14, 4), note.getSourceIds().get(0));
        assertEquals("the list", new String(Files.readAllBytes(new File(note.getSourceUrls().get(0).get(1)).toPath())));
        // isUriUnused must return false for the kept uri, because the stored memory refers to it.
        assertFalse(NotesDatabase.getInstance(app).isUriUnused(granted.toString()));
    }

    private static File text(String name, String content) throws Exception {
        // Text files are written to the cache directory so they can be served through the
        // provider.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void theCameraButtonsPhotoIsCopiedIntoAppStorage() throws Exception {
        // a device with a camera app
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Registers the camera feature and an activity answering ACTION_IMAGE_CAPTURE, so the
        // camera button has a camera to offer.
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        packages.addActivityIfNotPresent(camera);
        packages.addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        ActivityAddAwe editor = openEditor();
        ((EditText) editor.findViewById(R.id.section_text)).setText("Sunset");

        ShadowActivity.IntentForResult chooser = tapMedia(editor, 0, R.id.media_camera);
        // The chooser's first initial intent must be aimed at the registered camera.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(camera, capture.getComponent());
        // the camera app writes its photo where it was asked to, and answers with no data
        File photo = picture("shot.png", Color.YELLOW);
        // Writes the photo bytes to the EXTRA_OUTPUT uri through the content resolver, the way a
        // camera app would.
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        // A null data intent means the editor must take the photo from the output uri it handed
        // out.
        answer(chooser, Activity.RESULT_OK, null);
        AppTestSupport.pumpUntil(() -> shownMedia(editor, 0) == 1);

        ItemRecord note = save(editor);
        assertEquals(List.of(0), note.getSourceIds().get(0));
        File copy = new File(note.getSourceUrls().get(0).get(0));
        assertEquals(StorageFiles.getTypedDir(app, 0), copy.getParentFile());
        // The copy must sit in the typed directory for id 0 and match the written bytes exactly.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void onlinePicturesAndFilesAreAddedByTheirAddresses() {
        AppTestSupport.buy("p_ja_minipack_media1", R.id.premium_minipack_media);
        ActivityAddAwe editor = openEditor();
        section(editor, 0).findViewById(R.id.media_online_pic).performClick();
        // Answers the first-media warning if it appears before the online dialog.
        readMediaWarning(editor);
        DialogFragment online = (DialogFragment) shown(editor, "DialogOnlineMedia");
        EditText first = online.getDialog().findViewById(R.id.dialog_url_edit);
        // a page is no picture: nothing is added
        first.setText("https://example.com/holiday/page.html");
        online.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        // The dialog stays open after the page address is refused, so the same fields are reused
        // for the next attempt.
        assertEquals(0, shownMedia(editor, 0));
        first.setText("https://example.com/holiday/beach.jpg");
        ((EditText) online.getDialog().findViewById(R.id.dialog_url_edit1)).setText("https://example.com/holiday/hills.png");
        online.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        // Both picture addresses are added from one confirm, giving two shown media.
        assertEquals(2, shownMedia(editor, 0));

        // files take any address; four places are left
        section(editor, 0).findViewById(R.id.media_online_file).performClick();
        DialogFragment files = (DialogFragment) shown(editor, "DialogOnlineFiles");
        // Six media are allowed and two are taken, which leaves four: dialog_url_edit through
        // dialog_url_edit3 show and dialog_url_edit4 is hidden.
        assertEquals(View.GONE, files.getDialog().findViewById(R.id.dialog_url_edit4).getVisibility());
        assertEquals(View.VISIBLE, files.getDialog().findViewById(R.id.dialog_url_edit3).getVisibility());
        ((EditText) files.getDialog().findViewById(R.id.dialog_url_edit)).setText("https://example.com/holiday/route.gpx");
        files.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();

        ItemRecord note = save(editor);
        assertEquals(List.of("https://example.com/holiday/beach.jpg", "https://example.com/holiday/hills.png",
                "https://example.com/holiday/route.gpx"), note.getSourceUrls().get(0));
        assertEquals(List.of(3, 3, 5), note.getSourceIds().get(0));
    }

    @Test
    public void photosOfAnotherDayDateTheNewMemory() throws Exception {
        // getOffsetDayKey(-1, 0) gives yesterday's day key.
        int yesterday = DateTextHelper.getOffsetDayKey(-1, 0);
        File red = picture("y1.png", Color.RED), blue = picture("y2.png", Color.BLUE);
        // Both pictures get timestamps on yesterday's date.
        addMedia(IMAGES, red, "image/png", GalleryDateTest.at(yesterday, 10), true);
        addMedia(IMAGES, blue, "image/png", GalleryDateTest.at(yesterday, 11), true);
        AppTestSupport.buy("p_ja_calendar_gallery", R.id.premium_date_gallery);
        ActivityAddAwe editor = openEditor();
        ((EditText) editor.findViewById(R.id.section_text)).setText("Yesterday's trip");

        ShadowActivity.IntentForResult started = tapMedia(editor, 0, R.id.media_gallery_date);
        ActivityGalleryDate gallery = (ActivityGalleryDate) AppTestSupport.bringUp(started.intent);
        // The gallery opens on today, which has no media, so noRes shows.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.noRes).getVisibility());
        // Stepping one day back shows yesterday's two pictures, and both are then selected.
        gallery.findViewById(R.id.date_less).performClick();
        AppTestSupport.pump();
        RecyclerView grid = gallery.findViewById(R.id.media_grid);
        for (int i = 0; i < 2; i++) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.cell_img).performClick();
        gallery.findViewById(R.id.button_ok).performClick();
        answer(started, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        AppTestSupport.pumpUntil(() -> shownMedia(editor, 0) == 2);

        ItemRecord note = save(editor);
        // The memory takes the date of its photos rather than today.
        assertEquals(yesterday, note.getType());
        // Gallery picks are stored by their original file paths and not copied.
        assertEquals(List.of(red.getPath(), blue.getPath()), note.getSourceUrls().get(0));
    }

    @Test
    public void aMemorysImageOpensFullScreenAndATapClosesIt() throws Exception {
        Uri red = addMedia(IMAGES, picture("full.png", Color.RED), "image/png", 1_700_000_000L, true);
        ActivityAddAwe editor = openEditor();
        answer(tapMedia(editor, 0, R.id.media_photo), Activity.RESULT_OK, picked(red));
        AppTestSupport.pumpUntil(() -> shownMedia(editor, 0) == 1);
        ItemRecord memory = save(editor);
        String copy = memory.getSourceUrls().get(0).get(0);

        // Reopening the saved memory makes controller point at this new editor, which followStart
        // then reads from.
        ViewGroup photos = section(editMemory(memory.getPosition()), 0).findViewById(R.id.section_multiple_photo_container);
        photos.getChildAt(0).performClick();
        Activity full = AppTestSupport.followStart(controller.get());
        assertEquals(FullscreenImageActivity.class, full.getClass());
        // The full-screen screen receives the stored copy's path in "imgPath".
        assertEquals(copy, full.getIntent().getStringExtra("imgPath"));
        ImageView image = full.findViewById(R.id.fullscreen_img);
        // The corner pixel can be compared exactly, since PNG keeps the colour unchanged.
        assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        image.performClick();
        // A tap on the image finishes the full-screen activity.
        assertTrue(full.isFinishing());
    }
}
