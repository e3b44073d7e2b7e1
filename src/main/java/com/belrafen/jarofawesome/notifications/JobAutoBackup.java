/*
 * A WorkManager worker whose doWork does nothing but report success, plus a helper that cancels
 * the work whose id is held in AppSettings.autobackupWorkId and then clears setting 53.
 */
package com.belrafen.jarofawesome.notifications;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrafen.jarofawesome.utils.AppSettings;

import java.util.UUID;

public class JobAutoBackup extends Worker {

    public JobAutoBackup(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void cancelAutoBackup(Context context) {
        String workTag = String.valueOf(AppSettings.autobackupWorkId);
        if(!workTag.isEmpty()) {
            WorkManager.getInstance(context)
                    .cancelWorkById(UUID.fromString(workTag));
            // Cleared only when an id was present, and only after the cancel has been requested.
            AppSettings.setStringSetting(context, 53, "");
        }
    }

    @androidx.annotation.NonNull
    @Override
    public ListenableWorker.Result doWork() {
        return ListenableWorker.Result.success();
    }
}
