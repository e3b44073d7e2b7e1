/*
 * Checks MediaItem in two ways: the file name it derives from a URI string, and the fields it
 * fills in from a database cursor row. The cursor rows are built by column name in a MatrixCursor.
 * MediaItem is therefore expected to look columns up by name and to cope when the optional "name"
 * column is missing.
 */
package com.belrafen.jarofawesome.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.MatrixCursor;

import com.belrafen.jarofawesome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaItemTest {

    @Test
    public void fileNameDecodesSpacesAndKeepsTheLastEncodedSegment() {
        // The %20 escape is decoded, so the name keeps its space: "my photo.jpg".
        assertEquals("my photo.jpg", new MediaItem("content://x/docs/my%20photo.jpg", 0, 10).getFileName());
        // The escaped segment decodes to "primary:x/y.jpg", and only the part after the decoded
        // slash, "y.jpg", is expected as the name.
        assertEquals("y.jpg", new MediaItem("content://x/document/primary%3Ax%2Fy.jpg", 0, 10).getFileName());
    }

    @Test
    public void aCursorRowGivesTheIconOfItsTypeAndAnOptionalName() {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "uri", "time", "type", "name"});
        c.addRow(new Object[]{1, "file:///a.mp4", 5L, 11, "a.mp4"});
        c.addRow(new Object[]{2, "file:///b.mp3", 6L, 12, "b"});
        c.addRow(new Object[]{3, "file:///c.pdf", 7L, 4, "c"});
        // A MatrixCursor starts before its first row, so it must be moved onto a row before
        // MediaItem reads it.
        c.moveToFirst();
        MediaItem video = new MediaItem(c);
        assertEquals(R.drawable.ic_video_play, video.getIconRes());
        assertEquals("a.mp4", video.getDisplayName());
        assertEquals(5L, video.getTimestamp());
        c.moveToNext();
        // The test expects type 12 to give the audio icon, and type 4 in the next row the generic
        // media-file icon.
        assertEquals(R.drawable.ic_audio, new MediaItem(c).getIconRes());
        c.moveToNext();
        assertEquals(R.drawable.ic_media_file, new MediaItem(c).getIconRes());

        // This cursor has no "name" column at all; the constructor must not fail, and
        // getDisplayName gives null while type 10 gives the camera icon.
        MatrixCursor noName = new MatrixCursor(new String[]{"_id", "uri", "time", "type"});
        noName.addRow(new Object[]{1, "file:///p.jpg", 1L, 10});
        noName.moveToFirst();
        MediaItem photo = new MediaItem(noName);
        assertEquals(R.drawable.ic_camera, photo.getIconRes());
        assertNull(photo.getDisplayName());
    }
}
