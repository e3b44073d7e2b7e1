/*
 * Shows a dialog of checkbox rows built from an options array and reports confirmation to the host
 * activity, which must implement DialogCheckboxesListener. setOptions and setTitleResId, and
 * setMaxOptions where needed, must be called before the dialog is created, because onCreateDialog
 * reads them. Each checkbox carries its option index as a tag. Every click re-collects the checked
 * indices into checkedOptions and greys or colours the positive button. The positive button
 * notifies the listener only while at least one box is checked, and checkedOptions is saved across
 * recreation so the same boxes come back checked.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;

public class CheckboxesDialog extends BaseDialogFragment {

    /**
     * Generated view ids of the checkboxes, in option order, used to find them again inside
     * container.
     */
    private List<Integer> checkboxIds;
    /**
     * Indices of the checked options, rebuilt from the checkboxes by collectCheckedOptions and
     * exposed through getCheckedOptions.
     */
    private ArrayList<Integer> checkedOptions;
    private LinearLayout container;
    private String[] options;
    private int maxOptions;
    private int titleResId;
    private TextView positiveButton;
    private int disabledColor;
    private int accentColor;
    /**
     * Gate for the positive button, updated only by refreshPositiveButton, which runs on checkbox
     * clicks.
     */
    private boolean hasSelection = true;
    private DialogCheckboxesListener listener;

    public interface DialogCheckboxesListener {
        void onDialogConfirmed(androidx.fragment.app.DialogFragment dialog);
    }

    /**
     * Rebuilds checkedOptions in place by walking checkboxIds in order, so the list stays sorted
     * by option index; with boxes 0 and 2 checked it becomes [0, 2].
     */
    private void collectCheckedOptions() {

        checkedOptions.clear();
        for (Integer checkboxId : checkboxIds) {
            CheckBox cb = container.findViewById(checkboxId);
            if(cb.isChecked())
                checkedOptions.add((Integer) cb.getTag());
        }
    }

    /**
     * An empty selection paints the button in the grey disabled colour and blocks confirmation,
     * while any selection restores the theme accent colour.
     */
    private void refreshPositiveButton() {

        collectCheckedOptions();
        if (checkedOptions.isEmpty()) {
            hasSelection = false;
            positiveButton.setTextColor(disabledColor);
            return;
        }

        hasSelection = true;
        positiveButton.setTextColor(accentColor);
    }

    public void setMaxOptions(int maxOptions) {
        this.maxOptions = maxOptions;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = requireContext();
        disabledColor = androidx.core.content.ContextCompat.getColor(context, R.color.colorGris);
        accentColor = AppSettings.getThemeColor(context, R.attr.themeColorAccent);

        View root = View.inflate(context, R.layout.dialog_checkboxes, null);
        container = root.findViewById(R.id.container);

        // Unless a nonzero max is set or advanced options are unlocked, only the first four
        // options are shown.
        int nbCheckboxes = options.length;
        if (this.maxOptions == 0 && !AppSettings.unlockedAdvancedOptions)
            nbCheckboxes = 4;

        checkboxIds = new ArrayList<>(nbCheckboxes);
        checkedOptions = new ArrayList<>(nbCheckboxes);
        // A restored list replaces the empty one, so earlier choices win over the all-checked
        // default.
        if (savedInstanceState != null)
            checkedOptions = savedInstanceState.getIntegerArrayList("checkedOptions");

        for (int i = 0; i < nbCheckboxes; i++) {

            LinearLayout checkboxCell = (LinearLayout) View.inflate(context, R.layout.cell_checkbox, null);
            TextView label = (TextView) checkboxCell.findViewById(R.id.checkboxcell_label);
            label.setText(options[i]);
            CheckBox checkbox = (CheckBox) checkboxCell.findViewById(R.id.checkboxcell_checkbox);

            // An empty list means there is nothing to restore, so every box starts checked; with a
            // saved list [1, 3] only boxes 1 and 3 are checked.
            boolean checked = (checkedOptions.isEmpty() || checkedOptions.contains(i));
            checkbox.setChecked(checked);

            // Each checkbox gets its own id so collectCheckedOptions can find it later, even
            // though every row is inflated from the same layout.
            checkbox.setId(DateTextHelper.generateViewId());
            checkboxIds.add(checkbox.getId());

            // The tag holds the option index, which is what collectCheckedOptions stores instead
            // of the view id.
            checkbox.setTag(i);
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshPositiveButton();
                }
            });
            container.addView(checkboxCell);
        }

        // Syncs checkedOptions with the initial checkbox states before any click happens.
        collectCheckedOptions();

        TextView negativeButton = (TextView) root.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        positiveButton = (TextView) root.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.delete);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks while nothing is checked are ignored and leave the dialog open.
                if (hasSelection) {
                    listener.onDialogConfirmed(CheckboxesDialog.this);
                    dialog.dismiss();
                }
            }
        });

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setView(root);

        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView title = (TextView) titleLayout.findViewById(R.id.dialog_title);
        title.setText(titleResId);
        builder.setCustomTitle(titleLayout);

        return builder.create();
    }

    List<Integer> getCheckedOptions() {
        return checkedOptions;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current selection so onCreateDialog can restore it after recreation.
        outState.putIntegerArrayList("checkedOptions", checkedOptions);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the listener so we can send events to the host
            listener = (DialogCheckboxesListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement DialogCheckboxesListener");
        }
    }
}
