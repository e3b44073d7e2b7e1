/*
 * Shows a dialog for creating or editing a category, with a name field, a colour button that
 * toggles a grid of palette swatches, and Cancel, Save and, for some categories, Delete buttons.
 * To edit an existing item, setCategory is called before showing; with no category, onCreateDialog
 * creates a fresh one with a random colour index. The colour button's tag carries the chosen
 * palette index from the grid's click handler to Save. Save writes the trimmed name and that index
 * into the category, then calls the host, which onAttach requires to implement
 * CategoryEditListener.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.media.ColorPalette;
import com.belrafen.jarofawesome.utils.AppSettings;

public class EditCategoryDialog extends BaseDialogFragment {
    /**
     * The item being edited; Save changes it in place, so the host reads the result through
     * getCategory.
     */
    private ColorItem category;
    /**
     * Holds the name captured in setCategory before any edit, so it still has the old name after
     * Save overwrites the category's text.
     */
    private String categoryName;
    private GridView colorGrid;
    /**
     * The swatch currently drawn as selected; the adapter sets it when it draws the starting
     * index, and the item click handler sets it after each change.
     */
    private View selectedColorView = null;
    private int accentColor;
    private int grayColor;
    private TextView saveButton;
    private EditText nameEdit;
    /**
     * Kept in step with the name field by updateSaveButton and checked by the Save handler.
     */
    private boolean nameValid = false;

    public interface CategoryEditListener {
        public void onDialogConfirmed(DialogFragment dialog);
    }


    /**
     * Save stays clickable but is greyed, and does nothing, while the trimmed name is empty; for
     * example "  " trims to "" and leaves the name invalid.
     */
    private void updateSaveButton() {
        nameValid = !nameEdit.getText().toString().trim().isEmpty();
        if (nameValid) {
            saveButton.setTextColor(accentColor);
        } else {
            saveButton.setTextColor(grayColor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateDialog has created the views, so the button colour matches a name
        // that is already filled in for an edited category.
        updateSaveButton();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context ctx = requireContext();
        // Both colours are resolved once here and then reused by every updateSaveButton call.
        accentColor = AppSettings.getThemeColor(ctx, R.attr.themeColorAccent);
        grayColor = androidx.core.content.ContextCompat.getColor(ctx, R.color.colorGris);

        //Use AlertDialog in order to have custom layout
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        //Inflate the layout
        View dialogLayout = View.inflate(ctx, R.layout.dialog_edit_cat, null);
        nameEdit = dialogLayout.findViewById(R.id.dialog_edit_cat_name);
        ImageButton colorButton = dialogLayout.findViewById(R.id.dialog_edit_cat_color);
        colorGrid = dialogLayout.findViewById(R.id.dialog_edit_cat_color_picker);

        //Populate views
        int titleResId;
        // No category was set, so this is a new one; because it never went through setCategory,
        // categoryName stays null.
        if (category == null) {
            titleResId = R.string.dialog_edit_cat_title_new;
            category = new ColorItem("", 0, ColorPalette.randomIndex());
            nameEdit.setHint(R.string.dialog_edit_cat_name);
            nameEdit.setHintTextColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.textHint));
        } else {
            titleResId = R.string.dialog_edit_cat_title_edit;
            // When editing, the field starts with the current name, so updateSaveButton in
            // onResume shows Save as active.
            nameEdit.setText(category.getText());
        }
        dialogLayout.findViewById(R.id.dialog_edit_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setText("");
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Re-checks validity on every edit, including the empty text set by the clear
                // button.
                updateSaveButton();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });


        //color

        GradientDrawable coloredButton = (GradientDrawable) ((GradientDrawable) colorButton.getBackground().getCurrent()).mutate();
        // The mutate() call above gives this button its own drawable state, so recolouring it does
        // not change other views that share the same background resource.
        coloredButton.setColor(category.getThemeColor());
        coloredButton.setStroke(AppSettings.dp4Px, category.getBgColor());
        colorButton.setBackground(coloredButton);
        // The tag holds the palette index as an Integer; Save reads it back with an (Integer)
        // cast, so it must stay an Integer.
        colorButton.setTag(category.getColorIndex());
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activated state doubles as the open or closed flag of the swatch grid: each
                // tap flips it and shows or hides the grid.
                boolean isActivated = v.isActivated();
                if (isActivated) {
                    colorGrid.setVisibility(View.GONE);
                } else {
                    colorGrid.setVisibility(View.VISIBLE);
                }
                v.setActivated(!isActivated);
            }
        });
        // The adapter gets the starting index so it can draw that swatch as selected and record it
        // in selectedColorView.
        colorGrid.setAdapter( new ColorAdapter(ctx, category.getColorIndex()) );
        colorGrid.setVisibility(View.GONE);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int index, long id) {
                // Each grid cell is a FrameLayout wrapper; the swatch, tagged with its palette
                // index, is its first child.
                view = ((FrameLayout) view).getChildAt(0);
                if ( selectedColorView == null ||  //always true at first call
                        (!view.getTag().equals(selectedColorView.getTag())) ) {  //true if a different color is selected

                    // Selecting a swatch gives it the darker 400 stroke and a raised elevation,
                    // then repaints the colour button with the 50 fill and 400 stroke of that
                    // index.
                    Drawable background = view.getBackground().getCurrent();
                    GradientDrawable btn400 = (GradientDrawable) ((GradientDrawable) background).mutate();
                    btn400.setStroke(AppSettings.dp4Px, ColorPalette.getColor400ForTheme(index));
                    view.setBackground(btn400);
                    ViewCompat.setElevation(view, AppSettings.dp5Px); //compat

                    GradientDrawable btn50 = (GradientDrawable) ((GradientDrawable) colorButton.getBackground().getCurrent()).mutate();
                    btn50.setColor(ColorPalette.getColor50ForTheme(index));
                    btn50.setStroke(AppSettings.dp4Px, ColorPalette.getColor400ForTheme(index));
                    colorButton.setBackground(btn50);
                    // Storing the index on the colour button is what Save later commits.
                    colorButton.setTag(index);

                    // The previous swatch goes back to the 200 stroke and flat elevation, with its
                    // own tag as the index; tapping the swatch that is already selected skips this
                    // whole block.
                    if (selectedColorView != null) {
                        //restore the previously selected color
                        background = selectedColorView.getBackground();
                        background = background.getCurrent();
                        int unselectedColor = (int) selectedColorView.getTag();
                        GradientDrawable btn200 = (GradientDrawable) ((GradientDrawable) background).mutate();
                        btn200.setStroke(AppSettings.dp4Px, ColorPalette.getColor200ForTheme(unselectedColor));
                        selectedColorView.setBackground(btn200);
                        ViewCompat.setElevation(selectedColorView, 0f);
                    }
                    selectedColorView = view;
                }
            }
        });


        //Confirm dialog buttons (NEUTRAL, POSITIVE and NEGATIVE)
        TextView negative = dialogLayout.findViewById(R.id.dialog_button_negative);
        negative.setText(R.string.cancel);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        saveButton = dialogLayout.findViewById(R.id.dialog_button_positive);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an invalid name, Save does nothing and the dialog stays open.
                if ( nameValid ) {
                    category.setText(nameEdit.getText().toString().trim());
                    category.setColorIndex( (Integer)colorButton.getTag() );
                    // The listener runs before dismiss, when the category already holds the new
                    // name and colour index.
                    listener.onDialogConfirmed(EditCategoryDialog.this);
                    dialog.dismiss();
                }
            }
        });
        //DELETE: only for categories with id > 1
        if (category.getId() > 1) {
            // Delete is offered only when the category's id is greater than 1.
            TextView neutral = dialogLayout.findViewById(R.id.dialog_button_neutral);
            neutral.setVisibility(View.VISIBLE);
            neutral.setText(R.string.delete);
            neutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ConfirmDialog errorDialog = new ConfirmDialog();
                        errorDialog.setResources(R.string.dialog_confirm_delete, R.string.dialog_delete_cat_message, R.string.delete);
                        // The confirm dialog receives this edit dialog, and the edit dialog closes
                        // right after the confirm dialog is shown.
                        errorDialog.setCatDialog(self);
                        errorDialog.setCancelable(true);
                        errorDialog.show(requireActivity().getSupportFragmentManager(), "DialogConfirm");
                        dialog.dismiss();
                    } catch (IllegalStateException e) {
                        // thrown if the dialog can't be shown in the current activity state
                    }
                }
            });
        }


        builder.setView(dialogLayout);

        //custom title
        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(ctx, R.layout.dialog_title, null);
        TextView titleView = titleLayout.findViewById(R.id.dialog_title);
        titleView.setText(titleResId);
        builder.setCustomTitle(titleLayout);


        return builder.create();
    }


    public ColorItem getCategory() {
        return category;
    }

    String getCategoryName() {
        return categoryName;
    }


    public void setCategory(ColorItem category) {
        this.category = category;
        // Needs a non-null category; the current text is copied now, so getCategoryName keeps the
        // original name.
        categoryName = category.getText();
    }


    //region GRID ADAPTER
    private class ColorAdapter extends BaseAdapter {
        private Context context;
        int selectedColor;

        ColorAdapter(Context ctx, int selectedCol) {
            context = ctx;
            selectedColor = selectedCol;
        }

        @Override
        public int getCount() {
            // One swatch for each entry of ColorPalette.colors50.
            return ColorPalette.colors50.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // A recycled wrapper is reused, and only a null convertView inflates a new one; every
            // call resets the tag, fill and stroke so a recycled cell shows the right swatch.
            FrameLayout wrapper = (FrameLayout) convertView;
            TextView button;
            if (wrapper == null) {
                wrapper = (FrameLayout) View.inflate(context, R.layout.btn_colorpicker, null);
            }
            button = (TextView) wrapper.getChildAt(0);
            button.setTag(i);
            GradientDrawable btn200 = (GradientDrawable) ((GradientDrawable) button.getBackground().getCurrent()).mutate();
            btn200.setColor(ColorPalette.getColor50ForTheme(i));

            // The starting swatch gets the 400 stroke and elevation and is recorded as
            // selectedColorView, so the click handler can un-highlight it later.
            if (i == selectedColor) {
                btn200.setStroke(AppSettings.dp4Px, ColorPalette.getColor400ForTheme(i));
                ViewCompat.setElevation(button, AppSettings.dp5Px); //compat for all APIs
                selectedColorView = button;
            } else {
                btn200.setStroke(AppSettings.dp4Px, ColorPalette.getColor200ForTheme(i));
            }
            button.setBackground(btn200);
            return wrapper;
        }
    }
    //endregion



    //normally is called before showing the dialog
    @Override
    public void onAttach(Context context) {
        // The host must implement CategoryEditListener, or attaching fails with a
        // ClassCastException; Save therefore calls listener without a null check.
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (CategoryEditListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    private EditCategoryDialog.CategoryEditListener listener;
    /**
     * Lets the anonymous Delete handler pass this instance to the confirm dialog.
     */
    private EditCategoryDialog self = this;
}
