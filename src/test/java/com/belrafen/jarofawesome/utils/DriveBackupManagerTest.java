package com.belrafen.jarofawesome.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;

import androidx.preference.PreferenceManager;

import com.belrafen.jarofawesome.NotesDatabase;
import com.belrafen.jarofawesome.stubs.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * Drive backup against the replacement Drive server (stubs/) on 127.0.0.1: what is uploaded is what
 * is listed, restored and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupManagerTest {

    private static final String GOOGLE_API = "https://www.googleapis.com";

    private DriveServer server;
    private Activity activity;
    private DriveBackupManager manager;

    @Before
    public void setUp() throws Exception {
        resetDatabaseInstance();
        server = new DriveServer();
        server.start(0);
        AppSettings.driveApiUrl = server.getBaseUrl();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        manager = new DriveBackupManager(activity);
        // The app's preferences file, the second data file of a backup
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("langCode", "es").commit());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppSettings.driveApiUrl = GOOGLE_API;
        resetDatabaseInstance();
    }

    /** NotesDatabase is a process-wide singleton: each test opens it on its own app's files. */
    private static void resetDatabaseInstance() throws Exception {
        Field instance = NotesDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        NotesDatabase db = (NotesDatabase) instance.get(null);
        if (db != null) db.close();
        instance.set(null, null);
    }

    private void addNotes(String... titles) {
        for (int i = 0; i < titles.length; i++) {
            ContentValues values = new ContentValues();
            values.put("title", titles[i]);
            values.put("date", 20240101 + i);
            NotesDatabase.getInstance(activity).getWritableDatabase().insert("Awe", null, values);
        }
    }

    private File dataFile(int i) {
        return new File(activity.getApplicationInfo().dataDir,
                new File(DriveBackupManager.dataDirs[i]).getName() + "/" + DriveBackupManager.dataFileNames[i]);
    }

    private void signIn() {
        assertTrue(manager.ensureSignedIn());
        assertNotNull(manager.fetchAccessToken());
    }

    @Test
    public void uploadListRestoreIntoClearedAppAndDeleteAll() throws Exception {
        addNotes("First walk by the sea", "A letter from Ana");
        byte[] dbBytes = Files.readAllBytes(dataFile(0).toPath());
        byte[] prefsBytes = Files.readAllBytes(dataFile(1).toPath());

        // Upload
        manager.refreshDbInfo();
        assertEquals(2, DriveBackupManager.dbVersion);
        signIn();
        assertTrue(manager.uploadBackup());
        assertTrue(manager.lastResponseCode < 300);

        // List: name "JarAwesome_<minute key>_<notes>_<size>", size as uploaded
        List<DriveBackupManager.DriveFile> files = manager.listBackups();
        assertTrue(manager.lastResponseCode < 300);
        assertEquals(1, files.size());
        DriveBackupManager.DriveFile backup = files.get(0);
        String[] parts = backup.name.split("_");
        assertEquals(4, parts.length);
        assertEquals("JarAwesome", parts[0]);
        assertEquals(DateTextHelper.getDateKey(DriveBackupManager.dbLastModified, true), Long.parseLong(parts[1]));
        assertEquals("2", parts[2]);
        assertEquals(manager.lastBackupSize, parts[3]);
        assertTrue(backup.size > 0);

        manager.backupFiles = files;
        assertEquals(backup.name, manager.getLatestBackupName());
        assertEquals(backup.id, manager.getLatestBackupId());

        // Clear the app's data
        NotesDatabase.getInstance(activity).close();
        assertTrue(activity.deleteDatabase(DriveBackupManager.dataFileNames[0]));
        assertTrue(dataFile(1).delete());
        assertFalse(dataFile(0).exists());

        // Restore: the data files come back as they were uploaded
        DriveBackupManager restorer = new DriveBackupManager(activity);
        restorer.ensureSignedIn();
        assertNotNull(restorer.fetchAccessToken());
        assertTrue(restorer.restoreFromDrive(backup.id));
        assertArrayEquals(dbBytes, Files.readAllBytes(dataFile(0).toPath()));
        assertArrayEquals(prefsBytes, Files.readAllBytes(dataFile(1).toPath()));
        assertEquals(2, NotesDatabase.getInstance(activity).countNotes(false));

        // Delete all
        assertTrue(restorer.deleteAllBackups());
        assertTrue(restorer.listBackups().isEmpty());
        assertTrue(restorer.lastResponseCode < 300);
        assertEquals("", restorer.getLatestBackupId());
    }

    @Test
    public void deleteOldBackupsKeepsTheLatestUpload() {
        addNotes("One");
        manager.refreshDbInfo();
        signIn();
        assertTrue(manager.uploadBackup());
        addNotes("Two");
        manager.refreshDbInfo();
        assertTrue(manager.uploadBackup());
        String latestId = manager.getLatestBackupId();
        assertEquals(2, manager.listBackups().size());

        assertTrue(manager.deleteOldBackups());

        List<DriveBackupManager.DriveFile> files = manager.listBackups();
        assertEquals(1, files.size());
        assertEquals(latestId, files.get(0).id);
        assertEquals("2", files.get(0).name.split("_")[2]);
    }

    @Test
    public void withoutTokenTheServerRefusesAndNothingIsListed() {
        manager.listBackups();
        assertEquals(401, manager.lastResponseCode);
    }

    @Test
    public void backupZipIsEncryptedAndExtractsTheDataFilesAndMeta() throws Exception {
        addNotes("One", "Two", "Three");
        manager.refreshDbInfo();

        File encrypted = DriveBackupManager.createBackupZip(activity, true);
        assertNotNull(encrypted);
        File zip = new File(activity.getCacheDir(), "plain.zip");
        // As the file import does: decrypt first (negative is success), then extract into "temp".
        assertTrue(FileCipher.decryptFile(encrypted, zip) < 0);
        assertTrue(DriveBackupManager.extractBackup(activity, zip));

        File temp = StorageFiles.getStorageDir(activity, "temp");
        assertArrayEquals(Files.readAllBytes(dataFile(0).toPath()),
                Files.readAllBytes(new File(temp, DriveBackupManager.dataFileNames[0]).toPath()));
        assertArrayEquals(Files.readAllBytes(dataFile(1).toPath()),
                Files.readAllBytes(new File(temp, DriveBackupManager.dataFileNames[1]).toPath()));
        assertEquals(DriveBackupManager.dbLastModified + "-3",
                new String(Files.readAllBytes(new File(temp, "meta").toPath()), "UTF-8").trim());
    }
}
