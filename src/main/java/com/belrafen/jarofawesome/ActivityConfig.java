/*
 * Builds the settings screen. onCreate wires each row to a click listener, and five configure
 * methods each add a collapsible section whose header flips its container and arrow icon. Most
 * rows either write a negated boolean to AppSettings and read it back into a checkbox, or open a
 * dialog. Every dialog result comes back through onDialogConfirmed, which branches on the dialog's
 * exact class and, for OptionsDialog, on its numeric type. Style rows start ActivityTextStyle with
 * request code 23, and onActivityResult stores the returned style according to its section. Three
 * AsyncTasks, each holding the activity through a weak reference, check media files, reset private
 * data and load storage paths off the UI thread.
 */
package com.belrafen.jarofawesome;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.CategoryRegistry;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.PasswordCheckTask;
import com.belrafen.jarofawesome.utils.StorageFiles;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements every dialog listener used on this screen so that each dialog reports back to this
 * activity. The listener methods all lead into onDialogConfirmed, and a dialog class that it does
 * not match there is handed to the ActivityTabManager version.
 */
public class ActivityConfig extends ActivityTabManager
                            implements CheckboxesDialog.DialogCheckboxesListener, ConfirmDialog.ConfirmDialogListener, FeedbackDialog.FeedbackListener,
                            PasswordDialog.PasswordListener, OptionsDialog.OptionsListener, PremiumDialog.PremiumDialogListener,
                            ThemePickerDialog.ThemeChosenListener {
    /**
     * The anonymous listeners below use self because inside them `this` is the listener object,
     * not the activity, so calls that need a Context or the fragment manager go through this
     * field.
     */
    ActivityConfig self = this;

    /**
     * These label views are kept as fields so that onDialogConfirmed and onActivityResult can
     * rewrite them after a dialog or the style editor returns. tabOption stays null when the
     * main-tab row is hidden in configureJarStyles.
     */
    private TextView layoutTextOption, colorThemeOption, tabOption, homePageOption, titleStyleText, textStyleText, jarrableStyleText;
    /**
     * applockCheckBox and privateCheckBox are passed to PasswordCheckTask as the checkbox to act
     * on once a password check ends. privateCheckBox is also resynced from AppSettings in
     * onResume.
     */
    private CheckBox applockCheckBox, privateCheckBox, warningMediaCheckBox;
    /**
     * Tinted with accentColor in configurePrivacy and again by updateColors when onResume finds
     * that the accent color changed.
     */
    private ImageView privateIcon;
    /**
     * lastLayoutSetting holds the layout value seen before the orientation dialog opens, and is
     * compared against afterwards. mediaWarningAccepted mirrors the stored "show the warning"
     * flag. pathsLoaded stops LoadPathsTask from running again after it has filled the path texts
     * once.
     */
    private boolean lastLayoutSetting, mediaWarningAccepted, pathsLoaded = false;
    /**
     * Each label array is indexed directly by a stored setting (homePage, colorScheme, jarTab, and
     * gridLayout as 0 or 1), so every stored index has to lie within the length of its array.
     */
    private String[] layoutLabels, colorSchemeLabels, tabLabels, homePageLabels;
    /**
     * Cached accent color. onResume keeps the old value, reloads the settings and compares the two
     * to decide whether updateColors must run.
     */
    int accentColor;
    /**
     * Static, so one progress dialog reference is shared by every instance of this activity.
     * showProgress sets it, and registerScreenOffReceiver dismisses it and sets it back to null.
     */
    static ProgressDialog progressDialog;
    /**
     * First entry of a new password, kept between the two PasswordDialog rounds and compared with
     * the second entry. When both match, it is also the value that PasswordCheckTask receives.
     */
    String pendingPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, because every lookup in
        // onCreate and in the configure methods searches this view tree.
        setContentView(R.layout.activity_config);

        // Marks the about tab as the current one in the tab bar from ActivityTabManager. onResume
        // calls it again after reloading settings.
        setupTabs(R.id.activity_about);

        //Main options
        accentColor = AppSettings.getThemeColor(self, R.attr.themeColorAccent);

        View option = findViewById(R.id.config_home_page);
        homePageOption = option.findViewById(R.id.config_home_page_selected_option);
        homePageLabels = getResources().getStringArray(R.array.option_labels_homepage);
        // The label comes straight from the stored index. For example, homePage 2 shows the third
        // entry of option_labels_homepage.
        homePageOption.setText(homePageLabels[AppSettings.homePage]);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DialogFragment.show commits a fragment transaction, and that throws
                // IllegalStateException once the activity state has been saved. The empty catch
                // then just skips the dialog. Every dialog in this class is shown inside the same
                // kind of guard.
                try {
                    OptionsDialog homePageDialog = new OptionsDialog();
                    homePageDialog.setTitleRes(R.string.config_select_homepage);
                    homePageDialog.setLabels(homePageLabels);
                    // Type 1 is the tag that onDialogConfirmed matches for this dialog. It then
                    // rereads AppSettings.homePage to refresh the label.
                    homePageDialog.setDialogType(1);
                    // setRetainInstance keeps the fragment instance across configuration changes
                    // such as rotation, so an open dialog keeps the title, labels and type set
                    // here. Every dialog in this class sets it.
                    homePageDialog.setRetainInstance(true);
                    homePageDialog.show(getSupportFragmentManager(), "DialogOptions");
                }
                catch (IllegalStateException e){}
            } //onClick
        });

        View dateInputOption = findViewById(R.id.config_date_input);
        // From Marshmallow on, the date input row and its separator are hidden and no listener is
        // attached. The format option is offered only below that API level.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            dateInputOption.setVisibility(View.GONE);
            findViewById(R.id.config_date_input_separator).setVisibility(View.GONE);
        }
        else {
            final TextView dateInputOptionText = dateInputOption.findViewById(R.id.config_date_input_option);
            final String[] dateInputLabels = getResources().getStringArray(R.array.option_texts_date_input);
            // The stored dateInputFormat is used as an index into option_texts_date_input. The
            // same array serves as labels and values for the dialog, so positions in it must stay
            // stable.
            dateInputOptionText.setText(dateInputLabels[AppSettings.dateInputFormat]);
            dateInputOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        OptionsDialog dateInputDialog = new OptionsDialog();
                        dateInputDialog.setTitleRes(R.string.config_select_date_input_format);
                        dateInputDialog.setLabels(dateInputLabels);
                        dateInputDialog.setValues(dateInputLabels);
                        dateInputDialog.setDialogType(9);
                        // The dialog is given the label view to update, so type 9 needs no branch
                        // in onDialogConfirmed.
                        dateInputDialog.setSummaryView(dateInputOptionText);
                        dateInputDialog.setRetainInstance(true);
                        dateInputDialog.show(getSupportFragmentManager(), "DialogOptions");
                    }
                    catch (IllegalStateException e){}
                }
            });
        }

        findViewById(R.id.config_reminders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent configFrameIntent = new Intent( getBaseContext(), ActivityConfigFrame.class);
                configFrameIntent.setAction("notifications");
                // REORDER_TO_FRONT brings an existing ActivityConfigFrame instance forward instead
                // of stacking a new one, and NO_ANIMATION suppresses the transition. The action
                // string is the only difference between the reminders, widgets and
                // category-editing launches.
                configFrameIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                configFrameIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(configFrameIntent);
            } //onClick
        });
        findViewById(R.id.config_widgets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent configFrameIntent = new Intent( getBaseContext(), ActivityConfigFrame.class);
                configFrameIntent.setAction("widgets");
                configFrameIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                configFrameIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(configFrameIntent);
            } //onClick
        });

        //Theme
        findViewById(R.id.config_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ThemePickerDialog is offered from Lollipop on. Older devices get a message
                // dialog with not_supported_msg_color_themes instead. A confirmed theme choice
                // makes onDialogConfirmed call recreate() so the new theme is applied.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        ThemePickerDialog themePickerDialog = new ThemePickerDialog();
                        themePickerDialog.setRetainInstance(true);
                        themePickerDialog.show(getSupportFragmentManager(), "DialogColorTheme");
                    }
                    catch (IllegalStateException e){}
                }
                else {
                    try {
                        MessageDialog congratsDialog = new MessageDialog();
                        congratsDialog.setTitleAndMessage(R.string.not_supported_title, R.string.not_supported_msg_color_themes);
                        congratsDialog.show(getSupportFragmentManager(), "DialogInfo");
                    } catch (IllegalStateException e){}
                }
            } //onClick
        });
        View colorThemeOpt = findViewById(R.id.config_color_theme);
        colorThemeOption = findViewById(R.id.config_color_theme_option);
        colorSchemeLabels = getResources().getStringArray(R.array.color_scheme_labels);
        // colorScheme is used as an index into color_scheme_labels, so the array order must match
        // the stored values.
        colorThemeOption.setText(colorSchemeLabels[AppSettings.colorScheme]);
        colorThemeOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OptionsDialog colorThemeChooser = new OptionsDialog();
                    colorThemeChooser.setTitleRes(R.string.config_color_scheme);
                    colorThemeChooser.setLabels(colorSchemeLabels);
                    colorThemeChooser.setValues(colorSchemeLabels);
                    // Type 10 marks the color scheme dialog. onDialogConfirmed takes the label
                    // from the selected index, applies AppSettings.colorScheme as the default
                    // night mode and recreates the activity.
                    colorThemeChooser.setDialogType(10);
                    colorThemeChooser.setRetainInstance(true);
                    colorThemeChooser.show(getSupportFragmentManager(), "DialogOptions");
                }
                catch (IllegalStateException e){}
            } //onClick
        });
        //Jar props style
        configureJarStyles();
        //Note styles
        configureNoteStyles();
        //Privacy
        configurePrivacy();
        //Photos and files
        configurePhotoFiles();
        //Searching
        configureSearch();
        //Sharing
        configureShare();
        //Categories editing
        View configEditCats = findViewById(R.id.config_edit_cats);
        // Category editing is another ActivityConfigFrame launch, told apart from the others only
        // by the edit_cats action.
        configEditCats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent configFrameIntent = new Intent( getBaseContext(), ActivityConfigFrame.class);
                configFrameIntent.setAction("edit_cats");
                configFrameIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                configFrameIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(configFrameIntent);
            }
        });

        //Data deletion
        findViewById(R.id.config_delete_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CheckboxesDialog deleteAllDialog = new CheckboxesDialog();
                    deleteAllDialog.setTitleResId(R.string.dialog_data_to_delete);
                    deleteAllDialog.setMaxOptions(0);
                    // The indexes of the ticked delete_labels entries are what onDialogConfirmed
                    // receives. Index 0 has a special meaning there: it picks the message and
                    // marks the jar empty after deletion.
                    String[] options = getResources().getStringArray(R.array.delete_labels);
                    deleteAllDialog.setOptions(options);
                    deleteAllDialog.setRetainInstance(true);
                    deleteAllDialog.show(getSupportFragmentManager(), "DialogCheckboxes");
                }
                catch (IllegalStateException e){}
            } //onClick
        });

        //Backup & restore
        findViewById(R.id.config_drive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backup and restore opens its own activity, reordered to the front without
                // animation like the other launches on this screen.
                Intent gdriveIntent = new Intent(getBaseContext(), ActivityBackupAndRestore2.class);
                gdriveIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                gdriveIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(gdriveIntent);
            } //onClick
        });

        //Language
        TextView langOption = findViewById(R.id.config_lang_option);
        // Declared final so the click listener can capture it. The same array gives the dialog
        // both its labels and its values.
        final String langLabels[] = getResources().getStringArray(R.array.config_langs);
        // AppSettings.languageIndex is an index shared by config_langs and config_lang_codes, so both
        // arrays must keep the same order and length.
        langOption.setText(langLabels[AppSettings.languageIndex]);
        findViewById(R.id.config_lang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    OptionsDialog selectLangDialog = new OptionsDialog();
                    selectLangDialog.setTitleRes(R.string.config_lang);
                    selectLangDialog.setIconRes(R.drawable.ic_lang);
                    selectLangDialog.setLabels(langLabels);
                    selectLangDialog.setValues(langLabels);
                    selectLangDialog.setDialogType(44);
                    // Preselects the current language. onDialogConfirmed compares the confirmed
                    // index with languageIndex, so choosing the same entry again changes nothing.
                    selectLangDialog.setSelectedIndex(AppSettings.languageIndex);
                    selectLangDialog.setRetainInstance(true);
                    selectLangDialog.show(getSupportFragmentManager(), "DialogOptions");
                } catch ( IllegalStateException e ) {}
            }
        });

        // The URI permissions row is wired only from KitKat on. Older devices hide the row and its
        // separator instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.config_uri_permits).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent uriPermitsIntent = new Intent(getBaseContext(), ActivityUriPermits.class);
                    uriPermitsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    uriPermitsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(uriPermitsIntent);
                } //onClick
            });
        }
        else {
            findViewById(R.id.config_uri_permits).setVisibility(View.GONE);
            findViewById(R.id.config_uri_permits_separator).setVisibility(View.GONE);
        }

    } //onCreate

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the default back handling does not run here.
        // Instead, ActivityAboutMenu is brought to the front, or started if none is in the task.
        Intent goAboutIntent = new Intent(getApplicationContext(), ActivityAboutMenu.class);
        goAboutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(goAboutIntent);
    }


    @Override //No transition animation
    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();

        // canRefresh is inherited from ActivityTabManager. Only when it is set are the settings
        // reloaded and this screen resynced with values that may have changed elsewhere.
        if (canRefresh) {
            // Kept before reloading so that a changed accent color is detected. For example, if
            // accent A becomes B, updateColors recolors the private icon and the layout label; if
            // it stays A, nothing is repainted.
            int previousColor = accentColor;
            AppSettings.loadSettings(this);
            accentColor = AppSettings.getThemeColor(self, R.attr.themeColorAccent);
            if (accentColor != previousColor)
                updateColors();
            setupTabs(R.id.activity_about);
            // The same rule as in configurePhotoFiles. With Android 11 media handling the separate
            // android11 warning flag applies, otherwise the older one does.
            if(AppSettings.apiAtLeast29) mediaWarningAccepted = AppSettings.warningFirstImageAndroid11;
            else mediaWarningAccepted = AppSettings.firstImageWarning;
            // Resynced because loadSettings above may have changed privateFilterEnabled while the
            // checkbox still shows the state from before the pause.
            privateCheckBox.setChecked(AppSettings.privateFilterEnabled);
            // An empty jar hides the side tabs. Otherwise they are shown again only when
            // tagsChanged is set, so an unchanged non-empty jar leaves the tabs as they are.
            if(AppSettings.isEmptyJar)
                hideSideTabs();
            else if(AppSettings.tagsChanged)
                showSideTabs();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 23 is used only by the three style editors. A cancelled result, missing
        // data or an empty textStyle leaves every setting and preview unchanged.
        if( requestCode == 23 && resultCode == RESULT_OK && data != null){
            // section identifies which editor returned. A result without the extra defaults to 0
            // and is handled as the jar style.
            int section = data.getIntExtra("section", 0);
            String textStyle = data.getStringExtra("textStyle");

            if( textStyle != null && !textStyle.isEmpty() ) {
                if( section == 0 ) {
                    // For the jar style, only the first '|'-separated field is stored. For
                    // example, 'X|Y' stores 'X'. The preview renders the returned style plus the
                    // same fixed suffix that configureJarStyles appends, and jarNeedsRefresh is
                    // raised.
                    DateTextHelper.applyTextStyle(self, textStyle + "|0|0|5|0|0|0", jarrableStyleText);
                    AppSettings.setStringSetting(self, 48, textStyle.split("\\|")[0]);
                    AppSettings.jarNeedsRefresh = true;
                }
                else if( section == 1 ) {
                    // Title and text styles are stored whole. Raising recreateNotes and
                    // listNeedsRefresh, and calling clearNoteColumn on the matching note column,
                    // makes the change reach notes that are already shown.
                    DateTextHelper.applyTextStyle(self, textStyle, titleStyleText);
                    AppSettings.setStringSetting(self, 35, textStyle);
                    AppSettings.recreateNotes = true;
                    AppSettings.listNeedsRefresh = true;
                    NotesDatabase bd = NotesDatabase.getInstance(self);
                    bd.clearNoteColumn("titleStyle");
                }
                else {
                    // Any section other than 0 or 1 reaches this branch, so an unexpected value is
                    // handled as the text style.
                    DateTextHelper.applyTextStyle(self, textStyle, textStyleText);
                    AppSettings.setStringSetting(self, 36, textStyle);
                    AppSettings.recreateNotes = true;
                    AppSettings.listNeedsRefresh = true;
                    NotesDatabase bd = NotesDatabase.getInstance(self);
                    bd.clearNoteColumn("textStyle");
                }
            }
        }
    } //onActivityResult

    private void updateLayoutText(){
        // gridLayout true selects label 1 and false selects label 0, so config_layouts must list
        // the non-grid label first.
        int selected = AppSettings.gridLayout ? 1 : 0;
        layoutTextOption.setText(layoutLabels[selected]);
    }

    private void updateColors(){
        // Only privateIcon and layoutTextOption are recolored. tabOption keeps the accent color it
        // received when configureJarStyles ran.
        privateIcon.setColorFilter(accentColor);
        layoutTextOption.setTextColor(accentColor);
    }

    // FeedbackDialog, PasswordDialog and OptionsDialog call these; their branches below do the work.
    @Override
    public void onShare(DialogFragment dialog) {
        onDialogConfirmed(dialog);
    }

    @Override
    public void onPasswordEntered(DialogFragment dialog) {
        onDialogConfirmed(dialog);
    }

    @Override
    public void onOptionsSelected(DialogFragment dialog) {
        onDialogConfirmed(dialog);
    }

    @Override
    public void onDialogConfirmed(DialogFragment dialog) {
        // Set by the checkbox branch to the confirmation message and by the deletion branch to the
        // result toast.
        int resId;

        // Dialogs are matched by their exact runtime class through getClass(), so a subclass of
        // any of these would not match and would fall through to the ActivityTabManager handler at
        // the end.
        if( CheckboxesDialog.class.equals( dialog.getClass() ) ){
            List<Integer> checked = ((CheckboxesDialog) dialog).getCheckedOptions();
            // checked holds the ticked indexes of delete_labels, and the message depends on them.
            // For example, [1] gives dialog_delete_all_files, [0] gives dialog_delete_just_db, and
            // [0, 1] gives dialog_delete_all. The list is read at index 0, so at least one option
            // must be ticked.
            boolean deleteTarget = checked.get(0) == 0;
            resId = R.string.dialog_delete_all;
            if( !deleteTarget ) resId = R.string.dialog_delete_all_files;
            else if( checked.size() == 1 ) resId = R.string.dialog_delete_just_db;

            try{
                ConfirmDialog confirmDeleteDialog = new ConfirmDialog();
                confirmDeleteDialog.setResources(R.string.dialog_confirm_delete, resId, R.string.delete);
                // The checked indexes travel inside the confirm dialog so that the deletion branch
                // below can read them back after the user confirms.
                confirmDeleteDialog.setWidgetIds(checked);
                confirmDeleteDialog.setRetainInstance(true);
                confirmDeleteDialog.show(getSupportFragmentManager(), "DialogConfirm");
            }
            catch(IllegalStateException e){}
        }
        else if( ConfirmDialog.class.equals( dialog.getClass() ) ){
            ConfirmDialog confirmDeleteDialog = (ConfirmDialog)dialog;

            // The positive button resource tells the two ConfirmDialog uses apart. delete comes
            // from the data deletion flow above, and reset comes from the long click on the
            // private row.
            if( confirmDeleteDialog.getPosButton() == R.string.delete ) {
                List<Integer> checked = confirmDeleteDialog.getWidgetIds();
                // deleteData's boolean result chooses the toast: true shows config_msg_deleted_ok
                // and false shows config_msg_deleted_ko.
                boolean backupDeleted = DateTextHelper.deleteData(this, checked);
                resId = backupDeleted ? R.string.config_msg_deleted_ok : R.string.config_msg_deleted_ko;

                // When index 0 was ticked, the jar is marked empty and the side tabs are hidden.
                // This matches the isEmptyJar check that onResume makes on later visits.
                if( checked.get(0) == 0 ) {
                    AppSettings.setEmptyJar(this, true);
                    hideSideTabs();
                }

                Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
            }
            else if( confirmDeleteDialog.getPosButton() == R.string.reset ) {
                // ResetDataTask does the reset in the background. The value returned by
                // confirmDeleteDialog.isDismissed() is passed on as its keepFiles flag.
                new ResetDataTask(self, confirmDeleteDialog.isDismissed()).execute();
            }
        }
        else if( FeedbackDialog.class.equals( dialog.getClass() ) ) {
            // Called before the message is built, so it runs even when no app can receive the
            // share and the chooser is skipped.
            AppSettings.scheduleRateDate(this, 3);
            String feedbackText = ((FeedbackDialog) dialog).getMessage();
            // A typed message gets a blank line before the fixed links text. An empty message
            // sends only the links text.
            if (!feedbackText.isEmpty())
                feedbackText += "\n\n";
            feedbackText += getString(R.string.feedback_share_msg_links);
            String feedbackSubject = getString(R.string.feedback_share_subject);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // FLAG_ACTIVITY_NEW_DOCUMENT makes the launched share flow open as its own entry in
            // the recent tasks list.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TITLE, feedbackSubject);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, feedbackText);
            // resolveActivity returns null when no installed app handles ACTION_SEND for
            // text/plain. The chooser is then not started, and nothing is shown to the user.
            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(sendIntent, getString(R.string.compartir_usando)));
            }
        }
        else if( PasswordDialog.class.equals( dialog.getClass() ) ){
            // isPasswordSubmitted is true for the app lock flow, because markSubmitted is called
            // only from the app lock row and its confirm round. It is false for the private notes
            // flow, and every check below uses that flag to choose the target checkbox.
            PasswordDialog passwordDialog = (PasswordDialog)dialog;
            boolean validPwd = false;
            String password = passwordDialog.getPassword();

            // && binds tighter than ||, so this reads as (app lock flow with an app lock password)
            // or (private flow with a private password). When a password already exists it is only
            // checked, with false as the task's second target argument.
            if(AppSettings.hasAppLockPwd && passwordDialog.isPasswordSubmitted() ||
                AppSettings.hasPwd && !passwordDialog.isPasswordSubmitted() ) {
                //Check
                PasswordCheckTask checkTask = new PasswordCheckTask();
                checkTask.configure(this, getString(R.string.processing));
                if(passwordDialog.isPasswordSubmitted()) checkTask.setCheckBoxTargetLocked(applockCheckBox, false);
                else checkTask.setCheckBoxTarget(privateCheckBox, false);
                checkTask.execute(password);
            }
            else if(passwordDialog.getPositiveRes() == R.string.button_confirm) {
                if (pendingPassword != null && pendingPassword.equals(password))
                    validPwd = true;
                else {
                    Toast toast = Toast.makeText(this, R.string.error_pwd_different, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            } else {
                //Check again
                pendingPassword = password;
                try{
                    PasswordDialog pwdDialog = new PasswordDialog();
                    if( passwordDialog.isPasswordSubmitted() ) {
                        pwdDialog.markSubmitted();
                        pwdDialog.setResIds(R.string.applock_first_title, R.string.private_confirm,
                                R.string.button_confirm);
                    }
                    else pwdDialog.setResIds(R.string.private_first_title, R.string.private_confirm,
                                    R.string.button_confirm);
                    pwdDialog.setRetainInstance(true);
                    pwdDialog.show(getSupportFragmentManager(), "DialogPwd");
                }
                catch(IllegalStateException e){}
            }


            // Only a matched pair of entries reaches here. The check task receives true as its
            // second target argument and the confirmed pendingPassword.
            if(validPwd) {
                PasswordCheckTask checkTask = new PasswordCheckTask();
                checkTask.configure(self, getString(R.string.processing));
                if(passwordDialog.isPasswordSubmitted()) checkTask.setCheckBoxTargetLocked(applockCheckBox, true);
                else checkTask.setCheckBoxTarget(privateCheckBox, true);
                checkTask.execute(pendingPassword);
            } //If valid pwd
        }
        else if( OptionsDialog.class.equals( dialog.getClass() ) ){
            OptionsDialog optionFilter = (OptionsDialog)dialog;

            // The label comes from the selected index. setDefaultNightMode then applies
            // AppSettings.colorScheme, and recreate() rebuilds the screen so the mode takes effect
            // at once.
            if( optionFilter.dialogType == 10 ) {
                colorThemeOption.setText(colorSchemeLabels[optionFilter.getSelectedIndex()]);
                AppCompatDelegate.setDefaultNightMode(AppSettings.colorScheme);
                recreate();
            }
            else if( optionFilter.dialogType == 29 ) {
                // lastLayoutSetting holds the value from before the dialog. For example, false
                // before and true after gives layoutChanged true and label index 1. The same value
                // on both sides gives false and leaves the label alone.
                boolean orientationChanged = (lastLayoutSetting != AppSettings.gridLayout);
                AppSettings.layoutChanged = orientationChanged;
                if (orientationChanged) {
                    updateLayoutText();
                }
                lastLayoutSetting = AppSettings.gridLayout;
            }
            else if( optionFilter.dialogType == 44 ) {
                // Nothing happens when the same language is chosen. Otherwise the index and its
                // code from config_lang_codes are stored and applied. Below Android P recreate()
                // is used; from P on, ActivityLauncher is started and brought to the front
                // instead.
                if( optionFilter.getSelectedIndex()  != AppSettings.languageIndex ) {
                    AppSettings.languageIndex = optionFilter.getSelectedIndex();
                    String lang = getResources().getStringArray(R.array.config_lang_codes)[AppSettings.languageIndex];
                    AppSettings.setStringSetting(this, 44, lang);
                    AppSettings.setLanguage(this, lang, true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        recreate();
                    }
                    else {
                        Intent refreshIntent = new Intent(getApplicationContext(), ActivityLauncher.class);
                        refreshIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        refreshIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(refreshIntent);
                    }
                }
            }
            else if( optionFilter.dialogType == 1 ) {
                // Types 1 and 49 only refresh labels from AppSettings. tabOption is set only when
                // entryCount exceeds 30, and that is also the only case in which its dialog can be
                // opened.
                homePageOption.setText(homePageLabels[AppSettings.homePage]);
            }
            else if( optionFilter.dialogType == 49 ) {
                tabOption.setText(tabLabels[AppSettings.jarTab]);
            }
        }
        else if( ThemePickerDialog.class.equals( dialog.getClass() ) ) recreate();
        else if( PremiumDialog.class.equals( dialog.getClass() ) ) {
            // Confirming any PremiumDialog opens ActivityPremium. FROM_DIALOG tells that activity
            // it was reached from a dialog.
            Intent premiumIntent = new Intent(getBaseContext(), ActivityPremium.class);
            premiumIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            premiumIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            premiumIntent.putExtra("FROM_DIALOG", true);
            startActivity( premiumIntent );
        }
        else super.onDialogConfirmed(dialog);
    }


    /**
     * Sets up the collapsible jar section. The header's activated state serves as the open flag:
     * it starts false with the container gone, and each click flips it, shows or hides the
     * container and swaps the arrow between ic_more and ic_less. The other configure methods
     * repeat this pattern.
     */
    private void configureJarStyles(){
        final ImageView options_more = findViewById(R.id.config_jar_options_more);
        final View clickableOptions = findViewById(R.id.config_jar_options);
        View contentOptions = findViewById(R.id.config_jar_options_container);
        contentOptions.setVisibility(View.GONE);
        clickableOptions.setActivated(false);
        clickableOptions.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                v.setActivated( !v.isActivated() );
                if( v.isActivated() ) {
                    contentOptions.setVisibility(View.VISIBLE);
                    options_more.setImageResource(R.drawable.ic_less);
                }
                else {
                    contentOptions.setVisibility(View.GONE);
                    options_more.setImageResource(R.drawable.ic_more);
                }
            }
        });

        //Jar style (only for jarrable header).
        jarrableStyleText = findViewById(R.id.default_jarrable_style);
        String jarStyle;
        // defaultJarrableStyle holds a single field. The fixed suffix turns it into a full style
        // string for applyTextStyle, and onActivityResult appends the same suffix.
        jarStyle = AppSettings.defaultJarrableStyle + "|0|0|5|0|0|0";
        DateTextHelper.applyTextStyle(self, jarStyle, jarrableStyleText);
        final View.OnClickListener showJarStyleEditorListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without textStylesEntitled a PremiumDialog is shown instead of the editor, and
                // confirming it opens ActivityPremium through onDialogConfirmed.
                if (AppSettings.textStylesEntitled) {
                    Intent selectStyleIntent = new Intent(getBaseContext(), ActivityTextStyle.class);
                    selectStyleIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    selectStyleIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    selectStyleIntent.putExtra("section", 0); //Section 0 for jar style, 1 for title style, 2 for text style
                    selectStyleIntent.putExtra("textStyle", AppSettings.defaultJarrableStyle);
                    selectStyleIntent.putExtra("isJarrableStyle", true);
                    // Request code 23 is shared by the three style editors. The section extra is
                    // what onActivityResult uses to tell their results apart.
                    startActivityForResult(selectStyleIntent, 23);
                } else {
                    try {
                        PremiumDialog premiumDialog = new PremiumDialog();
                        premiumDialog.setMessageId(R.string.dialog_premium_text_styles);
                        premiumDialog.setRetainInstance(true);
                        premiumDialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e) {
                    }
                }
            } //onClick
        };
        // The preview text and its icon share one listener, so both open the same editor or the
        // same premium prompt.
        jarrableStyleText.setOnClickListener(showJarStyleEditorListener);
        findViewById(R.id.style_jarrable_icon).setOnClickListener(showJarStyleEditorListener);

        //Extra: Main Tab
        if (AppSettings.entryCount > 30L) {
            // The main-tab row appears only when entryCount exceeds 30. For example, 31 entries
            // show it and 30 hide it; in the hidden case tabOption and tabLabels stay null.
            tabOption = findViewById(R.id.config_jar_tab_option);
            tabOption.setTextColor(AppSettings.getThemeColor(self, R.attr.themeColorAccent));
            tabLabels = getResources().getStringArray(R.array.config_jar_tabs);
            tabOption.setText(tabLabels[AppSettings.jarTab]);
            findViewById(R.id.config_jar_tab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        OptionsDialog homePageDialog = new OptionsDialog();
                        homePageDialog.setTitleRes(R.string.config_jar_tab_title);
                        homePageDialog.setLabels(tabLabels);
                        homePageDialog.setValues(tabLabels);
                        // Type 49 is matched in onDialogConfirmed, which sets the label from
                        // AppSettings.jarTab.
                        homePageDialog.setDialogType(49);
                        homePageDialog.setRetainInstance(true);
                        homePageDialog.show(getSupportFragmentManager(), "DialogOptions");
                    }
                    catch (IllegalStateException e){}
                } //onClick
            });
        }
        else {
            findViewById(R.id.config_jar_tab).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the note section: the title and text style previews with their editors, the layout
     * picker, and a set of boolean toggles that each persist to AppSettings under their own key.
     */
    private void configureNoteStyles(){
        final ImageView styles_more = findViewById(R.id.config_note_options_more);
        final View clickableOptions = findViewById(R.id.config_note_options);
        final View contentOptions = findViewById(R.id.config_note_options_container);
        contentOptions.setVisibility(View.GONE);
        clickableOptions.setActivated(false);
        clickableOptions.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                v.setActivated( !v.isActivated() );
                if( v.isActivated() ) {
                    contentOptions.setVisibility(View.VISIBLE);
                    styles_more.setImageResource(R.drawable.ic_less);
                }
                else {
                    contentOptions.setVisibility(View.GONE);
                    styles_more.setImageResource(R.drawable.ic_more);
                }
            }
        });

        //Title style
        titleStyleText = findViewById(R.id.default_style_title);
        // Unlike the jar style, the title style is stored and rendered whole, with no suffix
        // appended.
        DateTextHelper.applyTextStyle(self, AppSettings.defaultTitleStyle, titleStyleText);
        final View.OnClickListener showTitleStyleEditorListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.textStylesEntitled){
                    Intent selectStyleIntent = new Intent(getBaseContext(), ActivityTextStyle.class);
                    selectStyleIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    selectStyleIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    selectStyleIntent.putExtra("section", 1); //Section 0 for jar style, 1 for title style, 2 for text style
                    selectStyleIntent.putExtra("textStyle", AppSettings.defaultTitleStyle);
                    // requireConfirm is sent for the title and text styles but not for the jar
                    // style. Those two results also touch existing notes in onActivityResult.
                    selectStyleIntent.putExtra("requireConfirm", true);
                    startActivityForResult(selectStyleIntent, 23);
                } else {
                    try {
                        PremiumDialog premiumDialog = new PremiumDialog();
                        premiumDialog.setMessageId(R.string.dialog_premium_text_styles);
                        premiumDialog.setRetainInstance(true);
                        premiumDialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e){}
                }
            } //onClick
        };
        titleStyleText.setOnClickListener(showTitleStyleEditorListener);
        findViewById(R.id.style_title_icon).setOnClickListener(showTitleStyleEditorListener);

        //Text style
        textStyleText = findViewById(R.id.default_style_text);
        DateTextHelper.applyTextStyle(self, AppSettings.defaultTextStyle, textStyleText);
        final View.OnClickListener showTextStyleEditorListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.textStylesEntitled){
                    Intent selectStyleIntent = new Intent(getBaseContext(), ActivityTextStyle.class);
                    selectStyleIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    selectStyleIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    selectStyleIntent.putExtra("section", 2); //Section 0 for jar style, 1 for title style, 2 for text style
                    selectStyleIntent.putExtra("textStyle", AppSettings.defaultTextStyle);
                    selectStyleIntent.putExtra("requireConfirm", true);
                    startActivityForResult(selectStyleIntent, 23);
                } else {
                    try {
                        PremiumDialog premiumDialog = new PremiumDialog();
                        premiumDialog.setMessageId(R.string.dialog_premium_text_styles);
                        premiumDialog.setRetainInstance(true);
                        premiumDialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e){}
                }
            } //onClick
        };
        textStyleText.setOnClickListener(showTextStyleEditorListener);
        findViewById(R.id.style_text_icon).setOnClickListener(showTextStyleEditorListener);

        //Orientation
        layoutTextOption = findViewById(R.id.config_layout_text_option);
        layoutTextOption.setTextColor(AppSettings.getThemeColor(self, R.attr.themeColorAccent));
        layoutLabels = getResources().getStringArray(R.array.config_layouts);
        // Captured here so that the first layout dialog result has a value to compare against.
        // onDialogConfirmed updates it after each comparison.
        lastLayoutSetting = AppSettings.gridLayout;
        updateLayoutText();
        findViewById(R.id.config_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OptionsDialog orientationDialog = new OptionsDialog();
                    orientationDialog.setTitleRes(R.string.config_layout_title);
                    orientationDialog.setLabels(layoutLabels);
                    orientationDialog.setValues(layoutLabels);
                    orientationDialog.setDialogType(29);
                    orientationDialog.setRetainInstance(true);
                    orientationDialog.show(getSupportFragmentManager(), "DialogOptions");
                }
                catch (IllegalStateException e){}

            } //onClick
        });

        //Media tabs
        final CheckBox mediaTabsCheckBox = findViewById(R.id.config_media_tabs_checkbox);
        // The toggles below follow one pattern. The negated AppSettings field is written under its
        // key, then the field is read back into the checkbox, so the checkbox shows whatever the
        // setter left in AppSettings.
        mediaTabsCheckBox.setChecked(AppSettings.showMediaTabs);
        View mediaTabsOption = findViewById(R.id.config_media_tabs);
        mediaTabsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean showMediaTabs = !AppSettings.showMediaTabs;
                AppSettings.setBooleanSetting(self, 59, showMediaTabs);
                mediaTabsCheckBox.setChecked(AppSettings.showMediaTabs);
            }
        });
        // Media labels
        final CheckBox mediaLabelsCheckBox = findViewById(R.id.config_note_media_labels_checkbox);
        mediaLabelsCheckBox.setChecked(AppSettings.showMediaButtonLabels);
        findViewById(R.id.config_note_media_labels).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean alwaysShowMediaLabels = !AppSettings.showMediaButtonLabels;
                AppSettings.setBooleanSetting(self, 42, alwaysShowMediaLabels);
                mediaLabelsCheckBox.setChecked(AppSettings.showMediaButtonLabels);
            }
        });
        //Large images
        final CheckBox largeImagesCheckBox = findViewById(R.id.config_big_images_checkbox);
        largeImagesCheckBox.setChecked(AppSettings.bigImages);
        findViewById(R.id.config_big_images).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean mainLargeImages = !AppSettings.bigImages;
                AppSettings.setBooleanSetting(self, 45, mainLargeImages);
                largeImagesCheckBox.setChecked(AppSettings.bigImages);
                // Large images also raise recreateNotes and listNeedsRefresh, which the other
                // toggles in this block do not.
                AppSettings.recreateNotes = true; //Recreate notes
                AppSettings.listNeedsRefresh = true; //Update list with changes
            }
        });
        //Tag suggestions
        final CheckBox extraAutoCheckBox = findViewById(R.id.config_tag_suggestions_checkbox);
        extraAutoCheckBox.setChecked(AppSettings.useTagSuggestions);
        findViewById(R.id.config_tag_suggestions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean extraAutoAnd = !AppSettings.useTagSuggestions;
                AppSettings.setBooleanSetting(self, 62, extraAutoAnd);
                extraAutoCheckBox.setChecked(AppSettings.useTagSuggestions);
            }
        });
        // Direct camera from the media button
        final CheckBox direCamMediaBCheckBox = findViewById(R.id.config_direct_camera_mediabutton_checkbox);
        direCamMediaBCheckBox.setChecked(AppSettings.directCameraButton);
        findViewById(R.id.config_direct_camera_mediabutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean direCamMediaB = !AppSettings.directCameraButton;
                AppSettings.setBooleanSetting(self, 69, direCamMediaB);
                direCamMediaBCheckBox.setChecked(AppSettings.directCameraButton);
            }
        });
        // Default mosaics
        final CheckBox defaultMosaicCheckBox = findViewById(R.id.config_default_mosaics_checkbox);
        defaultMosaicCheckBox.setChecked(AppSettings.mosaicByDefault);
        findViewById(R.id.config_default_mosaics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean defaultMosaic = !AppSettings.mosaicByDefault;
                AppSettings.setBooleanSetting(self, 67, defaultMosaic);
                defaultMosaicCheckBox.setChecked(AppSettings.mosaicByDefault);
            }
        });
        final CheckBox bigTextBoxCheckBox = findViewById(R.id.config_big_textbox_checkbox);
        bigTextBoxCheckBox.setChecked(AppSettings.bigTextbox);
        findViewById(R.id.config_big_textbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean bigTextBox = !AppSettings.bigTextbox;
                AppSettings.setBooleanSetting(self, 68, bigTextBox);
                bigTextBoxCheckBox.setChecked(AppSettings.bigTextbox);
            }
        });

        //Advanced settings
        final CheckBox checkboxLimit = findViewById(R.id.advanced_limit_height_checkbox);
        checkboxLimit.setChecked(AppSettings.limitEditTextHeight);
        findViewById(R.id.advanced_limit_height).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The advanced toggles negate inside the call, with no local, but follow the same
                // write-then-reread pattern as the toggles above.
                AppSettings.setBooleanSetting(self, 22, !AppSettings.limitEditTextHeight);
                checkboxLimit.setChecked(AppSettings.limitEditTextHeight);
            }
        });
        final CheckBox checkboxHide = findViewById(R.id.advanced_hide_checkbox);
        checkboxHide.setChecked(AppSettings.hideNontext);
        findViewById(R.id.advanced_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setBooleanSetting(self, 24, !AppSettings.hideNontext);
                checkboxHide.setChecked(AppSettings.hideNontext);
            }
        });
    } //ConfigureNoteStyles

    /**
     * Shows a progress dialog with the message at AppSettings.textSp16Px across its whole
     * length. Failure to show is ignored.
     */
    private void showProgress(String message){
        try {
            // progressDialog is replaced each time without dismissing an earlier one.
            // GenerateThumbsTask relies on this method having stored the dialog it later
            // dismisses.
            progressDialog = new ProgressDialog( self);

            SpannableString ss2 = new SpannableString(message);
            // The span covers the whole message, from 0 to message.length(), so every character
            // uses the textSp16Px size.
            ss2.setSpan(new AbsoluteSizeSpan(AppSettings.textSp16Px), 0, message.length(), 0);
            progressDialog.setMessage(ss2);
            progressDialog.show();
        }
        catch(IllegalStateException e){}
    }

    //Dismisses the progress dialog, if shown
    void registerScreenOffReceiver(){
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Runs NotesDatabase.checkMediaFiles off the UI thread. The weak reference does not keep the
     * activity alive, so a destroyed activity can be collected while the task runs. An empty
     * result string means success.
     */
    static class GenerateThumbsTask extends AsyncTask<Void, Void, String> {
        private WeakReference<ActivityConfig> configRef;

        GenerateThumbsTask(ActivityConfig configActivity) {
            this.configRef = new WeakReference<>(configActivity);
        }

        @Override
        protected String doInBackground(Void... avoid) {
            ActivityConfig configActivity = configRef.get();
            // Returned when the activity is gone or finishing. onPostExecute then does nothing,
            // because it checks the activity again.
            String log = "0/-1";
            if( configActivity != null && !configActivity.isFinishing() ) {
                NotesDatabase bd = NotesDatabase.getInstance(configActivity);
                log = bd.checkMediaFiles(configActivity);
            }
            return log;
        }

        @Override
        protected void onPostExecute(String log) {
            super.onPostExecute(log);

            ActivityConfig configActivity = configRef.get();
            if( configActivity != null && !configActivity.isFinishing() ) {
                String message = configActivity.getString( R.string.generate_thumbs_ok );
                // Any non-empty log is formatted into generate_thumbs_error; an empty one keeps
                // generate_thumbs_ok.
                if( !log.isEmpty() )
                    message = configActivity.getString(R.string.generate_thumbs_error, log);

                // Dismisses the progress dialog opened by the generate button before the result
                // toast is shown.
                configActivity.registerScreenOffReceiver();
                Toast.makeText(configActivity, message, Toast.LENGTH_SHORT).show();
            }
        } //When the task finishes
    } //class GenerateThumbsTask

    /**
     * Resets private data off the UI thread, holding the activity only weakly. It returns true
     * only after every reset step has run.
     */
    private static class ResetDataTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<ActivityConfig> activityRef;
        private boolean keepFiles;

        ResetDataTask(ActivityConfig activity, boolean keepFiles) {
            this.activityRef = new WeakReference<ActivityConfig>(activity);
            this.keepFiles = keepFiles;
        }

        @Override
        protected Boolean doInBackground(Void... avoid) {
            Boolean resetOk = false;
            Activity mActivity = activityRef.get();
            if( mActivity != null && !mActivity.isFinishing()) {
                // The steps run in order: delete the private notes, reload CategoryRegistry from
                // the same database, then reset the privacy settings, keeping files when keepFiles
                // is true.
                NotesDatabase bd = NotesDatabase.getInstance(mActivity);
                bd.deletePrivateNotes(mActivity);
                CategoryRegistry.load(bd);
                AppSettings.resetPrivacy(mActivity, keepFiles);
                resetOk = true;
            }

            return resetOk;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);

            Activity mActivity = activityRef.get();
            if( mActivity != null && !mActivity.isFinishing()) {
                // The result is false only when the activity was gone before the reset ran, and
                // then no toast is shown.
                if(ok) {
                    Toast.makeText(mActivity, R.string.reset_ok, Toast.LENGTH_SHORT).show();
                }
            }
        }
    } //ResetDataTask

    /**
     * Builds the search section. Three of its toggles are gated by searchEntitled and show a
     * PremiumDialog when that is off.
     */
    private void configureSearch(){
        View contentOptions;
        final ImageView options_more = findViewById(R.id.config_search_more);
        final View clickableOptions = findViewById(R.id.config_search_options);
        contentOptions = findViewById(R.id.config_search_options_container);
        contentOptions.setVisibility(View.GONE);
        clickableOptions.setActivated(false);
        clickableOptions.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                v.setActivated( !v.isActivated() );
                if( v.isActivated() ) {
                    contentOptions.setVisibility(View.VISIBLE);
                    options_more.setImageResource(R.drawable.ic_less);
                }
                else {
                    contentOptions.setVisibility(View.GONE);
                    options_more.setImageResource(R.drawable.ic_more);
                }
            }
        });

        // Text formatting when searching
        final CheckBox formatCheckBox = findViewById(R.id.config_search_text_formatting_checkbox);
        // The checkbox shows the stored value, and a click saves its opposite.
        formatCheckBox.setChecked(AppSettings.textFormatting);
        findViewById(R.id.config_search_text_formatting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean showFormatButtonsWhenSearching = !AppSettings.textFormatting;
                AppSettings.setBooleanSetting(self, 32, showFormatButtonsWhenSearching);
                formatCheckBox.setChecked(AppSettings.textFormatting);
                AppSettings.recreateNotes = true; //Recreate notes
                AppSettings.listNeedsRefresh = true; //Update list with changes
            }
        });
        // Search text anywhere
        final CheckBox searchAnywhereCB = findViewById(R.id.config_search_anywhere_checkbox);
        searchAnywhereCB.setChecked(AppSettings.searchAnywhere);
        findViewById(R.id.config_search_anywhere).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only with searchEntitled is the setting flipped and the notes and list refresh
                // flags raised. Otherwise the premium prompt is shown and the setting is
                // unchanged.
                if (AppSettings.searchEntitled) {
                    boolean searchAnywhere = !AppSettings.searchAnywhere;
                    AppSettings.setBooleanSetting(self, 33, searchAnywhere);
                    searchAnywhereCB.setChecked(AppSettings.searchAnywhere);
                    AppSettings.recreateNotes = true; //Recreate notes
                    AppSettings.listNeedsRefresh = true; //Update list with changes
                }
                else {
                    try {
                        PremiumDialog premiumDialog = new PremiumDialog();
                        premiumDialog.setMessageId(R.string.dialog_premium_search_options);
                        premiumDialog.setRetainInstance(true);
                        premiumDialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e){}
                }
            }
        });
        // Ignore tildes
        final CheckBox searchTildesCB = findViewById(R.id.config_search_tildes_checkbox);
        searchTildesCB.setChecked(AppSettings.searchIgnoreTildes);
        findViewById(R.id.config_search_tildes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppSettings.searchEntitled) {
                    boolean searchIgnoreTildes = AppSettings.searchIgnoreTildes;
                    AppSettings.setBooleanSetting(self, 41, !searchIgnoreTildes);
                    searchTildesCB.setChecked(AppSettings.searchIgnoreTildes);
                    AppSettings.recreateNotes = true; //Recreate notes
                    AppSettings.listNeedsRefresh = true; //Update list with changes
                }
                else {
                    try {
                        PremiumDialog premiumDialog = new PremiumDialog();
                        premiumDialog.setMessageId(R.string.dialog_premium_search_options);
                        premiumDialog.setRetainInstance(true);
                        premiumDialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e){}
                }
            }
        });
        // Search for names of media attachments
        final CheckBox medianamesCB = findViewById(R.id.config_search_medianames_checkbox);
        medianamesCB.setChecked(AppSettings.searchMediaNames);
        findViewById(R.id.config_search_medianames).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppSettings.searchEntitled) {
                    boolean searchMediaNames = AppSettings.searchMediaNames;
                    AppSettings.setBooleanSetting(self, 60, !searchMediaNames);
                    medianamesCB.setChecked(AppSettings.searchMediaNames);
                    // Only recreateNotes is raised here, not listNeedsRefresh as in the other
                    // search toggles.
                    AppSettings.recreateNotes = true; //Recreate notes
                }
                else {
                    try {
                        PremiumDialog premiumDialog = new PremiumDialog();
                        premiumDialog.setMessageId(R.string.dialog_premium_search_options);
                        premiumDialog.setRetainInstance(true);
                        premiumDialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e){}
                }
            }
        });
    } //configureSearch

    /**
     * Builds the storage path texts off the UI thread. The activity and both target views are held
     * weakly, and the results pass from doInBackground to onPostExecute through the two string
     * fields.
     */
    private static class LoadPathsTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityConfig> configRef;
        private final WeakReference<TextView> mediaPathView;
        private final WeakReference<TextView> thumbsPathView;
        private String mediaCopiesPath, thumbsPath;

        LoadPathsTask(ActivityConfig configActivity, TextView mediaPathView, TextView thumbsPathView) {
            this.configRef = new WeakReference<>(configActivity);
            this.mediaPathView = new WeakReference<>(mediaPathView);
            this.thumbsPathView = new WeakReference<>(thumbsPathView);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityConfig configActivity = configRef.get();
            if( configActivity != null && !configActivity.isFinishing() ) {
                //Get paths:
                String mediaCopiesPaths = "\n" + StorageFiles.getTypedDir(configActivity, 0).getPath();
                if (AppSettings.mmediaEntitled) {
                    mediaCopiesPaths += "\n" + StorageFiles.getTypedDir(configActivity, 1).getPath();
                }
                if (AppSettings.mmediaEntitled || AppSettings.mediaFilesEntitled) {
                    mediaCopiesPaths += "\n" + StorageFiles.getTypedDir(configActivity, 4).getPath();
                }
                mediaCopiesPath = configActivity.getString(R.string.config_media_copies_path, mediaCopiesPaths);

                File dir = StorageFiles.getPicturesDir(configActivity, "thumbs");
                thumbsPath = configActivity.getString(R.string.config_thumbs_path, dir.getPath());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            ActivityConfig configActivity = configRef.get();
            if( configActivity != null && !configActivity.isFinishing() ) {
                // The strings stay null when doInBackground found the activity gone, but this
                // branch runs only after the same check passes again.
                mediaPathView.get().setText(mediaCopiesPath);
                thumbsPathView.get().setText(thumbsPath);
                configActivity.pathsLoaded = true; //No need to load again
            }
        }
    } //LoadPathsTask

    /**
     * Builds the photos and files section: the storage paths, the media warning flag, per-type
     * copy toggles, thumbnail autosave and thumbnail generation.
     */
    private void configurePhotoFiles(){
        View contentOptions;
        final TextView mediaPaths = findViewById(R.id.config_media_copies_path);
        final TextView thumbsPath = findViewById(R.id.config_thumbs_path);
        final ImageView options_more = findViewById(R.id.config_photo_file_options_more);
        final View clickableOptions = findViewById(R.id.config_photo_file_options);
        contentOptions = findViewById(R.id.config_photo_file_options_container);
        contentOptions.setVisibility(View.GONE);
        clickableOptions.setActivated(false);
        clickableOptions.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                v.setActivated( !v.isActivated() );
                if( v.isActivated() ) {
                    contentOptions.setVisibility(View.VISIBLE);
                    options_more.setImageResource(R.drawable.ic_less);
                    // The path texts are filled only on the first expansion that finds pathsLoaded
                    // false. The flag is set only when a task finishes, so expanding again before
                    // that starts another task.
                    if(!pathsLoaded) {
                        new LoadPathsTask(self, mediaPaths, thumbsPath).execute();
                    }
                }
                else {
                    contentOptions.setVisibility(View.GONE);
                    options_more.setImageResource(R.drawable.ic_more);
                }
            }
        });

        //Media copies warning
        if(AppSettings.apiAtLeast29) {
            // From API 29 on, the disclaimer text is swapped for the android11 variant and the
            // explanation is hidden, and the android11 warning flag is used in place of the older
            // one.
            TextView warningDisclaimer = findViewById(R.id.config_media_disclaimer);
            warningDisclaimer.setText(R.string.config_use_copies_of_media_android11);
            findViewById(R.id.config_use_copies_of_media_explanation).setVisibility(View.GONE);
            mediaWarningAccepted = AppSettings.warningFirstImageAndroid11;
        }
        else mediaWarningAccepted = AppSettings.firstImageWarning;

        warningMediaCheckBox = findViewById(R.id.config_warning_media_checkbox);
        warningMediaCheckBox.setChecked(mediaWarningAccepted);
        findViewById(R.id.config_warning_media).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flipped state is saved. For example, if the warning is accepted (true),
                // tapping saves false, and accepted becomes false.
                if(AppSettings.apiAtLeast29) AppSettings.setBooleanSetting(getBaseContext(), 54, !mediaWarningAccepted);
                else AppSettings.setBooleanSetting(getBaseContext(), 40, !mediaWarningAccepted);
                // The local copy is flipped by hand instead of being reread from AppSettings.
                // onResume reloads it from the flag that matches the API level.
                mediaWarningAccepted = !mediaWarningAccepted;
                warningMediaCheckBox.setChecked(mediaWarningAccepted);
            }
        });

        //Media copies per type
        mediaPaths.setVisibility(View.VISIBLE);

        // Photos, videos, audio and files each have their own toggle and key, and each uses the
        // write-then-reread pattern.
        final CheckBox mediaPhotosCheckBox = findViewById(R.id.config_use_copies_of_photos_checkbox);
        mediaPhotosCheckBox.setChecked(AppSettings.clonePhotos);
        findViewById(R.id.config_use_copies_of_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean alwaysPhotos = !AppSettings.clonePhotos;
                AppSettings.setBooleanSetting(getBaseContext(), 55, alwaysPhotos);
                mediaPhotosCheckBox.setChecked(AppSettings.clonePhotos);
            }
        });
        final CheckBox mediaVideosCheckBox = findViewById(R.id.config_use_copies_of_videos_checkbox);
        mediaVideosCheckBox.setChecked(AppSettings.cloneVideos);
        findViewById(R.id.config_use_copies_of_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean alwaysVideos = !AppSettings.cloneVideos;
                AppSettings.setBooleanSetting(getBaseContext(), 56, alwaysVideos);
                mediaVideosCheckBox.setChecked(AppSettings.cloneVideos);
            }
        });
        final CheckBox mediaAudioCheckBox = findViewById(R.id.config_use_copies_of_audio_checkbox);
        mediaAudioCheckBox.setChecked(AppSettings.cloneAudio);
        findViewById(R.id.config_use_copies_of_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean alwaysAudio = !AppSettings.cloneAudio;
                AppSettings.setBooleanSetting(getBaseContext(), 57, alwaysAudio);
                mediaAudioCheckBox.setChecked(AppSettings.cloneAudio);
            }
        });
        final CheckBox filesCheckBox = findViewById(R.id.config_use_copies_of_files_checkbox);
        filesCheckBox.setChecked(AppSettings.cloneFiles);
        findViewById(R.id.config_use_copies_of_files).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean alwaysFiles = !AppSettings.cloneFiles;
                AppSettings.setBooleanSetting(getBaseContext(), 58, alwaysFiles);
                filesCheckBox.setChecked(AppSettings.cloneFiles);
            }
        });

        //Thumbs autosave
        if(AppSettings.saveThumbs) thumbsPath.setVisibility(View.VISIBLE);
        else thumbsPath.setVisibility(View.GONE);
        // The thumbnails path line follows saveThumbs both at setup and after each toggle, so it
        // is visible only while autosave is on.
        final CheckBox saveThumbsCheckBox = findViewById(R.id.config_save_thumbs_checkbox);
        saveThumbsCheckBox.setChecked(AppSettings.saveThumbs);
        findViewById(R.id.config_thumbs_autosave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.setBooleanSetting(getBaseContext(), 12, !AppSettings.saveThumbs);
                saveThumbsCheckBox.setChecked(AppSettings.saveThumbs);
                if(AppSettings.saveThumbs) thumbsPath.setVisibility(View.VISIBLE);
                else thumbsPath.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.config_thumbs_generate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task starts before the progress dialog is shown. onPostExecute runs later on
                // the UI thread, after this click handler returns, so the dialog is already stored
                // when the task dismisses it.
                new GenerateThumbsTask(self).execute();
                showProgress(getString(R.string.processing));
            }
        });
    } //configurePhotoFiles

    /**
     * Builds the sharing section. Tags and watermark are gated by shareEntitled; the mosaic and
     * keep-copy toggles are not.
     */
    private void configureShare(){
        View contentOptions;
        final ImageView options_more = findViewById(R.id.config_share_more);
        final View clickableOptions = findViewById(R.id.config_share_options);
        contentOptions = findViewById(R.id.config_share_options_container);
        contentOptions.setVisibility(View.GONE);
        clickableOptions.setActivated(false);
        clickableOptions.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                v.setActivated( !v.isActivated() );
                if( v.isActivated() ) {
                    contentOptions.setVisibility(View.VISIBLE);
                    options_more.setImageResource(R.drawable.ic_less);
                }
                else {
                    contentOptions.setVisibility(View.GONE);
                    options_more.setImageResource(R.drawable.ic_more);
                }
            }
        });

        final CheckBox shareTagsCheckBox = findViewById(R.id.config_share_tags_checkbox);
        shareTagsCheckBox.setChecked(AppSettings.shareTags);
        findViewById(R.id.config_share_tags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only with shareEntitled is the setting flipped and the checkbox reread.
                // Otherwise the watermark premium prompt is shown, even for the tags option.
                if (AppSettings.shareEntitled) {
                    AppSettings.setBooleanSetting(self, 26, !AppSettings.shareTags);
                    shareTagsCheckBox.setChecked(AppSettings.shareTags);
                }
                else {
                    try {
                        PremiumDialog premiumDialog = new PremiumDialog();
                        premiumDialog.setMessageId(R.string.dialog_premium_share_watermark);
                        premiumDialog.setRetainInstance(true);
                        premiumDialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e){}
                }
            }
        });
        final CheckBox watermarkCheckBox = findViewById(R.id.config_share_watermark_checkbox);
        watermarkCheckBox.setChecked(AppSettings.shareWatermark);
        findViewById(R.id.config_share_watermark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppSettings.shareEntitled) {
                    AppSettings.setBooleanSetting(self, 27, !AppSettings.shareWatermark);
                    watermarkCheckBox.setChecked(AppSettings.shareWatermark);
                }
                else {
                    try {
                        PremiumDialog premiumDialog = new PremiumDialog();
                        premiumDialog.setMessageId(R.string.dialog_premium_share_watermark);
                        premiumDialog.setRetainInstance(true);
                        premiumDialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e){}
                }
            }
        });

        final CheckBox mosaicChckBx = findViewById(R.id.config_share_mosaics_checkbox);
        mosaicChckBx.setChecked(AppSettings.sharePhotosInMosaic);
        findViewById(R.id.config_share_mosaics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.setBooleanSetting(self, 66, !AppSettings.sharePhotosInMosaic);
                mosaicChckBx.setChecked(AppSettings.sharePhotosInMosaic);
            }
        });
        final CheckBox keepSentCopyChb = findViewById(R.id.config_keep_copy_checkbox);
        keepSentCopyChb.setChecked(AppSettings.keepCopyShots);
        // Here the listener is on the checkbox itself rather than a row. The checkbox's own toggle
        // is then overwritten with the value just stored.
        keepSentCopyChb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.setBooleanSetting(getBaseContext(), 11, !AppSettings.keepCopyShots);
                keepSentCopyChb.setChecked(AppSettings.keepCopyShots);
            }
        });
    } //configureShare

    /**
     * Builds the privacy section with the app lock and private filter rows. Both lead into the
     * password flow of onDialogConfirmed, and the private row's long press can lead to
     * ResetDataTask.
     */
    private void configurePrivacy(){
        final ImageView options_more = findViewById(R.id.config_private_more);
        final View clickableOptions = findViewById(R.id.config_private_options);
        final View contentOptions = findViewById(R.id.config_private_container);
        privateIcon = findViewById(R.id.pivate_icon);
        // accentColor was read in onCreate before this method runs, so the tint matches the
        // current theme.
        privateIcon.setColorFilter(accentColor);
        contentOptions.setVisibility(View.GONE);
        clickableOptions.setActivated(false);
        clickableOptions.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                v.setActivated( !v.isActivated() );
                if( v.isActivated() ) {
                    contentOptions.setVisibility(View.VISIBLE);
                    options_more.setImageResource(R.drawable.ic_less);
                }
                else {
                    contentOptions.setVisibility(View.GONE);
                    options_more.setImageResource(R.drawable.ic_more);
                }
            }
        });

        View applockOption = findViewById(R.id.config_applock);
        applockCheckBox = findViewById(R.id.config_applock_checkbox);
        applockCheckBox.setChecked(AppSettings.appLockEnabled);
        applockOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning app lock off needs no password. Turning it on opens a password dialog
                // marked submitted, titled for entry when an app lock password exists and for
                // first-time setup otherwise.
                if( AppSettings.applockEntitled ) {
                    if (AppSettings.appLockEnabled) {
                        AppSettings.setBooleanSetting(self, 70, false);
                        applockCheckBox.setChecked(false);
                    }
                    else {
                        try {
                            PasswordDialog pwdDialog = new PasswordDialog();
                            pwdDialog.markSubmitted();
                            if(AppSettings.hasAppLockPwd) pwdDialog.setResIds(R.string.applock_activate_title, 0,
                                    android.R.string.ok);
                            else pwdDialog.setResIds(R.string.applock_first_title, R.string.applock_first_msg,
                                    android.R.string.ok);
                            pwdDialog.setRetainInstance(true);
                            pwdDialog.show(getSupportFragmentManager(), "DialogPwd");
                        } catch (IllegalStateException e) {}
                    }
                }
                else {
                    try {
                        PremiumDialog premiumDialog = new PremiumDialog();
                        premiumDialog.setMessageId(R.string.dialog_premium_applock);
                        premiumDialog.setRetainInstance(true);
                        premiumDialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e) {}
                }
            }
        });

        View privateOption = findViewById(R.id.config_private);
        privateCheckBox = findViewById(R.id.config_private_checkbox);
        privateCheckBox.setChecked(AppSettings.privateFilterEnabled);
        privateOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning the private filter off needs no password. privateOnly is cleared with
                // it, and the refresh and changed flags make the other screens pick up the change.
                if( AppSettings.privateFilterEnabled ) {
                    AppSettings.privateFilterEnabled = false;
                    AppSettings.privateOnly = false;
                    privateCheckBox.setChecked(false);
                    AppSettings.recreateNotes = true; //Recreate notes
                    AppSettings.listNeedsRefresh = true; //Update list with changes
                    AppSettings.jarNeedsRefresh = true;
                    AppSettings.settingsChanged  = true;
                    AppSettings.privateSettingsChanged = true;
                }
                else {
                    try {
                        PasswordDialog pwdDialog = new PasswordDialog();
                        // Turning the filter on always goes through a password dialog: plain entry
                        // when a private password exists, or the first-time explanation otherwise.
                        if(AppSettings.hasPwd) pwdDialog.setResIds(R.string.private_title, 0, android.R.string.ok);
                        else pwdDialog.setResIds(R.string.private_first_title, R.string.private_first,
                                android.R.string.ok);
                        pwdDialog.setRetainInstance(true);
                        pwdDialog.show(getSupportFragmentManager(), "DialogPwd");
                    }
                    catch(IllegalStateException e){}
                }
            }
        });

        privateOption.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The reset confirmation is offered only when a private password exists. Its reset
                // button is what onDialogConfirmed checks to start ResetDataTask.
                if(AppSettings.hasPwd){
                    ConfirmDialog confirmDialog = new ConfirmDialog();
                    // The reset button resource is what onDialogConfirmed checks to start
                    // ResetDataTask.
                    confirmDialog.setResources(R.string.dialog_confirm_reset_pwd, R.string.reset_pwd, R.string.reset);
                    confirmDialog.setIconRes(R.drawable.ic_private);
                    confirmDialog.setRetainInstance(true);
                    confirmDialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                }
                // Returning true consumes the long press, so the row's normal click does not also
                // run when the long click ends.
                return true;
            }
        });
    } //configurePrivacy
}
