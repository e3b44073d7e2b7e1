/*
 * Shows a calendar picker dialog and reports the chosen day in one of two ways. If setCallback was
 * called, it goes to a NewCategoryDialog; otherwise it goes to the host activity as a
 * DatePickerListener. Callers configure the fragment before showing it: setSelectedMillis presets
 * the day, setMinDate limits the calendar, and setCallback switches the reporting path.
 * setCallback must run before attach, because onAttach only casts the host when hasCallback is
 * false. Day changes are collected in calendar, OK copies them into selectedMillis and notifies,
 * and the Text button hands the same settings to a DateInputDialog instead.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.jarofawesome.utils.AppSettings;

import java.util.Calendar;

/**
 * Implements a Dialog with calendar picker and custom callback interface
 */

public class DatePickerDialog2 extends BaseDialogFragment {

    public interface DatePickerListener {
        void onDateSelected(DialogFragment dialog);
    }
    /**
     * Stays null whenever setCallback ran before attach; only the no-callback branch of OK uses
     * it.
     */
    private DatePickerListener listener;
    private NewCategoryDialog callback;
    private int requestCode;
	/**
	 * Holds the picked day at midnight; if the user never changes the day, it keeps the preset
	 * date, or the time the dialog was created when none was set.
	 */
	private Calendar calendar;
    private CalendarView calendarView = null;
	/**
	 * Zero means no preset; a nonzero value is pushed into the CalendarView and forwarded to the
	 * text input dialog.
	 */
	private long selectedMillis;
	//prohibit selection of dates prior minimum
	private Long minDate;
	private boolean hasCallback;
	private int titleResId;
	
	public DatePickerDialog2() {
		calendar = Calendar.getInstance();
		selectedMillis = 0;
		minDate = null;
		hasCallback = false;
        titleResId = R.string.dialog_datepicker_pickdate;
	}

	long getSelectedMillis() { return selectedMillis; }
	
	void setMinDate(Long m) { minDate = m; }
	
	/**
	 * Besides selecting the callback path, this replaces the default title and stores the request
	 * code that setDate receives along with the date.
	 */
	void setCallback(NewCategoryDialog nd, int ri, int resId) {
		hasCallback = true;
		callback = nd;
		requestCode = ri;
		titleResId = resId;
	}
	/**
	 * Setting both keeps OK, which reads the calendar, and the Text button, which reads
	 * selectedMillis, on the same value.
	 */
	void setSelectedMillis(long m) { selectedMillis = m; calendar.setTimeInMillis(m); }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context context = requireContext();
        AlertDialog.Builder gp = new AlertDialog.Builder(context);

        View v = View.inflate(context, R.layout.dialog_calendar, null);
        calendarView = (CalendarView) v.findViewById(R.id.calendar);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                // Hours, minutes and seconds are zeroed, and the month from CalendarView is
                // zero-based, matching Calendar.set.
                calendar.set(year, month, dayOfMonth,0,0,0);
            }
        });
        // With a zero preset the view shows its own default date.
        if(selectedMillis != 0)
            calendarView.setDate(selectedMillis);
        if(minDate != null)
            calendarView.setMinDate(minDate);

        TextView nbutt = (TextView) v.findViewById(R.id.dialog_button_negative);
        nbutt.setText(R.string.cancel);
        nbutt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView pbutt = (TextView) v.findViewById(R.id.dialog_button_positive);
        pbutt.setText(android.R.string.ok);
        pbutt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(hasCallback) {
                    // Without a day change, this returns the preset date, or the creation time
                    // when none was set.
                    selectedMillis = calendar.getTimeInMillis();
                    callback.setDate(selectedMillis, requestCode);
                }
                else {
                    // selectedMillis is updated before notifying, so getSelectedMillis already
                    // returns the new value when onDateSelected runs.
                    selectedMillis = calendar.getTimeInMillis();
                    listener.onDateSelected(DatePickerDialog2.this);
                }
                dialog.dismiss();
            }
        });

        // neutral button opens manual input Dialog
        TextView ubutt = (TextView) v.findViewById(R.id.dialog_button_neutral);
        ubutt.setText(R.string.text);
        ubutt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateInputDialog dial = new DateInputDialog();
                dial.setRetainInstance(true);
                if(hasCallback) {
                    dial.setTarget(callback, requestCode, titleResId);
                }
                // The preset and the minimum are forwarded only when a positive time exists; with
                // selectedMillis at zero the input dialog gets neither, even if minDate is set.
                if(selectedMillis > 0) {
                    dial.setSelectedTime(selectedMillis);
                    if(minDate != null) dial.setMaxTime(minDate);
                }
                // If show throws IllegalStateException, the next two lines are skipped: the int
                // setting is not written and this picker stays open.
                try {
                    dial.show(requireActivity().getSupportFragmentManager(), "DialogDateInput");
                    AppSettings.setIntSetting(getActivity(), 9, 1);
                    dialog.dismiss();
                } catch (IllegalStateException e) {

                }

            }
        });
        ubutt.setVisibility(View.VISIBLE);

        gp.setView(v);

        ConstraintLayout title = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView tView = (TextView) title.findViewById(R.id.dialog_title);
        tView.setText(titleResId);
        gp.setCustomTitle(title);

        return gp.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //if registered callback wont use it, leave listener null
        if(!hasCallback) {
            try {
                listener = (DatePickerListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement NoticeDialogListener");
            }
        }
    }
}
