/*
 * Shows a list of radio-button choices built from labels and values set before display, and
 * applies a choice as soon as its button is tapped, so the save button is hidden. The integer
 * dialogType picks which app setting is read to pre-check a button, which choices are enabled and
 * how a tap is stored. A tap either opens FilterDialog3 for the filter choice, or saves the
 * setting and then updates a caller-supplied summary view or, when none was given, notifies the
 * host through OptionsListener; the dialog then closes. The pre-checked button is scrolled into
 * view when the dialog resumes.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.jarofawesome.notifications.JobNotesReminder;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.widget.WidgetUpdater;

@SuppressWarnings("WeakerAccess")
public class OptionsDialog extends BaseDialogFragment {

    public interface OptionsListener{
        public void onOptionsSelected(DialogFragment dialog);
    }

    private int iconRes;
    private int titleRes;
    /**
     * Chooses the setting key and the per-type rules in onCreateDialog; the types handled
     * specially here are 1, 3, 4, 5, 17, 29 and 49.
     */
    int dialogType;
    private String[] labels;
    /**
     * Parallel to labels: a tap reads values at the tapped index, so this array needs at least as
     * many entries as labels.
     */
    private String[] values;
    /**
     * When set, taps write their value here and no host listener is needed; when null, onAttach
     * requires the host to implement OptionsListener.
     */
    private TextView summaryView;
    private CategoryLayoutBuilder filter;
    private OptionsListener listener;
    private boolean hasIcon = false;
    /**
     * Fallback pre-selection used when the stored setting is -1; afterwards it holds the index
     * last tapped.
     */
    private int selectedIndex = -1;
    private ScrollView scrollView;
    /**
     * The button checked at build time, which onResume scrolls to.
     */
    private RadioButton checkedButton = null;

    @Override
    public void onStop() {
        super.onStop();
        // The dialog is closed whenever the fragment stops, so it is not kept across a stop.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(checkedButton != null) {
            // Posted so the scroll runs after layout, when getTop gives the button's real
            // position.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, checkedButton.getTop());
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();

        View view =  View.inflate(context, R.layout.dialog_options, null);
        scrollView = view.findViewById(R.id.scroll);

        RadioGroup group = view.findViewById(R.id.radio_group);
        Resources res = getResources();
        final int leftPadding;
        int bottomPadding;
        int topPadding = bottomPadding = AppSettings.radioPaddingVertical;
        int rightPadding = AppSettings.radioPaddingHorizontal;
        int textSize = AppSettings.textSp16Px;
        // Below API 17 the left padding comes from a dedicated dimension; later versions use the
        // horizontal padding on both sides.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            leftPadding = (int) res.getDimension(R.dimen.rbPaddingLeftAPI16);
        }
        else {
            leftPadding = rightPadding;
        }

        // A stored value of -1 means no saved setting, so the caller's selectedIndex is used; if
        // that is also -1, no button starts checked.
        int selected = AppSettings.getIntSetting(dialogType);
        if(selected == -1)
            selected = selectedIndex;

        int size = labels.length;
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View widget) {

                // Each button's tag is its index in labels, set in the loop below.
                selectedIndex = (Integer)widget.getTag();
                // The single-pass loop lets the filter case break out past the saving steps and
                // still reach dismiss.
                do {
                    // Index 3 opens FilterDialog3 instead of saving a value, for dialog types 5
                    // and 3 and the widget picker. Type 5 passes the listener on; the others pass
                    // the value and summary view.
                    if (selectedIndex == 3 && (dialogType == 5
                            || dialogType == 3
                            || titleRes == R.string.config_select_widget)) {
                        FilterDialog3 dialog = new FilterDialog3();
                        dialog.setFilterType(dialogType);
                        dialog.setCategorySelector(filter);
                        if(dialogType == 5) {
                            dialog.setFilterListener(listener);
                        }
                        else {
                            dialog.setFilterName(values[selectedIndex]);
                            dialog.setSummaryView(summaryView);
                        }
                        dialog.setRetainInstance(true);
                        // If the fragment manager rejects the show with IllegalStateException,
                        // nothing opens and this dialog still closes.
                        try {
                            dialog.show(requireActivity().getSupportFragmentManager(), "DialogFilters");
                        }
                        catch (IllegalStateException ignore) {
                        }
                        break;
                    }

                    // Type 29 stores a boolean that is true only for index 1, type 17 stores
                    // nothing, and any other positive type stores the index; zero or negative
                    // types store nothing.
                    if (dialogType > 0) {
                        if (dialogType == 29) {
                            AppSettings.setBooleanSetting(getContext(), dialogType, selectedIndex == 1);
                        } else if (dialogType != 17) {
                            AppSettings.setIntSetting(getContext(), dialogType, selectedIndex);
                        }
                    }

                    if (summaryView != null) {
                        String value = values[selectedIndex];
                        // Type 4 formats the value with a hyphen string, then cancels the notes
                        // reminder for index 0 or schedules it for any other index.
                        if (dialogType == 4) {
                            value = context.getString(R.string.hyphen, value);
                            if((Integer)widget.getTag() == 0)
                                JobNotesReminder.cancelNotesReminder(getContext());
                            else
                                JobNotesReminder.scheduleNotesReminder(getContext());
                        } else if (dialogType == 3) {
                            value = context.getString(R.string.config_reminder_notes_filter, value);
                        }
                        summaryView.setText(value);
                    } else {
                        // Without a summary view, the host reads the choice through
                        // getSelectedIndex.
                        listener.onOptionsSelected(OptionsDialog.this);
                    }

                    if(titleRes == R.string.config_select_widget) {
                        // Choices made in the widget picker refresh all widgets.
                        WidgetUpdater.updateAll(getContext());
                    }

                } while(false);
                dialog.dismiss();
            }
        };
        int i;
        for(i = 0; i < size; ++i) {
            String label = labels[i];
            RadioButton button = new RadioButton(getContext());
            button.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setText(label);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            button.setTextColor(ContextCompat.getColor(context, R.color.textDialog));
            //set the index as tag
            button.setTag(i);
            // Only one index can equal selected, so at most one button starts checked.
            if(i == selected) {
                button.setChecked(true);
                checkedButton = button;
            }

            boolean enabled;
            // For type 1, only index 0 is enabled while the jar is empty; index 3 also needs
            // records, and index 1 needs at least 31 entries. Example: a non-empty jar with
            // records and 20 entries enables indexes 0, 2 and 3.
            if(dialogType == 1) {
                enabled = !AppSettings.isEmptyJar || (i < 1);
                enabled = enabled && (AppSettings.hasRecords || i != 3);
                enabled = enabled && (AppSettings.entryCount >= 31 || i != 1);
            }
            else if(dialogType == 5
                    || dialogType == 3
                    || titleRes == R.string.config_select_widget) {
                // Index 1 needs records and index 2 needs the oldest entry to fall within a year;
                // filter must be set for these types, because index 3 appends its selected
                // category names to the label when it has a selection.
                enabled = (i != 1 || AppSettings.hasRecords);
                enabled = enabled && (i != 2 || AppSettings.oldestWithinYear);
                if(i == 3 && filter.hasSelection())
                    button.setText(String.format("%1$s: %2$s", label, filter.joinSelectedNames(false)));
            }
            else if(dialogType == 49) {
                // Type 49 enables only index 0 until there are at least 31 entries.
                enabled = AppSettings.entryCount >= 31 || i < 1;
            }
            else
                enabled = true;

            if(enabled) {
                button.setClickable(true);
                button.setOnClickListener(clickListener);
            }
            else {
                // Disabled buttons get no click listener and take the hint colour, so tapping them
                // does nothing.
                button.setClickable(false);
                button.setTextColor(ContextCompat.getColor(context, R.color.textHint));
            }
            group.addView(button);
        }

        TextView cancelButton = view.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView saveButton = view.findViewById(R.id.dialog_button_positive);
        // Hidden because choices are applied on tap.
        saveButton.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);

        final ConstraintLayout layout = (ConstraintLayout)View.inflate(context, R.layout.dialog_title, null);
        TextView title = layout.findViewById(R.id.dialog_title);
        title.setText(titleRes);

        // The icon appears only after setIconRes, which also sets hasIcon; its tint is fixed to
        // the black text colour.
        if(hasIcon) {
            ImageView icon = layout.findViewById(R.id.dialog_title_icon);
            icon.setImageResource(iconRes);
            icon.setColorFilter(ContextCompat.getColor(context, R.color.textBlack));
            icon.setVisibility(View.VISIBLE);
        }

        builder.setCustomTitle(layout);

        return builder.create();
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    void setValues(String[] values) {
        this.values = values;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
        this.hasIcon = true;
    }

    public void setDialogType(int type) {
        this.dialogType = type;
    }

    void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    void setSummaryView(TextView view) {
        this.summaryView = view;
    }

    public void setFilter(CategoryLayoutBuilder filter) {
        this.filter = filter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is needed only when no summary view was set, so setSummaryView must be
        // called before the dialog attaches for this check to be skipped.
        if(summaryView == null) {
            try {
                listener = (OptionsListener) context;
            } catch (ClassCastException e) {
                // The hosting activity/fragment doesn't implement the
                // listener interface, throw exception
                throw new ClassCastException(context.toString()
                        + " must implement NoticeDialogListener");
            }
        }
    }
}
