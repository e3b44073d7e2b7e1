/*
 * Schedules a single delayed job that posts the write reminder through
 * NotificationHelper.showWriteReminder. The delay is reminderWriteTimespan days, with option 4
 * meaning seven days. When writeReminderTime is set, the delay is moved to that clock time on the
 * target day. The request is enqueued as unique work named "JobWriteReminder" and its id is stored
 * in setting 50, while the check and cancel methods use AppSettings.reminderWriteWorkId. doWork
 * does not schedule a next run, so a further reminder needs a fresh call to scheduleWriteReminder
 * or resetWriteReminder.
 */
package com.belrafen.jarofawesome.notifications;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrafen.jarofawesome.utils.AppSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class JobWriteReminder extends Worker {

    public JobWriteReminder(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void scheduleWriteReminder(Context context) {
        if(AppSettings.reminderWriteTimespan > 0) { //is enabled
            long timespan;
            // Any option other than 4 is taken as a number of days, so option 2 gives 172,800,000
            // ms.
            if(AppSettings.reminderWriteTimespan != 4)
                timespan = TimeUnit.DAYS.toMillis(AppSettings.reminderWriteTimespan);
            else
                timespan = TimeUnit.DAYS.toMillis(7);

            //run this job once, at the configured time of day if one is set
            if(!AppSettings.writeReminderTime.isEmpty()) {
                Calendar execTime = Calendar.getInstance();

                //get the next execution
                long currDate = new Date().getTime();
                // The day is fixed first by adding the whole span to now. Only the hour and minute
                // are then overwritten, so the seconds and milliseconds of now are kept.
                execTime.setTimeInMillis(currDate + timespan);
                // Expects "hour:minute" text, with the hour on a 24-hour clock because it goes
                // into HOUR_OF_DAY.
                String[] time = AppSettings.writeReminderTime.split(":");
                execTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
                execTime.set(Calendar.MINUTE, Integer.parseInt(time[1]));

                //update the timespan with the new value
                timespan = execTime.getTimeInMillis() - currDate;
            }

            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(JobWriteReminder.class);
            builder.setInitialDelay(timespan, TimeUnit.MILLISECONDS);
            OneTimeWorkRequest request = builder.build();

            // Enqueued under a unique name, so a new request replaces the pending one instead of
            // stacking next to it.
            WorkManager.getInstance().enqueueUniqueWork("JobWriteReminder", ExistingWorkPolicy.REPLACE, request);
            AppSettings.setStringSetting(context, 50, request.getId().toString());
        }
    }

    public static boolean isWriteReminderScheduled() {
        boolean scheduled;
        scheduled = !AppSettings.reminderWriteWorkId.isEmpty();
        if(scheduled) {
            UUID workId = UUID.fromString(AppSettings.reminderWriteWorkId);
            try {
                WorkInfo info = WorkManager.getInstance().getWorkInfoById(workId).get();
                // Work that is enqueued, running or blocked counts as scheduled; finished or
                // cancelled work, or a failed lookup, does not.
                scheduled = info != null && !info.getState().isFinished();
            } catch (ExecutionException | InterruptedException e) {
                scheduled = false;
            }
        }
        return scheduled;
    }

    public static void cancelWriteReminder(Context context, boolean resetSetting) {
        if(!AppSettings.reminderWriteWorkId.isEmpty()) {
            WorkManager.getInstance()
                    .cancelWorkById(UUID.fromString(AppSettings.reminderWriteWorkId));
            // resetWriteReminder passes false and then schedules, which writes a new id when the
            // reminder is on; when it is off, nothing replaces the old id in setting 50.
            if(resetSetting)
                AppSettings.setStringSetting(context, 50, "");
        }
    }

    public static void resetWriteReminder(Context context) {
        cancelWriteReminder(context, false);
        scheduleWriteReminder(context);
    }

    @androidx.annotation.NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // As with the notes job, success is reported as soon as the background task has been
        // started.
        NotificationHelper.showWriteReminder(getApplicationContext()); //display the notification
        return ListenableWorker.Result.success();
    }
}
