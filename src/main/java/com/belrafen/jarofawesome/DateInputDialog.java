/*
 * Shows a dialog with three separate text fields for year, month and day, and turns what the user
 * types into a Calendar value that the positive button hands back. Every text change runs
 * validateInput, which fills empty fields from the starting date, rejects out-of-range or
 * nonexistent dates, enforces the lower bound held in minCalendar, and colours the positive button
 * through dateValid. Callers set the starting time, the bound and an optional target before the
 * dialog is created, because onCreateDialog reads them once. On confirm the result goes either to
 * the target fragment with its request code or to the host through DateInputListener, while the
 * neutral button swaps this dialog for a calendar picker.
 */
package com.belrafen.jarofawesome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrafen.jarofawesome.utils.DateTextHelper;

import java.util.Calendar;
import java.util.Date;

public class DateInputDialog extends BaseDialogFragment {

    private EditText yearInput;
    private EditText monthInput;
    private EditText dayInput;
    private TextView positiveButton;
    private InputMethodManager inputMethodManager;

    /**
     * Holds the starting date; its fields supply the hints and the defaults for empty inputs, so
     * it is set from selectedTime in onCreateDialog before any validation runs.
     */
    private Calendar currentCalendar = Calendar.getInstance();
    /**
     * Receives the parsed year, month and day on each validation and keeps its time of day from
     * creation; its millis become selectedTime only on a valid confirm.
     */
    private Calendar selectedCalendar = Calendar.getInstance();
    /**
     * Lower bound for the chosen date; it is set and checked only when maxTime is non-null.
     */
    private Calendar minCalendar = Calendar.getInstance();

    /**
     * Zero means unset, and onCreateDialog then replaces it with the current time.
     */
    private long selectedTime = 0;
    /**
     * Used as the earliest allowed time: validateInput rejects dates before it, and the pickers
     * receive it as their minimum.
     */
    private Long maxTime = null;
    private int accentColor;
    private int inactiveColor;

    /**
     * Result of the last validateInput; the positive button confirms only while this is true.
     */
    private boolean dateValid;

    /**
     * Set only by setTarget; picks whether the result goes to targetFragment or to dateListener,
     * and decides in onAttach whether the host must implement DateInputListener.
     */
    private boolean hasTarget = false;
    private NewCategoryDialog targetFragment;
    private int requestCode;

    /**
     * Title for the custom header, also passed on to the calendar pickers; setTarget may replace
     * it.
     */
    private int titleResId = R.string.dialog_set_date;

