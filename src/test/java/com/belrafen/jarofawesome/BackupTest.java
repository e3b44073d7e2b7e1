/*
 * Drives the backup screen end to end as a user would. Each test starts from a reset app state and
 * a local Drive server on a free port, points the stored driveApiUrl preference at that server,
 * starts the app and writes two memories. File tests answer the screen's document-picker requests
 * with file URIs in the cache directory, then inspect what was written. Drive tests sign in by
 * answering the screen's sign-in request, then compare what the screen shows against the server's
 * file list, which the test reads through its own signed-in DriveBackupManager. Restores end in
 * Runtime.exit, which the nested runner turns into a system property, so assertRestarted can check
 * the exit status and the relaunch, then restart the app by hand.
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
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.belrafen.jarofawesome.stubs.DriveServer;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DriveBackupManager;
import com.belrafen.jarofawesome.utils.FileCipher;
import com.belrafen.jarofawesome.utils.StorageFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.Function;

import java.io.File;
import java.io.FileInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Backup and restore (ActivityBackupAndRestore2): export to and import from files the test owns (the system's
 * document pickers answered by the test), reindex, and the Google Drive jobs against the replacement Drive server
 * (stubs/) on 127.0.0.1. A restore ends the process with Runtime.exit: this test's runner intercepts that call
 * (see {@link ExitInterceptingRunner}) and records it, so the test checks the restart it asked for instead.
 */
@RunWith(BackupTest.ExitInterceptingRunner.class)
public class BackupTest {

    /**
     * Set by ExitInterceptor and cleared in setUp. Null means no exit was called during this test;
     * otherwise it holds the exit status as text.
     */
    private static final String EXIT_STATUS = "bk.backupTest.exitStatus";

