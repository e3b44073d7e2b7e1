/*
 * Shows a dialog that edits three PDF settings: the page margin, the text reduction and the image
 * reduction. The fields are filled from the AppSettings defaults only when the metric system is in
 * use, and an empty field is read back as that default when saving. On save, a margin outside 0.5
 * to 5 turns the range warning red and keeps the dialog open. A reduction outside 1 to 100 also
 * keeps the dialog open, but without any warning. Only input that passes both checks is stored,
 * and then the dialog is dismissed.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;

public class PdfConfigDialog extends BaseDialogFragment {

    /** Generates the alert dialog */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // inflate the dialog content
        View fragLayout = View.inflate(context, R.layout.dialog_config_pdf, null);

        EditText edit_margin = fragLayout.findViewById(R.id.edit_margin);
        EditText edit_overlay = fragLayout.findViewById(R.id.edit_text_reduction);
        EditText edit_images = fragLayout.findViewById(R.id.edit_img_reduction);
        TextView warning_margin = fragLayout.findViewById(R.id.warning_margin);

        // load user values
        String unit;
        // The fields are prefilled only in this branch and start empty otherwise. The unit label
        // is centimetres in both branches.
        if(AppSettings.useMetricSystem) {
            unit = getString(R.string.cm);
            edit_margin.setText(String.valueOf(AppSettings.defaultPageMargin));
            edit_overlay.setText(String.valueOf(AppSettings.defaultTextReduction));
            edit_images.setText(String.valueOf(AppSettings.defaultImageReduction));
        }
        else {
            unit = getString(R.string.cm);
        }

        // The 0.5 and 5 shown in the warning must stay in step with the range tested in the save
        // handler.
        warning_margin.setText(getString(R.string.page_margin_warning, 0.5f, 5f, unit));

        // Cancel dialog
        TextView option = (TextView) fragLayout.findViewById(R.id.dialog_button_negative);
        option.setText(R.string.cancel);
        option.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling writes nothing, so any edits are discarded; dialog is inherited from
                // BaseDialogFragment.
                dialog.dismiss();
            }
        });


        // save changes
        option = fragLayout.findViewById(R.id.dialog_button_positive);
        option.setText(R.string.save);
        option.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // first get new margin value
                String instructions = edit_margin.getText().toString();
                // Example: an empty field gives the stored default margin, while "0.3" parses to
                // 0.3f and fails the range test below.
                float newMargin = instructions.isEmpty() ? AppSettings.defaultPageMargin : Float.parseFloat(instructions);
                // The test is written as a negated in-range check, so NaN, which fails both
                // comparisons, is also rejected.
                if(!(newMargin >= 0.5f && newMargin <= 5f)) {
                    // update warning visibility
                    warning_margin.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                }
                else {
                    // then the text reduction
                    instructions = edit_overlay.getText().toString();
                    int newOverlay = instructions.isEmpty()? AppSettings.defaultTextReduction : Integer.parseInt(instructions);

                    // then the image reduction
                    instructions = edit_images.getText().toString();
                    int newCompression = instructions.isEmpty() ? AppSettings.defaultImageReduction : Integer.parseInt(instructions);

                    // Both reductions are percentages that must be in 1..100. For example, 0 or
                    // 150 returns here with nothing saved, the dialog still open and no warning
                    // shown.
                    if(newOverlay <= 0 || newOverlay > 100 || newCompression <= 0 || newCompression > 100) {
                        // do not save if values are not valid
                        return;
                    }

                    // new changes
                    AppSettings.setFloatSetting(context, 71, newMargin);
                    // All three values are written only after every check has passed, so a
                    // rejected entry never leaves a partly updated set of settings.
                    AppSettings.setIntSetting(context, 72, newOverlay);
                    AppSettings.setIntSetting(context, 73, newCompression);

                    // hide dialog
                    dialog.dismiss();
                }
            }
        });

        builder.setView(fragLayout);

        // inflate title
        ConstraintLayout customTitle = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);

        // set title text
        TextView textView = customTitle.findViewById(R.id.dialog_title);
        textView.setText(DateTextHelper.capitalize(getString(R.string.pdf_options)));

        // set icon
        ImageView icon = customTitle.findViewById(R.id.dialog_title_icon);
        icon.setImageResource(R.drawable.ic_pdf_options);
        icon.setVisibility(View.VISIBLE);

        // set title
        builder.setCustomTitle(customTitle);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
