package com.belrafen.jarofawesome.utils;

import androidx.core.view.ViewCompat;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrafen.jarofawesome.ActivityAddAwe;
import com.belrafen.jarofawesome.NotesDatabase;
import com.belrafen.jarofawesome.R;
import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.media.ColorPalette;
import com.belrafen.jarofawesome.media.PaletteItem;

import java.util.ArrayList;
import java.util.List;

/* Category buttons layout builder*/
public class CategoryLayoutBuilder {

    // Current list of category buttons
    private List<FrameLayout> layouts; // Laid out button-layouts

    // Selected categories
    private List<Integer> selectedIds = new ArrayList<>();

    private Context context;

    private Resources resources;

    // "More" button elements
    private FrameLayout moreButton = null;
    private LinearLayout moreContainer = null;
    private FrameLayout showMoreButton = null;
    private FrameLayout showLessButton = null;

    public CategoryLayoutBuilder(Context context) {
        this.context = context;
        this.resources = context.getResources();

        // If not loaded yet from db, load list of categories
        if (CategoryRegistry.categories == null || CategoryRegistry.categories.isEmpty()) {
            CategoryRegistry.categories = NotesDatabase.getInstance(context).
                    getCategories(null, false);
            for (ColorItem c : CategoryRegistry.categories) CategoryRegistry.categoriesById.put(c.getId(), c);
        }

    }

    private FrameLayout inflateUnfoldButton() {
        FrameLayout btn = (FrameLayout) View.inflate(context, R.layout.btn_unfold, null);
        return btn;

    }

