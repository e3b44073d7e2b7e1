/*
 * Robolectric tests drive the writing and note reminders through their dialogs, then check the
 * stored preferences, WorkManager's unique work and the JobScheduler's pending jobs. To play the
 * system's part, the tests start WorkManager's job service for each pending job and read the
 * notification it posts, along with that notification's content intent. Each test starts from
 * AppTestSupport.resetAppState, and calling it again mid-test stands for a new start of the app.
 * The static helpers are shared with SettingsTest, which reuses openFrame and writeMemoryIn.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.belrafen.jarofawesome.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

/**
 * The writing and note reminders: set on the reminder settings screen (ActivityConfigFrame with
 * ReminderConfigFragment), enqueued with WorkManager, run by the system's job scheduler, and the notification's tap.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Application context, set again before every test.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Tests later call this again, then startApp, to stand for the next start of the app.
        AppTestSupport.resetAppState();
        app = RuntimeEnvironment.getApplication();
    }

    /** The reminder settings, opened from the settings screen's row. */
    static ActivityConfigFrame openFrame(int rowId) {
        // bringUp returns an Activity; the cast fails the test if the intent opened anything other
        // than the settings screen.
        ActivityConfig settings = (ActivityConfig) AppTestSupport.bringUp(
                new Intent(RuntimeEnvironment.getApplication(), ActivityConfig.class));
        // Tapping the row makes the settings screen start the frame; followStart brings up that
        // started activity, which must be an ActivityConfigFrame.
        settings.findViewById(rowId).performClick();
        return (ActivityConfigFrame) AppTestSupport.followStart(settings);
    }

    /** Writes a memory in the editor with the category's chip tapped, and its star if super. */
    static int writeMemoryIn(String title, int catId, boolean superMemory) {
        // The editor is started by class name with no extras, so it opens empty.
        Activity editor = AppTestSupport.bringUp(new Intent().setClassName(RuntimeEnvironment.getApplication(), ActivityAddAwe.class.getName()));
        ((EditText) editor.findViewById(R.id.awe_title)).setText(title);
        ((View) editor.getWindow().getDecorView().findViewWithTag("cat" + catId).getParent()).performClick();
        // The star is a toggle, so it is tapped only for super memories.
        if (superMemory) editor.findViewById(R.id.awe_super).performClick();
        // OK saves, and the editor then finishes; waiting for isFinishing makes sure the result
        // intent is set before it is read.
        editor.findViewById(R.id.button_ok).performClick();
        AppTestSupport.pumpUntil(editor::isFinishing);
        // The saved memory's id comes back in the "aweId" extra, or -1 if the editor returned
        // none.
        return shadowOf(editor).getResultIntent().getIntExtra("aweId", -1);
    }

    /**
     * Lists every WorkInfo under the unique work name by blocking on the future; it is empty when
     * nothing was ever enqueued under that name.
     */
    static List<WorkInfo> work(String uniqueName) {
        try {
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(uniqueName).get();
        } catch (Exception e) {
            // Any failure of the future becomes an AssertionError, so callers need no checked
            // exceptions and the test fails at once.
            throw new AssertionError(e);
        }
    }

    /** The system's job scheduler starts WorkManager's job service for each pending job, as when its time comes. */
    static void runScheduledJobs() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // One service instance is created and reused for every pending job.
        SystemJobService service = Robolectric.buildService(SystemJobService.class).create().get();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Only the job id and the job's extras are real; the other arguments are left empty or
            // false, and the service finds the work from the extras.
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
        }
    }

    static Notification posted(String tag, int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting may happen on a background thread, so this pumps until a notification with this
        // tag and id exists, then returns it.
        AppTestSupport.pumpUntil(() -> shadowOf(manager).getNotification(tag, id) != null);
        return shadowOf(manager).getNotification(tag, id);
    }

    @Test
    public void writingReminderIsSavedScheduledAndItsNotificationOpensTheEditor() throws Exception {
        // The app is started first so its settings are loaded before the settings screen opens.
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        ActivityConfigFrame frame = openFrame(R.id.config_reminders);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // "Try" posts the reminder at once
        frame.findViewById(R.id.config_reminder_writing_try).performClick();
        // The "Try" notification uses tag "JarofAwesome" and id 900, the same pair the scheduled
        // job posts.
        assertEquals(app.getString(R.string.notif_title), shadowOf(posted("JarofAwesome", 900)).getContentTitle());
        // Cleared so that the later wait on tag and id 900 can only be met by the job's own
        // notification.
        manager.cancelAll();

        frame.findViewById(R.id.config_reminder_writing_options).performClick();
        // The options dialog is found by its fragment tag on the frame.
        Dialog dialog = AppTestSupport.shownDialog(frame, "DialogOptions");
        ((RadioGroup) dialog.findViewById(R.id.reminder_freq_options)).getChildAt(1).performClick();
        // Ticking "exact" makes hours and minutes required before the positive button accepts.
        dialog.findViewById(R.id.reminder_exact).performClick();
        // An exact time with no hour or minute typed: the button does nothing
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        assertTrue(dialog.isShowing());
        // The dialog was refused, so the previous value 2 is still in place and child 1 was not
        // saved.
        assertEquals(2, AppSettings.reminderWriteTimespan);
        ((EditText) dialog.findViewById(R.id.hours)).setText("20");
        ((EditText) dialog.findViewById(R.id.mins)).setText("30");
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();

        assertEquals(app.getString(R.string.hyphen, app.getString(R.string.conf_reminder_every_day)),
                ((TextView) frame.findViewById(R.id.config_reminder_writing_options)).getText().toString());
        // Radio child 1 is stored as timespan 1, shown as "every day".
        assertEquals(1, androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("reminderWriteTimespan", -1));
        // The exact time is stored as an "HH:mm" string built from the two fields.
        assertEquals("20:30", androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("writeReminderTime", ""));
        List<WorkInfo> scheduled = work("JobWriteReminder");
        // Exactly one work item under the unique name means the schedule replaced rather than
        // added.
        assertEquals(1, scheduled.size());
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.get(0).getState());
        // AppSettings keeps the work's UUID as a string, so both sides are compared as strings.
        assertEquals(AppSettings.reminderWriteWorkId, scheduled.get(0).getId().toString());
        // Due tomorrow at 20:30
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Calendar due = Calendar.getInstance();
        // The due time is rebuilt as now plus the job's minimum latency, which is the delay the
        // work was enqueued with.
        due.setTimeInMillis(System.currentTimeMillis() + scheduler.getAllPendingJobs().get(0).getMinLatencyMillis());
        assertEquals(20, due.get(Calendar.HOUR_OF_DAY));
        // Both 20:29 and 20:30 are accepted, which leaves a minute of slack for how the delay was
        // rounded.
        assertTrue(due.get(Calendar.MINUTE) >= 29 && due.get(Calendar.MINUTE) <= 30);

        // Running the job posts the reminder; being one-time work, it then moves to SUCCEEDED.
        runScheduledJobs();
        Notification reminder = posted("JarofAwesome", 900);
        AppTestSupport.pumpUntil(() -> work("JobWriteReminder").get(0).getState() == WorkInfo.State.SUCCEEDED);
        // The PendingIntent's saved intent is what a tap would launch.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertTrue(AppTestSupport.bringUp(tap) instanceof ActivityAddAwe);

        // The next start of the app schedules the next reminder
        AppTestSupport.resetAppState();
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // anyMatch is used because the succeeded item may still be listed beside the new enqueued
        // one.
        assertTrue(work("JobWriteReminder").stream().anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED));
    }

    @Test
    public void noteReminderPostsAMemoryOfTheChosenCategoryAndItsTapOpensIt() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // Only this memory is in category 2, so a filter on category 2 can only pick it.
        int picnic = writeMemoryIn("Picnic with grandma", 2, false);
        writeMemoryIn("Finished the report", 3, false);
        // A memory with no category is written, so that the filter has something to exclude.
        AppTestSupport.writeMemory("Sunny walk", "Around the lake", "walk");
        // Reset so that the settings screen reads the memories as on a fresh start.
        AppTestSupport.resetAppState();
        ActivityConfigFrame frame = openFrame(R.id.config_reminders);

        frame.findViewById(R.id.config_reminder_notes_filter).performClick();
        // Option 3 of the notes filter is the one that opens the category dialog.
        SettingsTest.chooseOption(frame, 3);
        // Filter with no category chosen: nothing is saved
        AppTestSupport.shownDialog(frame, "DialogFilters").findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        // The dialog was accepted with no chip ticked, so the filter stays at its default of 0.
        assertEquals(0, AppSettings.reminderNotesFilter);
        frame.findViewById(R.id.config_reminder_notes_filter).performClick();
        SettingsTest.chooseOption(frame, 3);
        Dialog filters = AppTestSupport.shownDialog(frame, "DialogFilters");
        ((View) filters.findViewById(R.id.filter_cats_container).findViewWithTag("cat2").getParent()).performClick();
        filters.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        String category = com.belrafen.jarofawesome.utils.CategoryRegistry.getCategoryName(2);
        // The label ends with ": " and the chosen category's name.
        assertTrue(((TextView) frame.findViewById(R.id.config_reminder_notes_filter)).getText().toString().endsWith(": " + category));
        assertEquals(3, androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("reminderNotesFilter", -1));
        // Category ids are stored as one string; one chosen id gives "2".
        assertEquals("2", androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("reminderNotesFilterCatIds", ""));

        frame.findViewById(R.id.config_reminder_notes_timespan).performClick();
        SettingsTest.chooseOption(frame, 1);
        // Choosing a timespan is what enqueues the notes work checked next.
        assertEquals(1, androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("reminderNotesTimespan", -1));
        List<WorkInfo> scheduled = work("JobNotesReminder");
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.get(0).getState());
        // Kept so the end of the test can prove the next start did not replace it.
        String workId = scheduled.get(0).getId().toString();
        assertEquals(AppSettings.reminderNoteWorkId, workId);

        runScheduledJobs();
        // Note reminders use tag "AwesomeNote" and id 902, separate from the writing reminder.
        Notification reminder = posted("AwesomeNote", 902);
        assertEquals("Picnic with grandma", shadowOf(reminder).getContentTitle().toString());
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        ActivityRandomAwe viewer = (ActivityRandomAwe) AppTestSupport.bringUp(tap);
        // The viewer loads its notes asynchronously, so this waits for the adapter to fill.
        AppTestSupport.pumpUntil(() -> viewer.noteAdapter != null && viewer.noteAdapter.getItemCount() > 0);
        assertEquals(picnic, viewer.noteAdapter.getFirstAweId());

        // "Try" posts one at once
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared so that the wait below is met only by the Try notification.
        manager.cancelAll();
        frame.findViewById(R.id.config_reminder_notes_try).performClick();
        assertEquals("Picnic with grandma", shadowOf(posted("AwesomeNote", 902)).getContentTitle().toString());

        // The next start of the app keeps the periodic work as it is
        AppTestSupport.resetAppState();
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // Unlike the writing reminder, which is re-enqueued on the next start, the notes work
        // keeps both its id and its ENQUEUED state.
        assertEquals(workId, AppSettings.reminderNoteWorkId);
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfoById(java.util.UUID.fromString(workId)).get().getState());
    }

    @Test
    public void writingAMemoryRestartsTheWritingReminderAndOffCancelsIt() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // The id the start of the app enqueued, to compare with after a memory is written.
        String first = AppSettings.reminderWriteWorkId;
        AppTestSupport.writeMemory("Beach day", "Swam at dawn", "sea");
        // Every two days since the last memory, by default
        assertFalse(first.equals(AppSettings.reminderWriteWorkId));
        List<WorkInfo> scheduled = work("JobWriteReminder");
        assertEquals(1, scheduled.size());
        assertEquals(AppSettings.reminderWriteWorkId, scheduled.get(0).getId().toString());
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.get(0).getState());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Minutes of delay checked to within one: 2 days gives 2 × 24 × 60 = 2880, for example
        // 172,800,000 ms / 60,000 = 2880.
        assertEquals(2 * 24 * 60, scheduler.getAllPendingJobs().get(0).getMinLatencyMillis() / 60_000, 1);

        ActivityConfigFrame frame = openFrame(R.id.config_reminders);
        frame.findViewById(R.id.config_reminder_writing_options).performClick();
        Dialog dialog = AppTestSupport.shownDialog(frame, "DialogOptions");
        ((RadioGroup) dialog.findViewById(R.id.reminder_freq_options)).getChildAt(0).performClick();
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        // With the reminder off, the time row is hidden.
        assertEquals(View.GONE, frame.findViewById(R.id.config_reminder_writing_time).getVisibility());
        // The stored work id is emptied, not left pointing at cancelled work.
        assertEquals("", AppSettings.reminderWriteWorkId);
        assertTrue(work("JobWriteReminder").stream().allMatch(w -> w.getState() == WorkInfo.State.CANCELLED));
    }

    @Test
    public void aNoteFilterThatMatchesNothingStillPostsAMemory() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        AppTestSupport.writeMemory("Sunny walk", "Around the lake", "walk");
        // Settings are written straight through AppSettings by index, without the dialog; Try must
        // still post the one stored memory.
        AppSettings.setIntSetting(app, 3, 3);
        AppSettings.setStringSetting(app, 3, "4");
        ActivityConfigFrame frame = openFrame(R.id.config_reminders);
        frame.findViewById(R.id.config_reminder_notes_try).performClick();
        assertEquals("Sunny walk", shadowOf(posted("AwesomeNote", 902)).getContentTitle().toString());
    }
}
