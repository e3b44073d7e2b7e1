/*
 * Runs the screen for writing or editing one dated entry: a title, numbered sections that each
 * hold text and up to six media items, tags, categories, a private flag and a star. onCreate reads
 * intent extras (shared text and media, an entry id to edit, a preset date), or after recreation
 * the record parked in the static noteToEdit, then builds one section view per section and wires
 * every button. Media buttons go through launchMediaPicker, and the picked items come back in
 * onActivityResult grouped by request code. They are stored in per-section SparseArrays keyed by
 * view index and drawn by bindSection, while every dialog result meets in onDialogConfirmed.
 * Saving builds an ItemRecord with buildAweFromForm and hands it to SaveAweTask; closeAwe or that
 * task clears the static fields so the next launch starts fresh.
 */
package com.belrafen.jarofawesome;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.media.MediaItem;
import com.belrafen.jarofawesome.media.PaletteItem;
import com.belrafen.jarofawesome.notifications.JobWriteReminder;
import com.belrafen.jarofawesome.notifications.NotificationHelper;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.BitmapUtils;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.utils.CategoryRegistry;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.MediaUtils;
import com.belrafen.jarofawesome.utils.NoteMediaLoader;
import com.belrafen.jarofawesome.utils.PasswordCheckTask;
import com.belrafen.jarofawesome.utils.SmartEditText;
import com.belrafen.jarofawesome.utils.StorageFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Input page for creating and editing an entry with sections, media, tags and categories.
 */
