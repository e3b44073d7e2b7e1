/*
 * Shares, saves or prints one note through a three-tab dialog, and runs the background tasks that
 * produce the text, PNG or PDF output. measureScreen and initShareSave prepare sizes and views. A
 * tab click sets currentTab2, and an action click goes through shareNote to performShare, which
 * picks the output from the tab and the action type. That output may start only after a permission
 * request returns to onRequestPermissionsResult or a document picker returns to onActivityResult.
 * The note, its cell views and the last temporary image Uri are fields that the nested tasks read
 * through weak references, and every route through performShare ends by hiding the dialog.
 */
package com.belrafen.jarofawesome;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belrafen.jarofawesome.media.AweCellViewHolder;
import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.media.LabeledFlag;
import com.belrafen.jarofawesome.media.ThumbnailState;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.BitmapUtils;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.MediaUtils;
import com.belrafen.jarofawesome.utils.NoteMediaLoader;
import com.belrafen.jarofawesome.utils.PdfPrintAdapter;
import com.belrafen.jarofawesome.utils.StorageFiles;
import com.belrafen.jarofawesome.utils.UriImportTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The export tasks are static nested classes that hold the activity through a WeakReference. Each
 * phase re-reads that reference and returns early when the activity is gone or finishing, so a
 * late task never touches a closed screen.
 */
