/*
 * Holds static helpers for this app's integer media type codes, for classifying and rewriting
 * content URI strings, and for resolving display names. Type codes seen here are 0 to 5 and 10,
 * 11, 12 and 14; mimeToType produces only 10, 11, 12, 14 or -1, and isMediaType is true for codes
 * of 10 and above. Name lookups fall back in steps. getDisplayName queries the resolver only for
 * media or downloads URIs, queryDisplayName falls back to queryFileName, and that in turn falls
 * back to parsing the URI string with getFileName. deleteIfEmpty handles both content URIs and
 * plain file paths.
 */
package com.belrafen.jarofawesome.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.belrafen.jarofawesome.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MediaUtils {


    /**
     * Reads the last segment as "kind:id", after turning %3A into a colon. For example,
     * .../document/image%3A57 gives ["image","57"] and the external images URI with id 57
     * appended. Any other kind, or a segment not split into exactly two parts, returns null; a
     * non-numeric id makes Long.parseLong throw NumberFormatException.
     */
    public static Uri toMediaUri(String cachedUri) {

        String[] idSegments = cachedUri.substring(cachedUri.lastIndexOf("/") + 1).replace("%3A", ":").split(":");

        Uri uri = null;
        if (idSegments.length == 2) {
            final long id = Long.parseLong(idSegments[1]);
            Uri contentUri = null;

            switch (idSegments[0]) {
                case "image":
                    // From Android Q the volume-specific getContentUri form is used; earlier
                    // versions use the EXTERNAL_CONTENT_URI constant.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                    } else {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                    break;
                case "video":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                    } else {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    }
                    break;
                case "audio":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                    } else {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    break;
            }

            if (contentUri != null) {
                uri = ContentUris.withAppendedId(contentUri, id);
            }
        }

        return uri;
    }

    /**
     * True for codes 0, 1, 3, 10 and 11.
     */
    public static boolean isVisualType(int type) {
        return isImageType(type) || isVideoType(type);
    }

    /**
     * Example: .../primary%3ADCIM%2Fa%20b.jpg gives the segment primary%3ADCIM%2Fa%20b.jpg, which
     * decodes to primary:DCIM/a b.jpg. Cutting after the last colon and then after the last slash
     * leaves "a b.jpg". URLDecoder also turns '+' into a space.
     */
    public static String getFileName(String location) {
        if (location.endsWith("/")) {
            location = location.substring(0, location.length() - 1);
        }
        final String lastSegment = location.substring(location.lastIndexOf("/") + 1);
        try {
            String filename = URLDecoder.decode(lastSegment, "UTF-8");
            if (filename.contains(":")) {
                filename = filename.substring(filename.lastIndexOf(":") + 1);
            }
            if (filename.contains("/")) {
                filename = filename.substring(filename.lastIndexOf("/") + 1);
            }
            return filename;
        } catch (UnsupportedEncodingException ignored) {
            // Fallback without decoding: only %20 becomes a space, and the name is cut after the
            // last %2F.
            String filename = lastSegment.replace("%20", " ");
            if (filename.contains("%2F")) {
                filename = filename.substring(filename.lastIndexOf("%2F") + 3);
            }
            return filename;
        }
    }

    public static boolean isVideoType(int type) {
        return type == 11 || type == 1;
    }

    public static boolean isImageType(int type) {
        // Code 3 also counts as online, and 5 counts as both file and online, so callers may match
        // several predicates.
        return type == 10 || type == 0 || type == 3;
    }

    public static boolean isMediaType(int type) {
        // True for 10, 11, 12 and 14; false for -1 from mimeToType.
        return type >= 10;
    }

    public static boolean isAudioType(int type) {
        return type == 12 || type == 2;
    }

    public static boolean isFileType(int type) {
        return type == 14 || type == 4 || type == 5;
    }

    public static boolean isOnlineType(int type) {
        return type == 3 || type == 5;
    }

    /**
     * Example: application/ogg gives 12, application/pdf gives 14, and null gives -1.
     */
    public static int mimeToType(String mimeType) {
        if (mimeType != null) {
            if (mimeType.startsWith("image")) return 10;
            else if (mimeType.startsWith("video")) return 11;
            else {
                if (mimeType.startsWith("audio") || mimeType.equals("application/ogg"))
                    return 12;
                else {
                    return 14;
                }
            }
        }
        return -1;
    }


    public static boolean isDocumentsProviderUri(String uriStr) {
        return uriStr.startsWith("content://com.android.providers.media.documents");
    }

    /**
     * ImageLoadTask tests this before rewriting with toImagesMediaUri.
     */
    public static boolean isExternalFileUri(String externalUriStr) {
        return externalUriStr.startsWith("content://media/external/file/");
    }

    public static boolean isMediaOrDownloadsUri(String uriStr) {
        return isMediaUri(uriStr) || isDownloadsUri(uriStr);
    }

    public static boolean isMediaUri(String uriStr) {
        // Also matches a percent-encoded media URI embedded inside another URI string.
        return uriStr.startsWith("content://media") || uriStr.contains("content%3A%2F%2Fmedia");
    }

    public static boolean isContentUri(String uriStr) {
        return uriStr.startsWith("content://");
    }


    public static boolean isDownloadsUri(String uriStr) {
        // Always false when AppSettings.apiAtLeast30 is set. Also excludes the downloads documents
        // form ending in /document.
        return (!AppSettings.apiAtLeast30) && uriStr.startsWith("content://com.android.providers.downloads")
                && !uriStr.startsWith("content://com.android.providers.downloads.documents/document");
    }

    public static String toImagesMediaUri(String externalUriStr) {
        // Plain text replacement applied to every occurrence, with no URI parsing.
        return externalUriStr.replace("external/file", "external/images/media");
    }

    public static String getDisplayName(Context context, String uriStr) {
        if (isMediaOrDownloadsUri(uriStr)) {
            return queryFileName(context, Uri.parse(uriStr));
        } else return getFileName(uriStr);
    }

    /**
     * On Q and later it joins RELATIVE_PATH and DISPLAY_NAME, so Pictures plus a.jpg gives
     * Pictures/a.jpg. Earlier versions read the DATA column. Any query exception is swallowed, and
     * a null result falls back to queryFileName.
     */
    public static String queryDisplayName(Context context, Uri uri) {
        final String[] cols;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cols = new String[]{MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME};
        } else {
            cols = new String[]{MediaStore.Images.Media.DATA};
        }
        String result = null;
        Cursor cursor = null;
        String path = null;
        try {
            cursor = context.getContentResolver().query(uri, cols, null, null, null);
        } catch (Exception ignored) {
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cols.length == 1) {
                    result = cursor.getString(cursor.getColumnIndex(cols[0]));
                } else {
                    path = cursor.getString(cursor.getColumnIndex(cols[0]));
                    // Adds a separator only when the relative path lacks a trailing slash, so the
                    // join never doubles it.
                    if (path != null && path.charAt(path.length() - 1) != '/') {
                        path = path + "/";
                    }
                    result = cursor.getString(cursor.getColumnIndex(cols[1]));
                    if (result != null) {
                        if (path != null) {
                            result = path + result;
                        }
                    } else {
                        result = path;
                    }
                }
            }
            cursor.close();
        }

        return result == null ? queryFileName(context, uri) : result;
    }

    /**
     * null becomes "" and a string without a slash is returned unchanged. Example: a/b/ drops one
     * trailing slash and gives b.
     */
    public static String getLastSegment(String url) {
        if (url == null) url = "";
        if (url.contains("/")) {
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            url = url.substring(url.lastIndexOf("/") + 1);
        }
        return url;
    }

    /**
     * Tries the columns in order; on pre-Q, DATA comes first and its full path is cut down to a
     * file name with getFileName. Only the three caught exception types are logged; others
     * propagate.
     */
    public static String queryFileName(final Context context, final Uri uri) {
        final String[] cols;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cols = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.TITLE};
        } else {
            cols = new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.TITLE};
        }
        String filepath = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, cols, null, null, null);
        } catch (IllegalArgumentException ex) {
            StorageFiles.appendLog(context, "mediaUtils", "IlArgE getUriFileName: cols=" + cols[0] + "; uri = " + uri.toString() + "; " + ex.getMessage());
        } catch (UnsupportedOperationException ex) {
            StorageFiles.appendLog(context, "mediaUtils", "UnOpE getUriFileName: cols=" + cols[0] + "; uri = " + uri.toString() + "; " + ex.getMessage());
        } catch (SecurityException ex) {
            StorageFiles.appendLog(context, "mediaUtils", "SecE getUriFileName: cols=" + cols[0] + "; uri = " + uri.toString() + "; " + ex.getMessage());
        }
        // first non-empty column value wins
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (String col : cols) {
                    int index = cursor.getColumnIndex(col);
                    if (index > -1) {
                        filepath = cursor.getString(index);
                        if (filepath != null && filepath.contains("/")) {
                            filepath = MediaUtils.getFileName(filepath);
                        }
                    }
                    if (filepath != null && !filepath.isEmpty()) break;
                }
            }
            cursor.close();
        }

        // An empty or missing value from every column falls back to parsing the URI string itself.
        return filepath == null || filepath.isEmpty() ? MediaUtils.getFileName(uri.toString()) : filepath;
    }

    public static String resolvePath(Context context, String url, int type) {
        // Only codes of 10 and above are resolved through the resolver; other urls are returned as
        // given.
        if (MediaUtils.isMediaType(type)) url = queryDisplayName(context, Uri.parse(url));
        return url;
    }

    /**
     * Image, video and audio codes map to their own collections, and every other code maps to
     * Files. internal selects the internal volume instead of the external one.
     */
    public static Uri contentUriForType(int type, boolean internal) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (isImageType(type)) {
                return internal ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_INTERNAL) : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else if (isVideoType(type)) {
                return internal ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_INTERNAL) : MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else if (isAudioType(type)) {
                return internal ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_INTERNAL) : MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else {
                return internal ? MediaStore.Files.getContentUri(MediaStore.VOLUME_INTERNAL) : MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
            }
        } else {
            if (isImageType(type)) {
                return internal ? MediaStore.Images.Media.INTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (isVideoType(type)) {
                return internal ? MediaStore.Video.Media.INTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (isAudioType(type)) {
                return internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                return internal ? MediaStore.Files.getContentUri(MediaStore.VOLUME_INTERNAL) : MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
            }
        }
    }

    /**
     * A content URI is deleted only when it is a media URI and DocumentFile reports it missing;
     * failures are logged. Any other string is taken as a file path, and the result of File.delete
     * is ignored.
     */
    public static void deleteIfEmpty(Context context, String uriStr) {
        if (MediaUtils.isContentUri(uriStr)) {
            Uri uri = Uri.parse(uriStr);
            try {
                DocumentFile df = DocumentFile.fromSingleUri(context, uri);
                boolean empty = df == null || !df.exists();
                if (empty && MediaUtils.isMediaUri(uriStr)) {
                    context.getContentResolver().delete(uri, null, null);
                }
            } catch (Exception e) {
                StorageFiles.appendLog(context, "mediaUtils", "deleteEmptyGalleryUri: " + uriStr + "; " + e.getMessage());
            }
        } else {
            File oldFile = new File(uriStr);
            if (oldFile.exists()) {
                oldFile.delete();
            }
        }
    }

    public static int iconForType(int type) {
        // The order matters: 5 and 4 are tested before the audio, video and 3 cases. Codes 0, 10,
        // 14 and -1 all fall through to the gallery icon.
        if (type == 5) return R.drawable.ic_media_online_file;
        else if (type == 4) return R.drawable.ic_media_file;
        else if (isAudioType(type)) return R.drawable.ic_audio;
        else if (isVideoType(type)) return R.drawable.ic_video;
        else if (type == 3) return R.drawable.ic_media_online_pic;
        else return R.drawable.ic_gallery;
    }
}
