/*
 * Runs the reminder settings screen: a warning header, the writing-reminder options, the filter
 * and time span for reminder notes, test buttons for both notifications, and a data-deletion
 * button. onCreateView finds the summary views, loads their label arrays and wires each view to a
 * dialog that edits the matching setting. onResume then rebuilds every summary from the static
 * AppSettings values. The host must be an ActivityConfigFrame, because it serves as the context,
 * the source of the fragment manager and the target of the notifications.
 */
package com.belrafen.jarofawesome;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belrafen.jarofawesome.notifications.NotificationHelper;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.utils.StorageFiles;

public class ReminderConfigFragment extends Fragment {

    /**
     * Summary views that updateSummaries refreshes and that are also handed to the dialogs which
     * change their settings.
     */
    private TextView writingOptionsView, writingTimeView, timespanView;
    private String[] writingOptions, timespanOptions;
    private TextView notesFilterView;
    private String[] notesFilterOptions;
    private CategoryLayoutBuilder notesFilterHelper;
    /**
     * Host activity, cast in onCreateView; a host of any other type throws a ClassCastException
     * there.
     */
    private ActivityConfigFrame activityFrame = null;

    //region FRAGMENT FUNCTIONS

    private void updateSummaries() {
        // reminder for writing
        writingOptionsView.setText(getString(R.string.hyphen, writingOptions[AppSettings.reminderWriteTimespan]));
        // An empty writeReminderTime shows the since-last label; otherwise the stored time follows
        // the at-time label, and both cases are wrapped in the hyphen format string.
        String timeString;
        if (AppSettings.writeReminderTime.isEmpty()) {
            timeString = getString(R.string.hyphen, getString(R.string.reminder_since_last) );
        } else {
            timeString = getString(R.string.reminder_time_at) +" "+ AppSettings.writeReminderTime;
            timeString = getString(R.string.hyphen, timeString );
        }
        writingTimeView.setText(timeString);

        // notes for remembering
        String label = getString(R.string.config_reminder_notes_filter, notesFilterOptions[AppSettings.reminderNotesFilter]);
        // Filter value 3 means filtering by category: the stored id list is parsed into the helper
        // and, when the list is present, the selected category names are appended after a colon.
        if (AppSettings.reminderNotesFilter == 3) {
            notesFilterHelper.parseSelectedIds(AppSettings.reminderNotesFilterCatIds);
            if (AppSettings.reminderNotesFilterCatIds != null) {
                label += ": "+ notesFilterHelper.joinSelectedNames(false);
            }
        }
        notesFilterView.setText(label);
        // Like the other summaries, this uses a stored setting as an index into a label array, so
        // the value must be within that array's bounds.
        timespanView.setText(getString(R.string.hyphen, timespanOptions[AppSettings.reminderNotesTimespan]));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Summaries are rebuilt on each resume, after onCreateView has set the views and arrays
        // that updateSummaries reads.
        updateSummaries();
    }

    //endregion



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before any listener is created, because every handler below uses it.
        activityFrame = (ActivityConfigFrame) getActivity();
        View view = inflater.inflate(R.layout.fragment_config_notifications, container, false);


