/*
 * Runs DriveBackupManager against a local DriveServer started fresh for each test. The static
 * AppSettings.driveApiUrl is pointed at that server in setUp and restored to GOOGLE_API in
 * tearDown, so later tests use the normal base again. One test covers how a refused request is
 * reported; the other covers how the latest backup is chosen from a list set directly on the
 * manager.
 */
package com.belrafen.jarofawesome.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrafen.jarofawesome.stubs.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Rules of the Drive backup beneath the screen's jobs (BackupTest runs upload, list, restore and delete through
 * the screen against the replacement Drive server): a refused request's status and which backup is the latest.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupManagerTest {

    private static final String GOOGLE_API = "https://www.googleapis.com";

    private DriveServer server;
    private Activity activity;
    private DriveBackupManager manager;

    @Before
    public void setUp() throws Exception {
        server = new DriveServer();
        // Port 0 lets the system pick a free port; getBaseUrl then reports where the server
        // listens.
        server.start(0);
        // driveApiUrl is static, so it must be set before the manager sends any request.
        AppSettings.driveApiUrl = server.getBaseUrl();
        // The manager is built from a created Activity.
        activity = Robolectric.buildActivity(Activity.class).create().get();
        manager = new DriveBackupManager(activity);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // @After runs even when a test fails, so the shared URL is always restored.
        AppSettings.driveApiUrl = GOOGLE_API;
    }

    @Test
    public void withoutTokenTheServerRefusesAndNothingIsListed() {
        assertTrue(manager.listBackups().isEmpty());
        // No token is set, so the server answers 401; the manager stores that code and returns an
        // empty list instead of throwing.
        assertEquals(401, manager.lastResponseCode);
    }

    @Test
    public void theLatestBackupIsTheLatestDateKeyAmongBackupNames() {
        // With no backups listed, the latest id is the empty string.
        assertEquals("", manager.getLatestBackupId());
        manager.backupFiles = Arrays.asList(
                new DriveBackupManager.DriveFile("a", "JarAwesome_202403011200_3_12 kB", 1),
                new DriveBackupManager.DriveFile("b", "JarAwesome_202405011200_5_14 kB", 1),
                new DriveBackupManager.DriveFile("c", "JarAwesome_202412011200_copy_14 kB", 1),
                new DriveBackupManager.DriveFile("d", "notes_202412011200.txt", 1),
                new DriveBackupManager.DriveFile("e", "JarAwesome_202401011200_2_10 kB", 1));
        // "c" and "d" have later keys but are passed over because their names differ from the
        // pattern of a, b and e; among those three, 202405011200 is the highest key.
        assertEquals("b", manager.getLatestBackupId());
        assertEquals("JarAwesome_202405011200_5_14 kB", manager.getLatestBackupName());
    }
}
