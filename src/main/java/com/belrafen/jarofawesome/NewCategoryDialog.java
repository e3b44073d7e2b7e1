/*
 * Builds and runs a timespan filter dialog: the user picks one of several range options (or a
 * custom from/to range) plus a sort direction, and on confirm the host activity is notified and
 * reads the choice back through getSelectedId, getFromMillis and getToMillis. onCreateDialog finds
 * all views, seeds the custom range, decides which options are hidden or disabled from
 * AppSettings.oldestDate, and wires the click handlers to selectOption and setSortOrder. Date
 * picker dialogs call back into setDate with 0 for the start date and 1 for the end date. Sort
 * direction and the month and year label indexes are written straight into static AppSettings
 * fields while the dialog is open, not only on confirm.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewCategoryDialog extends BaseDialogFragment {
    /**
     * Implemented by the host activity and cast from the context in onAttach; called from the
     * positive button with this dialog so the host can query the chosen option and range.
     */
    public interface FilterListener{
        void onDialogConfirmed(androidx.fragment.app.DialogFragment dialog);
    }

    // Option numbers: 100 = all, 101 = custom range, 102 = week, 103 = month,
    // 105 = year, 106 = similar date.
    // Sort order: 110 = descending, 111 = ascending.
    private int selectedMode;

    private FilterListener listener;
    /**
     * The option button that is currently activated; selectOption deactivates it before activating
     * the new one, so it must never be null when selectOption runs.
     */
    private View selectedView;
    private View customRangeView;
    private ScrollView scrollView;
    private View weekView, monthView, yearView, allView, similarView, customView, sortView;
    private ImageView weekButton, monthButton, yearButton, allButton, similarButton, customButton, sortImage;
    private View yearMoreView, monthMoreView;

    private TextView allText, weekText, monthText,yearText, fromDateText, toDateText, sortText;
    private ImageView customResetButton;

    /**
     * Custom range bounds, package-private so the date callbacks and the host can use them; null
     * or 0 at creation makes onCreateDialog fall back to the default range.
     */
    Long fromMillis = null;
    Long toMillis = null;
    /**
     * Default range for the current day, recomputed on every onCreateDialog; the reset button is
     * shown only while the range differs from these values.
     */
    private Long initialFromMillis = null;
    private Long initialToMillis = null;

    /**
     * DateFormat.format(Object) accepts the boxed Long millis directly, so the range fields are
     * passed without conversion.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMM dd", Locale.getDefault());
    /**
     * Passed to the date pickers as their result target so their callbacks reach setDate on this
     * instance.
     */
    private NewCategoryDialog targetFragment;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context context= requireContext();
        // Captured here so the anonymous click listeners below can hand this fragment to the
        // pickers.
        targetFragment = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = View.inflate(context,R.layout.dialog_timespan,null);

        scrollView = view.findViewById(R.id.timespan_scroll);

        sortView = view.findViewById(R.id.timespan_sort);
        sortImage = sortView.findViewById(R.id.timespan_sort_img);
        sortText =sortView.findViewById(R.id.timespan_sort_text);

        allView = view.findViewById(R.id.timespan_all);
        weekView = view.findViewById(R.id.timespan_week);
        monthView = view.findViewById(R.id.timespan_month);
        yearView = view.findViewById(R.id.timespan_year);
        similarView = view.findViewById(R.id.timespan_similar);
        customView = view.findViewById(R.id.timespan_custom);

        customRangeView = view.findViewById(R.id.timespan_custom_range);
        // The custom range row stays hidden until option 101 is selected.
        customRangeView.setVisibility(View.GONE);

        allButton = view.findViewById(R.id.timespan_all_button);
        weekButton = view.findViewById(R.id.timespan_week_button);
        monthButton = view.findViewById(R.id.timespan_month_button);
        yearButton = view.findViewById(R.id.timespan_year_button);
        similarButton = view.findViewById(R.id.timespan_similar_button);
        customButton = view.findViewById(R.id.timespan_custom_button);

        weekText = view.findViewById(R.id.timespan_week_text);
        monthText = view.findViewById(R.id.timespan_month_text);
        yearText = view.findViewById(R.id.timespan_year_text);
        allText = view.findViewById(R.id.timespan_all_text);


        customResetButton = view.findViewById(R.id.timespan_custom_reset);
        // Registered before the range is seeded because resetRange, called just below, changes
        // this button's visibility.
        customResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetRange();
            }
        });

        monthMoreView = view.findViewById(R.id.timespan_month_more);
        yearMoreView = view.findViewById(R.id.timespan_year_more);

        View fromButton = view.findViewById(R.id.timespan_from_button);
        View toButton = view.findViewById(R.id.timespan_to_button);
        fromDateText = view.findViewById(R.id.timespan_from_date);
        toDateText = view.findViewById(R.id.timespan_to_date);

        // default custom range, used when no range has been set yet
        initialFromMillis = DateTextHelper.startOfDay(new Date().getTime());
        // The default end is derived from the default start, so a fresh dialog shows a one-day
        // range for today.
        initialToMillis = DateTextHelper.truncateToDay(initialFromMillis);

        // A range already held in the fields (nonzero start) is kept and shown; otherwise the
        // defaults are applied, which also guarantees fromMillis and toMillis are non-null before
        // selectOption compares them.
        if(fromMillis == null || fromMillis == 0){
            resetRange();
        }
        fromDateText.setText(dateFormat.format(fromMillis));
        toDateText.setText(dateFormat.format(toMillis));


        // The month "more" entry is hidden when AppSettings.oldestDate compares greater than the
        // key for two months ago; its visibility later decides whether setSortOrder shows a stored
        // label or a fixed string.
        if(AppSettings.oldestDate > DateTextHelper.getMonthsAgoKey(2)){
            monthMoreView.setVisibility(View.GONE);
        }
        else{
            monthMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting the month option first makes the following list dialog apply to
                    // the option that is now active.
                    selectOption(103);
                    String[] labels = AppSettings.getTimespanLabels(getContext(), 103);
                    int title = (AppSettings.sortingDir == 111) ?
                            R.string.timespan_title_more_asc : R.string.timespan_title_more_desc;
                    try {
                        // Labels double as values, and the month label view is handed over so the
                        // list dialog can update it; a failed show is caught and ignored.
                        OptionsDialog newFragment = new OptionsDialog();
                        newFragment.setTitleRes(title);
                        newFragment.setLabels(labels);
                        newFragment.setValues(labels);
                        newFragment.setDialogType(7);
                        newFragment.setSummaryView(monthText);
                        newFragment.setRetainInstance(true);
                        newFragment.show(requireActivity().getSupportFragmentManager(), "DialogOptions");
                    } catch(IllegalStateException ex) {}
                }
            });
        }
        // Same rule as the month entry, with a 24-month threshold for the year "more" entry.
        if(AppSettings.oldestDate > DateTextHelper.getMonthsAgoKey(24)){
            yearMoreView.setVisibility(View.GONE);
        }
        else{
            yearMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectOption(105);
                    String[] labels = AppSettings.getTimespanLabels(getContext(), 105);
                    int title = (AppSettings.sortingDir == 111) ?
                            R.string.timespan_title_more_asc : R.string.timespan_title_more_desc;
                    try {
                        OptionsDialog newFragment = new OptionsDialog();
                        newFragment.setTitleRes(title);
                        newFragment.setLabels(labels);
                        newFragment.setValues(labels);
                        newFragment.setDialogType(8);
                        newFragment.setSummaryView(yearText);
                        newFragment.setRetainInstance(true);
                        newFragment.show(requireActivity().getSupportFragmentManager(), "DialogOptions");
                    } catch(IllegalStateException ex) {}
                }
            });
        }

        // The activated state of the sort row stores the direction: activated means ascending
        // (111), otherwise descending (110); each tap flips it.
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.isActivated()){
                    v.setActivated(false);
                    setSortOrder(110);
                }
                else{
                    v.setActivated(true);
                    setSortOrder(111);
                }
            }
        });
        // Runs after the month and year "more" visibility is settled above, because setSortOrder
        // reads those visibilities to choose its labels.
        sortView.setActivated(AppSettings.sortingDir == 111);
        setSortOrder(AppSettings.sortingDir);

        // Gives selectOption a non-null previous view to deactivate on the first call.
        selectedView = allButton;
        // Applies the mode set through setSelectedMode before showing; an unset mode of 0 falls to
        // the default case and selects all.
        selectOption(selectedMode);

        allView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(100);
            }
        });
        // The isEnabled checks make options turned off by disableOption ignore taps; all and
        // custom have no such check because they are never disabled.
        weekView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(weekButton.isEnabled()){
                    selectOption(102);
                }
            }
        });
        monthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(monthButton.isEnabled()){
                    selectOption(103);
                }
            }
        });
        yearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(yearButton.isEnabled()){
                    selectOption(105);
                }
            }
        });
        similarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(similarButton.isEnabled()) {
                    selectOption(106);
                }
            }
        });
        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(101);
            }
        });

        // The row views and their buttons get the same handlers, so tapping either selects the
        // option.
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(100);
            }
        });
        weekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(weekButton.isEnabled()){
                    selectOption(102);
                }
            }
        });
        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(monthButton.isEnabled()){
                    selectOption(103);
                }
            }
        });
        yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(yearButton.isEnabled()){
                    selectOption(105);
                }
            }
        });
        similarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(similarButton.isEnabled()) {
                    selectOption(106);
                }
            }
        });
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(101);
            }
        });

        // Request code 0 marks the start date in setDate; the picker kind is chosen by
        // AppSettings.dateInputFormat first, then by API level 22 and below versus newer.
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.dateInputFormat != 0) {
                    DateInputDialog newFragment = new DateInputDialog();
                    newFragment.setRetainInstance(true);
                    newFragment.setTarget(targetFragment, 0, R.string.timespan_title_from);
                    // Without a stored start date the picker opens on its own default date.
                    if (fromMillis != null) newFragment.setSelectedTime(fromMillis.longValue());
                    try {
                        newFragment.show(requireActivity().getSupportFragmentManager(), "DialogDateInput");
                    } catch (IllegalStateException ex) {
                    }
                } else if (Build.VERSION.SDK_INT <= 22) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.setRetainInstance(true);
                    newFragment.setResultCallback(targetFragment, 0, R.string.timespan_title_from);
                    if (fromMillis != null) newFragment.setSelectedMillis(fromMillis.longValue());
                    try {
                        newFragment.show(requireActivity().getSupportFragmentManager(), "DialogOldDatePicker");
                    } catch (IllegalStateException ex) {
                    }
                } else {
                    DatePickerDialog2 newFragment = new DatePickerDialog2();
                    newFragment.setRetainInstance(true);
                    newFragment.setCallback(targetFragment, 0, R.string.timespan_title_from);
                    if (fromMillis != null) newFragment.setSelectedMillis(fromMillis.longValue());
                    try {
                        newFragment.show(requireActivity().getSupportFragmentManager(), "DialogCalendar");
                    } catch (IllegalStateException ex) {
                    }
                }
            }
        });

        // Request code 1 marks the end date; the stored start date is passed as the bound to each
        // picker variant.
        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.dateInputFormat != 0) {
                    DateInputDialog newFragment = new DateInputDialog();
                    newFragment.setRetainInstance(true);
                    newFragment.setTarget(targetFragment, 1, R.string.timespan_title_to);
                    // The bound is passed only when an end date exists; with toMillis null the
                    // picker gets neither a selection nor a bound.
                    if (toMillis != null) {
                        newFragment.setSelectedTime(toMillis.longValue());
                        newFragment.setMaxTime(fromMillis);
                    }
                    try {
                        newFragment.show(requireActivity().getSupportFragmentManager(), "DialogDateInput");
                    } catch (IllegalStateException ex) {
                    }
                } else if (Build.VERSION.SDK_INT <= 22) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.setRetainInstance(true);
                    newFragment.setResultCallback(targetFragment, 1, R.string.timespan_title_to);
                    if (toMillis != null) {
                        newFragment.setSelectedMillis(toMillis.longValue());
                        newFragment.setMinDate2(fromMillis);
                    }
                    try {
                        newFragment.show(requireActivity().getSupportFragmentManager(), "DialogOldDatePicker");
                    } catch (IllegalStateException ex) {
                    }
                } else {
                    DatePickerDialog2 newFragment = new DatePickerDialog2();
                    newFragment.setRetainInstance(true);
                    newFragment.setCallback(targetFragment, 1, R.string.timespan_title_to);
                    if (toMillis != null) {
                        newFragment.setSelectedMillis(toMillis.longValue());
                        newFragment.setMinDate(fromMillis);
                    }
                    try {
                        newFragment.show(requireActivity().getSupportFragmentManager(), "DialogCalendar");
                    } catch (IllegalStateException ex) {
                    }
                }
            }
        });


        // Week, month and year are greyed out when AppSettings.oldestDate compares greater than
        // the key for 7 days, 1 month and 12 months back respectively.
        if(AppSettings.oldestDate > DateTextHelper.getOffsetDayKey(-7,0)){
            disableOption(weekButton,weekText);
        }
        if(AppSettings.oldestDate > DateTextHelper.getOffsetDayKey(0,-1)){
            disableOption(monthButton,monthText);
        }
        if(AppSettings.oldestDate > DateTextHelper.getOffsetDayKey(0,-12)){
            disableOption(yearButton,yearText);
        }


        // The similar date option depends only on the AppSettings.oldestWithinYear flag.
        if(!AppSettings.oldestWithinYear){
            disableOption(similarButton,(TextView)view.findViewById(R.id.timespan_similar_text));
        }

        TextView negativeButton = view.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses without notifying the listener, but sort direction and label
                // indexes already written to AppSettings stay changed.
                dialog.dismiss();
            }
        });
        TextView positiveButton = view.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.filter);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismissing so the host can still read the dialog's
                // state through the getters.
                listener.onDialogConfirmed(NewCategoryDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(view);

        // A custom title layout replaces the builder's plain title.
        ConstraintLayout titleView = (ConstraintLayout) View.inflate(context,R.layout.dialog_title,null);
        TextView textView = titleView.findViewById(R.id.dialog_title);
        textView.setText(getString(R.string.timespan_title));
        builder.setCustomTitle(titleView);

        return builder.create();
    }

    Long getFromMillis(){
        return fromMillis;
    }

    int getSelectedId(){
        // Relies on each option button carrying a numeric String tag; a non-String tag throws
        // ClassCastException and a null or non-numeric one throws NumberFormatException.
        return Integer.parseInt((String)selectedView.getTag());
    }

    Long getToMillis(){
        return toMillis;
    }

    @Override
    public void onAttach(Context context) {
        // A host context that does not implement FilterListener fails here with ClassCastException
        // instead of later on confirm.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = (FilterListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * Stores the mode, clears the previous activation and hides the reset button, then activates
     * the matching button; any unknown value, including 0, selects the all option.
     */
    public void selectOption(int option){
        selectedMode = option;
        selectedView.setActivated(false);
        customResetButton.setVisibility(View.GONE);

        switch (selectedMode){
            case 101:
                customButton.setActivated(true);
                customRangeView.setVisibility(View.VISIBLE);
                // The scroll is posted after 50 ms so the newly visible range row can be laid out
                // first; the large offset moves the scroll view to its end.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollBy(0, 10000);
                    }
                }, 50);
                // Requires non-null fromMillis and toMillis; unboxing null would throw
                // NullPointerException.
                if(fromMillis.longValue() != initialFromMillis.longValue() || toMillis.longValue() != initialToMillis.longValue()){
                    customResetButton.setVisibility(View.VISIBLE);
                }
                selectedView = customButton;
                break;
            case 102:
                weekButton.setActivated(true);
                customRangeView.setVisibility(View.GONE);
                selectedView = weekButton;
                break;
            case 103:
                monthButton.setActivated(true);
                customRangeView.setVisibility(View.GONE);
                selectedView = monthButton;
                break;
            case 105:
                yearButton.setActivated(true);
                customRangeView.setVisibility(View.GONE);
                selectedView = yearButton;
                break;
            case 106:
                similarButton.setActivated(true);
                customRangeView.setVisibility(View.GONE);
                selectedView = similarButton;
                break;
            default:
                allButton.setActivated(true);
                customRangeView.setVisibility(View.GONE);
                selectedView = allButton;
        }
    }

    /**
     * Only stores the mode; it takes effect when onCreateDialog calls selectOption, so it must be
     * called before the dialog is created.
     */
    void setSelectedMode(int selectedMode) {
        this.selectedMode = selectedMode;
    }

    /**
     * Any value other than 111 is treated as descending and stored as 110; the week, month, year
     * and all labels are reworded for the chosen direction.
     */
    public void setSortOrder(int sortOrder){
        if(sortOrder == 111){
            sortImage.setImageResource(R.drawable.ic_date_asc);
            sortText.setText(R.string.sort_asc);
            AppSettings.sortingDir = 111;
            weekText.setText(R.string.timespan_week);
            if(monthMoreView.getVisibility() == View.VISIBLE){
                String[] labels = AppSettings.getTimespanLabels(getContext(), 103);
                // A stored index past the end of the labels is reset to 0, for example index 5
                // with three labels shows the first label and stores 0.
                if(AppSettings.timespanNumMonths >= labels.length) AppSettings.timespanNumMonths = 0;
                monthText.setText(labels[AppSettings.timespanNumMonths]);
            }
            else monthText.setText(R.string.timespan_month);
            if (yearMoreView.getVisibility() == View.VISIBLE) {
                String[] labels = AppSettings.getTimespanLabels(getContext(), 105);
                if (AppSettings.timespanNumYears >= labels.length) AppSettings.timespanNumYears = 0;
                yearText.setText(labels[AppSettings.timespanNumYears]);
            }
            else yearText.setText(R.string.timespan_year);
            allText.setText(R.string.timespan_beginning);
        }
        else{
            // Descending mirrors the ascending branch with the "ago" and "now" wording.
            sortImage.setImageResource(R.drawable.ic_date_desc);
            sortText.setText(R.string.sort_desc);
            AppSettings.sortingDir = 110;
            weekText.setText(R.string.timespan_one_week_ago);
            if(monthMoreView.getVisibility() == View.VISIBLE){
                String[] labels = AppSettings.getTimespanLabels(getContext(), 103);
                if(AppSettings.timespanNumMonths >= labels.length) AppSettings.timespanNumMonths = 0;
                monthText.setText(labels[AppSettings.timespanNumMonths]);
            }
            else monthText.setText(R.string.timespan_one_month_ago);
            if (yearMoreView.getVisibility() == View.VISIBLE) {
                String[] labels = AppSettings.getTimespanLabels(getContext(), 105);
                if (AppSettings.timespanNumYears >= labels.length) AppSettings.timespanNumYears = 0;
                yearText.setText(labels[AppSettings.timespanNumYears]);
            }
            else yearText.setText(R.string.timespan_one_year_ago);
            allText.setText(R.string.timespan_now);
        }
    }

    /**
     * Disabling the button is what the click handlers check; the label colour change is only
     * visual.
     */
    private void disableOption(ImageView option,TextView label){
        option.setEnabled(false);
        label.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlueGray100));
    }

    /**
     * selectedDate 0 sets the start at the start of its day, any other value sets the end; the
     * reset button is shown when the range leaves its defaults and is never hidden here.
     */
    void setDate(long dateInMillis, int selectedDate) {
        if (selectedDate == 0) {
            fromMillis = DateTextHelper.startOfDay(dateInMillis);
            fromDateText.setText(dateFormat.format(fromMillis));
            // Keeps the range ordered: if the new start is after the end, the end is moved to the
            // start's day, so a start chosen after the current end gives a one-day range.
            if (toMillis != null && toMillis < fromMillis) {
                toDateText.setText(dateFormat.format(fromMillis));
                toMillis = DateTextHelper.truncateToDay(fromMillis.longValue());
            }
        } else {
            toMillis = DateTextHelper.truncateToDay(dateInMillis);
            toDateText.setText(dateFormat.format(toMillis));

        }
        // Assumes both bounds are non-null, which onCreateDialog ensures before any picker can
        // call back.
        if(fromMillis.longValue() != initialFromMillis.longValue() || toMillis.longValue() != initialToMillis.longValue()){
            customResetButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores today's range and hides the reset button. It is called from onCreateDialog() as well, so the
     * text views must already be found when it runs.
     */
    private void resetRange() {
        fromMillis = initialFromMillis;
        toMillis = initialToMillis;
        fromDateText.setText(dateFormat.format(fromMillis));
        toDateText.setText(dateFormat.format(toMillis));
        customResetButton.setVisibility(View.GONE);
    }
}