        //region WARNING OR INTRO
        if (AppSettings.showReminderWarning) {
            view.findViewById(R.id.warning_reminder_header).setVisibility(View.VISIBLE);
            view.findViewById(R.id.warning_separator).setVisibility(View.VISIBLE);

            final ImageView showReminderReadMore = view.findViewById(R.id.warning_reminder_more);
            final TextView showReminderWarning = view.findViewById(R.id.warning_reminder_message);
            showReminderWarning.setMovementMethod(LinkMovementMethod.getInstance());

            // On the first visit the warning text is shown expanded and a boolean setting is
            // written as false; later visits show the text collapsed behind a read-more toggle.
            if ( AppSettings.firstReminderWarning ) {
                showReminderReadMore.setVisibility(View.GONE);
                showReminderWarning.setVisibility(View.VISIBLE);

                AppSettings.setBooleanSetting(activityFrame, 61, false);
            } else {
                showReminderReadMore.setVisibility(View.VISIBLE);
                showReminderReadMore.setActivated(false);
                showReminderWarning.setVisibility(View.GONE);
                showReminderReadMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toggle's activated state records whether the text is expanded; each
                        // tap flips it and swaps the icon.
                        boolean isActive = !v.isActivated();
                        v.setActivated(isActive);
                        if (isActive) {
                            showReminderWarning.setVisibility(View.VISIBLE);
                            showReminderReadMore.setImageResource(R.drawable.ic_less);
                        } else {
                            showReminderWarning.setVisibility(View.GONE);
                            showReminderReadMore.setImageResource(R.drawable.ic_more);
                        }
                    }
                });
            }
        }
        //endregion



        //region WRITING TRANSFER

        writingOptionsView = view.findViewById(R.id.config_reminder_writing_options);
        writingTimeView = view.findViewById(R.id.config_reminder_writing_time);
        notesFilterView = view.findViewById(R.id.config_reminder_notes_filter);
        timespanView = view.findViewById(R.id.config_reminder_notes_timespan);
        writingOptions = getResources().getStringArray(R.array.option_labels_reminder_write);
        notesFilterOptions = getResources().getStringArray(R.array.option_labels_widget);
        timespanOptions = getResources().getStringArray(R.array.option_labels_reminder_notes);

        // Both writing views share this listener, so tapping either one opens the same dialog,
        // which receives both views and the labels needed to update them.
        View.OnClickListener showWritingReminderDialogListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReminderDialog reminderOptionsDialog = new ReminderDialog();
                reminderOptionsDialog.setViews(writingOptionsView, writingTimeView, writingOptions);
                reminderOptionsDialog.setCancelable(true);
                try {
                    reminderOptionsDialog.show(activityFrame.getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException e) {
                    // thrown if the dialog can't be shown in the current activity state
                }
            }
        };
        writingOptionsView.setOnClickListener(showWritingReminderDialogListener);
        writingTimeView.setOnClickListener(showWritingReminderDialogListener);
        // A writing timespan of 0 hides the time row.
        if ( AppSettings.reminderWriteTimespan == 0 ) {
            writingTimeView.setVisibility(View.GONE);
        }
        view.findViewById(R.id.config_reminder_writing_try).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationHelper.showWriteReminder(activityFrame);
            }
        });

        //endregion



        //region NOTES TRANSFER

        //--------- TOP PART: notes filter:
        notesFilterHelper = new CategoryLayoutBuilder(activityFrame);
        // The filter dialog gets the category helper so it can handle the category choice, and the
        // summary view so it can update the label.
        notesFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionsDialog optionsDialog = new OptionsDialog();
                optionsDialog.setTitleRes(R.string.config_select_reminder_notes_filter);
                optionsDialog.setLabels(notesFilterOptions);
                optionsDialog.setValues(notesFilterOptions);
                optionsDialog.setDialogType(3);
                optionsDialog.setSummaryView(notesFilterView);
                optionsDialog.setFilter(notesFilterHelper);
                optionsDialog.setCancelable(true);
                try {
                    optionsDialog.show(activityFrame.getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException e) {
                    // thrown if the dialog can't be shown in the current activity state
                }
            }
        });

        //--------- MIDDLE PART: choose time span:
        timespanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same kind of dialog as the filter one, but without the helper, for the notes
                // time span.
                OptionsDialog optionsDialog = new OptionsDialog();
                optionsDialog.setTitleRes(R.string.config_select_reminder_timespan);
                optionsDialog.setLabels(timespanOptions);
                optionsDialog.setValues(timespanOptions);
                optionsDialog.setDialogType(4);
                optionsDialog.setSummaryView(timespanView);
                optionsDialog.setCancelable(true);
                try {
                    optionsDialog.show(activityFrame.getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException e) {
                    // thrown if the dialog can't be shown in the current activity state
                }
            }
        });

        //--------- BOTTOM PART: show simulated notification:
        view.findViewById(R.id.config_reminder_notes_try).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When AppSettings.isEmptyJar is set, the add-entry activity is started for a
                // result with request code 1 instead of showing the notes notification.
                if (AppSettings.isEmptyJar) {
                    Intent awe = new Intent(activityFrame, ActivityAddAwe.class);
                    ReminderConfigFragment.this.startActivityForResult(awe, 1);
                } else {
                    NotificationHelper.showNotesReminder(activityFrame);
                }
            }
        });

        //endregion



        //region DELETE

        view.findViewById(R.id.config_reminder_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int toastText;

                // clearAppData reports success as a boolean; only on success are two integer
                // settings reset to 0, and the toast shows which case happened.
                if (!StorageFiles.clearAppData(activityFrame)) {
                    toastText = R.string.config_msg_deleted_ko;
                } else {
                    AppSettings.setIntSetting(activityFrame, 4, 0);
                    AppSettings.setIntSetting(activityFrame, 2, 0);
                    toastText = R.string.config_msg_deleted_ok;
                }

                Toast.makeText(activityFrame, toastText, Toast.LENGTH_SHORT).show();
            }
        });

        //endregion



        return view;
    }

}