    private Application app;
    private DriveServer server;
    /**
     * The URL AppSettings held before the test. tearDown puts it back because setUp's preference
     * points the app at this test's server.
     */
    private String driveApiUrl;
    /**
     * The first screen the app opened. The DriveBackupManager instances that seed and list Drive
     * are built on it, never on the screen under test.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // Must run before anything starts; otherwise the app, WorkManager and AppCompat statics
        // would still be an earlier test's.
        AppTestSupport.resetAppState();
        // A status left behind by an earlier test's restore would make assertRestarted pass at
        // once.
        System.clearProperty(EXIT_STATUS);
        app = RuntimeEnvironment.getApplication();
        server = new DriveServer();
        // Port 0 lets the server take any free port; getBaseUrl then carries the port it got.
        server.start(0);
        driveApiUrl = AppSettings.driveApiUrl;
        // commit rather than apply, so the value is already written when the app starts below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("driveApiUrl", server.getBaseUrl()).commit();
        // Granted at install: the manifest asks for it
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        home = AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // These two memories are the count that exported backups hold and that later checks
        // compare against.
        AppTestSupport.writeMemory("Beach day", "Swam at dawn", "sea");
        AppTestSupport.writeMemory("Dinner", "With friends", "pasta");
    }

    @After
    public void tearDown() {
        server.stop();
        AppSettings.driveApiUrl = driveApiUrl;
    }

    //------------------------------- Files ---------------------------------

    @Test
    public void exportsTheEncryptedBackupAndTheCsvThroughTheCreateDocumentPicker() throws Exception {
        ActivityBackupAndRestore2 screen = openBackupScreen();
        File backup = new File(app.getCacheDir(), "picked.bkp");
        // The picker cancelled: nothing is written
        screen.findViewById(R.id.backup_export_button).performClick();
        chooseOption(screen, 0);
        // Answers the first export's request with a cancel. Reading the request also takes it off
        // the queue, so the next export's request is the one answered later.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppTestSupport.pump();
        assertFalse(backup.exists());

        // exportFile waits for a new toast, so the success check below reads this export's message
        // and not an older one.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, exportFile(screen, 0, backup).getAction());
        assertEquals(app.getString(R.string.backup_export_success, backup.getPath()), ShadowToast.getTextOfLatestToast());

        File zip = new File(app.getCacheDir(), "picked.zip");
        // The test takes a negative return as success; 0 or more fails here.
        assertTrue(FileCipher.decryptFile(backup, zip) < 0);
        List<String> entries = new ArrayList<>();
        String meta = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.add(e.getName());
                // meta is read while the stream sits on its own entry; readAllBytes stops at the
                // end of that entry.
                if (e.getName().equals("meta")) meta = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        }
        assertTrue(entries.toString(), entries.contains("jarofawesome.db") && entries.contains("com.belrafen.jarofawesome_preferences.xml"));
        // The meta entry is the database's last-modified time, a dash, then 2, the two memories
        // written in setUp.
        assertEquals(DriveBackupManager.getDbLastModified(app) + "-2", meta);

        File csv = new File(app.getCacheDir(), "memories.csv");
        // Format option 1 exports CSV, and the picker's type shows the request asked for text/csv.
        assertEquals("text/csv", exportFile(screen, 1, csv).getType());
        // one line a memory
        List<String> rows = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals(rows.toString(), 2, rows.size());
        // Each row must hold one memory's title and text joined by a semicolon and nothing of the
        // other memory, so two memories on one line fail this check.
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("Beach day;Swam at dawn") && !row.contains("Dinner"))
                && rows.stream().anyMatch(row -> row.contains("Dinner;With friends") && !row.contains("Beach")));
    }

    @Test
    public void importsABackupFileAfterConfirmingAndRestartsWithItsData() throws Exception {
        // The backup is taken while the phone holds two memories and a third is written
        // afterwards, so a restore has to bring the count back to 2.
        File backup = new File(app.getCacheDir(), "JarAwesome_backup.bkp");
        exportFile(openBackupScreen(), 0, backup);
        AppTestSupport.writeMemory("Lost keys", "Found under the sofa", "home");
        // Import reads the picked file, so the read permission is granted before the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityBackupAndRestore2 screen = openBackupScreen();

        // A file that is not a backup
        File notes = new File(app.getCacheDir(), "notes.csv");
        Files.write(notes.toPath(), "20240301;A good day;Sunny walk\n".getBytes(StandardCharsets.UTF_8));
        screen.findViewById(R.id.backup_import_button).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerPicker(screen, new Intent().setData(Uri.fromFile(notes))).getAction());
        // A CSV file is not a backup: the screen shows the missing-backup toast and opens no
        // confirmation dialog, as the next line checks.
        AppTestSupport.pumpUntil(() -> app.getString(R.string.backup_import_missing).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("DialogConfirm"));

        screen.findViewById(R.id.backup_import_button).performClick();
        answerPicker(screen, new Intent().setData(Uri.fromFile(backup)));
        // The backup holds 2 memories, the phone 3: the dialog warns that newer data goes
        assertEquals(app.getString(R.string.dialog_confirm_backup_restore), confirmMessage(screen));
        // editId 0: the confirmation has no field, only a positive button to tap.
        AppTestSupport.answerDialog(screen, "DialogConfirm", 0, null);

        // assertRestarted checks that the process ended and then starts the app again, so the
        // count below is read from the restored files.
        assertRestarted(screen);
        assertEquals(2, NotesDatabase.getInstance(app).countNotes(false));
    }

    @Test
    public void importsTheThreeBackupPartsAndRefusesAnIncompleteSet() throws Exception {
        // The parts as the old backup system writes them: the database, the preferences, then "time-version"
        File meta = new File(app.getCacheDir(), "meta");
        // A meta part that claims 5 memories, while the database part below copies the phone's
        // current two.
        Files.write(meta.toPath(), "1700000000000-5\n".getBytes(StandardCharsets.UTF_8));
        File[] plain = {DriveBackupManager.dataFile(app, 0), DriveBackupManager.dataFile(app, 1), meta};
        Uri[] parts = new Uri[3];
        for (int i = 0; i < 3; i++) {
            File part = new File(app.getCacheDir(), "JarAwesome" + i + ".bkp");
            // Each part is encrypted on its own, in the order database, preferences, meta, under
            // names numbered 0 to 2.
            assertTrue(FileCipher.encryptFile(plain[i], part) < 0);
            parts[i] = Uri.fromFile(part);
        }
        // Written after the database part was read, so the parts hold two memories while the phone
        // holds three.
        AppTestSupport.writeMemory("Lost keys", "Found under the sofa", "home");
        // an old numbered backup of today's data, which the picked parts must win over
        assertTrue(FileCipher.encryptFile(DriveBackupManager.dataFile(app, 0),
                new File(StorageFiles.getStorageDir(app, null), ActivityBackupAndRestore2.backupFileName(0))) < 0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityBackupAndRestore2 screen = openBackupScreen();

        // Two parts of three
        screen.findViewById(R.id.backup_import_button).performClick();
        answerPicker(screen, picked(parts[0], parts[1]));
        // With only two of the three parts picked, the import stops at this toast.
        assertEquals("SAF error", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.backup_import_button).performClick();
        answerPicker(screen, picked(parts));
        // The parts say 5 memories, more than the phone's 3
        assertEquals(app.getString(R.string.dialog_confirm_backup_import), confirmMessage(screen));
        AppTestSupport.answerDialog(screen, "DialogConfirm", 0, null);
        assertRestarted(screen);
        // Two memories afterwards show that the picked database part was used, not the numbered
        // backup of three, and that the meta's 5 was not taken as the count.
        assertEquals(2, NotesDatabase.getInstance(app).countNotes(false));
    }

    @Test
    public void reindexAsksForTheReadPermissionThenNamesTheMedia() {
        SQLiteDatabase db = NotesDatabase.getInstance(app).getWritableDatabase();
        // Two memories with media whose names an older version did not keep
        db.execSQL("UPDATE Awe SET imgPath = '/sdcard/DCIM/' || title || '.jpg', mediaType = '', mediaNames = ''");
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        ActivityBackupAndRestore2 screen = openBackupScreen();

        screen.findViewById(R.id.button_reindex).performClick();
        AppTestSupport.answerDialog(screen, "DialogConfirm", 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The screen asks with request code 21; the results below are fed back under the same
        // code.
        assertEquals(21, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Refused: nothing happens
        screen.onRequestPermissionsResult(21, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AppTestSupport.pump();
        // After the refusal, the first memory by title, Beach day, still has empty names.
        assertEquals("", mediaNames().get(0));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(21, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppTestSupport.pumpUntil(() -> app.getString(R.string.toast_done).equals(ShadowToast.getTextOfLatestToast()));
        // The names are the file names of the paths set above, in title order.
        assertEquals(Arrays.asList("Beach day.jpg", "Dinner.jpg"), mediaNames());
    }

    @Test
    public void theOldBackupSystemIsHiddenFromAndroid10On() {
        // Chosen while the phone ran Android 9
        AppSettings.setBooleanSetting(app, 65, true);
        ActivityBackupAndRestore2 screen = openBackupScreen();

        // The option stays hidden even though it was chosen, and export still goes through the
        // create-document picker.
        assertEquals(View.GONE, screen.findViewById(R.id.use_old_bkp_system).getVisibility());
        screen.findViewById(R.id.backup_export_button).performClick();
        chooseOption(screen, 0);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    //------------------------------- Google Drive ---------------------------------

    @Test
    public void connectingDriveNeedsPremiumThenSignsInAndShowsTheLatestBackup() throws Exception {
        // Two backups on the server, labelled 1 and 5 memories; the second upload is the one the
        // screen must describe.
        seedDrive(1);
        seedDrive(5);
        ActivityBackupAndRestore2 screen = openBackupScreen();
        screen.findViewById(R.id.backup_connect_button).performClick();
        // Without premium, the tap shows a PremiumDialog under the confirmation tag and starts no
        // sign-in, as the next two lines check.
        AppTestSupport.pumpUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("DialogConfirm") != null);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("DialogConfirm") instanceof PremiumDialog);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        AppTestSupport.buy("p_ja_backup", R.id.premium_backup);
        // A new screen, opened after the purchase.
        ActivityBackupAndRestore2 paid = openBackupScreen();
        // Sign-in cancelled
        paid.findViewById(R.id.backup_connect_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(paid).getNextStartedActivityForResult();
        // Sign-in uses request code 9002, the same code that connect answers.
        assertEquals(9002, signIn.requestCode);
        shadowOf(paid).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        AppTestSupport.pump();
        // A cancelled sign-in leaves the backup panel hidden.
        assertEquals(View.GONE, paid.findViewById(R.id.backup_container).getVisibility());

        connect(paid);
        assertEquals(app.getString(R.string.backup_found), text(paid, R.id.backup_status));
        // The listing's file at index 1 is the one the summary has to describe.
        String latest = driveFiles().get(1).name;
        // The summary must show the 5-memory count, end with the fourth underscore-separated part
        // of that file's name, and contain no doubled parenthesis.
        assertTrue(text(paid, R.id.backup_summary), text(paid, R.id.backup_summary).contains("Memories: 5")
                && text(paid, R.id.backup_summary).endsWith(latest.split("_")[3]) && !text(paid, R.id.backup_summary).contains("(("));
        assertEquals(View.VISIBLE, paid.findViewById(R.id.warning_create).getVisibility());
    }

    @Test
    public void uploadAsksFirstOverANewerBackupThenDeletesTheOldOnes() throws Exception {
        // As an update from a version with the older backups leaves it
        AppSettings.setBooleanSetting(app, 39, true);
        AppTestSupport.buy("p_ja_backup", R.id.premium_backup);
        seedDrive(5);
        // The server holds one backup labelled 5 memories, more than the phone's two, so the
        // create tap asks first and the dialog is answered next.
        ActivityBackupAndRestore2 screen = connect(openBackupScreen());

        screen.findViewById(R.id.backup_create_button).performClick();
        AppTestSupport.answerDialog(screen, "DialogConfirm", 0, null);
        // The wait ends when the flag set at the start of the test has been cleared.
        AppTestSupport.pumpUntil(() -> !AppSettings.deleteOldVersionBackup);

        List<DriveBackupManager.DriveFile> files = driveFiles();
        // Only the new upload remains; the earlier backup labelled 5 memories is gone.
        assertEquals(1, files.size());
        // The name's third underscore-separated part is expected to be 2, matching the two
        // memories the phone holds.
        assertEquals("2", files.get(0).name.split("_")[2]);
        // The upload stores the database time it backed up; the auto-backup test later moves this
        // same value back two hours to make a backup due.
        assertEquals(DriveBackupManager.getDbLastModified(app), prefs().getLong("lastAutobackupDBdate", 0));
        assertFalse(prefs().getBoolean("firstBackup", true));
        assertEquals(View.GONE, screen.findViewById(R.id.warning_create).getVisibility());
    }

    @Test
    public void restoreFromDriveAsksOverNewerDataThenReplacesItAndRestarts() throws Exception {
        AppTestSupport.buy("p_ja_backup", R.id.premium_backup);
        // Seeded with the phone's current two memories; the third one written next makes the
        // phone's data newer than the backup.
        seedDrive(0);
        AppTestSupport.writeMemory("Lost keys", "Found under the sofa", "home");
        ActivityBackupAndRestore2 screen = connect(openBackupScreen());
        // The restore warning shows because the phone now holds more than the backup does.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.warning_restore).getVisibility());

        // Cancelled
        screen.findViewById(R.id.backup_restore_button).performClick();
        AppTestSupport.pumpUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("DialogConfirm") != null);
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("DialogConfirm")).getDialog()
                .findViewById(R.id.dialog_button_negative).performClick();
        AppTestSupport.pump();
        // A cancelled restore never reaches Runtime.exit, so the property stays null.
        assertNull(System.getProperty(EXIT_STATUS));

        screen.findViewById(R.id.backup_restore_button).performClick();
        AppTestSupport.answerDialog(screen, "DialogConfirm", 0, null);
        assertRestarted(screen);
        assertEquals(2, NotesDatabase.getInstance(app).countNotes(false));
    }

    @Test
    public void deletesAllDriveBackupsAfterConfirmingButNotOffline() throws Exception {
        AppTestSupport.buy("p_ja_backup", R.id.premium_backup);
        // Two backups of the current data, so the delete has to remove more than one file.
        seedDrive(0);
        seedDrive(0);
        ActivityBackupAndRestore2 screen = connect(openBackupScreen());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

        // With no active network, the delete tap only shows the offline note, asks nothing and
        // leaves both files on the server.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        screen.findViewById(R.id.backup_delete_button).performClick();
        AppTestSupport.pump();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("DialogConfirm"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.backup_offline).getVisibility());
        assertEquals(2, driveFiles().size());

        shadowOf(connectivity).setDefaultNetworkActive(true);
        screen.findViewById(R.id.backup_delete_button).performClick();
        AppTestSupport.answerDialog(screen, "DialogConfirm", 0, null);
        // The wait ends when the status shows the empty-backup text; the server is checked only
        // after that.
        AppTestSupport.pumpUntil(() -> app.getString(R.string.backup_empty).equals(text(screen, R.id.backup_status)));
        assertTrue(driveFiles().isEmpty());
    }

    @Test
    public void autoBackupOptionsThenTheDueBackupStartsFromTheTimelineAndTheViewer() throws Exception {
        AppTestSupport.buy("p_ja_backup", R.id.premium_backup);
        ActivityBackupAndRestore2 screen = openBackupScreen();
        screen.findViewById(R.id.backup_create_more).performClick();
        screen.findViewById(R.id.backup_auto).performClick();
        // Turning auto backup on stores both flags, and the Wi-Fi row appears.
        assertTrue(prefs().getBoolean("autoBackup", false) && prefs().getBoolean("autoBackupDbOk", false));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.backup_wifi).getVisibility());
        // The Wi-Fi row toggles the setting: the first tap turns it off and unticks the box, the
        // second turns it back on.
        screen.findViewById(R.id.backup_wifi).performClick();
        assertFalse(prefs().getBoolean("wifiOnlyBackup", true));
        assertFalse(((CheckBox) screen.findViewById(R.id.backup_wifi_checkbox)).isChecked());
        screen.findViewById(R.id.backup_wifi).performClick();
        assertTrue(prefs().getBoolean("wifiOnlyBackup", false));
        screen.findViewById(R.id.backup_freq).performClick();
        // The option picked from the frequency dialog is stored under its index, and its label is
        // shown.
        chooseOption(screen, 0);
        assertEquals(0, prefs().getInt("backupFreqOption", -1));
        assertEquals(AppSettings.backupFreqLabels[0], text(screen, R.id.backup_freq_text));

        // The last backup was two hours before the latest change (more than the hour chosen)
        prefs().edit().putLong("lastAutobackupDBdate", DriveBackupManager.getDbLastModified(app) - 2 * 3600_000L).commit();
        // A fresh start, as a new process would make, is where the backup becomes due; 2 ×
        // 3,600,000 ms puts the last backup two hours behind the latest change.
        AppTestSupport.resetAppState();
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // The start only marks the backup as pending; the upload comes from a screen opened later.
        assertTrue(AppSettings.autoBackupPending);

        // Wi-Fi only, on mobile data: the timeline waits
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        // On mobile data with Wi-Fi only set, bringing up the timeline leaves the backup pending.
        AppTestSupport.bringUp(new Intent(app, ActivityAweList.class));
        assertTrue(AppSettings.autoBackupPending);

        setNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        AppTestSupport.bringUp(new Intent(app, ActivityAweList.class));
        // The upload has finished once the stored date equals the database's current last-modified
        // time.
        AppTestSupport.pumpUntil(() -> prefs().getLong("lastAutobackupDBdate", 0) == DriveBackupManager.getDbLastModified(app));
        List<DriveBackupManager.DriveFile> files = driveFiles();
        assertEquals(1, files.size());
        assertEquals("2", files.get(0).name.split("_")[2]);
        assertFalse(AppSettings.autoBackupPending);

        // Due again later: the viewer backs up
        prefs().edit().putLong("lastAutobackupDBdate", DriveBackupManager.getDbLastModified(app) - 2 * 3600_000L).commit();
        // A second restart makes the backup due again; this time the random-memory viewer runs it
        // instead of the timeline.
        AppTestSupport.resetAppState();
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        AppTestSupport.bringUp(new Intent(app, ActivityRandomAwe.class));
        // A second file on the server shows the viewer uploaded and the earlier backup was kept.
        AppTestSupport.pumpUntil(() -> driveFiles().size() == 2);
    }

    //------------------------------- Helpers ---------------------------------

    /** Opens the screen as Settings does; forgets the screens started before. */
    private ActivityBackupAndRestore2 openBackupScreen() {
        // Whatever the new screen started while coming up is dropped, so the tests' later reads of
        // the queues see only what their own taps start.
        Activity screen = AppTestSupport.bringUp(new Intent(app, ActivityBackupAndRestore2.class));
        forgetStartedScreens(screen);
        return (ActivityBackupAndRestore2) screen;
    }

