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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.jarofawesome.utils.AppSettings;

public class ThemePickerDialog extends BaseDialogFragment {
    /** Provides the theme to show in the picker */
    public static int[] themeStyles = {R.style.AppTheme, R.style.color1blue, R.style.color5red, R.style.color3green
                                        , R.style.color7pink, R.style.color9turquoise, R.style.color11brown, R.style.color8mustard
                                        , R.style.color10orange, R.style.color12grayblue, R.style.color2crimson, R.style.color6lime
                                        , R.style.color4purple};

    /** layout that was previously selected */
    private ConstraintLayout selectedLayout = null;
    private ThemeChosenListener listener;
    private ImageView titleIcon;
    private TextView negativeButton;
    private TextView positiveButton;
    /**
     * Index of the theme in use when the dialog opened; that tile's check icon is not hidden by
     * the adapter.
     */
    private int currentThemeIndex;


    public interface ThemeChosenListener {
        void onDialogConfirmed(DialogFragment dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(selectedLayout != null) {
            // Reshows the check icon after resume, since the grid may have been redrawn without
            // it.
            selectedLayout.getChildAt(1).setVisibility(View.VISIBLE);
        }
    }

    /** Generates the alert dialog */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // inflate title
        ConstraintLayout customTitle = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);

        // set title text
        TextView textView = customTitle.findViewById(R.id.dialog_title);
        textView.setText(R.string.config_theme);

        titleIcon = customTitle.findViewById(R.id.dialog_title_icon);
        titleIcon.setImageResource(R.drawable.ic_colors);
        titleIcon.setVisibility(View.VISIBLE);

        // set custom title
        builder.setCustomTitle(customTitle);

        @SuppressLint("InflateParams") View fragLayout = View.inflate(context, R.layout.dialog_color_theme, null);

        // store buttons for later
        negativeButton = fragLayout.findViewById(R.id.dialog_button_negative);
        positiveButton = fragLayout.findViewById(R.id.dialog_button_positive);

        // Display an icon as the picker
        GridView colorGrid = fragLayout.findViewById(R.id.dialog_theme_picker);

        // set icon colors
        applyColor(AppSettings.getStyleColor(context, AppSettings.themeStyle, R.attr.themeColorAccent));

        // set icon tag
        currentThemeIndex = AppSettings.themeId;
        // The title icon's tag holds the pending theme index and is what save reads; the adapter
        // also compares against it to mark the first selected tile.
        titleIcon.setTag(currentThemeIndex);

        // set adapter
        ThemeAdapter showColor = new ThemeAdapter(context);
        colorGrid.setAdapter(showColor);

        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConstraintLayout layout = (ConstraintLayout) view;
                View tile = layout.getChildAt(0);

                // Tags are theme indices; clicking the pending theme again does nothing.
                if(selectedLayout == null || !tile.getTag().equals(titleIcon.getTag())) {

                    titleIcon.setTag(tile.getTag());

                    // Previews the chosen theme's accent on the title icon, buttons and check mark
                    // before it is saved.
                    int newColor = AppSettings.getStyleColor(context, themeStyles[(int)tile.getTag()], R.attr.themeColorAccent);
                    applyColor(newColor);
                    ((ImageView)layout.getChildAt(1)).setColorFilter(newColor); // check icon
                    layout.getChildAt(1).setVisibility(View.VISIBLE);

                    if(selectedLayout != null) {
                        // hide check icon from previous painted tile
                        selectedLayout.getChildAt(1).setVisibility(View.GONE);
                    }


                    // keep highlighted button layout
                    selectedLayout = layout;
                }
            }
        });

        // Cancel dialog
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // edit - just exit
                dialog.dismiss();
            }
        });


        // save changes
        positiveButton.setText(R.string.save);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // hide dialog
                dialog.dismiss();

                // first check if user has the feature unlocked
                if(AppSettings.colorsEntitled) {
                    // attempt setting theme id - notify the listener if it was set
                    if(AppSettings.setThemeId(context, (int) titleIcon.getTag())) {
                        listener.onDialogConfirmed(ThemePickerDialog.this);
                    }
                }
                else {
                    // This feature isn't available, notify user
                    try {
                        PremiumDialog notify = new PremiumDialog();
                        notify.setMessageId(R.string.dialog_premium_colors);
                        notify.setCancelable(true);
                        // An IllegalStateException from showing after the activity saved its state
                        // is swallowed, so the notice is simply not shown.
                        notify.show(requireActivity().getSupportFragmentManager(), "DialogConfirm");
                    }
                    catch (IllegalStateException e) {
                        // ignored
                    }

                }


            }
        });

        builder.setView(fragLayout);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void applyColor(int color) {
        titleIcon.setColorFilter(color);
        negativeButton.setTextColor(color);
        positiveButton.setTextColor(color);
    }

    /** Necessary callback, ensure that the activity implemented the listener otherwise throw an error */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = (ThemeChosenListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement DialogColorThemeListener");
        }

    }

    private class ThemeAdapter extends BaseAdapter {
        private Context context;

        ThemeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            int themes = themeStyles.length;
            // Drops the final style in the array while the dark theme is active.
            return (AppSettings.darkThemeActive) ? themes-1 : themes;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ConstraintLayout layout;

            if (convertView == null) {
                layout = (ConstraintLayout) View.inflate(context, R.layout.btn_themepicker, null);
            } else {
                layout = (ConstraintLayout) convertView;
            }
            TextView btnText = (TextView) layout.getChildAt(0);
            btnText.setTag(position);

            // mutate() keeps each tile's colors separate from the shared drawable resource.
            GradientDrawable background = (GradientDrawable) ((GradientDrawable) btnText.getBackground().getCurrent()).mutate();
            background.setColor(AppSettings.getStyleColor(context, themeStyles[position], R.attr.themeColorFooter));

            // select the correct border color attr based on dark context
            int colorAttr = AppSettings.darkThemeActive? R.attr.themeColorAccentDark : R.attr.themeColorPrimary;
            background.setStroke(AppSettings.dp4Px, AppSettings.getStyleColor(context, themeStyles[position], colorAttr));
            btnText.setBackground(background);

            // The first drawn tile matching the pending index becomes the remembered selection.
            if(selectedLayout == null && titleIcon.getTag().equals(position)) {
                // mark as selected if this was passed as the tag
                selectedLayout = layout;
                layout.getChildAt(1).setVisibility(View.VISIBLE);
            }
            else if(currentThemeIndex != position) {
                // default state is to hide check icon
                layout.getChildAt(1).setVisibility(View.GONE);
            }

            return layout;
        }
    }
}
