/*
 * Keeps the notes database and the default preferences file backed up as encrypted zips in the
 * Google Drive app data folder, and restores them from there. A caller runs refreshDbInfo first so
 * that the static note count and change time are set; createBackupZip writes them into "meta", and
 * uploadBackup builds the backup name from them. Drive calls need a signed-in account (from
 * onSignInResult or ensureSignedIn) and then fetchAccessToken, whose token open attaches to every
 * request. Each request stores its HTTP status in lastResponseCode, which callers read after a
 * false or empty result. A restore downloads the backup, decrypts it with FileCipher, unpacks it
 * with extractBackup and copies the files over the live ones.
 */
package com.belrafen.jarofawesome.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;

import com.belrafen.jarofawesome.ActivityBackupAndRestore2;
import com.belrafen.jarofawesome.NotesDatabase;
import com.belrafen.jarofawesome.R;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backs the app's data (the notes database and the preferences) up to the app data folder of the
 * user's Google Drive through the Drive REST API v3, at the base URL held in AppSettings.driveApiUrl.
 * It also builds and reads the encrypted backup zip that the file export and import use.
 * A Drive backup is named "JarAwesome_dateTimeKey_noteCount_size"; the zip holds the data files and
 * a "meta" entry with "lastModified-noteCount".
 */
public class DriveBackupManager {

    private static final String PACKAGE = "com.belrafen.jarofawesome";
    private static final String DRIVE_APPDATA_SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    private static final String BACKUP_PREFIX = "JarAwesome";
    /**
     * Serves as both the connect and the read timeout of every request, so a request can wait
     * about 30 seconds to connect and again for data.
     */
    private static final int TIMEOUT_MS = 30000;
    /** Reported as the response code when the request got no usable answer. */
    private static final int NO_ANSWER = 503;

    /**
     * Data folders below Environment.getDataDirectory(), parallel to dataFileNames: the database and
     * the default preferences. Their last segment also names the folder below the app's own data dir.
     */
    public static final String[] dataDirs = {
            "/data/" + PACKAGE + "/databases/",
            "/data/" + PACKAGE + "/shared_prefs/"};
    /**
     * Index i here and index i in dataDirs describe the same file, and dataFile(context, i) pairs
     * them, so both arrays must keep the same length and order. Index 0 is the database, which
     * refreshDbInfo and getDbLastModified read.
     */
    public static final String[] dataFileNames = {
            "jarofawesome.db",
            PACKAGE + "_preferences.xml"};

    /** Local data as of the last refreshDbInfo: the number of notes and the database's change time. */
    public static int dbVersion;
    /**
     * Both values are static and shared by every manager, so a zip or backup name built later uses
     * whatever the last refreshDbInfo call stored.
     */
    public static long dbLastModified;
    /** The account of the last sign-in, named again when a later screen signs in. */
    public static String cachedAccountEmail;

    /**
     * Stays null until a sign-in succeeds; ensureSignedIn and fetchAccessToken both test it.
     */
    public GoogleSignInAccount account;
    public String authCode;
    /**
     * Filled by callers and by deleteOldBackups; uploadBackup appends the new file and
     * deleteAllBackups resets it. latestBackup reads only this list, never Drive itself.
     */
    public List<DriveFile> backupFiles = new ArrayList<>();
    public String lastBackupSize = "";
    /**
     * Starts at 200, so a check made before any request sees success. It later holds the status of
     * the latest request, 401 when no token could be had, or NO_ANSWER after an IO or JSON
     * failure.
     */
    public int lastResponseCode = 200;
    public boolean busy = false;

    private final Activity activity;
    /**
     * Set only by fetchAccessToken; while it is null, open sends requests without an Authorization
     * header.
     */
    private String accessToken;

    /**
     * One entry of the Drive file list; size is 0 when Drive's answer leaves it out, because
     * listBackups reads it with optLong.
     */
    public static class DriveFile {
        public final String id;
        public final String name;
        public final long size;

        DriveFile(String id, String name, long size) {
            this.id = id;
            this.name = name;
            this.size = size;
        }
    }

    public DriveBackupManager(Activity activity) {
        this.activity = activity;
    }

    //------------------------------- Local data ---------------------------------