    /**
     * Empty loop bodies: each call removes one queued intent, until both queues are empty.
     */
    private static void forgetStartedScreens(Activity screen) {
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        while (shadowOf(screen).getNextStartedActivityForResult() != null) ;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Exports into file through the screen in the format option (0 backup, 1 CSV); returns the picker's intent. */
    private static Intent exportFile(ActivityBackupAndRestore2 screen, int format, File file) {
        // The count before the tap. Waiting for it to grow catches this export's toast even when
        // an earlier toast had the same text.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.backup_export_button).performClick();
        chooseOption(screen, format);
        Intent picker = answerPicker(screen, new Intent().setData(Uri.fromFile(file)));
        AppTestSupport.pumpUntil(() -> ShadowToast.shownToastCount() > toasts);
        return picker;
    }

    /** What the open-document picker hands back when several files are picked. */
    private static Intent picked(Uri... uris) {
        // The first URI seeds the clip with an empty label; uris must not be empty, or uris[0]
        // throws.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        // Only clip data is set, with no data URI, as in a multi-pick result.
        data.setClipData(clip);
        return data;
    }

    /** Taps option index of the options dialog on show. */
    private static void chooseOption(FragmentActivity host, int index) {
        // The options dialog appears after the tap's handler runs, so the helper waits for its
        // fragment before tapping.
        AppTestSupport.pumpUntil(() -> host.getSupportFragmentManager().findFragmentByTag("DialogOptions") != null);
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("DialogOptions");
        ((RadioGroup) dialog.getDialog().findViewById(R.id.radio_group)).getChildAt(index).performClick();
        AppTestSupport.pump();
    }

    /** Plays the system's document picker: answers the screen's request 30 with data; returns the picker's intent. */
    private static Intent answerPicker(Activity screen, Intent data) {
        // Reading the request also removes it from the queue; if the screen started nothing,
        // request is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Every picker the screen opens, for saving or for opening, uses request code 30; any
        // other code fails here.
        assertEquals(30, request.requestCode);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, data);
        AppTestSupport.pump();
        return request.intent;
    }