public class ActivityBaseShare extends ActivityTabManager
        implements PremiumDialog.PremiumDialogListener {


    // -- fields -----------------------------------------------------------

    ActivityBaseShare activity = this;

    /**
     * Static, so one reference is shared by every instance. showProgress sets it and
     * registerScreenOffReceiver dismisses and clears it. A second showProgress before that
     * overwrites the reference.
     */
    static ProgressDialog progressDialog;

    /** The note being shared / saved. */
    ItemRecord document = null;

    /** Adapter of the note list. */
    ActivityAweList.AweListAdapter listState;

    /** Views of the note cell. */
    AweCellViewHolder layoutBinding = null;

    /** Uri of the last temporary image. */
    static Uri mosaicUri;

    // share-save dialog views
    View shareSaveView;
    /**
     * Headers of the share, save and print tabs; selectTab swaps their selected and unselected
     * backgrounds and elevations.
     */
    View firstTab;
    View secondTab;
    View thirdTab;
    /**
     * Strips drawn under tab edges. selectTab shows the ones under unselected tabs and hides the
     * ones under the selected tab, so the selected tab appears joined to the panel.
     */
    View firstTabBottom;
    View firstSecondTabBottom;
    View secondTabBottom;
    View secondThirdTabBottom;
    View thirdTabBottom;
    ImageView shareTabIcon;
    ImageView saveTabIcon;
    ImageView asTextIcon;
    ImageView asImageIcon;
    ImageView asPdfIcon;
    TextView asTextLabel;
    TextView asImageLabel;
    TextView asPdfLabel;
    /**
     * Rows of the second and third action buttons. selectTab gives them lockedBgColor when the PDF
     * features they start are not entitled.
     */
    View shareAsImageView;
    View shareAsPdfView;

    /** Which share/save tab is shown (0 = share, 1 = save, 2 = print). */
    int currentTab2 = -1;

    /** Whether the storage permission was granted. */
    boolean hasPermission;

    /** Holds the action (0 = text, 1 = image, 2 = pdf) while permission or a picker is pending. */
    int pendingShareType = -1;

    static Uri lastSharedUri;
    /** Result Uri from a SAF document-picker, if chosen. */
    Uri activityResultUri = null;

    /**
     * Filled by measureScreen and read by initShareSave, the slide animations and PdfExportTask's
     * cell-width calculation.
     */
    int screenWidth, screenHeight;
    boolean isLandscape;

    /**
     * Passed to BitmapUtils.captureView when a cacheable note is shared as a screenshot from the
     * share tab.
     */
    int mosaicGridSize;
    /**
     * Both widths are derived in measureScreen from the shorter screen side.
     */
    int contentWidthLarge;
    int contentWidthSmall;
    /**
     * Cached accent color; onResume compares it with the theme's current accent and re-tints the
     * tab icons only when the two differ.
     */
    int accentColor = 0;
    int lockedBgColor;
    int dialogBgColor;
    int spareSize;

    /**
     * When true, an image export first expands the note cell, and the share tab waits 250 ms
     * instead of 50 ms before capturing it.
     */
    boolean layoutReady = false;
    /**
     * Record whether notesShort and notesMore were visible before the cell was expanded, so
     * SaveMosaicTask can collapse it back to the same state.
     */
    boolean pdfOptionsVisible;
    boolean printVisible;

    /** Footer appended to the shared text. */
    String footerText;


    // ---------------------------------------------------------------------
    // lifecycle
    // ---------------------------------------------------------------------


    public void measureScreen() {
        // Screen measurement
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads pixel sizes from the default display. initShareSave, the slide direction in
        // toggleShareSave and hideShareSave, and PdfExportTask all use these values, so this
        // method must run before any of them.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // True exactly when the pixel height exceeds the width. For a 1080 by 2340 display it is
        // true, so initShareSave keeps the layout width and the dialog slides vertically.
        isLandscape = screenHeight > screenWidth;

        // Appearance sizing
        contentWidthLarge = Math.min(screenWidth, screenHeight) - AppSettings.baseUnit * 10;
        // Both widths start from the shorter side, so they stay the same after a rotation. With a
        // shorter side of 1080 and a baseUnit of 16, contentWidthLarge is 1080 - 160 = 920 and
        // contentWidthSmall is 1080 - 96 = 984.
        contentWidthSmall = Math.min(screenWidth, screenHeight) - AppSettings.baseUnit * 6;
    }

    /**
     * Lock landscape/portrait so the share dialog does not rotate.
     */
    void lockOrientation() {
        // If the window manager is null, nothing is locked, and a later unlockOrientation simply
        // hands the choice back to the system.
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            @SuppressWarnings("deprecation")
            int rotation = wm.getDefaultDisplay().getRotation();
            // Combines the configuration orientation with the physical rotation, because the
            // orientation alone cannot tell a normal screen from a reversed one.
            int displayOrientation = activity.getResources().getConfiguration().orientation;
            // Stays 0 when the configuration reports neither portrait nor landscape. 0 is the
            // value of SCREEN_ORIENTATION_LANDSCAPE, so that case locks the screen to landscape.
            int frozenOrientation = 0;

            if (displayOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait at rotation 0 or 270 locks to normal portrait; portrait at rotation 90
                // or 180 locks to reverse portrait.
                frozenOrientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (displayOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape at rotation 0 or 90 locks to normal landscape; landscape at rotation
                // 180 or 270 locks to reverse landscape. The screen stays as the user is holding
                // it.
                frozenOrientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }

            // Each export route calls this before starting its task. The task's onPostExecute then
            // calls unlockOrientation, except when the activity is already gone.
            activity.setRequestedOrientation(frozenOrientation);
        }
    }

    public void unlockOrientation() {
        // FULL_USER needs API 18. Older releases fall back to UNSPECIFIED, which also returns the
        // choice to the system.
        if (Build.VERSION.SDK_INT >= 18) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }



    // ---------------------------------------------------------------------
    // dialog setup
    // ---------------------------------------------------------------------

    void initShareSave() {
        // Colors are cached here because setupViews and selectTab paint the action rows with them.
        accentColor = AppSettings.getThemeColor(activity, R.attr.themeColorAccent);
        lockedBgColor = ContextCompat.getColor(activity, R.color.colorBgLockedDialog);
        dialogBgColor = ContextCompat.getColor(activity, R.color.dialogBg);

        shareSaveView = findViewById(R.id.share_save_container);
        // The container width is set explicitly only when isLandscape is false: the screen height
        // minus outerMargin on both sides. With a height of 2340 and an outerMargin of 24 the
        // width is 2292. This needs measureScreen to have run, or the height is 0.
        if (!isLandscape) {
            View v = shareSaveView;
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // Width: screen height minus the outer margins
            layoutParams.width = screenHeight - AppSettings.outerMargin * 2;
            v.setLayoutParams(layoutParams);
        }

        shareSaveView.findViewById(R.id.share_as_text);
        // These two rows must be found before setupViews, which sets their backgrounds and calls
        // selectTab(0); both of those use them.
        shareAsImageView = shareSaveView.findViewById(R.id.share_as_image);
        shareAsPdfView = shareSaveView.findViewById(R.id.share_as_pdf);

        // Must run after the colors and the two rows above have been assigned.
        setupViews();
    }

    private void setupViews() {
        // The dialog starts hidden; toggleShareSave shows it.
        shareSaveView.setVisibility(View.GONE);

        firstTab = shareSaveView.findViewById(R.id.tab1);
        secondTab = shareSaveView.findViewById(R.id.tab2);
        thirdTab = shareSaveView.findViewById(R.id.tab3);

        firstTabBottom = shareSaveView.findViewById(R.id.tab1_bottom);
        firstSecondTabBottom = shareSaveView.findViewById(R.id.tab12_bottom);
        secondTabBottom = shareSaveView.findViewById(R.id.tab2_bottom);
        secondThirdTabBottom = shareSaveView.findViewById(R.id.tab23_bottom);
        thirdTabBottom = shareSaveView.findViewById(R.id.tab3_bottom);

        shareTabIcon = (ImageView) shareSaveView.findViewById(R.id.icon_tab_share);
        saveTabIcon = (ImageView) shareSaveView.findViewById(R.id.icon_tab_save);

        asTextIcon = (ImageView) shareSaveView.findViewById(R.id.icon_as_text);
        asImageIcon = (ImageView) shareSaveView.findViewById(R.id.icon_as_image);
        asPdfIcon = (ImageView) shareSaveView.findViewById(R.id.icon_as_pdf);
        asTextLabel = (TextView) shareSaveView.findViewById(R.id.text_as_text);
        asImageLabel = (TextView) shareSaveView.findViewById(R.id.text_as_image);
        asPdfLabel = (TextView) shareSaveView.findViewById(R.id.text_as_pdf);

        // Elevation raises the tab icons above the container, which keeps them visible over the
        // tab backgrounds. Only applied on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            ViewCompat.setElevation(shareSaveView, 1.0f);
            ViewCompat.setElevation(shareTabIcon, 5.0f);
            ViewCompat.setElevation(saveTabIcon, 5.0f);
            ViewCompat.setElevation(shareSaveView.findViewById(R.id.icon_tab_other), 5.0f);
        }

        // The tab icons are tinted with the current theme accent; onResume re-tints them when the
        // accent changes.
        accentColor = AppSettings.getThemeColor(activity, R.attr.themeColorAccent);
        shareTabIcon.setColorFilter(accentColor);
        saveTabIcon.setColorFilter(accentColor);

        shareAsImageView.setBackgroundColor(dialogBgColor);
        shareAsPdfView.setBackgroundColor(dialogBgColor);

        // currentTab2 starts at -1, so this first call always passes selectTab's change check and
        // paints tab 0 as selected.
        selectTab(0);
    }

    private void showProgress(String body) {
        try {
            // Stored in the static field so registerScreenOffReceiver can dismiss it when
            // PdfExportTask finishes.
            progressDialog = new ProgressDialog(this);
            SpannableString spannable = new SpannableString(body);
            // The whole message uses an absolute pixel size taken from AppSettings.textSp16Px.
            spannable.setSpan(new AbsoluteSizeSpan(AppSettings.textSp16Px), 0, spannable.length(), 0);
            progressDialog.setMessage(spannable);
            // show throws IllegalStateException when the activity can no longer show a window. The
            // dialog is then not shown, but the field still refers to it.
            progressDialog.show();
        } catch (IllegalStateException e) {
            // ignored if the activity is no longer valid
        }
    }

    // ---------------------------------------------------------------------
    // share/save tabs
    // ---------------------------------------------------------------------


    /** Handler for share/save tab-selection clicks (XML onClick). */
    public void setActiveShareSaveTab(View v) {
        // The clicked view's tag must be a string holding the tab number. A missing or non-numeric
        // tag makes parseInt throw NumberFormatException.
        int tab = Integer.parseInt((String) v.getTag());
        selectTab(tab);
    }

    /** Handler for the three action buttons in the share/save dialog (XML onClick). */
    public void shareNote(View v) {
        // Cleared on each click, so a Uri picked for an earlier action is not handed to this
        // action's task. Only onActivityResult sets it again.
        activityResultUri = null;
        // The button's tag gives the action type: 0, 1 or 2, matching the types performShare
        // handles.
        int actionType = Integer.parseInt((String) v.getTag());
        // On API 29 and later, the save tab never writes directly. It remembers the action, opens
        // a create-document picker, and the action resumes in onActivityResult with the chosen
        // Uri.
        if (document != null && Build.VERSION.SDK_INT >= 29 && currentTab2 == 1) {
            // Android 10+ saves through the document picker
            pendingShareType = actionType;
            boolean ok = true;
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // Saving a PDF is gated by printPdfEntitled. Without it the premium dialog is shown
            // and ok stays false, so no picker opens.
            if (actionType == 2) {
                if (AppSettings.printPdfEntitled) {
                    i.setType("application/pdf");
                    i.putExtra(Intent.EXTRA_TITLE, document.buildFileName(activity) + ".pdf");
                } else {
                    try {
                        PremiumDialog dlg = new PremiumDialog();
                        dlg.setMessageId(R.string.dialog_premium_pdf);
                        dlg.setRetainInstance(true);
                        // show throws IllegalStateException once the activity state is saved. The
                        // exception is swallowed and nothing appears.
                        dlg.show(activity.getSupportFragmentManager(), "DialogPremium");
                    } catch (IllegalStateException ignored) {
                    }
                    ok = false;
                }
            } else if (actionType == 1) {
                // The MIME type and the suggested title tell the picker what is being created. For
                // a note whose buildFileName returns "beach", the picker offers "beach.png".
                i.setType("image/png");
                i.putExtra(Intent.EXTRA_TITLE, document.buildFileName(activity) + ".png");
            } else {
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TITLE, document.buildFileName(activity) + ".txt");
            }
            if (ok) {
                // 30 is the request code that onActivityResult checks.
                startActivityForResult(i, 30);
            }
            // Returns without hiding the dialog. performShare hides it when onActivityResult calls
            // it later.
            return;
        }
        // Every other case goes straight to performShare: no note, an older API, or the share or
        // print tab.
        performShare(actionType);
    }

    /**
     * Dispatches the selected action: text message, pdf export, image export
     * or a temp-saved image for sharing.
     *
     * @param actionType 2 = pdf, 1 = image, otherwise = text/note
     */
    private void performShare(int actionType) {

        // Without a note there is nothing to export, so the dialog just closes.
        if (document == null) {
            hideShareSave();
            return;
        }

        // On the print tab selectTab labels the first button as cancel, so action 0 there only
        // closes the dialog.
        if (currentTab2 == 2 && actionType == 0) {
            // Cancel
            hideShareSave();
        } else if (actionType == 2 || currentTab2 == 2) {
            // PDF
            if (!AppSettings.printPdfEntitled) {
                // The PDF branch covers action 2 on any tab and every action on the print tab.
                // Without the entitlement, each of them shows the premium dialog and produces no
                // file.
                try {
                    PremiumDialog dlg = new PremiumDialog();
                    dlg.setMessageId(R.string.dialog_premium_pdf);
                    dlg.setRetainInstance(true);
                    dlg.show(activity.getSupportFragmentManager(), "DialogPremium");
                } catch (IllegalStateException ignored) {
                }
            } else if (actionType == 1) {
                // configure first, dialog does the export
                try {
                    // Only reached on the print tab, where selectTab labels action 1 as the PDF
                    // options. This opens the configuration dialog and writes nothing here.
                    PdfConfigDialog dlg = new PdfConfigDialog();
                    dlg.setRetainInstance(true);
                    dlg.show(activity.getSupportFragmentManager(), "DialogConfigPDF");
                } catch (IllegalStateException ignored) {
                }
            } else if (!hasPermission) {
                // Remembered so onRequestPermissionsResult can rerun performShare with the same
                // action once the answer arrives.
                pendingShareType = actionType;
                requestStorageAccess();
            } else {
                // PdfExportTask's onPostExecute unlocks the orientation and dismisses the progress
                // dialog through registerScreenOffReceiver.
                lockOrientation();
                // PdfDocument needs API 19. Below that this branch starts nothing, and the dialog
                // only closes.
                if (Build.VERSION.SDK_INT >= 19) {
                    // activityResultUri is null unless a picker result led here. When it is set,
                    // the PDF is written to that Uri instead of app storage.
                    PdfExportTask task = new PdfExportTask(activity, document,
                            layoutBinding.cellAwe, activityResultUri);
                    task.execute();
                    // The progress dialog is shown right after execute. The task's onPostExecute
                    // runs later on the main thread and closes it.
                    showProgress(getString(R.string.processing));
                }
            }
        } else if (actionType == 1) {
            // Image (cell mosaic)
            if (!hasPermission) {
                pendingShareType = actionType;
                requestStorageAccess();
            } else {
                lockOrientation();
                // Delay before the share tab captures the cell: 50 ms when the cell is used as it
                // is, 250 ms after expandCell has changed its layout.
                int resetDelayMillis = 50;
                if (layoutReady) {
                    // Records whether the short notes and the "more" link were visible before
                    // expanding, so SaveMosaicTask can collapse the cell back afterwards.
                    pdfOptionsVisible = layoutBinding.notesShort.getVisibility() == View.VISIBLE;
                    printVisible = layoutBinding.notesMore.getVisibility() == View.VISIBLE;
                    listState.expandCell(document, layoutBinding);
                    resetDelayMillis = 250;
                } else {
                    pdfOptionsVisible = false;
                    printVisible = false;
                }
                // Hides the actions, hides the tags unless shareTags is on, and shows the
                // shared-by line only with the watermark, so the captured image has just the note.
                // The mosaic tasks undo these changes in onPostExecute.
                layoutBinding.actionsContainer.setVisibility(View.GONE);
                if (!AppSettings.shareTags) {
                    layoutBinding.tagScroll.setVisibility(View.GONE);
                }
                layoutBinding.sharedBy.setVisibility(
                        AppSettings.shareWatermark ? View.VISIBLE : View.GONE);

                // The save route waits a fixed 50 ms. The share route below waits
                // resetDelayMillis.
                if (currentTab2 == 1) {
                    // Save mosaic image
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // activityResultUri carries the picker target on API 29 and later.
                            // When it is null, the task saves under the JarOfAwesome folder.
                            new SaveMosaicTask(activity, document,
                                    layoutBinding.tagScroll,
                                    layoutBinding.sharedBy,
                                    layoutBinding.actionsContainer,
                                    activityResultUri).execute();
                        }
                    }, 50);
                } else if (currentTab2 == 0) {
                    // Share mosaic
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Renders the cell into temp/mosaic.png and shares it. The three views
                            // passed in are restored when the task ends.
                            new ShareMosaicTask(activity, document,
                                    layoutBinding.tagScroll,
                                    layoutBinding.sharedBy,
                                    layoutBinding.actionsContainer).execute();
                        }
                    }, resetDelayMillis);
                }
            }
        } else if (currentTab2 == 1) {
            // Text
            if (!hasPermission) {
                // Saving text on the save tab also needs the storage permission. The task then
                // writes either through StorageFiles or to the picked Uri.
                pendingShareType = actionType;
                requestStorageAccess();
            } else {
                lockOrientation();
                // The orientation stays locked until SaveTextTask's onPostExecute.
                new SaveTextTask(activity, document, activityResultUri).execute();
            }
        } else if (currentTab2 == 0) {
            // Action 0 on the share tab has three routes. A cacheable note with a parent view is
            // shared as a screenshot. A note with exactly one source whose primary index is 3
            // shares the downloaded file. Every other note becomes a text share with attachments.
            if (document.isCacheable() && layoutBinding.parentGroup != null) {
                lockOrientation();
                // The shared_from view is shown only when the watermark setting is on, so it
                // appears in the screenshot. ShareBitmapTask hides it again afterwards.
                final View infoView = layoutBinding.parentGroup.findViewById(R.id.shared_from);
                if (AppSettings.shareWatermark) {
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    infoView.setVisibility(View.GONE);
                }
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The screenshot is taken on the main thread inside the delayed runnable,
                        // 50 ms after the visibility change. Only saving the file runs in the
                        // background task.
                        Bitmap bmp = BitmapUtils.captureView(layoutBinding.parentGroup, mosaicGridSize);
                        new ShareBitmapTask(activity, document, bmp, infoView).execute();
                    }
                }, 50);
            } else if (document.getSourceCount() == 1
                    && document.getPrimaryIndex() == 3) {
                // Glide fetches the first path as a file. onResourceReady starts
                // ShareImageFileTask unless the activity is finishing. Both callbacks return
                // false, so Glide keeps its normal handling, and a failed load shares nothing and
                // shows no message.
                Glide.with(activity)
                        .download((Object) activity.document.getFirstPath()).listener(new RequestListener<File>() {
                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target,
                            DataSource dataSource, boolean isFirstResource) {
                        if (activity != null && !activity.isFinishing()) {
                            new ShareImageFileTask(activity, document, resource).execute();
                        }
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<File> target,
                            boolean isFirstResource) {
                        return false;
                    }
                }).submit();
            } else {
                // Share as text with attachments
                ArrayList<Uri> imageUris = new ArrayList<>();
                // urlList collects http sources, which end up in the shared text. imageUris
                // collects local and content sources, which are attached as streams.
                List<String> urlList = new ArrayList<>();
                Intent shareIntent;
                boolean multipleFile;
                if (document.hasSources()) {
                    // Any URL count other than one uses SEND_MULTIPLE, after a centred toast
                    // warning. Each source is sorted: http links go into the text, content Uris
                    // are parsed as they are, and any other string is treated as a local path and
                    // wrapped in a FileProvider Uri.
                    if (document.getUrlCount() != 1) {
                        Toast multipleError = Toast.makeText(activity, R.string.error_multiple_send,
                                Toast.LENGTH_LONG);
                        multipleError.setGravity(Gravity.CENTER, 0, 0);
                        multipleError.show();
                        shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("text/plain");
                        SparseArray<List<String>> urls = document.getSourceUrls();
                        // SparseArray.get takes a key, so this loop visits keys 0 to size() - 1. A
                        // key without a list returns null and is skipped.
                        for (int i = 0; i < urls.size(); i++) {
                            List<String> list = urls.get(i);
                            if (list != null) {
                                for (int j = 0; j < list.size(); j++) {
                                    String source = list.get(j);
                                    if (source.startsWith("http")) {
                                        urlList.add(source);
                                    } else if (MediaUtils.isContentUri(source)) {
                                        imageUris.add(Uri.parse(source));
                                    } else {
                                        // FileProvider.getUriForFile throws
                                        // IllegalArgumentException for a file outside the paths
                                        // configured for the provider.
                                        imageUris.add(FileProvider.getUriForFile(activity,
                                                "com.belrafen.jarofawesome.provider", new File(source)));
                                    }
                                }
                            }
                        }
                        multipleFile = true;
                    } else {
                        // With a single URL, one stream is attached, or only text is sent when the
                        // path is an http link.
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        String path = document.getFirstPath();
                        if (path.startsWith("http")) {
                            urlList.add(path);
                            shareIntent.setType("text/plain");
                        } else {
                            Uri uri;
                            if (MediaUtils.isContentUri(path)) {
                                uri = Uri.parse(path);
                            } else {
                                uri = FileProvider.getUriForFile(activity,
                                        "com.belrafen.jarofawesome.provider", new File(path));
                            }
                            if (document.getPrimaryIndex() == 0
                                    || document.getPrimaryIndex() == 10) {
                                shareIntent.setType("image/*");
                            } else if (document.getPrimaryIndex() == 1
                                    || document.getPrimaryIndex() == 11) {
                                shareIntent.setType("video/*");
                            } else {
                                shareIntent.setType(activity.getContentResolver().getType(uri));
                            }
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        multipleFile = false;
                    }
                } else {
                    // A note without sources shares plain text only.
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    multipleFile = false;
                }
                // title
                String title = AppSettings.shareTags
                        ? document.getCategoryName()
                        : (document.hasIdentifier() ? document.getKey() : "");
                // On API 21 and later, NEW_DOCUMENT opens the receiving app as a separate task
                // entry.
                if (Build.VERSION.SDK_INT >= 21) {
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                }
                // Gives the receiver read access to the FileProvider and content Uris in the
                // stream extras.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // With shareTags on, the title is the category followed by the key: category
                // "Trips" and key "Beach day" give "Trips: Beach day". With shareTags off, the
                // title is the key alone, or empty when the note has no identifier.
                if (AppSettings.shareTags && document.hasIdentifier()) {
                    title += (": " + document.getKey());
                }
                shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                // extra text (key, description, links)
                StringBuilder linksContent = new StringBuilder();
                // The body is built in order: key, blank line, description, each URL on its own
                // line, then the footer when shareTags is on. A separator is added only when text
                // precedes it. Key "K", an empty description and one URL u give "K", newline, u.
                if (document.hasIdentifier()) {
                    linksContent.append(document.getKey());
                }
                String description = document.getDescription();
                if (description.length() != 0) {
                    if (linksContent.length() != 0) {
                        linksContent.append("\n\n");
                    }
                    linksContent.append(description);
                }
                if (!urlList.isEmpty()) {
                    for (String url : urlList) {
                        if (linksContent.length() != 0) {
                            linksContent.append("\n");
                        }
                        linksContent.append(url);
                    }
                }
                if (AppSettings.shareTags) {
                    if (linksContent.length() != 0) {
                        linksContent.append("\n");
                    }
                    linksContent.append(footerText);
                }
                String stringExtra = linksContent.toString();
                // shared_from is a format string wrapping the body. The wrapped text is sent as
                // EXTRA_TEXT and is also written to the attached .txt file.
                if (AppSettings.shareWatermark) {
                    stringExtra = activity.getString(R.string.shared_from, linksContent.toString());
                }
                if (multipleFile) {
                    // the text goes along as an attached file too
                    List<String> lines = new ArrayList<>(1);
                    lines.add(stringExtra);
                    File pathToFile = StorageFiles.writeLines(activity, lines,
                            document.buildFileName(activity) + ".txt");
                    imageUris.add(FileProvider.getUriForFile(activity,
                            "com.belrafen.jarofawesome.provider", pathToFile));
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                }
                shareIntent.putExtra(Intent.EXTRA_TEXT, stringExtra);
                // resolveActivity returns null when no installed app handles the intent. Only the
                // multi-file case has a fallback; a single-file or text share then starts nothing.
                if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                    // With shareDirectly on, the intent is started without a chooser. If that
                    // throws, the chooser is tried. If that also throws, the error message is
                    // shown as a toast instead of crashing.
                    if (AppSettings.shareDirectly) {
                        try {
                            activity.startActivity(shareIntent);
                        } catch (Exception e) {
                            try {
                                activity.startActivity(Intent.createChooser(shareIntent,
                                        activity.getString(R.string.compartir_usando)));
                            } catch (Exception e2) {
                                // handle exception so the app doesn't crash
                                Toast intentError = Toast.makeText(activity,
                                        "Intent Error:\n" + e2.getMessage(), Toast.LENGTH_LONG);
                                intentError.setGravity(Gravity.CENTER, 0, 0);
                                intentError.show();
                            }
                        }
                    } else {
                        activity.startActivity(Intent.createChooser(shareIntent,
                                activity.getString(R.string.compartir_usando)));
                    }
                } else if (multipleFile) {
                    // fall back to sending only the first attachment
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    if (Build.VERSION.SDK_INT >= 21) {
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    }
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    String path = document.getFirstPath();
                    if (!path.startsWith("http")) {
                        Uri uri;
                        if (MediaUtils.isContentUri(path)) {
                            uri = Uri.parse(path);
                        } else {
                            uri = FileProvider.getUriForFile(activity,
                                    "com.belrafen.jarofawesome.provider", new File(path));
                        }
                        if (document.getPrimaryIndex() == 0
                                || document.getPrimaryIndex() == 10) {
                            shareIntent.setType("image/*");
                        } else if (document.getPrimaryIndex() == 1
                                || document.getPrimaryIndex() == 11) {
                            shareIntent.setType("video/*");
                        } else {
                            shareIntent.setType(activity.getContentResolver().getType(uri));
                        }
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    } else {
                        shareIntent.setType("text/plain");
                    }
                    shareIntent.putExtra(Intent.EXTRA_TEXT, linksContent.toString());
                    // If the fallback has no handler either, nothing is started.
                    if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                        if (AppSettings.shareDirectly) {
                            try {
                                activity.startActivity(shareIntent);
                            } catch (Exception e) {
                                try {
                                    activity.startActivity(Intent.createChooser(shareIntent,
                                            activity.getString(R.string.compartir_usando)));
                                } catch (Exception e2) {
                                    // handle exception so the app doesn't crash
                                    Toast intentError = Toast.makeText(activity,
                                            "Intent Error:\n" + e2.getMessage(), Toast.LENGTH_LONG);
                                    intentError.setGravity(Gravity.CENTER, 0, 0);
                                    intentError.show();
                                }
                            }
                        } else {
                            activity.startActivity(Intent.createChooser(shareIntent,
                                    activity.getString(R.string.compartir_usando)));
                        }
                    }
                }
            }
        }

        // Every route through performShare ends here, including routes that only opened a dialog
        // or posted a delayed task. Those tasks keep their own references to the note and views.
        hideShareSave();
    }

    /**
     * The storage explanation's "continue" (see requestStorageAccess) asks for the permission it
     * explained. Returns false for any other dialog.
     */
    protected boolean onStorageExplained(androidx.fragment.app.DialogFragment dialog) {
        // Matches only a dialog whose class is exactly ConfirmDialog and whose title is the
        // permission title set in requestStorageAccess. Any other dialog returns false.
        if (!ConfirmDialog.class.equals(dialog.getClass())
                || ((ConfirmDialog) dialog).getTitle() != R.string.dialog_permits_title) return false;
        // Uses the same permission and request code 22 as requestStorageAccess; the answer arrives
        // in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{AppSettings.apiAtLeast29 ?
                Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
        return true;
    }

    /**
     * Requests the storage permission, explaining it first when needed.
     */
    private void requestStorageAccess() {
        // Below API 29 the write permission is requested, and from API 29 the read permission;
        // otherwise both paths are identical.
        if (!AppSettings.apiAtLeast29) {
            // shouldShowRequestPermissionRationale is true after an earlier denial. In that case a
            // ConfirmDialog explains first; otherwise the system prompt appears at once.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            } else {
                try {
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
                    dialog.setRetainInstance(true);
                    // The dialog is retained across configuration changes. If show throws after
                    // the state is saved, no prompt appears and the action stays pending.
                    dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException ignore) {
                }
            }
        } else {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 22);
            } else {
                try {
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
                    dialog.setRetainInstance(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException ignore) {
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the document-picker request from shareNote is handled here. Other codes reach only
        // the superclass.
        if (requestCode == 30) {
            // A cancelled picker or missing data changes nothing and leaves the dialog open, since
            // shareNote returned without hiding it.
            if (resultCode == RESULT_OK
                    && intent != null
                    && Build.VERSION.SDK_INT >= 19) {
                // Stored in the field because performShare reads it from there and hands it to the
                // tasks.
                activityResultUri = intent.getData();
                if (activityResultUri == null) {
                    Toast accessError = Toast.makeText(activity, "SAF error", Toast.LENGTH_LONG);
                    accessError.setGravity(Gravity.CENTER, 0, 0);
                    accessError.show();
                } else {
                    // Reruns the action remembered in shareNote, now with a target Uri.
                    // currentTab2 decides the branch, and it was the save tab when the picker
                    // opened.
                    performShare(pendingShareType);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and the grant array are ignored, and the permission is re-read through
        // AppSettings. Any result, including a prompt dismissed without an answer, is judged by
        // the real permission state.
        hasPermission = AppSettings.hasReadStoragePermission(activity);
        if (hasPermission) {
            // performShare checks hasPermission again and, now that it is true, starts the export.
            performShare(pendingShareType);
        } else {
            // On denial the pending action is dropped and the dialog closes.
            hideShareSave();
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // check accent color
        int _themeColorAccent = AppSettings.getThemeColor(activity, R.attr.themeColorAccent);
        if (_themeColorAccent != accentColor) {
            accentColor = _themeColorAccent;
            shareTabIcon.setColorFilter(accentColor);
            saveTabIcon.setColorFilter(accentColor);
        }
    }

    private void selectTab(int tab) {
        // Selecting the current tab again does nothing.
        if (tab != currentTab2) {
            currentTab2 = tab;
            // Tab 0, share: the left tab is raised highest, the strips under the two other tabs
            // are shown, and the buttons show the share icons and labels.
            if (tab == 0) {
                firstTab.setBackgroundResource(R.drawable.dialog_bg_tab_left_selected);
                secondTab.setBackgroundResource(R.drawable.dialog_bg_tab_center_unselected);
                thirdTab.setBackgroundResource(R.drawable.dialog_bg_tab_right_unselected);
                firstTabBottom.setVisibility(View.GONE);
                firstSecondTabBottom.setVisibility(View.GONE);
                secondTabBottom.setVisibility(View.VISIBLE);
                secondThirdTabBottom.setVisibility(View.VISIBLE);
                thirdTabBottom.setVisibility(View.VISIBLE);
                ViewCompat.setElevation(firstTab, 4.0f);
                ViewCompat.setElevation(secondTab, 3.0f);
                ViewCompat.setElevation(thirdTab, 2.0f);
                asTextIcon.setImageResource(R.drawable.ic_send_as_text);
                asImageIcon.setImageResource(R.drawable.ic_send_as_image2);
                asPdfIcon.setImageResource(R.drawable.ic_send_as_pdf);
                asTextLabel.setText(R.string.share_attached);
                asImageLabel.setText(R.string.share_as_image);
                asPdfLabel.setText(R.string.share_as_pdf);
                shareAsImageView.setBackgroundColor(dialogBgColor);
                // The PDF row gets the locked background when PDF features are not entitled;
                // performShare then answers that button with the premium dialog.
                if (AppSettings.printPdfEntitled) {
                    shareAsPdfView.setBackgroundColor(dialogBgColor);
                } else {
                    shareAsPdfView.setBackgroundColor(lockedBgColor);
                }
            } else if (tab == 1) {
                // Tab 1, save: the centre tab is raised, strips are shown only under the left and
                // right tabs, and the buttons switch to the save icons and labels.
                firstTab.setBackgroundResource(R.drawable.dialog_bg_tab_left_unselected);
                secondTab.setBackgroundResource(R.drawable.dialog_bg_tab_center_selected);
                thirdTab.setBackgroundResource(R.drawable.dialog_bg_tab_right_unselected);
                firstTabBottom.setVisibility(View.VISIBLE);
                firstSecondTabBottom.setVisibility(View.GONE);
                secondTabBottom.setVisibility(View.GONE);
                secondThirdTabBottom.setVisibility(View.GONE);
                thirdTabBottom.setVisibility(View.VISIBLE);
                ViewCompat.setElevation(firstTab, 3.0f);
                ViewCompat.setElevation(secondTab, 4.0f);
                ViewCompat.setElevation(thirdTab, 2.0f);
                asTextIcon.setImageResource(R.drawable.ic_save_as_text);
                asImageIcon.setImageResource(R.drawable.ic_save_as_image);
                asPdfIcon.setImageResource(R.drawable.ic_save_as_pdf);
                asTextLabel.setText(R.string.save_as_text);
                asImageLabel.setText(R.string.save_as_image);
                asPdfLabel.setText(R.string.save_as_pdf);
                shareAsImageView.setBackgroundColor(dialogBgColor);
                if (AppSettings.printPdfEntitled) {
                    shareAsPdfView.setBackgroundColor(dialogBgColor);
                } else {
                    shareAsPdfView.setBackgroundColor(lockedBgColor);
                }
            } else {
                // Any value other than 0 or 1 paints the print tab. The first button becomes
                // cancel, the second the PDF options and the third print, matching the branches in
                // performShare.
                firstTab.setBackgroundResource(R.drawable.dialog_bg_tab_left_unselected);
                secondTab.setBackgroundResource(R.drawable.dialog_bg_tab_center_unselected);
                thirdTab.setBackgroundResource(R.drawable.dialog_bg_tab_right_selected);
                firstTabBottom.setVisibility(View.VISIBLE);
                firstSecondTabBottom.setVisibility(View.VISIBLE);
                secondTabBottom.setVisibility(View.VISIBLE);
                secondThirdTabBottom.setVisibility(View.GONE);
                thirdTabBottom.setVisibility(View.GONE);
                ViewCompat.setElevation(firstTab, 3.0f);
                ViewCompat.setElevation(secondTab, 2.0f);
                ViewCompat.setElevation(thirdTab, 4.0f);
                asTextIcon.setImageResource(R.drawable.ic_cancel);
                // Only on this tab is the first button's icon tinted with the accent color.
                asTextIcon.setColorFilter(accentColor);
                asTextLabel.setText(R.string.cancel);
                asImageIcon.setImageResource(R.drawable.ic_pdf_options);
                asImageLabel.setText(R.string.pdf_options);
                asPdfIcon.setImageResource(R.drawable.ic_print);
                asPdfLabel.setText(R.string.print_pdf);
                // On the print tab both the options row and the print row are PDF features, so
                // both get the locked background without the entitlement.
                if (AppSettings.printPdfEntitled) {
                    shareAsImageView.setBackgroundColor(dialogBgColor);
                    shareAsPdfView.setBackgroundColor(dialogBgColor);
                } else {
                    shareAsImageView.setBackgroundColor(lockedBgColor);
                    shareAsPdfView.setBackgroundColor(lockedBgColor);
                }
            }
        }
    }

    /** Shows or hides the share/save dialog (animated). */
    void toggleShareSave() {
        // Works as a toggle: a visible dialog is hidden with the slide-out animation.
        if (shareSaveView.getVisibility() == View.VISIBLE) {
            hideShareSave();
            return;
        }
        // By default the dialog rises from one own height below its place. When isLandscape is
        // false, it slides in from one own width to the right instead.
        TranslateAnimation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        if (!isLandscape) {
            slide = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        }
        // 300 ms, the same duration hideShareSave uses.
        slide.setDuration(300);
        // The view is made visible before the animation starts, so the slide is drawn.
        shareSaveView.setVisibility(View.VISIBLE);
        shareSaveView.startAnimation(slide);
    }

    void hideShareSave() {
        // An already hidden dialog needs nothing. This lets performShare call hideShareSave on
        // every route.
        if (shareSaveView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Below API 21 the dialog disappears without animation.
        if (Build.VERSION.SDK_INT < 21) {
            shareSaveView.setVisibility(View.GONE);
            return;
        }
        // Mirrors toggleShareSave: slides down by its own height, or to the right by its own width
        // when isLandscape is false.
        TranslateAnimation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        if (!isLandscape) {
            slide = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        }
        slide.setDuration(300);
        shareSaveView.startAnimation(slide);
        // GONE is set from a runnable posted with postOnAnimation, which runs on the next
        // animation frame.
        shareSaveView.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                shareSaveView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Saves the note as a text file.
     */
    private static class SaveTextTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak reference, so the task does not keep a destroyed activity alive. Each phase fetches
         * it again and gives up if it is gone.
         */
        private final WeakReference<ActivityBaseShare> shareRef;
        /** the note to export. */
        ItemRecord document;
        /** export path (returned to onPostExecute). */
        String savedPath;
        /**
         * Picker target. Null means StorageFiles.writeItemRecord chooses the location.
         */
        Uri targetUri;
        /**
         * Set true only after a successful write. It stays false when the activity is gone, the
         * stream is null or an IOException occurs.
         */
        boolean saved = false;

        SaveTextTask(ActivityBaseShare activity, ItemRecord document, Uri targetUri) {
            this.shareRef = new WeakReference<>(activity);
            this.document = document;
            this.targetUri = targetUri;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityBaseShare activity = shareRef.get();
            // Both the activity and the note are checked, because the task can start after the
            // activity finished.
            if (activity == null || activity.isFinishing() || document == null) {
                return null;
            }
            if (targetUri == null) {
                // The returned LabeledFlag's label is used as the saved path and its selected
                // state as the success flag.
                LabeledFlag saveFlag = StorageFiles.writeItemRecord(activity, document);
                savedPath = saveFlag.getLabel();
                saved = saveFlag.isSelected();
            } else {
                // For a picker Uri, the toast shows the Uri's path, which is not a file-system
                // path.
                savedPath = targetUri.getPath();
                OutputStream out;
                try {
                    out = activity.getContentResolver().openOutputStream(targetUri);
                    if (out != null) {
                        // The text is encoded with the platform default charset, because
                        // getBytes() is called without one.
                        out.write(document.getDisplayText().getBytes());
                        out.flush();
                        out.close();
                        saved = true;
                    }
                } catch (IOException e) {
                    saved = false;
                }
                // Any persisted write grant on the picked document is released once the write has
                // been attempted.
                if (Build.VERSION.SDK_INT >= 19) {
                    try {
                        activity.getContentResolver().releasePersistableUriPermission(targetUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (SecurityException ignored) {
                        // no persisted grant was held for this document
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityBaseShare activity = shareRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // msg_save_ok and msg_save_error both take the path as their format argument.
            String message = saved ? activity.getString(R.string.msg_save_ok, savedPath)
                    : activity.getString(R.string.msg_save_error, savedPath);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            // Releases the lock set in performShare. This is skipped when the activity is gone.
            activity.unlockOrientation();
        }
    }

    /**
     * Creates the PDF of the note and shares, saves or prints it.
     */
    private static class PdfExportTask extends AsyncTask<Void, Void, Void> {
        /**
         * viewRef holds the note cell passed from performShare. Its width sets the ratio between
         * screen and page sizes.
         */
        private final WeakReference<ActivityBaseShare> shareRef;
        private final WeakReference<View> viewRef;
        /**
         * pdfDocument, currentPage, canvas, pageNumber and yOffset form the drawing cursor shared
         * by doInBackground, drawRow, renderCell and startNewPage.
         */
        PdfDocument pdfDocument;
        PdfDocument.Page currentPage;
        int pageNumber;
        /** the note to export. */
        ItemRecord document;
        /** Uri chosen with the document picker, or null. */
        Uri targetUri;
        Canvas canvas;
        Paint paint;
        Paint datePaint;
        String pdfPath;
        /**
         * Set only when a file is ready to send: the picked Uri after a successful write, or a
         * FileProvider Uri on the share tab. onPostExecute shares only when it is non-null.
         */
        Uri pdfUri;
        /** set when something was drawn on the last page. */
        boolean hasContent = false;
        /**
         * Vertical position of the next drawing on the current page. It starts at margin and
         * advances by each drawn bitmap's height.
         */
        int yOffset;
        /** margin on every side of every page. */
        int margin = (int) (AppSettings.defaultPageMargin * 118.0f);
        /** printable width. */
        int pageWidth = 2480 - margin * 2;
        /** printable height. */
        int pageHeight = 3508 - margin * 2;
        int backgroundColor;
        float scale;
        float textScale;
        float cellTextSize;
        float cellScale;
        int padding;
        ViewGroup.LayoutParams layoutParams;
        /** Was saved. */
        boolean saved = false;


        /**
         * mosaicView is the cell measured for the scale. A null targetUri sends the PDF to app
         * storage through StorageFiles.savePdf.
         */
        PdfExportTask(ActivityBaseShare activity, ItemRecord note, View mosaicView, Uri targetUri) {
            this.shareRef = new WeakReference<>(activity);
            this.document = note;
            this.viewRef = new WeakReference<>(mosaicView);
            this.targetUri = targetUri;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityBaseShare activity = shareRef.get();
            if (activity == null || activity.isFinishing() || document == null) {
                return null;
            }

            // Compute the scale factor between parent container size and PDF page size
            int parentWidth = viewRef.get().getMeasuredWidth();
            // A view that has not been laid out reports width 0. Measuring with two zero specs,
            // which means UNSPECIFIED, gives its natural width instead.
            if (parentWidth <= 0) {
                // Container wasn't laid out, force to measure
                viewRef.get().measure(0, 0);
                parentWidth = viewRef.get().getMeasuredWidth();
            }
            // Ratio of printable width to cell width. With margin 118 (defaultPageMargin 1), the
            // printable width is 2480 - 236 = 2244. A cell 1080 pixels wide then gives a scale of
            // about 2.08, and with defaultTextReduction 50, textScale is about 1.04.
            scale = pageWidth * 1.0f / parentWidth;
            textScale = AppSettings.defaultTextReduction * scale / 100.0f;
            cellScale = AppSettings.defaultImageReduction * scale / 100.0f;
            // When the cell is wider than the page, textScale becomes scale itself, and
            // defaultTextReduction no longer applies. cellScale keeps its reduction.
            if (scale < 1) {
                textScale = scale;
            }
            // Bottom padding under each text block and after each single-media row.
            padding = (int) (AppSettings.itemPadding * textScale);
            // text size of the file-name cells
            cellTextSize = 17f * AppSettings.textSp1Size * textScale;
            //
            backgroundColor = AppSettings.getThemeColor(activity, R.attr.themeColorBg);
            int colorDate = ContextCompat.getColor(activity, R.color.textDarkGray);
            datePaint = new Paint();
            datePaint.setColor(colorDate);

            // Calculate image dimensions
            int paddingLeft = pageWidth;
            int imageWidth1 = paddingLeft / 6;
            int imageWidth2 = (paddingLeft * 5) / 6;

            // Start building the PDF
            pdfDocument = new PdfDocument();
            // Page numbers start at 1, and startNewPage increments them.
            pageNumber = 1;
            // Every page is 2480 by 3508, with margin left free on each side inside that area.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                    2480,
                    3508,
                    pageNumber
                ).create();
            currentPage = pdfDocument.startPage(pageInfo);
            canvas = currentPage.getCanvas();
            paint = new Paint();
            paint.setColor(backgroundColor);
            // Fills the first page with the theme background, as startNewPage does for later
            // pages.
            canvas.drawColor(backgroundColor);
            yOffset = margin;

            // Shared layout params for the text views and for renderCell's file cell.
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // draw the key header
            if (document.hasIdentifier()) {
                // The header is a TextView laid out off-screen at the printable width and then
                // drawn as a bitmap. The header and the label below do not check for page
                // overflow, because they start at the top of page 1.
                String headerText = document.getKey();
                TextView headerView = new TextView(activity);
                headerView.setBackgroundColor(backgroundColor);
                headerView.setLayoutParams(layoutParams);
                headerView.setWidth(pageWidth);
                headerView.setPadding(0, 0, 0, padding);
                headerView.setText(DateTextHelper.toStyledText(headerText));
                DateTextHelper.applyTextStyle(activity, document.getSettings(), headerView, textScale);
                // EXACTLY fixes the width to the printable width, and UNSPECIFIED lets the height
                // grow with the text.
                headerView.measure(View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.UNSPECIFIED));
                headerView.layout(0, 0, headerView.getMeasuredWidth(),
                        headerView.getMeasuredHeight());
                //
                Bitmap headerBmp = BitmapUtils.viewToBitmap(activity, headerView);
                if (headerBmp != null) {
                    // Drawn at the left margin. yOffset then moves down by the bitmap height,
                    // which includes the bottom padding.
                    canvas.drawBitmap(headerBmp, margin, yOffset, paint);
                    yOffset += headerBmp.getHeight();
                }
            }
            // draw note label
            TextView labelView = new TextView(activity);
            labelView.setBackgroundColor(backgroundColor);
            labelView.setLayoutParams(layoutParams);
            labelView.setWidth(pageWidth);
            labelView.setPadding(0, 0, 0, padding);
            labelView.setText(document.getTypeLabel());
            // Label size in pixels is 16 × textSp1Size × textScale.
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp1Size * 16f * textScale);
            labelView.setTextColor(ContextCompat.getColor(activity, R.color.textNormal));
            labelView.setGravity(Gravity.START);
            labelView.measure(View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.UNSPECIFIED));
            labelView.layout(0, 0, labelView.getMeasuredWidth(), labelView.getMeasuredHeight());
            //
            Bitmap labelBmp = BitmapUtils.viewToBitmap(activity, labelView);
            if (labelBmp != null) {
                canvas.drawBitmap(labelBmp, margin, yOffset, paint);
                yOffset += labelBmp.getHeight();
            }

            // the note items
            int grid_bigXL, grid_bigXXL;
            // One pass per index below getMaxIndex. Each index can contribute media and then a raw
            // title, in that order.
            for (int i = 0; i < document.getMaxIndex(); i++) {
                if (document.hasSourceAt(i)) {
                    List<String> mediaPaths = document.getSourceUrlsAt(i);
                    List<Integer> mediaTypes = document.getSourceIdsAt(i);
                    List<String> _encrypteds = document.getSourceUrlsAt(i);
                    // numImgs picks the layout: one row, up to six stacked rows, or a mosaic.
                    int numImgs = mediaPaths.size();
                    // Reproduces the cell's on-screen width: screen width minus both outer
                    // margins, or the screen height when isLandscape is false.
                    int cellWidth =
                            (activity.screenWidth - AppSettings.outerMargin * 2);
                    if (!activity.isLandscape) {
                        cellWidth = activity.screenHeight;
                    }
                    // Target media width. With bigImages it scales by cellScale alone; otherwise
                    // by the mean of textScale and cellScale. Width 1032, textScale 1.04 and
                    // cellScale 2.08 give (int)(1032 × 1.56) = 1609.
                    if (AppSettings.bigImages) {
                        grid_bigXL = (int) (cellWidth * cellScale);
                    } else {
                        grid_bigXL = (int) (cellWidth * ((textScale + cellScale) / 2));
                    }
                    // A single item is drawn as one centred row.
                    if (numImgs == 1) {
                        drawRow(activity,
                                mediaPaths.get(0),
                                mediaTypes.get(0),
                                _encrypteds.get(0),
                                grid_bigXL);
                    } else {
                        // With several images and isLandscape true, the width shrinks by two
                        // baseUnits × scale with bigImages, or by four baseUnits × textScale
                        // without it.
                        if (activity.isLandscape) {
                            if (AppSettings.bigImages) {
                                grid_bigXL = (int) (grid_bigXL - AppSettings.baseUnit * 2 * scale);
                            } else {
                                grid_bigXL = (int) (grid_bigXL - AppSettings.baseUnit * 4 * textScale);
                            }
                        }
                        // A label equal to mosaicStyleOffLabel draws each item as its own row.
                        // This is capped at six items and at the shorter of the path and type
                        // lists.
                        if (document.getLabel(i).equals(AppSettings.mosaicStyleOffLabel)) {
                            for (grid_bigXXL = 0; grid_bigXXL < mediaPaths.size()
                                    && grid_bigXXL < mediaTypes.size()
                                    && grid_bigXXL < 6; grid_bigXXL++) {
                                drawRow(activity,
                                        mediaPaths.get(grid_bigXXL),
                                        mediaTypes.get(grid_bigXXL),
                                        _encrypteds.get(grid_bigXXL),
                                        grid_bigXL);
                            }
                        } else {
                            // Mosaic layouts with big images lose one more baseUnit × scale.
                            if (AppSettings.bigImages) {
                                grid_bigXL = (int) (grid_bigXL - AppSettings.baseUnit * scale);
                            }
                            String style = document.getLabel(i);
                            // Width factors per image for this count and style. Each image is
                            // loaded at round(grid_bigXL × factor), so 1500 × 0.5 gives 750.
                            List<Float> widthsF = NotesDatabase.getInstance(activity).getMosaicFactors(numImgs, style);
                            FrameLayout mosaicCellView = new FrameLayout(activity);
                            mosaicCellView.setBackgroundColor(backgroundColor);
                            mosaicCellView.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            // If the frame is null, no media is drawn for this index; its raw
                            // title still is.
                            FrameLayout mosaicFrame =
                                    BitmapUtils.buildMosaicLayout(activity, mosaicCellView, numImgs, style);
                            FrameLayout mosaicView;
                            if (mosaicFrame != null) {
                                int child = 0;
                                for (; child < numImgs; child++) {
                                    // image views are tagged img0, img1, ...
                                    ImageView imgView =
                                            mosaicFrame.findViewWithTag("img" + (child));
                                    if (imgView != null) {
                                        int imageWidth =
                                                Math.round(((grid_bigXL) * (widthsF.get(child))));
                                        int imageType = 0;
                                        // A missing type entry defaults to 0.
                                        if (mediaTypes.size() > child) {
                                            imageType = mediaTypes.get(child);
                                        }
                                        ThumbnailState images = NoteMediaLoader.loadMedia(activity,
                                                mediaPaths.get(child),
                                                imageType,
                                                _encrypteds.get(child),
                                                imageWidth,
                                                true);
                                        // Without a bitmap, the slot shows the type icon centred
                                        // in a square of imageWidth.
                                        if (images.isBitmapNull()) {
                                            imgView.setImageResource(MediaUtils.iconForType(imageType));
                                            imgView.setMinimumWidth(imageWidth);
                                            imgView.setMinimumHeight(imageWidth);
                                            imgView.setScaleType(ImageView.ScaleType.CENTER);
                                        } else {
                                            imgView.setImageBitmap(images.getBitmap());
                                        }
                                    }
                                }
                                // Draw bitmap
                                if (AppSettings.bigImages) {
                                    // With bigImages the mosaic is forced to the printable width.
                                    // Otherwise the width is UNSPECIFIED and the mosaic takes its
                                    // natural width.
                                    mosaicFrame.measure(
                                            View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                                            View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.UNSPECIFIED));
                                } else {
                                    mosaicFrame.measure(
                                            View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.UNSPECIFIED),
                                            View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.UNSPECIFIED));
                                }
                                mosaicFrame.layout(0, 0, mosaicFrame.getMeasuredWidth(),
                                        mosaicFrame.getMeasuredHeight());
                                mosaicView = mosaicFrame;
                                Bitmap mosaicFrameBmpMap = BitmapUtils.viewToBitmap(activity, mosaicFrame);
                                if (mosaicFrameBmpMap != null) {
                                    int mosaicFrameHeight = mosaicFrameBmpMap.getHeight();
                                    // grid_bigXL is reused here as the x position that centres the
                                    // mosaic. With margin 118, printable width 2244 and a mosaic
                                    // 1800 wide: 118 + (2244 - 1800) / 2 = 340.
                                    grid_bigXL = margin + (pageWidth - mosaicView.getWidth()) / 2;
                                    // A mosaic that would cross the bottom edge moves to a new
                                    // page first. One taller than the printable height is still
                                    // drawn from the top margin.
                                    if (yOffset + mosaicFrameHeight > margin + pageHeight) {
                                        startNewPage();
                                    }
                                    canvas.drawBitmap(mosaicFrameBmpMap, grid_bigXL, yOffset, paint);
                                    yOffset += mosaicFrameHeight;
                                    // If the cursor is already past the bottom after drawing, the
                                    // next page starts now, so the next item begins at the top.
                                    if (yOffset > margin + pageHeight) {
                                        startNewPage();
                                    }
                                }
                            }
                        }
                    }
                }
                // The raw title of the index is drawn after its media, styled from getExtra(i)
                // through DateTextHelper.
                if (document.hasRawTitle(i)) {
                    String shortcutHeader =
                            document.getRawTitle(i);
                    TextView shortcutView = new TextView(activity);
                    shortcutView.setBackgroundColor(backgroundColor);
                    shortcutView.setLayoutParams(layoutParams);
                    shortcutView.setWidth(pageWidth);
                    shortcutView.setPadding(0, 0, 0, padding);
                    shortcutView.setText(DateTextHelper.toStyledText(shortcutHeader));
                    DateTextHelper.applyTextStyle(activity, document.getExtra(i), shortcutView, textScale);
                    shortcutView.measure(View.MeasureSpec.makeMeasureSpec(pageWidth,
                            View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(pageHeight,
                                    View.MeasureSpec.UNSPECIFIED));
                    shortcutView.layout(0, 0, shortcutView.getMeasuredWidth(),
                            shortcutView.getMeasuredHeight());

                    //
                    Bitmap shortcutBmp = BitmapUtils.viewToBitmap(activity, shortcutView);
                    if (shortcutBmp != null) {
                        // Draw bitmap
                        int shortcutHeight = shortcutBmp.getHeight();
                        // Same paging rule as for media: start a new page first when the block
                        // does not fit.
                        if (yOffset + shortcutHeight > margin + pageHeight) {
                            startNewPage();
                        }
                        canvas.drawBitmap(shortcutBmp, margin, yOffset, paint);
                        yOffset += shortcutHeight;
                        if (yOffset > margin + pageHeight) {
                            startNewPage();
                        }
                    }
                }
            }

            // True when the cursor moved below the top margin on the last page. onPostExecute uses
            // it to choose the error wording.
            hasContent = yOffset > margin;
            // The open page must be finished before the document is written.
            pdfDocument.finishPage(currentPage);

            // Write the PDF
            if (targetUri == null) {
                // A non-empty return from savePdf counts as success.
                pdfPath = StorageFiles.savePdf(
                        activity,
                        pdfDocument,
                        document.buildFileName(activity)
                );
                saved = !pdfPath.equals("");
            } else {
                pdfPath = StorageFiles.writePdfToUri(activity, targetUri, pdfDocument);
                // From writePdfToUri, an empty returned string is taken as success. This is the
                // opposite of savePdf above, where a non-empty path means success.
                saved = pdfPath.equals("");
                if (saved) {
                    // PDF saved ok
                    pdfUri = targetUri;
                    pdfPath = targetUri.getPath();
                }
            }
            // Closed once it has been written in either branch. The document is not used after
            // this.
            pdfDocument.close();

            // Only a share from the share tab needs a FileProvider Uri for the saved file. Saving
            // and printing use pdfPath.
            if (targetUri == null
                    && saved) {
                if (activity.currentTab2 == 0) {
                    pdfUri = FileProvider.getUriForFile(
                            activity,
                            activity.getApplicationContext().getPackageName() + ".provider",
                            new File(pdfPath));
                }
            }
            return null;
        }

        /**
         * Draws one media item on its own row.
         */
        private void drawRow(Activity activity, String path, Integer mediaType,
                             String _encrypted, int imageWidth) {

            // Loads the media scaled to imageWidth. The last argument passes the bigImages
            // setting.
            ThumbnailState images = NoteMediaLoader.loadMedia(
                    activity,
                    path,
                    mediaType,
                    _encrypted,
                    imageWidth,
                    AppSettings.bigImages
            );
            Bitmap bmp;
            // Media without a bitmap is drawn as a file cell, with an icon and a name, by
            // renderCell.
            if (images.isBitmapNull()) {
                bmp = renderCell(activity, mediaType, _encrypted);
            } else {
                bmp = images.getBitmap();
            }
            // If even the file cell could not be rendered, nothing is drawn and the cursor stays
            // where it was.
            if (bmp == null) {
                return;
            }
            int rectHeight = bmp.getHeight();
            if (yOffset + rectHeight > margin + pageHeight) {
                startNewPage();
            }
            // Centred horizontally at margin + (pageWidth - width) / 2.
            canvas.drawBitmap(bmp, margin + (pageWidth - bmp.getWidth()) / 2, yOffset, paint);
            // Unlike mosaics, single rows add padding below.
            yOffset += rectHeight + padding;
            if (yOffset > margin + pageHeight) {
                startNewPage();
            }
        }

        private Bitmap renderCell(Context context, int mediaType, String label) {

            // File icon with the name on its right
            ConstraintLayout imageView = (ConstraintLayout) View.inflate(context, R.layout.cell_media_file, null);
            imageView.setBackgroundColor(backgroundColor);
            imageView.setLayoutParams(layoutParams);

            ImageView icon = (ImageView) imageView.findViewById(R.id.file_icon);
            icon.setImageResource(MediaUtils.iconForType(mediaType));
            // This local shadows the task's layoutParams field. Its width and height size the icon
            // to two baseUnits × scale.
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(
                        (int) (AppSettings.baseUnit * 2 * scale), (int) (AppSettings.baseUnit * 2 * scale));
            }
            layoutParams.width = (int) (AppSettings.baseUnit * 2 * scale);
            layoutParams.height = (int) (AppSettings.baseUnit * 2 * scale);

            TextView rawTitleView = (TextView) imageView.findViewById(R.id.file_name);
            rawTitleView.setText(label);
            // cellTextSize is 17 × textSp1Size × textScale pixels, computed in doInBackground.
            rawTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSize);
            // A left padding of outerMargin × scale separates the name from the icon.
            rawTitleView.setPadding((int) (AppSettings.outerMargin * scale), 0, 0, 0);

            imageView.setPadding(0, 0, 0, padding);

            // Laid out at the printable width, so the bitmap lines up with the page.
            imageView.measure(
                    View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.UNSPECIFIED));
            imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
            return BitmapUtils.viewToBitmap(context, imageView);
        }

        /**
         * Finishes the current page and starts a new one.
         */
        private void startNewPage() {
            // The current page is finished before the next one starts, since PdfDocument allows
            // only one open page.
            pdfDocument.finishPage(currentPage);
            pageNumber++;
            PdfDocument.PageInfo newPageInfo = new PdfDocument.PageInfo.Builder(
                    2480,
                    3508,
                    pageNumber
                ).create();
            currentPage = pdfDocument.startPage(newPageInfo);
            canvas = currentPage.getCanvas();
            // New pages get the same background fill as the first.
            canvas.drawColor(backgroundColor);
            // The cursor returns to the top margin of the new page.
            yOffset = margin;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityBaseShare activity = shareRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Three outcomes. A Uri on the share tab sends an intent. A saved file on the print
            // tab is printed. Anything else shows a save or error toast.
            if (pdfUri != null
                    && activity.currentTab2 == 0) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                if (Build.VERSION.SDK_INT >= 21) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("application/pdf");
                // Same title rule as performShare: category plus ": key" with shareTags, otherwise
                // the key or an empty string.
                String title = "";
                if (AppSettings.shareTags) {
                    title = document.getCategoryName();
                    if (document.hasIdentifier()) {
                        title += (": " + document.getKey());
                    }
                } else {
                    if (document.hasIdentifier()) {
                        title = document.getKey();
                    }
                }
                intent.putExtra(Intent.EXTRA_TITLE, title);
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    if (AppSettings.shareDirectly) {
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            try {
                                activity.startActivity(Intent.createChooser(intent,
                                        activity.getString(R.string.compartir_usando)));
                            } catch (Exception e2) {
                                // handle exception so the app doesn't crash
                                Toast intentError = Toast.makeText(activity,
                                        "Intent Error:\n" + e2.getMessage(), Toast.LENGTH_LONG);
                                intentError.setGravity(Gravity.CENTER, 0, 0);
                                intentError.show();
                            }
                        }
                    } else {
                        activity.startActivity(Intent.createChooser(intent,
                                activity.getString(R.string.compartir_usando)));
                    }
                } else {
                    // no_app_for_intent takes the Uri string as its argument.
                    Toast accessError = Toast.makeText(activity,
                            activity.getString(R.string.no_app_for_intent, pdfUri.toString()),
                            Toast.LENGTH_LONG);
                    accessError.setGravity(Gravity.CENTER, 0, 0);
                    accessError.show();
                }
            } else if (saved && activity.currentTab2 == 2) {
                // Prints the file path returned by savePdf.
                PdfPrintAdapter.printPdf(
                        activity,
                        pdfPath
                );
            } else {
                String message;
                if (saved) {
                    message = activity.getString(R.string.msg_save_ok, pdfPath);
                } else {
                    // Error wording: the returned string when a picker Uri was used, the external
                    // directory when pages had content, otherwise "no memory".
                    String errorPath;
                    if (targetUri != null) {
                        errorPath = pdfPath;
                    } else if (hasContent) {
                        File dir = StorageFiles.getExternalDir(activity, null);
                        errorPath = dir != null ? dir.getPath() : "path error";
                    } else {
                        errorPath = "no memory";
                    }
                    message = activity.getString(R.string.msg_save_error, errorPath);
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
            // Unlocks the orientation and dismisses the progress dialog shown by performShare.
            activity.unlockOrientation();
            activity.registerScreenOffReceiver();
        }
    }

    /**
     * Saves the note cell as a PNG image and restores the cell views.
     */
    private static class SaveMosaicTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityBaseShare> shareRef;
        /** the note to export. */
        ItemRecord document;
        /**
         * viewRef is the tag scroll, viewRef2 the shared-by line and viewRef3 the actions
         * container. performShare changes them before the capture, and onPostExecute restores
         * them.
         */
        private final WeakReference<View> viewRef;
        private final WeakReference<View> viewRef2;
        private final WeakReference<View> viewRef3;
        Uri savedUri = null;
        Uri targetUri;
        boolean saved = false;

        SaveMosaicTask(ActivityBaseShare activity, ItemRecord document,
                       View signatureView, View sharedView, View containerView, Uri targetUri) {
            this.shareRef = new WeakReference<>(activity);
            this.document = document;
            this.viewRef = new WeakReference<>(signatureView);
            this.viewRef2 = new WeakReference<>(sharedView);
            this.viewRef3 = new WeakReference<>(containerView);
            this.targetUri = targetUri;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityBaseShare activity = shareRef.get();
            if (activity == null || activity.isFinishing() || document == null) {
                return null;
            }
            // Renders the cell as it looks after performShare's preparations.
            Bitmap bitmap =
                    BitmapUtils.viewToBitmap(activity, activity.layoutBinding.cellAwe);
            if (bitmap != null) {
                // Here saved means only that a bitmap was captured; savedUri tells whether the
                // file was written.
                saved = true;
                if (targetUri != null) {
                    savedUri = BitmapUtils.saveBitmapToUri(activity, bitmap, targetUri);
                } else {
                    // Without a picker Uri, the image goes to the JarOfAwesome folder under the
                    // note's file name plus ".png".
                    savedUri =
                            BitmapUtils.saveBitmap(activity, bitmap,
                                    "JarOfAwesome",
                                    document.buildFileName(activity) + ".png");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityBaseShare activity = shareRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            String message;
            // A null savedUri is a failure. If a bitmap was captured, the message names the
            // folder; otherwise it says "no memory".
            if (savedUri == null) {
                File dir = StorageFiles.getExternalDir(activity, "JarOfAwesome");
                message = activity.getString(R.string.msg_save_error,
                        saved
                                ? (dir != null ? dir.getPath() : "path error")
                                : "no memory");
            } else {
                message = activity.getString(R.string.msg_save_ok, savedUri.getPath());
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            // Tags are shown again only if performShare hid them, which happens when shareTags is
            // off.
            if (!AppSettings.shareTags) {
                viewRef.get().setVisibility(View.VISIBLE);
            }
            viewRef2.get().setVisibility(View.GONE);
            viewRef3.get().setVisibility(View.VISIBLE);
            // Collapses the cell back only if performShare expanded it and the short notes were
            // visible before. The "more" link returns only if it was visible too.
            if (activity.layoutReady
                    && activity.pdfOptionsVisible
                    && document.hasDescription()) {
                activity.layoutBinding.notesShort.setVisibility(View.VISIBLE);
                if (document.hasSources()) {
                    activity.layoutBinding.shortMediaContainer.setVisibility(View.VISIBLE);
                }
                activity.layoutBinding.sectionsContainer.setVisibility(View.GONE);
                activity.layoutBinding.notesFull.setVisibility(View.GONE);
                if (activity.printVisible) {
                    activity.layoutBinding.notesMore.setVisibility(View.VISIBLE);
                }
            }
            activity.unlockOrientation();
        }
    }

    /**
     * Creates an image of the note cell and shares it.
     */
    private static class ShareMosaicTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityBaseShare> shareRef;
        /** the note to share. */
        ItemRecord document;
        private final WeakReference<View> viewRef;
        private final WeakReference<View> viewRef2;
        private final WeakReference<View> viewRef3;
        boolean saved = false;

        ShareMosaicTask(ActivityBaseShare activity, ItemRecord document,
                        View signatureView, View sharedView, View containerView) {
            this.shareRef = new WeakReference<>(activity);
            this.document = document;
            this.viewRef = new WeakReference<>(signatureView);
            this.viewRef2 = new WeakReference<>(sharedView);
            this.viewRef3 = new WeakReference<>(containerView);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityBaseShare activity = shareRef.get();
            if (activity == null || activity.isFinishing() || document == null) {
                return null;
            }
            Bitmap bitmap =
                    BitmapUtils.viewToBitmap(activity, activity.layoutBinding.cellAwe);
            // Cleared first, so a failed save does not leave the Uri of an earlier image for
            // onPostExecute or persistMosaic.
            mosaicUri = null;
            if (bitmap != null) {
                saved = true;
                // Always saved as temp/mosaic.png.
                mosaicUri =
                        BitmapUtils.saveBitmap(activity, bitmap,
                                "temp",
                                "mosaic.png");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityBaseShare activity = shareRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= 21) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
            String title = "";
            if (AppSettings.shareTags) {
                title = document.getCategoryName();
                if (document.hasIdentifier()) {
                    title += (": " + document.getKey());
                }
            } else {
                if (document.hasIdentifier()) {
                    title = document.getKey();
                }
            }
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            // The static field is read once into a local for the rest of the method.
            Uri uri = mosaicUri;
            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // With no handler, nothing is started, but the cell views below are still
                // restored.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    if (AppSettings.shareDirectly) {
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            try {
                                activity.startActivity(Intent.createChooser(intent,
                                        activity.getString(R.string.compartir_usando)));
                            } catch (Exception e2) {
                                // handle exception so the app doesn't crash
                                Toast intentError = Toast.makeText(activity,
                                        "Intent Error:\n" + e2.getMessage(), Toast.LENGTH_LONG);
                                intentError.setGravity(Gravity.CENTER, 0, 0);
                                intentError.show();
                            }
                        }
                    } else {
                        activity.startActivity(Intent.createChooser(intent,
                                activity.getString(R.string.compartir_usando)));
                    }
                }
            } else {
                File dir = StorageFiles.getExternalDir(activity, "temp");
                String message = activity.getString(R.string.msg_save_error,
                        saved
                                ? (dir != null ? dir.getPath() : "path error")
                                : "no memory");
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
            // Restores the cell views as SaveMosaicTask does, but does not collapse a cell that
            // performShare expanded.
            if (!AppSettings.shareTags) {
                viewRef.get().setVisibility(View.VISIBLE);
            }
            viewRef2.get().setVisibility(View.GONE);
            viewRef3.get().setVisibility(View.VISIBLE);
            activity.unlockOrientation();
        }
    }

    /**
     * Saves the given bitmap to a temporary file and shares it.
     */
    private static class ShareBitmapTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityBaseShare> shareRef;
        private final WeakReference<View> viewRef;
        /**
         * The bitmap was captured on the main thread by performShare; only saving it runs in this
         * task.
         */
        Bitmap mosaic;
        ItemRecord document;
        boolean saved = false;

        ShareBitmapTask(ActivityBaseShare activity, ItemRecord document, Bitmap mosaic, View infoBar) {
            this.shareRef = new WeakReference<>(activity);
            this.document = document;
            this.mosaic = mosaic;
            this.viewRef = new WeakReference<>(infoBar);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityBaseShare activity = shareRef.get();
            if (activity == null || activity.isFinishing() || document == null) {
                return null;
            }
            // Cleared so a null bitmap leaves no earlier Uri behind.
            mosaicUri = null;
            Bitmap bitmap =
                    mosaic;
            if (bitmap != null) {
                saved = true;
                mosaicUri =
                        BitmapUtils.saveBitmap(activity, bitmap,
                                "temp",
                                "mosaic.png");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityBaseShare activity = shareRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= 21) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
            Uri uri = mosaicUri;
            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                String title = "";
                if (AppSettings.shareTags) {
                    title = document.getCategoryName();
                    if (document.hasIdentifier()) {
                        title += (": " + document.getKey());
                    }
                } else {
                    if (document.hasIdentifier()) {
                        title = document.getKey();
                    }
                }
                intent.putExtra(Intent.EXTRA_TITLE, title);
                intent.putExtra(Intent.EXTRA_SUBJECT, title);

                // Text: key, newline, description, then newline and footer when shareTags is on,
                // all wrapped by shared_from when the watermark is on. Key "K" and description "D"
                // without tags or watermark give "K", newline, "D".
                String message = "";
                if (document.hasIdentifier()) {
                    message += (document.getKey());
                }
                if (document.hasDescription()) {
                    if (!message.isEmpty()) {
                        message += "\n";
                    }
                    message = message + document.getDescription();
                }
                if (AppSettings.shareTags) {
                    if (!message.isEmpty()) {
                        message += "\n";
                    }
                    message = message + activity.footerText;
                }
                intent.putExtra(Intent.EXTRA_TEXT,
                        AppSettings.shareWatermark ?
                                activity.getString(R.string.shared_from, message) : message);

                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    if (AppSettings.shareDirectly) {
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            try {
                                activity.startActivity(Intent.createChooser(intent,
                                        activity.getString(R.string.compartir_usando)));
                            } catch (Exception e2) {
                                // handle exception so the app doesn't crash
                                Toast intentError = Toast.makeText(activity,
                                        "Intent Error:\n" + e2.getMessage(), Toast.LENGTH_LONG);
                                intentError.setGravity(Gravity.CENTER, 0, 0);
                                intentError.show();
                            }
                        }
                    } else {
                        activity.startActivity(Intent.createChooser(intent,
                                activity.getString(R.string.compartir_usando)));
                    }
                }
            } else {
                File dir = StorageFiles.getExternalDir(activity, "temp");
                String message = activity.getString(R.string.msg_save_error,
                        saved
                                ? (dir != null ? dir.getPath() : "path error")
                                : "no memory");
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
            // Hides the shared_from view that performShare may have shown for the screenshot.
            viewRef.get().setVisibility(View.GONE);
            activity.unlockOrientation();
        }
    }

    /**
     * Copies the downloaded image file and shares it.
     */
    private static class ShareImageFileTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityBaseShare> shareRef;
        /**
         * The file Glide downloaded. It is copied into the share directory before being offered
         * through the FileProvider.
         */
        File sourceFile;
        ItemRecord document;
        Uri shareUri = null;

        ShareImageFileTask(ActivityBaseShare activity, ItemRecord document, File sourceFile) {
            this.shareRef = new WeakReference<>(activity);
            this.document = document;
            this.sourceFile = sourceFile;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityBaseShare activity = shareRef.get();
            if (activity == null || activity.isFinishing() || document == null) {
                return null;
            }
            // The note's display name becomes the file name of the copy.
            String title = document.getDisplayName();
            File localFile = new File(
                    StorageFiles.getShareDir(activity),
                    title
            );
            StorageFiles.copyFile(sourceFile, localFile);
            // The authority is the package name plus ".provider"; the Uri points at the copy, not
            // the downloaded source.
            shareUri = FileProvider.getUriForFile(activity, activity.getApplicationContext()
                    .getPackageName() + ".provider", localFile);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityBaseShare activity = shareRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= 21) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            String title = "";
            if (AppSettings.shareTags) {
                // Title and text here come from activity.document, the activity's current note,
                // not the task's own document field.
                title = activity.document.getCategoryName();
                if (activity.document.hasIdentifier()) {
                    title += (": " + activity.document.getKey());
                }
            } else {
                if (activity.document.hasIdentifier()) {
                    title = activity.document.getKey();
                }
            }
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            String message = "";
            if (activity.document.hasIdentifier()) {
                message += (activity.document.getKey());
            }
            if (activity.document.hasDescription()) {
                if (!message.isEmpty()) {
                    message += "\n";
                }
                message = message + activity.document.getDescription();
            }
            if (AppSettings.shareTags) {
                if (!message.isEmpty()) {
                    message += "\n";
                }
                message = message + activity.footerText;
            }
            intent.putExtra(Intent.EXTRA_TEXT,
                    AppSettings.shareWatermark ?
                            activity.getString(R.string.shared_from, message) : message);

            // With no handler for the intent, nothing is started and no message is shown.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                if (AppSettings.shareDirectly) {
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        try {
                            activity.startActivity(Intent.createChooser(intent,
                                    activity.getString(R.string.compartir_usando)));
                        } catch (Exception e2) {
                            // handle exception so the app doesn't crash
                            Toast intentError = Toast.makeText(activity,
                                    "Intent Error:\n" + e2.getMessage(), Toast.LENGTH_LONG);
                            intentError.setGravity(Gravity.CENTER, 0, 0);
                            intentError.show();
                        }
                    }
                } else {
                    activity.startActivity(Intent.createChooser(intent,
                            activity.getString(R.string.compartir_usando)));
                }
            }
        }
    }


    // dismisses the progress dialog of a finished task
    void registerScreenOffReceiver() {
        // Dismisses and clears the static dialog set by showProgress. Does nothing when no dialog
        // is stored.
        ProgressDialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
            progressDialog = null;
        }
    }

    void persistMosaic() {
        // Imports the last temporary image through UriImportTask. Skipped when no mosaic has been
        // saved or the last save left the Uri null.
        if (mosaicUri != null) {
            UriImportTask importTask = new UriImportTask(activity, mosaicUri);
            importTask.execute();
        }
    }
}
