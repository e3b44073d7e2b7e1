/*
 * Loads a note's media preview off the UI thread and binds it into a row layout, and provides
 * static helpers to open media and to load thumbnails synchronously. doInBackground picks a branch
 * by the mode number and the AppSettings entitlement flags, and fills a ThumbnailState together
 * with the bitmap and imageLoaded fields. onPostExecute then reads those flags in a fixed order to
 * choose an icon, a Glide load or the decoded bitmap, and wires click and long-click handlers that
 * call openMedia. Both phases hold the activity and layout only weakly and do nothing once either
 * is gone or the activity is finishing. MediaRowLoader does similar work for a mosaic of several
 * items, scaling each one from stored mosaic factors.
 */
package com.belrafen.jarofawesome.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belrafen.jarofawesome.ActivityAddAwe;
import com.belrafen.jarofawesome.ActivityAweList;
import com.belrafen.jarofawesome.NotesDatabase;
import com.belrafen.jarofawesome.R;
import com.belrafen.jarofawesome.ThemedActivity;
import com.belrafen.jarofawesome.media.ThumbnailState;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class NoteMediaLoader extends AsyncTask<Void, Void, ThumbnailState> {

    /**
     * Weak references let the activity and layout be collected if the task outlives them. Each
     * phase re-reads them and stops when either is null.
     */
    private final WeakReference<ThemedActivity> activityRef;
    private final WeakReference<ConstraintLayout> layoutRef;
    /**
     * Not final because mode 10 may rewrite it to an images media URI, and later Glide loads and
     * the click handler then use the rewritten value.
     */
    private String path;
    /**
     * A null title is stored as an empty string, so the isEmpty checks later never meet null.
     */
    private String title;
    private final int size;
    private final int mode;
    private boolean previewEnabled;
    /**
     * Set only by branches that decode a thumbnail; it stays null in the others, and
     * onPostExecute's last branch shows it.
     */
    private Bitmap bitmap;
    /**
     * Written in the background phase, narrowed in onPostExecute, and read by the click handler at
     * click time rather than copied.
     */
    private boolean imageLoaded=false;

    public NoteMediaLoader(ThemedActivity context, ConstraintLayout layout, String path,
                           int mode, String title, int size, boolean previewEnabled) {
        this.activityRef = new WeakReference<>(context);
        this.layoutRef = new WeakReference<>(layout);
        this.path = path;
        this.mode = mode;
        if (title == null)
            this.title = "";
        else
            this.title = title;
        this.size = size;
        this.previewEnabled = previewEnabled;
    }

    @Override
    protected ThumbnailState doInBackground(Void... params) {
        ThumbnailState loadState = new ThumbnailState();
        ThemedActivity context = activityRef.get();
        // If the activity is gone or finishing, the layout is gone, or path is null, nothing is
        // loaded and the empty ThumbnailState created above is returned.
        if(context != null && !context.isFinishing() && layoutRef.get()!=null && path != null) {
            // bigImages is passed as the last loadThumbnail flag for modes 0 and 10; mode 11
            // replaces it with the opposite value.
            boolean minimumSize = AppSettings.bigImages;
            if (mode == 0) {
                if (previewEnabled) {
                    // With advanced options unlocked, a .gif path is not decoded here. It is
                    // marked as a placeholder and counts as done only if the file exists, so
                    // onPostExecute's placeholder branch loads it with Glide. A missing file
                    // leaves it a placeholder that is not done.
                    if (AppSettings.unlockedAdvancedOptions && path.endsWith(".gif")) {
                        loadState = new ThumbnailState();
                        loadState.markPlaceholder();
                        File gifFile = new File(path);
                        if(gifFile.exists()) {
                            loadState.setStateDone();
                            imageLoaded = true;
                        }
                    } else {
                        loadState = BitmapUtils.loadThumbnail(context, path, size, false, true, minimumSize);
                        bitmap = loadState.getBitmap();
                        imageLoaded = loadState.isStateDone();
                    }
                } else {
                    // With previews off nothing is decoded and the state is only marked finished.
                    // onPostExecute later reads that through isFinished as the valid flag it
                    // passes to openMedia.
                    loadState.markFinished();
                }
            } else if (mode == 1) {
                if (previewEnabled) {
                    if (AppSettings.mmediaEntitled) {
                        // The cached thumbnail is tried only when mmediaEntitled is set; otherwise
                        // bitmap stays null and the fallback below runs.
                        loadState = BitmapUtils.loadCachedThumbnail(context, path, -1, !AppSettings.bigImages);
                        bitmap = loadState.getBitmap();
                    }
                    // This also covers the unentitled case, because bitmap is then still null.
                    if (bitmap == null) {
                        imageLoaded=false;
                        //no thumbnail found, mark the state as a cached placeholder
                        loadState.setState(2);
                        loadState.markCached();
                    } else
                        imageLoaded=true;
                } else {
                    loadState.markFinished();
                }
            } else if (mode == 2 || mode == 4) {
                if (previewEnabled) {
                    // Mode 2 needs mmediaEntitled and mode 4 needs mediaFilesEntitled, and in both
                    // cases the file must exist on disk. For example, mode 4 with the flag set but
                    // no file gives false.
                    imageLoaded = ((AppSettings.mmediaEntitled && mode == 2) || (AppSettings.mediaFilesEntitled && mode == 4))
                            && new File(path).exists();
                    loadState = new ThumbnailState(imageLoaded, mode == 2);
                } else {
                    loadState.markFinished();
                }
            } else if (mode == 3) {
                // Mode 3 decodes nothing here, and its result depends only on
                // unlockedAdvancedOptions. onPostExecute tests isCancelled before any other flag.
                loadState.cancel();
                if (AppSettings.unlockedAdvancedOptions) {
                    loadState.setStateDone();
                    imageLoaded = true;
                } else
                    loadState.setStateNone();
            } else if (mode == 5) {
                // Like mode 3, but gated by mediaFilesEntitled and marked through clearAll instead
                // of cancel.
                loadState.clearAll();
                if (AppSettings.mediaFilesEntitled) {
                    loadState.setStateDone();
                    imageLoaded = true;
                } else
                    loadState.setStateNone();
            } else if (mode == 10) {
                boolean checkMimeType=true;
                boolean imageTree=true;
                // External file URIs are converted to the images media form and skip the MIME
                // check. The path field is overwritten, so every later step uses the new value.
                if(MediaUtils.isExternalFileUri(path)) {
                    checkMimeType=false;
                    path = MediaUtils.toImagesMediaUri(path);
                }
                Uri uriPath = Uri.parse(path);
                if(checkMimeType && AppSettings.unlockedAdvancedOptions) {
                    // The content type is queried only when advanced options are unlocked; a null
                    // type, or one that does not contain "gif", keeps the decode path.
                    String type = context.getContentResolver().getType(uriPath);
                    imageTree = type==null || !type.contains("gif");
                }
                if(imageTree) {
                    // The decode here uses the application context, unlike the other branches.
                    loadState = BitmapUtils.loadThumbnail(context.getApplicationContext(), uriPath, size, false, true, minimumSize);
                    bitmap = loadState.getBitmap();
                    imageLoaded = loadState.isStateDone();
                } else {
                    // GIF content is not decoded here. It is marked hidden and done, so
                    // onPostExecute's hidden branch loads the URI with Glide.
                    loadState = new ThumbnailState();
                    loadState.markHidden();
                    loadState.setStateDone();
                    imageLoaded = true;
                }
            } else if (mode == 11) {
                if (AppSettings.mmediaEntitled) {
                    int s=size;
                    // Mode 11 inverts the bigImages setting. When big images are off, the target
                    // shrinks to three quarters: size 400 becomes 1200 and then 300, and
                    // multiplying before dividing keeps integer precision.
                    minimumSize=!AppSettings.bigImages;
                    if(minimumSize) {
                        s *= 3;
                        s /= 4;
                    }
                    loadState = BitmapUtils.loadThumbnail(context, Uri.parse(path), s, !minimumSize, minimumSize);
                    bitmap = loadState.getBitmap();
                    imageLoaded = loadState.isStateDone();
                } else {
                    loadState.markCached();
                    loadState.setStateNone();
                }
            } else if(MediaUtils.isMediaType(mode)) {
                loadState = new ThumbnailState(mode);
                imageLoaded = (AppSettings.mmediaEntitled && MediaUtils.isAudioType(mode)) || (AppSettings.mediaFilesEntitled && MediaUtils.isFileType(mode));
                if(imageLoaded)
                    loadState.setStateDone();
                else
                    loadState.setStateNone();
            }
        }
        return loadState;
    }

    @Override
    protected void onPostExecute(ThumbnailState loadState) {
        super.onPostExecute(loadState);
        ThemedActivity context = activityRef.get();
        // A positive size is also required, because size feeds setMinimumWidth and the Glide
        // overrides.
        if(context != null && !context.isFinishing() && layoutRef.get()!=null && size>0) {
            ImageView mediaPic = layoutRef.get().findViewById(R.id.note_pic);
            TextView mediaTitle = null;
            // Branch order matters because a state can carry several flags. The order is
            // cancelled, then loaded/failed/cleared, hidden, placeholder, none, and finally the
            // decoded bitmap.
            if (loadState.isCancelled()) {
                // A cancelled state of none shows only the cloud no-image drawable; otherwise
                // Glide loads path itself behind the online placeholder.
                if(loadState.isStateNone()) {
                    // With bigImages the view gets size as its minimum width and height, and Glide
                    // crops to a size×size square. Otherwise only override(s) is applied, with no
                    // crop. The same pattern repeats in the branches below.
                    if (AppSettings.bigImages) {
                        mediaPic.setMinimumWidth(size);
                        mediaPic.setMinimumHeight(size);
                        Glide.with(context)
                                .load(R.drawable.ic_noimg_cloud_sqr)
                                .thumbnail(0.1f)
                                .centerCrop()
                                .override(size,size)
                                .error(R.drawable.ic_noimg_cloud_sqr)
                                .into(mediaPic);
                    }else {
                        int s=size;
                        Glide.with(context)
                                .load(R.drawable.ic_noimg_cloud)
                                .thumbnail(0.1f)
                                .override(s)
                                .error(R.drawable.ic_noimg_cloud)
                                .into(mediaPic);
                    }

                } else {
                    if (AppSettings.bigImages) {
                        mediaPic.setMinimumWidth(size);
                        mediaPic.setMinimumHeight(size);
                        Glide.with(context)
                                .load(path)
                                .thumbnail(0.1f)
                                .centerCrop()
                                .override(size,size)
                                .placeholder(R.drawable.ic_media_online_pic)
                                .error(R.drawable.ic_noimg_cloud_sqr)
                                .into(mediaPic);
                    }else {
                        int s=size;
                        Glide.with(context)
                                .load(path)
                                .thumbnail(0.1f)
                                .override(s)
                                .placeholder(R.drawable.ic_media_online_pic)
                                .error(R.drawable.ic_noimg_cloud)
                                .into(mediaPic);
                    }

                }
            } else if (loadState.isLoaded() || loadState.isFailed() || loadState.isCleared()) {
                // The loaded, cleared and failed flags select the audio, online-file and
                // generic-file icons. The accent tint is applied when the state is none or
                // previews are off.
                if (loadState.isLoaded()) {
                    //audio
                    mediaPic.setImageResource(R.drawable.ic_audio);
                    if(loadState.isStateNone() || !previewEnabled)
                        mediaPic.setColorFilter(AppSettings.accentColor);
                } else if (loadState.isCleared()) {
                    //online file
                    mediaPic.setImageResource(R.drawable.ic_media_online_file);
                    if(loadState.isStateNone())
                        mediaPic.setImageResource(R.drawable.ic_noimg_cloud_sqr);
                } else {
                    //other file
                    mediaPic.setImageResource(R.drawable.ic_media_file);
                    if(loadState.isStateNone() || !previewEnabled) {
                        mediaPic.setImageResource(R.drawable.ic_file);
                        mediaPic.setColorFilter(AppSettings.accentColor);
                    }
                }
                // Only these icon branches set mediaTitle, so the title view's listeners below are
                // attached only for them.
                mediaTitle = layoutRef.get().findViewById(R.id.media_title);
                if (mediaTitle != null) {
                    // A non-empty title gives its last segment. Otherwise an expired media or
                    // downloads URI gets its name from the content resolver, and anything else
                    // takes its name from path.
                    mediaTitle.setText(!title.isEmpty() ? MediaUtils.getLastSegment(title) :
                            (loadState.isExpired() && MediaUtils.isMediaOrDownloadsUri(path)) ? MediaUtils.queryFileName(context, Uri.parse(path)) : MediaUtils.getFileName(path));
                    mediaTitle.setVisibility(View.VISIBLE);
                }

            } else if (loadState.isHidden() && AppSettings.unlockedAdvancedOptions) {
                if (AppSettings.bigImages) {
                    mediaPic.setMinimumWidth(size);
                    mediaPic.setMinimumHeight(size);
                    Glide.with(context)
                            .load(Uri.parse(path))
                            .thumbnail(0.1f)
                            .centerCrop()
                            .override(size,size)
                            .placeholder(R.drawable.ic_media_online_pic)
                            .error(R.drawable.ic_noimg_sqr)
                            .into(mediaPic);
                }else {
                    int s=size;
                    // In the non-big hidden and placeholder branches, AppSettings.maxResults is
                    // the minimum view size rather than size.
                    mediaPic.setMinimumWidth(AppSettings.maxResults);
                    mediaPic.setMinimumHeight(AppSettings.maxResults);
                    Glide.with(context)
                            .load(Uri.parse(path))
                            .thumbnail(0.1f)
                            .override(s)
                            .error(R.drawable.ic_noimg)
                            .into(mediaPic);
                }

            } else if (loadState.isPlaceholder() && loadState.isStateDone() && AppSettings.unlockedAdvancedOptions) {
                if (AppSettings.bigImages) {
                    mediaPic.setMinimumWidth(size);
                    mediaPic.setMinimumHeight(size);
                    Glide.with(context)
                            .load(path)
                            .thumbnail(0.1f)
                            .centerCrop()
                            .override(size,size)
                            .placeholder(R.drawable.ic_media_online_pic)
                            .error(R.drawable.ic_noimg_cloud_sqr)
                            .into(mediaPic);
                }else {
                    int s=size;
                    mediaPic.setMinimumWidth(AppSettings.maxResults);
                    mediaPic.setMinimumHeight(AppSettings.maxResults);
                    Glide.with(context)
                            .load(path)
                            .thumbnail(0.1f)
                            .override(s)
                            .error(R.drawable.ic_noimg)
                            .into(mediaPic);
                }


            } else if (loadState.isStateNone()) {
                //no preview available
                if (loadState.isCached()) {
                    // A cached state gets a different no-preview drawable from the others.
                    mediaPic.setImageResource(R.drawable.ic_novid);
                } else {
                    mediaPic.setImageResource(R.drawable.ic_noimg);
                }

            } else {
                // The final fallback shows the decoded bitmap. A cached state that is done also
                // reveals the play overlay view, if the layout has one.
                mediaPic.setImageBitmap(bitmap);
                if(loadState.isCached() && loadState.isStateDone() && layoutRef.get() != null) {
                    View videoImg = layoutRef.get().findViewById(R.id.note_pic_videoplay);
                    if (videoImg != null) {
                        videoImg.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Both the picture and the layout are made visible whichever branch ran.
            mediaPic.setVisibility(View.VISIBLE);
            layoutRef.get().setVisibility(View.VISIBLE);
            // These flags are copied into finals for the listener. External means the state was
            // cancelled or cleared, which makes openMedia hand the path to an ACTION_VIEW intent.
            final boolean external = loadState.isCancelled() || loadState.isCleared();
            final boolean valid = loadState.isFinished();
            final boolean expired = loadState.isExpired();
            // A state of none leaves nothing to open, even when the background phase set
            // imageLoaded.
            imageLoaded = imageLoaded && !loadState.isStateNone();
            final ThemedActivity activity=context;
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In ActivityAddAwe the keyboard is hidden and the form reset before the media
                    // opens.
                    if(activity instanceof ActivityAddAwe)
                        ((ActivityAddAwe) activity).hideKeyboardAndReset();
                    openMedia(activity, path, mode, title, external, expired, imageLoaded, valid);
                }
            };
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                    // A long press shows the full title centred. The press is consumed even when
                    // there is no title.
                    if (title != null && !title.isEmpty()) {
                        Toast nameToast = Toast.makeText(activity, title, Toast.LENGTH_LONG);
                        nameToast.setGravity(Gravity.CENTER, 0, 0);
                        nameToast.show();
                    }
                    return true;
                }
            };
            // The same listeners are attached to the whole layout and, when it was set, to the
            // title view.
            layoutRef.get().setOnClickListener(onClickListener);
            layoutRef.get().setOnLongClickListener(longClickListener);

            if(mediaTitle!=null) {
                mediaTitle.setOnClickListener(onClickListener);
                mediaTitle.setOnLongClickListener(longClickListener);
            }
        }
    }

    /**
     * Opens media in one of three ways. An external loaded item goes to any app that handles
     * ACTION_VIEW for the parsed URI, and a toast names the path if none resolves. A local loaded
     * item goes to the BitmapUtils opener for its type, and anything not loaded shows a toast.
     */
    public static void openMedia(ThemedActivity context, String currMediaPath, int modeCopy, String titleCopy,
                                 boolean isExternal, boolean isExpired, boolean imageLoadedCopy, boolean isValid) {
        if (imageLoadedCopy && isExternal) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(currMediaPath);
            intent.setData(uri);
            if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                String pkgName = currMediaPath;
                Toast.makeText(context, context.getString(R.string.no_app_for_intent, pkgName), Toast.LENGTH_LONG).show();
            } else
                context.startActivity(intent);
        } else if (imageLoadedCopy) {
            // The type checks run in the order image, video, audio, file; a mode that matches none
            // of them opens nothing.
            if (MediaUtils.isImageType(modeCopy))
                BitmapUtils.openImage(context, currMediaPath);
            else if (MediaUtils.isVideoType(modeCopy))
                BitmapUtils.openVideo(context, currMediaPath);
            else if (MediaUtils.isAudioType(modeCopy))
                BitmapUtils.openAudio(context, currMediaPath);
            else if (MediaUtils.isFileType(modeCopy)) {
                // Expired file entries are opened through their URI, and the others by path.
                if(isExpired)
                    BitmapUtils.openFileUri(context, Uri.parse(currMediaPath));
                else
                    BitmapUtils.openFile(context, currMediaPath);
            }
        } else {
            String filePath = currMediaPath;
            int resId = R.string.file_not_found;
            // When valid, the permissions message is shown with an empty argument; otherwise the
            // file-not-found message names the path.
            if(isValid) {
                filePath="";
                resId=R.string.permits_msg_show;
            } else if(!isExternal) {
                if (!titleCopy.isEmpty() && !currMediaPath.contains(titleCopy)) {
                    filePath = titleCopy + "\n" + currMediaPath;
                } else if (isExpired && MediaUtils.isMediaOrDownloadsUri(filePath)) {
                    String fileName = MediaUtils.queryFileName(context, Uri.parse(filePath));
                    if (fileName != null && !currMediaPath.contains(fileName))
                        filePath = fileName + "\n" + currMediaPath;
                }
            }
            Toast.makeText(context, context.getString(resId, filePath), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared static result; loadMedia is synchronized so two calls running at the same time do
     * not overwrite each other's result.
     */
    private static ThumbnailState sharedResult;

    /**
     * Builds a thumbnail synchronously on the calling thread, stores it in sharedResult and
     * returns it. Modes 0 and 10 decode from a path or a URI, and mode 3 reuses or downloads a
     * cached copy. Any other mode returns a fresh state marked by the MediaUtils type checks.
     */
    public static synchronized ThumbnailState loadMedia(final Activity activity, String path, int mediaType, String aweTitle, int minSize, final boolean fullBorders) {
        if(mediaType==0) {
            sharedResult = BitmapUtils.loadThumbnail(activity, path, minSize, false, true, fullBorders);
        } else if(mediaType==10) {
            sharedResult = BitmapUtils.loadThumbnail(activity, Uri.parse(path), minSize , false, true, fullBorders);
        } else if(mediaType==3) {
            String simpleName = aweTitle.contains("/") ? aweTitle.substring(aweTitle.lastIndexOf("/")+1) : aweTitle;
            // The cache name includes the size, so each size is stored separately; title
            // "a/b/c.jpg" with minSize 200 gives "dwld_200_c.jpg".
            final String fileName = "dwld_"+minSize+"_"+ simpleName;
            File intFile = new File(StorageFiles.getMediaDir(activity), fileName);
            if(intFile.exists()) {
                sharedResult = BitmapUtils.loadThumbnail(activity, intFile.getPath(), minSize, false, true, fullBorders);
            } else {
                final AtomicReference<ThumbnailState> downloaded = new AtomicReference<>(new ThumbnailState());
                // done means finished: false while the download runs, set true by either
                // callback or by the timeout.
                final AtomicBoolean done = new AtomicBoolean(false);
                //download the file and keep a copy in the media dir
                Glide.with(activity).download((Object) path).listener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        // On failure the empty state created for this call is kept.
                        done.set(true); //failed
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        if (activity != null && !activity.isFinishing()) {
                            File intFile = new File(StorageFiles.getMediaDir(activity), fileName);
                            // The downloaded file is copied into the media dir under the cache
                            // name, so the next call finds intFile. If the copy fails, the
                            // thumbnail is decoded straight from Glide's file. If the activity is
                            // finishing, nothing is set and the empty state remains.
                            boolean result = StorageFiles.copyFile(resource, intFile);
                            if (result) {
                                downloaded.set(BitmapUtils.loadThumbnail(activity, intFile.getPath(), minSize, false, true, fullBorders));
                            } else {
                                downloaded.set(BitmapUtils.loadThumbnail(activity, resource.getPath(), minSize, false, true, fullBorders));
                            }

                        }
                        done.set(true);
                        return false;
                    }
                }).submit();
                int waitTime=0;
                // Polls every 250 ms until a callback or the timeout sets done. waitTime must
                // exceed 10000, so the timeout fires after 41 sleeps, about 10.25 s, and an empty
                // state then replaces any result.
                while(!done.get()) {
                    try {
                        if(waitTime>10000) {
                            //timed out
                            downloaded.set(new ThumbnailState());
                            done.set(true);
                        } else {
                            Thread.sleep(250);
                            waitTime = waitTime + 250;
                        }
                    } catch (InterruptedException unexpected) {
                        unexpected.printStackTrace();
                        // An interrupt replaces the result with an empty state.
                        downloaded.set(new ThumbnailState()); //failed
                    }
                }
                sharedResult = downloaded.get();
            }
        } else {
            // Modes other than 0, 10 and 3 decode nothing: video is marked cached, audio loaded,
            // online cleared and anything else failed.
            sharedResult = new ThumbnailState();
            if(MediaUtils.isVideoType(mediaType)) {
                sharedResult.markCached();
            }
            else if(MediaUtils.isAudioType(mediaType)) {
                sharedResult.markLoaded();
            }
            else if(MediaUtils.isOnlineType(mediaType)) {
                sharedResult.clearAll();
            }
            else {
                sharedResult.markFailed();
            }
        }
        return sharedResult;
    }

    /**
     * Loads a mosaic of media items into a FrameLayout. The background step fetches per-item scale
     * factors, and onPostExecute builds the mosaic and starts one ImageLoadTask per tagged child.
     * paths, types and extras are parallel lists indexed by item.
     */
    public static class MediaRowLoader extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ThemedActivity> activityRef;
        final WeakReference<FrameLayout> layoutRef;
        List<String> paths;
        List<Integer> types;
        List<String> extras;
        String sourceKey;
        int maxSize;
        int count;
        boolean hasSelection = false;
        int selection;
        List<Float> scales;

        public MediaRowLoader(ThemedActivity context, FrameLayout layout, List<String> paths,
                              List<Integer> types, List<String> extras, String sourceKey, int maxSize) {
            this.activityRef = new WeakReference<>(context);
            this.layoutRef = new WeakReference<>(layout);
            this.paths = paths;
            this.types=types;
            this.extras=extras;
            this.sourceKey = sourceKey;
            this.maxSize = maxSize;
            // count comes from paths, so types and extras may be shorter: a missing type defaults
            // to 0 and a missing extra gives no caption.
            count=paths.size();
        }

        /**
         * Call this before execute. Once set, loading runs only if ActivityAweList reports that
         * position as visible, and each child task receives the position.
         */
        public void setSelection(int selection) {
            hasSelection = true;
            this.selection = selection;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ThemedActivity context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                // Factors are looked up by item count and sourceKey. An empty result triggers one
                // reload, and if that is still empty every item falls back to 0.2.
                scales = NotesDatabase.getInstance(context).getMosaicFactors(count, sourceKey);

                if (scales.isEmpty()) {
                    //no mosaic factors yet, reload them
                    NotesDatabase.getInstance(context).reloadMosaics(context, false);
                    scales = NotesDatabase.getInstance(context).getMosaicFactors(count, sourceKey);
                    if (scales.isEmpty()) {
                        scales = new ArrayList<>();
                        //still not loaded, use a default value for all
                        for (int i = 0; i < count; i++) {
                            scales.add(0.2f);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            ThemedActivity context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                FrameLayout layout = layoutRef.get();
                layout = BitmapUtils.buildMosaicLayout(context, layout, count, sourceKey);
                boolean allowLoading = true;
                // The position check assumes the activity is ActivityAweList; a false result stops
                // all loading.
                if(hasSelection) {
                    allowLoading = ((ActivityAweList) context).isPositionVisible(selection);
                }
                if (layout != null && allowLoading) {
                    for (int i = 0; i < count; i++) {
                        ImageView child = layout.findViewWithTag("img" + i);
                        if (child != null) {
                            ImageLoadTask loader = new ImageLoadTask();
                            // Clearing the tag means a later findViewWithTag for "img"+i no longer
                            // finds this view.
                            child.setTag(null);
                            // Each child's size scales maxSize by its factor, so 600 × 0.2 gives
                            // 120.
                            int mSize = Math.round(maxSize * scales.get(i));
                            int type = 0;
                            if(types.size() > i)
                                type = types.get(i);
                            // The type selects the loader call: 10 uses loadUri, 11 loadRemote, 1
                            // loadPreview, 0 loadImage, 3 loadCache, and anything else loadKind
                            // with the type.
                            if(type == 10) {
                                loader.loadUri(context, paths.get(i), mSize, true);
                            }  else if(type == 11) {
                                loader.loadRemote(context, paths.get(i), mSize, true);
                            }
                            else if(type == 1)
                                loader.loadPreview(context, paths.get(i), mSize);
                            else if (type == 0) {
                                loader.loadImage(context, paths.get(i), mSize, false, true);
                            } else if (type == 3) {
                                loader.loadCache(context, paths.get(i), mSize, true);
                            }
                            else
                                loader.loadKind(context, paths.get(i), mSize, type);
                            if(extras!=null && extras.size()>i)
                                loader.setCaption(extras.get(i));
                            if(hasSelection)
                                loader.setPosition(selection);
                            loader.execute(child);
                        }
                    }
                }
            }
        }
    }
}
