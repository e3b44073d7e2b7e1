/*
 * Shows a date picker seeded with selectedMillis, or with the current date when it is 0,
 * optionally bounded below by minDateMillis, and reports the picked date in milliseconds to one
 * target. That target is the NewCategoryDialog callback if one was set, otherwise the add
 * activity, otherwise the gallery activity. The setters must run before the dialog is created,
 * because onCreateDialog reads selectedMillis, minDateMillis and titleRes once. A neutral button
 * swaps this picker for a DateInputDialog that carries the same callback, title and preset time.
 */
package com.belrafen.jarofawesome;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.jarofawesome.utils.AppSettings;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends BaseDialogFragment
        implements DatePickerDialog.OnDateSetListener {

    /**
     * Created in onCreateDialog and reused by onDateSet, so onDateSet relies on the dialog having
     * been created first; its time-of-day fields carry over into the picked date.
     */
    private Calendar calendar = null;
    /**
     * Zero means no preset date, and onCreateDialog then falls back to now.
     */
    private long selectedMillis = 0;
    private Long minDateMillis = null;

    private ActivityAddAwe addAweTarget;
    private ActivityGalleryDate galleryDateTarget;

    private boolean hasResultCallback = false;
    private NewCategoryDialog resultCallback;
    private int resultCode;
    
    // title resource for the dialog
    private int titleRes = R.string.dialog_datepicker_pickdate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Context c = requireContext();
        calendar = Calendar.getInstance();
        if (selectedMillis != 0) calendar.setTimeInMillis(selectedMillis);
        else calendar.setTime(new Date());
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so March is passed as 2
        // without adjustment.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(c, this, year, month, day);
        // Without a minimum the picker allows any date.
        if (minDateMillis != null) {
            datePickerDialog.getDatePicker().setMinDate(minDateMillis);
        }

        ConstraintLayout customTitle = (ConstraintLayout) View.inflate(c, R.layout.dialog_title, null);
        TextView tv_title = customTitle.findViewById(R.id.dialog_title);
        tv_title.setText(titleRes);
        datePickerDialog.setCustomTitle(customTitle);

        // getButton returns null before the dialog is shown, so the buttons are styled once it is
        // shown.
        datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                Button b = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (b != null) b.setTextSize(AppSettings.textSp15Px);
                b = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (b != null) b.setTextSize(AppSettings.textSp15Px);
                b = datePickerDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (b != null) {
                    b.setVisibility(View.VISIBLE);
                    b.setTextSize(AppSettings.textSp15Px);
                    b.setText(R.string.text);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Replaces this picker with a text-entry dialog; the callback is
                            // forwarded only when setResultCallback was used, and the bound only
                            // when a preset date exists.
                            DateInputDialog dateInputDialog = new DateInputDialog();
                            dateInputDialog.setRetainInstance(true);

                            if(hasResultCallback)
                                dateInputDialog.setTarget(resultCallback, resultCode, titleRes);
                            if (selectedMillis > 0) {
                                dateInputDialog.setSelectedTime(selectedMillis);
                                if (minDateMillis != null)
                                    dateInputDialog.setMaxTime(minDateMillis);
                            }
                            // If the fragment state is already saved, show throws
                            // IllegalStateException; the setting write and the dismiss are then
                            // skipped and this picker stays open.
                            try {
                                dateInputDialog.show(requireActivity().getSupportFragmentManager(), "DialogDateInput");
                                AppSettings.setIntSetting(c, 9, 1);
                                dialog.dismiss();
                            } catch (IllegalStateException ignored) {
                            }
                        }
                    });
                }
            }
        });

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // store the chosen date and pass it to the target
        calendar.set(year, month, day);
        // calendar.set(year, month, day) leaves hour, minute and second untouched, so picking 5
        // May on a calendar seeded at 14:30 gives 5 May 14:30 local time.
        long date = calendar.getTimeInMillis();
        // Kept so that a rebuilt dialog or the neutral-button handoff starts from the picked date.
        selectedMillis = date;
        // Targets are checked in this order and only the first match is notified; with none set
        // the date is only stored.
        if (hasResultCallback) resultCallback.setDate(date,  resultCode);
        else if(addAweTarget != null) addAweTarget.setDate(date);
        else if (galleryDateTarget != null) galleryDateTarget.setDate(date);
    }

    public void setAddAweTarget(ActivityAddAwe target) {
        this.addAweTarget = target;
    }

    void setGalleryDateTarget(ActivityGalleryDate galleryDatePickerTarget) {
        this.galleryDateTarget = galleryDatePickerTarget;
    }
    
    /**
     * Also replaces the dialog title; `from` is handed back unchanged as resultCode in setDate so
     * the receiver can tell which request answered.
     */
    void setResultCallback(NewCategoryDialog timespanFilterDialog, int from, int pickDateTitleResource) {
        this.hasResultCallback = true;
        resultCallback = timespanFilterDialog;
        resultCode = from;
        titleRes = pickDateTitleResource;
    }

    void setSelectedMillis(long selectedTime) {
        this.selectedMillis = selectedTime;
    }

    /**
     * Lower bound applied to the picker; null leaves it unbounded.
     */
    void setMinDate2(Long maxTime) {
        this.minDateMillis = maxTime;
    }
}
