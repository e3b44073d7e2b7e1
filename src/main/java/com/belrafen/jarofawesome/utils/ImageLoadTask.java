/*
 * Runs as a background task that works out a thumbnail state for one ImageView and then binds an
 * image, placeholder or icon to it on the main thread. A caller first configures the task with one
 * load* method and any optional setters, then executes it with the target view as the first
 * argument. doInBackground picks a branch from the flags those methods set and from entitlement
 * switches in AppSettings, and returns a ThumbnailState. onPostExecute reads that state's flags to
 * choose between a Glide request, a drawable resource or the decoded bitmap. It then attaches
 * click and long-click listeners and, if a holder was given, resizes a spacer.
 */
package com.belrafen.jarofawesome.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.belrafen.jarofawesome.ActivityAweList;
import com.belrafen.jarofawesome.ActivityRandomAwe;
import com.belrafen.jarofawesome.R;
import com.belrafen.jarofawesome.ThemedActivity;
import com.belrafen.jarofawesome.media.AweCellViewHolder;
import com.belrafen.jarofawesome.media.ThumbnailState;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask<ImageView, Void, ThumbnailState> {

    /**
     * Weak so the task does not keep a closed activity alive. Every load* method sets it, and both
     * task methods call get() on it, so execute without a prior load* call throws
     * NullPointerException.
     */
    private WeakReference<ThemedActivity> activityRef;
    /**
     * Filled from views[0] in doInBackground, so execute needs at least one view.
     */
    private WeakReference<ImageView> imageViewRef;

    /**
     * Set only by loadKind; otherwise 0. Forwarded to NoteMediaLoader.openMedia on click.
     */
    private int kind;
    /**
     * doInBackground may rewrite this from an external file URI to an images media URI, and the
     * click listener sees the rewritten value.
     */
    private String source;
    private String caption = "";
    private boolean keepAspect = false;
    private int size;
    private int maxHeight;
    private int width;
    /**
     * Chooses square sizing in onPostExecute. Besides loadUri and loadRemote, it is also set by
     * loadImage (from keepAspect), by loadPreview when size > -1, and by loadCache (from its
     * cancel argument).
     */
    private boolean square;
    private boolean cropToFit;
    /**
     * These routing flags are only ever set to true, never cleared, so a task configured twice
     * keeps both sets. doInBackground tests isStreamed first, then fromCache, then isFileKind, and
     * the first match wins.
     */
    private boolean fromUri = false;
    private boolean fromPreview = false;
    private boolean isAudioKind = false;
    private boolean fromCache = false;
    private boolean isDocKind = false;
    private boolean isFileKind = false;
    private boolean isStreamed = false;
    private boolean clickable = true;

    /**
     * When false, doInBackground decodes no bitmap and onPostExecute tints icons with the accent
     * colour.
     */
    private boolean colored = true;

    private boolean hasAweId = false;
    private int aweId;
    private AweCellViewHolder holder = null;

    private boolean hasPosition = false;
    private int position;

    /**
     * fromUri is set but isStreamed is not, so doInBackground skips the URI branch. It reaches the
     * colored fallback, which loads source as a string through BitmapUtils unless it is a .gif
     * under the online-pictures entitlement.
     */
    public void loadImage(ThemedActivity context, String uriStr, int size, boolean cropToFit, boolean keepAspect) {
        activityRef = new WeakReference<>(context);
        source = uriStr;
        this.size = size;
        this.cropToFit = cropToFit;
        this.keepAspect = keepAspect;
        square = keepAspect;
        fromUri = true;
    }


    /**
     * Sets both fromUri and isStreamed, which selects the streamed URI branch with its GIF check.
     */
    public void loadUri(ThemedActivity context, String uriStr, int size, boolean square) {
        activityRef = new WeakReference<>(context);
        source = uriStr;
        this.size = size;
        fromUri = true;
        isStreamed = true;
        this.square = square;
    }

    /**
     * fromPreview plus isStreamed selects the streamed preview branch, which decodes only when
     * mmediaEntitled is on.
     */
    public void loadRemote(ThemedActivity context, String uriStr, int size, boolean square) {
        activityRef = new WeakReference<>(context);
        source = uriStr;
        this.size = size;
        fromPreview = true;
        isStreamed = true;
        this.square = square;
    }

    /**
     * Enables a long-click that opens ActivityRandomAwe with this id. This takes precedence over
     * the caption toast and ignores disableClick.
     */
    public void setAweId(int aweId) {
        hasAweId = true;
        this.aweId = aweId;
    }

    /**
     * A size of -1 leaves size at 0 and square false. Because isStreamed stays false, colored
     * previews go through loadCachedThumbnail.
     */
    public void loadPreview(ThemedActivity activity, String pathOrUriStr, int size) {
        activityRef = new WeakReference<>(activity);
        source = pathOrUriStr;
        fromPreview = true;
        if (size > -1) {
            this.size = size;
            square = true;
        }
    }

    /**
     * Kinds 2 and 12 are audio and kinds 4 and 14 are documents; 12 and 14 are also streamed. For
     * example, kind 12 builds ThumbnailState(kind) in the streamed branch, while kind 2 checks
     * whether the file exists. Kind 5 takes the clearAll branch, and any other kind reaches the
     * plain image path.
     */
    public void loadKind(ThemedActivity activity, String path, int size, int kind) {
        activityRef = new WeakReference<>(activity);
        this.source = path;
        this.size = size;
        this.kind = kind;
        isAudioKind = kind == 2 || kind == 12;
        isDocKind = kind == 4 || kind == 14;
        isFileKind = kind == 5;
        isStreamed = kind == 12 || kind == 14;
    }

    /**
     * doInBackground only calls cancel() here, so onPostExecute takes its isCancelled branch and
     * Glide fetches the url. The cancel argument becomes square, which picks the centre-cropped
     * size-by-size request.
     */
    public void loadCache(ThemedActivity activity, String url, int maxWidthHeight, boolean cancel) {
        activityRef = new WeakReference<>(activity);
        source = url;
        fromCache = true;
        size = maxWidthHeight;
        square = cancel;
    }

    /**
     * Suppresses the click listener and the caption long-click, but not the aweId long-click.
     */
    public void disableClick() {
        this.clickable = false;
    }

    /**
     * Used after binding to measure the cell at widthRemain plus twice dp14Px and to grow bgSpace
     * up to maxHeight.
     */
    public void setHolder(AweCellViewHolder holder, int maxHeight, int widthRemain) {
        this.holder = holder;
        this.maxHeight = maxHeight;
        this.width = widthRemain;
    }

    /**
     * null is stored as "", so the long-click toast shows only for real text.
     */
    public void setCaption(String caption) {
        if (caption == null) this.caption = "";
        else this.caption = caption;
    }

    public void setColored(boolean isImage) {
        this.colored = isImage;
    }

    /**
     * Package-private. When set, binding happens only if the list still shows this position. The
     * activity must then be an ActivityAweList, or the cast in onPostExecute throws.
     */
    void setPosition(int pos) {
        hasPosition = true;
        position = pos;
    }

    @Override
    protected ThumbnailState doInBackground(ImageView... views) {
        imageViewRef = new WeakReference<>(views[0]);
        // Starts from a ready state. The early return below hands this state back with nothing
        // loaded, and onPostExecute bails out on its own if the activity is still gone.
        ThumbnailState thumbnail = new ThumbnailState();
        thumbnail.setStateReady();
        ThemedActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) return thumbnail;

        if (isStreamed) {
            if (fromUri) {
                boolean isExternal = true;
                if (MediaUtils.isExternalFileUri(source)) {
                    source = MediaUtils.toImagesMediaUri(source);
                    isExternal = false;
                }
                Uri uri = Uri.parse(source);
                boolean isGif = false;
                // The resolver MIME query runs only under the online-pictures entitlement. A GIF
                // is not decoded here; markHidden routes it to the Glide branch of onPostExecute.
                if (isExternal && AppSettings.onlinePicturesEntitled) {
                    String mime = activity.getContentResolver().getType(uri);
                    if (mime != null && mime.contains("gif")) isGif = true;
                }
                if (isGif) {
                    thumbnail.markHidden();
                    thumbnail.markExpired();
                } else {
                    thumbnail = BitmapUtils.loadThumbnail(activity, uri, size, cropToFit, keepAspect, square);
                }
            } else if (fromPreview) {
                if (AppSettings.mmediaEntitled) {
                    thumbnail = BitmapUtils.loadThumbnail(activity, Uri.parse(source), size, square, true);
                } else {
                    thumbnail.markCached();
                    thumbnail.setStateNone();
                }
            } else {
                // Streamed audio and document kinds get a state built from kind. It is set to none
                // when neither media entitlement is on.
                thumbnail = new ThumbnailState(kind);
                if (!AppSettings.mmediaEntitled && !AppSettings.mediaFilesEntitled) {
                    thumbnail.setStateNone();
                }
            }
        } else if (fromCache) {
            // No work is done off the main thread for cache loads; cancel() defers the fetch to
            // Glide in onPostExecute.
            thumbnail.cancel();
            if (!AppSettings.onlinePicturesEntitled) {
                thumbnail.setStateNone();
            }
        } else if (isFileKind) {
            // clearAll leads onPostExecute to the cleared branch, which shows the online-file
            // icon, or the cloud placeholder when the state is none.
            thumbnail.clearAll();
            if (!AppSettings.mediaFilesEntitled) {
                thumbnail.setStateNone();
            }
        } else {
            // None of the uncolored paths decode a bitmap. markFinished steers the final branch of
            // onPostExecute to a no-image drawable unless an earlier branch matches.
            if (!colored) {
                if (fromPreview) {
                    thumbnail.markCached();
                } else if (isAudioKind || isDocKind) {
                    thumbnail = new ThumbnailState(false, isAudioKind);
                }
                thumbnail.markFinished();
            } else {
                if (fromPreview) {
                    if (!AppSettings.mmediaEntitled) {
                        thumbnail.markCached();
                        thumbnail.setStateNone();
                    } else {
                        thumbnail = BitmapUtils.loadCachedThumbnail(activity, source, size, true);
                    }
                } else if (isAudioKind || isDocKind) {
                    // isGif here ends up true only when the entitlement for this kind is on and a
                    // file exists at source.
                    boolean isGif = false;
                    if ((AppSettings.mmediaEntitled && isAudioKind) || (AppSettings.mediaFilesEntitled && isDocKind))
                        isGif = new File(source).exists();

                    thumbnail = new ThumbnailState(isGif, isAudioKind);
                } else {
                    // An existing local .gif is marked placeholder plus done and is loaded by
                    // Glide later. A missing one gets state none and falls through to the drawable
                    // branches.
                    if (AppSettings.onlinePicturesEntitled && source.endsWith(".gif")) {
                        thumbnail.markPlaceholder();
                        File imgFile = new File(source);
                        if (imgFile.exists()) {
                            thumbnail.setStateDone();
                        } else {
                            thumbnail.setStateNone();
                        }
                    } else {
                        thumbnail = BitmapUtils.loadThumbnail(activity, source, size, cropToFit, keepAspect, square);
                    }
                }
            }
        }
        return thumbnail;
    }

    @Override
    protected void onPostExecute(final ThumbnailState thumbnail) {
        super.onPostExecute(thumbnail);
        // Dereferences the activity once, and the anonymous listeners below capture this final
        // local.
        final ThemedActivity activity = activityRef.get();
        // The position check runs only when hasPosition is set, and a
        // false result aborts all binding, including the listeners.
        if (activity == null || activity.isFinishing()
                || imageViewRef.get() == null || (hasPosition && !((ActivityAweList) activity).isPositionVisible(position))) {
            return;
        }

        // Clears any accent tint left from an earlier binding of a reused view; later branches
        // re-apply it where needed.
        imageViewRef.get().setColorFilter(null);

        // Any IllegalArgumentException raised while binding is swallowed, so visibility and
        // listeners below are still applied.
        try {
            if (thumbnail.isCancelled()) {
                if (!thumbnail.isFinished() && !thumbnail.isStateNone()) {
                    // Square mode fixes both minimum sides to size and centre-crops to exactly
                    // size by size. Otherwise override(size) only bounds the image, and
                    // AppSettings.maxResults sets the minimum dimensions.
                    if (square) {
                        imageViewRef.get().setMinimumWidth(size);
                        imageViewRef.get().setMinimumHeight(size);
                        Glide.with(activity).load(source).thumbnail(0.1f).centerCrop().override(size, size).
                                placeholder(R.drawable.ic_media_online_pic).error(R.drawable.ic_noimg_cloud_sqr).into(imageViewRef.get());
                    } else {
                        imageViewRef.get().setMinimumWidth(AppSettings.maxResults);
                        imageViewRef.get().setMinimumHeight(AppSettings.maxResults);
                        Glide.with(activity).load(source).thumbnail(0.1f).override(size).
                                placeholder(R.drawable.ic_media_online_pic).error(R.drawable.ic_noimg_cloud).into(imageViewRef.get());
                    }
                } else if (square) {
                    imageViewRef.get().setMinimumWidth(size);
                    imageViewRef.get().setMinimumHeight(size);
                    Glide.with(activity).load(R.drawable.ic_noimg_cloud_sqr).thumbnail(0.1f).centerCrop().override(size, size).
                            error(R.drawable.ic_noimg_cloud_sqr).into(imageViewRef.get());
                } else {
                    imageViewRef.get().setMinimumWidth(AppSettings.maxResults);
                    imageViewRef.get().setMinimumHeight(AppSettings.maxResults);
                    Glide.with(activity).load(R.drawable.ic_noimg_cloud).thumbnail(0.1f).override(size).
                            error(R.drawable.ic_noimg_cloud).into(imageViewRef.get());
                }
            } else if (thumbnail.isHidden() && AppSettings.onlinePicturesEntitled) {
                // bigImages only decides whether the online-picture placeholder shows during
                // loading and which minimum size applies; both variants crop to size by size.
                if (AppSettings.bigImages) {
                    imageViewRef.get().setMinimumWidth(size);
                    imageViewRef.get().setMinimumHeight(size);
                    Glide.with(activity).load(Uri.parse(source)).thumbnail(0.1f).centerCrop().override(size, size).
                            placeholder(R.drawable.ic_media_online_pic).error(R.drawable.ic_noimg_sqr).into(imageViewRef.get());
                } else {
                    imageViewRef.get().setMinimumWidth(AppSettings.maxResults);
                    imageViewRef.get().setMinimumHeight(AppSettings.maxResults);
                    Glide.with(activity).load(Uri.parse(source)).thumbnail(0.1f).centerCrop().override(size, size).
                            error(R.drawable.ic_noimg_sqr).into(imageViewRef.get());
                }
            } else if (thumbnail.isPlaceholder() && thumbnail.isStateDone() && !thumbnail.isFinished()) {
                if (square) {
                    imageViewRef.get().setMinimumWidth(size);
                    imageViewRef.get().setMinimumHeight(size);
                    // If Glide rejects this source with IllegalArgumentException, the square
                    // no-image drawable is loaded at the same size instead.
                    try {
                        Glide.with(activity).load(source).thumbnail(0.1f).centerCrop().override(size, size).error(R.drawable.ic_noimg_sqr).into(imageViewRef.get());
                    } catch (IllegalArgumentException ex) {
                        Glide.with(activity).load(R.drawable.ic_noimg_sqr).override(size, size).error(R.drawable.ic_noimg_sqr).into(imageViewRef.get());
                    }
                } else {
                    imageViewRef.get().setMinimumWidth(AppSettings.maxResults);
                    imageViewRef.get().setMinimumHeight(AppSettings.maxResults);
                    Glide.with(activity).load(source).thumbnail(0.1f).override(size).error(R.drawable.ic_noimg).into(imageViewRef.get());
                }
            } else {
                // Icon branch: CENTER scale type and size-by-size minimums keep the small icon
                // unscaled inside the cell.
                if (thumbnail.isLoaded() || thumbnail.isFailed() || thumbnail.isCleared()) {
                    if (thumbnail.isLoaded()) {
                        imageViewRef.get().setImageResource(R.drawable.ic_audio);
                        if (thumbnail.isStateNone() || !colored) {
                            imageViewRef.get().setColorFilter(AppSettings.accentColor);
                        } else imageViewRef.get().setColorFilter(null);
                    } else {
                        // Failed or Cleared
                        if (thumbnail.isCleared()) {
                            imageViewRef.get().setImageResource(R.drawable.ic_media_online_file);
                            if (thumbnail.isStateNone()) {
                                imageViewRef.get().setImageResource(R.drawable.ic_noimg_cloud_sqr);
                            } else imageViewRef.get().setColorFilter(null);
                        } else {
                            imageViewRef.get().setImageResource(R.drawable.ic_media_file);
                            if (thumbnail.isStateNone() || !colored) {
                                imageViewRef.get().setImageResource(R.drawable.ic_file);
                                imageViewRef.get().setColorFilter(AppSettings.accentColor);
                            }
                        }
                    }
                    imageViewRef.get().setMinimumWidth(size);
                    imageViewRef.get().setMinimumHeight(size);
                    imageViewRef.get().setScaleType(ImageView.ScaleType.CENTER);
                } else {
                    // isCached is set by the preview paths in doInBackground, so those show
                    // ic_novid. Other sources get the square or plain no-image drawable.
                    if (thumbnail.isStateNone() || thumbnail.isFinished()) {
                        int noId = R.drawable.ic_noimg;
                        if (thumbnail.isCached()) {
                            noId = R.drawable.ic_novid;
                        } else if (square) {
                            noId = R.drawable.ic_noimg_sqr;
                        }
                        if (square) {
                            // Square placeholders get dp2Px padding and layout params forced to
                            // size by size, so they fill the same cell as a real thumbnail.
                            imageViewRef.get().setPadding(AppSettings.dp2Px, AppSettings.dp2Px, AppSettings.dp2Px, AppSettings.dp2Px);
                            ViewGroup.LayoutParams layoutParams = imageViewRef.get().getLayoutParams();
                            layoutParams.width = size;
                            layoutParams.height = size;
                            imageViewRef.get().setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        imageViewRef.get().setImageResource(noId);
                    } else imageViewRef.get().setImageBitmap(thumbnail.getBitmap());
                }
            }
        } catch (IllegalArgumentException ignored) {
        }

        // Runs after every branch, including one that threw inside the try.
        imageViewRef.get().setVisibility(View.VISIBLE);
        // The listener reads source and the state flags when clicked, so it sees any source
        // rewrite from doInBackground.
        if (clickable) imageViewRef.get().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NoteMediaLoader.openMedia(activity, source, kind, caption, thumbnail.isCancelled() || thumbnail.isCleared(), thumbnail.isExpired(), thumbnail.isStateDone(), thumbnail.isFinished());
            }
        });

        if (hasAweId) imageViewRef.get().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Request code 5; REORDER_TO_FRONT reuses an existing ActivityRandomAwe instance
                // rather than stacking a new one. Returning true consumes the press, so no click
                // follows.
                Intent intent = new Intent(activity, ActivityRandomAwe.class);
                intent.putExtra("aweId", aweId);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivityForResult(intent, 5);
                return true;
            }
        });
        else if (clickable) imageViewRef.get().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (caption != null && !caption.isEmpty()) {
                    Toast toast = Toast.makeText(activity, caption, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                return true;
            }
        });

        if (holder != null) {
            // Example: width 500, dp14Px 28, maxHeight 700 and measured height 560, with dp5Px at
            // 10. The cell measures at 556 wide and bgSpace becomes 140. Gaps of dp5Px or less
            // leave bgSpace unchanged.
            final int addWidth = this.width + AppSettings.dp14Px * 2;
            holder.cellAwe.measure(View.MeasureSpec.makeMeasureSpec(addWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if ((maxHeight - holder.cellAwe.getMeasuredHeight()) > AppSettings.dp5Px) {
                ViewGroup.LayoutParams bgLayoutParams = holder.bgSpace.getLayoutParams();
                bgLayoutParams.height = maxHeight - holder.cellAwe.getMeasuredHeight();
                holder.bgSpace.setLayoutParams(bgLayoutParams);
            }
        }
    }
}
