/*
 * Exercises StorageFiles under Robolectric with the application context: saving streams into a
 * directory chosen by an integer media type, writing and reading back a line-based export, and
 * clearAppData's selective deletion inside the app's data directory. Files are read back with
 * java.nio, so each check sees the bytes that were actually written.
 */
package com.belrafen.jarofawesome.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageFilesTest {

    /**
     * Reads the whole file as UTF-8, the same encoding stream uses, so the text comes back exactly
     * as it was given.
     */
    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aCopyGoesToTheFolderOfItsMediaTypeAndNeverOverwrites() throws IOException {
        Context c = RuntimeEnvironment.getApplication();

        // The test asserts that type 11 gives a path under DIRECTORY_MOVIES, 10 under
        // DIRECTORY_PICTURES and 14 under DIRECTORY_DOCUMENTS, and that the path is the typed
        // directory plus the given name.
        String video = StorageFiles.saveStream(c, 11, stream("clip"), "clip.mp4");
        assertEquals(new File(StorageFiles.getTypedDir(c, 11), "clip.mp4").getPath(), video);
        assertTrue(video.contains(Environment.DIRECTORY_MOVIES));
        assertEquals("clip", read(video));

        String image = StorageFiles.saveStream(c, 10, stream("pic"), "pic.jpg");
        assertTrue(image.contains(Environment.DIRECTORY_PICTURES));
        String document = StorageFiles.saveStream(c, 14, stream("doc"), "doc.pdf");
        assertTrue(document.contains(Environment.DIRECTORY_DOCUMENTS));

        // a second copy under the same name keeps the first one's content
        assertEquals(video, StorageFiles.saveStream(c, 11, stream("other"), "clip.mp4"));
        assertEquals("clip", read(video));
    }

    @Test
    public void exportedLinesReadBackInOrder() {
        Context c = RuntimeEnvironment.getApplication();
        // The list holds a non-ASCII character and an empty last entry, so the round trip checks
        // both the encoding and that a trailing empty line is kept.
        List<String> lines = Arrays.asList("first note", "zweite Notiz \u00fc", "");

        File file = StorageFiles.writeLines(c, lines, "export.txt");
        assertTrue(file.exists());
        assertEquals(new ArrayList<>(lines), StorageFiles.readLines(c, "export.txt"));

        // writing again replaces the earlier export
        StorageFiles.writeLines(c, Arrays.asList("only"), "export.txt");
        // Only the single new line comes back, so writeLines replaces the file rather than
        // appending to it.
        assertEquals(Arrays.asList("only"), StorageFiles.readLines(c, "export.txt"));
    }

    @Test
    public void clearingAppDataRemovesOnlyJobFilesFromTheAppsOwnDataDir() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        // Two files go into each folder: the test expects clearAppData to delete workPrefs and
        // jobs and to keep settings and notes.
        File prefs = new File(ContextCompat.getDataDir(c), "shared_prefs");
        File databases = new File(ContextCompat.getDataDir(c), "databases");
        prefs.mkdirs();
        databases.mkdirs();
        File workPrefs = new File(prefs, "androidx.work.util.preferences.xml");
        File settings = new File(prefs, "settings.xml");
        File jobs = new File(databases, "evernote_jobs.db");
        File notes = new File(databases, "notes.db");
        for (File f : new File[]{workPrefs, settings, jobs, notes}) {
            // createNewFile returns false when the file already exists, so this also shows that
            // each file starts out absent.
            assertTrue(f.createNewFile());
        }

        // clearAppData returns true here, with both removable files present.
        assertTrue(StorageFiles.clearAppData(c));

        assertFalse(workPrefs.exists());
        assertFalse(jobs.exists());
        assertTrue(settings.exists());
        assertTrue(notes.exists());
    }
}