    /**
     * Lays out category buttons in rows that fit containerWidth. The first two rows go into
     * container; later rows go into a hidden "more" container with unfold and fold buttons.
     * Selected categories come first. Returns container.
     */
    public LinearLayout buildCategoryLayout(final Activity activity,
                                            LinearLayout container,
                                            int containerWidth,
                                            boolean allowManage, boolean isMoreExpanded,
                                            boolean loadSuperCategsOnly) {
        //Clear buttons layout
        container.removeAllViews();

        // Empty laid out buttons
        this.layouts = new ArrayList<>();

        // More categories list will go in this parent MoreCategsLayout (instead container)
        moreContainer = new LinearLayout(context);
        moreContainer.setOrientation(LinearLayout.VERTICAL);
        moreContainer.setTag("moreCatsContainer");

        // Usable width without the container margin
        containerWidth -= (int) resources.getDimension(R.dimen.cat_container_margin);

        FrameLayout button;

        // Temp layout for button adding
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        //Info for counting each row width
        int widthParent = 0;
        int widthBigRow = 0;
        int width;
        int numBigRows = 0;

        // Previous row, still filled with buttons that fit into its remaining space
        LinearLayout otherRowLayout = null;

        // Load the list of all categories and set current
        List<ColorItem> allCategories = new ArrayList<>();

        // Categories set to get from
        List<ColorItem> categories = CategoryRegistry.categories;
        if (loadSuperCategsOnly) categories = CategoryRegistry.superCategories;

        // Add selected categories beginning
        allCategories.addAll(getSelectedCategories(loadSuperCategsOnly));

        // Then the remaining categories
        for (ColorItem c : categories) if (!allCategories.contains(c)) allCategories.add(c);

        // Counting parameters above
        int spaceBetweenButtons = AppSettings.catSpacingPx;
        // Without an activity, buttons use small text and empty categories are skipped.
        boolean forceOpenRows = activity==null; // Small text when there is no activity

        for (int i = 0; i < allCategories.size(); ++i) {
            final ColorItem currItem = allCategories.get(i);

            // Without an activity, empty categories are skipped
            if (currItem.getCount() <= 0 && activity == null) continue;

            // Create button for every member of s list of Categories
            button = createCategoryButton(currItem,
                    selectedIds.contains(currItem.getId()), forceOpenRows);

            // Get needed width for the button
            button.measure(0, 0);
            width = button.getMeasuredWidth();

            // The earlier row is tried first, so leftover space is filled before the current row
            // grows.
            if (otherRowLayout!=null && widthParent + width < containerWidth) {

                // Floating button into the previous row
                widthParent += width + spaceBetweenButtons;
                otherRowLayout.addView(button);

            } else if (widthBigRow + width < containerWidth) {
                // Still fits into big row
                widthBigRow += width + spaceBetweenButtons;
                rowLayout.addView(button);
            } else {
                // New row layout

                // Finish Add last row to mainLayout
                if(otherRowLayout != null){
                    // First 2 rows go to the container, the rest to the more container
                    if(numBigRows < 2) container.addView(otherRowLayout);
                    else moreContainer.addView(otherRowLayout);
                    numBigRows ++;
                }

                // Init layout with button
                LinearLayout newRowLayout = new LinearLayout(context);
                newRowLayout.setOrientation(LinearLayout.HORIZONTAL);
                newRowLayout.addView(button);

                // Current row becomes the previous one
                otherRowLayout = rowLayout;
                rowLayout = newRowLayout;
                widthParent = widthBigRow;

                // New width for bigger row
                widthBigRow = width + spaceBetweenButtons;
            }
            layouts.add(button); // buttons list
        }

        // After cycle, check if we built more than 2 rows
        final boolean showMoreButtonsNeeded = moreContainer.getChildCount() > 0
                || numBigRows >= 2 && otherRowLayout!=null;

        // "+" button
        if (allowManage) {
            moreButton = (FrameLayout) View.inflate(context, R.layout.btn_cat, null);
            TextView plusLabel = (TextView) moreButton.getChildAt(0);
            plusLabel.setId(DateTextHelper.generateViewId());
            plusLabel.setText("+");
            plusLabel.setTypeface(null, Typeface.BOLD);
            plusLabel.setTextSize(0, (int) resources.getDimension(R.dimen.text_sp28));
            plusLabel.setTextColor(AppSettings.getThemeColor(context, R.attr.themeColorAccent));
            plusLabel.setBackground(
                    ContextCompat.getDrawable(context, R.drawable.button_cat));
            GradientDrawable drawable = (GradientDrawable)
                    ((GradientDrawable) plusLabel.getBackground().getCurrent()).mutate();
            drawable.setColor(AppSettings.getThemeColor(context, R.attr.themeColorAccentBg));
            drawable.setStroke(AppSettings.strokeNormalPx,
                    AppSettings.getThemeColor(context, R.attr.themeColorAccent));
            plusLabel.setBackground(drawable);
            int y = AppSettings.paddingSmallPx;
            int x = AppSettings.paddingPlusPx;
            plusLabel.setPadding(x, y, x, y);

            // Put it at the end of the last row if it fits
            rowLayout.measure(0, 0);
            moreButton.measure(0, 0);
            // The "+" button joins the last row if it fits. Clearing allowManage then stops a
            // separate "+" row from being added below.
            if (rowLayout.getMeasuredWidth() + moreButton.getMeasuredWidth()
                    < containerWidth - AppSettings.paddingMediumPx) {
                rowLayout.addView(moreButton);
                allowManage = false;
            }
        }

        if(showMoreButtonsNeeded){
            // Remaining rows go to the more container
            if(otherRowLayout!=null)
                moreContainer.addView(otherRowLayout);
            if (rowLayout.getChildCount() > 0)
                moreContainer.addView(rowLayout);
            if (allowManage) {
                LinearLayout plusRow = new LinearLayout(context);
                plusRow.setOrientation(LinearLayout.HORIZONTAL);
                plusRow.addView(moreButton);
                moreContainer.addView(plusRow);
            }
            // Needs container to hold at least two rows already, since moreCatsButton reads child
            // 1.
            moreCatsButton(container, isMoreExpanded, containerWidth, activity);
        } else {
            // Finish Add last row to mainLayout
            if (otherRowLayout != null) container.addView(otherRowLayout);
            if (rowLayout.getChildCount() > 0) container.addView(rowLayout);

            if (allowManage) {
                LinearLayout plusRow = new LinearLayout(context);
                plusRow.setOrientation(LinearLayout.HORIZONTAL);
                plusRow.addView(moreButton);
                moreContainer.addView(plusRow);
                container.addView(moreContainer);
            } else {
                // Mark no morecats container added
                moreContainer = null;
            }
        }

        return container;
    }

