/*
 * Builds a filter dialog for notes and applies the chosen filters. On creation it reads the
 * current or pending choices from AppSettings, or from a saved Bundle, and inflates these
 * sections: category tags, a super toggle, free-text tags, media types, a private toggle and a
 * tag-count range slider. It wires their handlers to the dialog's fields. The enable and configure
 * methods set flags that onCreateDialog and onResume read to decide which sections exist, so they
 * must be called before the dialog is built. Accept writes the fields back to AppSettings and
 * calls the host's FilterDialogListener; Cancel clears the pending fields; the tag button stores
 * them as pending and opens the tag search screen.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.utils.CategoryRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog state lives in plain fields while it is open and is copied into AppSettings only by
 * the Accept, tag-search and Cancel handlers.
 */
public class FilterDialog
        extends BaseDialogFragment {

    /**
     * Implemented by the hosting context; onAttach casts the context to this type, and Accept
     * calls it after the filters are written to AppSettings.
     */
    public interface FilterDialogListener {
        public void onFiltersApplied(androidx.fragment.app.DialogFragment dialog);
    }

    /**
     * Builds the category buttons and tracks which category ids are selected; refreshTagButtons
     * and updateMaxCount both read its selection.
     */
    private CategoryLayoutBuilder tagSelector;

    /**
     * Holds the reference passed to configure, which Cancel assigns back to tagSelector.
     */
    private CategoryLayoutBuilder savedTagSelector;

    /**
     * Holds one removable view per free-text tag; cleared by the remove-filters button.
     */
    private LinearLayout tagContainer;

    private TextView superText;
    private ImageView superIcon;
    private CheckBox privateCheckBox;
    private ImageView privateIcon;
    private CheckBox textCheckBox;
    private CheckBox photosCheckBox;
    private CheckBox videosCheckBox;
    private CheckBox audioCheckBox;
    private CheckBox filesCheckBox;
    private TextView mediaHeader;
    private ImageView mediaMoreIcon;

    private View mediaRow;
    private View textRow;
    private View photosRow;
    private View videosRow;
    private View audioRow;
    private View filesRow;

    /**
     * True while the super filter is on; it changes which categories are built and which count
     * cache updateMaxCount uses.
     */
    private boolean superEnabled;
    private boolean privateEnabled;
    private boolean mediaTextSelected;
    private boolean mediaPhotosSelected;
    private boolean mediaVideosSelected;
    private boolean mediaAudioSelected;
    private boolean mediaFilesSelected;

    private FilterDialogListener listener;
    /**
     * Free-text tags shown as removable views; never null after onCreateDialog, which replaces a
     * null list with an empty one.
     */
    private List<String> selectedTags;
    /**
     * Context used for colors, layouts and database access; set by configure and again by
     * onCreateDialog.
     */
    private Context hostContext;

    /**
     * The private row appears only when this is true and AppSettings also grants and enables the
     * private filter.
     */
    private boolean showPrivateOption = true;
    /**
     * When true, onCreateDialog restores state from the pending AppSettings fields written by the
     * tag button instead of the live filter fields.
     */
    private boolean usesSavedState = false;
    private boolean tagButtonsEnabled = false;
    private boolean rangeEnabled = false;
    private boolean mediaFilterEnabled = false;
    private boolean hasSuperOption = false;

    /**
     * Current slider range, with 1 as the lowest value; maxTagValue of -1 means no upper bound and
     * is replaced by the full count in updateMaxCount.
     */
    private int minTagValue;
    private int maxTagValue;
    /**
     * Largest selectable count, taken from the busiest selected category; the slider positions run
     * from 1 to this value.
     */
    private int maxTagCount;

    private View sliderView;
    private View sliderBarOff;
    private View sliderBarOn;
    private View sliderMinHandle;
    private View sliderMaxHandle;
    private TextView sliderTitle;
    private TextView minValueText;
    private TextView maxValueText;

    private TextView removeButton;

    /**
     * Usable bar width in pixels, and the pixel distance between adjacent values: sliderWidth /
     * (maxTagCount - 1). A step of 0 means the bar has not been measured yet.
     */
    private float sliderWidth;
    private float sliderStep = 0;

    /**
     * Per-category counts loaded from the database on first use, one cache for normal mode and one
     * for super mode, kept for the life of the dialog.
     */
    private SparseIntArray countCache = null;
    private SparseIntArray superCountCache = null;

    public FilterDialog() {
        selectedTags = new ArrayList<>();
    }

    /**
     * Fails right away with a ClassCastException when the host does not implement
     * FilterDialogListener, so the later listener call on Accept cannot hit a wrong type.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (FilterDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * Rebuilds the category buttons at a width derived from the screen size and attaches a toggle
     * handler to each one. It is called on resume, when super is toggled and when filters are
     * removed, because the builder receives superEnabled.
     */
    private void refreshTagButtons() {
        final LinearLayout container = dialog.findViewById(R.id.filter_cats_container);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        final Resources res = getResources();
        if (dialog.getWindow() != null) {
            dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }
        final int width = displayMetrics.widthPixels;
        final int cutOff = displayMetrics.heightPixels;
        // Portrait width is the larger of the dialog_width dimension and a percentage of the
        // screen width (dialog_ptj), minus three 10dp paddings. For example, a 1080-pixel screen
        // at 90 percent gives 972 before the padding is taken off.
        int dialogWidth = (int) Math.max(res.getDimension(R.dimen.dialog_width),
                (width * res.getDimension(R.dimen.dialog_ptj) / 100));
        dialogWidth = dialogWidth - (3 * AppSettings.dp10Px);
        // In landscape the percentage rule is replaced by five sixths of the screen width minus
        // the padding. The dialog_width floor is kept here without the padding subtracted.
        if (width > cutOff) {
            dialogWidth = (int) Math.max(res.getDimension(R.dimen.dialog_width),
                    width * 5/6f - 3 * AppSettings.dp10Px);
        }

        tagSelector.buildCategoryLayout(null, container, dialogWidth,
                false, tagSelector.isMoreContainerVisible(), superEnabled);

        for (final FrameLayout view : tagSelector.getLayouts()) {
            final TextView label = (TextView) view.getChildAt(0);
            // The label's tag holds a three-character prefix followed by the numeric category id,
            // which is used to look up the category's colors.
            final ColorItem category = CategoryRegistry.getCategoryById(Integer.parseInt(label.getTag().toString().substring(3)));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    // mutate() gives this label its own drawable state, so recoloring it does not
                    // change other views that share the same background.
                    final GradientDrawable gd = (GradientDrawable) ((GradientDrawable) label.getBackground().getCurrent()).mutate();
                    // Deselecting restores a colorBlanco fill with a theme-colored stroke and
                    // raises the elevation; selecting fills with the theme color and lowers the
                    // elevation. The matching id is removed from or added to the builder's
                    // selection.
                    if (v2.isActivated()) {
                        v2.setActivated(false);
                        gd.setColor(ContextCompat.getColor(hostContext, R.color.colorBlanco));
                        gd.setStroke(AppSettings.dp4Px, category.getThemeColor());
                        label.setBackground(gd);
                        ViewCompat.setElevation(v2, AppSettings.dp3Px);
                        tagSelector.removeSelectedId(Integer.valueOf(category.getId()));
                    } else {
                        v2.setActivated(true);
                        gd.setColor(category.getThemeColor());
                        gd.setStroke(AppSettings.dp4Px, category.getStrokeColor());
                        label.setBackground(gd);
                        ViewCompat.setElevation(v2, AppSettings.dp1Px);
                        tagSelector.addSelectedId(category.getId());
                    }
                    // The slider's maximum depends on the selected categories, so each toggle
                    // recomputes it and resets the range.
                    if (rangeEnabled) {
                        updateRangeSlider(true);
                    }
                }
            });
        }
        // When the extra container is hidden, the scroll view shrinks to its content instead of
        // keeping a fixed height.
        if (!tagSelector.isMoreContainerVisible()) {
            final ScrollView sv = (ScrollView) container.getParent();
            final ViewGroup.LayoutParams params = sv.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            sv.setLayoutParams(params);
        }
    }

    /**
     * True if at least one of the five media types is selected; used to decide whether to show the
     * remove button and whether to expand the media rows on resume.
     */
    private boolean hasAnyMediaFilter() {
        return mediaTextSelected || mediaPhotosSelected || mediaVideosSelected
                || mediaAudioSelected || mediaFilesSelected;
    }

    private void updatePrivateToggle() {
        privateIcon.setActivated(privateEnabled);
        privateCheckBox.setChecked(privateEnabled);
    }

    /**
     * Hides all five media rows and shows the "more" icon; the mediaRow click handler uses
     * textRow's visibility to tell whether the list is open.
     */
    private void collapseMediaRows() {
        mediaMoreIcon.setImageResource(R.drawable.ic_more);
        textRow.setVisibility(View.GONE);
        photosRow.setVisibility(View.GONE);
        videosRow.setVisibility(View.GONE);
        audioRow.setVisibility(View.GONE);
        filesRow.setVisibility(View.GONE);
    }

    /**
     * When collapsed, the header lists the selected types in fixed order joined by ", ", for
     * example photos and audio give the photos string, a comma, then the audio string; with none
     * selected it uses filter_media_any. When expanded, an empty summary is passed, because the
     * checkboxes show the choices.
     */
    private void updateMediaSummary(boolean expand) {
        String summary = "";
        if (!expand) {
            if (mediaTextSelected) {
                summary = getString(R.string.filter_media_text);
            }
            if (mediaPhotosSelected) {
                if (!summary.isEmpty()) {
                    summary += ", ";
                }
                summary += getString(R.string.filter_media_photos);
            }

            if (mediaVideosSelected) {
                if (!summary.isEmpty()) {
                    summary += ", ";
                }
                summary += getString(R.string.filter_media_videos);
            }

            if (mediaAudioSelected) {
                if (!summary.isEmpty()) {
                    summary += ", ";
                }
                summary += getString(R.string.filter_media_audio);
            }

            if (mediaFilesSelected) {
                if (!summary.isEmpty()) {
                    summary += ", ";
                }
                summary += getString(R.string.filter_media_files);
            }

            if (summary.isEmpty()) {
                summary = getString(R.string.filter_media_any);
            }
        }
        mediaHeader.setText(getString(R.string.filter_media_title, summary));
    }

    /**
     * Makes the header and all five checkboxes match the boolean fields; call it after changing
     * the fields in code.
     */
    private void syncCheckBoxes() {
        updateMediaSummary(false);
        textCheckBox.setChecked(mediaTextSelected);
        photosCheckBox.setChecked(mediaPhotosSelected);
        videosCheckBox.setChecked(mediaVideosSelected);
        audioCheckBox.setChecked(mediaAudioSelected);
        filesCheckBox.setChecked(mediaFilesSelected);
    }

    void setSuperOn(boolean on) {
        superEnabled = on;
    }

    /**
     * A true argument turns super off and a false one turns it on, keeping superEnabled, the star
     * icon and the label text in step. The click handler passes the icon's current activated
     * state, so each click flips it.
     */
    private void setSuperEnabled(boolean off) {
        if (off) {
            setSuperOn(false);
            superIcon.setActivated(false);
            superIcon.setImageResource(R.drawable.ic_star_off);
            superText.setActivated(false);
            superText.setText(R.string.filters_super_off);
        } else {
            setSuperOn(true);
            superIcon.setActivated(true);
            superIcon.setImageResource(R.drawable.ic_star_on);
            superText.setActivated(true);
            superText.setText(R.string.filters_super_on);
        }
    }

    /**
     * Picks the selected category with the highest note count and stores that count in
     * maxTagCount. With reset, the range becomes 1 to that count; without reset, only an unbounded
     * maximum (-1) is filled in.
     */
    private void updateMaxCount(final boolean reset) {
        SparseIntArray countsByCategory;
        // Each count set is loaded once on first use; toggling super switches between the two
        // caches without querying the database again.
        if (superEnabled) {
            if (superCountCache == null) {
                superCountCache = NotesDatabase.getInstance(getContext()).getTagCountsByCategory(true);
            }
            countsByCategory = superCountCache;
        } else {
            if (countCache == null) {
                countCache = NotesDatabase.getInstance(getContext()).getTagCountsByCategory(false);
            }
            countsByCategory = countCache;
        }

        // The starting id 99999 is used for the lookup when nothing is selected or every selected
        // count is 0. A later category only wins on a strictly higher count, so on a tie the first
        // one stays.
        int maxCategoryId = 99999;
        int maxCategoryNoteCount = 0;
        if (tagSelector.hasSelection()) {
            for (ColorItem category : tagSelector.getSelectedCategories(superEnabled)) {
                int count = countsByCategory.get(category.getId());
                if (count > maxCategoryNoteCount) {
                    maxCategoryId = category.getId();
                    maxCategoryNoteCount = count;
                }
            }
        }
        int maxCount = countsByCategory.get(maxCategoryId);
        maxTagCount = maxCount;
        if (reset) {
            maxTagValue = maxCount;
            minTagValue = 1;
        } else {
            // A stored maximum other than -1 is kept even if it now exceeds maxTagCount.
            if (maxTagValue == -1) {
                maxTagValue = maxCount;
            }
        }
    }

    /**
     * Recomputes the count range, then either hides the slider or attaches drag handlers and
     * places the bar after layout. The slider is shown only when maxTagCount is at least 5, so the
     * step divisor maxTagCount - 1 is at least 4.
     */
    private void updateRangeSlider(final boolean reset) {
        updateMaxCount(reset);

        if (maxTagCount < 5) {
            sliderTitle.setVisibility(View.GONE);
            sliderView.setVisibility(View.GONE);
        } else {
            sliderTitle.setVisibility(View.VISIBLE);
            sliderView.setVisibility(View.VISIBLE);
            // Old listeners are removed first because each call creates a new listener with its
            // own copy of the range.
            sliderMinHandle.setOnTouchListener(null);
            sliderMaxHandle.setOnTouchListener(null);

            // One listener serves both handles. mVal and xVal hold the values being dragged and
            // are written to minTagValue and maxTagValue only when the gesture ends.
            View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                float lastX;
                float startX;
                float startY;
                boolean moved = false;
                boolean dragMin = true;
                int mVal = minTagValue;
                int xVal = maxTagValue;

                public boolean onTouch(View view, MotionEvent event) {
                    // The bar may not have been measured when the delayed layout ran, so the step
                    // is computed on first touch if it is still 0.
                    if (sliderStep == 0) {
                        sliderWidth = sliderBarOff.getRight() - sliderBarOff.getLeft() - AppSettings.dp12Px;
                        sliderStep = sliderWidth / (maxTagCount - 1);
                    }

                    // ACTION_DOWN records the start point and picks which end to drag. The
                    // handle's tag "min" selects the lower end unless both ends sit on the same
                    // value.
                    if (event.getAction() == 0) {
                        startX = event.getX();
                        startY = event.getY();
                        lastX = startX;
                        moved = false;
                        mVal = minTagValue;
                        xVal = maxTagValue;
                        // With both ends on one value, the end with more room to move is dragged.
                        // For example, with maxTagCount 20 and both at 15, 15 > 5 drags the min
                        // end left; at 4, 4 < 16 drags the max end right.
                        if (mVal == xVal) {
                            if (mVal > maxTagCount - xVal) {
                                dragMin = true;
                            } else {
                                dragMin = false;
                            }
                        } else {
                            dragMin = view.getTag().toString().equals("min");
                        }
                    } else if (event.getAction() == 2) {
                        // ACTION_MOVE: dxr1 is the signed offset from the start, positive when the
                        // finger moved left. The other two values are the absolute horizontal and
                        // vertical distances.
                        float dxr1 = startX - event.getX();
                        float dxr1p = Math.abs(Math.abs(startX) - Math.abs(event.getX()));
                        float dyr1p = Math.abs(Math.abs(startY) - Math.abs(event.getY()));
                        // A mostly vertical move of more than 10 pixels is not consumed here, so a
                        // surrounding scroll can take it.
                        if (dyr1p > 10 && dyr1p > dxr1p) {
                            moved = false;
                            return false;
                        }
                        if (dxr1p > 3) {
                            // Movement under 4 pixels is ignored, and so is a jump of more than
                            // two steps since the last event.
                            boolean validMove = Math.abs(Math.abs(lastX) - Math.abs(event.getX())) <= sliderStep * 2;
                            if (validMove) {
                                moved = true;
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) sliderBarOn.getLayoutParams();
                                if (dragMin) {
                                    // The new left margin is clamped between 0 and the position of
                                    // the right end, then snapped to a whole value. For example,
                                    // with sliderWidth 400 and maxTagCount 11 (step 40), a margin
                                    // of 95 rounds to 2, giving min 3 and margin 80.
                                    int leftMarginTemp = (int) (view.getX() - dxr1);
                                    if (leftMarginTemp < 0) {
                                        leftMarginTemp = 0;
                                    } else if (leftMarginTemp > sliderWidth - params.rightMargin) {
                                        leftMarginTemp = (int) sliderWidth - params.rightMargin;
                                    }

                                    mVal = Math.abs(Math.round(leftMarginTemp / sliderStep)) + 1;
                                    minValueText.setText(String.valueOf(mVal));
                                    params.leftMargin = (int) ((mVal - 1) * sliderStep);
                                } else {
                                    // The right margin is measured from the bar's right end. In
                                    // the same example, a margin of 120 gives max 11 - 3 = 8, and
                                    // the snapped margin is 400 - 7*40 = 120.
                                    int rightMarginTemp = (int) sliderWidth - (int) view.getX() + (int) dxr1;
                                    if (rightMarginTemp < 0) {
                                        rightMarginTemp = 0;
                                    } else if (rightMarginTemp > (int) sliderWidth - params.leftMargin) {
                                        rightMarginTemp = (int) sliderWidth - params.leftMargin;
                                    }

                                    xVal = maxTagCount - Math.abs(Math.round(rightMarginTemp / sliderStep));
                                    maxValueText.setText(String.valueOf(xVal));
                                    params.rightMargin = (int) (sliderWidth - ((xVal - 1) * sliderStep));
                                }
                            } else {
                                moved = false;
                            }
                            lastX = event.getX();
                        }
                    } else if (event.getAction() == 1) {
                        // ACTION_UP commits the dragged values to the fields that Accept and
                        // onSaveInstanceState read.
                        moved = false;
                        minTagValue = mVal;
                        maxTagValue = xVal;
                    } else if (moved && event.getAction() == 3) {
                        // ACTION_CANCEL commits only if a valid move happened during this gesture.
                        moved = false;
                        minTagValue = mVal;
                        maxTagValue = xVal;
                    }
                    // Returning true keeps the handle receiving the rest of the gesture, except
                    // for the vertical case above.
                    return true;
                }
            };

            sliderMinHandle.setOnTouchListener(onTouchListener);
            sliderMaxHandle.setOnTouchListener(onTouchListener);

            // After 100 ms the bar has usually been laid out, so width, step and margins are
            // computed from the current range. For example, min 3 and max 8 with step 40 give
            // margins 80 and 120.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sliderWidth = sliderBarOff.getRight() - sliderBarOff.getLeft() - AppSettings.dp12Px;
                    sliderStep = sliderWidth / (maxTagCount - 1);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) sliderBarOn.getLayoutParams();
                    params.leftMargin = (int) ((minTagValue - 1) * sliderStep);
                    params.rightMargin = (int) (sliderWidth - ((maxTagValue - 1) * sliderStep));
                    sliderBarOn.setLayoutParams(params);

                    maxValueText.setText(String.valueOf(maxTagValue));
                    minValueText.setText(String.valueOf(minTagValue));
                    // A second pass 300 ms later recomputes everything if the step is still 0, or
                    // if the labels or margins do not match the current range, for instance when
                    // the first pass ran before layout finished.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.MarginLayoutParams params =
                                    (ViewGroup.MarginLayoutParams) sliderBarOn.getLayoutParams();
                            int minTxtVal = Integer.parseInt(minValueText.getText().toString());
                            int maxTxtVal = Integer.parseInt(maxValueText.getText().toString());
                            if (sliderStep == 0 || (minTagValue > 1 && params.leftMargin == 0) ||
                                    (maxTagValue < maxTagCount && params.rightMargin == 0) ||
                                    minTxtVal != minTagValue || maxTxtVal != maxTagValue ||
                                    params.leftMargin != (int) ((minTagValue - 1) * sliderStep) ||
                                    params.rightMargin != (int) (sliderWidth - (maxTagValue * sliderStep))) {
                                sliderWidth = sliderBarOff.getRight() - sliderBarOff.getLeft() - AppSettings.dp12Px;
                                sliderStep = sliderWidth / (maxTagCount - 1);
                                params.leftMargin = (int) ((minTagValue - 1) * sliderStep);
                                minValueText.setText(String.valueOf(minTagValue));
                                params.rightMargin = (int) (sliderWidth - ((maxTagValue - 1) * sliderStep));
                                maxValueText.setText(String.valueOf(maxTagValue));
                                sliderBarOn.setLayoutParams(params);
                            }
                        }
                    }, 300);
                }
            }, 100);
        }

    }

    /**
     * Category buttons are rebuilt on every resume. The slider update is delayed 50 ms and resets
     * only when no range is stored (max -1, min 1), so a restored range survives.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshTagButtons();
        if (rangeEnabled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRangeSlider(maxTagValue == -1 && minTagValue == 1);
                }
            }, 50);
        }
        // Opens the media list if any media type is selected and it is still collapsed, by
        // simulating a tap on the header row.
        if (mediaFilterEnabled && hasAnyMediaFilter() && textRow != null &&
                textRow.getVisibility() == View.GONE) {
            mediaRow.callOnClick();
        }
    }

    /**
     * Restores state, builds each enabled section and its handlers, then wraps the view in an
     * AlertDialog with a custom title. The restore step must run before the view setup, because
     * setSuperEnabled, updatePrivateToggle and syncCheckBoxes display the restored fields.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        hostContext = requireContext();
        // The category registry is loaded before any category lookup, such as the id lookup in
        // refreshTagButtons.
        CategoryRegistry.load(NotesDatabase.getInstance(hostContext));

        final View v = View.inflate(hostContext, R.layout.dialog_filters, null);
        tagContainer = v.findViewById(R.id.filter_tag_container);

        if (tagSelector == null) {
            tagSelector = new CategoryLayoutBuilder(hostContext);
        }

        // Returning from tag search: category selection, super, private, free-text tags and media
        // come from the pending fields; the range comes from the live AppSettings values.
        if (usesSavedState) {
            if (hasSuperOption) {
                superEnabled = AppSettings.pendingSuperFilter;
            }
            tagSelector.parseSelectedIds(AppSettings.pendingSelectedCats);
            if (AppSettings.privateEntitled && AppSettings.privateFilterEnabled && showPrivateOption) {
                privateEnabled = AppSettings.pendingPrivateFilter;
            }
            selectedTags = AppSettings.getSelectedCategories(true);
            if (rangeEnabled) {
                minTagValue = AppSettings.minTagCount;
                maxTagValue = AppSettings.maxTagCount;
            }
            // Media flags are packed as decimal digits: text, photos, videos, audio, files
            mediaTextSelected = AppSettings.pendingMediaFilter > 9999;
            if (mediaTextSelected) {
                AppSettings.pendingMediaFilter -= 10000;
            }
            mediaPhotosSelected = AppSettings.pendingMediaFilter > 999;
            if (mediaPhotosSelected) {
                AppSettings.pendingMediaFilter -= 1000;
            }
            mediaVideosSelected = AppSettings.pendingMediaFilter > 99;
            if (mediaVideosSelected) {
                AppSettings.pendingMediaFilter -= 100;
            }
            mediaAudioSelected = AppSettings.pendingMediaFilter > 9;
            if (mediaAudioSelected) {
                AppSettings.pendingMediaFilter -= 10;
            }
            mediaFilesSelected = AppSettings.pendingMediaFilter > 0;
        } else {
            // Normal opening: live AppSettings values are used, and a Bundle saved by
            // onSaveInstanceState overrides the range, the category selection and the media flags.
            privateEnabled = AppSettings.privateOnly;
            selectedTags = AppSettings.getSelectedCategories(false);
            if (rangeEnabled) {
                // The presence of the valueTagMax key is checked because onSaveInstanceState
                // writes the range only when the slider is enabled.
                if (savedInstanceState != null && savedInstanceState.containsKey("valueTagMax")) {
                    minTagValue = savedInstanceState.getInt("valueTagMin");
                    maxTagValue = savedInstanceState.getInt("valueTagMax");
                } else {
                    minTagValue = AppSettings.minTagCount;
                    maxTagValue = AppSettings.maxTagCount;
                }
            }
            if (savedInstanceState != null) {
                tagSelector.parseSelectedIds(savedInstanceState.getString("selectedCats", null));

                // Same digit packing as onSaveInstanceState; a missing key decodes as 0, meaning
                // no media type.
                int tempFilterMedia = savedInstanceState.getInt("tempFilterMedia", 0);
                mediaTextSelected = tempFilterMedia > 9999;
                if (mediaTextSelected) {
                    tempFilterMedia -= 10000;
                }
                mediaPhotosSelected = tempFilterMedia > 999;
                if (mediaPhotosSelected) {
                    tempFilterMedia -= 1000;
                }
                mediaVideosSelected = tempFilterMedia > 99;
                if (mediaVideosSelected) {
                    tempFilterMedia -= 100;
                }
                mediaAudioSelected = tempFilterMedia > 9;
                if (mediaAudioSelected) {
                    tempFilterMedia -= 10;
                }
                mediaFilesSelected = tempFilterMedia > 0;
            } else {
                mediaTextSelected = AppSettings.filterUnattached;
                mediaPhotosSelected = AppSettings.filterMedia0;
                mediaVideosSelected = AppSettings.filterMedia1;
                mediaAudioSelected = AppSettings.filterMedia2;
                mediaFilesSelected = AppSettings.filterMedia45;
            }
        }

        // AppSettings.getSelectedCategories may give null, and later code calls isEmpty and
        // iterates the list, so an empty list is used instead.
        if (selectedTags == null) {
            selectedTags = new ArrayList<>();
        }

        // The remove button appears only if some filter is already active when the dialog is
        // built. A stored range counts as active when the max is bounded (> 0) or the min is above
        // 1.
        if ((tagSelector != null && tagSelector.hasSelection()) || AppSettings.superFilter
                || !selectedTags.isEmpty() || (rangeEnabled && (AppSettings.maxTagCount > 0
                || AppSettings.minTagCount > 1)) || hasAnyMediaFilter()) {
            removeButton = v.findViewById(R.id.filter_remove);
            removeButton.setText(getString(R.string.no_res_remove).toLowerCase());
            removeButton.setVisibility(View.VISIBLE);
            final VectorDrawableCompat removeIcon = VectorDrawableCompat.create(getResources(),
                    R.drawable.ic_remove_filter, removeButton.getContext().getTheme());
            removeButton.setCompoundDrawablesWithIntrinsicBounds(removeIcon, null, null, null);
            removeButton.setCompoundDrawablePadding(AppSettings.dp8Px);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears every filter in the dialog and in the matching AppSettings fields it
                    // touches, then hides the button itself; the choices still take effect only on
                    // Accept.
                    tagSelector.setSelectedCategory(null);
                    if (hasSuperOption) {
                        AppSettings.superFilter = false;
                        // Passing true turns super off. This runs before refreshTagButtons so the
                        // buttons are rebuilt in normal mode.
                        setSuperEnabled(true);
                    }
                    refreshTagButtons();
                    selectedTags = new ArrayList<>();
                    AppSettings.selectedCategoryIdsAlt = new ArrayList<>();
                    tagContainer.removeAllViews();
                    tagContainer.setVisibility(View.GONE);
                    removeButton.setVisibility(View.GONE);
                    // Setting max to -1 and then resetting fills the range with 1 to the full
                    // count again.
                    if (rangeEnabled) {
                        minTagValue = 1;
                        maxTagValue = -1;
                        AppSettings.maxTagCount = -1;
                        AppSettings.minTagCount = 1;
                        updateRangeSlider(true);
                    }
                    mediaTextSelected = false;
                    mediaPhotosSelected = false;
                    mediaVideosSelected = false;
                    mediaAudioSelected = false;
                    mediaFilesSelected = false;
                    if (mediaFilterEnabled) {
                        collapseMediaRows();
                        syncCheckBoxes();
                    }
                    // The null check matters because privateIcon exists only when the private row
                    // is shown.
                    if (privateEnabled && privateIcon != null) {
                        privateEnabled = false;
                        updatePrivateToggle();
                    }
                }
            });
        }

        if (hasSuperOption) {
            superIcon = v.findViewById(R.id.dialog_filter_super);
            superText = v.findViewById(R.id.dialog_filter_super_text);
            // The argument is inverted because setSuperEnabled takes true to mean off.
            setSuperEnabled(!superEnabled);
            View.OnClickListener superToggle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A toggle changes which categories exist and their counts, so the buttons are
                    // rebuilt and the range is reset.
                    setSuperEnabled(v.isActivated());
                    refreshTagButtons();
                    if (rangeEnabled) {
                        updateRangeSlider(true);
                    }
                }
            };
            superIcon.setOnClickListener(superToggle);
            superText.setOnClickListener(superToggle);
        } else {
            v.findViewById(R.id.dialog_filter_super_container).setVisibility(View.GONE);
        }

        LinearLayout button = v.findViewById(R.id.filter_tag_button);
        View tagScroll = v.findViewById(R.id.filter_tag_scroll);
        // The tag chips and the button that opens tag search appear only after enableTagButtons.
        if (!tagButtonsEnabled) {
            button.setVisibility(View.GONE);
            tagScroll.setVisibility(View.GONE);
        } else {
            if (selectedTags.isEmpty()) {
                tagScroll.setVisibility(View.GONE);
            } else {
                for (String tag : selectedTags) {
                    FrameLayout view = CategoryLayoutBuilder.createTagView(hostContext, tag);
                    // Tapping a chip removes both the view and the tag string stored in its view
                    // tag.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tagContainer.removeView(v);
                            selectedTags.remove((String) v.getTag());
                        }
                    });
                    tagContainer.addView(view);
                }
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the dialog's unapplied state in the pending fields read by the
                    // usesSavedState branch of onCreateDialog, then opens tag search with request
                    // code 6.
                    AppSettings.pendingSuperFilter = superIcon != null && superIcon.isActivated();
                    AppSettings.pendingSelectedCats = tagSelector.joinSelectedIds();
                    AppSettings.pendingPrivateFilter = privateEnabled;
                    AppSettings.setSelectedCategories(true, selectedTags);

                    // Same packing as onSaveInstanceState: one decimal digit per type, in the
                    // order text, photos, videos, audio, files.
                    int tempFilterMedia = boolToInt(mediaTextSelected) * 10000 +
                            boolToInt(mediaPhotosSelected) * 1000 +
                            boolToInt(mediaVideosSelected) * 100 +
                            boolToInt(mediaAudioSelected) * 10 +
                            boolToInt(mediaFilesSelected);
                    AppSettings.pendingMediaFilter = tempFilterMedia;
                    Intent intent = new Intent(requireActivity(), ActivityTagSearch.class);
                    requireActivity().startActivityForResult(intent, 6);
                    dialog.dismiss();
                }
            });
        }

        mediaRow = v.findViewById(R.id.filter_media);
        if (mediaFilterEnabled) {
            mediaHeader = v.findViewById(R.id.filter_media_header);
            mediaMoreIcon = v.findViewById(R.id.filter_media_more);
            textRow = v.findViewById(R.id.filter_media_text);
            photosRow = v.findViewById(R.id.filter_media_photos);
            videosRow = v.findViewById(R.id.filter_media_videos);
            audioRow = v.findViewById(R.id.filter_media_audio);
            filesRow = v.findViewById(R.id.filter_media_files);

            textCheckBox = v.findViewById(R.id.filter_media_text_checkbox);
            photosCheckBox = v.findViewById(R.id.filter_media_photos_checkbox);
            videosCheckBox = v.findViewById(R.id.filter_media_videos_checkbox);
            audioCheckBox = v.findViewById(R.id.filter_media_audio_checkbox);
            filesCheckBox = v.findViewById(R.id.filter_media_files_checkbox);

            // The header toggles the five rows. textRow's visibility decides the direction, and
            // the summary is hidden while the list is open.
            mediaRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (textRow.getVisibility() == View.VISIBLE) {
                        updateMediaSummary(false);
                        collapseMediaRows();
                    } else {
                        updateMediaSummary(true);
                        mediaMoreIcon.setImageResource(R.drawable.ic_less);
                        textRow.setVisibility(View.VISIBLE);
                        photosRow.setVisibility(View.VISIBLE);
                        videosRow.setVisibility(View.VISIBLE);
                        audioRow.setVisibility(View.VISIBLE);
                        filesRow.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Shows the restored media flags before the row handlers are attached.
            syncCheckBoxes();

            // Each row flips its own flag and checkbox; the collapsed summary is rebuilt by
            // syncCheckBoxes or by the next collapse.
            textRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaTextSelected = !mediaTextSelected;
                    textCheckBox.setChecked(mediaTextSelected);
                }
            });
            photosRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaPhotosSelected = !mediaPhotosSelected;
                    photosCheckBox.setChecked(mediaPhotosSelected);
                }
            });
            videosRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaVideosSelected = !mediaVideosSelected;
                    videosCheckBox.setChecked(mediaVideosSelected);
                }
            });
            audioRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaAudioSelected = !mediaAudioSelected;
                    audioCheckBox.setChecked(mediaAudioSelected);
                }
            });
            filesRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaFilesSelected = !mediaFilesSelected;
                    filesCheckBox.setChecked(mediaFilesSelected);
                }
            });
        } else {
            mediaRow.setVisibility(View.GONE);
        }

        View privateRow = v.findViewById(R.id.filter_private);
        // Same three conditions as the pending-private restore, so privateIcon and privateCheckBox
        // are set only when the row is visible.
        if (AppSettings.privateEntitled && AppSettings.privateFilterEnabled && showPrivateOption) {
            privateIcon = v.findViewById(R.id.filter_private_icon);
            privateCheckBox = v.findViewById(R.id.filter_private_checkbox);
            updatePrivateToggle();
            privateRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    privateEnabled = !privateEnabled;
                    updatePrivateToggle();
                }
            });
        } else {
            privateRow.setVisibility(View.GONE);
        }

        // These views are looked up only when the slider is enabled; updateRangeSlider and
        // onResume touch them only behind rangeEnabled.
        if (rangeEnabled) {
            sliderTitle = v.findViewById(R.id.filter_slider_title);
            sliderTitle.setVisibility(View.VISIBLE);
            sliderView = v.findViewById(R.id.slider);
            sliderBarOff = sliderView.findViewById(R.id.bar_off);
            sliderBarOn = sliderView.findViewById(R.id.bar_on);
            sliderMinHandle = sliderView.findViewById(R.id.slider_min);
            sliderMaxHandle = sliderView.findViewById(R.id.slider_max);
            minValueText = sliderView.findViewById(R.id.num_min);
            maxValueText = sliderView.findViewById(R.id.num_max);
        }

        TextView dialogButtonCancel = v.findViewById(R.id.dialog_button_negative);
        dialogButtonCancel.setText(R.string.cancel);
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the pending fields so a later dialog in saved-state mode finds no
                // leftover choices. The live filter fields in AppSettings are left as they were.
                AppSettings.selectedCategoryIdsAlt = new ArrayList<>();
                AppSettings.pendingPrivateFilter = false;
                AppSettings.pendingSuperFilter = false;
                AppSettings.pendingSelectedCats = "";
                // Puts back the builder reference given to configure.
                tagSelector = savedTagSelector;
                dialog.dismiss();
            }
        });

        TextView dialogButtonAccept = v.findViewById(R.id.dialog_button_positive);
        dialogButtonAccept.setText(R.string.filter);
        dialogButtonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.privateOnly = privateEnabled;
                if (tagButtonsEnabled) {
                    AppSettings.setSelectedCategories(false, selectedTags);
                }
                if (rangeEnabled) {
                    AppSettings.minTagCount = minTagValue;
                    // A maximum equal to the full count is stored as -1, meaning no upper bound,
                    // which is also what onResume and updateMaxCount treat as unset.
                    if (maxTagValue == maxTagCount) {
                        AppSettings.maxTagCount = -1;
                    } else {
                        AppSettings.maxTagCount = maxTagValue;
                    }
                }
                AppSettings.filterUnattached = mediaTextSelected;
                AppSettings.filterMedia0 = mediaPhotosSelected;
                AppSettings.filterMedia1 = mediaVideosSelected;
                AppSettings.filterMedia2 = mediaAudioSelected;
                AppSettings.filterMedia45 = mediaFilesSelected;
                // The listener is called after every field is written, so the host reads the new
                // filters.
                listener.onFiltersApplied(FilterDialog.this);
                dialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(v);

        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView t = titleLayout.findViewById(R.id.dialog_title);
        final String title = getString(R.string.filters_title);
        t.setText(title);
        builder.setCustomTitle(titleLayout);

        return builder.create();
    }

    /**
     * Keys here match those read by onCreateDialog's normal branch. The range and media values are
     * written only when their sections are enabled, which is what the containsKey check relies on.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedCats", tagSelector.joinSelectedIds());
        if (rangeEnabled) {
            outState.putInt("valueTagMin", minTagValue);
            outState.putInt("valueTagMax", maxTagValue);
        }
        if (mediaFilterEnabled) {
            int tempFilterMedia = boolToInt(mediaTextSelected) * 10000 + boolToInt(mediaPhotosSelected) * 1000 +
                    boolToInt(mediaVideosSelected) * 100 + boolToInt(mediaAudioSelected) * 10 + boolToInt(mediaFilesSelected);
            outState.putInt("tempFilterMedia", tempFilterMedia);
        }
    }

    /**
     * Turns a flag into the 0 or 1 digit used in the packed media number.
     */
    private int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    CategoryLayoutBuilder getTagSelector() {
        return tagSelector;
    }

    void disablePrivateOption() {
        showPrivateOption = false;
    }

    /**
     * Reads the star icon rather than superEnabled; gives false when the dialog has no super
     * option, because the icon is never looked up.
     */
    public boolean isSuperActivated() {
        return superIcon != null && superIcon.isActivated();
    }

    /**
     * Supplies the category builder, creating one if null, and whether the super option is shown.
     * It also keeps the builder reference that Cancel puts back.
     */
    void configure(Context context, CategoryLayoutBuilder tagSelector, boolean hasSuperOption) {
        this.hostContext = context;
        if (tagSelector == null) {
            tagSelector = new CategoryLayoutBuilder(hostContext);
        }
        this.tagSelector = tagSelector;
        savedTagSelector = tagSelector;
        this.hasSuperOption = hasSuperOption;
    }

    /**
     * Like the other enable methods, this sets a flag read in onCreateDialog and onResume, so it
     * must be called before the dialog is created.
     */
    void enableMediaFilter() {
        mediaFilterEnabled = true;
    }

    void enableRangeSlider() {
        rangeEnabled = true;
    }

    void enableTagButtons() {
        tagButtonsEnabled = true;
    }

    /**
     * Makes onCreateDialog restore the pending values saved by the tag-search button.
     */
    void enableSavedState() {
        usesSavedState = true;
    }

}
