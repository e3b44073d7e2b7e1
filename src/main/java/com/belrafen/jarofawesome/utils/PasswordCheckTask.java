/*
 * Checks or stores a password on a background thread while a progress dialog shows, then reports
 * the result to one target. Callers first call configure and one of the set...Target methods, then
 * execute the task with the password as the first argument. The screens and the checkbox are held
 * by weak references. onPostExecute tries the targets in a fixed order: lock screen, add screen,
 * checkbox, then list. Without a target, the background step returns false and only the dialog is
 * dismissed.
 */
package com.belrafen.jarofawesome.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.Toast;

import com.belrafen.jarofawesome.ActivityAddAwe;
import com.belrafen.jarofawesome.ActivityAweList;
import com.belrafen.jarofawesome.ActivityLockApp;
import com.belrafen.jarofawesome.R;

import java.lang.ref.WeakReference;

public class PasswordCheckTask extends AsyncTask<String, Void, Boolean> {

    // Task data
    private WeakReference<Context> contextRef;
    private String message;
    private ProgressDialog progressDialog;

    /**
     * Set by every target setter. When it is false, neither the background step nor the result
     * step does anything besides the dialog.
     */
    private boolean hasTarget = false;

    // Target
    private WeakReference<ActivityAddAwe> addAweRef = null;
    private WeakReference<ActivityAweList> aweListRef = null;
    private WeakReference<ActivityLockApp> lockAppRef;
    private WeakReference<CheckBox> checkBoxRef = null;

    // Target settings
    private boolean replaceExisting;
    /**
     * Passed to PasswordHelper when storing or checking. With the locked checkbox target, it also
     * triggers a settings write on success.
     */
    private boolean lockOnSuccess = false;

    public void configure(Context context, String message) {
        this.contextRef = new WeakReference<>(context);
        this.message = message;
    }

    public void setCheckBoxTarget(CheckBox checkBox, boolean replaceExisting) {
        hasTarget = true;
        this.checkBoxRef = new WeakReference<>(checkBox);
        this.replaceExisting = replaceExisting;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // configure must have been called before execute, since the context comes from contextRef.
        progressDialog = new ProgressDialog(contextRef.get());
        SpannableString text = new SpannableString(message);
        // AbsoluteSizeSpan across the whole message sets its text size in pixels from AppSettings.
        text.setSpan(new AbsoluteSizeSpan(AppSettings.textSp16Px),0,text.length(),0);

        progressDialog.setMessage(text);
        progressDialog.show();
    }

    public void setAddAweTarget(ActivityAddAwe addAwe, boolean replaceExisting) {
        hasTarget = true;
        addAweRef = new WeakReference<>(addAwe);
        this.replaceExisting = replaceExisting;
    }

    public void setAweListTarget(ActivityAweList aweList, boolean replaceExisting) {
            this.hasTarget = true;
        aweListRef = new WeakReference<>(aweList);
        this.replaceExisting = replaceExisting;
    }

    // Lock app target
    public void setLockAppTarget(ActivityLockApp activityLockApp) {
        // This setter never touches replaceExisting, so a lock screen target verifies the password
        // unless an earlier setter set that flag.
        this.hasTarget = true;
        lockOnSuccess = true;
        this.lockAppRef = new WeakReference<>(activityLockApp);
    }

    // Checkbox target with lock option
    public void setCheckBoxTargetLocked(CheckBox checkBox, boolean replaceExisting) {
        this.hasTarget = true;
        this.checkBoxRef = new WeakReference<>(checkBox);
        this.replaceExisting = replaceExisting;
        lockOnSuccess = true;
    }

    @Override
    protected Boolean doInBackground(String... passwords) {

        boolean pwdOK = false; // wrong password

        if (hasTarget) {

            // When replacing, the new password is stored without any check, and the result is
            // always true.
            if (replaceExisting) { // changing password
                PasswordHelper.storePassword(
                        contextRef.get(), passwords[0], lockOnSuccess);
                pwdOK = true;
            } else { // verify password
                pwdOK = PasswordHelper.verifyPassword(contextRef.get(),
                        passwords[0], lockOnSuccess);
            }

        }

        return pwdOK;
    }

    @Override
    protected void onPostExecute(Boolean pwdOK) {
        progressDialog.dismiss();

        if (hasTarget) {
            // A lock screen target gets the raw result whether it matched or not, and the refresh
            // flags and the error toast are skipped.
            if (lockAppRef != null) {
                lockAppRef.get().onUnlockResult(pwdOK);

            } else if (pwdOK) { // password matches

                // Refresh all views
                AppSettings.listNeedsRefresh = true;
                // These flags tell the other screens to reload, since a correct password changes
                // which entries are shown.
                AppSettings.calendarNeedsRefresh = true;
                AppSettings.jarNeedsRefresh = true;
                AppSettings.filesNeedRefresh = true;
                AppSettings.statsNeedsRefresh = true;

                // If several targets were set, only the first one in this chain is notified.
                if (addAweRef != null) { // directly on ActivityAddAwe
                    addAweRef.get().setPrivateSelected();
                } else if (checkBoxRef != null) { // directly on Settings
                    // Only the locked checkbox variant writes this setting. It happens before the
                    // box is ticked.
                    if(lockOnSuccess) {
                        AppSettings.setBooleanSetting(contextRef.get(),
                                70,true);
                    }

                    checkBoxRef.get().setChecked(true);
                } else if (aweListRef != null) { // directly on an awe list
                    aweListRef.get().refreshList();
                }

            } else { // password doesn't match
                // Shown centred on the screen, and only for a failed check on a target that is not
                // the lock screen.
                Toast toast = Toast.makeText(contextRef.get(),
                        R.string.error_pwd_wrong, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }
    }
}