    public void refreshDbInfo() {
        // The note count is what gets stored in dbVersion, narrowed to int.
        dbVersion = (int) NotesDatabase.getInstance(activity).countNotes(false);
        // File.lastModified gives 0 when the database file does not exist.
        dbLastModified = dataFile(activity, 0).lastModified();
    }

    /** The database's change time, read in the app's own data dir (0 when it is not there). */
    public static long getDbLastModified(Context context) {
        return dataFile(context, 0).lastModified();
    }

    /** Data file i in the app's own data dir. */
    public static File dataFile(Context context, int i) {
        // Only the last segment of dataDirs[i] is used, so index 0 resolves to
        // "<dataDir>/databases/jarofawesome.db" and index 1 to the preferences XML in
        // "<dataDir>/shared_prefs".
        return new File(context.getApplicationInfo().dataDir,
                new File(dataDirs[i]).getName() + "/" + dataFileNames[i]);
    }

    /**
     * Zips the data files and the "meta" entry ("dbLastModified-dbVersion"); with encrypted, the zip
     * is encrypted with FileCipher. Returns the file, or null when it could not be made.
     */
    public static File createBackupZip(Context context, boolean encrypted) {
        // The name in the cache dir is fixed, so a second call overwrites the zip of an earlier
        // one.
        File zipFile = new File(context.getCacheDir(), "backup.zip");
        boolean status = true;
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(zipFile));
            // The loop stops at the first missing data file, and status false then deletes the
            // whole zip, so a zip never goes out with only some of the files.
            for (int i = 0; i < dataFileNames.length && status; i++) {
                File dataFile = dataFile(context, i);
                status = dataFile.exists();
                if (status) {
                    zip.putNextEntry(new ZipEntry(dataFileNames[i]));
                    InputStream in = new FileInputStream(dataFile);
                    try {
                        copy(in, zip);
                    } finally {
                        in.close();
                    }
                    zip.closeEntry();
                }
            }
            if (status) {
                zip.putNextEntry(new ZipEntry("meta"));
                // Uses the static fields rather than the files on disk: with dbLastModified 5000
                // and dbVersion 42 the entry reads "5000-42\n", whatever the database holds now.
                zip.write((dbLastModified + "-" + dbVersion + "\n").getBytes("UTF-8"));
                zip.closeEntry();
            }
        } catch (IOException e) {
            StorageFiles.appendLog(context, "driveBackup", "zip= " + e.getMessage());
            status = false;
        } finally {
            // Closing writes the zip's central directory; if that fails the zip cannot be read, so
            // status becomes false and the file is dropped.
            if (zip != null) try {
                zip.close();
            } catch (IOException e) {
                status = false;
            }
        }
        if (!status) {
            zipFile.delete();
            return null;
        }
        // The unencrypted zip goes to the caller as it is, and the caller then owns it.
        if (!encrypted) return zipFile;

        File encryptedFile = new File(context.getCacheDir(), "backup.bkp");
        // FileCipher reports success with a negative result.
        status = FileCipher.encryptFile(zipFile, encryptedFile) < 0;
        // The plain zip is removed whether or not encryption worked; only the .bkp file can
        // remain.
        zipFile.delete();
        if (!status) {
            encryptedFile.delete();
            return null;
        }
        return encryptedFile;
    }

    /**
     * Unzips a (decrypted) backup zip into the StorageFiles "temp" folder. True when the data files
     * and "meta" were all there.
     */
    public static boolean extractBackup(Context context, File zipFile) {
        File tempDir = StorageFiles.getStorageDir(context, "temp");
        // A mutable copy, so each expected name is ticked off once; a second entry with the same
        // name is written again but not counted again.
        List<String> expected = new ArrayList<>(Arrays.asList(dataFileNames));
        expected.add("meta");
        int found = 0;
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new FileInputStream(zipFile));
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.isDirectory()) continue;
                // Keeps only the last path segment, so every entry lands directly in tempDir and
                // entries with the same base name overwrite each other.
                String name = new File(entry.getName()).getName();
                OutputStream out = new FileOutputStream(new File(tempDir, name));
                try {
                    // ZipInputStream signals end of stream at the end of the current entry, so
                    // copy writes just this entry.
                    copy(zip, out);
                } finally {
                    out.close();
                }
                // Entries that are not expected are still written to tempDir but add nothing to
                // found.
                if (expected.remove(name)) found++;
            }
        } catch (IOException e) {
            StorageFiles.appendLog(context, "driveBackup", "unzip= " + e.getMessage());
            return false;
        } finally {
            if (zip != null) try {
                zip.close();
            } catch (IOException ignored) {
            }
        }
        // True only when both data files and "meta" were seen, that is when found is 3; extra
        // entries do not change the result.
        return found == dataFileNames.length + 1;
    }

    //------------------------------- Sign-in ---------------------------------

    public static void copyAccountFrom(DriveBackupManager manager) {
        // Lets a manager created later on another screen pass the same account to setAccountName.
        if (manager != null && manager.account != null) cachedAccountEmail = manager.account.getEmail();
    }

    private GoogleSignInClient signInClient() {
        // requestServerAuthCode needs the web client id from resources; the code it yields ends up
        // in authCode after sign-in.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DRIVE_APPDATA_SCOPE))
                .requestServerAuthCode(activity.getString(R.string.default_web_client_id));
        // With a cached email, both silent sign-in and the sign-in screen target that account.
        if (cachedAccountEmail != null) builder.setAccountName(cachedAccountEmail);
        return GoogleSignIn.getClient(activity, builder.build());
    }

    /**
     * Checks Google Play services first: a resolvable problem shows its dialog, whose result comes
     * back as request 9001 and then starts the sign-in. Otherwise the sign-in starts at once.
     */
    public void checkPlayServicesAndSignIn() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            // getErrorDialog can return null for a status that cannot be resolved; then nothing is
            // shown and no sign-in starts.
            Dialog dialog = availability.getErrorDialog(activity, status, 9001);
            if (dialog != null) dialog.show();
        } else startSignIn();
    }

    /** The sign-in screen; its result comes back to the activity as request 9002. */
    public void startSignIn() {
        activity.startActivityForResult(signInClient().getSignInIntent(), 9002);
    }

    /** Takes the signed-in account and, on the backup screen, loads the list of backups. */
    public void onSignInResult(int resultCode, Intent data) {
        // Read even when the result is not OK, so that its exception can be logged; a cancel
        // without an exception is ignored.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (resultCode == Activity.RESULT_OK && task.isSuccessful()) {
            account = task.getResult();
            authCode = account.getServerAuthCode();
            cachedAccountEmail = account.getEmail();
            // Only the backup screen goes on to sync; other activities just keep the account.
            if (activity instanceof ActivityBackupAndRestore2)
                ((ActivityBackupAndRestore2) activity).startSync();
        } else if (task.getException() != null) {
            StorageFiles.appendLog(activity, "driveBackup", "signin= " + task.getException().getMessage());
        }
    }

    /** Signs in without any screen (silent sign-in); runs off the main thread. */
    public boolean ensureSignedIn() {
        if (account == null) {
            try {
                // Tasks.await blocks until the task completes and may not be called on the main
                // thread. On failure account stays null and the method returns false.
                account = Tasks.await(signInClient().silentSignIn());
                authCode = account.getServerAuthCode();
                cachedAccountEmail = account.getEmail();
            } catch (ExecutionException | InterruptedException e) {
                StorageFiles.appendLog(activity, "driveBackup", "signin= " + e.getMessage());
            }
        }
        return account != null;
    }

    /** The OAuth token for the Drive app data folder, or null; runs off the main thread. */
    public String fetchAccessToken() {
        // Cleared first, so a failed fetch leaves no old token for open to send.
        accessToken = null;
        if (account != null) {
            try {
                // The "oauth2:" prefix makes the scope into the token type GoogleAuthUtil expects;
                // the call blocks, and any exception it throws is logged and leaves the token
                // null.
                accessToken = GoogleAuthUtil.getToken(activity, account.getAccount(), "oauth2:" + DRIVE_APPDATA_SCOPE);
            } catch (Exception e) {
                StorageFiles.appendLog(activity, "driveBackup", "token= " + e.getMessage());
            }
        }
        // A missing token is recorded as 401, so callers treat it like a request Drive rejected.
        if (accessToken == null) lastResponseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
        return accessToken;
    }

    //------------------------------- Drive ---------------------------------

    /** The backups in the app data folder; empty when there are none or the request failed. */
    public List<DriveFile> listBackups() {
        List<DriveFile> files = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            // Asks for one page of at most 1000 app data files, with only id, name and size in
            // each entry.
            connection = open("GET", "/drive/v3/files?spaces=appDataFolder&pageSize=1000&fields="
                    + URLEncoder.encode("files(id,name,size)", "UTF-8"));
            lastResponseCode = connection.getResponseCode();
            // Any status below 300 counts as success here and in the other Drive calls; on an
            // error status the empty list comes back with the code kept in lastResponseCode.
            if (lastResponseCode < 300) {
                JSONArray list = new JSONObject(readText(connection.getInputStream())).getJSONArray("files");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject file = list.getJSONObject(i);
                    files.add(new DriveFile(file.getString("id"), file.getString("name"), file.optLong("size")));
                }
            }
        } catch (IOException | JSONException e) {
            StorageFiles.appendLog(activity, "driveBackup", "list= " + e.getMessage());
            lastResponseCode = NO_ANSWER;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return files;
    }

    /** Uploads a new encrypted backup of the local data (as of the last refreshDbInfo). */
    public boolean uploadBackup() {
        File backup = createBackupZip(activity, true);
        if (backup == null) return false;
        // Example: a 1536-byte file formats to something like "1.5 kB", depending on locale.
        lastBackupSize = Formatter.formatShortFileSize(activity, backup.length());
        // With date key K and 42 notes the name is "JarAwesome_K_42_1.5 kB": four parts split by
        // "_", which latestBackup requires. A "_" in the date key or the size text would give a
        // name that latestBackup skips.
        String name = BACKUP_PREFIX + "_" + DateTextHelper.getDateKey(dbLastModified, true)
                + "_" + dbVersion + "_" + lastBackupSize;
        // The boundary comes from the current time, and it must not occur anywhere in the body.
        String boundary = "backup" + System.currentTimeMillis();
        boolean status = false;
        HttpURLConnection connection = null;
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("name", name);
            metadata.put("parents", new JSONArray().put("appDataFolder"));

            connection = open("POST", "/upload/drive/v3/files?uploadType=multipart&fields="
                    + URLEncoder.encode("id,name,size", "UTF-8"));
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            try {
                // A multipart/related body: the first part holds the JSON metadata (name and the
                // appDataFolder parent), the second the encrypted bytes, and "--boundary--" closes
                // it.
                out.write(("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                        + metadata + "\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes("UTF-8"));
                InputStream in = new FileInputStream(backup);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // getResponseCode waits for the answer; with a status of 300 or more, status stays
            // false and the body is not read.
            lastResponseCode = connection.getResponseCode();
            if (lastResponseCode < 300) {
                JSONObject file = new JSONObject(readText(connection.getInputStream()));
                // The new file is added to the cached list, so callers need not list again; its
                // size comes from the local file.
                backupFiles.add(new DriveFile(file.getString("id"), file.optString("name", name), backup.length()));
                status = true;
            }
        } catch (IOException | JSONException e) {
            StorageFiles.appendLog(activity, "driveBackup", "upload= " + e.getMessage());
            lastResponseCode = NO_ANSWER;
        } finally {
            if (connection != null) connection.disconnect();
            // The encrypted file in the cache is deleted on every path, success or failure.
            backup.delete();
        }
        return status;
    }

    /**
     * Downloads backup fileId, decrypts and unzips it and copies the data files into place. The app
     * must restart afterwards to read them.
     */
    public boolean restoreFromDrive(String fileId) {
        boolean status = false;
        File tempDir = StorageFiles.getStorageDir(activity, "temp");
        // Clearing first keeps files left from an earlier restore from being counted by
        // extractBackup.
        StorageFiles.clearTempDir(activity);
        File encryptedFile = new File(tempDir, "encrypted.zip");
        File zipFile = new File(tempDir, "temp.zip");
        HttpURLConnection connection = null;
        try {
            connection = open("GET", "/drive/v3/files/" + URLEncoder.encode(fileId, "UTF-8") + "?alt=media");
            lastResponseCode = connection.getResponseCode();
            if (lastResponseCode < 300) {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(encryptedFile);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                    in.close();
                }
                // Decryption (negative result) and unpacking must both succeed before any live
                // file is touched.
                if (FileCipher.decryptFile(encryptedFile, zipFile) < 0 && extractBackup(activity, zipFile)) {
                    status = true;
                    for (int i = 0; i < dataFileNames.length && status; i++) {
                        File destFile = dataFile(activity, i);
                        // Creates the databases or shared_prefs folder when it does not exist yet.
                        destFile.getParentFile().mkdirs();
                        status = StorageFiles.copyFile(new File(tempDir, dataFileNames[i]), destFile);
                    }
                }
            }
        } catch (IOException e) {
            StorageFiles.appendLog(activity, "driveBackup", "restore= " + e.getMessage());
            lastResponseCode = NO_ANSWER;
        } finally {
            if (connection != null) connection.disconnect();
            // The decrypted data does not stay on disk.
            StorageFiles.clearTempDir(activity);
        }
        return status;
    }

    /**
     * Lists the backups and then deletes them one by one, stopping at the first failed delete;
     * backupFiles is cleared only when every delete succeeded, and an empty list with a good
     * status returns true.
     */
    public boolean deleteAllBackups() {
        List<DriveFile> files = listBackups();
        boolean status = lastResponseCode < 300;
        for (int i = 0; i < files.size() && status; i++) {
            status = deleteFile(files.get(i).id);
        }
        if (status) backupFiles = new ArrayList<>();
        return status;
    }

    /** Deletes every backup but the latest one. */
    public boolean deleteOldBackups() {
        // Replaces the cached list with a fresh one, so the latest backup is chosen from what
        // Drive holds now.
        backupFiles = listBackups();
        boolean status = lastResponseCode < 300;
        String latestId = getLatestBackupId();
        // Loops over a copy because entries are removed from backupFiles inside the loop. When no
        // name has the backup form, latestId is "" and every file gets deleted.
        for (DriveFile file : new ArrayList<>(backupFiles)) {
            if (!status) break;
            if (!file.id.equals(latestId)) {
                status = deleteFile(file.id);
                if (status) backupFiles.remove(file);
            }
        }
        return status;
    }

    /** The background backup: the local data as it is now, uploaded with a fresh token. */
    public boolean backupToDrive() {
        refreshDbInfo();
        // Short-circuits, so no zip is built or sent without a token; fetchAccessToken itself
        // needs account to be set already.
        return fetchAccessToken() != null && uploadBackup();
    }

    /** The name of the latest backup in backupFiles, or "". */
    public String getLatestBackupName() {
        DriveFile latest = latestBackup();
        return latest == null ? "" : latest.name;
    }

    /** The id of the latest backup in backupFiles, or "". */
    public String getLatestBackupId() {
        DriveFile latest = latestBackup();
        return latest == null ? "" : latest.id;
    }

    /** The backup with the latest date key among the names of the backup form. */
    private DriveFile latestBackup() {
        DriveFile latest = null;
        long latestKey = Long.MIN_VALUE;
        for (DriveFile file : backupFiles) {
            String[] parts = file.name.split("_");
            // Requires exactly four parts: prefix, date key, note count and size text.
            if (parts.length != 4) continue;
            try {
                long key = Long.parseLong(parts[1]);
                // Only checks that the note count is a number; the value is not used.
                Integer.parseInt(parts[2]);
                // Using >= means that of two backups with the same key, the one later in the list
                // wins.
                if (key >= latestKey) {
                    latest = file;
                    latestKey = key;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return latest;
    }

    private boolean deleteFile(String fileId) {
        HttpURLConnection connection = null;
        try {
            connection = open("DELETE", "/drive/v3/files/" + URLEncoder.encode(fileId, "UTF-8"));
            lastResponseCode = connection.getResponseCode();
        } catch (IOException e) {
            StorageFiles.appendLog(activity, "driveBackup", "delete= " + e.getMessage());
            lastResponseCode = NO_ANSWER;
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Drive answers a delete with a status below 300, which counts as success; any other code
        // stays in lastResponseCode.
        return lastResponseCode < 300;
    }

    private HttpURLConnection open(String method, String path) throws IOException {
        // The path is appended as given to AppSettings.driveApiUrl, and every path passed in here
        // starts with "/".
        HttpURLConnection connection = (HttpURLConnection) new URL(AppSettings.driveApiUrl + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (accessToken != null) connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        return connection;
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        // Decodes only after the whole body has been read, so a multi-byte character split across
        // reads stays whole.
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here; each caller closes its own streams.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
    }
}
