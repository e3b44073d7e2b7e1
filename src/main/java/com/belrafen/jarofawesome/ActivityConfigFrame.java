/*
 * Hosts one settings or about page as a fragment, chosen by the launching intent's action.
 * onResume shows the fragment for the latest intent, which onNewIntent keeps up to date. It also
 * acts as listener for the feedback, category-edit and confirm dialogs, sharing feedback text
 * itself and passing the other dialogs to the category editor. Back navigation goes to the about
 * menu or the config screen depending on which fragment is showing.
 */
package com.belrafen.jarofawesome;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrafen.jarofawesome.utils.AppSettings;

public class ActivityConfigFrame extends ActivityTabManager
        implements EditCategoryDialog.CategoryEditListener, FeedbackDialog.FeedbackListener,
        ConfirmDialog.ConfirmDialogListener {

    Intent intent;
    protected boolean hasResumed;
    Fragment currentFragment = null;

    /**
     * Runs on every resume and builds a new fragment for a known action. With a null or unknown
     * action, currentFragment keeps its previous value and that same instance is put in again.
     */
    private void showFragment(Intent originalIntent) {
        if (originalIntent != null && originalIntent.getAction() != null) {
            switch (originalIntent.getAction()) {
                case "feedback":
                    currentFragment = new FeedbackFragment();
                    ((FeedbackFragment) currentFragment).setActivity(this);
                    break;
                case "edit_cats":
                    currentFragment = new CatEditFragment();
                    break;
                case "widgets":
                    currentFragment = new WidgetConfigFragment();
                    break;
                case "notifications":
                    currentFragment = new ReminderConfigFragment();
                    break;
                case "advanced_config":
                    currentFragment = new AdvancedConfigFragment();
                    break;
                case "lang":
                    currentFragment = new LanguageFragment();
                    break;
                case "updates":
                    currentFragment = new UpdatesFragment();
                    break;
            }
        }

        // onResume makes this call, so the fragment replaces the one in the container instead of
        // being added over it again.
        if (currentFragment != null) {
            FragmentTransaction fT = getSupportFragmentManager().beginTransaction();
            fT.replace(R.id.frag_container, currentFragment);
            fT.commit();
        }
    }

    private void goBack() {
        setCurrentTab(R.id.activity_about);

        Intent intent = new Intent();
        // Feedback, updates and language pages go back to the about menu, and every other page, or
        // none, goes to the config screen; this activity then finishes.
        if (currentFragment != null &&
                (currentFragment.getClass().equals(FeedbackFragment.class)
                        || currentFragment.getClass().equals(UpdatesFragment.class)
                        || currentFragment.getClass().equals(LanguageFragment.class))) {
            intent.setClass(getApplicationContext(), ActivityAboutMenu.class);
        } else {
            intent.setClass(getApplicationContext(), ActivityConfig.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_frame);
        setupTabs(R.id.activity_about);
        intent = getIntent();
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stored here; onResume calls showFragment with it, so the new page appears on the
        // next resume.
        this.intent = intent;
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();

        setCurrentTab(R.id.activity_about);
        if (AppSettings.isEmptyJar) {
            hideSideTabs();
        } else if (AppSettings.tagsChanged) {
            showSideTabs();
        }

        showFragment(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // currentTab comes from ActivityTabManager; staying on the about tab keeps this activity
        // alive behind the one just opened.
        if (currentTab != R.id.activity_about) {
            // Finish only if another tab has been chosen
            finish();
        }
    }

    // Listen to checkbox behavior
    public void toggleAdvancedAutoscroll(View v) {
        // Writes the negation of the current AppSettings value, then flips the checkbox to match.
        // v must be a LinearLayout that holds the checkbox, or the cast fails. The same pattern
        // repeats in the three toggles below.
        AppSettings.setBooleanSetting(this, 21, !AppSettings.disableAutoscroll);
        CheckBox cb = ((LinearLayout) v).findViewById(R.id.advanced_autoscroll_checkbox);
        cb.setChecked(!cb.isChecked());
    }

    // Listen to checkbox behavior
    public void toggleAdvancedExtractUI(View v) {
        AppSettings.setBooleanSetting(this, 23, !AppSettings.extractUiEnabled);
        CheckBox cb = ((LinearLayout) v).findViewById(R.id.advanced_extract_checkbox);
        cb.setChecked(!cb.isChecked());
    }

    // Listen to checkbox behavior
    public void toggleAdvancedHideNontext(View v) {
        AppSettings.setBooleanSetting(this, 24, !AppSettings.hideNontext);
        CheckBox cb = ((LinearLayout) v).findViewById(R.id.advanced_hide_checkbox);
        cb.setChecked(!cb.isChecked());
    }

    // Listen to checkbox behavior
    public void toggleAdvancedLimitHeight(View v) {
        AppSettings.setBooleanSetting(this, 22, !AppSettings.limitEditTextHeight);
        CheckBox cb = ((LinearLayout) v).findViewById(R.id.advanced_limit_height_checkbox);
        cb.setChecked(!cb.isChecked());
    }

    @Override
    public void onShare(DialogFragment dialog) {
        // FeedbackDialog calls onShare; its branch below does the sharing.
        onDialogConfirmed(dialog);
    }

    @Override
    public void onDialogConfirmed(DialogFragment dialog) {
        // The base class handles the dialog first, then this class adds its own work.
        super.onDialogConfirmed(dialog);
        if (FeedbackDialog.class.equals(dialog.getClass())) {
            // Feedback confirmation reschedules the rating prompt via AppSettings.scheduleRateDate
            // with 3.
            AppSettings.scheduleRateDate(this, 3);
            FeedbackDialog fr = ((FeedbackDialog) dialog);
            String subject = getString(R.string.feedback_share_subject);
            String textBody = fr.getMessage();
            // A non-empty message gets a blank line before the links text, e.g. "Great app"
            // becomes "Great app\n\n" plus links; an empty message sends only the links.
            if (!textBody.isEmpty()) {
                textBody += "\n\n";
            }
            textBody += getString(R.string.feedback_share_msg_links, getPackageName());

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TITLE, subject);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, textBody);
            // Check if intent can be resolved
            if (shareIntent.resolveActivity(getPackageManager()) != null) {
                // Same launch rule as the calendar share: direct start on API 30 and above with
                // the chooser as fallback, chooser only below 30.
                if (AppSettings.apiAtLeast30) {
                    try {
                        startActivity(shareIntent);
                    } catch (Exception e) {
                        try {
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));
                        } catch (Exception e2) {
                            Toast toast = Toast.makeText(this, "Intent Error:\n" + e2.getMessage(), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }
                    }
                } else //noinspection deprecation
                {
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));
                }
            }
        } else if (EditCategoryDialog.class.equals(dialog.getClass()) ||
                ConfirmDialog.class.equals(dialog.getClass())) {
            // Forward category dialog results to the fragment
            ((CatEditFragment) currentFragment).onDialogClosed(dialog);
        }
    }
}