    /**
     * Recomputes dateValid from the three fields. Example in a leap year with the year field
     * empty: month "2" and day "30" give month index 1 and day 30, which pass the range check, but
     * the lenient calendar rolls that into the first of March, so the read-back day is 1, not 30,
     * and the date is rejected with a toast and the day field cleared.
     */
    private void validateInput() {
        // Validate the input date and ensure it doesn't precede the minimum date
        boolean validDate = false;

        // Year must be empty or have 4 digits
        int yearVal = yearInput.getText().length();
        // Any other length, such as a year of one to three digits still being typed, leaves
        // validDate false so the button stays inactive.
        if (yearVal == 0 || yearVal == 4) {
            // Validate parts of the date
            int year;
            if (yearVal == 0) {
                // Empty value defaults to current year
                year = currentCalendar.get(Calendar.YEAR);
            } else {
                year = Integer.parseInt(yearInput.getText().toString());
            }
            int month;
            // The field holds months 1 to 12 while Calendar.MONTH counts from 0, hence the minus
            // one below; an empty field takes the starting month unchanged.
            if (monthInput.length() > 0) {
                // Valid range is 0-11
                month = Integer.parseInt(monthInput.getText().toString()) - 1;
            } else {
                // Empty value defaults to current month
                month = currentCalendar.get(Calendar.MONTH);
            }
            int day;
            if (dayInput.length() > 0) {
                day = Integer.parseInt(dayInput.getText().toString());
            } else {
                // Empty value defaults to current day
                day = currentCalendar.get(Calendar.DAY_OF_MONTH);
            }

            // Check valid ranges for parts of the date
            validDate = year > 1900 && month >= 0 && month < 12 && day > 0 && day < 32;
            // The coarse range check lets a day like 31 through for any month; the real length of
            // the month is tested by reading the day back after setting it.
            if (validDate) {
                // Validate the date
                selectedCalendar.set(Calendar.YEAR, year);
                // Year, month and date go into the lenient calendar in this order; an impossible
                // day overflows into the next month rather than throwing, which is what the
                // read-back below detects.
                selectedCalendar.set(Calendar.MONTH, month);
                selectedCalendar.set(Calendar.DATE, day);

                // Check valid day
                validDate = selectedCalendar.get(Calendar.DATE) == day;
                // The calendar is reset to day 1 of the intended month so formatMonth names the
                // month the user meant, not the one the overflow reached.
                if (!validDate) {
                    selectedCalendar.set(Calendar.MONTH, month);
                    selectedCalendar.set(Calendar.DATE, 1);
                    String msg = getString(R.string.error_date_nonexistent,
                            new Object[]{
                                    DateTextHelper.formatMonth(selectedCalendar),
                                    day
                            });
                    Activity activity = requireActivity();
                    // The toast is shown only while the activity is not finishing.
                    if (activity != null && !activity.isFinishing()) {
                        Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                    // Empty day of month
                    dayInput.setText("");
                }
                // Validate if date is acceptable as final date
                if (validDate && maxTime != null) {
                    // Compares full millisecond values, so the time of day each calendar carries
                    // takes part in the comparison, not only the date.
                    validDate = (selectedCalendar.getTimeInMillis() >= minCalendar.getTimeInMillis());
                    // The toast and clearing happen only once the day field has at least two
                    // characters, so a date that is merely incomplete while typing stays quietly
                    // invalid.
                    if (!validDate && dayInput.length() > 1) {
                        // Cannot set date before minimum date: justify if part of date has changed
                        String msg = getString(R.string.error_date_from_to,
                                new Object[]{
                                        DateTextHelper.formatShortDate(minCalendar)
                                });
                        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();

                        // Year, month and day are each compared with the same part of the bound on
                        // their own, not as a whole date. Clearing a field fires its TextWatcher,
                        // which runs validateInput again with that field now defaulting to the
                        // starting date.
                        if (selectedCalendar.get(Calendar.YEAR) < minCalendar.get(Calendar.YEAR)) {
                            // Empty year value
                            yearInput.setText("");
                        }
                        if (selectedCalendar.get(Calendar.MONTH) < minCalendar.get(Calendar.MONTH)) {
                            // Empty month value
                            monthInput.setText("");
                        }
                        if (selectedCalendar.get(Calendar.DATE) < minCalendar.get(Calendar.DATE)) {
                            // Empty day value
                            dayInput.setText("");
                        }
                    }
                }
            }
        }
        // The button colour mirrors dateValid so the user can see whether OK will accept.
        if (validDate) {
            dateValid = true;
            positiveButton.setTextColor(accentColor);
        } else {
            dateValid = false;
            positiveButton.setTextColor(inactiveColor);
        }
    }

    /**
     * Validates once when shown so the button colour matches the initial empty fields, which
     * default to the starting date.
     */
    @Override
    public void onStart() {
        super.onStart();
        validateInput();
    }

    /**
     * Holds the confirmed time in milliseconds once onDialogConfirmed is called; before a confirm
     * it still holds the starting time.
     */
    long getSelectedTime() {
        return selectedTime;
    }

    /**
     * Builds the view and wires all listeners; selectedTime, maxTime, hasTarget and titleResId are
     * read as they stand now, so their setters must be called before the dialog is shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = requireContext();

        accentColor = com.belrafen.jarofawesome.utils.AppSettings.getThemeColor(context, R.attr.themeColorAccent);
        inactiveColor = ContextCompat.getColor(context, R.color.colorGris);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_date_input, null);

        if (selectedTime == 0) {
            selectedTime = (new Date().getTime());
        }
        // The starting calendar is fixed here; the hints below show its values and validateInput
        // uses them as defaults.
        currentCalendar.setTimeInMillis(selectedTime);
        if (maxTime != null) {
            minCalendar.setTimeInMillis(maxTime);
        }
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        yearInput = view.findViewById(R.id.input_year);
        monthInput = view.findViewById(R.id.input_month);
        dayInput = view.findViewById(R.id.input_day);
        yearInput.setHint(String.valueOf(currentCalendar.get(Calendar.YEAR)));
        // Hints are padded to two digits: month index 2 becomes 3 and then "03".
        String month = String.valueOf(currentCalendar.get(Calendar.MONTH) + 1);
        if (month.length() == 1) month = "0" + month;
        monthInput.setHint(month);
        String day = String.valueOf(currentCalendar.get(Calendar.DAY_OF_MONTH));
        if (day.length() == 1) day = "0" + day;
        dayInput.setHint(day);
        yearInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // If not a valid year 1XXX - 2XXX , truncate it
                int length = s.length();
                int text = length > 0 ? Integer.parseInt(s.toString()) : 0;
                // Drops the first character when the typed prefix cannot start a year from 1000 to
                // 2999. For "18" the first digit goes, leaving "8"; that edit fires this watcher
                // again, and the lone "8" is removed as well, so only prefixes 1, 2, 19 and 20
                // survive.
                if (length == 1 && (text < 1 || text > 2)) {
                    s.delete(0, 1);
                } else if (length == 2 && (text < 19 || text > 20)) {
                    s.delete(0, 1);
                }

                validateInput();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });
        yearInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is cleared while the field has focus and restored when focus
                    // leaves, so an empty unfocused field still shows the default year.
                    yearInput.setHint(null);
                    inputMethodManager.showSoftInput(yearInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    yearInput.setHint(String.valueOf(currentCalendar.get(Calendar.YEAR)));
                }
            }
        });
        monthInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                int length = s.length();
                int text = length > 0 ? Integer.parseInt(s.toString()) : 0;
                // If not a valid month 01 - 12 , truncate it
                if (length == 2 && text > 12) {
                    // A second digit that makes the value exceed 12 is removed, so "15" becomes
                    // "1"; "00" survives here but then fails the month range check.
                    s.delete(1, 2);
                }

                validateInput();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });
        monthInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    monthInput.setHint(null);
                    inputMethodManager.showSoftInput(monthInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    String month = String.valueOf(currentCalendar.get(Calendar.MONTH) + 1);
                    // Add leading 0
                    if (month.length() == 1) month = "0" + month;
                    monthInput.setHint(month);
                }
            }
        });
        dayInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                int text = length > 0 ? Integer.parseInt(s.toString()) : 0;
                // If not a valid day 01 - 31 , truncate it
                if (length == 2 && text > 31) {
                    // Same rule for days: "45" becomes "4", and "00" survives here but fails the
                    // day > 0 check.
                    s.delete(1, 2);
                }

                validateInput();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });
        dayInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dayInput.setHint(null);
                    inputMethodManager.showSoftInput(dayInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    String day = String.valueOf(currentCalendar.get(Calendar.DAY_OF_MONTH));
                    // Add leading 0
                    if (day.length() == 1) day = "0" + day;
                    dayInput.setHint(day);
                }
            }
        });
        // Set buttons, and text
        TextView dialogButton = view.findViewById(R.id.dialog_button_negative);
        dialogButton.setText(R.string.cancel);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel closes the dialog without reporting a result.
                dialog.dismiss();
            }
        });
        dialogButton = view.findViewById(R.id.dialog_button_positive);
        positiveButton = (TextView) dialogButton;
        dialogButton.setText(android.R.string.ok);
        // Positive button
        dialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // selectedCalendar is copied into selectedTime only on a valid confirm, and in
                // both branches this happens before the result is reported.
                if (dateValid) {
                    if (hasTarget) {
                        selectedTime = selectedCalendar.getTimeInMillis();
                        targetFragment.setDate(selectedTime, requestCode);
                    } else {
                        // Set the date directly
                        selectedTime = selectedCalendar.getTimeInMillis();
                        dateListener.onDialogConfirmed(DateInputDialog.this);
                    }
                    dialog.dismiss();
                } else {
                    // On an invalid date the dialog stays open and shows a toast naming the
                    // earliest allowed date.
                    String msg = getString(R.string.error_date_from_to,
                            new Object[]{
                                    DateTextHelper.formatShortDate(minCalendar)
                            });
                    Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
        });
        dialogButton = view.findViewById(R.id.dialog_button_neutral);
        dialogButton.setText(R.string.calendar);
        // Neutral button
        dialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // API level 22 and lower get DatePickerFragment, newer levels get
                // DatePickerDialog2; each receives the starting time and, when set, maxTime as its
                // minimum.
                if (Build.VERSION.SDK_INT <= 22) {
                    // Show old date picker UI
                    DatePickerFragment calendarDialog = new DatePickerFragment();
                    calendarDialog.setRetainInstance(true);
                    if (hasTarget) {
                        calendarDialog.setResultCallback(targetFragment, requestCode, titleResId);
                    } else {
                        // Without a target the old picker reports to the hosting context, which is
                        // cast to ActivityAddAwe, so any other host throws ClassCastException
                        // here.
                        calendarDialog.setAddAweTarget((ActivityAddAwe) getContext());
                    }

                    // onCreateDialog has already made selectedTime non-zero, so the starting time
                    // and any bound are passed.
                    if (selectedTime > 0) {
                        calendarDialog.setSelectedMillis(selectedTime);
                        if (maxTime != null) {
                            calendarDialog.setMinDate2(maxTime);
                        }
                    }

                    // show throws IllegalStateException once the fragment manager has saved its
                    // state; the picker is then skipped without notice.
                    try {
                        calendarDialog.show(requireActivity().getSupportFragmentManager(), "DialogOldDatePicker");
                    } catch (IllegalStateException ignored) {
                    }
                } else {
                    // Show new date picker UI
                    DatePickerDialog2 calendarDialog = new DatePickerDialog2();
                    calendarDialog.setRetainInstance(true);
                    // The new picker gets a callback only when a target is set.
                    if (hasTarget) {
                        calendarDialog.setCallback(targetFragment, requestCode, titleResId);
                    }
                    if (selectedTime > 0) {
                        calendarDialog.setSelectedMillis(selectedTime);
                        if (maxTime != null) {
                            calendarDialog.setMinDate(maxTime);
                        }
                    }

                    try {
                        calendarDialog.show(requireActivity().getSupportFragmentManager(), "DialogCalendar");
                    } catch (IllegalStateException ignored) {
                    }
                }

                com.belrafen.jarofawesome.utils.AppSettings.setIntSetting(getActivity(), 9, 0);
                // This dialog closes right after the picker is shown, so the picker carries the
                // result on its own.
                dialog.dismiss();
            }
        });
        dialogButton.setVisibility(View.VISIBLE);

        builder.setView(view);

        // Set dialog custom title
        ConstraintLayout dialogTitle = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        ((TextView) dialogTitle.findViewById(R.id.dialog_title)).setText(titleResId);
        // Replaces the standard AlertDialog title with the dialog_title layout showing titleResId.
        builder.setCustomTitle(dialogTitle);

        return builder.create();
    }

    /**
     * Call before the dialog is created; the value becomes minCalendar's time and the pickers'
     * minimum. Null turns the lower-bound check off.
     */
    void setMaxTime(Long maxTime) {
        this.maxTime = maxTime;
    }

    /**
     * Zero leaves the choice to onCreateDialog, which then uses the current time.
     */
    void setSelectedTime(long selectedTime) {
        this.selectedTime = selectedTime;
    }

    /**
     * Call before the dialog is attached, because onAttach reads hasTarget to decide whether the
     * host must be a DateInputListener.
     */
    void setTarget(NewCategoryDialog fragment, int requestCode, int dialogTitleId) {
        hasTarget = true;
        targetFragment = fragment;
        this.requestCode = requestCode;
        titleResId = dialogTitleId;
    }

    // Listener
    private DateInputListener dateListener;

    /**
     * Gets the confirming dialog; selectedTime has already been updated when this is called.
     */
    public interface DateInputListener {
        void onDialogConfirmed(androidx.fragment.app.DialogFragment dialog);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With a target set first, the host need not implement the interface and dateListener
        // stays null.
        if (!hasTarget) {
            // Without a target fragment, the host must be the listener
            try {
                dateListener = (DateInputListener) context;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface
                throw new ClassCastException(context.toString()
                        + " must implement NoticeDialogListener");
            }
        }
    }
}
