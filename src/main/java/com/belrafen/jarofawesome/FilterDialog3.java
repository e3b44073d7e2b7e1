/*
 * Lets the user pick categories for a stored filter setting and, when Filter is pressed, writes
 * the choice to AppSettings under the filterType key. Callers set the selector, filter type and
 * name, plus either a listener or a summary view, before showing it. onCreateDialog hides the
 * non-category sections of the shared filter layout, and onResume builds the chips once the dialog
 * has a window. onStart and every chip click enable the positive button only while something is
 * selected. On confirm it either notifies the OptionsListener or rewrites the summary text itself.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.utils.CategoryRegistry;
import com.belrafen.jarofawesome.widget.WidgetUpdater;

public class FilterDialog3 extends BaseDialogFragment {
    /**
     * Captured in onCreateDialog and used later by setupCategories and the chip clicks for
     * resources and colours, so those steps have to run after the dialog is created.
     */
    private Context context;
    private TextView summaryView;
    private int filterType;
    private OptionsDialog.OptionsListener filterListener;
    private CategoryLayoutBuilder categorySelector;
    private String filterName;

    private void updateOkButton() {
        // The cast depends on onCreateDialog returning an AlertDialog, and categorySelector has to
        // be set before onStart reaches this.
        if (dialog != null)
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(categorySelector.hasSelection());
    }

    private void setupCategories() {
        // The container lookup and display metrics both need dialog and its window, so nothing is
        // built until they exist.
        if (dialog == null || dialog.getWindow() == null) return;
        LinearLayout container = dialog.findViewById(R.id.filter_cats_container);
        Resources res = context.getResources();
        DisplayMetrics metrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int pref_width = metrics.widthPixels;
        // Same sizing as the calendar filter. Portrait takes the larger of dialog_width and
        // dialog_ptj percent of the screen, minus three margins; landscape takes five sixths of
        // the screen less three margins, never below dialog_width.
        int minWidth = (int) Math.max(res.getDimension(R.dimen.dialog_width), res.getDimension(R.dimen.dialog_ptj) * pref_width / 100f);
        int width = minWidth - AppSettings.dialogMargin * 3;

        // If the display is horizontal, we can expand the width
        if (pref_width > metrics.heightPixels) {
            minWidth = (int) Math.max(res.getDimension(R.dimen.dialog_width), pref_width * 5 / 6f - AppSettings.dialogMargin * 3);
            width = minWidth;
        }

        // Inflate the category chips in the given container
        categorySelector.buildCategoryLayout(null, container, width, false, categorySelector.isMoreContainerVisible(), false);

        // Now we set the click listener for every category
        for (FrameLayout button : categorySelector.getLayouts()) {
            TextView label = (TextView) button.getChildAt(0);
            // The tag, minus its first three characters, has to be an integer category id, or
            // NumberFormatException is thrown.
            int catId = Integer.parseInt(label.getTag().toString().substring(3));
            final ColorItem color = CategoryRegistry.getCategoryById(catId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mutating gives this chip its own drawable state, so the colour changes below
                    // do not reach drawables that share it.
                    GradientDrawable drawable = (GradientDrawable) ((GradientDrawable) label.getBackground().getCurrent()).mutate();
                    if (v.isActivated()) {
                        // Disable button (set the un-themed color)
                        v.setActivated(false);
                        drawable.setColor(ContextCompat.getColor(context, R.color.colorBlanco));
                        drawable.setStroke(AppSettings.strokeWidth, color.getThemeColor());
                        label.setBackground(drawable);
                        androidx.core.view.ViewCompat.setElevation(v, AppSettings.elevationOff);
                        categorySelector.removeSelectedId(color.getId());
                    } else {
                        // Enable button (set the themed color)
                        v.setActivated(true);
                        drawable.setColor(color.getThemeColor());
                        drawable.setStroke(AppSettings.strokeWidth, color.getStrokeColor());
                        label.setBackground(drawable);
                        androidx.core.view.ViewCompat.setElevation(v, AppSettings.elevationOn);
                        categorySelector.addSelectedId(color.getId());
                    }
                    // Re-checked after every toggle, so deselecting the last chip disables the
                    // positive button.
                    updateOkButton();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Chips are built here, after super.onResume(), because setupCategories returns early until dialog
        // has a window.
        setupCategories();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog != null) {
            // By onStart the dialog exists, so the button immediately reflects any selection the
            // supplied selector already holds.
            updateOkButton();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        // Load categories into memory if needed
        CategoryRegistry.load(NotesDatabase.getInstance(context));
        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View contentView = View.inflate(context, R.layout.dialog_filters, null);
        // Trims the shared filter layout down to its category chips by hiding the super toggle,
        // tag, private, tag button and media sections.
        contentView.findViewById(R.id.dialog_filter_super_container).setVisibility(View.GONE);
        contentView.findViewById(R.id.filter_tag_container).setVisibility(View.GONE);
        contentView.findViewById(R.id.filter_private).setVisibility(View.GONE);
        contentView.findViewById(R.id.filter_tag_button).setVisibility(View.GONE);
        contentView.findViewById(R.id.filter_media).setVisibility(View.GONE);

        // Cancel button
        TextView btNegative = contentView.findViewById(R.id.dialog_button_negative);
        btNegative.setText(R.string.cancel);
        btNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Positive button
        TextView btPositive = contentView.findViewById(R.id.dialog_button_positive);
        btPositive.setText(R.string.filter);
        btPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, nothing is saved or reported and the dialog simply
                // closes.
                if(categorySelector.hasSelection()) {
                    // Store the filter mode and the chosen category ids
                    AppSettings.setIntSetting(getActivity(),
                            filterType,
                            3);
                    // The integer 3 and the joined id string are both stored under the same
                    // filterType key, through the int and string setters respectively.
                    AppSettings.setStringSetting(getActivity(),
                            filterType,
                            categorySelector.joinSelectedIds());
                    if(filterListener != null) {
                        filterListener.onOptionsSelected(FilterDialog3.this);
                    } else {
                        // Without a listener, summaryView has to have been set. Type 3 wraps
                        // filterName in config_reminder_notes_filter. Types 1000 and up first
                        // refresh the widgets through WidgetUpdater.updateAll and keep the plain
                        // name. In every case ": " and the selected names are appended to the
                        // label.
                        String label = filterName;
                        if(filterType == 3) label = context.getString(R.string.config_reminder_notes_filter, filterName);
                        else if(filterType >= 1000) WidgetUpdater.updateAll(getContext());
                        label += ": " + categorySelector.joinSelectedNames(false);
                        summaryView.setText(label);
                    }
                }
                dialog.dismiss();
            }
        });

        builder.setView(contentView);
        // This inflates the view for the title of the dialog
        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = titleLayout.findViewById(R.id.dialog_title);
        title.setText(getString(R.string.filters_title));
        builder.setCustomTitle(titleLayout);

        return builder.create();
    }

    void setSummaryView(TextView summaryView) {
        this.summaryView = summaryView;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    /**
     * When this listener is set, confirming calls it and leaves summaryView untouched.
     */
    void setFilterListener(OptionsDialog.OptionsListener filterListener) {
        this.filterListener = filterListener;
    }

    public void setCategorySelector(CategoryLayoutBuilder categorySelector) {
        this.categorySelector = categorySelector;
    }
}
