/*
 * Edits the write reminder: a frequency index from five radio buttons, where 0 turns it off, plus
 * either a since-last mode or an exact hour and minute. Text watchers clamp the time fields, and
 * every change recomputes whether the positive button may apply. Applying saves the frequency and
 * time text to settings, updates the host's labels passed in through setViews, and cancels or
 * resets JobWriteReminder, so setViews must be called before applying. Frequency and exact mode
 * survive recreation through saved state, but the stored time is then not reloaded into the
 * fields.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrafen.jarofawesome.notifications.JobWriteReminder;
import com.belrafen.jarofawesome.utils.AppSettings;

public class ReminderDialog extends BaseDialogFragment {

    /**
     * Index 0 to 4 of the checked frequency button and of frequencyOptions; 0 means off.
     */
    private int frequency;
    /**
     * Stored time as hours:minutes without padding, or empty in since-last mode.
     */
    private String exactTimeText;

    private int accentColor;
    private int grayColor;
    private int hintColor;

    private EditText hoursInput;
    private EditText minutesInput;
    private TextView positiveButton;
    private ScrollView scrollView;

    private String [] frequencyOptions;
    private TextView frequencyLabel;
    private TextView timeLabel;

    private RadioButton sinceLastRadio;
    private RadioButton exactRadio;

    private View dialogRoot;
    private View separator;
    private View reminderTimeOptions;
    private View dateContainer;

    /**
     * True when applying is allowed; the positive button ignores clicks while this is false.
     */
    private boolean filterActive = false;

    private boolean exactTime;

    /**
     * Applying is blocked only in exact mode with both fields empty, which gives the hint color in
     * dark theme and gray otherwise; every other case gets the accent color. Example: exact mode
     * with hours empty and minutes 5 is active.
     */
    private void updateFilterColor () {
        boolean isFilter = false;

        // without an exact time, or with some time entered, the filter can be applied
        if (!exactTime || hoursInput.getText().length() != 0 || minutesInput.getText().length() != 0)
            isFilter = true;

        if (isFilter) {
            filterActive = true;
            positiveButton.setTextColor(accentColor);
        } else {
            filterActive = false;
            if (AppSettings.darkThemeActive)
                positiveButton.setTextColor(hintColor);
            else
                positiveButton.setTextColor(grayColor);
        }
    }

    private InputMethodManager imm;

    private void hideKeyboard() {
        View currentFocus = null;

        // The base dialog field is only set in onStart, so calls made while the dialog is being
        // built find no focus and do nothing.
        if (dialog != null)
            currentFocus = dialog.getCurrentFocus();

        if (currentFocus != null) {
            currentFocus.clearFocus();
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            // Focus is handed to the root view so that no input field stays focused.
            dialogRoot.requestFocus();
        }
    }

    private void setExactMode (int mode) {
        ((RadioGroup) exactRadio.getParent()).clearCheck();

        // Mode 0 means since-last; any other value selects exact time and also hides the keyboard.
        if (mode == 0) {
            exactTime = false;
            sinceLastRadio.setChecked(true);
            dateContainer.setVisibility(View.GONE);
        } else {
            exactTime = true;
            exactRadio.setChecked(true);
            dateContainer.setVisibility(View.VISIBLE);
            hideKeyboard();
        }

        updateFilterColor();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only frequency and mode are saved; on restore the stored time text is dropped.
        outState.putInt("freq", frequency);
        outState.putBoolean("isExactTime", exactTime);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();

        accentColor = AppSettings.getThemeColor(context, R.attr.themeColorAccent);
        grayColor = ContextCompat.getColor(context, R.color.colorGris);
        hintColor = ContextCompat.getColor(context, R.color.textHintDialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        frequency = AppSettings.reminderWriteTimespan;
        exactTimeText = AppSettings.writeReminderTime;
        // Exact mode is implied by a non-empty stored time.
        exactTime = !exactTimeText.isEmpty();

        if (savedInstanceState != null && savedInstanceState.containsKey("freq")) {
            frequency = savedInstanceState.getInt("freq");
            exactTime = savedInstanceState.getBoolean("isExactTime");
            // Cleared so the stored time is not written into the fields after recreation.
            exactTimeText = "";
        }

        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        dialogRoot = View.inflate(context, R.layout.dialog_reminder, null);

        scrollView = dialogRoot.findViewById(R.id.scroll);

        RadioGroup freqRg = dialogRoot.findViewById(R.id.reminder_freq_options);

        separator = dialogRoot.findViewById(R.id.separator);
        reminderTimeOptions = dialogRoot.findViewById(R.id.reminder_time_options);
        dateContainer = dialogRoot.findViewById(R.id.reminder_date_container);

        // When off, the separator, the mode choice and the time fields are hidden.
        if (frequency == 0) {
            separator.setVisibility(View.GONE);
            reminderTimeOptions.setVisibility(View.GONE);
            dateContainer.setVisibility(View.GONE);
        }

        View.OnClickListener freqListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button's tag is its numeric frequency index, and a non-numeric tag would
                // throw here.
                frequency = Integer.parseInt((String) v.getTag());
                ((RadioGroup) v.getParent()).clearCheck();
                ((RadioButton) v).setChecked(true);
                if (frequency > 0) {
                    separator.setVisibility(View.VISIBLE);
                    reminderTimeOptions.setVisibility(View.VISIBLE);
                    dateContainer.setVisibility(View.VISIBLE);
                } else {
                    separator.setVisibility(View.GONE);
                    reminderTimeOptions.setVisibility(View.GONE);
                    dateContainer.setVisibility(View.GONE);
                }
            }
        };

        freqRg.clearCheck();
        // The group's first five children must be RadioButtons in index order; for frequency 3 the
        // fourth one is checked.
        for (int i = 0; i < 5; i++) {
            RadioButton rb = (RadioButton) freqRg.getChildAt(i);
            rb.setOnClickListener(freqListener);
            if (i == frequency)
                rb.setChecked(true);
        }

        sinceLastRadio = dialogRoot.findViewById(R.id.reminder_since_last);
        exactRadio = dialogRoot.findViewById(R.id.reminder_exact);

        hoursInput = dialogRoot.findViewById(R.id.hours);
        minutesInput = dialogRoot.findViewById(R.id.mins);

        positiveButton = dialogRoot.findViewById(R.id.dialog_button_positive);

        if (!exactTimeText.isEmpty()) {
            // Splits the stored text at the colon, for example 20:30 into 20 and 30, so the text
            // must contain a colon.
            String [] timeParts = exactTimeText.split(":");
            hoursInput.setText(timeParts[0]);
            minutesInput.setText(timeParts[1]);
        }

        // Turns the flag into mode 1 for exact time or mode 0 for since-last.
        setExactMode(booleansDiffer(exactTime, false));
        View.OnClickListener exactRadioListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radio tags carry the mode, 0 or 1.
                setExactMode(Integer.parseInt((String) v.getTag()));
            }
        };

        sinceLastRadio.setOnClickListener(exactRadioListener);
        exactRadio.setOnClickListener(exactRadioListener);

        hoursInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the field scrolled into view while typing.
                scrollView.scrollTo(0, hoursInput.getTop());
            }

            @Override
            public void afterTextChanged(Editable editable) {

                scrollView.smoothScrollTo(0, hoursInput.getTop());

                int h;

                if (editable.length() > 0)
                    h = Integer.parseInt(editable.toString());
                else
                    h = 0;

                // When both digits are over 23, the second one is dropped, so 27 becomes 2; the
                // deletion fires this watcher again with the shorter text.
                if (editable.length() == 2 && h > 23)
                    editable.delete(1, 2);

                updateFilterColor();
            }
        });

        hoursInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is hidden while the field has focus and restored to 20 when focus
                    // leaves.
                    hoursInput.setHint(null);
                    imm.showSoftInput(hoursInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    hoursInput.setHint("20");
                }
            }
        });

        minutesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                scrollView.scrollTo(0, minutesInput.getTop());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                scrollView.smoothScrollTo(0, minutesInput.getTop());

                int m;

                if (editable.length() > 0)
                    m = Integer.parseInt(editable.toString());
                else
                    m = 0;

                // A value over 59 must have two digits, so deleting the second one leaves the
                // first; for example, 75 becomes 7.
                if (m > 59)
                    editable.delete(1, 2);
                updateFilterColor();
            }
        });

        minutesInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Done hides the keyboard and clears focus, and returning true consumes the
                // action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    view.clearFocus();
                    return true;
                }
                return false;
            }
        });

        minutesInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    minutesInput.setHint(null);
                    imm.showSoftInput(minutesInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    minutesInput.setHint("30");
                }
            }
        });

        // -----------------------------------------------------------
        // buttons and events

        dialogRoot.findViewById(R.id.dialog_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the container outside the fields hides the keyboard.
                hideKeyboard();
            }
        });

        TextView cancelBtn = dialogRoot.findViewById(R.id.dialog_button_negative);

        cancelBtn.setText(R.string.cancel);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        positiveButton.setText(R.string.filter);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterActive) {
                    // Setting 2 holds the frequency index, which also indexes frequencyOptions for
                    // the host label.
                    AppSettings.setIntSetting(getActivity(), 2, frequency);
                    frequencyLabel.setText(getString(R.string.hyphen, frequencyOptions[frequency]));
                    if (frequency == 0) {
                        // Off cancels the scheduled reminder and leaves the stored time text as it
                        // was.
                        JobWriteReminder.cancelWriteReminder(getContext(), true);
                        timeLabel.setVisibility(View.GONE);
                    } else {
                        timeLabel.setVisibility(View.VISIBLE);
                        if (exactTime) {
                            int hours = 0;
                            int mins = 0;
                            // An empty field counts as 0, so minutes 30 alone gives 0:30; values
                            // are not padded, so 8 and 5 give 8:5.
                            if (hoursInput.length() > 0)
                                hours = Integer.parseInt(hoursInput.getText().toString());
                            if (minutesInput.length() > 0)
                                mins = Integer.parseInt(minutesInput.getText().toString());

                            exactTimeText = hours + ":" + mins;
                            String exactTimeStringFormat = getString(R.string.reminder_time_at) + " " + exactTimeText;
                            timeLabel.setText(getString(R.string.hyphen, exactTimeStringFormat));
                        } else {
                            exactTimeText = "";
                            timeLabel.setText(getString(R.string.hyphen, getString(R.string.reminder_since_last)));
                        }
                        // Setting 28 holds the time text, which is empty in since-last mode, and
                        // the reminder is reset afterwards so it picks up the new values.
                        AppSettings.setStringSetting (getContext(), 28, exactTimeText);
                        JobWriteReminder.resetWriteReminder(getContext());
                    }
                    dialog.dismiss();
                }
            }
        });

        // add view to builder
        builder.setView(dialogRoot);

        // add title to builder
        ConstraintLayout title = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView t = title.findViewById(R.id.dialog_title);
        t.setText(getString(R.string.config_select_reminder_timespan));
        builder.setCustomTitle(title);

        return builder.create();
    }

    /**
     * Receives the host's labels and option names, which the positive button updates on apply.
     */
    void setViews (TextView freqLabel, TextView tLabel, String [] freqOptions) {
        frequencyLabel = freqLabel;
        timeLabel = tLabel;
        frequencyOptions = freqOptions;
    }

    /**
     * Returns 1 when the booleans differ and 0 when they match.
     */
    private int booleansDiffer (boolean a, boolean b) {
        return a != b ? 1 : 0;
    }
}