public class ActivityAddAwe extends ThemedActivity
        implements DatePickerDialog2.DatePickerListener,
        EditCategoryDialog.CategoryEditListener, ConfirmDialog.ConfirmDialogListener,
        DateInputDialog.DateInputListener, PasswordDialog.PasswordListener, PremiumDialog.PremiumDialogListener, ReorderDialog.ReorderListener,
        OnlineMediaDialog.OnlineMediaListener, LayoutSelectDialog.LayoutSelectListener, CloneConfirmDialog.CloneListener, MediaWarningDialog.MediaWarningListener {

    /**
     * Set in onDialogConfirmed whenever a category is created, edited or deleted. The cancel
     * button reads it to raise the refresh flags of the other screens, and closeAwe and
     * SaveAweTask clear it. Being static, it outlives this activity instance.
     */
    static boolean categoriesChanged;//flag if categories were edited
    /**
     * Target of the last camera capture, as either a MediaStore content URI string or a plain file
     * path. launchMediaPicker fills one and nulls the other, so onActivityResult can tell a photo
     * from a video capture. PhotoUriCleanupTask deletes an unused target, and closeAwe and
     * SaveAweTask reset both.
     */
    static String pendingPhotoPath, pendingVideoPath;//targets of the last camera capture
    /**
     * Record shown in the form. onCreate loads it from the "awe" extra, and onSaveInstanceState
     * replaces it with the current form contents so that loadEditingState can rebuild the sections
     * after recreation. Being static, it must be nulled by closeAwe or SaveAweTask, or the next
     * launch would show the old entry.
     */
    static ItemRecord noteToEdit;
    /**
     * Within this file it is only reset, in SaveAweTask.onPostExecute.
     */
    static String cachedPath;
    /**
     * True while an existing entry is edited. SaveAweTask uses it to choose update or insert, and
     * resolveMediaUri, readMediaMetadata and fallbackResolveMedia skip copying media dates into
     * aweDate while it is set. onCreate resets it when the intent has no extras.
     */
    private static boolean isEditing;//editing an existing entry
    /**
     * Media items whose URI permission fallbackResolveMedia tried to persist. SaveAweTask stores
     * them with the saved entry's id. closeAwe releases each permission the database no longer
     * references, and the per-item delete button releases single ones.
     */
    private static List<MediaItem> permittedUris = new ArrayList<>();//list of URIs that have to be added to db

	/**
	 * Flags of the waitForTitleInput polling loop. waitingForInput keeps polling alive, and
	 * inputPending marks that a poll has run and not yet ended, so focus listeners can restart the
	 * loop. hideKeyboardAndReset clears both, which makes the next scheduled poll stop.
	 */
	boolean waitingForInput = false, inputPending = false;
    /**
     * Filled by readScreenMetrics in pixels. previewWidth sizes the media previews passed to
     * NoteMediaLoader, and sectionMaxHeight caps section editors when limitEditTextHeight is on.
     */
    int screenWidth, screenHeight, previewWidth, sectionMaxHeight;
    boolean isPortrait;
	InputMethodManager imm;
	/**
	 * Alias of this activity for use inside anonymous listeners and runnables, where the bare this
	 * would mean the inner object.
	 */
	ActivityAddAwe self = this;

	ScrollView scrollView;
	HorizontalScrollView tagScroll;
	LinearLayout aweContainer, catContainer, tagContainer, sectionsContainer;
	View dateLast, footer, editBack, buttonOk, nontextContainer, addSectionButton, advancedEditContainer, titleContainer,
            dateToday, dateYesterday, datePicker, privateFilter;
	EditText titleText, keywordsText, activeSectionText;
	SmartEditText advancedEdit;
	TextView dateDisplay, categoryDisplay;
	FrameLayout editedCategory;
	ImageView iconOk, privateIcon, deleteIcon;
	CheckBox privateCheckbox;
    View pendingMediaButton = null;

	/**
	 * First entry of a new password. The confirmation dialog's entry must equal it before
	 * PasswordCheckTask stores it.
	 */
	String firstPassword;
    /**
     * Entry date as the int produced by DateTextHelper.toIsoDate; 0 means not yet set.
     * setupDateButtons fills it from the record, presetDate or the current day, and picked media
     * may move it to the day they were taken.
     */
    int aweDate = 0;//new date is always current date, highlighted date can be changed
    /**
     * Computed once in onCreate; applyCursorDate compares aweDate against them to decide which
     * date button to highlight.
     */
    int today, yesterday;//today's and yesterday's date, unchanged
    /**
     * dateOverridden is true after a date came from the picker or the last-date button, and
     * buildAweFromForm then remembers the date for new entries. launchApp makes closeAwe and
     * SaveAweTask start ActivityLauncher before finishing.
     */
    boolean dateOverridden = false, launchApp = false;
    boolean advancedEditorShown = false;

	// Tags
	String tagString = "|";

    /**
     * isShared marks that media arrived through ACTION_SEND. onResume handles the queued URIs
     * once, then sets sharedHandled, which the advanced editor's focus listener requires before it
     * opens the editor.
     */
    boolean isShared = false, sharedHandled = false;

    //note media
	CategoryLayoutBuilder categoryBuilder;
	PackageManager packageManager;
	boolean hasCamera;
	/**
	 * Parsed from the tag of the tapped media button and read by the switch in launchMediaPicker
	 * and by the clone decisions in onActivityResult.
	 */
	int mediaSource;//type of the media source button
	/**
	 * Extra scroll distance so the keyword field stays above the soft keyboard.
	 */
	int keyboardOffset;
	/**
	 * Read by setupDateButtons as the date when aweDate is still 0 and no record is edited.
	 */
	Integer presetDate = null;
	/**
	 * Working lists of the section being filled. They usually alias the lists stored in
	 * sectionPaths, sectionTypes and sectionCaptions, so appending to them changes the stored
	 * section. The three lists of a section must stay the same length and order, since index i of
	 * each describes one media item.
	 */
	List<String> mediaPaths = new ArrayList<>(), captions = new ArrayList<>();
	List<Integer> mediaTypes = new ArrayList<>();

    /**
     * Section text keyed by section index. After buildAweFromForm runs it holds only the non-empty
     * sections, renumbered from 0.
     */
    SparseArray<String> sectionTexts = new SparseArray<>();
    /**
     * Media paths and captions per section, keyed by the index of the section view in
     * sectionsContainer.
     */
    SparseArray<List<String>> sectionPaths = new SparseArray<>(),
            sectionCaptions = new SparseArray<>();//captions
    /**
     * Media type codes per section, parallel to sectionPaths. Values of 10 and above mark items
     * kept as content URIs; subtracting 10 gives the code of the same kind held as a local file.
     */
    SparseArray<List<Integer>> sectionTypes = new SparseArray<>();
    /**
     * Mosaic layout label per section; missing keys fall back to AppSettings.mosaicStyleLabel in
     * getSectionMosaicStyle.
     */
    SparseArray<String> mosaicStyles = new SparseArray<>();//mosaicLayout
    SparseArray<String> textStyles = new SparseArray<>();//text style per section
    String titleStyle = AppSettings.defaultTitleStyle;
    SparseBooleanArray sectionFlags = new SparseBooleanArray();
    /**
     * activeSection is the section that receives picker results. lastSection is the index of the
     * last section view, so valid section indices run from 0 to lastSection.
     */
    int activeSection = 0, lastSection = 0;
    /**
     * Lets onResume write the stored section texts into their views only once, after the views
     * exist.
     */
    boolean firstResume = true;
    /**
     * URIs waiting to be copied into app storage by MediaLoadTask, filled when cloning is on or
     * when a URI permission could not be persisted.
     */
    List<Uri> cloneUris = new ArrayList<>();

	//extras for other data types
	String sharedText = null, sharedTitle = null;//shared text of memory objects
    /**
     * Cached result of AppSettings.hasReadStoragePermission. It decides whether media buttons open
     * a picker or ask for permission, and onRequestPermissionsResult refreshes it.
     */
    boolean hasStoragePermission;

	@Override
	@SuppressLint("UnsupportedChromeOsCameraSystemFeature")
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before bindViews, which looks up every view by id.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_awe);
        self = this;

        // Settings are loaded first because nearly every later step reads AppSettings flags.
        AppSettings.loadSettings(this);
        // Both day values are fixed for the life of the activity; yesterday is today shifted back
        // by one day.
        today = DateTextHelper.toIsoDate(0L);
        yesterday = DateTextHelper.addToIsoDate(today, -1, 0);

        // Five times dp10Px; for example, a dp10Px of 30 px gives a 150 px offset.
        keyboardOffset = AppSettings.dp10Px * 5;//extra scrolling to adjust for keyboard

        ContextCompat.getColor(this, R.color.colorGris);
		packageManager = getPackageManager();
		// Above API 16 FEATURE_CAMERA_ANY also counts front and external cameras; older releases
		// only offer FEATURE_CAMERA.
		if (Build.VERSION.SDK_INT > 16) hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
		else hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);

		final float d = getResources().getDisplayMetrics().density;

		// Must run before section views are made, because sectionMaxHeight and previewWidth come
		// from these metrics.
		readScreenMetrics();
		// Holds the selected category ids and draws the category and tag buttons.
		categoryBuilder = new CategoryLayoutBuilder(this);

		// Fresh arrays, so the sharing branch below writes its media into an empty section 0.
		sectionTexts = new SparseArray<>();
		sectionPaths = new SparseArray<>();
		sectionTypes = new SparseArray<>();

		// Every later step touches the views, so they are bound before any listener or data is
		// applied.
		bindViews();

        // Read before the sharing branch, which needs it to accept shared media.
        hasStoragePermission = AppSettings.hasReadStoragePermission(self);

		// After recreation the launchApp flag comes back from the saved state, because the intent
		// branch below is skipped.
		if (savedInstanceState != null) if (savedInstanceState.containsKey("launchApp")) launchApp = true;

		// The intent is only parsed on first creation. After rotation the "rotation" key is
		// present and the form comes back through noteToEdit instead.
		if (savedInstanceState == null || !savedInstanceState.containsKey("rotation")) {
			Intent intentExtras = getIntent();

			if (intentExtras != null) {
				// The "WidgetAddMemory" extra marks a launch from outside the main screens;
				// closing then opens ActivityLauncher.
				launchApp = intentExtras.hasExtra("WidgetAddMemory");

				// Text falls back to the HTML text extra, and the title falls back to the subject
				// extra.
				sharedText = intentExtras.getStringExtra(Intent.EXTRA_TEXT);
				if (sharedText == null) sharedText = intentExtras.getStringExtra(Intent.EXTRA_HTML_TEXT);
				sharedTitle = intentExtras.getStringExtra(Intent.EXTRA_TITLE);
				if (sharedTitle == null) sharedTitle = intentExtras.getStringExtra(Intent.EXTRA_SUBJECT);

                //Sharing from other app
                if (intentExtras.getType() != null) {//ACTION_SEND and ACTION_SEND_MULTIPLE
                    // Only ACTION_SEND and ACTION_SEND_MULTIPLE with a MIME type are handled as
                    // shares.
                    if (Intent.ACTION_SEND.equals(intentExtras.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intentExtras.getAction())) {
                        launchApp = true;
                        isShared = true;

                        // Shared entries start on today's date, which lets the media date readers
                        // later move aweDate to the day the media was taken.
                        aweDate = today;

                        sharedText = intentExtras.getStringExtra(Intent.EXTRA_TEXT);
                        if (sharedText == null) sharedText = intentExtras.getStringExtra(Intent.EXTRA_HTML_TEXT);
                        sharedTitle = intentExtras.getStringExtra(Intent.EXTRA_TITLE);
                        if (sharedTitle == null) sharedTitle = intentExtras.getStringExtra(Intent.EXTRA_SUBJECT);

                        // From API 29 on, shared URIs are accepted without the storage permission;
                        // otherwise a toast asks for it.
                        if (hasStoragePermission || Build.VERSION.SDK_INT >= 29)
                        {
                            // ACTION_SEND carries one stream URI; ACTION_SEND_MULTIPLE carries a
                            // list.
                            if (Intent.ACTION_SEND.equals(intentExtras.getAction()))//only one URI
                            {
                                Uri imageUri = intentExtras.getParcelableExtra(Intent.EXTRA_STREAM);
                                if (imageUri != null) {
                                    // With clonePhotos the URI is queued and copied later by
                                    // processPendingUris from onResume; otherwise handleMediaUri
                                    // appends it to mediaPaths and mediaTypes at once.
                                    if (AppSettings.clonePhotos) cloneUris.add(imageUri);//clone this image
                                    else handleMediaUri(imageUri, 11, intentExtras);
                                }
                            } else {
                                ArrayList<Uri> photoUris = intentExtras.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                                if (photoUris != null) {
                                    for (Uri photoUri : photoUris) {
                                        if (AppSettings.clonePhotos) cloneUris.add(photoUri);
                                        else handleMediaUri(photoUri, 11, intentExtras);

                                        // Counts both direct and queued items. For example, 8
                                        // shared URIs with cloning on queue 6 and stop.
                                        if (mediaPaths.size() + cloneUris.size() >= 6) break;//max 6 per section
                                    }
                                }
                            }

                            // handleMediaUri only fills mediaPaths and mediaTypes, so they are
                            // stored as section 0 here; bindSection draws them when
                            // loadEditingState builds that section.
                            if (mediaPaths.size() > 0) //manually save images for section without UI update
                            {
                                sectionPaths.put(0, mediaPaths);
                                sectionTypes.put(0, mediaTypes);
                            }
                        } else {
                            // Without the permission below API 29, the shared media are dropped
                            // and only text and title are kept.
                            Toast msg = Toast.makeText(self, R.string.permits_msg_show, Toast.LENGTH_LONG);
                            msg.setGravity(Gravity.CENTER, 0, 0);
                            msg.show();
                        }
                    }
                }

                // An "awe" id loads that entry for editing; otherwise a "date" extra presets the
                // date.
                Bundle extras = intentExtras.getExtras();
                if (extras != null) {
                    if (extras.containsKey("awe")) {
                        noteToEdit = NotesDatabase.getInstance(this).getNoteById(extras.getInt("awe"));
                        if (noteToEdit != null) {
                            noteToEdit.getCategoryIds();
                            isEditing = true;//editing existing item
                        }
                    } else if (extras.containsKey("date")) aweDate = extras.getInt("date");
                } else if (isEditing) {
                    // isEditing and noteToEdit are static and may still hold an earlier edit, so a
                    // launch without extras clears them.
                    isEditing = false;
                    noteToEdit = null;
                }
            }
		}
		// Categories of the edited or restored record are marked selected before refreshCategories
		// draws them.
		if (noteToEdit != null && noteToEdit.getCategoryIds() != null) {
			//re-create selected categories
			for (final int categoryId : noteToEdit.getCategoryIds()) categoryBuilder.addSelectedId(categoryId);
		}

		// Needed by every show and hide call of the soft keyboard in this class.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 32 percent of the screen height; for example, 2000 px gives 640 px.
		sectionMaxHeight = (int) (screenHeight * 0.32F);

        // Builds the section views, and with them activeSectionText for section 0, which
        // setupListeners then uses.
        loadEditingState();

		// Runs after loadEditingState because the listeners read activeSectionText and the
		// record's title and tags.
		setupListeners();
		// false draws the categories without the default category set.
		refreshCategories(false);

		// The date, private and star buttons read noteToEdit to show the stored state.
		setupBottomButtons();
        setupDateButtons();
        setupPrivateButton();
        setupSuperButton();

		// Focus goes to the container so no text field opens the keyboard on start.
		aweContainer.requestFocus();
	}

    /**
     * Creates the section views from noteToEdit, or a single empty section 0 for a new entry, and
     * wires the add-section button.
     */
    private void loadEditingState() {
        if (noteToEdit != null) {
            // getMaxIndex serves as the section count. For example, 3 creates views 0, 1 and 2,
            // and the decrement below leaves lastSection at 2.
            lastSection = noteToEdit.getMaxIndex();
            // Texts and styles are only taken when the record has a title value.
            if (noteToEdit.getTitle() != null) {
                sectionTexts = noteToEdit.getRawTitles();
                textStyles = noteToEdit.getExtras();
            }
            // Paths, type codes, captions and mosaic labels are loaded together, since bindSection
            // reads all four for each section.
            if (noteToEdit.hasSources()) {
                sectionPaths = noteToEdit.getSourceUrls();
                sectionTypes = noteToEdit.getSourceIds();
                sectionCaptions = noteToEdit.getPlaceholderLists();
                mosaicStyles = noteToEdit.getLabels();
            }

            // false skips focusing, so no section view opens the keyboard while the form is built.
            for (int i = 0; i < lastSection; i++) addSectionView(i, false);
            // Turns the count into the index of the last section.
            lastSection--;
        } else {
            // Shared text goes into section 0; onResume copies it into the view on first resume.
            if (sharedText != null) sectionTexts.put(0, sharedText);
            addSectionView(0, false);
        }

        // Without the sections entitlement, a premium dialog opens instead of a new section.
        addSectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-increment so the new key equals the child index the view receives in
                // sectionsContainer.
                if (AppSettings.sectionsEntitled) addSectionView(++lastSection, true);
                else
                    try {
                        // show can throw IllegalStateException once the activity state is saved,
                        // so the dialog is skipped then.
                        final PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessageId(R.string.dialog_premium_sections);
                        dialog.setCancelable(true);
                        dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
            }
        });
    }

    /*
    * Polls until the advanced editor reports the end of input, then returns to the section view
    * */
	final synchronized void waitForTitleInput() {
		// Polls every 300 ms while waitingForInput is set, scheduling the next poll from inside
		// the current one. It ends when hideKeyboardAndReset clears waitingForInput, or when
		// advancedEdit.consumeBackPressed reports true, after which the editor text goes back to
		// the section and the keyboard closes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// A poll that finds waitingForInput cleared also clears inputPending, which tells
				// the focus listeners no loop is running.
				if (waitingForInput) {
					// Marks a running loop, so a focus change during it can restart polling.
					inputPending = true;
					// Back in the advanced editor ends the input.
					if (advancedEdit.consumeBackPressed()) {
						waitingForInput = false;
						inputPending = false;

						// In hideNontext mode the advanced editor stands in for the section field,
						// so its text must be copied back before the editor hides.
						if (AppSettings.hideNontext) {
							// Copying first matters, since hideAdvancedEditor only changes
							// visibility and the text would otherwise stay in the hidden editor.
							activeSectionText.setText(advancedEdit.getText());
							imm.hideSoftInputFromWindow(advancedEdit.getWindowToken(), 0);
							hideAdvancedEditor();

							scrollToView(activeSectionText);

                            // activeSection can change before the delayed runnable runs, so the
                            // index is captured now.
                            final int section = activeSection;//Prevent change due to asynchrony
							// After 400 ms the layout has settled enough to scroll to the section.
							// A last reset follows after 5 seconds and clears waitingForInput
							// again.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
                                    // Section views are found by child index, which equals the
                                    // section key.
                                    final EditText sectionText = ((ConstraintLayout) sectionsContainer.getChildAt(section)).findViewById(R.id.section_text);

                                    scrollToView(sectionText);
									hideKeyboardAndReset();
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											hideKeyboardAndReset();
                                            waitingForInput = false;//prevent new executions
										}
									}, 5000);
								}
							}, 400);
						}

						// Runs in both modes and ends the input session.
						hideKeyboardAndReset();
					} else waitForTitleInput();
				} else inputPending = false;
			}
		}, 300);
	}

    /**
     * Leaves the screen without saving. It clears the static state, releases URI permissions taken
     * for this draft, and optionally opens ActivityLauncher.
     */
    private void closeAwe() {
        // Static fields would otherwise carry this draft into the next launch.
        noteToEdit = null;
        pendingPhotoPath = null;
        pendingVideoPath = null;
        categoriesChanged = false;
        isEditing = false;

        // Persistable URI permissions exist from KitKat on. Each one taken this session is
        // released only if no saved entry still uses the URI.
        if (!permittedUris.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final NotesDatabase db = NotesDatabase.getInstance(self);
            for (final MediaItem item : permittedUris) {
                if (db.isUriUnused(item.getUriString()))
                    getContentResolver().releasePersistableUriPermission(item.toUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            permittedUris.clear();
        }
        // Queued copies are dropped so no MediaLoadTask starts for a closed draft.
        cloneUris.clear();

        // Stops any running waitForTitleInput loop at its next poll.
        waitingForInput = false;
        // The target index passed to ActivityLauncher depends on whether the jar is empty.
        if (launchApp) {
            if (AppSettings.isEmptyJar) ActivityLauncher.startTarget(self, 0);
            else ActivityLauncher.startTarget(self, 4);
        }
        // finish runs last, after the static state is cleared.
        finish();
    }

	/**
	 * Binds the view fields by id; it must run before any method that touches them.
	 */
	private void bindViews() {
		scrollView = (ScrollView) findViewById(R.id.awe_scroll);
		tagScroll = (HorizontalScrollView) findViewById(R.id.awe_tag_scroll);
		aweContainer = (LinearLayout) findViewById(R.id.awe_container);
		tagContainer = (LinearLayout) findViewById(R.id.awe_tag_container);
		titleContainer = findViewById(R.id.title_container);
		titleText = (EditText) findViewById(R.id.awe_title);
		keywordsText = (EditText) findViewById(R.id.awe_keywords);
		dateToday = findViewById(R.id.awe_date_today);
		dateYesterday = findViewById(R.id.awe_date_yesterdate);
		datePicker = findViewById(R.id.awe_date_picker);
		categoryDisplay = (TextView) findViewById(R.id.awe_cat_display);
		catContainer = (LinearLayout) findViewById(R.id.awe_cat_container);

		advancedEditContainer = findViewById(R.id.advanced_edit_container);
		advancedEdit = (SmartEditText) findViewById(R.id.advanced_edit);
		editBack = findViewById(R.id.edit_back);
		nontextContainer = findViewById(R.id.nontext_container);
		footer = findViewById(R.id.footer);

		dateDisplay = (TextView) findViewById(R.id.awe_date_display);
		dateLast = findViewById(R.id.awe_date_last);
		privateFilter = findViewById(R.id.filter_private);
		privateIcon = (ImageView) findViewById(R.id.private_icon);
		privateCheckbox = (CheckBox) findViewById(R.id.private_checkbox);

        sectionsContainer = (LinearLayout) findViewById(R.id.sections_container);
        addSectionButton = findViewById(R.id.note_add_section);

		//Make editing titles convenient
		aweContainer.setOnClickListener(new View.OnClickListener() {
			// Replaced by the return listener in setupListeners, which also copies the advanced
			// editor text back.
			@Override
			public void onClick(View v) {
				hideKeyboardAndReset();
			}
		});
	}

    /**
     * Shows the full-height text editor and hides the title and non-text parts. The footer is
     * hidden only in portrait, where space is shorter.
     */
    final void showAdvancedEditor() {
        advancedEditorShown = true;
        advancedEditContainer.setVisibility(View.VISIBLE);
        nontextContainer.setVisibility(View.GONE);
        titleContainer.setVisibility(View.GONE);
        // In landscape the footer stays visible.
        if (isPortrait) footer.setVisibility(View.GONE);
    }

	/*
	* Opens the picker for the selected media source: 1 video, 2 audio, 3 online pictures, 4 files, 5 online files,
	* 100 camera, 200 gallery by date, others photos.
	*/
	@SuppressLint("UnsupportedChromeOsCameraSystemFeature")
	private void launchMediaPicker() {
        // Stays null for the dialog-based sources, the date gallery and missing entitlements, so
        // the final launch step starts nothing.
        Intent chooserIntent = null;
		// 11 is the default request code. onActivityResult handles 11 and 31 as photos and videos,
		// 24 as audio and 25 as files.
		int chooserTitlePopup = 0, requestCode = 11;
		List<Intent> pickIntents = new ArrayList<>();
        // Free media slots for the online dialogs. mediaPaths holds whichever section was loaded
        // last; for example, 4 items give 2 slots.
        final int availableSlots = 6 - mediaPaths.size();

		// Each branch builds a base intent plus extra intents shown as extra choices. Some
		// branches open a dialog instead and leave chooserIntent null.
		switch (mediaSource)//choose correct request code
		{
			// Video: gallery-style pickers plus, with a camera, recording apps.
			case 1:
				if (AppSettings.mmediaEntitled)
				{
                    // From API 26 on, every ACTION_GET_CONTENT handler is added as its own
                    // explicit intent, at most one per package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        // The persistable grant flag asks the picker for a URI permission that
                        // fallbackResolveMedia can later persist.
                        chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        chooserIntent.setType("video/*");//filter
                        // Each handler is copied into an explicit intent with its component and
                        // package, so the chooser can list it separately.
                        final List<ResolveInfo> listGetContent = packageManager.queryIntentActivities(chooserIntent, 0);
                        final Set<String> packageNames = new HashSet<>();
                        final List<Intent> listGoogleIntents = new ArrayList<>();
                        final List<Intent> listGalleryIntents = new ArrayList<>();

                        for (final ResolveInfo res : listGetContent)
                        {
                            final String packageName = res.activityInfo.packageName;
                            // packageNames keeps each package to one entry.
                            if (!packageNames.contains(packageName)) {
                                final Intent intentGetContent = new Intent(chooserIntent);
                                intentGetContent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                                intentGetContent.setPackage(packageName);
                                // Packages outside the Google and documentsui prefixes go to the
                                // front list, or to the gallery list when the name contains
                                // "gallery". From API 29, documentsui is left out here and offered
                                // through ACTION_OPEN_DOCUMENT below.
                                if (!packageName.startsWith("com.google.android") && !packageName.startsWith("com.android.documentsui")) {
                                    if (packageName.contains("gallery")) listGalleryIntents.add(intentGetContent);
                                    else pickIntents.add(intentGetContent);
                                } else if (!AppSettings.apiAtLeast29 || !packageName.startsWith("com.android.documentsui"))
                                    listGoogleIntents.add(intentGetContent);
                                packageNames.add(packageName);
                            }
                        }
                        //Hierarchy of intent actions
                        if (AppSettings.apiAtLeast28)
                        {
                            // On API 28 and up gallery apps come first and Google apps last; below
                            // 28 the Google apps lead.
                            pickIntents.addAll(0, listGalleryIntents);
                            pickIntents.addAll(listGoogleIntents);
                        } else {
                            pickIntents.addAll(0, listGoogleIntents);
                            pickIntents.addAll(listGalleryIntents);
                        }

                        //fallback without registered apps supporting ACTION_GET_CONTENT
                        if (pickIntents.isEmpty() || AppSettings.apiAtLeast29)
                        {
                            // From API 29 on, or when no GET_CONTENT handler was found,
                            // ACTION_OPEN_DOCUMENT becomes the base intent and its handlers are
                            // added.
                            chooserIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);//base intent
                            chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            chooserIntent.setType("video/*");//filter
                            for (final ResolveInfo resOpen : packageManager.queryIntentActivities(chooserIntent, 0))
                            {
                                final String packageName = resOpen.activityInfo.packageName;
                                Intent intentOpen = new Intent(chooserIntent);
                                intentOpen.setComponent(new ComponentName(packageName, resOpen.activityInfo.name));
                                intentOpen.setPackage(packageName);
                                // On API 29 and up the loop ends at the first documentsui handler,
                                // so later OPEN_DOCUMENT handlers are left out.
                                if (AppSettings.apiAtLeast29 && packageName.startsWith("com.android.documentsui")) {
                                    pickIntents.add(intentOpen);
                                    break;//only document intent
                                }
                                pickIntents.add(intentOpen);
                                packageNames.add(packageName);
                            }
                        }
                    } else {
                        // Below API 26 a single ACTION_PICK on the video store is used.
                        chooserIntent = new Intent(Intent.ACTION_PICK);
                        chooserIntent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                    }

					// A capture target is prepared before launch, because the camera app writes to
					// the URI passed in EXTRA_OUTPUT.
					if (hasCamera)//enable option to record video
					{
						final Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						final List<ResolveInfo> listCam = packageManager.queryIntentActivities(videoCaptureIntent, 0);

						//Check URI location
						Uri videoUri = null;
						// From API 24 on, a MediaStore row is inserted as the target. On API 29
						// and up it also gets a file name and a relative path under Movies and the
						// app name.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							try {
								final ContentValues values = new ContentValues(1);
								values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
									values.put(MediaStore.Images.Media.DISPLAY_NAME, BitmapUtils.createMediaFileName(false));
									values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + getString(R.string.app_name));
									videoUri = getContentResolver().insert(MediaStore.Video.Media.getContentUri("external"), values);
								} else videoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
							} catch (UnsupportedOperationException ignored) {
								videoUri = null;
							}
						}
						// When the insert failed, BitmapUtils.createVideoTarget supplies a Bundle
						// with a "uri" for the camera and a "path" for onActivityResult.
						if (videoUri != null) pendingVideoPath = videoUri.toString();
						else {
							Bundle bundle = BitmapUtils.createVideoTarget(self);
							videoUri = (Uri) bundle.get("uri");
							pendingVideoPath = bundle.getString("path");
						}

						// Nulling the photo target tells onActivityResult that a capture result is
						// a video.
						pendingPhotoPath = null;

						for (final ResolveInfo res : listCam) {
							final String packageName = res.activityInfo.packageName;
							final Intent intent = new Intent(videoCaptureIntent);
							intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
							intent.setPackage(packageName);

							//custom URI
							intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
							// Each camera intent also gets the "isVideo" string extra.
							intent.putExtra("isVideo", "isVideo");
							pickIntents.add(intent);
						}
					}
					// The title appears only when the chooser opens.
					chooserTitlePopup = R.string.add_video;
                } else {
						// Without the multimedia entitlement only the premium dialog opens;
						// chooserIntent stays null.
						try {
							final PremiumDialog dialog = new PremiumDialog();
							dialog.setMessageId(R.string.dialog_premium_media);
							dialog.setCancelable(true);
							dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
						} catch (IllegalStateException ignored) {
						}
					}
                // Video results share code 11 with photos.
                requestCode = 11;
				break;

			// Audio: recorder apps first, then content pickers, answered with code 24.
			case 2:
				if (AppSettings.mmediaEntitled)
				{
					// ACTION_PICK on the audio store is the base below API 29; from API 29 it is
					// replaced by ACTION_OPEN_DOCUMENT.
					chooserTitlePopup = R.string.add_audio;

					//PICK intent for button actions
					chooserIntent = new Intent(Intent.ACTION_PICK);
					chooserIntent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*");
					final Intent intentGetContent;
					// Below KitKat the GET_CONTENT intent has no flags or multi-select.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) intentGetContent = new Intent(Intent.ACTION_GET_CONTENT);
					else {
						chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
						// From API 29 on, both intents target the external audio collection and
						// are marked openable.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						{
							chooserIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
							chooserIntent.setDataAndType(MediaStore.Audio.Media.getContentUri("external"), "audio/*");
							intentGetContent = new Intent(Intent.ACTION_GET_CONTENT);
							intentGetContent.addCategory(Intent.CATEGORY_OPENABLE);
							intentGetContent.setDataAndType(MediaStore.Audio.Media.getContentUri("external"), "audio/*");
						} else intentGetContent = new Intent(Intent.ACTION_GET_CONTENT);
						intentGetContent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
						intentGetContent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					}

					//Direct recording intent
					final Intent intentRecord = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
					// Every app that answers RECORD_SOUND_ACTION is listed first in the chooser.
					final List<ResolveInfo> listRecord = packageManager.queryIntentActivities(intentRecord, 0);
					final List<String> recorderNames = new ArrayList<>();

					// Recorder package names are remembered so their GET_CONTENT entries are not
					// listed twice.
					for (final ResolveInfo res : listRecord) {
						final String packageName = res.activityInfo.packageName;
						final Intent intent = new Intent(intentRecord);

						intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
						intent.setPackage(packageName);
						pickIntents.add(intent);

						recorderNames.add(packageName);
					}

					intentGetContent.setType("audio/*");
					for (final ResolveInfo resGetContent : packageManager.queryIntentActivities(intentGetContent, 0)) {
						final String packageName = resGetContent.activityInfo.packageName;
						if (!recorderNames.contains(packageName)) {
							final Intent intent = new Intent(intentGetContent);
							intent.setComponent(new ComponentName(resGetContent.activityInfo.packageName, resGetContent.activityInfo.name));
							intent.setPackage(packageName);
							pickIntents.add(intent);
						}
					}
					// Code 24 makes resolveMediaUri and handleMediaUri accept audio MIME types.
					requestCode = 24;
				} else {
					try {
						final PremiumDialog dialog = new PremiumDialog();
						dialog.setMessageId(R.string.dialog_premium_media);
						dialog.setCancelable(true);
						dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException ignored) {
					}
					requestCode = 11;
				}
				break;

            // Online pictures are chosen in OnlineMediaDialog; the URLs arrive in
            // onDialogConfirmed and are stored with type code 3.
            case 3:
            if (AppSettings.onlinePicturesEntitled) {
                try {
                    final OnlineMediaDialog fileDialog = new OnlineMediaDialog();
                    // The dialog accepts at most as many URLs as the section has free slots.
                    fileDialog.setUrlCount(availableSlots);
                    fileDialog.setCancelable(true);
                    fileDialog.show(self.getSupportFragmentManager(), "DialogOnlineMedia");
                } catch (IllegalStateException ignored) {
                }
                chooserTitlePopup = R.string.online_media_title;
            } else {
                try {
                    final PremiumDialog dialog = new PremiumDialog();
                    dialog.setMessageId(R.string.dialog_premium_online_pics);
                    dialog.setCancelable(true);
                    dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException ignored) {
                }
            }
            // Only the premium or online dialog opens here, so the request code is not used.
            requestCode = 11;
            break;

			// Files: application and text documents, answered with code 25, which accepts any MIME
			// type.
			case 4:
                if (AppSettings.mediaFilesEntitled)
				{
					// Below KitKat there is a PICK base intent for application types plus
					// GET_CONTENT handlers for text.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        chooserIntent = new Intent(Intent.ACTION_PICK);
                        chooserIntent.setType("application/*");//type for custom URI intent
                        final Intent intentGetTxt = new Intent(Intent.ACTION_GET_CONTENT);
                        intentGetTxt.setType("text/*");
                        for (final ResolveInfo res : packageManager.queryIntentActivities(intentGetTxt, 0)) {
                            final String packageName = res.activityInfo.packageName;
                            final Intent intent = new Intent(intentGetTxt);
                            intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                            intent.setPackage(packageName);
                            pickIntents.add(intent);
                        }
                    } else {
						// API 28 and up uses one ACTION_OPEN_DOCUMENT for both MIME families;
						// below that, ACTION_PICK for application types.
						if (AppSettings.apiAtLeast28)//offer application and text documents
						{
							final String[] mimetypes = { "application/*", "text/*"};
							chooserIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
							chooserIntent.setType("*/*");
							chooserIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
						} else {
							chooserIntent = new Intent(Intent.ACTION_PICK);
							chooserIntent.setType("application/*");//type for custom URI intent
						}
                        // Multi-select and the grant flags go on the base before its handlers are
                        // queried, so every copy inherits them.
                        chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                        // Package names already offered, shared by the lists below so each package
                        // appears once.
                        final Set<String> categoryNames = new HashSet<>();
                        final List<Intent> listGetContent = new ArrayList<>();
                        final List<Intent> listOpenDoc = new ArrayList<>();

                        // Handlers of the base intent are listed as document openers.
                        for (final ResolveInfo res : packageManager.queryIntentActivities(chooserIntent, 0)) {
                            final String packageName = res.activityInfo.packageName;

                            final Intent intent = new Intent(chooserIntent);

                            intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                            intent.setPackage(packageName);
                            listOpenDoc.add(intent);
                            categoryNames.add(packageName);
                        }

                        // Below API 29, GET_CONTENT handlers for application types are added,
                        // skipping packages already listed and the contacts app.
                        if (!AppSettings.apiAtLeast29) {
                            final Intent intentGetContent = new Intent(Intent.ACTION_GET_CONTENT);
                            intentGetContent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            intentGetContent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intentGetContent.setType("application/*");//type for custom URI intent
                            for (final ResolveInfo resGetContent : packageManager.queryIntentActivities(intentGetContent, 0)) {
                                final String packageName = resGetContent.activityInfo.packageName;
                                // The contacts app is left out of every file list.
                                if (!categoryNames.contains(packageName) && (!"com.android.contacts".equals(packageName))) {
                                    final Intent intent = new Intent(intentGetContent);
                                    intent.setComponent(new ComponentName(packageName, resGetContent.activityInfo.name));
                                    intent.setPackage(packageName);
                                    listGetContent.add(intent);
                                    categoryNames.add(packageName);
                                }
                            }
                        }
                        //ACTION_GET_CONTENT intent for text files
                        final Intent intentGetTxt = new Intent(Intent.ACTION_GET_CONTENT);
                        // GET_CONTENT handlers for text files, with the same deduplication.
                        intentGetTxt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intentGetTxt.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intentGetTxt.setType("text/*");
                        for (final ResolveInfo resGetContent : packageManager.queryIntentActivities(intentGetTxt, 0)) {
                            final String packageName = resGetContent.activityInfo.packageName;

                            if (!categoryNames.contains(packageName) && (!"com.android.contacts".equals(packageName))) {
                                final Intent intent = new Intent(intentGetTxt);
                                intent.setComponent(new ComponentName(packageName, resGetContent.activityInfo.name));
                                intent.setPackage(packageName);
                                listGetContent.add(intent);
                                categoryNames.add(packageName);
                            }
                        }

                        //ACTION_OPEN_DOCUMENT with multi-selection intent for application files
                        final Intent intentOpenApp = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        // OPEN_DOCUMENT handlers for application files, with the same
                        // deduplication.
                        intentOpenApp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intentOpenApp.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intentOpenApp.setType("application/*");//type for custom URI intent
                        for (final ResolveInfo resOpenDoc : packageManager.queryIntentActivities(intentOpenApp, 0)) {
                            final String packageName = resOpenDoc.activityInfo.packageName;
                            if (!categoryNames.contains(packageName) && (!"com.android.contacts".equals(packageName))) {
                                final Intent intent = new Intent(intentOpenApp);
                                intent.setComponent(new ComponentName(packageName, resOpenDoc.activityInfo.name));
                                intent.setPackage(packageName);
                                listOpenDoc.add(intent);
                                categoryNames.add(packageName);
                            }
                        }
                        //ACTION_OPEN_DOCUMENT for text files, labeled as such
                        final Intent intentOpenTxt = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        // Only documentsui is added for text files, and it is not checked against
                        // categoryNames.
                        intentOpenTxt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intentOpenTxt.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intentOpenTxt.setType("text/*");
                        for (final ResolveInfo resOpenDoc : packageManager.queryIntentActivities(intentOpenTxt, 0)) {
                            final String packageName = resOpenDoc.activityInfo.packageName;
                            // documentsui already appears as an application-file opener, so this
                            // entry is wrapped in a LabeledIntent with a text-file label.
                            if ("com.android.documentsui".equals(packageName)) {
                                final Intent intent = new Intent(intentOpenTxt);
                                intent.setComponent(new ComponentName(packageName, resOpenDoc.activityInfo.name));
                                intent.setPackage(packageName);
                                // The label is the handler's own label plus the text suffix from
                                // resources.
                                final CharSequence labelAffix = TextUtils.concat(resOpenDoc.loadLabel(packageManager), " " + getString(R.string.media_file_text));
                                listOpenDoc.add(new LabeledIntent(intent, packageName, labelAffix, resOpenDoc.icon));
                            }
                        }
                        // On API 28 and up the GET_CONTENT apps lead and document openers follow;
                        // below 28 the order is reversed.
                        if (AppSettings.apiAtLeast28) {
                            pickIntents.addAll(0, listGetContent);
                            pickIntents.addAll(listOpenDoc);
                        } else {
                            pickIntents.addAll(0, listOpenDoc);
                            pickIntents.addAll(listGetContent);
                        }
                    }
                    chooserTitlePopup = R.string.add_file;
                    requestCode = 25;
                } else {
                    try {
                        final PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessageId(R.string.dialog_premium_media_files);
                        dialog.setCancelable(true);
                        dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                    requestCode = 11;
                }
                break;

            // Online files also use OnlineMediaDialog, switched to file mode; their URLs are
            // stored with type code 5.
            case 5:
            if (AppSettings.mediaFilesEntitled) {
                try {
                    final OnlineMediaDialog fileDialog = new OnlineMediaDialog();
                    // File mode makes onDialogConfirmed store type code 5 instead of 3.
                    fileDialog.enableFileMode();
                    fileDialog.setUrlCount(availableSlots);
                    fileDialog.setCancelable(true);
                    fileDialog.show(self.getSupportFragmentManager(), "DialogOnlineFiles");
                } catch (IllegalStateException ignored) {
                }
                chooserTitlePopup = R.string.add_online_file;
            } else {
                try {
                    final PremiumDialog dialog = new PremiumDialog();
                    dialog.setMessageId(R.string.dialog_premium_media_files);
                    dialog.setCancelable(true);
                    dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException ignored) {
                }
            }
            requestCode = 11;
            break;

			// Case 100 only handles the direct camera button. Without a camera or with that button
			// off, control falls through into case 200 and opens the date gallery.
			case 100://camera button
				// The break is inside this block, so the fall-through happens only when the
				// condition fails.
				if (hasCamera && AppSettings.directCameraButton)
				{
					chooserTitlePopup = R.string.awe_add_picture;
					//Check URI location
					Uri imageUri = null;
					// A photo MediaStore row is the preferred target from API 24 on, named and
					// placed under Pictures on API 29 and up.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						final ContentValues values = new ContentValues(1);
						values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								values.put(MediaStore.Images.Media.DISPLAY_NAME, BitmapUtils.createMediaFileName(true));
								values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_name));
								imageUri = getContentResolver().insert(MediaStore.Images.Media.getContentUri("external"), values);
							} else imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						} catch (IllegalArgumentException | UnsupportedOperationException ignored) {
							imageUri = null;
						}
					}
					// The target is either a content URI string or, through
					// BitmapUtils.createPhotoTarget, a file path; onActivityResult checks which
					// one it is.
					if (imageUri != null) pendingPhotoPath = imageUri.toString();
					else {
						final Bundle bundle = BitmapUtils.createPhotoTarget(self);
						imageUri = (Uri) bundle.get("uri");
						pendingPhotoPath = bundle.getString("path");
					}

					// Nulling the video target makes a capture result count as a photo.
					pendingVideoPath = null;

					// An empty base intent; the camera apps are supplied through
					// EXTRA_INITIAL_INTENTS at the end.
					chooserIntent = new Intent();
					final Intent cameraIntent;

					//ACTION_IMAGE_CAPTURE for CAMERA
					cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Multi-select is requested where the API supports the extra.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        cameraIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    final List<ResolveInfo> listCam = packageManager.queryIntentActivities(cameraIntent, 0);

					// Only packages whose name contains "cam" are offered as capture apps.
					for (final ResolveInfo res : listCam) {
						final String packageName = res.activityInfo.packageName;
                        if (packageName.contains("cam")){
                            final Intent intentCamera = new Intent(cameraIntent);

                            intentCamera.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                            intentCamera.setPackage(packageName);

                            //custom URI
                            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            pickIntents.add(intentCamera);
                        }
					}
					requestCode = 11;
					// Leaves the switch only when a camera intent was prepared.
					break;
				}
				//without camera the button opens the date gallery

			case 200://gallery by date
				// The date gallery opens its own activity, and its picks come back with code 31 as
				// a list of URIs.
				if (AppSettings.calendarGalleryEntitled)
				{
					final Intent galleryDateIntent = new Intent(getBaseContext(), ActivityGalleryDate.class);
					galleryDateIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					galleryDateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					galleryDateIntent.putExtra("isoDate", aweDate);
					// Free slots of the loaded section; for example, 2 items leave 4.
					galleryDateIntent.putExtra("maxPhotos", mediaPaths != null ? 6 - mediaPaths.size() : 6);//available slots in section
					startActivityForResult(galleryDateIntent, 31);
				} else {
					try {
						final PremiumDialog dialog = new PremiumDialog();
						dialog.setMessageId(R.string.dialog_premium_date_gallery);
						dialog.setCancelable(true);
						dialog.show(self.getSupportFragmentManager(), "DialogPremium");
					} catch (IllegalStateException ignored) {
					}
				}
				// The activity was already started here, so the shared launch step below must skip
				// it.
				chooserIntent = null;
				chooserTitlePopup = 0;
				requestCode = 11;
				break;

			// Photos, for case 0 and any unlisted source: gallery pickers plus, without the direct
			// camera button, camera apps.
			default://photos from gallery and camera
				// Package names already offered; the same set also guards the OPEN_DOCUMENT
				// fallback.
				final Set<String> packageNames = new HashSet<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    chooserIntent.setType("image/*");//filter
                    final List<ResolveInfo> listGetContent = packageManager.queryIntentActivities(chooserIntent, 0);
                    final List<Intent> listGoogleIntents = new ArrayList<>();
                    final List<Intent> listGalleryIntents = new ArrayList<>();

                    for (final ResolveInfo res : listGetContent)
                    {
                        final String packageName = res.activityInfo.packageName;
                        if (!packageNames.contains(packageName)) {
                            final Intent intentGetContent = new Intent(chooserIntent);
                            intentGetContent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                            intentGetContent.setPackage(packageName);
                            // Same split as for video: third-party, gallery, and Google or
                            // documentsui packages go to separate lists.
                            if (!packageName.startsWith("com.google.android") && !packageName.startsWith("com.android.documentsui")) {
                                if (packageName.contains("gallery")) listGalleryIntents.add(intentGetContent);
                                else pickIntents.add(intentGetContent);
                            } else if (!AppSettings.apiAtLeast29 || !packageName.startsWith("com.android.documentsui"))
                                listGoogleIntents.add(intentGetContent);
                            packageNames.add(packageName);
                        }
                    }
                    //Hierarchy of intent actions
                    if (AppSettings.apiAtLeast28)
                    {
                        pickIntents.addAll(0, listGalleryIntents);
                        pickIntents.addAll(listGoogleIntents);
                    } else {
                        pickIntents.addAll(0, listGoogleIntents);
                        pickIntents.addAll(listGalleryIntents);
                    }

                    //fallback without registered apps supporting ACTION_GET_CONTENT
                    if (pickIntents.isEmpty() || AppSettings.apiAtLeast29)
                    {
                        chooserIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);//base intent
                        chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        chooserIntent.setType("image/*");//filter
                        for (final ResolveInfo resOpen : packageManager.queryIntentActivities(chooserIntent, 0))
                        {
                            final String packageName = resOpen.activityInfo.packageName;
                            Intent intentOpen = new Intent(chooserIntent);
                            intentOpen.setComponent(new ComponentName(packageName, resOpen.activityInfo.name));
                            intentOpen.setPackage(packageName);
                            // On API 29 and up only the first documentsui OPEN_DOCUMENT handler is
                            // kept.
                            if (AppSettings.apiAtLeast29 && packageName.startsWith("com.android.documentsui")) {
                                pickIntents.add(intentOpen);
                                break;//only document intent
                            }
                            pickIntents.add(intentOpen);
                            packageNames.add(packageName);
                        }
                    }
                } else {
                    // Below API 26 a single ACTION_PICK on the image store is the base.
                    chooserIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    chooserIntent.setType("image/*");
                }

                // Camera apps join the gallery chooser only when no separate camera button exists.
                if (hasCamera && !AppSettings.directCameraButton)
                {
                    //ACTION_IMAGE_CAPTURE for CAMERA
                    final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Multi-select is requested where the API supports it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        cameraIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    final List<ResolveInfo> listCam = packageManager.queryIntentActivities(cameraIntent, 0);

                    //Check URI location
                    Uri imageUri = null;
                    // The same target preparation as for the camera button, so either entry path
                    // leaves pendingPhotoPath set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        final ContentValues values = new ContentValues(1);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                values.put(MediaStore.Images.Media.DISPLAY_NAME, BitmapUtils.createMediaFileName(true));
                                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_name));
                                imageUri = getContentResolver().insert(MediaStore.Images.Media.getContentUri("external"), values);
                            } else
                                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
                            imageUri = null;
                        }
                    }
                    // A MediaStore row yields a content URI string; otherwise BitmapUtils supplies
                    // a file path.
                    if (imageUri != null)
                        pendingPhotoPath = imageUri.toString();
                    else {
                        final Bundle bundle = BitmapUtils.createPhotoTarget(self);
                        imageUri = (Uri) bundle.get("uri");
                        pendingPhotoPath = bundle.getString("path");
                    }

                    pendingVideoPath = null;

                    for (final ResolveInfo res : listCam)
                    {
                        final String packageName = res.activityInfo.packageName;
                        final Intent intentCamera = new Intent(cameraIntent);
                        intentCamera.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        intentCamera.setPackage(packageName);

                        //custom URI
                        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        // All capture apps are offered here, without the "cam" name filter of case
                        // 100.
                        pickIntents.add(intentCamera);
                    }
                }
                chooserTitlePopup = R.string.awe_add_picture;
                requestCode = 11;
				break;
		}

		// Whenever chooserIntent is set, a title resource was also set in the same branch, so
		// getString gets a valid id.
		if (chooserIntent != null) {
            // From API 18 on, the base intent always allows multi-select and read and write
            // grants.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                chooserIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            Intent pickIntent = Intent.createChooser(chooserIntent, getString(chooserTitlePopup));
            // The explicit per-app intents appear in the chooser beside the base intent's
            // handlers.
            pickIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, pickIntents.toArray(new Parcelable[0]));

            // The result comes back in onActivityResult with the code chosen above.
            startActivityForResult(pickIntent, requestCode);
        }
	}

	/*
	* Builds Awe-object from inputs that should be saved
	* */
	private ItemRecord buildAweFromForm() {
		// Called for OK, back and state saving. It adds any typed keyword text as a tag and
		// replaces sectionTexts with the compacted texts, so each call also changes the form's
		// state.
		final String titleString = titleText.getText().toString().trim();
        // getType of the record returns the date given here, so the rest of the class treats it as
        // the entry date.
        final ItemRecord aWeBuilt = new ItemRecord(titleString, categoryBuilder.getSelectedCategories(false), aweDate);
        // A title style is only stored with a non-empty title.
        if (!titleString.isEmpty()) aWeBuilt.setSettings(titleStyle);

		//Keep existing record
        if (isEditing) {
            // Edits keep the database position. The code is kept only when the date is unchanged;
            // otherwise it becomes "00".
            aWeBuilt.setPosition(noteToEdit.getPosition());
            if (aWeBuilt.getType() == (noteToEdit.getType())) aWeBuilt.setCode(noteToEdit.getCode());
            else aWeBuilt.setCode("00");
        } else {
            // New entries silence the rate dialog for this one input.
            AppSettings.rateDialogShown = AppSettings.ratePromptDue;//silence rate dialog for one input
            // Only a date chosen by the user is remembered; setupDateButtons offers it later as
            // the last-date button.
            if (dateOverridden) AppSettings.unusedCounter = aWeBuilt.getType();//remember the last picked date
        }
        // The star state is read from the view's activated flag.
        aWeBuilt.setFlagged(findViewById(R.id.awe_super).isActivated());

		// Text left in the keyword field becomes a tag, and addTag empties the field.
		final String typedTags = keywordsText.getText().toString().trim();
		if (!typedTags.isEmpty()) addTag(typedTags);//Add what was typed

        // A tagString of only "|" means no tags, so tags are set only when it is longer than one
        // character.
        if (tagString.length() > 1) aWeBuilt.setPathString(tagString);//Set tags

        //Add default entry
        sectionTexts = new SparseArray<>();

        // Fresh arrays receive only the kept sections, renumbered from 0.
        SparseArray<List<String>> paths = new SparseArray<>();
        SparseArray<List<Integer>> types = new SparseArray<>();
        SparseArray<String> mosaicLayouts = new SparseArray<>();
        SparseArray<String> styles = new SparseArray<>();
        int sections = 0;

        // Reads the live view text of every section. Sections with neither text nor media are
        // dropped; for example, sections 0 (text), 1 (empty) and 2 (photo) are saved as 0 and 1.
        for (int c = 0; c <= lastSection; c++)
        {
            ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(c);
            EditText editText = section.findViewById(R.id.section_text);
            final String sectionText = editText.getText().toString().trim();
            // Media presence comes from the stored path list, since media have no text field.
            final boolean hasText = !sectionText.isEmpty(), hasMedia = !getSectionPaths(c).isEmpty();
            if (hasText || hasMedia ) {
                sectionTexts.put(sections, sectionText);
                paths.put(sections, getSectionPaths(c));
                types.put(sections, getSectionMediaTypes(c));
                mosaicLayouts.put(sections, getSectionMosaicStyle(c));
                styles.put(sections, getSectionTextStyle(c));
                sections++;
            }
        }
        //ensure at least title and one section for preview
        if (sectionTexts.size() == 0) {
            // An entry with no kept section still gets one empty text section, so a preview always
            // has a section.
            sectionTexts.put(0, "");
            sectionPaths.put(0, new ArrayList<String>());
            sectionTypes.put(0, new ArrayList<Integer>());
        }
        aWeBuilt.setRawTitles(sectionTexts);
        aWeBuilt.setSourceUrls(paths);
        aWeBuilt.setSourceIds(types);
        aWeBuilt.setLabels(mosaicLayouts);
        aWeBuilt.setExtras(styles);

        // The private flag is the activated state of the private filter button.
        aWeBuilt.setEnabled(privateFilter.isActivated());
		return aWeBuilt;
	}

	/*
	* Click "N" icon or outside of multi-line to hide text editor
	* */
	private void hideAdvancedEditor() {
		// Only the hideNontext mode uses the separate editor, so outside it nothing changes.
		if (AppSettings.hideNontext) {
			nontextContainer.setVisibility(View.VISIBLE);
			titleContainer.setVisibility(View.VISIBLE);
			footer.setVisibility(View.VISIBLE);
			advancedEditContainer.setVisibility(View.GONE);
            advancedEditorShown = false;
		}
	}

	/*
	* Re-creates all tag views from the tag string
	* */
	private void rebuildTags() {
		while (tagContainer.getChildCount() > 1) tagContainer.removeViewAt(0);//only name-view remains
		// A tagString such as "|a|b|" splits into "", "a" and "b"; addTag skips the empty piece
		// and re-appends the rest, redrawing each tag with the currently selected category color.
		final String[] splittedTags = tagString.split("\\|");
        tagString = "|";
		for (final String tag : splittedTags) addTag(tag);
	}

    /**
     * Stores the entry in the background. SaveAweTask finishes the activity when done.
     */
    private void saveAwe() {
        waitingForInput = false;
        // An entry always needs a category, so category id 1 is selected when none is.
        if (!categoryBuilder.hasSelection()) categoryBuilder.addSelectedId(1);
        final SaveAweTask task = new SaveAweTask(self);
        // Pending URI permissions go along, so the task can store them with the saved entry's id.
        if (!permittedUris.isEmpty()) task.setPendingMedia(permittedUris);
        // The record is built on the UI thread, since it reads the views, and saved on a
        // background thread.
        task.execute(buildAweFromForm());
    }

    /*
    * Copies the collected content URIs into the active section
    * */
    private void processPendingUris() {
        // Copies the queued URIs into app storage for the section active now. The list is copied
        // before clearing, because the task keeps its own reference.
        if (cloneUris.size() > 0) {
            final ArrayList<Uri> uris = new ArrayList<>(cloneUris);
            new MediaLoadTask(this, uris, activeSection).execute();
            cloneUris.clear();
        }
    }

    /**
     * Shown when a picked item yields no usable path or MIME type.
     */
    private void showEmptyDataError() {
        showToast(getString(R.string.error_empty_data));
    }

    /*
    * Title, keyword and editor listeners
    * */
    private void setupListeners() {
        // Puts the title, tag and editor listeners in place. The title comes from the record's
        // key, or from a shared title for a new entry.
        if (noteToEdit != null && noteToEdit.getKey() != null) {
            titleText.setText(noteToEdit.getKey());
            titleStyle = noteToEdit.getSettings();
        } else if (sharedTitle != null) titleText.setText(sharedTitle);
        // The title style is applied whether it came from the record or the default.
        DateTextHelper.applyTextStyle(self, titleStyle, titleText);

        titleText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Next on the title keyboard moves on after 50 ms: into the advanced editor loaded
                // with the active section's text in hideNontext mode, or into the section field
                // itself.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.hideNontext) {
                                advancedEdit.requestFocus();
                                advancedEdit.setText(activeSectionText.getText());
                                showAdvancedEditor();
                            } else activeSectionText.requestFocus();
                        }
                    }, 50);
                }
                // Returning false lets the keyboard also run its default action.
                return false;
            }
        });
        titleText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focus on the title opens the keyboard and starts the polling loop that detects
                // the end of input.
                if (titleText.hasFocus()) {
                    imm.showSoftInput(view.findFocus(), 0);
                    waitingForInput = true;
                    waitForTitleInput();
                } else if (inputPending && imm.isActive() && imm.isAcceptingText()) {
                    waitingForInput = true;
                    waitForTitleInput();
                }
            }
        });
        findViewById(R.id.title_style).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The style screen gets section -1 for the title; its answer arrives with code 23
                // and changes titleStyle.
                if (AppSettings.textStylesEntitled) {
                    final Intent titleStyleIntent = new Intent(getBaseContext(), ActivityTextStyle.class);
                    titleStyleIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    titleStyleIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    titleStyleIntent.putExtra("section", -1);
                    titleStyleIntent.putExtra("textStyle", titleStyle);
                    startActivityForResult(titleStyleIntent, 23);
                } else {
                    try {
                        final PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessageId(R.string.dialog_premium_text_styles);
                        dialog.setCancelable(true);
                        dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        });

        // Looked up again here; it is the same view bindViews found.
        keywordsText = (EditText) findViewById(R.id.awe_keywords);
        // Tags of the record are drawn one by one through addTag.
        if (noteToEdit != null && noteToEdit.getPathString() != null) {
            for (final String tag : noteToEdit.getPathList()) addTag(tag);
        }

        // With suggestions, tapping the tags or the field opens ActivityTagSearch with the current
        // tags, category color and selected categories. Its answer arrives with code 6 and
        // replaces the whole tag list.
        if (AppSettings.useTagSuggestions) {
            final OnClickListener tagSearchListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent tagIntent = new Intent(self, ActivityTagSearch.class);
                    tagIntent.putExtra("tagString", tagString);
                    tagIntent.putExtra("tagBgColor", categoryBuilder.getSelectedColor());
                    tagIntent.putExtra("selectedCats", categoryBuilder.joinSelectedIds());
                    self.startActivityForResult(tagIntent, 6);
                }
            };
            tagContainer.setOnClickListener(tagSearchListener);
            keywordsText.setOnClickListener(tagSearchListener);
            keywordsText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (keywordsText.hasFocus()) {
                        final Intent tagIntent = new Intent(self, ActivityTagSearch.class);
                        tagIntent.putExtra("tagString", tagString);
                        tagIntent.putExtra("tagBgColor", categoryBuilder.getSelectedColor());
                        tagIntent.putExtra("selectedCats", categoryBuilder.joinSelectedIds());
                        self.startActivityForResult(tagIntent, 6);
                    }
                }
            });
        } else {
            keywordsText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (keywordsText.hasFocus()) {
                        keywordsText.setHint(R.string.awe_keywords_comma_separated);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Scrolled twice, at 200 and 300 ms, so the field stays visible
                                // while the keyboard opens.
                                scrollView.scrollTo(0, tagScroll.getBottom() + keyboardOffset);
                            }
                        }, 200);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, tagScroll.getBottom() + keyboardOffset);
                            }
                        }, 300);
                        imm.showSoftInput(view.findFocus(), 0);
                        waitingForInput = true;
                        waitForTitleInput();
                    } else {
                        // Leaving the field turns its trimmed text into a tag.
                        if (!keywordsText.getText().toString().trim().isEmpty())
                            addTag(keywordsText.getText().toString().trim());
                        keywordsText.setHint(R.string.awe_keywords);
                        if (inputPending && imm.isActive() && imm.isAcceptingText()) {
                            waitingForInput = true;
                            waitForTitleInput();
                        }
                    }
                }
            });
            keywordsText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    final String typed = keywordsText.getText().toString();
                    // A comma completes a tag: typing "beach," adds "beach", and addTag clears the
                    // field. A comma at index 0 does not count, because the index must be greater
                    // than 0.
                    if (!typed.isEmpty() && typed.indexOf(",") > 0) {
                        addTag(typed.substring(0, typed.indexOf(",")).trim());//comma completes a tag
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    scrollView.scrollTo(0, tagScroll.getBottom() + keyboardOffset);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            });
            keywordsText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Done closes the keyboard and adds the typed text as a tag.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        final String typed = keywordsText.getText().toString().trim();
                        if (!typed.isEmpty()) addTag(typed);
                    }
                    return false;
                }
            });
        }

        // Setup of the advanced editor, used only in hideNontext mode; its height is capped at 47
        // percent of the screen when limiting is on.
        if (AppSettings.hideNontext) {
            if (AppSettings.limitEditTextHeight) advancedEdit.setMaxHeight((int) (screenHeight * 0.47F));
            advancedEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // The editor opens on focus only after sharedHandled is set, which onResume
                    // does once queued shared URIs were handled.
                    if (sharedHandled && advancedEdit.hasFocus()) {
                        showAdvancedEditor();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, advancedEdit.getTop());
                            }
                        }, 200);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, advancedEdit.getTop());
                            }
                        }, 300);
                        imm.showSoftInput(view.findFocus(), 0);
                        waitingForInput = true;
                        waitForTitleInput();
                    }
                    // A focus change while a poll is pending keeps the loop running.
                    if (inputPending) waitForTitleInput();
                }
            });
            advancedEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    if (!AppSettings.disableAutoscroll) scrollView.smoothScrollTo(0, advancedEdit.getTop());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Any edit reveals the editor, even when the text changes without focus.
                    showAdvancedEditor();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!AppSettings.disableAutoscroll) scrollView.scrollTo(0, advancedEdit.getTop());
                }
            });
            // On ACTION_MOVE the parent is told not to intercept touches, so dragging scrolls the
            // editor's own text instead of the page.
            advancedEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Disallow the touch request for parent scroll on touch of child view
                    if (event.getAction() == MotionEvent.ACTION_MOVE) v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            // With extract UI the keyboard shows Done instead of a newline key.
            if (AppSettings.extractUiEnabled) advancedEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        //Leaves the advanced editor and returns to the edited section
        final OnClickListener returnListener = new OnClickListener() {
            // Used by the container and the back button of the editor. In hideNontext mode it
            // hides the editor, copies its text into the active section and scrolls to that
            // section after 200 ms.
            @Override
            public void onClick(View v) {
                // Captured before the delayed scroll, since activeSection may change in between.
                final int section = activeSection;
                if (AppSettings.hideNontext) {
                    hideAdvancedEditor();
                    advancedEditorShown = false;
                    // Copied back, because hideAdvancedEditor does not transfer the text.
                    activeSectionText.setText(advancedEdit.getText());
                    imm.hideSoftInputFromWindow(advancedEdit.getWindowToken(), 0);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideKeyboardAndReset();
                        }
                    }, 100);
                }
                // Also ends polling and returns focus to the container in every mode.
                hideKeyboardAndReset();
                if (AppSettings.hideNontext) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final EditText sectionText = ((ConstraintLayout) sectionsContainer.getChildAt(section)).findViewById(R.id.section_text);
                            scrollToView(sectionText);
                        }
                    }, 200);
                }
            }
        };
        // Replaces the container listener set in bindViews.
        aweContainer.setOnClickListener(returnListener);
        editBack.setOnClickListener(returnListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays 11 when a captured video is kept as a content URI; the capture branch overwrites
        // it in the other cases.
        int mediaType = 11;
        // Cancelled or failed results only matter for code 11 on API 24 and up, where the prepared
        // camera target is cleaned up.
        if (resultCode == Activity.RESULT_OK) {
            // Codes other than 11 and 31: 24 audio, 25 files, 23 text style and 6 tags.
            if (requestCode != 11 && requestCode != 31) {
                if (data != null && (requestCode == 24 || requestCode == 25)) {
                    // Loads the active section's stored lists; the code below writes them back.
                    mediaPaths = getSectionPaths(activeSection);
                    mediaTypes = getSectionMediaTypes(activeSection);
                    final ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(activeSection);
                    final View mediaButtons = section.findViewById(R.id.media_buttons);
                    final ConstraintLayout mosaicContainer = (ConstraintLayout) section.findViewById(R.id.section_reorder_and_layouts_container);
                    // Audio is cloned with cloneAudio and files with cloneFiles; other sources are
                    // not cloned here.
                    final boolean clone = mediaSource == 2 && AppSettings.cloneAudio || mediaSource == 4 && AppSettings.cloneFiles;
                    // Media from this index on are new, so bindSection inflates only them.
                    final int sizeBefore = mediaPaths.size();
                    final ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        // Multi-selection arrives as ClipData. The loop stops once mediaPaths
                        // holds 6 items; queued clones do not grow mediaPaths.
                        for (int i = 0; i < clipData.getItemCount() && mediaPaths.size() < 6; i++) {
                            final Uri uri = clipData.getItemAt(i).getUri();
                            if (uri != null) {
                                if (clone) cloneUris.add(uri);
                                else handleMediaUri(uri, requestCode, data);
                            }
                        }
                        // The media buttons are hidden once direct and queued items reach six.
                        if (mediaPaths.size() + cloneUris.size() >= 6) {
                            mediaButtons.setVisibility(View.GONE);
                            final Toast msg = Toast.makeText(this, getString(R.string.msg_max_photos), Toast.LENGTH_SHORT);
                            msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            msg.show();
                        }
                    } else {
                        final Uri uri = data.getData();
                        if (uri != null) {
                            if (clone) cloneUris.add(uri);
                            else handleMediaUri(uri, requestCode, data);
                            if (mediaPaths.size() + cloneUris.size() >= 6) mediaButtons.setVisibility(View.GONE);
                        }
                    }
                    // Written back under the same key, so a newly created list also becomes
                    // stored.
                    sectionPaths.remove(activeSection);
                    sectionPaths.put(activeSection, mediaPaths);
                    sectionTypes.remove(activeSection);
                    sectionTypes.put(activeSection, mediaTypes);
                    // Without cloning, queued URIs come from fallbackResolveMedia when a
                    // permission could not be persisted; the user confirms copying them in
                    // CloneConfirmDialog.
                    if (!cloneUris.isEmpty()) {
                        if (clone) processPendingUris();
                        else {
                            try {
                                final CloneConfirmDialog dialog = new CloneConfirmDialog();
                                dialog.enableSeeMore();
                                dialog.setCancelable(true);
                                dialog.show(self.getSupportFragmentManager(), "DialogContentClone");
                            } catch (IllegalStateException ignored) {
                            }
                        }
                    }
                    // When cloning, MediaLoadTask binds the section after copying, so binding here
                    // would duplicate nothing new.
                    if (!clone) bindSection(activeSection, sizeBefore, mediaButtons, mosaicContainer);
                } else if (requestCode == 23 && data != null) {
                    // Section -1 means the title; other values are section view indices.
                    final int section = data.getIntExtra("section", 0);
                    final String textStyle = data.getStringExtra("textStyle");
                    if (textStyle != null) {
                        if (section == -1) {//title
                            titleStyle = textStyle;
                            DateTextHelper.applyTextStyle(self, textStyle, titleText);
                        } else if (!getSectionTextStyle(section).equals(textStyle)) {
                            // The new style is stored by view index and applied to the field at
                            // once.
                            textStyles.put(section, textStyle);
                            // The view keeps its text: sectionTexts is indexed by the saved, compacted sections.
                            final EditText sectionText = ((ConstraintLayout) sectionsContainer.getChildAt(section)).findViewById(R.id.section_text);
                            DateTextHelper.applyTextStyle(self, textStyle, sectionText);
                        }
                    }
                } else if (requestCode == 6 && data != null) {
                    // ActivityTagSearch returns the chosen tags joined by "|", for example "a|b",
                    // which becomes "|a|b|".
                    final String selectedTags = data.getStringExtra("selectedTags");
                    if (selectedTags != null) {
                        // An empty answer clears all tags.
                        tagString = "|";
                        if (!selectedTags.isEmpty()) tagString = tagString + selectedTags + "|";
                        rebuildTags();
                    }
                }
            } else {
                // Photo, video and date-gallery results, including camera captures.
                mediaPaths = getSectionPaths(activeSection);
                mediaTypes = getSectionMediaTypes(activeSection);
                final ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(activeSection);
                final View mediaButtons = section.findViewById(R.id.media_buttons);
                final ConstraintLayout mosaicContainer = (ConstraintLayout) section.findViewById(R.id.section_reorder_and_layouts_container);
                // The date gallery returns its URIs in the "selectedUris" extra, not as data or
                // ClipData.
                final boolean fromGalleryDate = requestCode == 31;
                final int sizeBefore = mediaPaths.size();
                // Photos clone with clonePhotos and videos with cloneVideos; a capture below
                // resets this from its own kind.
                boolean clone = mediaSource == 0 && AppSettings.clonePhotos || mediaSource == 1 && AppSettings.cloneVideos;
                boolean captured;
                // No returned URI and not the date gallery means a camera wrote into the target
                // prepared by launchMediaPicker.
                if (!fromGalleryDate && (data == null || data.getClipData() == null && data.getData() == null)) {
                    //result of a camera capture into the prepared target
                    String capturedPath;
                    // Photo type: 10 for a MediaStore URI target, 0 for an existing file, -1 when
                    // there is no usable target.
                    int photoType;
                    // The content URI check comes first, since a URI string is not an existing
                    // file.
                    if (pendingPhotoPath != null && !pendingPhotoPath.isEmpty()) {
                        if (MediaUtils.isMediaUri(pendingPhotoPath)) {
                            capturedPath = pendingPhotoPath;
                            clone = AppSettings.clonePhotos;
                            photoType = 10;
                        } else if (new File(pendingPhotoPath).exists()) {
                            capturedPath = pendingPhotoPath;
                            clone = AppSettings.clonePhotos;
                            photoType = 0;
                        } else {
                            capturedPath = null;
                            photoType = -1;
                        }
                    } else {
                        capturedPath = null;
                        photoType = -1;
                    }
                    boolean isPhoto;
                    // A video target overrides the photo: a content URI keeps mediaType 11 and a
                    // file path gives 1. Without a usable video file the photo's type is used.
                    if (pendingVideoPath != null && !pendingVideoPath.isEmpty()) {
                        if (MediaUtils.isMediaUri(pendingVideoPath)) {
                            capturedPath = pendingVideoPath;
                            clone = AppSettings.cloneVideos;
                        } else if (new File(pendingVideoPath).exists()) {
                            capturedPath = pendingVideoPath;
                            clone = AppSettings.cloneVideos;
                            mediaType = 1;
                        } else mediaType = photoType;
                        isPhoto = false;
                    } else {
                        mediaType = photoType;
                        isPhoto = true;
                    }

                    // Nothing is added when no target exists or the capture left no file.
                    if (capturedPath != null && !capturedPath.isEmpty()) {
                        String savedPath = capturedPath;
                        // Cloning copies the capture into app storage. The copy is a local file,
                        // so a content type of 10 or more drops by 10; for example, 11 becomes 1.
                        if (clone) {
                            InputStream stream = null;
                            try {
                                if (MediaUtils.isContentUri(capturedPath)) stream = getContentResolver().openInputStream(Uri.parse(capturedPath));
                                else stream = new FileInputStream(new File(capturedPath));
                                // A failed open leaves savedPath at the original capture path.
                                savedPath = StorageFiles.saveStream(self, mediaType, stream, BitmapUtils.createMediaFileName(isPhoto));
                                if (mediaType >= 10) mediaType -= 10;//copy is a local file
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else if (Build.VERSION.SDK_INT >= 29) {
                            // On API 29 and up, IS_PENDING is cleared on the inserted row so other
                            // apps can see it.
                            final ContentValues values = new ContentValues(1);
                            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                            getContentResolver().update(Uri.parse(capturedPath), values, null, null);
                        }
                        mediaPaths.add(savedPath);
                        mediaTypes.add(mediaType);
                        // The media scanner is told about the capture, as a parsed URI or as a
                        // file URI depending on the type code.
                        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(AppSettings.isAtLeastTen(mediaType) ? Uri.parse(capturedPath) : Uri.fromFile(new File(capturedPath)));
                        sendBroadcast(mediaScanIntent);
                        // The targets are consumed, so PhotoUriCleanupTask will not delete them.
                        pendingPhotoPath = null;
                        pendingVideoPath = null;
                        captured = true;
                    } else captured = false;
                } else {
                    // A picked item instead of a capture leaves the prepared camera target unused,
                    // so it is removed in the background.
                    if (Build.VERSION.SDK_INT >= 24) new PhotoUriCleanupTask(self).execute();
                    final ClipData clipData = data.getClipData();
                    // With cloning, the loop stops when direct and queued items reach exactly six.
                    if (!fromGalleryDate && clipData != null) {
                        for (int i = 0; i < clipData.getItemCount() && mediaPaths.size() < 6; i++) {
                            final Uri uri = clipData.getItemAt(i).getUri();
                            if (uri != null) {
                                if (clone) {
                                    cloneUris.add(uri);
                                    if (mediaPaths.size() + cloneUris.size() == 6) break;
                                } else handleMediaUri(uri, requestCode, data);
                            }
                        }
                        if (mediaPaths.size() + cloneUris.size() == 6) {
                            mediaButtons.setVisibility(View.GONE);
                            final Toast msg = Toast.makeText(this, getString(R.string.msg_max_photos), Toast.LENGTH_SHORT);
                            msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            msg.show();
                        }
                    } else if (fromGalleryDate) {
                        // The date gallery's URIs are parsed from the extra and handled as photos
                        // with code 11.
                        final List<Uri> uris = ActivityGalleryDate.parseUriList(data.getStringExtra("selectedUris"));
                        // Gives the result intent a MIME type, which resolveMediaUri uses when the
                        // cursor has none.
                        data.setTypeAndNormalize("image/jpeg");
                        for (final Uri uri : uris) {
                            if (uri != null) {
                                if (clone) {
                                    cloneUris.add(uri);
                                    if (mediaPaths.size() + cloneUris.size() == 6) break;
                                } else handleMediaUri(uri, 11, data);
                            }
                        }
                    } else {
                        final Uri uri = data.getData();
                        if (uri != null) {
                            if (clone) cloneUris.add(uri);
                            else handleMediaUri(uri, requestCode, data);
                            if (mediaPaths.size() + cloneUris.size() == 6) mediaButtons.setVisibility(View.GONE);
                        }
                    }
                    captured = false;
                }
                sectionPaths.remove(activeSection);
                sectionPaths.put(activeSection, mediaPaths);
                sectionTypes.remove(activeSection);
                sectionTypes.put(activeSection, mediaTypes);
                // With saveThumbs, MediaCopyTask adds the new items, from sizeBefore on, to the
                // gallery; copies of the lists are passed, so later edits do not reach the task.
                if (AppSettings.saveThumbs && mediaPaths.size() > 0 && mediaTypes.size() > 0)
                    new MediaCopyTask(self, new ArrayList<>(mediaPaths), new ArrayList<>(mediaTypes), sizeBefore).execute();
                // Queued URIs are copied at once when cloning; otherwise they are left to the
                // user's choice in CloneConfirmDialog.
                if (!cloneUris.isEmpty()) {
                    if (clone) processPendingUris();
                    else {
                        try {
                            final CloneConfirmDialog dialog = new CloneConfirmDialog();
                            dialog.enableSeeMore();
                            dialog.setCancelable(true);
                            dialog.show(self.getSupportFragmentManager(), "DialogContentClone");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
                // A capture is added synchronously even when cloned, so it is bound here; other
                // cloned items are bound by MediaLoadTask.
                if (!clone || captured) bindSection(activeSection, sizeBefore, mediaButtons, mosaicContainer);
            }
        } else if (requestCode == 11 && Build.VERSION.SDK_INT >= 24) new PhotoUriCleanupTask(self).execute();
    }

    @Override
    public void onBackPressed() {
        // The first back press while text is being typed only closes the keyboard. The next one
        // saves an entry with content or closes an empty one.
        if (waitingForInput) hideKeyboardAndReset();
        else {
            // A back press on a form with content saves instead of discarding.
            if (buildAweFromForm().hasAnyContent()) saveAwe();
            else {
                closeAwe();
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Refreshes the cached permission and, once granted, opens the picker for the source
        // tapped before the request.
        if (hasStoragePermission = AppSettings.hasReadStoragePermission(self)) launchMediaPicker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the stored texts are written into their section views, since index i
        // matches child i.
        if (firstResume) {
            firstResume = false;
            // Each text is placed with its section's style.
            for (int i = 0; i < sectionTexts.size(); i++) {
                final String text = sectionTexts.get(i);
                if (text != null) {
                    final ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(i);
                    final EditText sectionText = section.findViewById(R.id.section_text);
                    sectionText.setText(text);
                    DateTextHelper.applyStyledText(getSectionTextStyle(i), sectionText);
                    aweContainer.requestFocus();
                    if (!AppSettings.hideNontext)
                        new Handler().postDelayed(new GotoButtonsRunnable(this, sectionText, section), 100);
                }
            }
        }
        hideKeyboardAndReset();
        // Shared URIs queued in onCreate are handled once: copied at once with clonePhotos,
        // otherwise offered in CloneConfirmDialog.
        if (!cloneUris.isEmpty() && isShared) {
            if (AppSettings.clonePhotos) processPendingUris();
            else {
                try {
                    final CloneConfirmDialog dialog = new CloneConfirmDialog();
                    dialog.setCancelable(true);
                    dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException ignored) {
                }
            }
            // The flags ensure the shared queue is handled only on the first resume.
            isShared = false;
            sharedHandled = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The form is parked in the static noteToEdit, and loadEditingState rebuilds it on
        // recreation.
        super.onSaveInstanceState(outState);
        if (launchApp) outState.putBoolean("launchApp", true);
        // Text still in the advanced editor is copied back first, so buildAweFromForm reads it
        // from the section view.
        if (AppSettings.hideNontext && advancedEditorShown) activeSectionText.setText(advancedEdit.getText());
        noteToEdit = buildAweFromForm();
        // Makes onCreate skip the intent, which would otherwise reload the original entry or
        // share.
        outState.putBoolean("rotation", true);
    }

	/*
     * Set icons, onClickListeners and styles to bottom buttons
     * */
	public void setupBottomButtons() {
		// While any text field has focus, cancel only closes the keyboard, resetting again after
		// 50 ms; without focus it discards the draft.
		findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In hideNontext mode the editor text is copied into the section first, so it is
				// not lost.
				if (titleText.hasFocus() || advancedEdit.hasFocus() || activeSectionText.hasFocus() || keywordsText.hasFocus()) {
					if (AppSettings.hideNontext && (advancedEdit.hasFocus() || activeSectionText.hasFocus())) activeSectionText.setText(advancedEdit.getText());
					hideKeyboardAndReset();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							hideKeyboardAndReset();
						}
					}, 50);
				} else {
                    // Edited categories affect the other screens even when the entry is discarded.
                    if (categoriesChanged) {
                        AppSettings.jarNeedsRefresh = true;
                        AppSettings.listNeedsRefresh = true;
                        AppSettings.filesNeedRefresh = true;
                        AppSettings.statsNeedsRefresh = true;
                    }
                    closeAwe();
                }
			}
		});//Cancel

		buttonOk = findViewById(R.id.button_ok);
		iconOk = (ImageView) findViewById(R.id.icon_ok);
		// The accent tint is replaced by white when a dark theme is set but not active.
		if (!AppSettings.darkThemeActive && AppSettings.isDarkTheme()) iconOk.setColorFilter(Color.WHITE);
		else iconOk.setColorFilter(AppSettings.getThemeColor(this, R.attr.themeColorAccent));
		buttonOk.setBackgroundColor(AppSettings.getThemeColor(this, R.attr.themeColorAccentMed));
		buttonOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardAndReset();

				// Empty forms are closed instead of saved.
				if (buildAweFromForm().hasAnyContent()) {
					if (!isEditing) {
					    // Counted before the save task runs, with the new memory added, since the
					    // task inserts it in the background.
					    final int availableAwes = (int) NotesDatabase.getInstance(self).countNotes(false) + 1;
						// Milestone check: with 9 stored entries the new one makes 10, so
						// cachedCount becomes 10; with 10 stored, 11 is no milestone and
						// cachedCount becomes 0.
						if (availableAwes == 10 || availableAwes == 50 || availableAwes == 100 || availableAwes == 500 || availableAwes == 1000 || availableAwes == 5000 || availableAwes == 10000)
							AppSettings.cachedCount = availableAwes;//only update for thresholds
						else AppSettings.cachedCount = 0;
					}
					saveAwe();//save form data to Databases
				} else {//For new notes, discard media files etc.
					closeAwe();
				}
                // The write reminder notification is cancelled after any OK press.
                NotificationHelper.cancelWriteNotification(self);
			}
		});//OK
	}

	/*
	* Handle clicks on the date shortcuts, adapts UI. Accepts and handles selectedDate from Intent
	* */
	public void setupDateButtons() {
		//Today and Yesterday
		final Calendar cal = Calendar.getInstance();

        // An unset date takes the record's date, else presetDate.
        if (aweDate == 0) {
            if (noteToEdit != null) aweDate = noteToEdit.getType();
            else if (presetDate != null) aweDate = presetDate;
        }

        // The matching shortcut is highlighted by comparing day of year and year with the current
        // day and then the previous day.
        if (aweDate > 0) {//Set from intent-extra value
            dateDisplay.setText(DateTextHelper.formatIsoDate(aweDate));
			Calendar todayCal = Calendar.getInstance();
			todayCal.setTimeInMillis(DateTextHelper.toMillis(aweDate));

			if (cal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR)
					&& cal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)) {
				dateToday.setActivated(true);
				ViewCompat.setElevation(dateToday, AppSettings.dp1Px);
			} else {
				// cal is moved back a day to test for yesterday.
				cal.add(Calendar.DATE, -1);
				if (cal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR)
						&& cal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)) {
					dateYesterday.setActivated(true);
					ViewCompat.setElevation(dateYesterday, AppSettings.dp1Px);
				} else {
					datePicker.setActivated(true);
					ViewCompat.setElevation(datePicker, AppSettings.dp1Px);
				}
				// cal must point at the current day again, because the today button reads it.
				cal.add(Calendar.DATE, 1);//set back
			}
		} else {//If date unset, highlight today
            dateToday.setActivated(true);
			ViewCompat.setElevation(dateToday, AppSettings.dp1Px);

			//Offer the last picked date
			if (AppSettings.unusedCounter > 0) {
				// Offered only when a previous new entry stored a user-chosen date in
				// unusedCounter.
				dateLast.setVisibility(View.VISIBLE);
				dateLast.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Choosing the last date highlights the picker button and counts as an
						// override.
						aweDate = AppSettings.unusedCounter;
                        dateDisplay.setText(DateTextHelper.formatIsoDate(aweDate));
						Calendar todayCal = Calendar.getInstance();
						todayCal.setTimeInMillis(DateTextHelper.toMillis(aweDate));

						datePicker.setActivated(true);
						ViewCompat.setElevation(datePicker, AppSettings.dp1Px);
						dateLast.setVisibility(View.GONE);
						dateToday.setActivated(false);
						ViewCompat.setElevation(dateToday, AppSettings.dp3Px);
						dateYesterday.setActivated(false);
						ViewCompat.setElevation(dateYesterday, AppSettings.dp3Px);

						dateOverridden = true;//aweDate updated
					}
				});
			}
		}

		// Still unset means the current day from cal.
		if (aweDate == 0) aweDate = DateTextHelper.toIsoDate(cal.getTimeInMillis());//Fallback to today

        dateDisplay.setText(DateTextHelper.formatIsoDate(aweDate));

		dateToday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardAndReset();

				// A tap on an active button changes nothing; a date is switched only by choosing
				// another one.
				if (!v.isActivated()) {//toggle date
					v.setActivated(true);
					ViewCompat.setElevation(v, AppSettings.dp1Px);
					// cal holds the day captured when setupDateButtons ran.
					aweDate = DateTextHelper.toIsoDate(cal.getTimeInMillis());
                    dateDisplay.setText(DateTextHelper.formatIsoDate(aweDate));
					dateYesterday.setActivated(false);
					ViewCompat.setElevation(dateYesterday, AppSettings.dp3Px);
					datePicker.setActivated(false);
					ViewCompat.setElevation(datePicker, AppSettings.dp3Px);

					dateOverridden = false;
				}
			}
		});

		ViewCompat.setElevation(dateYesterday, AppSettings.dp3Px);
		dateYesterday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardAndReset();

				if (!v.isActivated()) {//toggle date
					v.setActivated(true);
					ViewCompat.setElevation(v, AppSettings.dp1Px);

					Calendar yesterdayCal = Calendar.getInstance();//cal is not the correct date for changes afterwards
					yesterdayCal.add(Calendar.DATE, -1);

					aweDate = DateTextHelper.toIsoDate(yesterdayCal.getTimeInMillis());
                    dateDisplay.setText(DateTextHelper.formatIsoDate(aweDate));
					dateToday.setActivated(false);
					ViewCompat.setElevation(dateToday, AppSettings.dp3Px);
					datePicker.setActivated(false);
					ViewCompat.setElevation(datePicker, AppSettings.dp3Px);

					dateOverridden = false;
				}
			}
		});

		ViewCompat.setElevation(datePicker, AppSettings.dp3Px);
		datePicker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardAndReset();

				// The highlight changes only once, but the date dialog opens on every tap.
				if (!v.isActivated()) {//prevent resetting date selection
					v.setActivated(true);
					ViewCompat.setElevation(v, AppSettings.dp1Px);
					dateToday.setActivated(false);
					ViewCompat.setElevation(dateToday, AppSettings.dp3Px);
					dateYesterday.setActivated(false);
					ViewCompat.setElevation(dateYesterday, AppSettings.dp3Px);
					dateOverridden = true;
				}

				// Format 0 opens a calendar: DatePickerFragment up to API 22, with this activity
				// as target, and DatePickerDialog2 from API 23, whose answer reaches
				// onDialogConfirmed. Other formats open DateInputDialog.
				if (AppSettings.dateInputFormat == 0)//calendar dialogs
				{
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
						try {
							final DatePickerFragment dialog = new DatePickerFragment();
							dialog.setCancelable(true);
							dialog.setAddAweTarget(self);
							if (aweDate > 0) dialog.setSelectedMillis(DateTextHelper.toMillis(aweDate));
							dialog.show(getSupportFragmentManager(), "DialogOldDatePicker");
						} catch (IllegalStateException ignored) {
						}
					} else {
						try {
							final DatePickerDialog2 dialog = new DatePickerDialog2();
							dialog.setCancelable(true);
							if (aweDate > 0) dialog.setSelectedMillis(DateTextHelper.toMillis(aweDate));
							dialog.show(getSupportFragmentManager(), "DialogCalendar");
						} catch (IllegalStateException ignored) {
						}
					}
				} else {
					try {
						// A typed date also comes back through onDialogConfirmed.
						final DateInputDialog dialog = new DateInputDialog();
						dialog.setCancelable(true);
						if (aweDate > 0) dialog.setSelectedTime(DateTextHelper.toMillis(aweDate));
						dialog.show(getSupportFragmentManager(), "DialogDateInput");
					} catch (IllegalStateException ignored) {
					}
				}
			}
		});
	}

	/*
	* Private button adapts immediately and sets a confirmation dialog after attempting activation
	* */
	public void setupPrivateButton() {
		//Private boolean wird zu aWeBuilt hinzugefügt
		if (noteToEdit != null && noteToEdit.isEnabled()) {//set from entry
            // A private record starts with the button, icon and checkbox all on.
            setPrivateSelected();
		}

		privateFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardAndReset();
				// The private toggle needs the entitlement. With the private filter enabled it
				// toggles directly; otherwise a password dialog opens, checking an existing
				// password or starting a new one.
				if (AppSettings.privateEntitled) {
					if (AppSettings.privateFilterEnabled) {
						// Button, icon and checkbox always take the same state.
						final boolean altState = !v.isActivated();
						privateFilter.setActivated(altState);
						privateIcon.setActivated(altState);
						privateCheckbox.setChecked(altState);
					} else//add password code
					{
						try {
							// With a stored password the dialog checks it; otherwise it asks for a
							// first password, which a second dialog confirms.
							final PasswordDialog dialog = new PasswordDialog();
							if (AppSettings.hasPwd)
								dialog.setResIds(R.string.private_title, 0, android.R.string.ok);
							else
								dialog.setResIds(R.string.private_first_title, R.string.private_first, android.R.string.ok);
							dialog.setCancelable(true);
							dialog.show(getSupportFragmentManager(), "DialogPwd");
						} catch (IllegalStateException ignored) {
						}
					}
				} else {
					try {
						final PremiumDialog dialog = new PremiumDialog();
						dialog.setMessageId(R.string.dialog_premium_private);
						dialog.setCancelable(true);
						dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException ignored) {
					}
				}
			}
		});
	}

	/*
    * Superhighlight button accepts states
    * */
	public void setupSuperButton() {
		// The activated state of this view is the star flag that buildAweFromForm reads.
		final ImageView superButton = (ImageView) findViewById(R.id.awe_super);
		if (noteToEdit != null && (noteToEdit.isFlagged())) {//set from entry
        superButton.setImageResource(R.drawable.ic_star_on);
        superButton.setActivated(true);
    }

		superButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				hideKeyboardAndReset();

				// Image and activated state are switched together, so the icon shows the stored
				// flag.
				if (v.isActivated()) {
					superButton.setImageResource(R.drawable.ic_star_off);
					v.setActivated(false);
				} else {
					superButton.setImageResource(R.drawable.ic_star_on);
					v.setActivated(true);
				}
			}
		});
	}

	/*
    * Scrolling to the category view
    * */
	public void scrollToCategoryDisplay() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, categoryDisplay.getTop());
			}
		}, 100);
	}

	/*
    * Get landscape/portrait dimensions
    * */
	public void readScreenMetrics() {
		// The metrics give the window's pixel size at creation.
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// Portrait means taller than wide.
		isPortrait = screenHeight > screenWidth;//portrait
		// The shorter screen side minus ten times dp10Px; for example, 1080 px and a dp10Px of 30
		// give 780 px.
		previewWidth = Math.min(screenWidth, screenHeight) - AppSettings.dp10Px * 10;
	}

	/*
    * Hides the keyboard and the advanced editor
    * */
	public void hideKeyboardAndReset() {
		// Also stops the polling loop, which ends on its next run once waitingForInput is false.
		if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        waitingForInput = false;
        inputPending = false;

		// The editor closes only if open, and hideAdvancedEditor itself acts only in hideNontext
		// mode.
		if (advancedEditorShown) hideAdvancedEditor();

		// Focus goes back to the root so no field holds it on the next layout.
		aweContainer.requestFocus();//return focus to root, so layout will be correct on next focus
	}

	public void setPrivateSelected() {
        privateFilter.setActivated(true);
        privateIcon.setActivated(true);
        privateCheckbox.setChecked(true);
    }

    //Collections
    private List<Integer> getSectionMediaTypes(final int section){
        // Returns the stored list itself, so callers change the section directly. A missing
        // section gets a new list that is not stored, so callers must put it back, as
        // onActivityResult does.
        List<Integer> sectionMediaTypes = sectionTypes.get(section);
        if (sectionMediaTypes == null) sectionMediaTypes = new ArrayList<>();
        return sectionMediaTypes;
    }

    private String getSectionMosaicStyle(final int section){
        String mosaicStyle = AppSettings.mosaicStyleLabel;
        // indexOfKey separates a missing key, which gives the default, from a stored value.
        final int entryIndex = mosaicStyles.indexOfKey(section);
        if (entryIndex > -1) mosaicStyle = mosaicStyles.get(section);
        return mosaicStyle;
    }

    private String getSectionTextStyle(final int section){
        String textStyle = AppSettings.defaultTextStyle;
        // Same lookup as for mosaic styles, falling back to AppSettings.defaultTextStyle.
        final int entryIndex = textStyles.indexOfKey(section);
        if (entryIndex > -1) textStyle = textStyles.get(section);
        return textStyle;
    }

    private List<String> getSectionCaptions(final int section){
        List<String> sectionCaptionList = sectionCaptions.get(section);
        if (sectionCaptionList == null) sectionCaptionList = new ArrayList<>();
        return sectionCaptionList;
    }

    private List<String> getSectionPaths(final int section){
        List<String> sectionPathList = sectionPaths.get(section);
        if (sectionPathList == null) sectionPathList = new ArrayList<>();
        return sectionPathList;
    }

    /*
    * Remove temporary content URI not selected for note
    * */
    @Override
    public void onCancel(DialogFragment dialog) {
        // Cancelling the copy question drops the queued URIs; other dialogs are ignored.
        if (CloneConfirmDialog.class.equals(dialog.getClass())) cloneUris.clear();//flush cloneList
    }

	/*
	* Adds a new section-view without text or media to the sections container
	* */
	private void addSectionView(final int key, final boolean focus) {
        // Views are only added at the end, so the key equals the child index that
        // sectionsContainer.getChildAt uses everywhere else.
        final ConstraintLayout sectionBox = (ConstraintLayout) View.inflate(this, R.layout.note_section_edit, null);
		// The key is stored as the view's tag.
		sectionBox.setTag(key);
        sectionsContainer.addView(sectionBox);//dynamic sections belong to main container

        final EditText sectionText = (EditText) sectionBox.findViewById(R.id.section_text);
        // Section 0 gets the description hint and starts as the active text field.
        if (key == 0) {
            sectionText.setHint(R.string.awe_description);
            activeSectionText = sectionText;//only first section is selected on quitting advanced editor
        }

        DateTextHelper.applyTextStyle(self, getSectionTextStyle(key), sectionText);
        if (AppSettings.bigTextbox) sectionText.setMinLines(7);
        if (AppSettings.limitEditTextHeight) sectionText.setMaxHeight(sectionMaxHeight);
        // FocusScrollListener gets the field and its section key.
        sectionText.setOnFocusChangeListener(new FocusScrollListener(self, sectionText, key));

        // Prevent EditText from obscuring position of last focused section
        sectionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // In hideNontext mode typing in a section switches to the advanced editor with
                // that section's text and makes it the active section.
                if (AppSettings.hideNontext) {
                    activeSectionText = sectionText;//only this section is selected on quitting advanced editor
                    activeSection = key;
                    advancedEdit.setText(activeSectionText.getText());
                    showAdvancedEditor();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the edited field in view unless autoscroll is off.
                if (!AppSettings.disableAutoscroll) scrollView.scrollTo(0, sectionText.getTop());
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!AppSettings.disableAutoscroll) scrollView.smoothScrollTo(0, sectionText.getTop());
            }
        });

        // As in the advanced editor, drags inside the field are kept from the outer ScrollView.
        sectionText.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                if (event.getAction() == MotionEvent.ACTION_MOVE) v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // With extract UI the keyboard shows Done.
        if (AppSettings.extractUiEnabled) sectionText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The key is passed to the style screen, and the answer returns it with code 23.
        final int scopeKey = key;
        sectionBox.findViewById(R.id.section_text_style).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.textStylesEntitled) {
                    // start ActivityTextStyle for this section
                    final Intent secTextStyleIntent = new Intent(getBaseContext(), ActivityTextStyle.class);
                    secTextStyleIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    secTextStyleIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    secTextStyleIntent.putExtra("section", scopeKey);
                    secTextStyleIntent.putExtra("textStyle", getSectionTextStyle(key));
                    startActivityForResult(secTextStyleIntent, 23);
                } else {
                    try {
                        final PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessageId(R.string.dialog_premium_text_styles);
                        dialog.setCancelable(true);
                        dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        });

        // A section added by the button takes the previous section's style; for example, key 2
        // copies the style of section 1.
        if (focus) {//only with clicked new sectionButton
            final String previousStyle = getSectionTextStyle(key-1);
            textStyles.put(key, previousStyle);
            DateTextHelper.applyTextStyle(self, previousStyle, sectionText);

            // The keyboard is closed, then after 50 ms again, before scrolling to the new section.
            hideKeyboardAndReset();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboardAndReset();
                    scrollToView(sectionBox);
                }
            }, 50);
        } else DateTextHelper.applyTextStyle(self, getSectionTextStyle(key), sectionText);

        // Media buttons and any stored media of this section are set up last.
        setupMediaButtons(key, sectionBox);
	}

    /*
    * Adds a selected media URI to the current section according to its type
    * */
    private void handleMediaUri(Uri uri, int requestCode, Intent intentExtras) {
        // Adds one content URI to mediaPaths and mediaTypes. Media-document URIs are sorted by
        // MIME type here; all other URIs go to resolveMediaUri.
        String uriString = uri.toString();

        // A documents-provider URI is turned into a MediaStore URI when MediaUtils can map it.
        if (MediaUtils.isDocumentsProviderUri(uriString)) {
            Uri uriValid = MediaUtils.toMediaUri(uriString);
            if (uriValid != null)
            {
                uriString = uriValid.toString();
                uri = uriValid;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DateTextHelper.isMediaDocumentUri(uriString)) {
            if (uriString.contains("content%3A%2F%2Fmedia")) {
                final int start = uriString.indexOf("content%3A%2F%2Fmedia");
                uriString = uriString.substring(start);//encoded media URI inside the document URI

                try {
                    uriString = URLDecoder.decode(uriString, "UTF-8");
                    //Get position of the second slash after "media"
                    int offset = uriString.indexOf("external");
                    int position = Math.max(uriString.indexOf("media", offset), uriString.indexOf("file", offset));
                    if (position > 0) {
                        // First finds the "/" right after the matched word, then the next one,
                        // which ends the id.
                        position = uriString.indexOf("/", uriString.indexOf("/", position) + 1);
                        if (position > 0) uriString = uriString.substring(0, position);//cut URL
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            //check media type before setting image
            String mimeCheck = getContentResolver().getType(uri);

            // The type comes from the resolver for the original URI, not from the cut string. Null
            // goes to resolveMediaUri.
            if (mimeCheck != null) {
                // Types here are the content URI codes: 10 image, 11 video, 12 audio, 14 file.
                if (mimeCheck.startsWith("image")) {
                    this.mediaTypes.add(10);
                    mediaPaths.add(uriString);

                    readMediaMetadata(uri, requestCode);
                } else if (mimeCheck.startsWith("video")) {
                    // Video needs the multimedia entitlement; otherwise the premium dialog opens
                    // and nothing is added.
                    if (AppSettings.mmediaEntitled) {
                        this.mediaTypes.add(11);
                        mediaPaths.add(uriString);

                        readMediaMetadata(uri, requestCode);
                    } else {
                        try {
                            final PremiumDialog dialog = new PremiumDialog();
                            dialog.setMessageId(R.string.dialog_premium_media);
                            dialog.setCancelable(true);
                            // The result may arrive during a callback, where showing a dialog can
                            // fail.
                            if (self != null && self.getSupportFragmentManager() != null) dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {
                            //Launched from callback, not from user-triggered UI elements
                        }
                    }
                } else if (requestCode == 24 && (mimeCheck.startsWith("audio") || mimeCheck.equals("application/ogg"))) {
                    // Audio and Ogg are only accepted for the audio request code 24.
                    this.mediaTypes.add(12);
                    mediaPaths.add(uriString);
                    readMediaMetadata(uri, requestCode);
                } else if (requestCode == 25) {
                    // Code 25 accepts any MIME type as a file.
                    this.mediaTypes.add(14);
                    mediaPaths.add(uriString);
                    readMediaMetadata(uri, requestCode);
                } else {
                    // Any other MIME type is rejected with a toast that names it.
                    final Toast msg = Toast.makeText(self, getString(R.string.error_media_audio, mimeCheck), Toast.LENGTH_LONG);
                    msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    msg.show();
                }
            } else resolveMediaUri(uri, requestCode, intentExtras);
        } else resolveMediaUri(uri, requestCode, intentExtras);
    }

	/*
	* Sets up the media buttons of a section
	* */
    private void setupMediaButtons(int key, ConstraintLayout sectionBox) {
		// Wires the media buttons of one section and then draws the media already stored for it.
		final List<String> mediaList = getSectionPaths(key);

		//Prevent easy attempts for more than 6 pictures/videos
		final View mediaButtons = sectionBox.findViewById(R.id.media_buttons);
		// A full section hides its buttons and gets no button listeners.
		if (!mediaList.isEmpty() && mediaList.size() == 6) mediaButtons.setVisibility(View.GONE);
		else
		{
			OnClickListener mediaButtonListener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					// While a first-image warning is pending, the tap opens MediaWarningDialog;
					// confirming it clears the warning and taps the same button again.
					if (!AppSettings.firstImageWarning && !AppSettings.warningFirstImageAndroid11) {
						// The button tag is a number that selects the branch in launchMediaPicker.
						mediaSource = Integer.parseInt((String) view.getTag());//type of image source

						// Without permission the picker is not opened: a rationale dialog or a
						// system request with code 22 comes first, and onRequestPermissionsResult
						// opens the picker.
						if (!hasStoragePermission) {
						    // API 29 and up asks for read access; older releases ask for write
						    // access.
						    if (AppSettings.apiAtLeast29) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(self, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    try {
                                        final ConfirmDialog dialog = new ConfirmDialog();
                                        dialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
                                        dialog.setCancelable(true);
                                        dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                                    } catch (IllegalStateException ignored) {
                                    }
                                } else
                                    ActivityCompat.requestPermissions(self, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 22);
                            } else {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(self, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    try {
                                        final ConfirmDialog dialog = new ConfirmDialog();
                                        dialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
                                        dialog.setCancelable(true);
                                        dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                                    } catch (IllegalStateException ignored) {
                                    }
                                } else
                                    ActivityCompat.requestPermissions(self, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
                            }
                        } else {
							// launchMediaPicker only starts activities or dialogs, so
							// activeSection is set before any result arrives.
							launchMediaPicker();
                            activeSection = key;//position of section
                        }
					} else {
                        // Remembered, so the tap can be repeated after the warning.
                        pendingMediaButton = view;
                        try {
                            new MediaWarningDialog().show(getSupportFragmentManager(), "DialogInfo");
                        } catch (IllegalStateException ignored) {
                        }
                    }
				}
			};

			final View cameraButton = sectionBox.findViewById(R.id.media_camera);
			// The direct camera button appears only when a camera exists and the setting is on;
			// the photo button then shows a gallery icon.
			if (hasCamera && AppSettings.directCameraButton)
			{
				cameraButton.setVisibility(View.VISIBLE);
				sectionBox.findViewById(R.id.media_camera_icon).setVisibility(View.VISIBLE);
				sectionBox.findViewById(R.id.media_camera_label).setVisibility(View.VISIBLE);
                ((ImageView) sectionBox.findViewById(R.id.media_photo_icon)).setImageResource(R.drawable.ic_gallery);
			} else {
				cameraButton.setVisibility(View.GONE);
				sectionBox.findViewById(R.id.media_camera_icon).setVisibility(View.GONE);
				sectionBox.findViewById(R.id.media_camera_label).setVisibility(View.GONE);
			}

			final View btPhoto = sectionBox.findViewById(R.id.media_photo), btDatePhoto = sectionBox.findViewById(R.id.media_gallery_date),
					btVideo = sectionBox.findViewById(R.id.media_video), btAudio = sectionBox.findViewById(R.id.media_recorder);

			final View btFile = sectionBox.findViewById(R.id.media_file);
            final View btOnlinePic = sectionBox.findViewById(R.id.media_online_pic), btOnlineFile = sectionBox.findViewById(R.id.media_online_file);

			//add listeners
            cameraButton.setOnClickListener(mediaButtonListener);
            // All eight buttons share one listener, which reads the source from the tapped view's
            // tag.
            btPhoto.setOnClickListener(mediaButtonListener);
            btDatePhoto.setOnClickListener(mediaButtonListener);
            btVideo.setOnClickListener(mediaButtonListener);
            btAudio.setOnClickListener(mediaButtonListener);
            btFile.setOnClickListener(mediaButtonListener);
            btOnlinePic.setOnClickListener(mediaButtonListener);
            btOnlineFile.setOnClickListener(mediaButtonListener);

            //hide premium icons for entitled features
			if (AppSettings.calendarGalleryEntitled) btDatePhoto.setBackground(null);
			// Video and audio share the multimedia entitlement, and file and online file share the
			// files entitlement.
			if (AppSettings.mmediaEntitled) {
                btVideo.setBackground(null);
                btAudio.setBackground(null);
            }
			if (AppSettings.onlinePicturesEntitled) btOnlinePic.setBackground(null);
			if (AppSettings.mediaFilesEntitled) {
                btFile.setBackground(null);
                btOnlineFile.setBackground(null);
            }

            // Labels are hidden according to the settings.
            if (!AppSettings.showMediaButtonLabels) {
                //Hide labels depending on settings
                sectionBox.findViewById(R.id.media_camera_label).setVisibility(View.GONE);
                sectionBox.findViewById(R.id.media_photo_label).setVisibility(View.GONE);
                sectionBox.findViewById(R.id.media_gallery_date_label).setVisibility(View.GONE);
                sectionBox.findViewById(R.id.media_video_label).setVisibility(View.GONE);
                sectionBox.findViewById(R.id.media_audio_label).setVisibility(View.GONE);
                sectionBox.findViewById(R.id.media_file_label).setVisibility(View.GONE);
                sectionBox.findViewById(R.id.media_online_pic_label).setVisibility(View.GONE);
                sectionBox.findViewById(R.id.media_online_file_label).setVisibility(View.GONE);
            }
        }

        final ConstraintLayout mosaicContainer = sectionBox.findViewById(R.id.section_reorder_and_layouts_container);
        // Initial 0 draws every stored item of the section.
        bindSection(key,0, mediaButtons, mosaicContainer);
	}

    /*
    * Display toast notification, e.g. when images are not added because of empty data
    * */
    private void showToast(final String message) {
        Toast msg = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        msg.show();
    }

    /*
    * Bind media selection with UI for section
    * */
    private void bindSection(final int sectionNumber, final int initial, final View mediaButtons, final ConstraintLayout mosaicContainer) {

        // Loads the section's lists into the working fields, so later appends through mediaPaths
        // reach this section.
        mediaPaths = getSectionPaths(sectionNumber);
        mediaTypes = getSectionMediaTypes(sectionNumber);
        captions = getSectionCaptions(sectionNumber);

        // Layout and reorder controls appear only with two or more items.
        if (mediaPaths != null && mediaPaths.size() > 1) {
            mosaicContainer.setVisibility(View.VISIBLE);
            final ImageView iconMosaic = mosaicContainer.findViewById(R.id.section_mosaic_layout_icon);
            final String currentMosaicStyle = getSectionMosaicStyle(sectionNumber);
            // The icon depends on item count and layout label.
            iconMosaic.setImageResource(AppSettings.getLayoutIconId(mediaPaths.size(), currentMosaicStyle));//update icon
            if (AppSettings.mosaicsEntitled) {
                // Clears a premium listener left by an earlier call.
                mosaicContainer.setOnClickListener(null);
                final View.OnClickListener layoutListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            final LayoutSelectDialog dialog = new LayoutSelectDialog();
                            // The dialog's requestCode is later read as the section index.
                            dialog.restoreState(sectionNumber, getSectionPaths(sectionNumber).size(), getSectionMosaicStyle(sectionNumber));
                            dialog.setCancelable(true);
                            dialog.show(self.getSupportFragmentManager(), "DialogReorder");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                };
                final View.OnClickListener reorderListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            final ReorderDialog dialog = new ReorderDialog();
                            // The dialog's sortMode is later read as the section index.
                            dialog.setReorderData(sectionNumber, getSectionPaths(sectionNumber), getSectionMediaTypes(sectionNumber), getSectionCaptions(sectionNumber), hasStoragePermission);
                            dialog.setCancelable(true);
                            dialog.show(self.getSupportFragmentManager(), "DialogReorder");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                };
                iconMosaic.setOnClickListener(layoutListener);
                mosaicContainer.findViewById(R.id.section_mosaic_layout_text).setOnClickListener(layoutListener);
                mosaicContainer.findViewById(R.id.section_reorder_icon).setOnClickListener(reorderListener);
                mosaicContainer.findViewById(R.id.section_reorder_text).setOnClickListener(reorderListener);
                final View iconPreview = mosaicContainer.findViewById(R.id.section_mosaic_preview_icon);
                // The preview button is hidden when the layout label is the off label.
                if (AppSettings.mosaicStyleOffLabel.equals(currentMosaicStyle)) iconPreview.setVisibility(View.GONE);
                else iconPreview.setVisibility(View.VISIBLE);
                iconPreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            final MosaicPreviewDialog dialog = new MosaicPreviewDialog();
                            dialog.setImages(getSectionPaths(sectionNumber), getSectionMediaTypes(sectionNumber), getSectionMosaicStyle(sectionNumber));
                            dialog.setCancelable(false);
                            dialog.setCancelable(false);
                            dialog.show(self.getSupportFragmentManager(), "DialogPreviewMosaic");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                });
            } else {//Promotion
                // Without the entitlement the whole control opens the premium dialog.
                mosaicContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            final PremiumDialog dialog = new PremiumDialog();
                            dialog.setMessageId(R.string.dialog_premium_mosaics);
                            dialog.setCancelable(true);
                            dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                });
            }
        } else mosaicContainer.setVisibility(View.GONE);
        //Only media added after the previous count are inflated
        if (mediaPaths != null && mediaPaths.size() > initial) {
            //add multiple image views
            final ConstraintLayout mediaContainer = (ConstraintLayout) sectionsContainer.getChildAt(sectionNumber);
            // Previews are added to this section's photo container.
            final LinearLayout parent = mediaContainer.findViewById(R.id.section_multiple_photo_container);

            // Only items from initial on are inflated. For example, initial 2 with 4 items
            // inflates items 2 and 3.
            int previousSize = initial;
            // Stops at the shorter of paths and types, and never past six.
            for (int i = previousSize; i < mediaPaths.size() && i < mediaTypes.size() && i < 6; i++) {
                final String path = mediaPaths.get(i);
                final ConstraintLayout photoLayout = (ConstraintLayout) View.inflate(this, R.layout.multiple_photo_edit, null);
                String mediaCaption = "";
                // Captions may be fewer than items; a missing one shows as empty.
                if (!captions.isEmpty() && captions.size() > i) mediaCaption = captions.get(i);
                // NoteMediaLoader fills the preview in the background.
                new NoteMediaLoader(self, photoLayout, mediaPaths.get(i), mediaTypes.get(i), mediaCaption, previewWidth, hasStoragePermission).execute();

                //Single photo delete button
                deleteIcon = photoLayout.findViewById(R.id.note_pic_delete);
                // Deleting finds the item by path, not by index, because earlier deletions shift
                // the indices.
                deleteIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboardAndReset();
                        // The preview is hidden, not removed from its parent.
                        photoLayout.setVisibility(View.GONE);
                        // Reloaded, because the working fields may meanwhile belong to another
                        // section.
                        mediaPaths = getSectionPaths(sectionNumber);
                        mediaTypes = getSectionMediaTypes(sectionNumber);
                        captions = getSectionCaptions(sectionNumber);

                        // The first matching path is removed, so for duplicate paths the earliest
                        // copy goes.
                        int pathIndex = 0;
                        while (pathIndex < mediaPaths.size() && !path.equals(mediaPaths.get(pathIndex))) pathIndex++;

                        //Remove persistable permission for removed URI, if the URI itself is not used by other entries
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !permittedUris.isEmpty())
                        {
                            // A persisted permission is released only if exactly one pending item
                            // uses the path and no saved entry uses it; the matching pending item
                            // is removed either way.
                            if (DateTextHelper.isPersistedUri(path)){
                                int instances = 0;
                                MediaItem rogueItem = null;
                                for (final MediaItem item : permittedUris) {
                                    if (path.equals(item.getUriString()) ) {
                                        instances++;
                                        rogueItem = item;
                                    }
                                }
                                // rogueItem is the last match in the loop.
                                if (rogueItem != null ) {
                                    if (instances == 1 && NotesDatabase.getInstance(self).isUriUnused(rogueItem.getUriString()))
                                        getContentResolver().releasePersistableUriPermission(rogueItem.toUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    permittedUris.remove(rogueItem);
                                }
                            }
                        }

                        // The removal keeps paths, types and captions aligned.
                        if (pathIndex < mediaPaths.size()) {
                            mediaPaths.remove(pathIndex);
                            mediaTypes.remove(pathIndex);
                            if (captions.size() > pathIndex) captions.remove(pathIndex);

                            sectionPaths.put(sectionNumber, mediaPaths);
                            sectionTypes.put(sectionNumber, mediaTypes);
                            sectionCaptions.put(sectionNumber, captions);
                        }

                        // Fewer than two items hide the layout controls; otherwise the layout
                        // resets to the default label, since the old one was chosen for another
                        // count.
                        if (mediaPaths.size() < 2) mosaicContainer.setVisibility(View.GONE);
                        else {//reset mosaic style
                            ImageView mosaicIcon = mosaicContainer.findViewById(R.id.section_mosaic_layout_icon);
                            String mosaicStyle = AppSettings.mosaicStyleLabel;
                            mosaicStyles.put(sectionNumber, mosaicStyle);
                            mosaicIcon.setImageResource(AppSettings.getLayoutIconId(mediaPaths.size(), mosaicStyle));
                        }

                        // A section below six items can take media again.
                        mediaButtons.setVisibility(View.VISIBLE);
                    }
                });

                // New previews are added at the end of the container.
                parent.addView(photoLayout);
                // Ends as the last inflated index. For example, inflating up to index 5 gives 5,
                // and 5 + 1 == 6 hides the buttons.
                previousSize = i;
            }
            if (previousSize + 1 == 6) mediaButtons.setVisibility(View.GONE);
        }
	}

    /*
    * Scrolls the main view to the given view
    * */
	private void scrollToView(View v) {
		// Scrolls the page so the view's top edge is at the top.
		if (v != null) {
			final Point p = new Point();
			// p collects the view's offset within the ScrollView.
			scrollToViewParent(v.getParent(), v, p);
			scrollView.smoothScrollTo(0, p.y);
		}
	}

	/*
	* Sums up the offsets of a view up to the scroll view
	* */
	private void scrollToViewParent(ViewParent vp, View child, Point p) {
		// Each level adds the child's top within its parent. This only ends at scrollView, so v
		// must sit inside it.
		final ViewGroup parent = (ViewGroup) vp;
		p.y += child.getTop();
		if (!parent.equals(scrollView)) scrollToViewParent(parent.getParent(), parent, p);
	}

	/*
	* Adds a tag view and appends the tag to the tag string
	* */
	public void addTag(String tag) {
		// Adds one tag to tagString and the tag row. Blank text adds nothing but still clears the
		// field.
		if (!tag.trim().isEmpty()) {
            // Straight double quotes become the typographic open quote.
            tag = tag.replace("\"", "\u201c");
            // The format is "|a|b|": every tag is followed by "|", which allows removal by
            // replacing "|tag|". Duplicates are not checked.
            tagString = tagString + tag + "|";
			final int catBackground = categoryBuilder.getSelectedColor();
			// The tag button takes the color of the selected category.
			final FrameLayout tagFrame = categoryBuilder.createTagButton(new PaletteItem(tag, -1), catBackground);

			final TextView tagName = ((TextView) tagFrame.getChildAt(0));
			tagName.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp14Px);

			tagFrame.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View tagFrameView) {
					hideKeyboardAndReset();
                    final int prefixLength = 1;//single character prefix for tag title
                    // The button text starts with one prefix character before the tag name.
                    String displayedTag = tagName.getText().toString().substring(prefixLength);
					// Replaces every "|name|" with "|"; for example, "|a|b|" without "a" becomes
					// "|b|".
					tagString = tagString.replace("|" + displayedTag + "|", "|");
					tagContainer.removeView(tagFrameView);

                    tagScroll.smoothScrollTo(tagContainer.getRight(), 0);
				}
			});
			// Inserted before the last child, so the input field stays rightmost.
			tagContainer.addView(tagFrame, tagContainer.getChildCount() - 1);//write left of input
		}
        // Clears the field even for blank input.
        keywordsText.setText("");
        tagScroll.smoothScrollTo(tagContainer.getRight(), 0);
	}

    /*
    * Redraw category view, either with views for custom categories only or with default categories
    * */
    public void refreshCategories(boolean defaultCategories) {
		//redraw existing categories
		categoryDisplay.setText("");
		// The category row is rebuilt from scratch, and the display text is rebuilt from activated
		// buttons as "A, B, ".
		catContainer.removeAllViews();
		// The boolean chooses whether default categories are drawn.
		categoryBuilder.buildCategoryLayout(this, catContainer, screenWidth, true, defaultCategories, false);

		for (final FrameLayout layout : categoryBuilder.getLayouts()) {
			final TextView layoutText = (TextView) layout.getChildAt(0);
			if (layout.isActivated()) {
				final String categoryString = categoryDisplay.getText().toString() + layoutText.getText() + ", ";
				categoryDisplay.setText(categoryString);//update display
			}

			final String tag = layoutText.getTag().toString();
			// Category tags look like "cat12"; substring(3) yields the id 12. CategoryUpdateTask
			// changes these tags when a new id is assigned.
			final ColorItem colorItem = CategoryRegistry.getCategoryById(Integer.parseInt(tag.substring(3)));//tag.startsWith("cat")
			layout.setOnClickListener(new OnClickListener() {
				@Override
                public void onClick(final View clickedLayout) {
					hideKeyboardAndReset();

                    // mutate gives this button its own drawable, so the color change does not
                    // affect other buttons sharing it.
                    final GradientDrawable layoutTextBackground = (GradientDrawable) ((GradientDrawable) layoutText.getBackground().getCurrent()).mutate();
                    final String tagsString = categoryDisplay.getText().toString();

					// Deselecting removes "Name, " from the display, turns the button white with a
					// colored stroke and raises it.
					if (clickedLayout.isActivated()) {
						clickedLayout.setActivated(false);
						categoryDisplay.setText(tagsString.replace(colorItem.getText() + ", ", ""));

						layoutTextBackground.setColor(ContextCompat.getColor(self, R.color.colorBlanco));//Theme-dependent white
						layoutTextBackground.setStroke(AppSettings.dp4Px, colorItem.getThemeColor());
						layoutText.setBackground(layoutTextBackground);

						ViewCompat.setElevation(clickedLayout, AppSettings.dp3Px);

						final boolean wasRemoved = categoryBuilder.removeSelectedId(colorItem.getId());
						// Tags are redrawn to match the remaining selection's color.
						if (wasRemoved) rebuildTags();//Delete tag on deselect
					} else {
						clickedLayout.setActivated(true);
						String categoryName = tagsString + colorItem.getText() + ", ";
						categoryDisplay.setText(categoryName);

                        layoutTextBackground.setColor(colorItem.getThemeColor());
                        layoutTextBackground.setStroke(AppSettings.dp4Px, colorItem.getStrokeColor());
                        layoutText.setBackground(layoutTextBackground);

						ViewCompat.setElevation(clickedLayout, AppSettings.dp1Px);

						// The first selection also redraws the tags, since their color comes from
						// the selected category.
						final boolean wasEmpty = !categoryBuilder.hasSelection();//check for activated categories
						categoryBuilder.addSelectedId(colorItem.getId());

						if (wasEmpty) rebuildTags();
					}
				}
			});

			layout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View clickedLayout) {
					// Remembered so a delete confirmed in onDialogConfirmed can hide this button.
					editedCategory = (FrameLayout) clickedLayout;
					try {
						final EditCategoryDialog dialog = new EditCategoryDialog();
						dialog.setCancelable(true);
						dialog.setCategory(colorItem);
						dialog.show(getSupportFragmentManager(), "DialogEditCat");
					} catch (IllegalStateException ignored) {
					}
					return true;
				}
			});
		}

		//Button for a new category
		categoryBuilder.getMoreButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardAndReset();
                try {
                    final EditCategoryDialog dialog = new EditCategoryDialog();
                    dialog.setCancelable(true);
                    dialog.show(getSupportFragmentManager(), "DialogNewCat");
                } catch (IllegalStateException ignored) {
                }
            }
        });
	}

    @Override
    public void onDateSelected(DialogFragment dialog) {
        // This date, password, reorder and online callbacks all pass the dialog to
        // onDialogConfirmed.
        onDialogConfirmed(dialog);
    }

    @Override
    public void onPasswordEntered(DialogFragment dialog) {
        onDialogConfirmed(dialog);
    }

    @Override
    public void onReorderConfirmed(DialogFragment dialog) {
        onDialogConfirmed(dialog);
    }

    @Override
    public void onOnlineMediaSaved(DialogFragment dialog) {
        onDialogConfirmed(dialog);
    }

    /*
    * Handles the positive results of all dialogs opened by this activity
    * */
	@Override
    public void onDialogConfirmed(DialogFragment dialog) {
		// Branches by exact class; a subclass of a listed dialog would match no branch.
		final Class<?> className = dialog.getClass();

        // Both date dialogs give milliseconds, stored as the int date and shown at once.
        if (DatePickerDialog2.class.equals(className)) {//calendar interface
            aweDate = DateTextHelper.toIsoDate(((DatePickerDialog2) dialog).getSelectedMillis());
            dateDisplay.setText(DateTextHelper.formatIsoDate(aweDate));
        } else if (DateInputDialog.class.equals(className)) {//text input for date
            aweDate = DateTextHelper.toIsoDate(((DateInputDialog) dialog).getSelectedTime());

            dateDisplay.setText(DateTextHelper.formatIsoDate(aweDate));
        } else if (EditCategoryDialog.class.equals(className)) {
			final EditCategoryDialog categoryDialog = (EditCategoryDialog) dialog;
			final ColorItem colorItem = categoryDialog.getCategory();
            categoriesChanged = true;//for editing entry, update db changes

			// Id -1 marks a new category. It is registered, selected and drawn; CategoryUpdateTask
			// then replaces the -1 with the database id.
			if (colorItem.getId() == -1) {//new, render into category-view
				CategoryRegistry.addCategory(colorItem);
				categoryBuilder.addSelectedId(colorItem.getId());
				refreshCategories(true);
			}
            else {
				// A null name marks a deletion.
				if (colorItem.getText() == null) {//delete
					editedCategory.setVisibility(View.GONE);
					// Checked before removal, since the selection state is read from the registry
					// entry.
					final boolean checkUpdate = categoryBuilder.isCategorySelected(colorItem);
					CategoryRegistry.removeCategory(colorItem);

					//update displayed text list
					if (checkUpdate){
						final TextView display = (TextView) findViewById(R.id.awe_cat_display);
						String categoryString = display.getText().toString().replace(categoryDialog.getCategoryName() + ", ", "");
						display.setText(categoryString);
					}
				} else refreshCategories(categoryBuilder.isMoreContainerVisible());
            }
			// Every create, edit and delete is written to the database in the background.
			new CategoryUpdateTask(self).execute(colorItem);
		} else if (ConfirmDialog.class.equals(className)) {
			final ConfirmDialog confirmDialog = (ConfirmDialog) dialog;
            // ConfirmDialog results are told apart by title: permission rationale, disclaimer, or
            // else a category deletion.
            if (confirmDialog.getTitle() == R.string.dialog_permits_title)
            {
                ActivityCompat.requestPermissions(self, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            } else if (confirmDialog.getTitle() == R.string.disclaimer_title) {
                // Setting 40 is turned off, and the tapped media button is clicked again.
                AppSettings.setBooleanSetting(self, 40, false);
                //restart image selection
                if (pendingMediaButton != null) pendingMediaButton.performClick();
            } else {
                // The remaining case is the delete confirmation of an open category dialog.
                final EditCategoryDialog categoryDialog = confirmDialog.getCatDialog();
                final ColorItem colorItem = categoryDialog.getCategory();

                categoryDialog.dismiss();

                final boolean checkUpdate = categoryBuilder.isCategorySelected(colorItem);
                CategoryRegistry.removeCategory(colorItem);
                // A null name tells CategoryUpdateTask's save that the category is deleted.
                colorItem.setText(null);//set to mark as deleted
                editedCategory.setVisibility(View.GONE);

                //update displayed text list
                if (checkUpdate){
                    final TextView display = (TextView) findViewById(R.id.awe_cat_display);
                    String categoryString = display.getText().toString().replace(categoryDialog.getCategoryName() + ", ", "");
                    display.setText(categoryString);
                }
                new CategoryUpdateTask(self).execute(colorItem);
            }
		} else if (PasswordDialog.class.equals(className)) {
			final PasswordDialog pwdDialog = (PasswordDialog) dialog;

			// With a stored password the entry is only checked (prefsEdit false). Without one, the
			// first dialog records the entry and the confirm dialog's entry must match it before
			// it is stored (prefsEdit true).
			if (AppSettings.hasPwd) {//Compare for confirmation
				final PasswordCheckTask task = new PasswordCheckTask();
				task.configure(this, getString(R.string.processing));

				final boolean prefsEdit = false;

				task.setAddAweTarget(this, prefsEdit);
				task.execute(pwdDialog.getPassword());
			} else if (pwdDialog.getPositiveRes() == R.string.button_confirm) {
				// The confirmation dialog is recognized by its confirm button resource.
				if (firstPassword != null && firstPassword.equals(pwdDialog.getPassword())) {
					final PasswordCheckTask task = new PasswordCheckTask();
					task.configure(this, getString(R.string.processing));

					final boolean prefsEdit = true;

					task.setAddAweTarget(this, prefsEdit);//set password for checking
					task.execute(firstPassword);
				} else
					Toast.makeText(this, R.string.error_pwd_different, Toast.LENGTH_SHORT).show();
			} else {
				// The first entry is kept and a second dialog asks to repeat it.
				firstPassword = pwdDialog.getPassword();

				try {//confirm dialog
					final PasswordDialog dialogSec = new PasswordDialog();
					dialogSec.setResIds(R.string.private_first_title, R.string.private_confirm, R.string.button_confirm);
					dialogSec.setCancelable(true);
					dialogSec.show(getSupportFragmentManager(), "DialogPwd");
				} catch (IllegalStateException ignored) {
				}
			}

		} else if (PremiumDialog.class.equals(className)) {
			// Any premium dialog leads to the premium screen.
			final Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("FROM_DIALOG",true);
			startActivity(intent);
		} else if (ReorderDialog.class.equals(className)) {
			final ReorderDialog d = (ReorderDialog) dialog;

            // Lists are cleared and refilled in place, so the stored references stay valid.
            List<String> tempList = getSectionPaths(d.sortMode);
        	tempList.clear();
        	tempList.addAll(d.getMediaTitles());
        	List<Integer> tempTypes = getSectionMediaTypes(d.sortMode);
        	tempTypes.clear();
            tempTypes.addAll(d.getMediaTypes());

			List<String> captionList = getSectionCaptions(d.sortMode);
			captionList.clear();
            captionList.addAll(d.getAudioTexts());

			final ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(d.sortMode);
			((LinearLayout)section.findViewById(R.id.section_multiple_photo_container)).removeAllViews();
			final View buttons = section.findViewById(R.id.media_buttons);
			final ConstraintLayout mosaicContainer = (ConstraintLayout) section.findViewById(R.id.section_reorder_and_layouts_container);
			// All previews were removed, so the section is rebound from index 0.
			bindSection(d.sortMode, 0, buttons, mosaicContainer);
		} else if (OnlineMediaDialog.class.equals(className)) {
            final OnlineMediaDialog dialogOnlineMedia = (OnlineMediaDialog) dialog;

            // Online URLs are appended to the active section with type 3, or 5 in file mode.
            mediaPaths = getSectionPaths(activeSection);
            mediaTypes = getSectionMediaTypes(activeSection);

            final ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(activeSection);
            View mediaButtons = section.findViewById(R.id.media_buttons);
            // After recreation the section view may lack the buttons, so the URLs are then
            // dropped.
            if (mediaButtons != null) {//catch rotation issues
                int sizeBeforeRebuild = mediaPaths.size();
                int type = 3;
                if (dialogOnlineMedia.isFileMode()) type = 5;

                final List<String> selectedUris = dialogOnlineMedia.getUrls();
                for (final String uri : selectedUris) {
                    mediaPaths.add(uri);
                    mediaTypes.add(type);
                }

                sectionPaths.remove(activeSection);
                sectionPaths.put(activeSection, mediaPaths);
                sectionTypes.remove(activeSection);
                sectionTypes.put(activeSection, mediaTypes);
                final ConstraintLayout container = (ConstraintLayout) section.findViewById(R.id.section_reorder_and_layouts_container);
                // Only the newly added URLs are inflated.
                bindSection(activeSection, sizeBeforeRebuild, mediaButtons, container);
            }
        } else if (LayoutSelectDialog.class.equals(className)) {
            final LayoutSelectDialog layoutDialog = (LayoutSelectDialog) dialog;
            // The dialog's requestCode is the section index given in bindSection.
            final String oldMosaicStyle = getSectionMosaicStyle(layoutDialog.requestCode);
            final String newMosaicStyle = layoutDialog.encodeSelection();
            // Only a changed layout is stored and redrawn.
            if (!oldMosaicStyle.equals(newMosaicStyle)) {//change if different
                mosaicStyles.put(layoutDialog.requestCode, newMosaicStyle);
                final ConstraintLayout mosaicButtonsAndContainer = (ConstraintLayout) ((ConstraintLayout) sectionsContainer.getChildAt(layoutDialog.requestCode)).
                        findViewById(R.id.section_reorder_and_layouts_container);
                ImageView iconSectionLayout = (ImageView) mosaicButtonsAndContainer.findViewById(R.id.section_mosaic_layout_icon);
                iconSectionLayout.setImageResource(AppSettings.getLayoutIconId(getSectionPaths(layoutDialog.requestCode).size(), newMosaicStyle));//update icon

                final View iconSectionPreview = mosaicButtonsAndContainer.findViewById(R.id.section_mosaic_preview_icon);
                if (AppSettings.mosaicStyleOffLabel.equals(newMosaicStyle)) iconSectionPreview.setVisibility(View.GONE);
                else iconSectionPreview.setVisibility(View.VISIBLE);
            }
        } else if (CloneConfirmDialog.class.equals(className)) processPendingUris();//no further analysis required
        else if (MediaWarningDialog.class.equals(className)) {
            // Whichever warning was pending is turned off (setting 40 or 54), then the tapped
            // media button is clicked again.
            if (AppSettings.firstImageWarning) AppSettings.setBooleanSetting(self, 40, false);
            else if (AppSettings.warningFirstImageAndroid11) AppSettings.setBooleanSetting(self, 54, false);

            //restart image selection
            if (pendingMediaButton != null) pendingMediaButton.performClick();
        }
	}

    /**
     * Date callback that takes milliseconds and shows the result.
     */
    public void setDate(long utcDate) {
        aweDate = DateTextHelper.toIsoDate(utcDate);
        dateDisplay.setText(DateTextHelper.formatIsoDate(aweDate));
    }

    /*
    * Resolves the file path and type of a media URI
    * */
    private void resolveMediaUri(Uri uri, final int requestCode, final Intent intent) {
        // Reads the file path and MIME type. New entries dated today also read the date columns,
        // plus DATE_TAKEN for photos and videos.
        String[] metadata = new String[] { MediaStore.Images.Media.DATA, MediaStore.MediaColumns.MIME_TYPE};

        // The same condition guards applyCursorDate below, so it only runs when the date columns
        // were requested.
        if (!isEditing && aweDate == today) {//only additional data for new entries of today
            metadata = new String[] {MediaStore.Images.Media.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED};
            if (requestCode == 11) metadata = new String[] {MediaStore.Images.Media.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN};
        }

        Cursor cursor = null;
        String mediaPath, mimeType;

        try {
            // Providers may refuse the query or the columns; that leaves cursor null and goes to
            // the fallback.
            cursor = getContentResolver().query(uri, metadata, null, null, null);
        } catch (IllegalArgumentException | SecurityException ignored) {
        }
        // An empty cursor is closed and treated like no cursor.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        if (cursor != null) {

            int columnIndex = cursor.getColumnIndex(metadata[0]);
            int columnIndex2 = cursor.getColumnIndex(metadata[1]);
            boolean validData;

            // Both columns must exist and lie within the cursor's width.
            if (columnIndex > -1 && columnIndex2 > -1 && cursor.getColumnCount() > columnIndex && cursor.getColumnCount() > columnIndex2) {
                mediaPath = cursor.getString(columnIndex);
                mimeType = cursor.getString(columnIndex2);
                // A missing MIME type is taken from the result intent, for example "image/jpeg"
                // set for the date gallery.
                if (mimeType == null) {
                        mimeType = intent.getType();
                }
                // Without a path or type the fallback keeps the URI itself.
                if (mediaPath != null && !mediaPath.isEmpty() && mimeType != null && !mimeType.isEmpty())
                {
                    // Local-file codes: 0 image, 1 video (with entitlement), 2 audio for code 24,
                    // 4 any file for code 25. Each is 10 below its content-URI code.
                    if (requestCode == 11 && mimeType.startsWith("image")) {
                        mediaTypes.add(0);
                        validData = true;//match all image types
                    } else if (requestCode == 11 && mimeType.startsWith("video") && AppSettings.mmediaEntitled) {
                        mediaTypes.add(1);
                        validData = true;
                    }
                    else if (requestCode == 24 && (mimeType.startsWith("audio") || mimeType.equals("application/ogg")))
                    {
                        mediaTypes.add(2);
                        validData = true;
                    } else if (requestCode == 25)
                    {
                        mediaTypes.add(4);
                        validData = true;
                    } else validData = false;

                    // The file path from the DATA column is stored, not the URI.
                    if (validData) {
                        mediaPaths.add(mediaPath);

                        // A valid item may move the date to the day the media were made.
                        if (!isEditing && aweDate == today) applyCursorDate(cursor, metadata);
                    } else if (requestCode == 24){
                        Toast msg = Toast.makeText(this, getString(R.string.error_media_audio, mimeType), Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        msg.show();
                    } else showEmptyDataError();
                } else fallbackResolveMedia(uri, requestCode, intent, cursor, metadata);//e.g. intent callback for log files
            }
            else fallbackResolveMedia(uri, requestCode, intent, cursor, metadata);

            // applyCursorDate also closes the cursor; in that case it is closed twice.
            cursor.close();
        } else fallbackResolveMedia(uri, requestCode, intent, null, null);
    }

    /*
    * Reads the dates of the media for new entries of today
    * */
    private void readMediaMetadata(final Uri uri, final int requestCode) {
        // Only new entries dated today take a date from media.
        if (!isEditing && aweDate == today) {
            String[] metadata = new String[] {MediaStore.Images.Media.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED};
            if (requestCode == 11) metadata = new String[] {MediaStore.Images.Media.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN};

            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, metadata, null, null, null);
            } catch (IllegalArgumentException ignored) {}
            // applyCursorDate closes the cursor.
            if (cursor != null && cursor.moveToFirst()) {
                applyCursorDate(cursor, metadata);
            }
        }
    }

    /*
    * Adds the URI itself and persists its read permission
    * */
    private void fallbackResolveMedia(final Uri uri, final int requestCode, final Intent intent, final Cursor cursor, final String[] metadata) {
        // Below KitKat URIs cannot be kept, so the item is rejected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) showEmptyDataError();
        else {
            //Add validation routine with content resolver
            final String mimeCheck = getContentResolver().getType(uri);
            // -1 means rejected; accepted items get the content-URI codes 10, 11, 12 or 14,
            // matching handleMediaUri.
            int mediaType = -1;

            if (requestCode == 11 && mimeCheck != null)
            {
                if (mimeCheck.startsWith("image")) mediaType = 10;
                else if (AppSettings.mmediaEntitled  && mimeCheck.startsWith("video")) mediaType = 11;
            }
            else if (requestCode == 24 && mimeCheck != null && (mimeCheck.startsWith("audio") || mimeCheck.equals("application/ogg"))) mediaType = 12;
            else if (requestCode == 25) mediaType = 14;

            if (mediaType > -1) {
                try {
                    String uriString = uri.toString();

                    // MediaStore and downloads URIs are kept without a persisted permission; other
                    // provider URIs try to persist one.
                    if (!MediaUtils.isMediaOrDownloadsUri(uriString)) {
                        // Only read and write grants from the result intent are persisted.
                        int sPersistFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        //Persist read permission on content-provider URIs (exclude local files)
                        if (NotesDatabase.getInstance(self).isUriUnused(uriString)){
                            boolean isUnique = true;
                            for (MediaItem item : permittedUris) {
                                if (item.getUriString().equals(uriString)) {
                                    isUnique = false;
                                    break;
                                }
                            }
                            if (isUnique) {
                                final ContentResolver cr = getContentResolver();
                                if (cr != null) {
                                    try {
                                        // Takes the grant, then reports how many remain: 128 minus
                                        // the persisted count, for example 108 with 20 in use.
                                        cr.takePersistableUriPermission(uri, sPersistFlags);
                                        final List<UriPermission> permissions = cr.getPersistedUriPermissions();
                                        PermissionInfoDialog infoDialog = new PermissionInfoDialog();
                                        infoDialog.setRemainingPermits(128 - permissions.size());
                                        infoDialog.setCancelable(true);
                                        infoDialog.show(self.getSupportFragmentManager(), "DialogUriPermits");
                                        // A refused grant (SecurityException) goes on to the retry by cloning below.
                                    } catch (IllegalStateException ignored) {
                                    }
                                }
                            }
                        }

                        // A new entry has no id yet; SaveAweTask sets the saved id on every
                        // pending item.
                        long entryId = noteToEdit != null ? noteToEdit.getPosition() : -1;//new items do get id after db write
                        final MediaItem item = new MediaItem(uri.toString(), entryId, mediaType);
                        // Added even when the grant was not taken here, so later release and
                        // storage see it.
                        permittedUris.add(item);
                    }

                    // The URI string itself is stored as the path.
                    mediaPaths.add(uri.toString());
                    mediaTypes.add(mediaType);

                    if (!isEditing && aweDate == today) applyCursorDate(cursor, metadata);
                } catch (SecurityException ignored) {//retry by cloning the content
                    // The copy runs once the user confirms CloneConfirmDialog, which
                    // onActivityResult opens.
                    cloneUris.add(uri);
                }
            } else showEmptyDataError();
        }
    }

    /*
    * Sets the entry date from the earliest date columns of the cursor
    * */
    private void applyCursorDate(Cursor cursor, String[] metadata) {
        // Called with null when no cursor exists, in which case it does nothing.
        if (cursor != null) {
            long utcDate;
            // Column indices are checked against the width before reading.
            final int cursorWidth = cursor.getColumnCount();

            // Needs the longer metadata array with the date columns at indices 2 and 3.
            final int dateAddedPosition = cursor.getColumnIndex(metadata[2]);
            final int dateModifiedPosition = cursor.getColumnIndex(metadata[3]);
            int dateTakenPosition = -1;
            // DATE_TAKEN exists only in the five-column array used for code 11.
            if (metadata.length > 4) dateTakenPosition = cursor.getColumnIndex(metadata[4]);

            // Both date columns must exist.
            if (dateAddedPosition > -1 && cursorWidth > dateAddedPosition && dateModifiedPosition > -1 && cursorWidth > dateModifiedPosition) {
                final long dateAdded = cursor.getLong(dateAddedPosition);
                final long dateModified = cursor.getLong(dateModifiedPosition);

                if (dateAdded > 0 && dateModified > 0) {
                    // The earliest date wins. Added and modified are seconds and taken is
                    // milliseconds; for example, added 500 s and modified 400 s give 400000 ms,
                    // and a taken value of 350000 ms wins.
                    utcDate = Math.min(dateAdded, dateModified) * 1000;//seconds to milliseconds

                    if (dateTakenPosition > -1 && cursorWidth > dateTakenPosition) {
                        final long dateTaken = cursor.getLong(dateTakenPosition);
                        if (dateTaken > 0) utcDate = Math.min(utcDate, dateTaken);
                    }

                    // Once the date leaves today, later items of the same batch no longer change
                    // it, since the callers require aweDate == today.
                    aweDate = DateTextHelper.toIsoDate(utcDate);
                    dateDisplay.setText(DateTextHelper.formatIsoDate(aweDate));

                    // The highlight follows the date: today, yesterday, or the picker for any
                    // other day.
                    dateYesterday.setActivated(false);
                    datePicker.setActivated(false);
                    if (aweDate != today) {
                        dateToday.setActivated(false);
                        ViewCompat.setElevation(dateToday, 0.0F);

                        if (aweDate == yesterday) {
                            dateYesterday.setActivated(true);
                            ViewCompat.setElevation(dateYesterday, AppSettings.dp1Px);
                        } else {
                            datePicker.setActivated(true);
                            ViewCompat.setElevation(datePicker, AppSettings.dp1Px);
                        }
                    }
                } else if (dateAdded == 0 && dateModified == 0 && dateTakenPosition > -1 && cursorWidth > dateTakenPosition) {
                    utcDate = cursor.getLong(dateTakenPosition);

                    if (utcDate > 0) {
                        aweDate = DateTextHelper.toIsoDate(utcDate);
                        dateDisplay.setText(DateTextHelper.formatIsoDate(aweDate));
                        if (aweDate != today) {
                            dateToday.setActivated(false);
                            dateYesterday.setActivated(false);
                            datePicker.setActivated(false);
                            ViewCompat.setElevation(dateToday, 0.0F);

                            if (aweDate == yesterday) {
                                dateYesterday.setActivated(true);
                                ViewCompat.setElevation(dateYesterday, AppSettings.dp1Px);
                            } else {
                                datePicker.setActivated(true);
                                ViewCompat.setElevation(datePicker, AppSettings.dp1Px);
                            }
                        }
                    }
                }
            }
            // Closes the cursor, so callers must not use it afterwards.
            cursor.close();
        }
    }

    /*
     * Deletes the prepared camera targets that were not used
     * */
    private static class PhotoUriCleanupTask extends AsyncTask<Void, Void, Void> {
        /**
         * A weak reference, so a pending task does not keep a closed activity alive.
         */
        private final WeakReference<ActivityAddAwe> activityRef;

        PhotoUriCleanupTask(ActivityAddAwe context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Nothing is deleted once the activity is finishing.
            final Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Static targets are deleted only if MediaUtils.deleteIfEmpty finds them empty,
                // then nulled so onActivityResult does not add them.
                if (pendingPhotoPath != null) {
                    MediaUtils.deleteIfEmpty(activity, pendingPhotoPath);

                    pendingPhotoPath = null;
                }

                if (pendingVideoPath != null) {
                    MediaUtils.deleteIfEmpty(activity, pendingVideoPath);

                    pendingVideoPath = null;
                }
            }
            return null;
        }
    }

    /*
     * Adds the new media of a section to the gallery without blocking UI
     * */
    private static class MediaCopyTask extends AsyncTask<Void, Void, Void> {
        /**
         * Gets copies of the section's lists and the first new index.
         */
        List<String> paths = null;
        private final WeakReference<ActivityAddAwe> activityRef;
        List<Integer> types;
        int startIndex;

        MediaCopyTask(ActivityAddAwe context, List<String> paths, List<Integer> types, final int startIndex) {
            this.activityRef = new WeakReference<>(context);
            this.paths = paths;
            this.types = types;
            this.startIndex = startIndex;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Activity activity = activityRef.get();

            // Registers each new item with the gallery: 0 an image file, 1 a video file, 10 and 11
            // content URIs; other codes are skipped.
            if (activity != null && !activity.isFinishing()) {
                for (int i = startIndex; i < paths.size(); i++)
                {
                    // Only items from startIndex on are new.
                    int mediaType = types.get(i);
                    if (mediaType == 0) BitmapUtils.addImageToGallery(activity, paths.get(i));
                    else if (mediaType == 1) {
                        BitmapUtils.addVideoToGallery(activity, paths.get(i));
                    } else if (mediaType == 10 || mediaType == 11) {
                        BitmapUtils.addMediaToGallery(activity, paths.get(i), mediaType);
                    }
                }
            }
            return null;
        }
    }

    /*
     * Copies content URIs into the app storage and adds them to a section
     * */
    private static class MediaLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Copies each queued URI into app storage on a background thread and appends the copies to
         * one section; onPostExecute stores the lists and draws the new items.
         */
        List<Integer> types;
        int initialCount;
        List<String> paths = null;
        String errorMessage = null;
        private final WeakReference<ActivityAddAwe> activityRef;
        List<Uri> uris;
        int sectionIndex;

        MediaLoadTask(ActivityAddAwe context, List<Uri> uris, final int sectionIndex) {
            this.activityRef = new WeakReference<>(context);
            this.uris = uris;
            this.sectionIndex = sectionIndex;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The activity's section arrays are read here on the background thread.
            final ActivityAddAwe activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                // Appends to the section's stored lists, or to new ones that onPostExecute stores.
                paths = activity.sectionPaths.get(sectionIndex);
                types = activity.sectionTypes.get(sectionIndex);
                if (paths == null) paths = new ArrayList<>();
                if (types == null) types = new ArrayList<>();
                // Index of the first copied item, for bindSection.
                initialCount = paths.size();//0 on first addition to this section

                final ContentResolver contentResolver = activity.getContentResolver();

                // Stops once the section reaches six items.
                for (final Uri uri : uris) {
                    if (uri == null) continue;

                    if (paths.size() == 6) break;
                    try {
                        // A failed open skips the URI with a logged stack trace.
                        InputStream inputStream = contentResolver.openInputStream(uri);
                        if (inputStream != null) {
                            String mimeType = contentResolver.getType(uri);
                            // A missing MIME type counts as text, and "application/ogg" counts as
                            // audio, which sets both the storage type and the type code.
                            if (mimeType == null) mimeType = "text/plain";
                            if (mimeType.equals("application/ogg")) mimeType = "audio/ogg";

                            // The last path segment is used as file name unless it lacks a dot or
                            // contains a colon; for example, "image:42" is replaced by a name from
                            // BitmapUtils.resolveFileName.
                            String fileName = uri.getLastPathSegment();
                            //Fix all-numbers object identifiers
                            if (fileName  == null || !fileName.contains(".") || fileName.contains(":")) fileName = BitmapUtils.resolveFileName(contentResolver, uri, mimeType);

                            // The storage folder depends on MediaUtils.mimeToType of the MIME
                            // type.
                            final String newFilePath = StorageFiles.saveStream(activity, MediaUtils.mimeToType(mimeType), inputStream, fileName);

                            // A null path leaves an error message naming the file; only the last
                            // failure is kept.
                            if (newFilePath != null) {
                                paths.add(newFilePath);

                                // Type codes for local files: 0 image, 1 video, 2 audio, 4 other.
                                boolean useUriBroadcast = false;
                                if (mimeType.startsWith("image")) {
                                    types.add(0);
                                    if (AppSettings.saveThumbs) BitmapUtils.addImageToGallery(activity, newFilePath);
                                    useUriBroadcast = true;
                                } else if (mimeType.startsWith("video")) {
                                    types.add(1);
                                    if (AppSettings.saveThumbs) BitmapUtils.addVideoToGallery(activity, newFilePath);
                                    useUriBroadcast = true;
                                } else if (mimeType.startsWith("audio")) {
                                    types.add(2);
                                } else {//text formats
                                    types.add(4);
                                }

                                // Images and videos are announced to the media scanner as file
                                // URIs.
                                if (useUriBroadcast) {
                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    File file = new File(newFilePath);
                                    mediaScanIntent.setData(Uri.fromFile(file));
                                    activity.sendBroadcast(mediaScanIntent);
                                }
                            } else errorMessage = activity.getString(R.string.error_empty_data) + "\n" + newFilePath + "\n" + fileName;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            // Runs on the UI thread, where the views can be changed.
            super.onPostExecute(results);
            final ActivityAddAwe activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (errorMessage != null) activity.showToast(errorMessage);
                // A batch where nothing was copied leaves the section as it was.
                if (paths != null && paths.size() > 0) {
                    activity.sectionPaths.put(sectionIndex, paths);
                    activity.sectionTypes.put(sectionIndex, types);
                    final ConstraintLayout sectionBox = (ConstraintLayout) activity.sectionsContainer.getChildAt(sectionIndex);
                    final View mediaButtons = sectionBox.findViewById(R.id.media_buttons);
                    final ConstraintLayout mosaicContainer = (ConstraintLayout) sectionBox.findViewById(R.id.section_reorder_and_layouts_container);
                    // Only items from initialCount on are inflated.
                    activity.bindSection(sectionIndex, initialCount, mediaButtons, mosaicContainer);
                }
            }
        }
    }

    /*
     * Saves a new or changed category and updates the ids of its views
     * */
    private static class CategoryUpdateTask extends AsyncTask<ColorItem, Void, Integer> {
        /**
         * Writes one category to the database, then moves the views, registry and selection over
         * to the returned id.
         */
        ColorItem category;
        NotesDatabase db;
        boolean isNew;
        private final WeakReference<ActivityAddAwe> activityRef;

        CategoryUpdateTask(ActivityAddAwe context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(ColorItem... colors) {
            // One category per run.
            category = colors[0];
            // Recorded before saving, since the save may change the id.
            isNew = category.getId() == -1;//new changes the category-id
            final Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                db = NotesDatabase.getInstance(activity);
                // saveCategory's id comes back as the result; -1 means the activity was gone.
                return (int) db.saveCategory(category);
            } else return -1;
        }

        @Override
        protected void onPostExecute(final Integer categoryId) {
            super.onPostExecute(categoryId);
            final ActivityAddAwe activity = activityRef.get();

            // A negative id changes nothing.
            if (activity != null && !activity.isFinishing() && categoryId > -1) {
                //update id of views immediately or delayed
                View changedCategoryView = activity.findViewById(R.id.awe_cat_container).findViewWithTag("cat" + category.getId());
                // The immediate lookup uses the id from before setId below; if the view is not
                // found, the lookup is retried after one second.
                if (changedCategoryView != null) changedCategoryView.setTag("cat" + categoryId);
                else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View changedCategoryView = activity.findViewById(R.id.awe_cat_container).findViewWithTag("cat" + category.getId());
                            if (changedCategoryView != null) changedCategoryView.setTag("cat" + String.valueOf(categoryId));
                        }
                    }, 1000);
                }

                // The item takes the database id after the view tags were moved.
                category.setId(categoryId);
                // The registry is reloaded from the database.
                CategoryRegistry.load(db);
                // For a new category the placeholder selection -1 is replaced by the real id.
                if (isNew) {//also add category as selected category
                    activity.categoryBuilder.removeSelectedId(-1);
                    activity.categoryBuilder.addSelectedId(categoryId);
                }
            }
        }
    }

    /*
     * Saves the entry to the database and closes the activity
     * */
    private static class SaveAweTask extends AsyncTask<ItemRecord, Void, Void> {
        /**
         * Id of the saved entry, returned as the "aweId" result; it stays -1 when the activity was
         * gone.
         */
        int savedId = -1;
        /**
         * Items waiting for a database row of their URI permission.
         */
        private List<MediaItem> pendingMedia = null;
        private final WeakReference<ActivityAddAwe> activityRef;

        SaveAweTask(ActivityAddAwe context) {
            this.activityRef = new WeakReference<>(context);
        }

        /**
         * Stores the given list reference, not a copy.
         */
        void setPendingMedia(List<MediaItem> tempList) {
            pendingMedia = tempList;
        }

        @Override
        protected Void doInBackground(ItemRecord... builtAwes) {
            // The record was built on the UI thread and is only read and extended here.
            final ItemRecord aWeBuilt = builtAwes[0];
            final Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                long savedAweId;

                // One segment per category and tag pair; for example, 2 categories and 3 tags give
                // 6 segments.
                for (int categoryId : aWeBuilt.getCategoryIds()) {
                    for (String path : aWeBuilt.getPathList()) {
                        aWeBuilt.addSegment(new PaletteItem(path, categoryId));
                    }
                }

                final NotesDatabase db = NotesDatabase.getInstance(activity);
                // The static isEditing chooses update, keeping the position as id, or insert,
                // which returns the new id.
                if (isEditing) {
                    savedAweId = aWeBuilt.getPosition();
                    db.updateNote(activity, aWeBuilt);
                    savedId = (int) aWeBuilt.getPosition();
                } else {
                    savedAweId = db.insertNote(aWeBuilt);
                    savedId = (int) savedAweId;
                }

                // The entry date goes to updateOldestDate.
                AppSettings.updateOldestDate(aWeBuilt.getType());

                // Each pending permission is stored with the saved entry's id.
                if (pendingMedia != null) {
                    for (MediaItem permittedUri : pendingMedia) {
                        permittedUri.setTimestamp(savedAweId);
                        db.insertUriPermission(permittedUri);
                    }
                }

                // May start an automatic backup after the save.
                AppSettings.performAutoBackupCheck(activity);
                // Reset so a later save of a new form inserts.
                isEditing = false;//allow insert instead of update
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);
            final ActivityAddAwe activity = activityRef.get();
            // Without a live activity no result is set and nothing finishes.
            if (activity != null && !activity.isFinishing()) {
                final Intent intent = new Intent();
                // The caller receives the saved id.
                intent.putExtra("aweId", savedId);

                activity.setResult(Activity.RESULT_OK, intent);

                //reset values for a new note
                noteToEdit = null;
                // New lists, so the next form does not reuse this one's media.
                activity.mediaPaths = new ArrayList<>();
                activity.mediaTypes = new ArrayList<>();

                // Static state is cleared, since it would outlive the activity.
                pendingPhotoPath = null;
                pendingVideoPath = null;
                cachedPath = null;

                //notify all fragments to refresh lists
                AppSettings.jarNeedsRefresh = true;
                // Flags for the other screens to reload their data.
                AppSettings.listNeedsRefresh = true;
                AppSettings.statsNeedsRefresh = true;
                AppSettings.filesNeedRefresh = true;
                AppSettings.calendarNeedsRefresh = true;
                AppSettings.reminderScheduled = true;

                // The permissions now belong to the saved entry, so they are dropped from the list
                // without being released.
                permittedUris.clear();
                categoriesChanged = false;

                // The first saved entry clears the empty-jar flag and marks tags as changed.
                if (AppSettings.isEmptyJar){
                    AppSettings.isEmptyJar = false;
                    AppSettings.tagsChanged = true;
                }

                // A set reminder timespan restarts the write reminder.
                if (!isEditing && AppSettings.reminderWriteTimespan != 0) JobWriteReminder.resetWriteReminder(activity);

                // External launches open ActivityLauncher with target 4 after saving.
                if (activity.launchApp) ActivityLauncher.startTarget(activity, 4);
                activity.finish();
            }
        }
    }
}
