/*
 * Runs the backup screen: cloud backups through a DriveBackupManager, plus file-based export and
 * import of the same data and a CSV export. Buttons and dialogs start small AsyncTasks that hold
 * the activity through a WeakReference, do file or network work off the main thread, then update
 * views and flags on it. When the activity is still alive, each task started with showProgress
 * ends by calling registerScreenOffReceiver, which dismisses the shared static progress dialog and
 * unlocks the orientation that showProgress locked. File import takes two steps: ExportTask in
 * mode 2 reads the backup's meta line and asks for confirmation, then ImportTask copies the data
 * in and restarts the app. Static fields hold the last known local and remote backup time and
 * version, so separate tasks can compare them.
 */
package com.belrafen.jarofawesome;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.BitmapUtils;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.DriveBackupManager;
import com.belrafen.jarofawesome.utils.FileCipher;
import com.belrafen.jarofawesome.utils.StorageFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the ConfirmDialog, OptionsDialog and PremiumDialog listener interfaces, so those
 * dialogs report back through onDialogConfirmed and onOptionsSelected in this class.
 */
public class ActivityBackupAndRestore2 extends ActivityTabManager
        implements ConfirmDialog.ConfirmDialogListener, OptionsDialog.OptionsListener, PremiumDialog.PremiumDialogListener {

    /**
     * Per-instance manager for the Drive account and requests. The tasks reach it as
     * restore.backupManager and read lastResponseCode from it after each call. Its account is
     * copied to the static side with copyAccountFrom before the activity leaves, and the field is
     * nulled in onDestroy.
     */
    private DriveBackupManager backupManager;

    /**
     * Time of the backup shown in the summary. It is taken from the latest Drive file name, or
     * from the local time after an upload.
     */
    static long backupTime;
    /**
     * Last-modified time of the local database, refreshed in onResume. ExportTask writes it into
     * the meta line and compares a picked file against it.
     */
    static long localBackupTime;
    /**
     * Version of the remote backup. The restore button shows its warning only while this is above
     * zero.
     */
    static int backupVersion;
    /**
     * Version of the local database, refreshed in onResume from DriveBackupManager.dbVersion.
     */
    static int localBackupVersion;

    View backupContainer;
    TextView statusText;
    TextView summaryText;
    View warningCreate;
    View warningRestore;
    View autoBackupRow;
    CheckBox autoBackupCheckbox;
    View wifiRow;
    CheckBox wifiCheckbox;
    View freqRow;
    TextView freqText;
    ImageView moreButton;
    View offlineView;

    /**
     * Reference to this activity for the anonymous listeners, where this would mean the listener
     * itself.
     */
    ActivityBackupAndRestore2 self = this;
    /**
     * True when the remote backup has a higher version or a later time than the local data. It
     * makes the create button ask before overwriting.
     */
    boolean hasNewerBackup = false;
    /**
     * True when the remote backup is behind the local data, or when there is no remote backup at
     * all. It makes the restore button ask before replacing.
     */
    boolean hasOlderBackup = false;
    int pendingPermissionAction = -1; // 0=export, 2=import

    /**
     * Single URI from the document picker. In mode 2 it is the source file; in modes 0 and 1 it is
     * the destination.
     */
    private Uri pendingUri;
    /**
     * Mode handed to ExportTask: 0 writes a backup file, 1 writes CSV, 2 checks a picked backup
     * before import.
     */
    private int pendingMode;
    /**
     * String resource shown in the progress dialog when startImport runs.
     */
    private int pendingAction;
    /**
     * Picked files keyed by part index 0 to 2. It is filled only from a multi-select and kept only
     * when all three parts are present.
     */
    private HashMap<Integer, Uri> uriMap = null;
    /**
     * Static, so a task finishing later can still dismiss it through the field. onBackPressed
     * ignores Back while it is non-null.
     */
    static ProgressDialog progressDialog;

    TextView manualPathText;
    /**
     * Set by ManualPathTask once the path is shown, so onResume does not run the task again.
     */
    boolean pathLoaded = false;
    /**
     * Set when the reindex button has to ask for a permission, so that the grant resumes the
     * reindex rather than an import or export.
     */
    boolean permissionRetry = false;

    //-------------------------------- Overrides -------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_backup_restore);
        setupTabs(R.id.activity_about);
        // The manager must exist before onResume calls refreshDbInfo on it. bindViews must run
        // before onResume reads backupContainer.
        backupManager = new DriveBackupManager(this);
        bindViews();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress dialog still showing and releases the orientation lock before the
        // window goes away.
        registerScreenOffReceiver();
        // Copies this screen's account into the static side of DriveBackupManager before the
        // instance is dropped.
        DriveBackupManager.copyAccountFrom(backupManager);
        backupManager = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for codes 9001 and 9002 go to backupManager. A successful 9001 starts its
        // sign-in, and 9002 hands it the result code and data.
        if (requestCode == 9001) {
            if (resultCode == Activity.RESULT_OK) {
                backupManager.startSignIn();
            }
        } else if (requestCode == 9002) {
            backupManager.onSignInResult(resultCode, data);
        } else if (requestCode == 30) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean errorFlag = false;
                // A multi-select arrives as ClipData. A single pick or a created document arrives
                // only through getData.
                ClipData clipData = data.getClipData();//-clip data first
                if (clipData != null) {
                    uriMap = new HashMap<>();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        if (uri != null) {
                            String path = uri.getPath();
                            if (path == null) continue;
                            // Each picked file is sorted by how its path ends, so JarAwesome0.bkp
                            // lands at key 0 and JarAwesome2.bkp at key 2. A later file with the
                            // same ending replaces an earlier one. Paths with none of the three
                            // endings are dropped.
                            if (path.endsWith("0.bkp")) uriMap.put(0, uri);
                            else if (path.endsWith("1.bkp")) uriMap.put(1, uri);
                            else if (path.endsWith("2.bkp")) uriMap.put(2, uri);
                        }
                    }
                    // Exactly three keys are needed. For example, picking only the 0 and 1 parts
                    // leaves two keys, which clears the map and shows the error toast.
                    if (uriMap.keySet().size() != 3) {
                        uriMap = null;
                        errorFlag = true;
                    }
                } else {
                    pendingUri = data.getData();
                    if (pendingUri == null) errorFlag = true;
                }

                if (errorFlag) {
                    Toast toast = Toast.makeText(self, "SAF error", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Runs ExportTask with the stored mode. For an export, the chosen destination
                    // is written; for an import, the picked file is checked first.
                    startImport();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while a progress dialog is up, so a running task can finish and
        // dismiss it.
        if (progressDialog == null) {
            super.onBackPressed();
            DriveBackupManager.copyAccountFrom(backupManager);
            finish();
        }
    }

    @Override
    public void setupTabs(int tabId) {
        setCurrentTab(tabId);
        // Marks this screen's tab as active.
        findViewById(R.id.activity_about).setActivated(true);
        findViewById(R.id.button_jar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // An activated button is the current tab, so tapping it does nothing.
                if (!button.isActivated()) {
                    Intent intent = new Intent(self, ActivityJar.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    // Each tab change copies the account to the static side before finish, as
                    // onDestroy does.
                    DriveBackupManager.copyAccountFrom(backupManager);
                    finish();
                }
            }
        });
        findViewById(R.id.button_random).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The random, list and stats tabs also stay inert while the jar is empty.
                if (!button.isActivated() && !AppSettings.isEmptyJar) {
                    Intent intent = new Intent(self, ActivityRandomAwe.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    DriveBackupManager.copyAccountFrom(backupManager);
                    finish();
                }
            }
        });
        findViewById(R.id.button_listing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                if (!button.isActivated() && !AppSettings.isEmptyJar) {
                    Intent intent = new Intent(self, ActivityAweList.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    DriveBackupManager.copyAccountFrom(backupManager);
                    finish();
                }
            }
        });
        findViewById(R.id.button_stats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                if (!button.isActivated() && !AppSettings.isEmptyJar) {
                    Intent intent = new Intent(self, ActivityCalendar.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    DriveBackupManager.copyAccountFrom(backupManager);
                    finish();
                }
            }
        });
        aboutButton = findViewById(R.id.button_about);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                Intent intent = new Intent(self, ActivityAboutMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                DriveBackupManager.copyAccountFrom(backupManager);
                finish();
            }
        });

        // For an empty jar, the three side tab views are looked up and then hidden.
        if (AppSettings.isEmptyJar(this)) {
            randomTab = findViewById(R.id.activity_random);
            listingTab = findViewById(R.id.activity_listing);
            statsTab = findViewById(R.id.activity_stats);

            hideSideTabs();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 21 is the read-permission request; any other code is checked against the write
        // permission. The state comes from AppSettings rather than from grantResults.
        boolean granted = (requestCode == 21) ?
                AppSettings.hasReadStoragePermission(self) : AppSettings.hasWriteStoragePermission(self);

        if (granted) {
            // A pending reindex takes priority over a pending import or export.
            if (permissionRetry) {
                permissionRetry = false;
                showProgress(getString(R.string.processing));
                new ReindexTask(self).execute();
            } else if (pendingPermissionAction == 2) { // import
                startBackupPicker(R.string.backup_import, 2);
            } else if (pendingPermissionAction == 0) { // export
                showExportOptions();
            }
            // The action is cleared only on a grant. After a denial both flags stay set, so a
            // later grant in this activity still resumes them.
            pendingPermissionAction = -1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes first, so the static dbVersion and dbLastModified read next are current.
        backupManager.refreshDbInfo();
        localBackupVersion = DriveBackupManager.dbVersion;
        localBackupTime = DriveBackupManager.dbLastModified;

        // The backup panel stays hidden until a list or create task reports a result.
        backupContainer.setVisibility(View.GONE);
        if (!pathLoaded) {
            new ManualPathTask(self, manualPathText).execute();
        }
        refreshOfflineState();
    }

    //----------------------------- Helper & listeners --------------------------------

    void registerScreenOffReceiver() {
        // Unlocks the orientation, then dismisses and clears the static progress dialog. Each task
        // calls this once its work is done, and onDestroy calls it too.
        unlockOrientation();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Pins the screen to its current orientation so it does not rotate while a progress dialog is
     * up. unlockOrientation releases the pin.
     */
    void lockOrientation() {
        WindowManager activityManager = (WindowManager) self.getSystemService(WINDOW_SERVICE);
        if (activityManager == null) return;

        int displayRotation = activityManager.getDefaultDisplay().getRotation();
        int orientation = self.getResources().getConfiguration().orientation;

        // Landscape is the fallback when the configuration is neither portrait nor landscape.
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // In portrait, rotation 0 or 270 keeps plain portrait and any other rotation gives
                // reverse portrait. For example, portrait at ROTATION_180 requests
                // REVERSE_PORTRAIT.
                requestedOrientation = (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_270) ?
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                // In landscape, rotation 0 or 90 keeps landscape, and 180 or 270 gives reverse
                // landscape.
                requestedOrientation = (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_90) ?
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
        }
        self.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Relaunches the app's launcher activity in a fresh task, then ends the process, so everything
     * starts again from the files just restored or imported. If there is no launch intent, nothing
     * happens.
     */
    public void restartApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            ComponentName componentName = intent.getComponent();
            Intent mainIntent = Intent.makeRestartActivityTask(componentName);
            // The restart intent must be started before exit(0), because the process ends at that
            // line.
            startActivity(mainIntent);
            Runtime.getRuntime().exit(0);
        }
    }

    public void startSync() {
        showProgress(getString(R.string.backup_syncing));
        // Only the Drive listing runs here; the panel is filled by ListBackupsTask when it
        // returns.
        new ListBackupsTask(self).execute();
    }

    /**
     * FULL_USER lets the user's rotation setting apply again. It needs API 18, so older devices
     * fall back to UNSPECIFIED.
     */
    public void unlockOrientation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    static String backupFileName(int version) {
        // Names a legacy backup part in the base dir; for example, 1 gives JarAwesome1.bkp.
        // ExportTask also writes its meta line under the name for 2.
        return "JarAwesome" + version + ".bkp";
    }

    //------------------------------- Local methods ---------------------------------

    private void bindViews() {
        // Wires every control on the screen. It runs once from onCreate, and the fields bound here
        // are later used by onResume and the tasks.
        backupContainer = findViewById(R.id.backup_container);
        statusText = findViewById(R.id.backup_status);
        summaryText = findViewById(R.id.backup_summary);
        warningCreate = findViewById(R.id.warning_create);
        warningRestore = findViewById(R.id.warning_restore);
        autoBackupRow = findViewById(R.id.backup_auto);
        autoBackupCheckbox = findViewById(R.id.backup_auto_checkbox);
        wifiRow = findViewById(R.id.backup_wifi);
        wifiCheckbox = findViewById(R.id.backup_wifi_checkbox);
        offlineView = findViewById(R.id.backup_offline);

        final View explanationView = findViewById(R.id.backup_explanation);
        final View showExplanationView = findViewById(R.id.backup_show_explanation);

        // Initial action row
        findViewById(R.id.backup_create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Network state is rechecked on each tap. When offline, the tap only shows the
                // offline view.
                refreshOfflineState();
                if (!AppSettings.networkConnected) return;
                // A newer remote backup gets an overwrite dialog first. Its positive button,
                // R.string.overwrite, leads to startCreate in onDialogConfirmed.
                if (hasNewerBackup) {
                    try { // overwrite warning
                        ConfirmDialog dialogFragment = new ConfirmDialog();
                        dialogFragment.setResources(R.string.dialog_confirm_overwrite, R.string.dialog_confirm_backup_upload, R.string.overwrite);
                        dialogFragment.setRetainInstance(true);
                        dialogFragment.show(getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                } else startCreate();
            }
        });

        findViewById(R.id.backup_restore_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshOfflineState();
                if (!AppSettings.networkConnected) return;
                // When the remote backup is behind, the replace dialog is shown only while
                // backupVersion is above zero; otherwise the tap does nothing. Without that
                // difference, the restore starts at once.
                if (hasOlderBackup) {
                    if (ActivityBackupAndRestore2.backupVersion > 0) { // restore warning
                        try {
                            // This dialog is not marked dismissed, so its replace button leads to
                            // startRestore rather than ImportTask.
                            ConfirmDialog dialogFragment = new ConfirmDialog();
                            dialogFragment.setResources(R.string.dialog_confirm_restore, R.string.dialog_confirm_backup_restore, R.string.replace);
                            dialogFragment.setRetainInstance(true);
                            dialogFragment.show(getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                } else startRestore();
            }
        });

        findViewById(R.id.backup_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshOfflineState();
                if (!AppSettings.networkConnected) return;
                // Deleting always asks first; the delete button leads to startDelete.
                try { // delete warning
                    ConfirmDialog dialogFragment = new ConfirmDialog();
                    dialogFragment.setResources(R.string.dialog_confirm_delete, R.string.dialog_delete_backup, R.string.delete);
                    dialogFragment.setIconRes(R.drawable.ic_delete);
                    dialogFragment.setRetainInstance(true);
                    dialogFragment.show(getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException ignored) {
                }
            }
        });

        // A failed auto backup sets autoBackupDeferredSnapshot, and then auto backup shows as off
        // on this screen. Only the in-memory flag changes here.
        AppSettings.autoBackupEnabled &= !AppSettings.autoBackupDeferredSnapshot;

        // Expand/collapse auto backup options
        moreButton = findViewById(R.id.backup_create_more);
        // Starts collapsed; this button shows and hides the rows below it.
        moreButton.setActivated(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                button.setActivated(!button.isActivated());
                // The wifi and frequency rows expand only while auto backup is on.
                if (button.isActivated()) {
                    moreButton.setImageResource(R.drawable.ic_less);
                    autoBackupRow.setVisibility(View.VISIBLE);
                    if (AppSettings.autoBackupEnabled) {
                        wifiRow.setVisibility(View.VISIBLE);
                        freqRow.setVisibility(View.VISIBLE);
                    }
                } else {
                    moreButton.setImageResource(R.drawable.ic_more);
                    autoBackupRow.setVisibility(View.GONE);
                    wifiRow.setVisibility(View.GONE);
                    freqRow.setVisibility(View.GONE);
                }
            }
        });

        // Read after the deferred-snapshot clearing above, so the box reflects it.
        autoBackupCheckbox.setChecked(AppSettings.autoBackupEnabled);
        autoBackupRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                if (AppSettings.autoBackupEnabled) {
                    autoBackupCheckbox.setChecked(false);
                    AppSettings.setBooleanSetting(self, 13, false);
                    // Hide wifi and freq rows
                    wifiRow.setVisibility(View.GONE);
                    freqRow.setVisibility(View.GONE);
                } else {
                    // Turning auto backup on also writes setting 15 and clears the snapshot flag,
                    // so the clearing at the top of bindViews no longer applies on the next visit.
                    autoBackupCheckbox.setChecked(true);
                    AppSettings.setBooleanSetting(self, 13, true);
                    AppSettings.setBooleanSetting(self, 15, true);
                    AppSettings.autoBackupDeferredSnapshot = false;
                    // Show wifi and freq rows
                    wifiRow.setVisibility(View.VISIBLE);
                    freqRow.setVisibility(View.VISIBLE);
                }
            }
        });

        wifiCheckbox.setChecked(AppSettings.wifiOnlyBackup);
        wifiRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Flips the setting from its current value, then reads the checkbox state back
                // from AppSettings.wifiOnlyBackup.
                AppSettings.setBooleanSetting(self, 37,
                        !AppSettings.wifiOnlyBackup);
                wifiCheckbox.setChecked(AppSettings.wifiOnlyBackup);
            }
        });

        // freqRow is bound here, after the more-button listener that uses it. That listener only
        // runs on a tap, after bindViews has finished.
        freqRow = findViewById(R.id.backup_freq);
        freqText = findViewById(R.id.backup_freq_text);
        // backupFreqOption indexes backupFreqLabels, so it must stay within the label array.
        freqText.setText(AppSettings.backupFreqLabels[AppSettings.backupFreqOption]);
        freqText.setTextColor(AppSettings.getThemeColor(this, R.attr.themeColorAccent));
        freqRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // show auto backup frequency options
                try {
                    // The labels double as the values. The dialog gets dialog type 38 and freqText
                    // as its summary view.
                    OptionsDialog optionsDialog = new OptionsDialog();
                    optionsDialog.setTitleRes(R.string.backup_freq_text);
                    optionsDialog.setIconRes(R.drawable.ic_repeat);
                    optionsDialog.setLabels(AppSettings.backupFreqLabels);
                    optionsDialog.setValues(AppSettings.backupFreqLabels);
                    optionsDialog.setDialogType(38);
                    optionsDialog.setSummaryView(freqText);
                    optionsDialog.setRetainInstance(true);
                    optionsDialog.show(getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {
                }
            }
        });

        // On the first backup the explanation is open. Later it is collapsed behind a link that
        // opens it and hides itself.
        if (AppSettings.firstBackup) {
            explanationView.setVisibility(View.VISIBLE);
            showExplanationView.setVisibility(View.GONE);
        } else {
            explanationView.setVisibility(View.GONE);
            showExplanationView.setVisibility(View.VISIBLE);
            showExplanationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    explanationView.setVisibility(View.VISIBLE);
                    showExplanationView.setVisibility(View.GONE);
                }
            });
        }

        // Manual backup path (old backup system)
        manualPathText = findViewById(R.id.manual_backup_path);

        // Reindexing needs storage access. Without it, the permission flow starts and
        // permissionRetry makes the grant resume the reindex.
        findViewById(R.id.button_reindex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                if (AppSettings.hasReadStoragePermission(self)) {
                    showProgress(getString(R.string.processing));
                    new ReindexTask(self).execute();
                } else {
                    permissionRetry = true;
                    // From API 29 the read permission is requested under code 21; before that, the
                    // write permission under code 22. When a rationale is due, a ConfirmDialog
                    // with the continue button comes first, and onDialogConfirmed then makes the
                    // request.
                    if (AppSettings.apiAtLeast29) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(self, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            try { // import permit warning
                                ConfirmDialog dialogFragment = new ConfirmDialog();
                                dialogFragment.setResources(R.string.dialog_permits_title,
                                        R.string.dialog_permits_msg, R.string.continue_);
                                dialogFragment.setRetainInstance(true);
                                dialogFragment.show(self.getSupportFragmentManager(), "DialogConfirm");
                            } catch (IllegalStateException ignored) {}
                        } else ActivityCompat.requestPermissions(self,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 21);
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(self, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            try { // import permit warning
                                ConfirmDialog dialogFragment = new ConfirmDialog();
                                dialogFragment.setResources(R.string.dialog_permits_title,
                                        R.string.dialog_permits_msg_import, R.string.continue_);
                                dialogFragment.setRetainInstance(true);
                                dialogFragment.show(self.getSupportFragmentManager(), "DialogConfirm");
                            } catch (IllegalStateException ignored) {}
                        } else ActivityCompat.requestPermissions(self,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
                    }
                }
            }
        });

        // The old-system choice exists only on API 23 to 28. Below 23, ManualPathTask shows the
        // path anyway, and from 29 the row is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final CheckBox useOldBackupSystemCheckbox = findViewById(R.id.use_old_bkp_system_checkbox);
            useOldBackupSystemCheckbox.setChecked(AppSettings.useOldBackupSystem);
            findViewById(R.id.use_old_bkp_system).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // Flips setting 65 from its current value. It then shows the path, loading it
                    // once if needed, or hides it.
                    AppSettings.setBooleanSetting(self, 65,
                            !AppSettings.useOldBackupSystem);
                    useOldBackupSystemCheckbox.setChecked(AppSettings.useOldBackupSystem);
                    if (AppSettings.useOldBackupSystem) {
                        if (!pathLoaded) new ManualPathTask(self, manualPathText).execute();
                        else manualPathText.setVisibility(View.VISIBLE);
                    } else manualPathText.setVisibility(View.GONE);
                }
            });
        } else {
            findViewById(R.id.use_old_bkp_system).setVisibility(View.GONE);
        }
    }

    /**
     * Loads the legacy backup path off the main thread and shows it in the given TextView. It
     * hides that view when the legacy system is not in use.
     */
    private static class ManualPathTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityBackupAndRestore2> restoreRef;
        private final WeakReference<TextView> viewRef;
        private String pathText;
        private boolean usePath;

        ManualPathTask(ActivityBackupAndRestore2 activity, TextView textView) {
            restoreRef = new WeakReference<>(activity);
            viewRef = new WeakReference<>(textView);
            // usePath is fixed when the task is made, on the main thread. It holds below API 23 or
            // while the old backup system is on.
            usePath = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppSettings.useOldBackupSystem;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityBackupAndRestore2 restore = restoreRef.get();
            if (usePath && (restore != null) && !restore.isFinishing()) {
                // initBaseDir fills StorageFiles.baseDir, which the string resource then formats
                // into the shown text.
                StorageFiles.initBaseDir(restore);
                pathText = restore.getString(R.string.manual_backup_path,
                        StorageFiles.baseDir);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityBackupAndRestore2 restore = restoreRef.get();
            if ((restore == null) || restore.isFinishing()) return;

            // pathLoaded is set only when the path is shown. While the view is hidden, onResume
            // runs the task again.
            if (usePath) {
                viewRef.get().setText(pathText);
                viewRef.get().setVisibility(View.VISIBLE);
                restore.pathLoaded = true;
            } else viewRef.get().setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds media names and URIs in the notes database and clears the bitmap cache, then ends
     * the progress dialog with a done toast.
     */
    static class ReindexTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityBackupAndRestore2> restoreRef;

        ReindexTask(ActivityBackupAndRestore2 activity) {
            restoreRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityBackupAndRestore2 restore = restoreRef.get();

            // The database work is skipped when the activity is already gone.
            if ((restore != null) && !restore.isFinishing()) {
                NotesDatabase db = NotesDatabase.getInstance(restore);
                db.updateMediaNames();
                db.fixMediaUris();
                BitmapUtils.clearCache();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ActivityBackupAndRestore2 restore = restoreRef.get();
            if ((restore == null) || restore.isFinishing()) return;
            restore.registerScreenOffReceiver();
            Toast.makeText(restore, R.string.toast_done, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies backup data into the app's data files from one of three sources, and returns true
     * only if every attempted copy worked. The source follows the fields set by the last pick:
     * uriMap for three separate parts, pendingUri for a single backup file, and neither for the
     * legacy files in StorageFiles.baseDir.
     */
    static class ImportTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<ActivityBackupAndRestore2> restoreRef;

        ImportTask(ActivityBackupAndRestore2 backupRestore) {
            restoreRef = new WeakReference<>(backupRestore);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ActivityBackupAndRestore2 restore = restoreRef.get();
            File srcFile;
            File destFile;
            boolean status = true;
            if (restore.uriMap != null) { /* Import multiple bkp files from uriMap */
                // Each part is streamed into the temp dir as encrypted<i>.bkp and decrypted next
                // to it under its data file name. Only then is it copied over the live data file.
                File tmpDir = StorageFiles.getStorageDir(restore, "temp");
                // The loop stops at the first failed part; parts already copied stay replaced.
                for (int i = 0; i < DriveBackupManager.dataDirs.length && status; i++) {
                    try {
                        //-copy file from uri stream to temp folder
                        InputStream inputStream = restore.getContentResolver().openInputStream(restore.uriMap.get(Integer.valueOf(i)));
                        srcFile = new File(StorageFiles.writeStream(restore, inputStream, tmpDir, "encrypted" + i + ".bkp"));
                        destFile = new File(tmpDir, DriveBackupManager.dataFileNames[i]);
                        // A negative result from decryptFile is treated as success here. Zero or
                        // more means failure, and then this part is not copied and the overall
                        // status becomes false.
                        if (FileCipher.decryptFile(srcFile, destFile) < 0) {
                            // copy back to the app's own data dir
                            destFile = DriveBackupManager.dataFile(restore, i);
                            // The live file is deleted before the copy. If the copy then fails,
                            // that part is left missing and status is false.
                            destFile.delete();
                            // srcFile is reassigned to the decrypted copy, which is what gets
                            // copied, not the encrypted stream.
                            status = StorageFiles.copyFile(srcFile = new File(tmpDir, DriveBackupManager.dataFileNames[i]), destFile);
                        } else status = false;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        status = false;
                    }
                }
                StorageFiles.clearTempDir(restore); // delete even on import fail
            }
            // For a single file, the data files are read straight from the temp dir. The mode-2
            // ExportTask check of the same URI runs extractBackup before this task can start.
            if (restore.pendingUri != null) {

                File tmpDir = StorageFiles.getStorageDir(restore, "temp");
                for (int i = 0; i < DriveBackupManager.dataDirs.length && status; i++) {
                    srcFile = new File(tmpDir, DriveBackupManager.dataFileNames[i]);
                    destFile = DriveBackupManager.dataFile(restore, i);
                    // Each copy's result feeds the loop condition, so the first failure ends the
                    // loop.
                    status = StorageFiles.copyFile(srcFile, destFile);
                }
                StorageFiles.clearTempDir(restore); // delete even on import fail
            } else if (restore.uriMap == null) {
                for (int i = 0; i < DriveBackupManager.dataDirs.length && status; i++) {
                    srcFile = new File(StorageFiles.baseDir, backupFileName(i));

                    if (!srcFile.exists()) continue;
                    destFile = new File(StorageFiles.baseDir, DriveBackupManager.dataFileNames[i]);

                    if (FileCipher.decryptFile(srcFile, destFile) < 0) {
                        // copy back to the app's own data dir
                        destFile = DriveBackupManager.dataFile(restore, i);
                        status = StorageFiles.copyFile(new File(StorageFiles.baseDir,
                                DriveBackupManager.dataFileNames[i]), destFile);

                        if (status) //-delete on success
                            new File(StorageFiles.baseDir, DriveBackupManager.dataFileNames[i]).delete();
                    } else status = false;
                }
            }

            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            ActivityBackupAndRestore2 restore = restoreRef.get();
            if ((restore == null) || restore.isFinishing()) return;
            restore.registerScreenOffReceiver();
            // Success restarts the app. Failure shows the import error with code 5.
            if (status) {
                restore.restartApp();
            } else {
                Toast.makeText(restore, restore.getString(R.string.backup_import_fail,
                        5), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does the file work for the picker modes and returns a string code, which onPostExecute turns
     * into a toast or a dialog. Mode 0 writes a backup, mode 2 checks a picked backup and returns
     * its meta line or an error code, and any other mode exports CSV.
     */
    static class ExportTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<ActivityBackupAndRestore2> restoreRef;
        int mode;
        Uri exportUri;

        ExportTask(ActivityBackupAndRestore2 backupRestore, int mode, Uri uri) {
            restoreRef = new WeakReference<>(backupRestore);
            this.mode = mode;
            this.exportUri = uri;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // "0" is the default answer. In mode 2 it means no readable backup was found; in the
            // other modes it counts as success, since only codes above zero are errors.
            String status = "0";

            if (mode == 2) {
                ActivityBackupAndRestore2 restore = restoreRef.get();
                if ((restore == null) || restore.isFinishing()) return status;
                StorageFiles.initBaseDir(restore);

                // "4" is the fallback when a file decrypted but yielded no meta line.
                String result = "4";
                // For three parts only part 2 is read here. It holds the meta line that the
                // confirm dialog compares against.
                if (restore.uriMap != null) {/* Check multiple bkp files from uriMap */
                    try {
                        InputStream inputStream = restore.getContentResolver().openInputStream(restore.uriMap.get(Integer.valueOf(2)));
                        File tempDir = StorageFiles.getStorageDir(restore, "temp");
                        // The temp dir is emptied or created before writing, so stale parts from
                        // an earlier attempt are not mixed in.
                        if (tempDir.exists()) StorageFiles.clearTempDir(restore);
                        else tempDir.mkdir();

                        File zipFile = new File(StorageFiles.writeStream(restore, inputStream, tempDir, "encrypted2.bkp"));
                        File metaFile = new File(tempDir, "metas.bkp");
                        // A failed decrypt returns "0" here, which the toast shows as a missing
                        // backup.
                        if (FileCipher.decryptFile(zipFile, metaFile) >= 0) return status; // error

                        List<String> metaString = StorageFiles.readLinesAt(restore, tempDir.getPath(), "metas.bkp");
                        if (!metaString.isEmpty()) return metaString.get(0);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return status;
                    }
                } else if (exportUri != null) {
                    try {
                        InputStream inputStream = restore.getContentResolver().openInputStream(exportUri);
                        File tempDir = StorageFiles.getStorageDir(restore, "temp");
                        if (tempDir.exists()) StorageFiles.clearTempDir(restore);
                        else tempDir.mkdir();

                        // A single backup file is a zip once decrypted. extractBackup unpacks it,
                        // and the meta line is then read from the file named meta in the temp dir.
                        File zipFile = new File(StorageFiles.writeStream(restore, inputStream, tempDir, "encrypted.zip"));
                        File metaFile = new File(tempDir, "temp.zip");
                        if (FileCipher.decryptFile(zipFile, metaFile) >= 0) return status;

                        if (!DriveBackupManager.extractBackup(restore, metaFile)) return status;

                        List<String> metaString = StorageFiles.readLinesAt(restore, tempDir.getPath(), "meta");
                        if (!metaString.isEmpty()) return metaString.get(0);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return status;
                    }
                } else {
                    boolean exists = true;
                    File metaFile = null;

                    // All three legacy parts must exist, and the loop stops at the first missing
                    // one. For example, without JarAwesome1.bkp it ends with exists false and
                    // returns "0". When all exist, metaFile is left at part 2.
                    for (int i = 0; i < 3 && exists; i++) {
                        metaFile = new File(StorageFiles.baseDir, backupFileName(i));
                        exists = metaFile.exists();
                    }
                    if (!exists) return status;

                    File tempFile = new File(StorageFiles.baseDir, "meta");
                    // A decrypt error becomes the result code itself; for example, 3 gives "3". On
                    // success, the first line of the decrypted meta file is returned.
                    int counter = FileCipher.decryptFile(metaFile, tempFile);
                    if (counter > -1) result = String.valueOf(counter);
                    else {
                        List<String> lines = StorageFiles.readLines(restore, "meta");
                        if ((lines != null) && !lines.isEmpty()) result = lines.get(0);
                    }
                    // The plain meta file is removed whatever the outcome.
                    tempFile.delete();
                }
                status = result;
            } else if (mode == 0) {
                ActivityBackupAndRestore2 restore = restoreRef.get();
                if ((restore == null) || restore.isFinishing()) return "-1";

                // Setting 20 is set true here and back to false at the end of this branch,
                // bracketing the export.
                AppSettings.setBooleanSetting(restore, 20, true);

                // Media names are rebuilt once. The flag is cleared both in memory and in the
                // preferences, so later exports and uploads skip this step.
                if (AppSettings.needsMediaNames) {
                    NotesDatabase.getInstance(restore).updateMediaNames();
                    AppSettings.needsMediaNames = false;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(restore);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("needsMediaNames", false);
                    prefsEditor.apply();
                }

                // "-1" means success; the two branches below replace it with an error code when a
                // step fails.
                status = "-1";

                File srcFile, destFile;
                if (exportUri != null) {
                    // The zip is built in a temporary file, copied to the chosen URI and then
                    // deleted. A failure in either building or copying yields "17".
                    File tmpFile = DriveBackupManager.createBackupZip(restore, true);
                    boolean moved = (tmpFile != null);
                    if (moved) {
                        moved = StorageFiles.copyFileToUri(restore, tmpFile, exportUri);
                        tmpFile.delete();
                    }

                    if (!moved) status = "17";
                } else {
                    StorageFiles.initBaseDir(restore);

                    // Each existing data file is encrypted to JarAwesome<i>.bkp, and missing data
                    // files are skipped. The loop stops as soon as encryptFile returns zero or
                    // more, and that number becomes the error code.
                    for (int i = 0; i < DriveBackupManager.dataDirs.length && Integer.parseInt(status) < 0; i++) {
                        srcFile = DriveBackupManager.dataFile(restore, i);
                        if (srcFile.exists()) {
                            destFile = new File(StorageFiles.baseDir, backupFileName(i));
                            status = String.valueOf(FileCipher.encryptFile(srcFile, destFile));
                        }
                    }

                    if (Integer.parseInt(status) < 0) {
                        // The meta line joins the local time and version with a dash; for example,
                        // time 5000 and version 3 give "5000-3". Mode 2 later splits it on the
                        // dash.
                        String meta = String.valueOf(ActivityBackupAndRestore2.localBackupTime)
                                + "-" + ActivityBackupAndRestore2.localBackupVersion;
                        List<String> lines = new ArrayList<>(1);
                        lines.add(meta);
                        StorageFiles.writeLines(restore, lines, "meta");

                        srcFile = new File(StorageFiles.baseDir, "meta");
                        // If the plain meta file could not be written, the status becomes "1",
                        // the code of a failed write.
                        status = "1";
                        if (srcFile.exists()) {
                            destFile = new File(StorageFiles.baseDir, backupFileName(2));
                            status = String.valueOf(FileCipher.encryptFile(srcFile, destFile));
                            srcFile.delete();
                        }
                    }

                }
                // The activity is checked again before clearing setting 20, since it may have
                // finished during the export.
                if ((restore != null) && !restore.isFinishing())
                    AppSettings.setBooleanSetting(restore, 20,
                            false);
            } else {
                ActivityBackupAndRestore2 restore = restoreRef.get();
                if ((restore == null) || restore.isFinishing()) return status;
                // exportCsv returns the status string itself, which onPostExecute reads as an
                // error code.
                status = NotesDatabase.getInstance(restore).exportCsv(restore, exportUri);
            }

            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            ActivityBackupAndRestore2 restore = restoreRef.get();
            if ((restore == null) || restore.isFinishing()) return;
            restore.registerScreenOffReceiver();

            // Modes 0 and 1: a code above zero is a failure shown with its number, such as "17"
            // for a failed copy. Zero or below shows success with the URI path or the base dir.
            if (mode < 2) {
                int err = Integer.parseInt(status);
                String message = exportUri != null ? exportUri.getPath()
                        : StorageFiles.baseDir;
                String strStatus = err > 0 ?
                        restore.getString(R.string.backup_export_fail, err)
                        : restore.getString(R.string.backup_export_success, message);
                Toast.makeText(restore, strStatus, Toast.LENGTH_SHORT).show();
            } else {
                // In mode 2, a one-character answer is an error code, with 0 meaning no backup was
                // found. Anything longer is the time-version meta line.
                if (status.length() == 1) {
                    int err = Integer.parseInt(status);
                    String message = err == 0 ? restore.getString(R.string.backup_import_missing) :
                            restore.getString(R.string.backup_import_fail, err);

                    Toast.makeText(restore, message, Toast.LENGTH_SHORT).show();
                } else { // backup meta: time-version
                    String[] parts = status.split("-");
                    long backupFileTime = Long.parseLong(parts[0]);
                    int backupFileVers = Integer.parseInt(parts[1]);
                    // The message warns about replacement when the local data is ahead: a higher
                    // local version, or the same version with a later local time. For example,
                    // local version 3 against file "5000-2" picks the restore warning.
                    int editString = ActivityBackupAndRestore2.localBackupVersion > backupFileVers
                            || (ActivityBackupAndRestore2.localBackupVersion == backupFileVers
                            && ActivityBackupAndRestore2.localBackupTime > backupFileTime) ?
                            R.string.dialog_confirm_backup_restore : R.string.dialog_confirm_backup_import;

                    try { // import warning
                        ConfirmDialog dialogFragment = new ConfirmDialog();
                        dialogFragment.setResources(R.string.dialog_confirm_restore,
                                editString, R.string.replace);
                        // markDismissed tells onDialogConfirmed that this confirmation is for a
                        // file import, so its replace button runs ImportTask instead of a Drive
                        // restore.
                        dialogFragment.markDismissed();
                        dialogFragment.setRetainInstance(true);
                        dialogFragment.show(restore.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------------------

    private void startCreate() {
        // Each start helper shows the progress dialog, which also locks the orientation, before
        // starting its task. The task's onPostExecute undoes both.
        showProgress(getString(R.string.backup_creating));
        new CreateBackupTask(self).execute();
    }

    private void startRestore() {
        showProgress(getString(R.string.backup_restoring));
        new RestoreBackupTask(self).execute();
    }

    private void startDelete() {
        showProgress(getString(R.string.backup_deleting));
        new DeleteBackupTask(self).execute();
    }

    private void startImport() {
        // pendingAction holds the string resource set by startBackupPicker.
        showProgress(getString(pendingAction));
        new ExportTask(self, pendingMode, pendingUri).execute();
    }

    private void startBackupPicker(int resultTitle, int selectOrExport) {
        // Both sources are cleared first, so a result from an earlier pick cannot reach the new
        // task.
        pendingUri = null;
        uriMap = null;
        pendingAction = resultTitle;
        pendingMode = selectOrExport;
        // Below API 29 with the legacy system on, or below API 23, no picker is shown. ExportTask
        // then works on the base-dir files directly, because pendingUri and uriMap are both null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppSettings.useOldBackupSystem)) {
            startImport();
        } else {
            // Start file picker
            Intent intent;
            // Mode 2 opens existing files and allows several, so the three parts can be picked
            // together. Modes 0 and 1 create a new document instead.
            if (selectOrExport == 2) { // select file
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.setType("application/octet-stream");

            } else { // select destination file
                intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (selectOrExport == 1) {
                    intent.setType("text/csv");
                    intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.backup_file_csv) + ".csv");
                } else if (selectOrExport == 0) {
                    intent.setType("application/octet-stream");
                    // The backup file name appends the date key from DateTextHelper to the
                    // resource name.
                    intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.backup_file_csv) + "_" + DateTextHelper.getDateKey(0L, true) + ".bkp");
                }
            }
            // The result comes back in onActivityResult under code 30.
            startActivityForResult(intent, 30);
        }
    }

    private void showBackupFound() {
        // Runs after an upload, when the remote backup matches the local data. Time and version
        // are copied from the local values and compared with themselves, and both warnings are
        // cleared.
        backupTime = localBackupTime;
        backupVersion = localBackupVersion;
        String dateText = DateTextHelper.formatDateTime(backupTime);
        statusText.setText(R.string.backup_found);
        summaryText.setText(getString(R.string.backup_summary,
                dateText,
                DateTextHelper.describeComparison(self, backupTime, backupTime),
                localBackupVersion,
                DateTextHelper.describeCountComparison(self, localBackupVersion, localBackupVersion),
                backupManager.lastBackupSize));
        hasNewerBackup = false;
        hasOlderBackup = false;
        updateWarnings();
        summaryText.setVisibility(View.VISIBLE);
    }

    private void updateWarnings() {
        // The warning views simply mirror the two flags, so callers set the flags first.
        if (hasNewerBackup) warningCreate.setVisibility(View.VISIBLE);
        else warningCreate.setVisibility(View.GONE);
        if (hasOlderBackup) warningRestore.setVisibility(View.VISIBLE);
        else warningRestore.setVisibility(View.GONE);
    }

    private void loadBackupList(java.util.List<DriveBackupManager.DriveFile> files) {
        // The list is stored on the manager before getLatestBackupName reads it.
        backupManager.backupFiles = files;

        String latestFileName = backupManager.getLatestBackupName();
        if (!latestFileName.isEmpty()) {
            // The latest file name is split on underscores: part 1 is a date-time key, part 2 the
            // version and part 3 the size text. A version part of 7 gives backupVersion 7. An
            // empty name leaves the summary unchanged.
            String[] parts = latestFileName.split("_");
            backupTime = DateTextHelper.parseDateTimeKey(Long.parseLong(parts[1]));
            backupVersion = Integer.parseInt(parts[2]);
            backupManager.lastBackupSize = parts[3];
            String backupString = DateTextHelper.formatDateTime(backupTime);
            statusText.setText(R.string.backup_found);
            // Comparisons use the local time truncated to the minute.
            long localTime = DateTextHelper.truncateToMinute(localBackupTime);
            summaryText.setText(getString(R.string.backup_summary, backupString,
                    DateTextHelper.describeComparison(self, backupTime, localTime),
                    backupVersion,
                    DateTextHelper.describeCountComparison(self, backupVersion, localBackupVersion),
                    backupManager.lastBackupSize));

            // Both flags can be true at once. For example, remote version 7 against local 5 with
            // an earlier remote time sets newer by version and older by time. The time tests are
            // skipped while the local version is 0.
            hasNewerBackup = backupVersion > localBackupVersion
                    || (localBackupVersion > 0 && backupTime > localTime);
            hasOlderBackup = (backupVersion < localBackupVersion)
                    || ((localBackupVersion > 0) && (backupTime < localTime));
            updateWarnings();
            summaryText.setVisibility(View.VISIBLE);
        }
    }

    // -----------------------------------------------------------------------------------
    // Async tasks
    // -----------------------------------------------------------------------------------

    static class CreateBackupTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ActivityBackupAndRestore2> restoreRef;
        /**
         * Drive response code of the last call; anything above 299 is reported as a connection
         * error. It defaults to 200.
         */
        int responseCode = 200;

        CreateBackupTask(ActivityBackupAndRestore2 backupRestore) {
            restoreRef = new WeakReference<>(backupRestore);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ActivityBackupAndRestore2 restore = restoreRef.get();
            if ((restore == null) || restore.isFinishing()) return false;
            boolean status = false;
            // Without an access token no upload is made and status stays false.
            if (restore.backupManager.fetchAccessToken() != null) {
                if (AppSettings.needsMediaNames) {
                    NotesDatabase db = NotesDatabase.getInstance(restore);
                    db.updateMediaNames();
                    AppSettings.needsMediaNames = false;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(restore);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("needsMediaNames", false);
                    prefsEditor.apply();
                }
                status = restore.backupManager.uploadBackup();
            }
            // The code is read even when no request was made, so it holds whatever the manager
            // last recorded.
            responseCode = restore.backupManager.lastResponseCode;
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            ActivityBackupAndRestore2 restore = restoreRef.get();
            if ((restore == null) || restore.isFinishing()) return;
            restore.registerScreenOffReceiver();
            // An HTTP error takes priority over the status. A false status with a code of 299 or
            // less only dismisses the progress dialog.
            if (responseCode > 299) {
                Toast toast = Toast.makeText(restore,
                        restore.getString(R.string.backup_connect_error, String.valueOf(responseCode)),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                restore.summaryText.setVisibility(View.GONE);
                restore.backupContainer.setVisibility(View.GONE);
            } else if (status) {
                restore.showBackupFound();
                restore.backupContainer.setVisibility(View.VISIBLE);

                // After a good upload, the pending flag is cleared and the local time is stored in
                // long setting 15. Setting 16 is cleared on a first backup, and old backups are
                // removed when deleteOldVersionBackup is on.
                AppSettings.autoBackupPending = false;
                AppSettings.setLongSetting(restore, 15, localBackupTime);
                if (AppSettings.firstBackup)
                    AppSettings.setBooleanSetting(restore, 16, false);

                if (AppSettings.deleteOldVersionBackup)
                    new SyncFlagTask(restore).execute();
            }
        }
    }

    /**
     * Uploads a backup with a caller-supplied DriveBackupManager on behalf of any ThemedActivity,
     * then records the outcome in settings and the log.
     */
    public static class AutoBackupTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ThemedActivity> activityRef;
        private DriveBackupManager driveManager;

        AutoBackupTask(ThemedActivity activity, DriveBackupManager akManager) {
            activityRef = new WeakReference<>(activity);
            driveManager = akManager;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ThemedActivity activity = activityRef.get();
            // A missing or finishing activity yields false without any upload.
            if ((activity == null) || activity.isFinishing()) return false;
            boolean status = false;

            if (AppSettings.needsMediaNames) {
                NotesDatabase db = NotesDatabase.getInstance(activity);
                db.updateMediaNames();
                AppSettings.needsMediaNames = false;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("needsMediaNames", false);
                prefsEditor.apply();
            }
            status = driveManager.backupToDrive();

            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // The pending flag is cleared before the activity check, so it is cleared even when
            // the activity is gone.
            AppSettings.autoBackupPending = false;
            ThemedActivity activity = activityRef.get();
            if ((activity == null) || activity.isFinishing()) return;

            AppSettings.setBooleanSetting(activity, 15, status);
            StorageFiles.appendLog(activity, "driveBackup", "autobackup= " + status);

            if (status) {
                AppSettings.autoBackupPending = false;
                AppSettings.setLongSetting(activity, 15, DriveBackupManager.dbLastModified);
            } else {
                // A failure writes -1 to int setting 53 and sets both deferred flags. bindViews
                // reads the snapshot flag and shows auto backup as off.
                AppSettings.setIntSetting(activity, 53, -1);
                AppSettings.autoBackupDeferred = true;
                AppSettings.autoBackupDeferredSnapshot = true;
            }
            DriveBackupManager.copyAccountFrom(driveManager);
            driveManager.busy = false;
        }
    }

    /**
     * Signs in first and uploads only if sign-in worked; signedIn records whether it did.
     */
    public static class AutoBackupCheckTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ThemedActivity> activityRef;
        private DriveBackupManager driveManager;
        boolean signedIn = false;

        AutoBackupCheckTask(ThemedActivity activity, DriveBackupManager akManager) {
            activityRef = new WeakReference<>(activity);
            driveManager = akManager;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ThemedActivity activity = activityRef.get();
            if ((activity == null) || activity.isFinishing()) return false;

            boolean status = false;
            // backupToDrive runs only after ensureSignedIn returns true.
            status = driveManager.ensureSignedIn();
            if (status) {
                signedIn = true;
                status = driveManager.backupToDrive();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            ThemedActivity activity = activityRef.get();

            // Results are recorded only when sign-in worked and the activity is alive. Otherwise
            // the backup is left pending.
            if ((activity != null) && !activity.isFinishing() && signedIn) {
                AppSettings.setBooleanSetting(activity, 15, status);
                StorageFiles.appendLog(activity, "driveBackup", "autobackup= " + status);
                if (status) {
                    AppSettings.autoBackupPending = false;
                    AppSettings.setLongSetting(activity, 15,
                            DriveBackupManager.dbLastModified);
                } else {
                    AppSettings.setIntSetting(activity, 53, -1);
                    AppSettings.autoBackupDeferred = true;
                    AppSettings.autoBackupDeferredSnapshot = true;
                }
            } else AppSettings.autoBackupPending = true;
            // busy is cleared on every path through this method.
            driveManager.busy = false;
        }
    }

    /**
     * Deletes all Drive backups. Success shows the empty state; failure shows the response code.
     */
    static class DeleteBackupTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<ActivityBackupAndRestore2> restoreRef;
        int responseCode = 200;

        DeleteBackupTask(ActivityBackupAndRestore2 backupRestore) {
            restoreRef = new WeakReference<>(backupRestore);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ActivityBackupAndRestore2 restore = restoreRef.get();
            if ((restore == null) || restore.isFinishing()) return false;
            boolean status = false;
            // Without a token nothing is deleted, and the failure toast shows the last recorded
            // code.
            if (restore.backupManager.fetchAccessToken() != null) status = restore.backupManager.deleteAllBackups();
            responseCode = restore.backupManager.lastResponseCode;
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            ActivityBackupAndRestore2 restore = restoreRef.get();
            if ((restore == null) || restore.isFinishing()) return;

            if (status) {
                restore.statusText.setText(R.string.backup_empty);
                restore.summaryText.setVisibility(View.GONE);
                // With nothing left remote, the local data counts as ahead, so hasOlderBackup is
                // set.
                restore.hasOlderBackup = true;
                restore.hasNewerBackup = false;
                restore.updateWarnings();
            } else {
                Toast toast = Toast.makeText(restore, restore.getString(R.string.backup_connect_error,
                                String.valueOf(responseCode)), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                restore.summaryText.setVisibility(View.GONE);
                restore.backupContainer.setVisibility(View.GONE);
            }
            // Here the progress dialog is dismissed after the views are updated, on both paths.
            restore.registerScreenOffReceiver();
        }
    }

    /**
     * Downloads the latest Drive backup over the local data and restarts the app on success.
     */
    static class RestoreBackupTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<ActivityBackupAndRestore2> restoreRef;
        int responseCode = 200;

        RestoreBackupTask(ActivityBackupAndRestore2 backupRestore) {
            restoreRef = new WeakReference<>(backupRestore);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ActivityBackupAndRestore2 restore = restoreRef.get();
            if ((restore == null) || restore.isFinishing()) return false;
            boolean status = false;
            if (restore.backupManager.fetchAccessToken() != null) {
                String latestFileId = restore.backupManager.getLatestBackupId();
                // An empty id means no backup was found, and nothing is downloaded.
                if (!latestFileId.isEmpty()) status = restore.backupManager.restoreFromDrive(latestFileId);
            }
            responseCode = restore.backupManager.lastResponseCode;
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);

            ActivityBackupAndRestore2 restore = restoreRef.get();
            if ((restore == null) || restore.isFinishing()) return;
            restore.registerScreenOffReceiver();

            if (status) restore.restartApp();
            else {
                Toast toast = Toast.makeText(restore,
                        restore.getString(R.string.backup_connect_error, String.valueOf(responseCode)),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                restore.summaryText.setVisibility(View.GONE);
                restore.backupContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lists the Drive backups and fills the status panel from them; startSync starts it.
     */
    static class ListBackupsTask extends AsyncTask<Void, Void, java.util.List<DriveBackupManager.DriveFile>> {

        private final WeakReference<ActivityBackupAndRestore2> restoreRef;
        int responseCode = 200;

        ListBackupsTask(ActivityBackupAndRestore2 backupRestore) {
            restoreRef = new WeakReference<>(backupRestore);
        }

        @Override
        protected java.util.List<DriveBackupManager.DriveFile> doInBackground(Void... voids) {
            ActivityBackupAndRestore2 restore = restoreRef.get();
            // The empty list is also the result when the activity is gone or no token is
            // available.
            java.util.List<DriveBackupManager.DriveFile> files = new java.util.ArrayList<>();
            if ((restore == null) || restore.isFinishing()) return files;
            if (restore.backupManager.fetchAccessToken() != null) files = restore.backupManager.listBackups();
            responseCode = restore.backupManager.lastResponseCode;
            return files;
        }

        @Override
        protected void onPostExecute(java.util.List<DriveBackupManager.DriveFile> files) {
            super.onPostExecute(files);

            ActivityBackupAndRestore2 restore = restoreRef.get();
            if ((restore == null) || restore.isFinishing()) return;
            restore.registerScreenOffReceiver();

            // A code above 299 shows a read error and hides the panel, whatever list came back.
            if (responseCode > 299) {
                Toast toast = Toast.makeText(restore, R.string.backup_error_read, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                restore.summaryText.setVisibility(View.GONE);
                restore.backupContainer.setVisibility(View.GONE);
            } else {
                if (files.isEmpty()) {
                    restore.statusText.setText(R.string.backup_empty);
                    restore.summaryText.setVisibility(View.GONE);
                    // An empty remote list means the local data is ahead, so only the restore
                    // warning can show.
                    restore.hasOlderBackup = true;
                    restore.hasNewerBackup = false;
                    restore.updateWarnings();
                } else {
                    restore.loadBackupList(files);
                }
                // The panel is shown for both an empty and a filled list, but not after an error.
                restore.backupContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    // Shared helpers ---------------------------------------------------

    private void showExportOptions() {
        // Asks for the export format. The chosen index comes back to onOptionsSelected as the
        // picker mode: 0 for a backup file, 1 for CSV.
        try {
            OptionsDialog optionsDialog = new OptionsDialog();
            optionsDialog.setTitleRes(R.string.config_export_format);
            String[] options = getResources().getStringArray(R.array.export_format_options);
            optionsDialog.setLabels(options);
            optionsDialog.setValues(options);
            optionsDialog.setDialogType(17);
            optionsDialog.setRetainInstance(true);
            optionsDialog.show(getSupportFragmentManager(), "DialogOptions");
        } catch (IllegalStateException ignored) { }
    }

    private void showProgress(String message) {
        // The orientation is locked first so a rotation cannot interrupt the dialog. The static
        // field is then replaced by the new dialog.
        lockOrientation();
        try {
            progressDialog = new ProgressDialog(this);
            SpannableString ss = new SpannableString(message);
            // The text size is set with an AbsoluteSizeSpan of AppSettings.textSp16Px over the
            // whole message.
            ss.setSpan(new AbsoluteSizeSpan(AppSettings.textSp16Px),
                    0, ss.length(), 0);
            progressDialog.setMessage(ss);
            progressDialog.show();
        } catch (IllegalStateException ignored) { }
    }

    // Refresh UI based on connectivity
    private void refreshOfflineState() {
        // AppSettings.networkConnected is read right after this call, both here and in the button
        // listeners.
        AppSettings.checkNetworkState(this);
        if (AppSettings.networkConnected) {
            offlineView.setVisibility(View.GONE);
        } else {
            offlineView.setVisibility(View.VISIBLE);
            // When offline, the backup panel is hidden along with showing the offline notice.
            backupContainer.setVisibility(View.GONE);
        }
    }

    public void exportFiles(View view) {
        // Takes the clicked View. Without write permission it stores action 0 and starts the
        // permission flow under code 22, and onRequestPermissionsResult then opens the format
        // options. With permission it opens them at once.
        if (!AppSettings.hasWriteStoragePermission(self)) {
            pendingPermissionAction = 0;
            if (ActivityCompat.shouldShowRequestPermissionRationale(self, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                try { // export permit warning
                    ConfirmDialog dialogFragment = new ConfirmDialog();
                    dialogFragment.setResources(R.string.dialog_permits_title,
                            R.string.dialog_permits_msg_import, R.string.continue_);
                    dialogFragment.setRetainInstance(true);
                    dialogFragment.show(self.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException ignored) {}
            } else ActivityCompat.requestPermissions(self,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
        } else showExportOptions();
    }

    public void importFiles(View view) {
        // Same flow for import, with action 2: the read permission under code 21 from API 29, or
        // the write permission under code 22 before that. A grant opens the picker in mode 2.
        if (!AppSettings.hasReadStoragePermission(self)) {
            pendingPermissionAction = 2;
            if (AppSettings.apiAtLeast29) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(self, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    try { // import permit warning
                        ConfirmDialog dialogFragment = new ConfirmDialog();
                        dialogFragment.setResources(R.string.dialog_permits_title,
                                R.string.dialog_permits_msg, R.string.continue_);
                        dialogFragment.setRetainInstance(true);
                        dialogFragment.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {}
                } else ActivityCompat.requestPermissions(self,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 21);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(self, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    try { // import permit warning
                        ConfirmDialog dialogFragment = new ConfirmDialog();
                        dialogFragment.setResources(R.string.dialog_permits_title,
                                R.string.dialog_permits_msg_import, R.string.continue_);
                        dialogFragment.setRetainInstance(true);
                        dialogFragment.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {}
                } else ActivityCompat.requestPermissions(self,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            }
        } else startBackupPicker(R.string.backup_import, 2);
    }

    public void initDriveBackup(View view) {
        // Clears the deferred flag. It then starts the Play services check and sign-in when
        // entitled and online, or offers the premium dialog when not entitled.
        AppSettings.autoBackupDeferred = false;
        if (AppSettings.backupEntitled) {
            refreshOfflineState();
            if (AppSettings.networkConnected) backupManager.checkPlayServicesAndSignIn();
        } else {
            try { // premium backup warning
                PremiumDialog dialogFragment = new PremiumDialog();
                dialogFragment.setMessageId(R.string.dialog_premium_backup);
                dialogFragment.setRetainInstance(true);
                dialogFragment.show(self.getSupportFragmentManager(), "DialogConfirm");
            } catch (IllegalStateException ignored) {}
        }
    }

    /**
     * Removes older Drive backups after an upload, and clears boolean setting 39 once that
     * succeeds.
     */
    static class SyncFlagTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ActivityBackupAndRestore2> restoreRef;

        SyncFlagTask(ActivityBackupAndRestore2 backupRestore) {
            restoreRef = new WeakReference<>(backupRestore);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ActivityBackupAndRestore2 restore = restoreRef.get();
            boolean status = false;
            if ((restore != null) && !restore.isFinishing()) {
                if (restore.backupManager.fetchAccessToken() != null) {
                    status = restore.backupManager.deleteOldBackups();
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            ActivityBackupAndRestore2 restore = restoreRef.get();
            if ((restore != null) && !restore.isFinishing() && status) {
                AppSettings.setBooleanSetting(restore, 39, false);
            }
        }
    }

    // Dialog callbacks -----------------------------------------------------------

    @Override
    public void onOptionsSelected(DialogFragment fragment) {
        // The selected index becomes the picker mode, with the export title.
        startBackupPicker(R.string.backup_export, ((OptionsDialog) fragment).getSelectedIndex());
    }

    @Override
    public void onDialogConfirmed(DialogFragment fragment) {
        // Each ConfirmDialog built here uses one of four positive buttons, and the action is
        // chosen from that button's string id.
        if (ConfirmDialog.class.equals(fragment.getClass())) {
            ConfirmDialog dialogFragment = (ConfirmDialog) fragment;
            int button = dialogFragment.getPosButton();
            if (button == R.string.delete) {
                startDelete();
            } else if (button == R.string.overwrite) {
                startCreate();
            } else if (button == R.string.replace) {
                // isDismissed separates the file-import confirm, marked by ExportTask with
                // markDismissed, from the Drive restore confirm.
                if (dialogFragment.isDismissed()) {
                    showProgress(getString(R.string.backup_restoring));
                    new ImportTask(self).execute();
                } else {
                    startRestore();
                }
            } else if (button == R.string.continue_) {
                // The permission rationale was read: ask for the permission it explains
                if (AppSettings.apiAtLeast29) ActivityCompat.requestPermissions(self,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 21);
                else ActivityCompat.requestPermissions(self,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            }
        } else if (PremiumDialog.class.equals(fragment.getClass())) {
            // buy premium
            Intent intent = new Intent(getBaseContext(), com.belrafen.jarofawesome.ActivityPremium.class);
            // FROM_DIALOG tells the premium screen it was opened from this dialog.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);
        }
    }

}
