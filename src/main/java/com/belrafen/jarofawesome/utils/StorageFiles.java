/*
 * Resolves where the app keeps its files on each Android version and reads and writes text, PDF
 * and byte streams in those folders. getStorageDir picks one of three lookup chains by API level
 * (getExternalDir, getExternalFilesDir, getLegacyDir), and each chain falls back step by step
 * through ensureDirectory until a usable folder is found. The static baseDir is shared state:
 * initBaseDir, writeLines and writeItemRecord set it, and readLines and clearBaseDir read it, so
 * one of the setters must run first. Typed public folders (Pictures, Movies, Documents) come from
 * getTypedSubDir and hold shared media, while "temp" holds copies made only for sharing. Errors
 * are mostly logged or printed and reported as false, null or an empty result rather than thrown,
 * and appendLog records which storage fallback was taken.
 */
package com.belrafen.jarofawesome.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.media.LabeledFlag;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StorageFiles {

    /**
     * Path of the root storage folder with no subfolder; it is null until initBaseDir, writeLines
     * or writeItemRecord has run, and readLines passes its current value straight to readLinesAt.
     */
    public static String baseDir;

    /**
     * With AppSettings.apiAtLeast30 set, the public external root chain is used; on Android 10 (Q)
     * the app-specific external folders; below that, the legacy chain. A null dirFlag asks for the
     * root folder, any other value for a subfolder of that name.
     */
    public static File getStorageDir (Context c, final String dirFlag) {
        File path = null;
        if (AppSettings.apiAtLeast30) {
            path = getExternalDir(c, dirFlag);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = getExternalFilesDir(c, dirFlag);
        } else {
            path = getLegacyDir(c, dirFlag);
        }
        // The empty .nomedia file tells the media scanner to skip this folder, so copies made for
        // sharing stay out of gallery apps; clearTempDir spares it.
        if (dirFlag != null && dirFlag.equals("temp")) {
            File nmf = new File(path, ".nomedia");
            if (!nmf.exists()) {
                try {
                    // A failed create is only printed; the folder is still returned.
                    nmf.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }


    /**
     * Tries "<external root>/JarOfAwesome" and then the lowercase "jarofawesome", each with the
     * optional dirFlag subfolder, but only while external storage is mounted. When neither exists
     * or can be made, it falls back to the app-specific folders and writes the outcome to
     * storage.log.
     */
    public static File getExternalDir(Context c, final String dirFlag) {

        File path = null;
        String pathStr = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            pathStr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/JarOfAwesome";
            path = ensureDirectory(pathStr, dirFlag);

            // A null from ensureDirectory means the folder neither existed nor could be made,
            // which triggers the lowercase retry.
            if (path == null) {
                pathStr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/jarofawesome";
                path = ensureDirectory(pathStr, dirFlag);
            }

        }
        if (path == null) {
            /*
            getExternalFilesDir   is a folder for the exclusive use of your app,
                the user doesn't need to know about it. good place for temp files
             */
            path = getExternalFilesDir(c, dirFlag);
            // pathStr holds the last public path tried, or "" when storage was not mounted.
            if (path == null) appendLog(c, "storage", "failed paths: " + pathStr);
            else appendLog(c, "storage", "alt path: " + path.getAbsolutePath());
        }
        return path;
    }


     /**
      * Fallback order: the public root in two spellings, then the internal files dir with the
      * subfolder, then the internal files dir itself without it, then the app-specific external
      * folders. Each later step runs only when the one before returned null.
      */
     private static File getLegacyDir(Context c, final String dirFlag) {
        File path = null;
        String pathStr="";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            pathStr = Environment.getExternalStorageDirectory() + "/JarOfAwesome";
            path = ensureDirectory(pathStr, dirFlag);

            if (path == null) {
                pathStr = Environment.getExternalStorageDirectory () + "/jarofawesome";
                path = ensureDirectory(pathStr, dirFlag);
            }

        }

        if (path == null) {
            pathStr = c.getFilesDir().getPath(); // local, inaccessible
            path = ensureDirectory(pathStr, dirFlag);

            // Reached only when the subfolder could not be made; retrying with a null flag returns
            // the files dir itself, so the flagged content then shares the root folder.
            if (path == null) {
                if (dirFlag != null) {
                    pathStr = c.getFilesDir().getPath();
                    path = ensureDirectory(pathStr, null);
                }
            }
        }
        if (path == null) {
            /*
            getExternalFilesDir   is a folder for the exclusive use of your app,
                the user doesn't need to know about it. good place for temp files
             */
            path = getExternalFilesDir(c, dirFlag);
            if (path == null) appendLog(c, "storage", "failed paths: " + pathStr);
            else appendLog(c, "storage", "alt path: " + path.getAbsolutePath());
        }
        return path;
     }

     /**
      * Takes the last entry of the external files dirs list, which is the secondary volume when
      * more than one is mounted. If that entry is null, the external cache dirs are tried the same
      * way, then the internal no-backup files dir.
      */
     private static File getExternalFilesDir (Context c, final String dirFlag) {
         File path = null;
         // Entries can be null for a volume that is unavailable, so a null last entry moves the
         // lookup on to the cache dirs.
         File[] extFilesDirs = ContextCompat.getExternalFilesDirs(c, dirFlag);
         if (extFilesDirs.length > 0)
             path = extFilesDirs[extFilesDirs.length - 1];
         if (path == null) {
             extFilesDirs = ContextCompat.getExternalCacheDirs(c);
             if (extFilesDirs.length > 0)
                 path = extFilesDirs[extFilesDirs.length - 1];
             if (path == null) {
                 // The no-backup dir ignores dirFlag, so this last resort gives the same folder
                 // for every flag.
                 path = ContextCompat.getNoBackupFilesDir(c);
             }
         }
         return path;
     }

    /**
     * mkdir creates only one level, so when dirFlag is set the recursive call first makes sure the
     * parent exists; its result is ignored. For example, ("/sdcard/JarOfAwesome", "temp") creates
     * /sdcard/JarOfAwesome and then /sdcard/JarOfAwesome/temp. Returns the folder if it existed or
     * mkdir succeeded, otherwise null.
     */
    private static File ensureDirectory(String pathStr, final String dirFlag) {
        File path = null;
        if (dirFlag != null) {
            ensureDirectory(pathStr, null);
            pathStr += "/" + dirFlag;
        }
        File pathFile = new File (pathStr);
        if (!pathFile.exists()) {
            if (pathFile.mkdir()) {
                path = pathFile;
            }
        } else {
            path = pathFile;
        }
        return path;
    }

    /**
     * Stores the root folder path in baseDir for readLines and clearBaseDir.
     */
    public static void initBaseDir (Context c) {
        File folder = getStorageDir(c, null);
        baseDir = folder.getPath();
    }

    /**
     * Lines come back without their terminators; a missing file gives an empty list.
     */
    public synchronized static ArrayList<String> readLines(Context c, String filename) {
        return readLinesAt(c, baseDir, filename);
    }

    /**
     * Reads a file bundled in the APK's assets as UTF-8. Any error, such as a missing asset, is
     * printed, and the lines read up to that point are returned, possibly none.
     */
    public synchronized static List<String> readAssetLines(Context c, String filename) {
        List<String> listLoad = new ArrayList<String>();
        AssetManager assetManager = c.getAssets();
        try {
            InputStream csvStream = assetManager.open(filename);
            InputStreamReader csvStreamReader = new InputStreamReader(csvStream, "UTF-8");
            BufferedReader br = new BufferedReader(csvStreamReader);

            String line = "";
            while ((line = br.readLine()) != null) {
                listLoad.add(line);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return listLoad;
    }

    /**
     * Files copied only to be shared go to the temp folder, which clearTempDir empties.
     */
    public static File getShareDir(Context c) {
        return getStorageDir(c, "temp");
    }

    /**
     * From Android 9 (P) up, uses the app-specific external "media" folder; below that, the legacy
     * chain with a "media" subfolder. It does not go through getStorageDir, so apiAtLeast30 is not
     * consulted and no .nomedia marker is added.
     */
    public static File getMediaDir(Context c) {
        File file;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            file = StorageFiles.getExternalFilesDir(c, "media");
        } else {
            file = StorageFiles.getLegacyDir(c, "media");
        }
        return file;
    }

    public static File getTypedDir(Context c, int mediaType) {
        return getTypedSubDir(c, mediaType, null);
    }

    /**
     * Picks the public standard folder by media type: Movies for video, Documents for audio and
     * file types, Pictures for anything else. It then appends /JarOfAwesome and the optional
     * subDir; for example, a video type with subDir "x" gives <Movies>/JarOfAwesome/x.
     */
    public static File getTypedSubDir(Context c, int mediaType, String subDir) {
        String folder = Environment.DIRECTORY_PICTURES;
        if (MediaUtils.isVideoType(mediaType)) folder = Environment.DIRECTORY_MOVIES;
        else if (MediaUtils.isAudioType(mediaType) || MediaUtils.isFileType(mediaType)) {
            // Documents directory does not exist until API 19
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Below KitKat the folder stays Pictures; this call only lets getMediaDir create
                // its folder, and the result is discarded.
                getMediaDir(c);
            } else {
                folder = Environment.DIRECTORY_DOCUMENTS;
            }
        }

        String imageFolderPath = File.separator + "JarOfAwesome";
        if (subDir != null) imageFolderPath += File.separator + subDir;
        File imageFolder = new File (Environment.getExternalStoragePublicDirectory(folder) + imageFolderPath);

        // exists() short-circuits, so mkdirs, which also creates missing parent folders, runs only
        // when the folder is absent.
        boolean ok = (imageFolder.exists() || imageFolder.mkdirs());
        if (!ok) {
            imageFolder = new File (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + imageFolderPath);
            if (!imageFolder.exists()) {
                ok = imageFolder.mkdirs();
            }
        }
        // getMediaDir is the last fallback when no public folder could be confirmed.
        if (!ok) {
            imageFolder = getMediaDir(c);
        }
        return imageFolder;
    }


    /**
     * Recomputes the root folder and refreshes baseDir before writing. Each entry is written as
     * UTF-8 followed by the platform line separator from newLine. Errors are logged under "DFile",
     * and the target File is returned whether or not writing succeeded.
     */
    public synchronized static File writeLines(Context c, List<String> listResult, String filename) {
        File folder = getStorageDir(c, null);
        baseDir = folder.getPath();

        File retFile = new File(baseDir, filename);
        if (retFile.exists()) retFile.delete();

        FileOutputStream os = null;
        OutputStreamWriter streamWriter = null;
        BufferedWriter writer = null;
        try {
            os = new FileOutputStream(retFile);
            streamWriter = new OutputStreamWriter(os, "UTF-8");
            writer = new BufferedWriter(streamWriter);

            for (String entry : listResult) {
                writer.write(entry);
                writer.newLine();
            }

        } catch (FileNotFoundException e) {
            Log.e("DFile", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e("DFile", e.getMessage());
        } catch (IOException e) {
            Log.e("DFile", e.getMessage());
        } finally {
            // Closing the BufferedWriter also closes the streams it wraps; the later close calls
            // on those streams then have no further effect.
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ie) {
                    Log.e("DFile", ie.getMessage());
                }
            }
            if (streamWriter != null) {
                try {
                    streamWriter.close();
                } catch (IOException ie) {
                    Log.e("DFile", ie.getMessage());
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ie) {
                    Log.e("DFile", ie.getMessage());
                }
            }
        }
        return retFile;
    }

    // empties the media folder and the public typed folders; false if any of them failed
    static boolean isStorageValid (Context c) {
        boolean ok = true;
        File pictureDir = getMediaDir(c);
        if (!clearDirectory(c, pictureDir)) ok = false;
        // Each later step runs only while ok still holds, so the first folder that fails stops the
        // rest; getTypedDir creates each folder just before it is cleared.
        if (ok) {
            pictureDir = getTypedDir(c, 0);
            if (!clearDirectory(c, pictureDir)) ok = false;
        }
        // The type 1 folder is handled only when AppSettings.mmediaEntitled is set, and the type 4
        // folder when either entitlement flag is set.
        if (ok && AppSettings.mmediaEntitled) {
            pictureDir = getTypedDir(c, 1);
            if (!clearDirectory(c, pictureDir)) ok = false;
        }
        if (ok && (AppSettings.mmediaEntitled || AppSettings.mediaFilesEntitled)) {
            pictureDir = getTypedDir(c, 4);
            if (!clearDirectory(c, pictureDir)) ok = false;
        }
        return ok;
    }

    /**
     * Deletes the plain files directly inside the folder and leaves subfolders, then tries to
     * delete the folder itself, which silently fails while subfolders remain. A missing folder
     * counts as success. If list() returns null, the NullPointerException is caught and false is
     * returned.
     */
    private static boolean clearDirectory (Context context, File dirFile) {
		boolean success = false;
		try {
			if (dirFile.exists()) {
				String [] children = dirFile.list();
				for (int i = 0; i < children.length; i++) {
					File childFile = new File (dirFile, children[i]);
					if (!childFile.isDirectory()) childFile.delete();
				}
                String dirPath = dirFile.getAbsolutePath();
                dirFile.delete();
				// Below Android 10 (Q), a media scanner broadcast for the path lets gallery apps
				// drop the removed entries.
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.parse("file://" + dirPath));
                    context.sendBroadcast(intent);
                }
            }
            success = true;
        } catch (Exception e) {
			e.printStackTrace();
		}
		return success;
    }

    /**
     * Applies the same steps as clearDirectory to the folder from getPicturesDir for the given
     * type.
     */
    static boolean clearDir(Context context, String type) {
        boolean success = false;

        try {
            File dirFile = StorageFiles.getPicturesDir(context, type);
            if (dirFile.exists()) {
                String [] children = dirFile.list();
                for (int i = 0; i < children.length; i++) {
                    File childFile = new File (dirFile, children[i]);
                    if (!childFile.isDirectory())
                        childFile.delete();
                }

                String dirPath = dirFile.getAbsolutePath();
                dirFile.delete();
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.parse(("file://" + dirPath)));
                    context.sendBroadcast(intent);
                }

            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }



    /**
     * From Android 9 (P) up, returns the app-specific Pictures folder plus "/type". Below that, it
     * returns <Pictures>/JarOfAwesome or <Pictures>/JarOfAwesome/type. The older branch creates
     * only the last level with mkdir, and the File is returned even if creation failed.
     */
    public static File getPicturesDir(Context c, String type) {
        File folder;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
            folder = getExternalFilesDir(c, Environment.DIRECTORY_PICTURES + ((type ==null) ? "" : ("/" + type)));
        } else {
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (type != null)
                folder = new File(folder, "/JarOfAwesome/" + type);
            else
                folder = new File(folder, "/JarOfAwesome");
            ensureDirectory(folder.getPath(), null);
        }
        return folder;
    }

    /**
     * Deletes only files whose names start with androidx.work or evernote_jobs from the
     * shared_prefs and databases folders of the app's own data dir.
     */
    public static boolean clearAppData(Context context) {
        boolean success = false;
        try {
            String [] purgeList = new String [] {"shared_prefs/",
                    "databases/"};
            for (String purgePath: purgeList) {
                File purgeFile = new File(ContextCompat.getDataDir(context), purgePath);
                if (purgeFile.exists()) {
                    String[] fileList = purgeFile.list();
                    for (String fileName : fileList) {
                        // Matching is by prefix, so companion files beside a database, such as a
                        // -journal or -wal file, are removed along with it.
                        if (fileName.startsWith("androidx.work") ||
                                fileName.startsWith("evernote_jobs")) {
                            File fileElement = new File(purgeFile, fileName);
                            fileElement.delete();
                        }
                    }
                }

            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Deletes every entry in baseDir, then the folder itself. Subfolders and the folder are
     * removed only if empty, because File.delete fails on a non-empty folder. With baseDir null,
     * new File throws a NullPointerException, which is caught and reported as false.
     */
    static boolean clearBaseDir(Context c) {
        boolean success = false;
        try {
            File dirFile = new File(baseDir);
            if (dirFile.exists()) {
                String [] children = dirFile.list();
                for (int i = 0; i < children.length; i++) {
                    new File (dirFile, children[i]).delete();
                }
                dirFile.delete();
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Empties the temp folder but keeps the .nomedia marker and any subfolders; a null listing is
     * treated as empty. Errors are only printed, and no result is returned.
     */
    public static void clearTempDir(Context context) {
        try {
            File dirFile = StorageFiles.getStorageDir(context, "temp");
            if (dirFile.exists()) {
                String [] children = dirFile.list();
                if (children == null) children = new String [0];
                for (String child : children) {
                    if (!child.equals(".nomedia")) {
                        File childFile = new File(dirFile, child);
                        if (!childFile.isDirectory()) childFile.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Pattern gives year, month, day, then time with milliseconds and three spaces before the
     * message. SimpleDateFormat is not thread-safe; it is used only inside the synchronized
     * appendLog, which serializes on the class lock.
     */
    private static SimpleDateFormat logDateFormat = new SimpleDateFormat ("yyyyMMdd HH:mm:ss.SSS   ", Locale.getDefault());
    /**
     * Appends one timestamped line to <files>/logs/<fileName>.log, creating the logs folder when
     * absent. Append mode keeps earlier entries, and failures go only to Logcat.
     */
    public synchronized static void appendLog (Context c, String fileName, String msg) {

        File appDir = new File(c.getFilesDir() + "/logs/");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        File retFile = new File(appDir, fileName + ".log");
        FileOutputStream os = null;
        OutputStreamWriter osw = null;
        BufferedWriter writer = null;
        try {
            os = new FileOutputStream(retFile, true);
            osw = new OutputStreamWriter(os, "UTF-8");
            writer = new BufferedWriter(osw);

            writer.write(logDateFormat.format(new Date()) + msg);
            writer.newLine();

        } catch (FileNotFoundException e) {
            Log.e("DFile", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e("DFile", e.getMessage());
        } catch (IOException e) {
            Log.e("DFile", e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ie) {
                    Log.e("DFile", ie.getMessage());
                }
            }
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException ie) {
                    Log.e("DFile", ie.getMessage());
                }
            }
            if (os != null)
                try {
                    os.close();
                } catch (IOException ie) {
                    Log.e("DFile", ie.getMessage());
                }
        }
    }

    /**
     * Writes each entry plus the line separator as UTF-8 bytes through the ContentResolver. It
     * flushes after every 200th record (200, 400, …) and once at the end. Returns true only when
     * the stream opened and every entry was written; an IOException is swallowed. The persisted
     * write grant is released in every case, and any exception from that, such as when no grant
     * was persisted, is ignored.
     */
    public synchronized static boolean writeLinesToUri (Context c, Uri uri, List<String> listResult) {
        boolean ok = false;
        try {
            OutputStream os = c.getContentResolver().openOutputStream(uri);
            if (os != null) {
                int recs = 0;
                for (String entry : listResult) {
                    os.write((entry + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
                    if (++recs % 200 == 0) os.flush();
                }
                os.flush();
                os.close();
                ok = true;
            }
        } catch (IOException ie) {
        }
        try {
            // release the write permission on the uri
            c.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception eex) {
        }
        return ok;
    }

    /**
     * Writes r.getDisplayText() as UTF-8, without a trailing newline, to
     * <root>/<r.buildFileName(c)>.txt, replacing any existing file. Returns a LabeledFlag pairing
     * that path with whether the write succeeded.
     */
    public static LabeledFlag writeItemRecord(Context c, ItemRecord r) {
        boolean rc = false;

        File folder = getStorageDir(c, null);
        baseDir = folder.getPath();
        getStorageDir(c, null);

        File destFile = new File(baseDir, r.buildFileName(c) + ".txt");
        if (destFile.exists()) destFile.delete();

        FileOutputStream os = null;
        OutputStreamWriter streamWriter = null;
        try {
            os = new FileOutputStream(destFile);
            streamWriter = new OutputStreamWriter(os, "UTF-8");

            streamWriter.write(r.getDisplayText());
            streamWriter.flush();
            rc = true;
        } catch (FileNotFoundException e) {
            Log.e("DFile", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e("DFile", e.getMessage());
        } catch (IOException e) {
            Log.e("DFile", e.getMessage());
        } finally {
            if (streamWriter != null) {
                try {
                    streamWriter.close();
                } catch (IOException ie) {
                    Log.e("DFile", ie.getMessage());
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ie) {
                    Log.e("DFile", ie.getMessage());
                }
            }
        }
        return new LabeledFlag (destFile.getPath(), rc);
    }


    /**
     * With apiAtLeast30 set, the PDF goes to the type 4 typed folder; otherwise to the root
     * storage folder. An existing file is replaced. Returns the file path on success and "" on
     * failure. The document is left open for the caller.
     */
    public static String savePdf(Context c, PdfDocument document,  String fileName) {
        File path;
        if (AppSettings.apiAtLeast30) {
            path = getTypedSubDir(c, 4, null);
        } else {
            path = StorageFiles.getStorageDir(c, null);
        }
        File file = new File(path, fileName + ".pdf");
        if (file.exists()) file.delete();
        FileOutputStream out = null;
        String retPath = "";
        try {
            out = new FileOutputStream(file);
            document.writeTo(out);
            retPath = file.getPath();
        } catch (FileNotFoundException e) {
            Log.e("DFile", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e("DFile", e.getMessage());
        } catch (IOException e) {
            Log.e("DFile", e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("DFile", e.getMessage());
                }
            }
        }
        return retPath;
    }

    /**
     * The return value is inverted from savePdf: "" means success, and a non-empty string is the
     * exception message from the failure, which may itself be null.
     */
    public static String writePdfToUri(Context c, Uri uri, PdfDocument document) {
        OutputStream os = null;
        String uriString = "";
        try {
            os = c.getContentResolver().openOutputStream(uri);
            document.writeTo(os);
            uriString = "";
        } catch (FileNotFoundException e) {
            Log.e("DFile", e.getMessage());
            uriString = e.getMessage();
        } catch (UnsupportedEncodingException e) {
            Log.e("DFile", e.getMessage());
            uriString = e.getMessage();
        } catch (IOException e) {
            Log.e("DFile", e.getMessage());
            uriString = e.getMessage();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e("DFile", e.getMessage());
                }
            }
        }
        return uriString;
    }

    /**
     * Refreshes baseDir via initBaseDir first, but reads from the dir argument. A missing file
     * gives an empty list, and a read error gives the lines read so far.
     */
    public synchronized static ArrayList<String> readLinesAt(Context c, String dir, String filename) {
        initBaseDir(c);
        File file = new File(dir, filename);
        ArrayList<String> listLoad = new ArrayList<String>();
        if (!file.exists()) {
            return listLoad;
        }
        try {
            FileInputStream is = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(streamReader);
            String sLine = "";
            while ((sLine = br.readLine()) != null) {
                listLoad.add(sLine);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("DFile", e.getMessage());
        } catch (FileNotFoundException e) {
            Log.e("DFile", e.getMessage());
        } catch (IOException e) {
            Log.e("DFile", e.getMessage());
        }
        return listLoad;
    }

    /**
     * Copies in 1 KiB chunks, flushing after each write, and overwrites the target. A 2500-byte
     * file takes reads of 1024, 1024 and 452 bytes before read returns -1. Returns true only when
     * the whole copy finished.
     */
    public static boolean copyFile (File sourceFile, File targetFile) {
        boolean rc = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fis.read(buffer, 0, 1024)) != -1) {
                fos.write(buffer, 0, len);
                fos.flush();
            }
            rc = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rc;
    }

    /**
     * Uses the same chunked loop into a ContentResolver stream; returns false when the resolver
     * gives no stream.
     */
    public static boolean copyFileToUri (Context c, File sourceFile, Uri targetUri) {
        boolean rc = false;
        FileInputStream fis = null;
        OutputStream fos = null;
        try {
            byte[] buffer = new byte[1024];
            int len = 0;
            fis = new FileInputStream(sourceFile);
            fos = c.getContentResolver().openOutputStream(targetUri);
            if (fos != null) {
                while ((len = fis.read(buffer, 0, 1024)) != -1) {
                    fos.write(buffer, 0, len);
                    fos.flush();
                }
                fos.close();
                rc = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null)try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rc;
    }

    /**
     * Saves into the public typed folder that getTypedDir picks for mediaType.
     */
    public static String saveStream(Context c, int mediaType, InputStream isSource, String fileName) {
        return writeStream(c, isSource, getTypedDir(c, mediaType), fileName);
    }

    /**
     * If the destination already exists, nothing is written and the existing path is returned, so
     * callers get the same path either way. isSource is always closed here and must not be reused.
     * Returns null only after an I/O error.
     */
    public static String writeStream(Context c, InputStream isSource, File folderPath, String fileName) {
        File destFile;
        FileOutputStream fos = null;
        String path = null;
        try {
            destFile = new File(folderPath, fileName);
            if (!destFile.exists()) {
                fos = new FileOutputStream(destFile);
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = isSource.read(buffer, 0, 1024)) != -1) {
                    fos.write(buffer, 0, len);
                    fos.flush();
                }
            }
            path = destFile.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isSource != null) {
                try {
                    isSource.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }
}
