/*
 * Base for the app's tab screens. It wires the tab buttons to open the jar, random, listing,
 * calendar and about screens, bringing an existing instance to the front without animation, and it
 * marks the open tab using a static currentTab that all subclasses share. A receiver registered in
 * onCreate runs when the screen turns off while the keyguard is up. It then clears the private
 * filter, flags every screen for refresh and re-arms the app lock. Each tab click and each back
 * press also starts a UriImportTask when selectedImageUri is set. Subclasses call setupTabs after
 * their layout exists, because it looks up the views that the other methods use.
 */
package com.belrafen.jarofawesome;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DriveBackupManager;
import com.belrafen.jarofawesome.utils.StorageFiles;
import com.belrafen.jarofawesome.utils.UriImportTask;

public class ActivityTabManager extends ThemedActivity implements AutoBackupDialog.AutoBackupListener {

    /**
     * Static so every tab activity sees the same value. It holds the layout id of the open tab,
     * and onBackPressed compares it with the home page's id.
     */
    public static int currentTab;
    ImageView jarTab, randomTab, listingTab, statsTab, aboutTab;
    View warningView, aboutButton;
    /**
     * Static so a pending image survives moves between activities. Any tab click or back press
     * starts an import while it is non-null.
     */
    static Uri selectedImageUri = null;
    /**
     * Used only by the sign-in result in onActivityResult, which does nothing while this is null.
     */
    protected DriveBackupManager driveSession = null;
    BroadcastReceiver screenOffReceiver;

