package com.belrafen.jarofawesome;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.jarofawesome.media.ColorPalette;
import com.belrafen.jarofawesome.utils.AppSettings;

/**
 * Picker for one of the ColorPalette custom colors; the pick is identified by its grid position,
 * which getSelectedColor returns once the host is notified.
 */
public class ColorPickerDialog extends BaseDialogFragment {

    private ColorPickedListener listener;
    private GridView colorGrid;
    /**
     * Grid position to preselect; must be set through setInitialColor before the dialog is
     * created, otherwise position 0 is highlighted.
     */
    private int initialColor;

    private int accentColor;
    private int hintColor;



    public interface ColorPickedListener {
        void onDialogConfirmed(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        accentColor = AppSettings.getThemeColor(context, R.attr.themeColorAccent);
        hintColor = ContextCompat.getColor(context, R.color.textHint);

        // show the color picker grid and hide the category editor
        @SuppressLint("InflateParams") View fragLayout = View.inflate(context, R.layout.dialog_edit_cat, null);
        fragLayout.findViewById(R.id.cat_edit_container).setVisibility(View.GONE);
        colorGrid = fragLayout.findViewById(R.id.dialog_edit_cat_color_picker);
        // The adapter owns the highlighted position.
        ColorAdapter showColor = new ColorAdapter(context, initialColor);
        colorGrid.setAdapter(showColor);
        colorGrid.setVisibility(View.VISIBLE);

        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View selectedColor = ((FrameLayout) view).getChildAt(0);

                // Tags hold the cell position, so a click on the already selected cell changes
                // nothing and skips a redraw.
                if(!selectedColor.getTag().equals(showColor.selectedColor)) {
                    showColor.setSelectedColor((Integer) selectedColor.getTag());
                    // Redraws every visible cell so the old highlight loses its accent stroke and
                    // the new one gains it.
                    colorGrid.invalidateViews();
                }
            }
        });

        TextView option = fragLayout.findViewById(R.id.dialog_button_negative);
        option.setText(android.R.string.cancel);
        option.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        option = fragLayout.findViewById(R.id.dialog_button_positive);
        option.setText(R.string.save);
        option.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The host reads the pick back through getSelectedColor before the dialog is
                // dismissed.
                listener.onDialogConfirmed(ColorPickerDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(fragLayout);

        // inflate title
        ConstraintLayout customTitle = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);

        // set title text
        TextView textView = customTitle.findViewById(R.id.dialog_title);
        textView.setText(R.string.pick_color);

        // set title
        builder.setCustomTitle(customTitle);

        // Create the AlertDialog object and return it
        return builder.create();
    }


    /** Return the currently selected color if this dialog was displayed */
    public int getSelectedColor() {
        // The value is the palette position, not a color value; 0 is returned when the dialog was
        // never created, which is the same as position 0.
        return (colorGrid != null) ? ((ColorAdapter) colorGrid.getAdapter()).selectedColor : 0;
    }

    /** Set the color that will be preselected */
    void setInitialColor(int initialColor) {
        this.initialColor = initialColor;
    }

    /** Necessary callback, ensure that the activity implemented the listener otherwise throw an error */
    @Override
    public void onAttach(Context context) {
        // Runs before onCreateDialog, so listener is set before the save button can use it.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (ColorPickedListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }

    }


    /** Used to interact with the customized color picker grid */
    private class ColorAdapter extends BaseAdapter {
        Context context;
        int selectedColor;

        ColorAdapter(Context context, int initialColor) {
            this.context = context;
            this.selectedColor = initialColor;
        }

        @Override
        public int getCount() {
            // One cell per palette entry; positions map directly onto ColorPalette indices.
            return ColorPalette.customColors.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // inflate layout
            FrameLayout btn;
            if(convertView == null) {
                btn = (FrameLayout) View.inflate(context, R.layout.btn_colorpicker, null);
            }
            else {
                btn = (FrameLayout)convertView;
            }

            TextView colorPreview = (TextView) btn.getChildAt(0);
            // The position is stored as the tag so clicks and getSelectedColor can recover it from
            // the view alone.
            colorPreview.setTag(position);

            // change color of this button
            GradientDrawable background = (GradientDrawable) ((GradientDrawable) colorPreview.getBackground().getCurrent()).mutate();
            background.setColor(ColorPalette.getCustomColor(position));

            // highlight if this item is currently selected
            if(position == selectedColor) {
                background.setStroke(AppSettings.dp4Px, accentColor);
                ViewCompat.setElevation(colorPreview, AppSettings.dp3Px);
            }
            else {
                // Recycled views must have the thin stroke restored, or a stale highlight would
                // remain.
                background.setStroke(AppSettings.dp2Px, hintColor);
            }

            // change look of button based on selection
            colorPreview.setBackground(background);
            return btn;
        }

        void setSelectedColor(int color) {
            selectedColor = color;
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) { return 0; }
    }

}
