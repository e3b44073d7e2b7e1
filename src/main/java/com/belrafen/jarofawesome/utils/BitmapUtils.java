/*
 * Turns views, drawables, image files, content uris and videos into bitmaps, and moves images and
 * videos between the app's storage, the MediaStore gallery and viewer apps. Image thumbnails take
 * two decode passes: the first reads only the bounds, sampleSize picks a power-of-two reduction,
 * and shape crops or scales the result, which toState wraps for the caller. Video thumbnails of
 * file paths are kept in the shared thumbCache, which lives for the whole process until clearCache
 * empties it. Every file uri the class hands out is built with the one FileProvider authority,
 * PROVIDER. The mosaic methods turn an image count and a style letter into rows of one to three
 * ImageViews.
 */
package com.belrafen.jarofawesome.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.belrafen.jarofawesome.R;
import com.belrafen.jarofawesome.media.ThumbnailState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Bitmaps of views, images and videos: capture and save, thumbnails, gallery entries, opening
 * media, and the mosaic layout of a note's images.
 */
public class BitmapUtils {

    /**
     * Authority passed to every FileProvider.getUriForFile call here; saveBitmap, createTarget and
     * openPath all build their uris with it, so changing it changes every uri the app hands out.
     */
    private static final String PROVIDER = "com.belrafen.jarofawesome.provider";

    /**
     * Video frames are slow to extract, so the thumbnails of video files are kept here, keyed by
     * path, size and shape; the size counts kilobytes, an eighth of the heap.
     */
    private static final LruCache<String, Bitmap> thumbCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                // Sizes are counted in kilobytes to match the limit: a 512 by 384 ARGB_8888 frame
                // is 786432 bytes, so it weighs 768 against the budget, and once the sum passes
                // the limit the least recently used entries are evicted.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

    /**
     * Drops every cached video thumbnail; later loadCachedThumbnail calls extract and cache their
     * frames again.
     */
    public static void clearCache() {
        thumbCache.evictAll();
    }

    /************************** VIEWS **************************/