    private void registerScreenOffReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
                    // Acts only when the lock screen is engaged, not on every screen-off.
                    if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()) {
                        // The refresh flags are set only when the private filter was on, because
                        // only turning it off changes which items the screens show.
                        if (AppSettings.privateFilterEnabled) {
                            AppSettings.privateFilterEnabled = false;
                            AppSettings.privateOnly = false;
                            AppSettings.jarNeedsRefresh = true;
                            AppSettings.calendarNeedsRefresh = true;
                            AppSettings.listNeedsRefresh = true;
                            AppSettings.filesNeedRefresh = true;
                            AppSettings.statsNeedsRefresh = true;
                        }
                        // Re-arms the lock only when it is enabled, so a disabled lock stays
                        // inactive.
                        AppSettings.appLockActive = AppSettings.appLockEnabled;
                    }
                }
            }
        };
        // The receiver is registered on the application context and unregistered from that same
        // context in onDestroy. An IllegalStateException during registration is ignored, so the
        // receiver is simply left off.
        try {
            getApplicationContext().registerReceiver(screenOffReceiver, filter);
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onDialogConfirmed(androidx.fragment.app.DialogFragment dialog) {
        // Compares the exact class, so only AutoBackupDialog itself opens the backup screen and a
        // subclass of it would not.
        if (AutoBackupDialog.class.equals(dialog.getClass())) {
            Intent intent = new Intent(getBaseContext(), ActivityBackupAndRestore2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    public void setupTabs(int currentTab) {

        final ActivityTabManager activity = this;

        setCurrentTab(currentTab);

        jarTab = findViewById(R.id.activity_jar);
        randomTab = findViewById(R.id.activity_random);
        listingTab = findViewById(R.id.activity_listing);
        statsTab = findViewById(R.id.activity_stats);
        aboutTab = findViewById(R.id.activity_about);
        warningView = findViewById(R.id.green_warning);

        // At most one tab is activated. An id that matches none of the five leaves them all
        // inactive.
        if (currentTab == R.id.activity_jar)
            jarTab.setActivated(true);
        else if (currentTab == R.id.activity_random)
            randomTab.setActivated(true);
        else if (currentTab == R.id.activity_listing)
            listingTab.setActivated(true);
        else if (currentTab == R.id.activity_stats)
            statsTab.setActivated(true);
        else if (currentTab == R.id.activity_about)
            aboutTab.setActivated(true);

        if (AppSettings.showUpdatesGreenWarning)
            warningView.setVisibility(View.VISIBLE);
        else
            warningView.setVisibility(View.GONE);

        findViewById(R.id.button_jar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The launch is skipped when the clicked button is activated, but the pending
                // import below runs either way.
                if (!v.isActivated()) {
                    Intent intent = new Intent(getBaseContext(), ActivityJar.class);
                    // Passes AppSettings.jarTab as the jar_tab_imgs extra only when the jar screen
                    // needs a refresh.
                    if (AppSettings.jarNeedsRefresh)
                        intent.putExtra("jar_tab_imgs", AppSettings.jarTab);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }

                if (selectedImageUri != null)
                    new UriImportTask(activity, selectedImageUri).execute();
            }
        });

        findViewById(R.id.button_random).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The random, listing and calendar screens are not opened while the jar is empty.
                // The pending import still runs.
                if (!v.isActivated() && !AppSettings.isEmptyJar) {
                    Intent intent = new Intent(getBaseContext(), ActivityRandomAwe.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }

                if (selectedImageUri != null)
                    new UriImportTask(activity, selectedImageUri).execute();
            }
        });

        findViewById(R.id.button_listing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!v.isActivated() && !AppSettings.isEmptyJar) {
                    Intent intent = new Intent(getBaseContext(), ActivityAweList.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }

                if (selectedImageUri != null)
                    new UriImportTask(activity, selectedImageUri).execute();
            }
        });

        findViewById(R.id.button_stats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!v.isActivated() && !AppSettings.isEmptyJar) {
                    Intent intent = new Intent(getBaseContext(), ActivityCalendar.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }

                if (selectedImageUri != null)
                    new UriImportTask(activity, selectedImageUri).execute();
            }
        });

        // Unlike the other tabs, the about button is not checked for activation and always opens
        // its screen.
        aboutButton = findViewById(R.id.button_about);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getBaseContext(), ActivityAboutMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

                if (selectedImageUri != null)
                    new UriImportTask(activity, selectedImageUri).execute();
            }
        });

        // When the jar is empty the side tabs are made invisible, which matches the button checks
        // above.
        if (AppSettings.isEmptyJar(this))
            hideSideTabs();
    }

    public void setCurrentTab(int currentTab) {
        ActivityTabManager.currentTab = currentTab;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the Google sign-in started for the Drive backup
        if (requestCode == 9002) {
            // Without a drive session the result is dropped, and a failed sign-in is not logged
            // either.
            if (driveSession != null) {
                if (resultCode == RESULT_OK) {
                    driveSession.account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this);
                    if (driveSession.account != null) {
                        driveSession.authCode = driveSession.account.getServerAuthCode();
                        // The backup task starts only once a server auth code is present. The
                        // pending flag and the cached account email are cleared before it starts.
                        if (driveSession.authCode != null) {
                            AppSettings.autoBackupPending = false;
                            DriveBackupManager.cachedAccountEmail = null;
                            ActivityBackupAndRestore2.AutoBackupTask task = new ActivityBackupAndRestore2.AutoBackupTask(this, driveSession);
                            task.execute();
                        }
                    }
                } else {
                    // Reads the failure from the sign-in result intent and appends its message to
                    // the driveBackup log.
                    Exception e = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data).getException();
                    if (e != null) {
                        String extraLogStr = "signin= " + e.getMessage();
                        StorageFiles.appendLog(this, "driveBackup", extraLogStr);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // If homePage is outside 0 to 4, tabId stays -1 and the jar screen opens. For example,
        // homePage 5 on the jar tab sets currentTab to -1 and opens ActivityJar. A second back
        // then matches -1 and goes to the launcher.
        int tabId = -1;
        Class clss = ActivityJar.class;

        boolean pictures = false;

        // homePage 1 turns on the picture extra and falls through to the jar case, so it opens the
        // jar with jar_tab_imgs 1. Values 2 and 3 both lead to the random screen.
        switch (AppSettings.homePage) {
            case 1:
                pictures = true;
                // falls through
            case 0:
                tabId = R.id.activity_jar;
                clss = ActivityJar.class;
                break;
            case 2:
            case 3:
                tabId = R.id.activity_random;
                clss = ActivityRandomAwe.class;
                break;
            case 4:
                tabId = R.id.activity_listing;
                clss = ActivityAweList.class;
                break;
        }

        // Back on the home tab sends the user to the launcher instead of finishing this activity.
        // Back on any other tab switches to the home tab.
        if (currentTab == tabId) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            currentTab = tabId;
            Intent intent = new Intent(getApplicationContext(), clss);
            if (pictures)
                intent.putExtra("jar_tab_imgs", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        // Runs after either branch, so a pending image is imported even when leaving for the
        // launcher.
        if (selectedImageUri != null)
            new UriImportTask(ActivityTabManager.this, selectedImageUri).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each created instance registers its own receiver into screenOffReceiver, and its
        // onDestroy unregisters that same one.
        registerScreenOffReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception is ignored, so a receiver that was never registered does not break
        // teardown.
        try {
            getApplicationContext().unregisterReceiver(screenOffReceiver);
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppSettings.autoBackupDeferred) {
            // The flag is cleared before the dialog is shown, so the dialog is offered once. If
            // show throws IllegalStateException, it is dropped and not retried.
            AppSettings.autoBackupDeferred = false;
            try {
                AutoBackupDialog autoBackupDialog = new AutoBackupDialog();
                autoBackupDialog.setRetainInstance(true);
                autoBackupDialog.show(getSupportFragmentManager(), "DialogOptions");
            } catch (IllegalStateException ignored) {
            }
        }

        // warningView is null until setupTabs runs. The check is repeated here because the setting
        // may change while another activity is in front.
        if (warningView != null) {
            if (AppSettings.showUpdatesGreenWarning)
                warningView.setVisibility(View.VISIBLE);
            else
                warningView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs setupTabs to have run first, since the tab fields are null until then.
     */
    public void showSideTabs() {
        randomTab.setVisibility(View.VISIBLE);
        listingTab.setVisibility(View.VISIBLE);
        statsTab.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the space these tabs take, so the tab bar layout does not shift as GONE
     * would make it.
     */
    public void hideSideTabs() {
        randomTab.setVisibility(View.INVISIBLE);
        listingTab.setVisibility(View.INVISIBLE);
        statsTab.setVisibility(View.INVISIBLE);
    }
}
