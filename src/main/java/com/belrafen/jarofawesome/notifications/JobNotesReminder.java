/*
 * Runs a repeating background job, and each run posts a note reminder through
 * NotificationHelper.showNotesReminder. scheduleNotesReminder turns the reminderNotesTimespan
 * option into a repeat interval, enqueues unique periodic work named "JobNotesReminder" and stores
 * the request id in setting 51. isNotesReminderScheduled and cancelNotesReminder work from the id
 * in AppSettings.reminderNoteWorkId, either asking WorkManager for its state or cancelling it.
 */
package com.belrafen.jarofawesome.notifications;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrafen.jarofawesome.utils.AppSettings;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class JobNotesReminder extends Worker {

    public JobNotesReminder(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void scheduleNotesReminder(Context context) {
        // A value of 0 or below means the reminder is off; nothing is enqueued and existing work
        // is left as it is.
        if(AppSettings.reminderNotesTimespan > 0) {
            //repeat interval, depending on the chosen option
            long timespan;

            // Option 1 gives 3 h 30 min (12,600,000 ms), 2 gives 11 h 30 min (41,400,000 ms) and 4
            // gives 2 days 12 h (216,000,000 ms). Any other positive value, such as 3, falls to
            // the default of 23 h 30 min (84,600,000 ms).
            switch (AppSettings.reminderNotesTimespan) {
                case 1:
                    timespan = TimeUnit.HOURS.toMillis(3);
                    timespan += TimeUnit.MINUTES.toMillis(30);
                    break;
                case 2:
                    timespan = TimeUnit.HOURS.toMillis(11);
                    timespan += TimeUnit.MINUTES.toMillis(30);
                    break;
                case 4:
                    timespan = TimeUnit.DAYS.toMillis(2);
                    timespan += TimeUnit.HOURS.toMillis(12);
                    break;
                default:
                    timespan = TimeUnit.HOURS.toMillis(23);
                    timespan += TimeUnit.MINUTES.toMillis(30);
                    break;
            }

            //set this job to continuously repeat
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(JobNotesReminder.class, timespan, TimeUnit.MILLISECONDS)
                    .build();
            // Enqueued under a unique name, so a new request replaces the pending one instead of
            // stacking next to it.
            WorkManager.getInstance().enqueueUniquePeriodicWork("JobNotesReminder", ExistingPeriodicWorkPolicy.REPLACE, request);
            // The REPLACE policy cancels the previous request, so the old stored id is overwritten
            // with the new one.
            AppSettings.setStringSetting(context, 51, request.getId().toString());
        }
    }

    public static boolean isNotesReminderScheduled() {
        boolean scheduled;
        scheduled = !AppSettings.reminderNoteWorkId.isEmpty();
        if(scheduled) {
            UUID workId = UUID.fromString(AppSettings.reminderNoteWorkId);
            try {
                // get() blocks the calling thread until WorkManager answers.
                WorkInfo info = WorkManager.getInstance().getWorkInfoById(workId).get();
                // Enqueued, running and blocked work counts as scheduled; succeeded, failed and
                // cancelled work does not, and neither does a failed lookup.
                scheduled = info != null && !info.getState().isFinished();
            } catch (ExecutionException | InterruptedException e) {
                scheduled = false;
            }
        }
        return scheduled;
    }

    public static void cancelNotesReminder(Context context) {
        if(!AppSettings.reminderNoteWorkId.isEmpty()) {
            WorkManager.getInstance()
                    .cancelWorkById(UUID.fromString(AppSettings.reminderNoteWorkId));
            AppSettings.setStringSetting(context, 51, "");
        }
    }

    @androidx.annotation.NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // The notification is built on a background task, so success is returned without waiting
        // for it to be posted.
        NotificationHelper.showNotesReminder(getApplicationContext()); //display the note
        return ListenableWorker.Result.success();
    }
}
