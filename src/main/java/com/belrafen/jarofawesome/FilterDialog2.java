/*
 * Shows a filter dialog with category chips, an optional super-category toggle and an optional
 * two-column year grid, then notifies the host's FilterDialogListener when Filter is pressed.
 * Callers configure it beforehand through setSelector, setSelectedYear and setSuperSelected,
 * because onCreateDialog reads showSuper, superSelected and selectedYear. onCreateDialog builds
 * the fixed parts. The chips are laid out later by updateSelectorLayout, first from onResume once
 * the dialog has a window and again each time the super toggle flips. Chip clicks, the toggle and
 * year cells change the selector, superSelected and selectedYear, which the listener reads back
 * through the getters.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.utils.CategoryRegistry;
import com.belrafen.jarofawesome.utils.DateTextHelper;

public class FilterDialog2 extends BaseDialogFragment {
    /**
     * Chip clicks add and remove category ids directly on this builder, and getSelector hands the
     * same builder to the listener.
     */
    private CategoryLayoutBuilder selector; // Here we keep the selected categories
    private CategoryLayoutBuilder defaultSelector; // This is to restore the selected categories
    private FilterDialogListener listener;

    /**
     * Passed as the last argument of buildCategoryLayout so the chip layout follows the super
     * state. onCreateDialog also uses it to set the toggle's starting look.
     */
    private boolean superSelected;
    // Additional entries for calendar search
    private int selectedYear = 0; // The years selector is only shown when this is positive
    private boolean showSuper; // decides whether or not this dialog will show the Super Category button
    // Main views
    private ImageView superIcon;
    /**
     * superIcon and superLabel are only looked up when showSuper is true, so otherwise they stay
     * null, which isSuperActive allows for.
     */
    private TextView superLabel;
    // Background color of the unselected categories
    private int blankColor;

    /**
     * Binds a list of years into grid cells and writes the chosen year straight into the
     * fragment's selectedYear. It remembers the last activated cell in selectedCell so that
     * activating another cell first deactivates the previous one.
     */
    private class YearAdapter extends RecyclerView.Adapter<YearAdapter.YearViewHolder> {
        // To keep track of the selected cell
        List<Integer> years;
        View selectedCell;
        YearAdapter(Context context, List<Integer> yearsList) {
            years = yearsList;
        }

        @Override
        public YearViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.cell_select_year, parent, false);
            return new YearViewHolder(view);
        }

        @Override
        public void onBindViewHolder(YearViewHolder holder, int position) {
            holder.year = years.get(position);
            // Holders are reused, so every bind re-decides the highlight: a cell whose year equals
            // selectedYear becomes the tracked cell, and any other cell is explicitly deactivated
            // so it does not keep an old highlight.
            if(holder.year == selectedYear) {
                if(selectedCell != null) selectedCell.setActivated(false);
                holder.selectorButton.setActivated(true);
                selectedCell = holder.selectorButton;
            } else {
                holder.selectorButton.setActivated(false);
            }
            holder.yearText.setText(String.valueOf(holder.year));
            // A click only updates the highlight and selectedYear; the listener hears nothing
            // until Filter is pressed.
            holder.cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedCell != null) selectedCell.setActivated(false);
                    holder.selectorButton.setActivated(true);
                    selectedCell = holder.selectorButton;
                    // We mark this year as selected
                    selectedYear = holder.year;
                }
            });
        }

        @Override
        public int getItemCount() {
            return years.size();
        }

        class YearViewHolder extends RecyclerView.ViewHolder {
            final View cell;
            final View selectorButton;
            final TextView yearText;
            int year = 0;

            YearViewHolder(final View itemView) {
                super(itemView);
                cell = itemView;
                selectorButton = itemView.findViewById(R.id.selector_button);
                yearText = itemView.findViewById(R.id.year);
            }
        }
    }

    /**
     * The parameter is the current state, not the target: true turns the super filter off and
     * false turns it on. Each call updates the flag, the icon image, the icon and label activation
     * and the label text together. For example, the toggle passes v.isActivated(), so an activated
     * icon ends up deactivated and showing ic_star_off.
     */
    private void setSuperActive(boolean isActivated) { // We get the current state and toggle it
        if(isActivated) {
            superSelected = false;
            superIcon.setActivated(false);
            superIcon.setImageResource(R.drawable.ic_star_off);
            superLabel.setActivated(false);
            superLabel.setText(R.string.filter_calendar_super_off);
        } else {
            superSelected = true;
            superIcon.setActivated(true);
            superIcon.setImageResource(R.drawable.ic_star_on);
            superLabel.setActivated(true);
            superLabel.setText(R.string.filter_calendar_super_on);
        }
    }

    private void updateSelectorLayout() {
        // Needs dialog and its window for the container and metrics, so it does nothing until they
        // exist.
        if(dialog == null || dialog.getWindow() == null) return;
        LinearLayout container = dialog.findViewById(R.id.filter_cats_container);
        DisplayMetrics metrics = new DisplayMetrics();
        Resources res = getResources();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int pref_width = metrics.widthPixels;
        // In portrait the width is the larger of the dialog_width dimension and dialog_ptj percent
        // of the screen width, minus three dialog margins. For example, on a 1080px screen with
        // dialog_ptj 90 and dialogMargin 16, this gives 972 - 48 = 924px, as long as dialog_width
        // is smaller than 972px.
        int minWidth = (int) Math.max(res.getDimension(R.dimen.dialog_width), res.getDimension(R.dimen.dialog_ptj) * pref_width / 100f);
        int width = minWidth - AppSettings.dialogMargin * 3;

        // If the display is horizontal, we can expand the width
        if(pref_width > metrics.heightPixels) {
            // Landscape uses five sixths of the screen width less three margins, never below
            // dialog_width, and subtracts nothing more. For example, a 2400px width with margin 16
            // gives 2000 - 48 = 1952px.
            minWidth = (int) Math.max(res.getDimension(R.dimen.dialog_width), pref_width * 5 / 6f - AppSettings.dialogMargin * 3);
            width = minWidth;
        }

        // Inflate the category chips in the given container
        selector.buildCategoryLayout(null, container, width, false, selector.isMoreContainerVisible(), superSelected);
        // Now we set the click listener for every category
        for(FrameLayout button : selector.getLayouts()) {
            TextView label = (TextView) button.getChildAt(0);
            // The label's tag, minus its first three characters, has to parse as an integer
            // category id, or parseInt throws NumberFormatException. That id selects the ColorItem
            // whose colours the click applies.
            int catId = Integer.parseInt(label.getTag().toString().substring(3));
            final ColorItem color = CategoryRegistry.getCategoryById(catId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getCurrent picks the drawable actually shown if the background is a
                    // container, and mutate gives this chip its own state so recolouring it does
                    // not change other drawables that share that state.
                    GradientDrawable drawable = (GradientDrawable) ((GradientDrawable) label.getBackground().getCurrent()).mutate();
                    // The chip's activated flag is the only record of whether it is selected. Each
                    // click flips the flag, the colours, the elevation and the selector id
                    // together, so they stay in step.
                    if(v.isActivated()) {
                        // Disable button (set the un-themed color)
                        v.setActivated(false);
                        drawable.setColor(blankColor);
                        drawable.setStroke(AppSettings.strokeWidth, color.getThemeColor());
                        label.setBackground(drawable);
                        androidx.core.view.ViewCompat.setElevation(v, AppSettings.elevationOff);
                        selector.removeSelectedId(color.getId());
                    } else {
                        // Enable button (set the themed color)
                        v.setActivated(true);
                        drawable.setColor(color.getThemeColor());
                        drawable.setStroke(AppSettings.strokeWidth, color.getStrokeColor());
                        label.setBackground(drawable);
                        androidx.core.view.ViewCompat.setElevation(v, AppSettings.elevationOn);
                        selector.addSelectedId(color.getId());
                    }
                }
            });
        }

        // Resize the container if the "more categories" view is hidden
        if(!selector.isMoreContainerVisible()) {
            // The container's direct parent has to be a ScrollView, or the cast throws. Switching
            // it to WRAP_CONTENT lets the scroller shrink to fit the chips.
            ScrollView scroller = (ScrollView) container.getParent();
            ViewGroup.LayoutParams params = scroller.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            scroller.setLayoutParams(params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Chips are built here rather than in onCreateDialog because updateSelectorLayout does
        // nothing until the dialog has a window and its container can be found.
        updateSelectorLayout();
    }

    /**
     * Affects the toggle's starting look only if called before the dialog is created; after that
     * the toggle's clicks control the value.
     */
    void setSuperSelected(boolean active) {
        superSelected = active;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // Read once so that each deselect click can reset a chip's fill without another resource
        // lookup.
        blankColor = ContextCompat.getColor(context, R.color.colorBlanco);
        // Load categories into memory if needed
        CategoryRegistry.load(NotesDatabase.getInstance(context));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View contentView = View.inflate(context, R.layout.dialog_filters_calendar, null);
        // Now, if the Super Category filter is requested, we enable the view and add the click listener
        if(showSuper) {
            contentView.findViewById(R.id.dialog_filter_super_container).setVisibility(View.VISIBLE);
            superIcon = contentView.findViewById(R.id.dialog_filter_super);
            superLabel = contentView.findViewById(R.id.dialog_filter_super_text);
            // Negated because setSuperActive toggles. With superSelected true it receives false,
            // takes the else branch, keeps superSelected true and shows the star on.
            setSuperActive(!superSelected);
            // Now we add the click listeners
            superIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon and the label share this pair of steps. The first toggles, based on
                    // the clicked view's activation; the second rebuilds the chips so
                    // buildCategoryLayout receives the new superSelected.
                    setSuperActive(v.isActivated());
                    updateSelectorLayout();
                }
            });
            superLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSuperActive(v.isActivated());
                    updateSelectorLayout();
                }
            });
        }
        // Now the years view
        RecyclerView yearsList = contentView.findViewById(R.id.dialog_years_recycler);
        List<Integer> years = DateTextHelper.getYearsSince(AppSettings.oldestDate);
        // The grid appears only when a positive year was set beforehand and getYearsSince returns
        // at least two years since AppSettings.oldestDate.
        if(selectedYear <= 0 || years.size() <= 1) {
            // Otherwise we hide the views for the years selector
            yearsList.setVisibility(View.GONE);
            contentView.findViewById(R.id.dialog_calendar_year_title).setVisibility(View.GONE);
        } else {
            yearsList.setLayoutManager(new GridLayoutManager(context, 2));
            yearsList.setAdapter(new YearAdapter(getContext(), years));
        }

        // Cancel button
        TextView btNegative = contentView.findViewById(R.id.dialog_button_negative);
        btNegative.setText(R.string.cancel);
        btNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here we restore the selector to what it was previous to this dialog being shown
                selector = defaultSelector;
                dialog.dismiss();
            }
        });
        // Positive button
        TextView btPositive = contentView.findViewById(R.id.dialog_button_positive);
        btPositive.setText(R.string.filter);
        btPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads the choices through getSelector, getSelectedYear and
                // isSuperActive before the dialog is dismissed.
                listener.onFilter(FilterDialog2.this);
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

    int getSelectedYear() {
        return selectedYear;
    }

    CategoryLayoutBuilder getSelector() {
        return selector;
    }

    boolean isSuperActive() {
        // Reads the icon's activation rather than superSelected, so it returns false whenever the
        // super toggle was never shown.
        return superIcon != null && superIcon.isActivated();
    }

    void setSelectedYear(int selectedYear) {
        this.selectedYear = selectedYear;
    }

    void setSelector(CategoryLayoutBuilder categoryLayoutBuilder, boolean showSuper) {
        // A null builder is replaced by a new one made from requireContext(), so this has to be
        // called while the fragment is attached. showSuper is read only in onCreateDialog, so it
        // has to be set before the dialog is created.
        if(categoryLayoutBuilder == null) categoryLayoutBuilder = new CategoryLayoutBuilder(requireContext());
        this.selector = categoryLayoutBuilder;
        this.defaultSelector = categoryLayoutBuilder;
        this.showSuper = showSuper;
    }

    public interface FilterDialogListener {
        void onFilter(DialogFragment dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host context has to implement FilterDialogListener; otherwise the cast fails and
            // is rethrown with the context's description.
            listener = (FilterDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
