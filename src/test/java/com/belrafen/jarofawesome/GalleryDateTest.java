/*
 * Tests the screen that lists the device's photos of one day. The device media comes from a
 * made-up MediaStore provider registered under the media authority and backed by an in-memory
 * SQLite table. setUp inserts three images during the day, one image on each neighbouring day and
 * a video, each with its added time in seconds. The screen is opened with a day and a maximum, and
 * its grid is read through allUris. Taps pick photos across days, and OK returns them as a string
 * the screen's own parser splits. The permission and premium tests change what the same rows show,
 * and tearDown closes every provider database opened.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.utils.DateTextHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Photos of a day (ActivityGalleryDate) as the editor starts it: the device's images added that day, from MediaStore
 * rows the test inserts; videos too with premium media; another day; up to the maximum; OK returns the picks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryDateTest {

    /**
     * The day key every test opens the screen on.
     */
    static final int DAY = 20240315;
    /**
     * External-volume collections; their paths are volume, kind, media, which where() and args()
     * split.
     */
    static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
    static final Uri VIDEOS = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);

    /**
     * The device's MediaStore under "media" (or another app's files under another authority) as a test fills it:
     * rows of content://authority/volume/kind/media[/id] with their file, type and dates; files are read and written
     * through openFile.
     */
    public static class DeviceMedia extends ContentProvider {
        /**
         * The table's real columns; a projection asking for anything else gets NULL under that
         * name instead of an SQL error.
         */
        private static final List<String> COLUMNS = Arrays.asList("_id", "volume", "kind", "file", "_data", "mime_type",
                "_display_name", "_size", "relative_path", "date_added", "date_modified", "datetaken", "is_pending");
        /**
         * Every database any instance creates, shared statically so tearDownDeviceMedia can close
         * them all.
         */
        private static final List<SQLiteDatabase> OPEN = new ArrayList<>();
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so each provider starts empty.
            db = SQLiteDatabase.create(null);
            OPEN.add(db);
            db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, volume TEXT, kind TEXT, file TEXT, _data TEXT, "
                    + "mime_type TEXT, _display_name TEXT, _size INTEGER, relative_path TEXT, date_added INTEGER, "
                    + "date_modified INTEGER, datetaken INTEGER, is_pending INTEGER)");
            return true;
        }

        /** The rows of the uri's volume and kind (and id), within the selection; args() gives its values. */
        private static String where(Uri uri, String selection) {
            // Segments are volume, kind, media, then an id if present; a uri ending
            // external/images/media/5 gives "volume = ? AND kind = ? AND _id = ?" with args
            // external, images, 5.
            String where = "volume = ? AND kind = ?" + (uri.getPathSegments().size() > 3 ? " AND _id = ?" : "");
            // The caller's selection is bracketed so an OR inside it cannot escape the volume and
            // kind filter.
            return selection == null ? where : where + " AND (" + selection + ")";
        }

        private static String[] args(Uri uri, String[] selectionArgs) {
            // The fixed args come first, in the order where() writes its placeholders, followed by
            // the caller's own.
            List<String> args = new ArrayList<>(uri.getPathSegments().subList(0, 2));
            if (uri.getPathSegments().size() > 3) args.add(uri.getLastPathSegment());
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
            return args.toArray(new String[0]);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> columns = new ArrayList<>();
            // Unknown columns become NULL AS name, so the cursor still has every column asked for.
            for (String column : projection == null ? COLUMNS.toArray(new String[0]) : projection)
                columns.add(COLUMNS.contains(column) ? column : "NULL AS " + column);
            return db.query("media", columns.toArray(new String[0]), where(uri, selection), args(uri, args), null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copies the values so volume and kind can be added without changing the caller's;
            // they are read from the collection uri's first two segments.
            ContentValues row = new ContentValues(values);
            row.put("volume", uri.getPathSegments().get(0));
            row.put("kind", uri.getPathSegments().get(1));
            // Appending the new row id gives the item uri the app later queries and opens.
            return ContentUris.withAppendedId(uri, db.insert("media", null, row));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates and deletes reach only rows of the uri's volume and kind, and its id when
            // given.
            return db.update("media", values, where(uri, selection), args(uri, args));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("media", where(uri, selection), args(uri, args));
        }

        private String value(Uri uri, String column) {
            try (Cursor c = db.query("media", new String[]{column}, where(uri, null), args(uri, null), null, null, null)) {
                // Null when no row matches.
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        @Override
        public String getType(Uri uri) {
            return value(uri, "mime_type");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            String file = value(uri, "file");
            // Writing to a row with no file gives it a new cache file named after its id and
            // records it, so a later read finds the same file.
            if (file == null && mode.contains("w")) {
                file = new File(getContext().getCacheDir(), "captured-" + ContentUris.parseId(uri)).getPath();
                ContentValues values = new ContentValues();
                values.put("file", file);
                db.update("media", values, where(uri, null), args(uri, null));
            }
            // Reading a row without a file, or a row that does not exist, fails as a missing file.
            if (file == null) throw new FileNotFoundException(uri.toString());
            // parseMode turns a mode string such as "r" or "w" into the open flags.
            return ParcelFileDescriptor.open(new File(file), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** Registers the device's MediaStore and grants the app the right to read it, as the user would. */
    static void setUpDeviceMedia() {
        // Registering under MediaStore.AUTHORITY sends the app's media queries to DeviceMedia.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Closes the stores of the providers a test registered. */
    static void tearDownDeviceMedia() {
        // Clearing the list too keeps the next test from closing these databases again.
        for (SQLiteDatabase db : DeviceMedia.OPEN) db.close();
        DeviceMedia.OPEN.clear();
    }

    /** A small picture file in one colour. */
    static File picture(String name, int color) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // 40 by 30 pixels in one colour, written as PNG whatever the name's extension.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Inserts a media row for the file into the collection, added at the given second; withData gives its path. */
    static Uri addMedia(Uri collection, File file, String mime, long addedSeconds, boolean withData) {
        // file always holds the path for openFile; _data is set only when withData asks.
        ContentValues values = new ContentValues();
        values.put("file", file.getPath());
        if (withData) values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Added and modified times are in seconds, as MediaStore keeps them.
        values.put(MediaStore.MediaColumns.DATE_ADDED, addedSeconds);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, addedSeconds);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
    }

    /** Seconds since the epoch at the hour of the day key. */
    static long at(int day, int hour) {
        // Hours may run outside 0 to 23: at(DAY, -2) falls two hours before the day starts, and
        // at(DAY, 25) an hour into the next day.
        return DateTextHelper.keyToEpochSeconds(day) + hour * 3600L;
    }

    private List<Uri> today = new ArrayList<>();
    private Uri dayBefore, video;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        setUpDeviceMedia();
        // Three images at 9, 10 and 11 o'clock of DAY, kept in insertion order, which the grid's
        // order is compared with.
        for (int i = 0; i < 3; i++)
            today.add(addMedia(IMAGES, picture("day" + i + ".png", Color.RED), "image/png", at(DAY, 9 + i), true));
        dayBefore = addMedia(IMAGES, picture("before.png", Color.BLUE), "image/png", at(DAY, -2), true);
        addMedia(IMAGES, picture("after.png", Color.GREEN), "image/png", at(DAY, 25), true);
        // The clip is a PNG file; only its row in the video collection and its mime type make it a
        // video.
        video = addMedia(VIDEOS, picture("clip.mp4", Color.BLACK), "video/mp4", at(DAY, 12), true);
    }

    @After
    public void tearDown() {
        tearDownDeviceMedia();
    }

    private static ActivityGalleryDate open(int maxPhotos) {
        // isoDate picks the day and maxPhotos caps the picks.
        return (ActivityGalleryDate) AppTestSupport.bringUp(new Intent(RuntimeEnvironment.getApplication(), ActivityGalleryDate.class)
                .putExtra("isoDate", DAY).putExtra("maxPhotos", maxPhotos));
    }

    /** The uris the grid shows, in order. */
    private static List<Uri> shown(ActivityGalleryDate gallery) {
        AppTestSupport.pump();
        RecyclerView grid = gallery.findViewById(R.id.media_grid);
        // A hidden grid counts as showing nothing.
        if (grid.getVisibility() != View.VISIBLE) return new ArrayList<>();
        // The adapter must show exactly allUris, so returning that list stands for the grid's
        // contents.
        assertEquals(gallery.allUris.size(), grid.getAdapter().getItemCount());
        return gallery.allUris;
    }

    private static void tap(ActivityGalleryDate gallery, int position) {
        RecyclerView grid = gallery.findViewById(R.id.media_grid);
        // The position must be laid out, which the pump inside shown() ensures before each tap
        // here.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cell_img).performClick();
    }

    @Test
    public void picksImagesOfTheDayAndOfAnotherUpToTheMaximum() {
        ActivityGalleryDate gallery = open(2);
        // Only the three images added during DAY show; the day before, the day after and the video
        // are left out.
        assertEquals(today, shown(gallery));

        // OK with nothing picked leaves the screen open
        gallery.findViewById(R.id.button_ok).performClick();
        assertFalse(gallery.isFinishing());

        // today[1] is picked, then date_less moves to the day before, where only dayBefore shows.
        tap(gallery, 1);
        gallery.findViewById(R.id.date_less).performClick();
        assertEquals(Arrays.asList(dayBefore), shown(gallery));
        // Picks survive the day change, so this second pick reaches the maximum of 2.
        tap(gallery, 0);
        gallery.findViewById(R.id.date_more).performClick();
        assertEquals(today, shown(gallery));
        // a third pick is one too many
        tap(gallery, 2);
        // The third pick is refused with the maximum-photos toast.
        assertEquals(gallery.getString(R.string.msg_max_photos), ShadowToast.getTextOfLatestToast());

        gallery.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        String picks = shadowOf(gallery).getResultIntent().getStringExtra("selectedUris");
        // Picks come back in the order they were made, across both days, in a string that
        // parseUriList splits.
        assertEquals(Arrays.asList(today.get(1), dayBefore), ActivityGalleryDate.parseUriList(picks));
    }

    @Test
    public void withoutTheStoragePermissionItAsksOnceAndAfterItsRationaleAsksAgain() {
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(read);
        ActivityGalleryDate gallery = open(6);
        // The request is recorded with code 22, and the framework starts its permission screen for
        // result.
        assertEquals(22, shadowOf(gallery).getLastRequestedPermission().requestCode);
        assertNotNull(shadowOf(gallery).getNextStartedActivityForResult());
        // refused for good: the answer comes back at once and is not asked again
        gallery.onRequestPermissionsResult(22, read, new int[]{PackageManager.PERMISSION_DENIED});
        // After the refusal, no second request is started.
        assertNull(shadowOf(gallery).getNextStartedActivityForResult());
        AppTestSupport.pump();
        // Without the permission nothing is loaded, so allUris stays null.
        assertNull(gallery.allUris);

        // when a rationale is due, it is shown first and its Continue asks
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(read[0], true);
        gallery = open(6);
        // With a rationale due, nothing is asked until the confirm dialog's first button is
        // tapped.
        assertNull(shadowOf(gallery).getLastRequestedPermission());
        AppTestSupport.answerDialog(gallery, "DialogConfirm", 0, null);
        assertEquals(22, shadowOf(gallery).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(read);
        // Granting and then reporting the result loads the day's images.
        gallery.onRequestPermissionsResult(22, read, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(today, shown(gallery));
    }

    @Test
    public void videosOfTheDayShowOnlyWithPremiumMedia() {
        assertFalse(shown(open(6)).contains(video));
        // After buying p_ja_mmedia, each newly opened screen lists the video too: three images
        // plus the clip make 4.
        AppTestSupport.buy("p_ja_mmedia", R.id.premium_media);
        assertTrue(shown(open(6)).contains(video));
        assertEquals(4, shown(open(6)).size());
    }
}