    private static String confirmMessage(FragmentActivity host) {
        // Waits for the dialog's fragment, since the confirmation may follow background work.
        AppTestSupport.pumpUntil(() -> host.getSupportFragmentManager().findFragmentByTag("DialogConfirm") != null);
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("DialogConfirm");
        return ((TextView) dialog.getDialog().findViewById(R.id.dialog_confirm_msg)).getText().toString();
    }

    /** The process ended (intercepted) after starting the launcher in a new task; the app then starts anew. */
    private static void assertRestarted(Activity screen) throws Exception {
        // Waits for ExitInterceptor to record a status; any status other than 0 fails on the next
        // line.
        AppTestSupport.pumpUntil(() -> System.getProperty(EXIT_STATUS) != null);
        assertEquals("0", System.getProperty(EXIT_STATUS));
        Intent restart;
        // Earlier starts without FLAG_ACTIVITY_CLEAR_TASK are skipped, so the relaunch is the
        // first start that has it; running out of starts fails the test.
        do {
            restart = shadowOf(screen).getNextStartedActivity();
            assertNotNull(restart);
        } while ((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0);
        assertEquals(ActivityLauncher.class.getName(), restart.getComponent().getClassName());
        // The relaunch also has to open a new task, as well as clearing the old one.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        forgetStartedScreens(screen);
        // The new process starts the app again from its files
        AppTestSupport.resetAppState();
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
    }

    /** Signs in on the screen (the sign-in stand-in answers) and waits for the list of backups. */
    private static ActivityBackupAndRestore2 connect(ActivityBackupAndRestore2 screen) {
        screen.findViewById(R.id.backup_connect_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9002, signIn.requestCode);
        // An OK result with an empty intent answers the sign-in; the wait that follows ends when
        // the backup panel becomes visible.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        AppTestSupport.pumpUntil(() -> screen.findViewById(R.id.backup_container).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** A backup of the data as it is now, made on another phone: uploaded with the given memory count (0: as it is). */
    private void seedDrive(int memories) {
        DriveBackupManager manager = signedInManager();
        // Reads the database's current details before the count is changed.
        manager.refreshDbInfo();
        // 0 keeps the count just read; any other value replaces it, so seedDrive(5) uploads the
        // phone's two memories labelled as 5.
        if (memories > 0) DriveBackupManager.dbVersion = memories;
        assertTrue(manager.uploadBackup());
    }

    private List<DriveBackupManager.DriveFile> driveFiles() {
        DriveBackupManager manager = signedInManager();
        List<DriveBackupManager.DriveFile> files = manager.listBackups();
        // Any status other than 200 fails the test, so an empty list means the server really has
        // no backups.
        assertEquals(200, manager.lastResponseCode);
        return files;
    }

    private DriveBackupManager signedInManager() {
        // A new manager on each call, built on the home screen rather than the screen under test.
        DriveBackupManager manager = new DriveBackupManager(home);
        assertTrue(manager.ensureSignedIn());
        assertNotNull(manager.fetchAccessToken());
        return manager;
    }

    private void setNetwork(int transport) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Capabilities with only the given transport, set on the active network so the app's
        // Wi-Fi-only check sees that transport.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private List<String> mediaNames() {
        List<String> names = new ArrayList<>();
        // Ordered by title, so index 0 is Beach day and index 1 is Dinner.
        try (Cursor c = NotesDatabase.getInstance(app).getReadableDatabase().rawQuery("SELECT mediaNames FROM Awe ORDER BY title", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    //------------------------------- Runtime.exit ---------------------------------

    /**
     * Runs the tests in Robolectric's sandbox with ActivityBackupAndRestore2 instrumented and its call to
     * Runtime.exit intercepted: the call records its status in a system property and returns.
     */
    public static class ExitInterceptingRunner extends RobolectricTestRunner {
        public ExitInterceptingRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            // Robolectric's own interceptors are kept, and this one is added to them.
            List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
            interceptors.add(new ExitInterceptor());
            return interceptors;
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Adding the screen's class to the instrumented classes is what sends its Runtime.exit
            // call through the interceptor.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedClass(ActivityBackupAndRestore2.class.getName())
                    .build();
        }
    }

    public static class ExitInterceptor extends Interceptor {
        public ExitInterceptor() {
            // Matches calls to Runtime's exit.
            super(new MethodRef(Runtime.class, "exit"));
        }

        static void exit(Runtime runtime, int status) {
            // The runtime is ignored and the JVM keeps running; only the status is kept, as text,
            // for assertRestarted.
            System.setProperty(EXIT_STATUS, String.valueOf(status));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature methodSignature) {
            // args[0] is exit's int status, boxed.
            return (theClass, runtime, args) -> {
                exit((Runtime) runtime, (Integer) args[0]);
                // exit returns void, so the handler returns null.
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // asType adapts the static (Runtime, int) method to the type the call site asks for.
            return MethodHandles.lookup().findStatic(ExitInterceptor.class, "exit",
                    MethodType.methodType(void.class, Runtime.class, int.class)).asType(type);
        }
    }
}
