/*
 * Decides which screen the app opens on launch and opens it. While a layout is shown, LaunchTask
 * loads settings off the UI thread if they are not loaded yet, runs premium verification and
 * first-install setup. Back on the UI thread it applies the night mode and asks
 * resolveLaunchIntent where to go. That method sends everything to the lock screen while the app
 * lock is active; otherwise it maps a launch extra to a target id, which prepareIntent turns into
 * an activity. An "Exit" extra yields null, which closes the task's activities instead.
 */
package com.belrafen.jarofawesome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.belrafen.jarofawesome.utils.AppSettings;

import java.lang.ref.WeakReference;

public class ActivityLauncher extends AppCompatActivity {


    /**
     * Extras are checked in a fixed order, so an intent with several takes the first match:
     * WidgetAddMemory 6, RandomMemory 2, Timeline 4, Calendar 5, then Exit. No match gives the
     * home page. A null intent skips the lock check.
     */
    public static Intent resolveLaunchIntent(Activity activity, Intent intent){
        Intent result = new Intent();

        if (intent == null) {
            prepareIntent(activity, result, AppSettings.homePage);
        } else {
            if (AppSettings.appLockActive){
                // The incoming intent is kept in the static ActivityLockApp.pendingIntent, not
                // passed as an extra.
                result.setClass(activity, ActivityLockApp.class);
                result.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                result.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Set original intent to Lock Activity
                ActivityLockApp.pendingIntent = intent;
            } else{
                if (intent.hasExtra("WidgetAddMemory")) {
                    prepareIntent(activity, result, 6);
                } else if (intent.hasExtra("RandomMemory")) {
                    prepareIntent(activity, result, 2);
                } else if (intent.hasExtra("Timeline")) {
                    prepareIntent(activity, result, 4);
                } else if (intent.hasExtra("Calendar")) {
                    prepareIntent(activity, result, 5);
                } else if (intent.hasExtra("Exit")) {
                    result = null;
                } else{
                    prepareIntent(activity, result, AppSettings.homePage);
                }
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        new LaunchTask(this).execute();
    }

    private static class LaunchTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityLauncher> launcherRef;

        /**
         * Set in the background only when settings were loaded there, so the theme is applied
         * once, in onPostExecute on the UI thread.
         */
        private boolean initRequired = false;

        @Override
        protected Void doInBackground(Void... params) {
            Activity activity = launcherRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            // Initialize Settings
            if (AppSettings.installationDate == null) {
                initRequired = true;
                AppSettings.loadSettings(activity);
            }

            if (AppSettings.needsPremiumVerification){
                ActivityPremium.activatePremium(activity);
            }

            if (AppSettings.isFirstInstall){
                NotesDatabase.getInstance(activity).reloadMosaics(activity, false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            Activity launcher = launcherRef.get();
            if (launcher == null || launcher.isFinishing()) {
                return;
            }
            if (initRequired){
                AppCompatDelegate.setDefaultNightMode(AppSettings.colorScheme);
                AppSettings.updateDarkTheme(launcher);
            }

            Intent result = resolveLaunchIntent(launcher, launcher.getIntent());
            if (result != null){
                launcher.startActivity(result);
                launcher.finish();
            }else{
                // A null result, from the "Exit" extra, closes this activity and those below it in
                // the same task.
                launcher.finishAffinity();
            }
        }

        LaunchTask(ActivityLauncher context) {
            launcherRef = new WeakReference<>(context);
        }
    }

    /**
     * Ids 2 and 3 both open ActivityRandomAwe and differ only in storing 0 or 1 under int setting
     * 5. Id 4 opens ActivityAweList, 5 ActivityCalendar, and 6 ActivityAddAwe with the
     * WidgetAddMemory flag. Any other id opens ActivityJar with the id passed as jar_tab_imgs. The
     * given intent is filled and returned.
     */
    public static Intent prepareIntent(Context context, Intent intent, int targetId){
        if (targetId == 3) {
            intent.setClass(context, ActivityRandomAwe.class);
            AppSettings.setIntSetting(context, 5, 1);
        }else if(targetId == 2) {
            intent.setClass(context, ActivityRandomAwe.class);
            AppSettings.setIntSetting(context, 5, 0);
        }else if(targetId == 4){
            intent.setClass(context, ActivityAweList.class);
        }else if(targetId == 6){
            intent.setClass(context, ActivityAddAwe.class);
            intent.putExtra("WidgetAddMemory",true);
        }else if (targetId == 5){
            intent.setClass(context, ActivityCalendar.class);
        }else{
            intent.setClass(context, ActivityJar.class);
            intent.putExtra("jar_tab_imgs", targetId);
        }
        // Both flags go on every target, so an already open screen comes forward without
        // animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    /**
     * Starts the screen for targetId directly, through the same mapping as a launch.
     */
    public static void startTarget(Context context, int targetId){
        Intent result = new Intent();
        prepareIntent(context, result, targetId);
        context.startActivity(result);
    }
}
