/*
 * Previews a set of images as a mosaic inside a dialog. The caller supplies paths, per-image modes
 * and a cache key through setImages before the dialog starts. onCreateDialog builds the view with
 * only an OK button and keeps the cell container. onStart sizes the window, has BitmapUtils lay
 * out the cells, and starts one ImageLoadTask per image, sized by a per-cell factor from
 * NotesDatabase times the dialog width.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.BitmapUtils;
import com.belrafen.jarofawesome.utils.ImageLoadTask;

import java.util.List;

public class MosaicPreviewDialog extends BaseDialogFragment {
    private Context context;
    private FrameLayout cellContainer;
    private int imageCount;
    private List<String> imagePaths;
    private List<Integer> imageModes;
    private String cacheKey;

    /**
     * Both callbacks redo dismiss() after the base class runs.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.dialog = getDialog();
        if (this.dialog != null && this.dialog.getWindow() != null) {
            this.dialog.setCanceledOnTouchOutside(true);
            Window window = this.dialog.getWindow();
            // Clear FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM
            window.clearFlags(131080);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Resources resources = this.context.getResources();
            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int deviceWidth = displayMetrics.widthPixels;
            // Example: on a device 1080 px wide with dp10Px of 30, this gives 1080 * 5 / 6 - 60 =
            // 840, unless the dialog_width dimension is larger. The window is resized only in
            // landscape, but the value always scales the images.
            int dialogWidth = (int) Math.max(resources.getDimension(R.dimen.dialog_width), deviceWidth * 5 / 6.0F - AppSettings.dp10Px * 2);
            if (deviceWidth > displayMetrics.heightPixels) {
                this.dialog.getWindow().setLayout(dialogWidth, -2);
            }
            // One factor per cell is read by index below, so this list needs at least imageCount
            // entries.
            List<Float> factors = NotesDatabase.getInstance(this.context).getMosaicFactors(this.imageCount, this.cacheKey);
            this.cellContainer = BitmapUtils.buildMosaicLayout(this.context, this.cellContainer, this.imageCount, this.cacheKey);
            if (this.cellContainer != null) {
                ThemedActivity activity = (ThemedActivity) this.context;
                for (int i = 0; i < this.imageCount; i++) {
                    ImageLoadTask loader = new ImageLoadTask();
                    // Cells are found by the tags "img0", "img1" and so on, which the built layout
                    // must carry; each tag is then cleared.
                    ImageView cellImg = (ImageView) this.cellContainer.findViewWithTag("img" + i);
                    cellImg.setTag(null);
                    // Example: a factor of 0.5 with a dialog width of 840 gives a maximum size of
                    // 420 px.
                    int maxSize = Math.round(factors.get(i).floatValue() * ((float) dialogWidth));
                    // When imageModes is shorter than imagePaths, the remaining images fall back
                    // to kind 0 and load through loadImage.
                    int kind = 0;
                    if (this.imageModes.size() > i) {
                        kind = this.imageModes.get(i).intValue();
                    }
                    // Kinds 0, 10, 1, 11 and 3 each use their own loader method; any other value
                    // is passed unchanged to loadKind.
                    if (kind == 0) {
                        loader.loadImage(activity, this.imagePaths.get(i), maxSize, false, true);
                    } else if (kind == 10) {
                        loader.loadUri(activity, this.imagePaths.get(i), maxSize, true);
                    } else if (kind == 1) {
                        loader.loadPreview(activity, this.imagePaths.get(i), maxSize);
                    } else if (kind == 11) {
                        loader.loadRemote(activity, this.imagePaths.get(i), maxSize, true);
                    } else if (kind == 3) {
                        loader.loadCache(activity, this.imagePaths.get(i), maxSize, true);
                    } else {
                        loader.loadKind(activity, this.imagePaths.get(i), maxSize, kind);
                    }
                    loader.execute(new ImageView[]{cellImg});
                }
            }
        }
    }

    void setImages(List<String> imagePaths, List<Integer> imageModes, String cacheKey) {
        this.imagePaths = imagePaths;
        this.imageModes = imageModes;
        // imageCount is fixed here, so onStart needs setImages to have been called first.
        this.imageCount = imagePaths.size();
        this.cacheKey = cacheKey;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stored for onStart, which the fragment lifecycle runs after onCreateDialog.
        this.context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        View mosaicView = View.inflate(this.context, R.layout.dialog_preview_mosaic, null);
        this.cellContainer = (FrameLayout) mosaicView.findViewById(R.id.cell_img_container);
        mosaicView.findViewById(R.id.dialog_button_negative).setVisibility(8);
        TextView positiveButton = (TextView) mosaicView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(android.R.string.ok);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the dialog field that onStart assigns, which is set by the time the button
                // can be tapped.
                MosaicPreviewDialog.this.dialog.dismiss();
            }
        });
        builder.setView(mosaicView);
        return builder.create();
    }
}