    /**
     * Draws the view as it is laid out over the background color (0 leaves it transparent).
     * Returns null for a view with no size or when the bitmap cannot be allocated.
     */
    public static Bitmap captureView(View view, int backgroundColor) {
        // Width and height come from the last layout, so a view that was never laid out reports 0
        // and gets null here rather than a failing createBitmap.
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) return null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The background is painted before the view so its see-through parts show the colour;
            // Color.TRANSPARENT (0) leaves the new bitmap's transparent pixels as they are.
            canvas.drawColor(backgroundColor);
            view.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            // A large view at ARGB_8888 takes width times height times 4 bytes (1080 by 5000 is
            // about 21.6 MB), so running out of memory is reported as null instead of ending the
            // app.
            return null;
        }
    }

    /**
     * The view must already be measured and laid out.
     */
    public static Bitmap viewToBitmap(Context context, View view) {
        return captureView(view, Color.TRANSPARENT);
    }

    /**
     * Lays the view out at the given width and its natural height first.
     */
    public static Bitmap viewToBitmap(View view, int width) {
        // An exact width and an unspecified height let the view take all the height its content
        // needs, e.g. a long note laid out at the page width.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Laying out at the origin gives the view the measured size that captureView then reads
        // back through getWidth and getHeight.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return captureView(view, Color.TRANSPARENT);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        // A bitmap drawable hands back its own bitmap, so nothing has to be drawn.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as plain colour drawables, report -1; clamping
        // to 1 keeps createBitmap from rejecting the size and yields a 1 by 1 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The icon of a media type (MediaUtils.iconForType) drawn in a square of the given size.
     */
    public static Bitmap loadIconBitmap(Context context, int size, int mediaType) {
        // size must be positive, since createBitmap rejects zero or negative sizes; when the
        // drawable cannot be found the empty transparent square is still returned.
        Drawable icon = ContextCompat.getDrawable(context, MediaUtils.iconForType(mediaType));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        if (icon != null) {
            icon.setBounds(0, 0, size, size);
            icon.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    /************************** SAVING **************************/

    /**
     * Writes the bitmap as PNG into the storage folder dirFlag (StorageFiles.getStorageDir),
     * replacing a file of the same name, and returns its FileProvider uri, or null on failure.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap, String dirFlag, String fileName) {
        // A null folder ends the save before any file is touched.
        File dir = StorageFiles.getStorageDir(context, dirFlag);
        if (dir == null) return null;
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        boolean saved = false;
        try {
            // FileOutputStream truncates an existing file of the same name, so a second save under
            // one name replaces the first.
            out = new FileOutputStream(file);
            // Quality 100 has no effect on lossless PNG; compress returns false when the bitmap
            // cannot be encoded, which keeps saved false and makes the method return null.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("BitmapUtils", "saveBitmap: " + e.getMessage());
        } finally {
            // The stream is closed even when compress threw, and before the uri is built, so the
            // file is complete by the time anyone reads it through the uri.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("BitmapUtils", "saveBitmap: " + e.getMessage());
                }
            }
        }
        if (!saved) return null;
        // A uri is built only for a written file, and the file must lie in a folder the
        // FileProvider is configured to share.
        return FileProvider.getUriForFile(context, PROVIDER, file);
    }

    /**
     * Writes the bitmap as PNG to a uri the user picked; returns the uri, or null on failure.
     */
    public static Uri saveBitmapToUri(Context context, Bitmap bitmap, Uri uri) {
        boolean saved = false;
        try {
            // openOutputStream can return null for a provider that gives no stream; then nothing
            // is written and saved stays false.
            OutputStream out = context.getContentResolver().openOutputStream(uri);
            if (out != null) {
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
        } catch (IOException | SecurityException e) {
            // SecurityException is caught as well, since a picked uri whose grant has lapsed
            // throws it rather than an IOException.
            Log.e("BitmapUtils", "saveBitmapToUri: " + e.getMessage());
        }
        return saved ? uri : null;
    }

    /**
     * Deletes the copy made for a share once the user is back, unless the settings keep sent
     * copies (keepCopyShots): the file behind the app's own FileProvider or MediaStore uri. A uri
     * that is gone already is left alone.
     */
    public static void importUri(Context context, Uri uri) {
        if (uri == null || AppSettings.keepCopyShots) return;
        try {
            // Any exception from the provider is written to the app's log file instead of being
            // thrown, so coming back from a share never fails on cleanup.
            context.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            StorageFiles.appendLog(context, "bitmapUtils", "importUri: " + uri + "; " + e.getMessage());
        }
    }

    /************************** THUMBNAILS **************************/

    /**
     * Image file thumbnail. The state is done with the bitmap, or none when the file cannot be
     * decoded. See shape for size, cropToFit, keepAspect and square.
     */
    public static ThumbnailState loadThumbnail(Context context, String path, int size,
                                               boolean cropToFit, boolean keepAspect, boolean square) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass decodes only the bounds, without pixels, so outWidth and outHeight
            // give the full size for sampleSize; the second pass then decodes at that reduction.
            // With 4000 by 3000, size 500 and no cropToFit, sampleSize gives 4, the decode yields
            // 1000 by 750, and keepAspect scales it to 666 by 500.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // An unreadable file leaves bounds of -1, so sampleSize returns 1; the second decode
            // then returns null, which toState reports as no thumbnail.
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, size, cropToFit);
            options.inJustDecodeBounds = false;
            bitmap = shape(BitmapFactory.decodeFile(path, options), size, cropToFit, keepAspect, square);
        } catch (OutOfMemoryError e) {
            // Decoding a large image can exhaust the heap; that case is treated like an
            // undecodable file.
            bitmap = null;
        }
        return toState(bitmap);
    }

    /**
     * Image uri thumbnail, read through the content resolver; same rules as the file one.
     */
    public static ThumbnailState loadThumbnail(Context context, Uri uri, int size,
                                               boolean cropToFit, boolean keepAspect, boolean square) {
        Bitmap bitmap = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The uri is opened twice: the bounds pass consumes the stream, and a stream from the
            // resolver cannot be rewound for the pixel pass.
            InputStream in = resolver.openInputStream(uri);
            if (in != null) {
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                options.inSampleSize = sampleSize(options.outWidth, options.outHeight, size, cropToFit);
                options.inJustDecodeBounds = false;
                in = resolver.openInputStream(uri);
                // A provider can return null on the second open even after the first one worked;
                // the bitmap then stays null.
                if (in != null) {
                    bitmap = shape(BitmapFactory.decodeStream(in, null, options), size, cropToFit, keepAspect, square);
                    in.close();
                }
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // IllegalArgumentException comes from uris the resolver does not accept; all three
            // failures are logged with the uri and give an empty state.
            StorageFiles.appendLog(context, "bitmapUtils", "loadThumbnail: " + uri + "; " + e.getMessage());
            bitmap = null;
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }
        return toState(bitmap);
    }

    /**
     * Video uri thumbnail. With mini the provider's small thumbnail is used, otherwise the first
     * frame of the video at full size; square crops it to size by size.
     */
    public static ThumbnailState loadThumbnail(Context context, Uri uri, int size, boolean square, boolean mini) {
        Bitmap bitmap = null;
        try {
            if (mini) {
                // From Q on the resolver's loadThumbnail is used; a size of 0 or less asks it for
                // a 512 by 512 bound.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int side = size > 0 ? size : 512;
                    bitmap = context.getContentResolver().loadThumbnail(uri, new Size(side, side), null);
                } else {
                    // Before Q the MINI_KIND thumbnail is looked up by row id, parsed from the
                    // last path segment, so this branch expects a MediaStore uri ending in an id.
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                            ContentUris.parseId(uri), MediaStore.Video.Thumbnails.MINI_KIND, null);
                }
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);
                    bitmap = retriever.getFrameAtTime();
                } finally {
                    try {
                        // release runs even when setDataSource fails, freeing the retriever;
                        // errors from release itself are ignored.
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Both branches end here: with square a centre crop of size by size, otherwise
            // keepAspect scales the shorter side to size; a size of 0 or less keeps the bitmap as
            // loaded.
            bitmap = shape(bitmap, size, false, true, square);
        } catch (Exception e) {
            // Exception covers failures of the provider and the retriever, such as a missing or
            // unreadable video; OutOfMemoryError is no Exception and needs its own catch below.
            StorageFiles.appendLog(context, "bitmapUtils", "loadVideoThumbnail: " + uri + "; " + e.getMessage());
            bitmap = null;
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }
        return toState(bitmap);
    }

    /**
     * Video file thumbnail, kept in the thumbnail cache until clearCache. A size of 0 or less
     * keeps the frame's own size.
     */
    public static ThumbnailState loadCachedThumbnail(Context context, String path, int size, boolean square) {
        // The key holds size and square, so one video asked for at two sizes or shapes is cached
        // twice, e.g. under "/x/VID.mp4_256_true" and "/x/VID.mp4_512_true".
        String key = path + "_" + size + "_" + square;
        Bitmap bitmap = thumbCache.get(key);
        if (bitmap == null) {
            try {
                // cropToFit is false and keepAspect true, so a thumbnail that is not square keeps
                // its proportions with the shorter side at size.
                bitmap = shape(ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND),
                        size, false, true, square);
            } catch (OutOfMemoryError e) {
                bitmap = null;
            }
            // Failures are not cached, so a video that cannot be read is tried again on every
            // call.
            if (bitmap != null) thumbCache.put(key, bitmap);
        }
        return toState(bitmap);
    }

    /**
     * A null bitmap leaves the state as constructed, which callers read as no thumbnail; only a
     * real bitmap marks it done.
     */
    private static ThumbnailState toState(Bitmap bitmap) {
        ThumbnailState state = new ThumbnailState();
        if (bitmap != null) {
            state.setBitmap(bitmap);
            state.setStateDone();
        }
        return state;
    }

    /**
     * The largest power of two that keeps the image's shorter side (its longer side with
     * cropToFit) at least size; 1 when size is 0 or less or the bounds are unknown.
     */
    private static int sampleSize(int width, int height, int size, boolean cropToFit) {
        int sample = 1;
        if (size <= 0 || width <= 0 || height <= 0) return sample;
        // With cropToFit the longer side is used, so the decode is large enough for shape to scale
        // the longer side down: 4000 by 3000 at size 500 gives 8 and a 500 by 375 decode, which
        // shape then leaves unscaled.
        int side = cropToFit ? Math.max(width, height) : Math.min(width, height);
        // Doubling stops before the chosen side would fall below size, so the decode is never
        // smaller than asked for: with side 3000 and size 500, 1500 and 750 pass but 375 does not,
        // giving 4.
        while (side / (sample * 2) >= size) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * square: the centre square, scaled to size by size. cropToFit: scaled down so that the
     * longer side fits in size. keepAspect: the shorter side scaled to size, keeping the aspect.
     * Otherwise, or with a size of 0 or less, the bitmap is returned as it is.
     */
    private static Bitmap shape(Bitmap source, int size, boolean cropToFit, boolean keepAspect, boolean square) {
        // source may be null after a failed decode; it passes straight through so toState can
        // report it.
        if (source == null || size <= 0) return source;
        int width = source.getWidth();
        int height = source.getHeight();
        if (square) {
            int side = Math.min(width, height);
            // The crop is centred: for 1000 by 750 the side is 750 and the square starts at x 125,
            // y 0.
            Bitmap cropped = Bitmap.createBitmap(source, (width - side) / 2, (height - side) / 2, side, side);
            return Bitmap.createScaledBitmap(cropped, size, size, true);
        } else if (cropToFit) {
            int longer = Math.max(width, height);
            // cropToFit never enlarges: a bitmap already within size is returned unscaled.
            if (longer <= size) return source;
            // Both sides are scaled by size over the longer side, with integer division and at
            // least 1 pixel: 1000 by 750 at size 500 becomes 500 by 375.
            return Bitmap.createScaledBitmap(source, Math.max(1, width * size / longer),
                    Math.max(1, height * size / longer), true);
        } else if (keepAspect) {
            int shorter = Math.min(width, height);
            // Scaling by size over the shorter side can enlarge a small bitmap: 300 by 200 at size
            // 400 becomes 600 by 400.
            return Bitmap.createScaledBitmap(source, Math.max(1, width * size / shorter),
                    Math.max(1, height * size / shorter), true);
        }
        return source;
    }

    /************************** FILES **************************/

    public static boolean checkFile(Context context, String path) {
        // Only a plain file path is checked here; content uris go through checkFileOfType.
        return new File(path).exists();
    }

    /**
     * A media uri is found when the content resolver still opens it.
     */
    public static boolean checkFileOfType(Context context, String uriString, int mediaType) {
        try {
            // Opening and closing the stream is the whole test: any failure, including a malformed
            // uri string or a revoked grant, gives false.
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(uriString));
            if (in == null) return false;
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Photo names are IMG_yyyyMMdd_HHmmss.jpg, video names VID_yyyyMMdd_HHmmss.mp4.
     */
    public static String createMediaFileName(boolean isPhoto) {
        // Locale.US keeps the digits ASCII whatever the device language; two names made within the
        // same second are equal.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return isPhoto ? "IMG_" + stamp + ".jpg" : "VID_" + stamp + ".mp4";
    }

    /**
     * A new file in the photos folder for the camera to write: its FileProvider "uri" and its
     * "path".
     */
    public static Bundle createPhotoTarget(Context context) {
        return createTarget(context, true);
    }

    public static Bundle createVideoTarget(Context context) {
        return createTarget(context, false);
    }

    private static Bundle createTarget(Context context, boolean isPhoto) {
        // Folder type 0 holds photos and 1 videos, the same values addImageToGallery and
        // addVideoToGallery pass as media types. The file is not created here; the camera writes
        // it through the uri.
        File file = new File(StorageFiles.getTypedDir(context, isPhoto ? 0 : 1), createMediaFileName(isPhoto));
        Bundle bundle = new Bundle();
        // The camera gets the uri, since it cannot write to the path; the path is kept for reading
        // the result back once the camera returns.
        bundle.putParcelable("uri", FileProvider.getUriForFile(context, PROVIDER, file));
        bundle.putString("path", file.getPath());
        return bundle;
    }

    /**
     * The provider's display name of the uri, given the extension of its MIME type when it has
     * none; a dated name when the provider has no name.
     */
    public static String resolveFileName(ContentResolver resolver, Uri uri, String mimeType) {
        String fileName = null;
        Cursor cursor = null;
        try {
            // Only the display name column is requested, so column 0 is that name.
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        // A failed or empty query, or an exception from the provider, all fall through to the
        // dated name.
        if (fileName == null || fileName.isEmpty()) {
            // The fallback name has no dot, so the MIME extension is always added to it when one
            // is known.
            fileName = "media_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // A name that already has a dot keeps it: "photo.jpeg" stays as it is, while "photo" with
        // image/png becomes "photo.png".
        if (extension != null && !fileName.contains(".")) {
            fileName += "." + extension;
        }
        return fileName;
    }

    /************************** GALLERY **************************/

    public static void addImageToGallery(Context context, String path) {
        addMediaToGallery(context, path, 0);
    }

    public static void addVideoToGallery(Context context, String path) {
        addMediaToGallery(context, path, 1);
    }

    /**
     * Adds an image or video (a file path or a content uri) to the MediaStore. A MediaStore uri is
     * in the gallery already. From Q on the content is copied into Pictures or Movies under the
     * app's name; before Q the row points at the file, and a content uri is first copied into the
     * app's storage.
     */
    public static void addMediaToGallery(Context context, String source, int mediaType) {
        // Rows already in the MediaStore are left alone, so a picked gallery item is never added
        // twice.
        if (MediaUtils.isMediaUri(source)) return;
        ContentResolver resolver = context.getContentResolver();
        boolean isContent = MediaUtils.isContentUri(source);
        boolean isVideo = MediaUtils.isVideoType(mediaType);
        String fileName = isContent ? MediaUtils.queryFileName(context, Uri.parse(source)) : new File(source).getName();
        // For a file the MIME type comes from its name's extension; when neither source yields
        // one, the media type picks video/mp4 or image/jpeg.
        String mimeType = isContent ? resolver.getType(Uri.parse(source))
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        if (mimeType == null) mimeType = isVideo ? "video/mp4" : "image/jpeg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // DATE_ADDED counts seconds, hence the division.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = isContent ? resolver.openInputStream(Uri.parse(source)) : new FileInputStream(source);
            if (in == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
                        + File.separator + context.getString(R.string.app_name));
                // IS_PENDING 1 hides the new row from other apps while its bytes are written; it
                // is cleared below once the copy ends.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // A null uri means the provider refused the row; nothing has been written, and
                // finally still closes the input.
                Uri galleryUri = resolver.insert(MediaUtils.contentUriForType(mediaType, false), values);
                if (galleryUri == null) return;
                out = resolver.openOutputStream(galleryUri);
                if (out != null) {
                    // Bytes are copied in 1024-byte chunks until read returns -1 at the end of the
                    // stream.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the row to the gallery.
                resolver.update(galleryUri, done, null, null);
            } else {
                String path = source;
                if (isContent) {
                    // The input stream is handed to saveStream, and in is set to null so finally
                    // does not close it as well; a null path means the copy failed and no row is
                    // added.
                    path = StorageFiles.saveStream(context, mediaType, in, fileName);
                    in = null;
                    if (path == null) return;
                }
                // Before Q the row only points at the file through DATA, so the gallery entry
                // depends on the file staying where it is.
                values.put(MediaStore.MediaColumns.DATA, path);
                resolver.insert(MediaUtils.contentUriForType(mediaType, false), values);
            }
        } catch (Exception e) {
            // Every failure is logged with the source and swallowed; the caller gets no result
            // either way.
            StorageFiles.appendLog(context, "bitmapUtils", "addMediaToGallery: " + source + "; " + e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /************************** OPENING **************************/

    /**
     * A memory's image is shown in the app's own full-screen screen.
     */
    public static void openImage(Context context, String path) {
        Intent intent = new Intent(context, FullscreenImageActivity.class);
        // The path travels as the "imgPath" extra; no outside viewer app is involved.
        intent.putExtra("imgPath", path);
        context.startActivity(intent);
    }

    public static void openVideo(Context context, String path) {
        openPath(context, path, "video/*");
    }

    public static void openAudio(Context context, String path) {
        openPath(context, path, "audio/*");
    }

    public static void openFile(Context context, String path) {
        openPath(context, path, "*/*");
    }

    public static void openFileUri(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        viewUri(context, uri, mimeType != null ? mimeType : "*/*", uri.toString());
    }

    /**
     * A content uri is opened as it is, a file through the app's FileProvider; the MIME type
     * comes from the resolver or the file extension, else the fallback.
     */
    private static void openPath(Context context, String path, String fallbackMime) {
        Uri uri;
        String mimeType;
        // Content uris are used as they are; a plain path is wrapped in a FileProvider uri, since
        // file uris cannot be handed to other apps from Android N on.
        if (MediaUtils.isContentUri(path)) {
            uri = Uri.parse(path);
            mimeType = context.getContentResolver().getType(uri);
        } else {
            uri = FileProvider.getUriForFile(context, PROVIDER, new File(path));
            // getFileExtensionFromUrl reads the extension from the path text: "/x/clip.mp4" gives
            // "mp4" and so video/mp4.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        }
        viewUri(context, uri, mimeType != null ? mimeType : fallbackMime, path);
    }

    /**
     * Without a matching app the toast names the path, as NoteMediaLoader.openMedia does.
     */
    private static void viewUri(Context context, Uri uri, String mimeType, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // The read grant lets the chosen app open the FileProvider or content uri, which it could
        // not read otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checking for a handler first avoids the ActivityNotFoundException that startActivity
        // throws when no app takes the type.
        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            Toast.makeText(context, context.getString(R.string.no_app_for_intent, path), Toast.LENGTH_LONG).show();
        } else {
            context.startActivity(intent);
        }
    }

    /************************** MOSAICS **************************/

    /**
     * Fills the frame with one ImageView per image, tagged img0, img1, ..., in rows that follow
     * the style (see getMosaicRows). Each image keeps the size it is loaded at. Returns null, and
     * leaves the frame alone, when the style is no mosaic.
     */
    public static FrameLayout buildMosaicLayout(Context context, FrameLayout layout, int count, String style) {
        // Rows are computed before the frame is touched, so an unsupported style or a count under
        // two leaves its old children in place.
        int[] rows = getMosaicRows(count, style);
        if (layout == null || rows == null) return null;
        // Earlier mosaics are removed so the tags img0, img1 and on stay unique within the frame.
        layout.removeAllViews();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        int index = 0;
        for (int rowSize : rows) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < rowSize; i++) {
                ImageView image = new ImageView(context);
                // Tags are numbered across rows in reading order: with rows of 2 and 3, the second
                // row holds img2, img3 and img4.
                image.setTag("img" + index++);
                // adjustViewBounds lets each image's height follow its bitmap's aspect ratio when
                // its width is limited.
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Wrap-content sizes keep every image at its loaded size; rows and the column add
                // no weights or stretching.
                row.addView(image, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            column.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        layout.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * Height of the mosaic placeholders before any picture is loaded: the even rows of the
     * default style, each image a square sharing its row's width. 5 images at width 600 make
     * rows of 2 and 3: 300 + 200 = 500.
     */
    public static int getMosaicHeight(int width, int count) {
        if (count <= 0) return 0;
        int height = 0;
        for (int rowSize : evenRows(count)) {
            // Integer division per row: 7 images at width 600 make rows of 2, 2 and 3, and 300 +
            // 300 + 200 = 800.
            height += width / rowSize;
        }
        return height;
    }

    /**
     * The images per row of a mosaic style. The style's first letter counts from
     * AppSettings.styleKeyBaseChar: the base letter ("a") is no mosaic; the next ("b") is the
     * even split (evenRows); each further letter takes the next other way to split the images
     * into rows of one to three, larger first rows first, wrapping around. Null for no mosaic,
     * fewer than two images, or an empty style.
     */
    static int[] getMosaicRows(int count, String style) {
        // A single image gets no mosaic, and an empty style has no first letter to read.
        if (count < 2 || style == null || style.isEmpty()) return null;
        // The offset of the first letter picks the split; the base letter gives 0 and letters
        // before it give a negative index, both read as no mosaic.
        int index = style.charAt(0) - AppSettings.styleKeyBaseChar;
        if (index <= 0) return null;
        int[] even = evenRows(count);
        List<int[]> splits = new ArrayList<>();
        splits.add(even);
        List<int[]> all = new ArrayList<>();
        // Collects every ordered split of count into rows of 1 to 3, larger first rows first. For
        // 4 images: 3+1, 2+2, 2+1+1, 1+3, 1+2+1, 1+1+2, 1+1+1+1.
        addRowSplits(count, new int[0], all);
        for (int[] split : all) {
            // The even split, already at the front, is skipped in its own place, so for 4 images
            // the list becomes 2+2, 3+1, 2+1+1, 1+3, 1+2+1, 1+1+2, 1+1+1+1.
            if (!Arrays.equals(split, even)) splits.add(split);
        }
        // Index 1 gives the even split and each next index the next entry; past the end it wraps,
        // so with those 7 splits index 2 gives 3+1 and index 8 gives 2+2 again.
        return splits.get((index - 1) % splits.size());
    }

    /**
     * The fewest rows of at most three images, as even as possible, later rows taking the extra
     * images: 4 gives 2+2, 5 gives 2+3, 7 gives 2+2+3.
     */
    private static int[] evenRows(int count) {
        // count must be at least 1, since 0 would divide by zero below. rowCount is count divided
        // by 3 rounded up (5 gives 2); base is the smaller row size and extra the number of rows
        // one image longer, which are the last rows.
        int rowCount = (count + 2) / 3;
        int[] rows = new int[rowCount];
        int base = count / rowCount;
        int extra = count % rowCount;
        for (int i = 0; i < rowCount; i++) {
            rows[i] = base + (i >= rowCount - extra ? 1 : 0);
        }
        return rows;
    }

    /**
     * Builds the splits depth first, trying the largest row size first at each step, which gives
     * the order used by getMosaicRows. Their number grows quickly: 7 for 4 images, 13 for 5.
     */
    private static void addRowSplits(int remaining, int[] prefix, List<int[]> out) {
        if (remaining == 0) {
            out.add(prefix);
            return;
        }
        for (int rowSize = Math.min(3, remaining); rowSize >= 1; rowSize--) {
            // Each branch gets its own copy of the prefix, so arrays already added to out are
            // never changed by later branches.
            int[] next = Arrays.copyOf(prefix, prefix.length + 1);
            next[prefix.length] = rowSize;
            addRowSplits(remaining - rowSize, next, out);
        }
    }
}