    /**
     * Adds the unfold button to the end of the second row and wires up the fold and unfold
     * toggles. Row width is checked with a paddingMediumPx buffer.
     */
    private void moreCatsButton(LinearLayout container,
                                boolean isMoreExpanded,
                                int containerWidth, final Activity activity) {

        // The unfolding button goes into the second row
        LinearLayout rowContainer = (LinearLayout) container.getChildAt(1);

        final View lastButton = rowContainer.getChildAt(rowContainer.getChildCount() - 1);
        final FrameLayout lastCatButton;
        // The last child may be the "+" button rather than a category button; in that case the
        // button before it is used.
        if(lastButton.getClass().equals(FrameLayout.class))
            lastCatButton = (FrameLayout) lastButton;
        else
            lastCatButton = (FrameLayout) rowContainer.getChildAt(rowContainer.getChildCount() - 2);

        // Big unfolding button - inflate like cats
        showMoreButton = inflateUnfoldButton();
        showMoreButton.setTag("show more");

        rowContainer.measure(0,0);
        showMoreButton.measure(0,0);
        final boolean addMoreButtonToContainer = rowContainer.getMeasuredWidth()
                    + showMoreButton.getMeasuredWidth() +
                    AppSettings.paddingMediumPx > containerWidth; // Small buffer

        // If the arrow does not fit, the last category button is hidden. It comes back when the
        // list is unfolded and is hidden again when folded.
        if(addMoreButtonToContainer) {
            // Not room for an extra button (arrow) in this row - hide cat button behind
            lastCatButton.setVisibility(View.GONE);
        }

        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(activity);

                // Hide more button and show the last cat button
                v.setVisibility(View.GONE);
                lastCatButton.setVisibility(View.VISIBLE);

                // Show more layout
                moreContainer.setVisibility(View.VISIBLE);

                if(activity!=null && activity.getClass().equals(ActivityAddAwe.class))
                    ((ActivityAddAwe)activity).scrollToCategoryDisplay();

            }
        });
        rowContainer.addView(showMoreButton);

        // The fold button is added only when the "more" container holds more than one row.
        if (moreContainer.getChildCount() > 1) {

            // Add less button
            showLessButton = inflateUnfoldButton();
            ImageView plusLabel2 = (ImageView) showLessButton.getChildAt(0);
            plusLabel2.setImageResource(R.drawable.ic_less);
            showLessButton.setTag("show less");

            showLessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(activity!=null && activity.getClass().equals(ActivityAddAwe.class))
                        ((ActivityAddAwe)activity).scrollToCategoryDisplay();

                    hideKeyboard(activity);
                    showMoreButton.setVisibility(View.VISIBLE);

                    if(addMoreButtonToContainer)
                        lastCatButton.setVisibility(View.GONE);

                    moreContainer.setVisibility(View.GONE);
                }
            });

            LinearLayout moreBtnsRow = (LinearLayout) moreContainer.
                    getChildAt(moreContainer.getChildCount() - 1);

            // Less arrow in a new row if no more space
            moreBtnsRow.measure(0,0);
            showLessButton.measure(0,0);
            final boolean addLessButtonToSameRow =
                    moreBtnsRow.getMeasuredWidth() + showLessButton.getMeasuredWidth() +
                            AppSettings.paddingMediumPx <= containerWidth; // Small buffer

            // If the fold arrow does not fit on the last row, it is put on a new row of its own.
            if (!addLessButtonToSameRow) {
                moreBtnsRow = new LinearLayout(context);
                moreBtnsRow.setOrientation(LinearLayout.HORIZONTAL);
            }
            moreBtnsRow.addView(showLessButton);
            if (!addLessButtonToSameRow) {
                moreContainer.addView(moreBtnsRow);
            }
        }
        // Add container for more categories to parent container...
        container.addView(moreContainer);

        // isMoreExpanded brings back the unfolded state, for example after the layout is rebuilt.
        if(isMoreExpanded){
            showMoreButton.setVisibility(View.GONE);
            lastCatButton.setVisibility(View.VISIBLE);
            moreContainer.setVisibility(View.VISIBLE);
        } else { // more categories container hides as starting (default) state
            moreContainer.setVisibility(View.GONE);
        }
    }

    public void hideKeyboard(Activity activity) {
        View view = null;
        if(activity!=null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            view = activity.getCurrentFocus();
            if (view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A null category falls back to id 1. highlight fills the button with the category's theme
     * color; otherwise the fill is white with a mid-color stroke.
     */
    public FrameLayout createCategoryButton(ColorItem c, boolean highlight, boolean smalltext) {
        // Null category falls back to the base category
        if (c==null) c = CategoryRegistry.getCategoryById(1);

        // Button basic inflation
        FrameLayout button =
                (FrameLayout) View.inflate(context, R.layout.btn_cat, null);

        TextView buttonText = (TextView) button.findViewById(R.id.awe_cat_button);

        // Set button's tag, id and pressed
        buttonText.setTag("cat" + c.getId());
        buttonText.setId(DateTextHelper.generateViewId());
        buttonText.setText(c.getText());
        buttonText.setPressed(false);
        button.setActivated(highlight);

        // Prepare drawable background with initial unpressed color
        buttonText.setBackground(
                ContextCompat.getDrawable(context, R.drawable.button_cat));
        // mutate() lets this button get its own colors without changing the shared drawable
        // resource.
        GradientDrawable drawable = (GradientDrawable)
                ((GradientDrawable) buttonText.getBackground().getCurrent()).mutate();

        int  strokeWidth = AppSettings.strokeNormalPx;
        int y = AppSettings.paddingVerticalPx;
        int x = AppSettings.paddingHorizontalPx;

        if(smalltext) {
            strokeWidth = AppSettings.sizeTinyPx;
            y = AppSettings.paddingMediumPx;
            x = AppSettings.paddingVerticalPx;
            buttonText.setTextSize(0,
                    AppSettings.smallTextSizePx);
        }

        // Apply color
        if (highlight) { // Selected category
            drawable.setColor(c.getThemeColor());
            drawable.setStroke(strokeWidth, c.getStrokeColor());
        } else {
            drawable.setColor(ContextCompat.getColor(context, R.color.colorBlanco));
            drawable.setStroke(strokeWidth, c.getMidColor());
        }

        // Set background with proper color
        buttonText.setBackground(drawable);

        // Add button padding
        buttonText.setPadding(x, y, x, y);

        if(AppSettings.darkThemeActive) {
            buttonText.setTextColor(ContextCompat.getColor(context, R.color.textDarkGray));
        }

        ViewCompat.setElevation(buttonText, AppSettings.sizeTinyPx);

        return button;

    }

    public List<FrameLayout> getLayouts() {
        return layouts;
    }

    /**
     * Joins the selected names with ", ". Selected ids with no category are dropped as a side
     * effect.
     */
    public String joinSelectedNames(boolean loadSuperCategsOnly) {

        String selectedNames = "";

        // Add each category name and a comma
        for(ColorItem selectedCat :  this.getSelectedCategories(loadSuperCategsOnly)) {
            if (!selectedNames.isEmpty()) selectedNames += ", ";
            selectedNames += selectedCat.getText();
        }

        return selectedNames;
    }

    /**
     * Creates a miniature category button using a colorId and returns it
     * @param colorId color identifier for the button to create.
     * @return miniature category button.
     */
    public FrameLayout createSmallCategoryButton(int colorId, boolean fullStroke) {

        // The green palette is used only with fullStroke and the dark theme on.
        boolean greenColors = fullStroke && AppSettings.darkThemeActive;

        ColorItem c = CategoryRegistry.getCategoryById(colorId);
        if (c==null) c =CategoryRegistry.getCategoryById(1);

        FrameLayout button =
                (FrameLayout) View.inflate(context, R.layout.btn_cat_small, null);
        button.setTag(colorId);
        button.setId(DateTextHelper.generateViewId());
        TextView buttonText = (TextView) button.getChildAt(0);
        buttonText.setText(c.getText());
        if(greenColors)
            buttonText.setTextColor(ContextCompat.getColor(context, R.color.textDarkGray));
        buttonText.setPressed(false);

        // Prepare drawable background with initial unpressed color
        buttonText.setBackground(
                ContextCompat.getDrawable(context, R.drawable.button_cat));
        GradientDrawable drawable = (GradientDrawable)
                ((GradientDrawable)buttonText.getBackground().getCurrent()).mutate();
        drawable.setColor(ColorPalette.getColor50(c.getColorIndex(), greenColors));
        drawable.setStroke(AppSettings.strokeThinPx, c.
                getStrokeColorFor(greenColors));
        buttonText.setBackground(drawable);

        buttonText.setPadding(AppSettings.paddingSmallStartPx,
                AppSettings.sizeTinyPx, AppSettings.paddingSmallPx,
                AppSettings.sizeTinyPx);

        return button;
    }

    public void setSelectedCategories(List<ColorItem> cats) {
        // Categories set
        selectedIds = new ArrayList<>();

        // Fill it
        for (ColorItem c : cats) selectedIds.add(c.getId());
    }

    /**
     * Expects ids joined by ';', like those from joinSelectedIds. Any part that is not a number
     * throws NumberFormatException.
     */
    public void parseSelectedIds(String catIds) {
        // Categories set
        selectedIds = new ArrayList<>();

        if (catIds != null && !catIds.isEmpty()) {
            String[] selCatArray = catIds.split(";");

            // Fill it
            for (String anIdArray : selCatArray) {
                selectedIds.add(Integer.parseInt(anIdArray));
            }
        }
    }

    public String joinSelectedIds() {

        String selectedIdString = "";

        // Add each category id and a semicolon
        for (ColorItem selectedCat : this.getSelectedCategories(false)) {
            if (!selectedIdString.isEmpty()) selectedIdString += ";";
            selectedIdString += selectedCat.getId();
        }

        return selectedIdString;
    }

    /**
     * Keeps the selection order. Ids for which getCategoryById returns null are removed from
     * selectedIds.
     */
    public List<ColorItem> getSelectedCategories(boolean superCatsOnly) {
        // Selected list prior to order
        List<ColorItem> selColors =
                new ArrayList<>(selectedIds.size());

        // Ids without a category
        List<Integer> invalidUnselected = new ArrayList<>();

        // Get actual Category objects from selection ids
        for (Integer selectedId : selectedIds) {

            ColorItem selectedCat = CategoryRegistry.getCategoryById(selectedId);
            if (selectedCat != null) { // Actual selection
                if (!superCatsOnly || CategoryRegistry.isSuperCategory(selectedId))
                    selColors.add(selectedCat);
            } else invalidUnselected.add(selectedId);
        }

        // Get rid of eventual invalid selected ids
        if (!invalidUnselected.isEmpty()) {
            for (Integer unselected : invalidUnselected) {
                // remove(Integer) removes by value, not by index.
                selectedIds.remove(unselected);
            }
        }

        return selColors;
    }

    public void setSelectedCategory(ColorItem cat) {
        this.selectedIds = new ArrayList<>();
        if (cat!=null) selectedIds.add(cat.getId());
    }

    public boolean isMoreContainerVisible() {
        return moreContainer!=null &&
                moreContainer.getVisibility() == View.VISIBLE;
    }

    public void addSelectedId(int colorId) {
        // Add category if not in selection yet already
        boolean selected = false;
        // Unboxing == compares the int values, so no duplicate id is added.
        for (Integer currSel : selectedIds) if (currSel == colorId) selected = true;
        if (!selected) selectedIds.add(colorId);
    }

    public boolean removeSelectedId(Integer colorId) {
        // Tells whether the removed id was the first selected one
        boolean reselect =
                !selectedIds.isEmpty() && selectedIds.get(0).equals(colorId);

        // An Integer argument makes this remove by value, not by position.
        selectedIds.remove(colorId);

        return reselect;
    }

    public int getSelectedColor() {
        // With no selection, category 1's color is used.
        ColorItem c = this.selectedIds.isEmpty() ? CategoryRegistry.getCategoryById(1) :
                CategoryRegistry.getCategoryById(this.selectedIds.get(0));
        if (c == null) c = CategoryRegistry.getCategoryById(1);
        return c.getThemeColor();
    }

    public boolean isCategorySelected(ColorItem c) {
        return selectedIds.contains(c.getId());
    }

    public FrameLayout getMoreButton() {
        return moreButton;
    }

    public boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    public FrameLayout createSmallCategoryButtonById(int colorId) {
        return createSmallCategoryButton(colorId, true);
    }

    public FrameLayout createTagButton(PaletteItem tag, int bgColor) {

        // Inflate button
        FrameLayout button = (FrameLayout) View.inflate(context,
                R.layout.btn_tag, null);

        // Do button formatting
        TextView buttonText = (TextView) button.getChildAt(0);
        buttonText.setTextSize(0, AppSettings.tagTextSizePx);
        buttonText.setText(String.format("#%1$s", tag.getText()));

        // Set proper color or default one
        if(bgColor!=0)
            buttonText.setBackgroundColor(bgColor);
        else
            buttonText.setBackgroundColor(AppSettings.getThemeColor(context, R.attr.themeColorTagBg));

        buttonText.setTextColor(ContextCompat.getColor(context, R.color.colorTagText));
        return button;
    }


    public static FrameLayout createTagView(Context context, String tag) {
        return createColoredTagView(context, tag,
                AppSettings.getThemeColor(context, R.attr.themeColorTagBg));

    }

    public static FrameLayout createColoredTagView(Context context, String tag, int color) {
        // Inflate button
        FrameLayout button = (FrameLayout) View.inflate(context, R.layout.btn_tag, null);
        button.setTag(tag);

        TextView buttonText = (TextView) button.getChildAt(0);
        buttonText.setTextSize(0,
                AppSettings.tagTextSizePx);
        buttonText.setText(String.format("#%1$s", tag));
        buttonText.setBackgroundColor(color);
        buttonText.setTextColor(ContextCompat.getColor(context, R.color.colorTagText));

        return button;
    }

    public static void fillTagView(Context context, FrameLayout frameLayout, String tag, int color) {

        // Do formatting
        TextView buttonText = (TextView) frameLayout.getChildAt(0);
        buttonText.setTextSize(0, AppSettings.tagTextSizePx);
        buttonText.setText(String.format("#%1$s", tag));

        buttonText.setBackgroundColor(color);

        buttonText.setTextColor(ContextCompat.getColor(context, R.color.colorTagText));
    }


}
