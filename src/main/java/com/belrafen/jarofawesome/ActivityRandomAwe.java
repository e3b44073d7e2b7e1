/*
 * Shows the user's notes ("awes") one at a time in a RecyclerView whose adapter holds a whole list
 * but reports at most one item, so only the front note is visible. reloadAwes turns
 * AppSettings.randomFilter into a query clause and starts LoadAwesTask, which reads NotesDatabase
 * off the main thread; showAwes then picks timespanMode from the result size and either replaces
 * or extends the adapter's list. A swipe in the first-used direction takes the front note away
 * (cycling, reinserting or dropping it by mode), and a swipe the other way restores it. Several
 * static fields (currentAweId, swipedAwe, timespanMode, needsReload, lastIntent) are shared with
 * the background task and survive recreation of the activity. onResume decides whether to reload
 * and shows at most one pending dialog, and the dialog callbacks handle deletion, filter changes
 * and feedback sharing.
 */
package com.belrafen.jarofawesome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.media.AweCellViewHolder;
import com.belrafen.jarofawesome.media.ColorPalette;
import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.media.PaletteItem;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.BitmapUtils;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.utils.CategoryRegistry;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.DriveBackupManager;
import com.belrafen.jarofawesome.utils.ImageLoadTask;
import com.belrafen.jarofawesome.utils.NoteMediaLoader;
import com.belrafen.jarofawesome.utils.UriImportTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for the confirm, options and feedback dialogs, so each dialog's result
 * comes back through the callbacks further down.
 */
public class ActivityRandomAwe extends ActivityBaseShare implements ConfirmDialog.ConfirmDialogListener,
        OptionsDialog.OptionsListener, FeedbackDialog.FeedbackListener {

    /**
     * Static, so it is shared by every instance; in this class it is only ever cleared, when the
     * random tab icon is tapped just before a reload.
     */
    static ItemRecord randomAwe;
    /**
     * The note taken off the front by the last forward swipe; a swipe the other way puts it back
     * at the front and clears it. While it is null, a swipe the other way is treated as an undo
     * instead.
     */
    static ItemRecord swipedAwe;
    /**
     * Set by showAwes from the size of a fresh result: 0 for up to 3 notes, 1 for 4 to 49, 2 for
     * 50 or more. It is passed as eraseLimit to takeAwe and moveAwe, where it decides whether a
     * swiped note is cycled to the end, reinserted near the end, or dropped.
     */
    static int timespanMode = 2;
    /**
     * Id of the note to pass to queryNotesExcluding on the next load, or -1 for none. It is set
     * from an intent, from the edit button, from an edit result (request 4) and when state is
     * saved, and is reset to -1 after a delete or a filter change.
     */
    static int currentAweId = -1;
    /**
     * Cleared by reloadAwes and by every swipe, and set by request codes 13 and 30 and by the
     * share button. onResume calls reloadAwes when it is false, or when calendarNeedsRefresh is
     * set, or when the adapter has no list yet.
     */
    static boolean needsReload = false;
    /**
     * The intent most recently passed to handleIntent. onCreate and onNewIntent skip any intent
     * equal to it, and because it is static the check also holds for a recreated activity.
     */
    static Intent lastIntent = null;
    /**
     * Lets the anonymous listeners and runnables below reach the activity, where this would mean
     * the listener itself.
     */
    final ActivityRandomAwe self = this;
    RecyclerView noteList;
    CategoryLayoutBuilder cellFactory;
    View noResultsView;
    View loadingView;
    NoteAweAdapter noteAdapter;

    /**
     * filterQuery holds the date clause from buildTimeAgoClause that is used while randomFilter is
     * 1. tagsLabel caches the category names shown for filter 3 and is cleared whenever a new
     * filter is chosen.
     */
    String filterQuery, tagsLabel;

    LinearLayout msgBox;
    ImageView filterIcon;
    TextView msgText;
    /**
     * Day key of the last date check; onResume rebuilds filterQuery when the current day key is
     * larger.
     */
    int lastCheckTime;
    /**
     * Language code that was active when filterQuery was last built; onResume rebuilds the clause
     * when it differs.
     */
    String savedPrefValue;
    /**
     * True while a top-up load started by a swipe in mode 2 is running; showAwes then appends the
     * result instead of replacing the list, and resets the flag.
     */
    boolean appendingMode = false;
    /**
     * Direction of the first swipe since the list was last replaced, or -1 before any swipe;
     * swipeOtherCode is its opposite. Both are reset through swipeStartCode = -1 in showAwes and
     * after an undo swipe.
     */
    int swipeStartCode = -1,swipeOtherCode = -1;
    /**
     * Set when the screen is opened through an "aweId" extra; back then brings ActivityAweList to
     * the front instead of closing. The first swipe clears it.
     */
    boolean openedFromWidget = false;

    /**
     * Turns a semicolon list of category keys into display names joined by ", ", for example "3;7"
     * gives the name for key 3, a comma and a space, then the name for key 7. A null argument
     * gives an empty string.
     */
    public static String joinLabels(String labels) {

        StringBuilder builder = new StringBuilder();
        String[] values;

        if (labels != null) {
            values = labels.split(";");
            for (int a = 0; a < values.length; a++) {
                if (a == 0) {
                    builder.append(CategoryRegistry.getCategoryNameForKey(values[a]));
                } else {
                    builder.append(", ")
                            .append(CategoryRegistry.getCategoryNameForKey(values[a]));
                }
            }
        }

        return builder.toString();
    }

    /**
     * Reads which note to open from the intent. It uses msgBox, so bindViews must have run first.
     */
    private void handleIntent(Intent intent) {

        lastIntent = intent;
        // Starts from no preselected note, so an intent without either form leaves currentAweId at
        // -1.
        currentAweId = -1;

        msgBox.setVisibility(View.GONE);

        if (intent.getAction() != null) {
            // An action of the form "awe_id-<id>-<int>[-<text>]": parts[1] and parts[2] must parse
            // as integers. parts[2] is stored as int setting 5, and parts[3], when present, is
            // stored as string setting 5; otherwise AppSettings.reminderNotesFilterCatIds is
            // stored instead. Any text after a further "-" is not read.
            if (intent.getAction().startsWith("awe_id-")) {
                String[] parts = intent.getAction().split("-");
                currentAweId = Integer.parseInt(parts[1]);
                AppSettings.setIntSetting(this, 5, Integer.parseInt(parts[2]));
                if (parts.length > 3) {
                    AppSettings.setStringSetting(this, 5, parts[3]);
                } else {
                    AppSettings.setStringSetting(this, 5, AppSettings.reminderNotesFilterCatIds);
                }
            }
        } else if (intent.hasExtra("aweId")) {
            // The extra path sets int setting 5 to 0 and raises calendarNeedsRefresh, so the next
            // onResume reloads even if needsReload is set.
            currentAweId = intent.getIntExtra("aweId", currentAweId);
            AppSettings.setIntSetting(this, 5, 0);
            AppSettings.calendarNeedsRefresh = true;
            openedFromWidget = true;
        }

        // Drops the handled intent so that later getIntent calls return null rather than the same
        // request again.
        setIntent(null);
    }

    /**
     * Builds an OR clause of exact "date = key" matches for 1 to 12 months ago, then for 2 to 10
     * whole years ago (24, 36 … 120 months). Each loop stops at the first key below oldestDate.
     * For example, if only the keys for 1, 2 and 3 months ago are at least oldestDate and the
     * 24-month key is below it, the result is "(date = k1 OR date = k2 OR date = k3)".
     */
    public static String buildTimeAgoClause(int oldestDate) {

        int previous;
        StringBuilder builder = new StringBuilder();

        builder.append("(");

        for (int a = 1; a < 13; a++) {
            previous = DateTextHelper.getMonthsAgoKey(a);
            if (previous < oldestDate) {
                break;
            }
            // Only the first monthly term goes without " OR ", so if the 1-month key is already
            // below oldestDate the monthly loop adds nothing at all.
            if (a > 1) {
                builder.append(" OR ");
            }
            builder.append("date = ").append(previous);
        }

        for (int year = 2; year < 11; year++) {
            previous = DateTextHelper.getMonthsAgoKey(year * 12);
            if (previous < oldestDate) {
                break;
            }
            builder.append(" OR date = ").append(previous);
        }

        builder.append(")");

        return builder.toString();
    }

    /**
     * Updates the filter icon and then starts an asynchronous load; the new list arrives later in
     * showAwes, so nothing here changes the adapter.
     */
    public void reloadAwes() {
        needsReload = false;

        if (AppSettings.randomFilter == 0) {
            filterIcon.setImageResource(R.drawable.ic_filter);
            filterIcon.setColorFilter(AppSettings.getThemeColor(this, R.attr.themeColorButtonFooter));
        } else {
            filterIcon.setImageResource(R.drawable.ic_filter_on);
            filterIcon.clearColorFilter();
        }

        String filterBy = null;
        // Filter 0 means no clause, 1 the yearly "on this day" date clause, 2 notes with super =
        // 1, and 3 the selected categories. Any other value also leaves filterBy null.
        switch (AppSettings.randomFilter) {
            case 0:
                filterBy = null;
                break;
            case 1:
                filterBy = filterQuery;
                break;
            case 2:
                filterBy = "super = 1";
                break;
            case 3:
                filterBy = buildCategoryClause(AppSettings.randomFilterCatIds);
                break;
        }

        new LoadAwesTask(self, filterBy).execute();
    }

    /**
     * Looks up the views and wires the footer and empty-state buttons. It must run before
     * handleIntent, reloadAwes and updateMessage, which all use msgBox, msgText or filterIcon.
     */
    public void bindViews() {
        msgBox = findViewById(R.id.msg_box);
        msgBox.setVisibility(View.GONE);
        msgText = findViewById(R.id.msg_text);

        final String[] optionLabels = getResources().getStringArray(R.array.option_labels_widget);
        findViewById(R.id.button_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryLayoutBuilder filterFactory = new CategoryLayoutBuilder(self);

                // The filter builder is preselected with the stored category ids only when the
                // category filter is the active one. The chosen option comes back through
                // onOptionsSelected.
                if (AppSettings.randomFilter == 3) {
                    filterFactory.parseSelectedIds(AppSettings.randomFilterCatIds);
                }
                // show throws IllegalStateException once the activity's state has been saved; in
                // that case the dialog is simply not shown.
                try {
                    OptionsDialog dialog = new OptionsDialog();
                    dialog.setTitleRes(R.string.filter_random);
                    dialog.setLabels(getResources().getStringArray(R.array.option_labels_widget));
                    dialog.setValues(optionLabels);
                    dialog.setDialogType(5);
                    dialog.setFilter(filterFactory);
                    dialog.setRetainInstance(true);
                    dialog.show(self.getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {
                }
            }
        });
        filterIcon = findViewById(R.id.icon_filter);

        findViewById(R.id.button_middle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShareSave();
            }
        });
        ((ImageView) findViewById(R.id.icon_middle)).setImageResource(R.drawable.ic_share_save);

        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addIntent = new Intent(getBaseContext(), ActivityAddAwe.class);
                // onActivityResult has no branch for request code 2, so returning from the add
                // screen changes no flag here.
                startActivityForResult(addIntent, 2);// Activity is started with requestCode 2
                persistMosaic();
            }
        });

        ImageView iconAdd = findViewById(R.id.icon_add);
        // The add icon is tinted white when darkThemeActive is false but isDarkTheme() returns
        // true; otherwise it takes the theme accent colour.
        if (!AppSettings.darkThemeActive && AppSettings.isDarkTheme()) {
            iconAdd.setColorFilter(Color.WHITE);
        } else {
            iconAdd.setColorFilter(AppSettings.getThemeColor(this, R.attr.themeColorAccent));
        }

        findViewById(R.id.no_res_timespan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityAweList.class);
                intent.putExtra("timespan", "timespan");
                startActivity(intent);
            }
        });
        findViewById(R.id.no_res_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addIntent = new Intent(getBaseContext(), ActivityAddAwe.class);
                startActivityForResult(addIntent, 2);// Activity is started with requestCode 2
                persistMosaic();
            }
        });

        ((ImageView) findViewById(R.id.activity_random)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the current tab icon again loads a fresh random list with the current
                // filter.
                ActivityRandomAwe.randomAwe = null;
                reloadAwes();
            }
        });
    }

    /**
     * Prepares the list and its swipe handling. The loading view stays up and the list stays
     * hidden until showAwes receives the first result.
     */
    public void setupRecycler() {

        loadingView = findViewById(R.id.loading_background);
        loadingView.setVisibility(View.VISIBLE);

        noteList = findViewById(R.id.random_note);
        noteList.setVisibility(View.GONE);
        noteAdapter = new NoteAweAdapter(this);
        noteList.setAdapter(noteAdapter);

        swipedAwe = null;
        // The constructor's LEFT | RIGHT flags are replaced by getMovementFlags below, which
        // allows horizontal swipes in both directions and no dragging.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0,
                (ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT)) {

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                             RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
                // Only delegates to the default drawing, so the swiped cell moves with the finger.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                // The first swipe after a fresh list fixes which direction "takes" a note; the
                // opposite direction restores one.
                if (swipeStartCode == -1) {
                    swipeStartCode = direction;
                    if (direction == ItemTouchHelper.START) {
                        swipeOtherCode = ItemTouchHelper.END;
                    } else {
                        swipeOtherCode = ItemTouchHelper.START;
                    }
                }

                boolean undoSwipe = false;
                // For example, if the first swipe is START, the note is taken and kept in
                // swipedAwe, and an END swipe puts it back. A second END swipe finds swipedAwe
                // null and counts as an undo, which takes the front note without keeping it and
                // resets swipeStartCode.
                if (direction == swipeOtherCode && ActivityRandomAwe.swipedAwe == null) {
                    undoSwipe = true;
                }

                if (direction == swipeStartCode || undoSwipe) {
                    // In mode 0 takeAwe always returns the removed note, and in the other modes it
                    // returns it only when this is not an undo, so swipedAwe decides what the next
                    // opposite swipe can restore.
                    swipedAwe = noteAdapter.takeAwe(undoSwipe, timespanMode);
                    if (undoSwipe) swipeStartCode = -1;
                    // Only mode 2 drops notes for good, so when fewer than 5 remain a top-up load
                    // is started and showAwes appends its result.
                    if (timespanMode == 2 && noteAdapter.getAweCount() < 5) {
                        appendingMode = true;
                        reloadAwes();
                    }
                } else if (direction == swipeOtherCode) {
                    // This branch is reached only when swipedAwe is not null, because a null
                    // swipedAwe would have made this an undo above.
                    noteAdapter.moveAwe(swipedAwe, timespanMode);
                    swipedAwe = null;
                }

                // The date filter's message depends on the front note's date, so it is recomputed
                // after every swipe.
                if (AppSettings.randomFilter == 1) {
                    updateMessage(noteAdapter.getFirstAwe());
                }

                openedFromWidget = false;
                needsReload = false;
            }
        };

        new ItemTouchHelper(callback).attachToRecyclerView(noteList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request 4 comes from the edit button; a returned "aweId" replaces the note id passed to
        // the next query.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("aweId")) {
                currentAweId = data.getIntExtra("aweId", -1);
            }
        } else if (requestCode == 13) {
            needsReload = true;
        } else if (requestCode == 30 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                needsReload = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open share overlay is closed first. When the screen came from a widget, the note list
        // is brought back to the front without animation and this activity stays open.
        if (shareSaveView.getVisibility() == View.VISIBLE) {
            hideShareSave();
        } else if (openedFromWidget) {
            Intent intent = new Intent(getApplicationContext(), ActivityAweList.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Setup order matters: settings are loaded before langCode is read, bindViews runs before
     * handleIntent (which hides msgBox), and filterQuery is built before any reload. The first
     * load is started by onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_random_awe);

        AppSettings.loadSettings(this);

        savedPrefValue = AppSettings.langCode;

        persistMosaic();

        setupTabs(R.id.activity_random);
        measureScreen();

        cellFactory = new CategoryLayoutBuilder(this);

        hasPermission = AppSettings.hasReadStoragePermission(self);
        bindViews();

        lastCheckTime = DateTextHelper.getDayKey(0);

        filterQuery = buildTimeAgoClause(AppSettings.oldestDate);
        noResultsView = findViewById(R.id.random_no_results);

        // An intent action "awe_id-" + id opens a specific awe
        Intent intent = getIntent();
        // Skips an intent equal to the one already handled, so a recreated activity does not apply
        // the same request twice.
        if (intent != null && !intent.equals(lastIntent)) {
            handleIntent(intent);
        }

        setupRecycler();
        initShareSave();

        lastCheckTime = DateTextHelper.getDayKey(0);

        mosaicGridSize = ContextCompat.getColor(this, R.color.colorBlancoDark);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only updates the state from the new intent; the list itself is reloaded by the onResume
        // that follows.
        if (intent != null && !intent.equals(lastIntent)) {
            handleIntent(intent);
        }
    }

    /**
     * Refreshes derived state and reloads when needed, then shows at most one of these in order of
     * priority: the memory-count dialog, the storage notice, the deferred auto-backup dialog, or
     * the network checks for backup, premium and rating.
     */
    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();

        hasPermission = AppSettings.hasReadStoragePermission(self);

        if (canRefresh) {

            setCurrentTab(R.id.activity_random);

            // A shared URI is imported here only when copies of shots are not kept.
            if (lastSharedUri != null && !AppSettings.keepCopyShots) {
                new UriImportTask(self, lastSharedUri).execute();
            }

            int todayKey = DateTextHelper.getDayKey(0);
            // On the first resume of a new day, the date clause is rebuilt for that day and
            // calendarNeedsRefresh forces the reload below.
            if (todayKey > lastCheckTime) {
                lastCheckTime = todayKey;
                filterQuery = buildTimeAgoClause(AppSettings.oldestDate);
                AppSettings.calendarNeedsRefresh = true;
            }

            // The clause is rebuilt when the language changes as well.
            if (!savedPrefValue.equals(AppSettings.langCode)) {
                savedPrefValue = AppSettings.langCode;
                filterQuery = buildTimeAgoClause(AppSettings.oldestDate);
            }

            // The reload happens when needsReload is false, when calendarNeedsRefresh is set, or
            // when the adapter has no list. The refresh flag is cleared first so it triggers only
            // one reload.
            if (!needsReload || AppSettings.calendarNeedsRefresh || (noteAdapter == null) ||
                    noteAdapter.isAwesNull()) {
                AppSettings.calendarNeedsRefresh = false;
                reloadAwes();
            }

            if (AppSettings.cachedCount > 0) {
                try {
                    MessageDialog dialogNum = new MessageDialog();
                    dialogNum.setTitleAndMessage(R.string.dialog_num_memories,
                            R.string.dialog_num_memories_body);
                    dialogNum.setIconResource(R.drawable.ic_congrats);
                    dialogNum.setRetainInstance(true);
                    dialogNum.show(getSupportFragmentManager(), "DialogRecord");
                } catch (IllegalStateException ignored) {
                }
            } else if (AppSettings.storageRestrictionsWarning) {
                try {
                    // Show notice to android 10 users that cannot use direct import
                    MessageDialog dialogPrivate = new MessageDialog();
                    dialogPrivate.setTitleAndMessage(R.string.warning_android10_storage_title,
                            R.string.warning_android10_storage_msg);
                    dialogPrivate.setIconResource(R.drawable.ic_contact);
                    dialogPrivate.show(getSupportFragmentManager(), "DialogComment");
                    // The setting is written only after show() returns without throwing.
                    AppSettings.setBooleanSetting(self, 64, false);
                } catch (IllegalStateException ignored) {
                }
            } else if (AppSettings.autoBackupDeferred) {
                // The flag is cleared before show, so if show throws, this dialog is not offered
                // again on the next resume.
                AppSettings.autoBackupDeferred = false;
                try {
                    AutoBackupDialog dialog = new AutoBackupDialog();
                    dialog.setRetainInstance(true);
                    dialog.show(getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {
                }
            } else {

                AppSettings.checkNetworkState(this);

                if (AppSettings.networkConnected) {
                    if (AppSettings.autoBackupPending && AppSettings.isOnlineForBackup()) {
                        // driveSession.busy keeps a second auto backup from starting while one is
                        // still running. The pending flag is cleared before the task starts, so
                        // the backup is tried once per request.
                        if (driveSession == null || !driveSession.busy) {
                            driveSession = new DriveBackupManager(this);
                            driveSession.busy = true;
                            AppSettings.autoBackupPending = false;

                            new ActivityBackupAndRestore2.AutoBackupCheckTask(
                                    this, driveSession).execute();
                        }
                    }

                    if (AppSettings.needsPremiumVerification) {
                        // Premium activation runs 100 ms later on the main thread rather than
                        // inside onResume.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ActivityPremium.activatePremium(self);
                            }
                        }, 100);
                    }

                    if (AppSettings.rateDialogShown) {
                        try {
                            RateAppDialog rateDialog = new RateAppDialog();
                            rateDialog.setRetainInstance(true);
                            rateDialog.show(getSupportFragmentManager(), "DialogOptions");
                            // After the rating dialog is shown, the rating schedule is updated
                            // with argument 0; the feedback share path uses 3 instead.
                            AppSettings.scheduleRateDate(
                                    this, 0);
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Remembers the front note's id, so the next load, which passes this static id to
        // queryNotesExcluding, can refer to the note that was on screen. This uses noteAdapter,
        // which onCreate has already created.
        currentAweId = noteAdapter.getFirstAweId();
    }

    @Override
    public void measureScreen() {
        super.measureScreen();

        // For example, with a smaller screen side of 1080 px and dp10Px of 30, contentWidthSmall
        // is 1080 - 300 = 780 and maxResults is 780 * 4 / 9 = 346 after integer division.
        contentWidthSmall = Math.min(screenWidth, screenHeight) - AppSettings.dp10Px * 10;
        AppSettings.maxResults = contentWidthSmall * 4 / 9;
    }

    /**
     * Returns the category names for the category filter's message, computing them once and
     * caching them in tagsLabel until onOptionsSelected clears it.
     */
    public String requestStorageAccess() {

        if (tagsLabel == null) {
            tagsLabel = joinLabels(AppSettings.randomFilterCatIds);
        }
        return tagsLabel;
    }

    /**
     * For "3;7" the result is (cats LIKE "%|3|%" OR cats LIKE "%|7|%"). The pipes on both sides of
     * the id keep "|3|" from matching "|13|". A null or empty argument gives an empty string.
     */
    public static String buildCategoryClause(String catIds) {

        StringBuilder builder = new StringBuilder();
        String[] values;

        if (catIds != null && !catIds.isEmpty()) {
            values = catIds.split(";");
            for (int a = 0; a < values.length; a++) {
                if (a == 0) {
                    builder.append("(cats LIKE \"%|")
                            .append(values[a])
                            .append("|%\"");
                } else {
                    builder.append(" OR cats LIKE \"%|")
                            .append(values[a])
                            .append("|%\"");
                }
            }
            builder.append(")");
        }

        return builder.toString();
    }

    /**
     * Receives each load's result on the main thread. An empty result shows the no-results view.
     * Otherwise the message is updated before the adapter binds, because bindAweHeader copies
     * msgText into the date label.
     */
    public void showAwes(List<ItemRecord> awes) {

        loadingView.setVisibility(View.GONE);
        if (awes.isEmpty()) {
            noteList.setVisibility(View.GONE);
            noResultsView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.msg_no_results)).setText(R.string.msg_no_results_time_ago);
        } else {
            noteList.setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.GONE);

            updateMessage(awes.get(0));

            // A top-up load only extends the list; the swipe direction and timespanMode set by the
            // last full load are kept.
            if (appendingMode) {
                noteAdapter.addAwes(awes);
                appendingMode = false;
            } else {
                swipeStartCode = -1;
                // For example, 3 notes give mode 0, 20 give mode 1, and 50 or more give mode 2. A
                // full load also forgets the swipe direction.
                if (awes.size() < 50) {
                    if (awes.size() <= 3) {
                        timespanMode = 0;
                    } else {
                        timespanMode = 1;
                    }
                } else {
                    timespanMode = 2;
                }
                noteAdapter.setAwes(awes);
            }
        }
    }

    /**
     * Sets the message for the active filter from the given note. A category filter with no stored
     * ids is switched off (randomFilter becomes 0), so the box is shown only for filters 1 to 3
     * that actually apply.
     */
    private void updateMessage(ItemRecord firstAwe) {
        switch (AppSettings.randomFilter) {
            case 0:
                msgBox.setVisibility(View.GONE);
                msgText.setText("");
                break;
            case 1:
                // For the date filter, the message is how long ago the note's day key lies, from
                // formatTimespanAgo.
                msgText.setText(formatTimespanAgo(self, firstAwe.getType()));
                break;
            case 2:
                msgText.setText(R.string.super_filter);
                break;
            case 3:
                if (AppSettings.randomFilterCatIds != null && !AppSettings.randomFilterCatIds.isEmpty()) {
                    msgText.setText(requestStorageAccess());
                } else {
                    AppSettings.randomFilter = 0;
                    msgBox.setVisibility(View.GONE);
                    msgText.setText("");
                }
                break;
        }
        if (AppSettings.randomFilter != 0) {
            msgBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the first months-ago key that day is not below, stepping 1, 2 … 13 months, then 25,
     * 37, 49, 61, and never past 61. If day is below the keys for 1 and 2 months but not the one
     * for 3, date stops at 3 and the month plural uses nums[2]. If the loop passes 13 and stops at
     * 25, date / 12 is 2 and the year plural uses nums[1].
     */
    static String formatTimespanAgo(Context context, int day) {

        int date = 1;
        while (date < 61 && day < DateTextHelper.getMonthsAgoKey(date)) {
            if (date < 13) {
                date += 1;
            } else {
                date += 12;
            }
        }

        String msgNum, msgTime;
        String[] nums = context.getResources().getStringArray(R.array.numbers);
        // Values below 12 take the month branch with up to nums[10], and larger ones use date / 12
        // (at most 5), so the numbers array needs at least 11 entries.
        if (date < 12) {
            msgTime = context.getResources().getQuantityString(R.plurals.month, date,
                    nums[date - 1]);
        } else {
            msgTime = context.getResources().getQuantityString(R.plurals.year, date / 12,
                    nums[date / 12 - 1]);
        }
        msgNum = context.getString(R.string.timespan_ago, msgTime);

        return msgNum;
    }

    /**
     * Marks the jar stale before this screen is left for it, so the jar reloads and shows its
     * empty state.
     */
    private void prepareExit() {
        AppSettings.jarNeedsRefresh = true;
    }

    @Override
    public void onDialogConfirmed(DialogFragment dialog) {

        // The inherited handler gets the first chance and, when it returns true, this method
        // stops. The ConfirmDialog test uses the exact class, so subclasses go to the superclass
        // handler.
        if (onStorageExplained(dialog)) return;
        if (ConfirmDialog.class.equals(dialog.getClass())) {
            ConfirmDialog confirm = (ConfirmDialog) dialog;
            ItemRecord removedAwe = confirm.getSelection();

            NotesDatabase data = NotesDatabase.getInstance(self);
            // When the dialog holds no note object, the note is looked up by the dialog's id
            // instead.
            if (removedAwe == null) {
                removedAwe = data.getNoteById(confirm.getDialogIdAsInt());
            }

            // The note is deleted from the database and from the adapter's list, and the excluded
            // id is reset before the empty-jar flag is recomputed.
            data.deleteNote(self, removedAwe);
            noteAdapter.removeAwe(removedAwe);
            currentAweId = -1;
            AppSettings.isEmptyJar(this);

            // When the jar is now empty, this screen brings ActivityJar to the front and finishes,
            // after marking the jar stale through prepareExit.
            if (AppSettings.isEmptyJar) {
                prepareExit();

                Intent jarIntent = new Intent(getApplicationContext(), ActivityJar.class);
                jarIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                jarIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(jarIntent);
                finish();
            } else {
                // If the current filtered list ran out, the filter is switched off before
                // reloading so that other notes can appear.
                if (noteAdapter.getAweCount() == 0) {
                    AppSettings.randomFilter = 0;
                }
                reloadAwes();
            }
        } else {
            super.onDialogConfirmed(dialog);
        }
    }

    @Override
    public void onOptionsSelected(DialogFragment dialog) {
        // Handles only OptionsDialog and FilterDialog3 by exact class, as a new filter may have
        // been chosen.
        if (OptionsDialog.class.equals(dialog.getClass()) || FilterDialog3.class.equals(dialog.getClass())) {
            // Clears the restorable note, the excluded id and the cached category names, so the
            // fresh list starts with no undo target and new labels.
            swipedAwe = null;
            currentAweId = -1;
            tagsLabel = null;
            reloadAwes();
        }
    }

    @Override
    public void onShare(DialogFragment dialog) {
        // Builds a plain-text share of the feedback, for example "great app" becomes "great app",
        // a blank line, then the links text; an empty message sends only the links text.
        if (FeedbackDialog.class.equals(dialog.getClass())) {
            AppSettings.scheduleRateDate(this, 3);

            String message = ((FeedbackDialog) dialog).getMessage();

            if (!message.isEmpty()) {
                message += "\n\n";
            }
            message += getString(R.string.feedback_share_msg_links);

            String subject = getString(R.string.feedback_share_subject);

            Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
            // The share opens as a separate document task on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            feedbackIntent.setType("text/plain");
            feedbackIntent.putExtra(Intent.EXTRA_TITLE, subject);
            feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            feedbackIntent.putExtra(Intent.EXTRA_TEXT, message);

            // When no app can handle the intent, nothing is started and no message is shown.
            if (feedbackIntent.resolveActivity(getPackageManager()) != null) {// make sure there is
                // app to handle Intent
                if (AppSettings.apiAtLeast30) {
                    try {
                        startActivity(feedbackIntent);
                    } catch (Exception e) {
                        try {
                            startActivity(Intent.createChooser(feedbackIntent, getString(R.string.compartir_usando)));
                        } catch (Exception e1) {
                            Toast toast = Toast.makeText(self, "Intent Error:\n"+e1.getMessage(), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                } else {
                    startActivity(Intent.createChooser(feedbackIntent, getString(R.string.compartir_usando)));
                }
            }
        }
    }

    /**
     * Holds the ordered list of loaded notes, but getItemCount reports at most 1, so only awes[0]
     * is ever bound; swipes show other notes by reordering this list. As an inner class it uses
     * the activity's fields and views directly.
     */
    public class NoteAweAdapter extends RecyclerView.Adapter<AweCellViewHolder> {

        Context context;
        /**
         * Touch state shared by the tag row's scroll listener and each tag's listener: the start
         * point of the touch, whether the touch still counts as a tap, and whether the parent must
         * be kept from intercepting moves.
         */
        float touchStartX, touchStartY;
        boolean tapPending, allowParentIntercept;
        List<ItemRecord> awes = null;

        NoteAweAdapter(Context context) {
            this.allowParentIntercept = false;
            this.context = context;
        }

        /**
         * Appends a top-up batch. If the batch starts with the note already at the end of the
         * list, that note is moved to the end of the batch, so it never appears twice in a row.
         * For example, a list ending in id 42 and a batch [42, 7, 9] gives an appended [7, 9, 42].
         * The passed list is changed in place.
         */
        void addAwes(List<ItemRecord> awes) {
            int firstId = awes.get(0).getPosition();
            if (firstId == this.awes.get(this.awes.size() - 1).getPosition()) {
                ItemRecord repeatedAwe = awes.remove(0);
                awes.add(repeatedAwe);
            }
            this.awes.addAll(awes);
            notifyDataSetChanged();
        }

        /**
         * Reads index 0 directly, so the list must be non-empty.
         */
        ItemRecord getFirstAwe() {
            return this.awes.get(0);
        }

        /**
         * Gives -1 when there is no list, when it is empty, or when its first entry is null.
         */
        int getFirstAweId() {
            if (awes != null && !awes.isEmpty()) {
                ItemRecord awe = awes.get(0);
                if (awe != null) {
                    return awe.getPosition();
                }
            }
            return -1;
        }

        int getAweCount() {
            return awes != null ? awes.size() : 0;
        }

        public boolean isAwesNull() {
            return awes == null;
        }

        /**
         * Keeps the given list itself, so later swipes change that same list.
         */
        void setAwes(List<ItemRecord> awes) {
            this.awes = awes;
            notifyDataSetChanged();
        }

        /**
         * Removes the note by equals and refreshes only if something was removed.
         */
        void removeAwe(ItemRecord awe) {
            if (awes.remove(awe)) {
                notifyDataSetChanged();
            }
        }

        /**
         * Removes the front note and handles it by mode: 0 appends it to the end, 1 reinserts it
         * near the end, 2 drops it. An undo in modes 1 or 2 also removes the next front note,
         * reinserting it in mode 1 and dropping it in mode 2, so the list needs at least two notes
         * there. For example, [A,B,C,D,E] in mode 1 without undo shows B next and returns A.
         */
        ItemRecord takeAwe(boolean undoSwipe, int eraseLimit) {
            ItemRecord swipedAwe = awes.remove(0);
            if (undoSwipe && eraseLimit != 0) {
                ItemRecord toReinsert = awes.remove(0);
                if (eraseLimit == 1) {
                    insertRandomly(toReinsert);
                }
            }
            if (eraseLimit == 0) {
                awes.add(swipedAwe);
            } else if (eraseLimit == 1) {
                insertRandomly(swipedAwe);
            }
            ItemRecord passAwe = null;
            // The taken note is returned for a later restore unless this is an undo; in mode 0 it
            // is always returned.
            if (!undoSwipe || (eraseLimit == 0)) {
                passAwe = swipedAwe;
            }
            notifyDataSetChanged();
            return passAwe;
        }

        @Override
        public AweCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_awe_full, parent, false);
            return new AweCellViewHolder(view);
        }

        /**
         * Picks an index in the last fifth, from floor(0.8n) + 1 up to n. For n = 10 that is 9 or
         * 10, and for n = 1 it is 1, which appends. The index is never 0, so a reinserted note is
         * not shown again at once, and the list must not be empty.
         */
        void insertRandomly(ItemRecord item) {
            int lowerLimit = (int) ((double) awes.size() * 0.8);
            int randomRange = awes.size() - lowerLimit;
            int position = lowerLimit + (int) (Math.random() * randomRange) + 1;
            awes.add(position, item);
        }

        /**
         * Restores a taken note to the front. In modes 0 and 1 it is first removed from where
         * takeAwe put it back; in mode 2 it was dropped, so it is only inserted.
         */
        void moveAwe(ItemRecord item, int eraseLimit) {
            if (eraseLimit != 2) {
                awes.remove(item);
            }
            awes.add(0, item);
            notifyDataSetChanged();
        }

        // (2) onBindViewHolder: what views to show/hide, how to set texts
        @Override
        public void onBindViewHolder(AweCellViewHolder holder, int position) {

            // Reads the item at holder.getAdapterPosition() rather than using the position parameter.
            final ItemRecord awe = awes.get(holder.getAdapterPosition());

            // Rebuilds the whole cell on every bind, because the single holder is reused for
            // whichever note is now at the front.
            if (awe != null) {

                bindAweHeader(holder, awe);

                //------------
                // BOTTOM ACTIONS
                holder.actionsContainer.setVisibility(View.VISIBLE);

                holder.cellInList.setVisibility(View.VISIBLE);
                // Opens the note list for this note's day, with the same millisecond value as both
                // ends of the range. onActivityResult has no branch for request 16.
                holder.cellInList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent aweView = new Intent(getBaseContext(), ActivityAweList.class);
                        aweView.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        aweView.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        aweView.putExtra("custom", 16);
                        aweView.putExtra("aweId", awe.getPosition());
                        AppSettings.milisFrom = DateTextHelper.keyToMillis(awe.getType());
                        AppSettings.milisTo = DateTextHelper.keyToMillis(awe.getType());
                        startActivityForResult(aweView, 16);
                    }
                });
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The id is set before the editor opens, and an "aweId" returned with
                        // request 4 replaces it.
                        currentAweId = awe.getPosition();
                        Intent editIntent = new Intent(getBaseContext(), ActivityAddAwe.class);
                        editIntent.putExtra("awe", awe.getPosition());
                        startActivityForResult(editIntent, 4);
                        persistMosaic();
                    }
                });
                holder.reorderButton.setVisibility(View.GONE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // FRAGMENT CONFIRM REMOVAL ----------------------------------------------
                        try {
                            ConfirmDialog dialog = new ConfirmDialog();
                            dialog.setResources(R.string.dialog_confirm_delete,
                                    R.string.dialog_delete_awe,
                                    R.string.delete);
                            // The note object travels with the dialog and comes back through
                            // onDialogConfirmed as its selection.
                            dialog.setSelection(awe);
                            dialog.setRetainInstance(true);
                            dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException e) {
                        }
                    }
                });
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Hands the holder and the note to the share overlay through inherited
                        // fields, and sets needsReload before the overlay opens.
                        layoutBinding = holder;
                        document = awe;

                        needsReload = true;
                        toggleShareSave();
                    }
                });

                // Space for the cell: in landscape the full width minus margins and the height
                // minus fullCellMinHeight; in portrait fullCellMinHeight is taken from the width
                // instead, and 7 × dp5Px from the height.
                int cellWidth = screenWidth - AppSettings.dp14Px * 2 - AppSettings.dp5Px * 2;
                int cellHeight = screenHeight - AppSettings.fullCellMinHeight - AppSettings.dp5Px * 2;

                if (!isLandscape) {
                    cellWidth = screenWidth - AppSettings.fullCellMinHeight - AppSettings.dp14Px * 2
                            - AppSettings.dp5Px * 2;
                    cellHeight = screenHeight - AppSettings.dp5Px * 7;
                }

                // A visible message box takes dp20Px of the available height.
                final int totalAvailableSpace = msgBox.getVisibility() == View.VISIBLE
                        ? cellHeight - AppSettings.dp20Px : cellHeight;

                // Measuring with 0, 0 gives the tags row its natural width. When it is wider than
                // the cell, the scroll's move handler asks the parent not to intercept, so a
                // horizontal drag scrolls the tags instead of swiping the cell.
                holder.catTagsContainer.measure(0, 0);
                // allow touch interceptor on parent
                allowParentIntercept = holder.catTagsContainer.getMeasuredWidth() > cellWidth;

                holder.shortContainer.setVisibility(View.GONE);
                holder.notesFull.setVisibility(View.GONE);

                // Old sections are removed, and frameContainer is cleared, before sections are
                // rebuilt for this note.
                holder.sectionsContainer.removeAllViews();
                holder.frameContainer = null;
                holder.sectionsContainer.setVisibility(View.VISIBLE);

                int sectionsNum = awe.getMaxIndex();

                SparseArray<String> titles = awe.getRawTitles();
                SparseArray<List<String>> sourceUrls = awe.getSourceUrls();
                SparseArray<List<Integer>> sourceIds = awe.getSourceIds();
                SparseArray<List<String>> placeholderIds = awe.getPlaceholderLists();
                SparseArray<String> settings = awe.getLabels();
                SparseArray<String> styles = awe.getExtras();
                ConstraintLayout sectionLayout;

                // One section layout per index below getMaxIndex. A missing SparseArray entry
                // comes through as null.
                for (int a = 0; a < sectionsNum; a++) {

                    sectionLayout = (ConstraintLayout) View.inflate(self,
                                    R.layout.note_section_show, null);
                    sectionLayout.setTag(a);
                    // The label list goes to the mosaicLabel parameter and the extras list to
                    // textSetting, in that order.
                    bindNoteSection(holder, sectionLayout,
                            titles.get(a),
                            sourceUrls.get(a),
                            sourceIds.get(a),
                            placeholderIds.get(a),
                            settings.get(a),
                            styles.get(a),
                            totalAvailableSpace,
                            cellWidth);
                    holder.sectionsContainer.addView(sectionLayout);
                }

                // The bottom spacer is reset to dp5Px first, so the later measurement sees the
                // cell without the extra space from an earlier bind.
                ViewGroup.LayoutParams params = holder.bgSpace.getLayoutParams();
                params.height = AppSettings.dp5Px;
                holder.bgSpace.setLayoutParams(params);

                // Cells with media are laid out after 700 ms by LayoutNoteRunnable, with a target
                // width that adds dp14Px + 2 in portrait and subtracts 2 × dp6Px in landscape.
                // Cells without media are measured after 100 ms.
                if (awe.hasSources()) {

                    int targetWidth = cellWidth + AppSettings.dp14Px * 2;
                    if (!isLandscape) {
                        targetWidth += AppSettings.dp14Px + 2;
                    } else {
                        targetWidth -= AppSettings.dp6Px * 2;
                    }

                    new Handler().postDelayed(new LayoutNoteRunnable(this, awe, holder, targetWidth,
                            totalAvailableSpace), 700);
                } else {
                    // Just use pixel measures
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // The spacer grows only when more than dp5Px is left, filling the rest
                            // of the available height.
                            if ((totalAvailableSpace - holder.cellAwe.getMeasuredHeight()) > AppSettings.dp5Px) {
                                ViewGroup.LayoutParams params = holder.bgSpace.getLayoutParams();
                                params.height = totalAvailableSpace - holder.cellAwe.getMeasuredHeight();
                                holder.bgSpace.setLayoutParams(params);
                            }
                            noteList.scrollToPosition(0);
                        }
                    }, 100);
                }
                noteList.scrollToPosition(0);
            }
        }

        /**
         * Fills one section: its styled text, then either a single media view, a row of up to six
         * media views, or a mosaic, depending on the media count and the label.
         */
        void bindNoteSection(AweCellViewHolder holder, ConstraintLayout sectionLayout,
                             String noteText, List<String> sourceUrls, List<Integer> sourceIds,
                             List<String> placeholderIds, String mosaicLabel,
                             String textSetting, int totalAvailableSpace, int cellWidth) {

            //------------
            // MAIN CONTENT

            TextView mainContent = sectionLayout.findViewById(R.id.note_text);
            // A section with no text hides the text view; the style is applied only when a setting
            // is present.
            if (noteText == null || noteText.isEmpty()) {
                mainContent.setVisibility(View.GONE);
            } else {
                mainContent.setText(DateTextHelper.applyMarkup(noteText));
                if (textSetting != null) {
                    DateTextHelper.applyTextStyle(self, textSetting, mainContent);
                }
            }

            // Reset for each section, so after all sections parentGroup is set only if the last
            // section has two or more media.
            holder.parentGroup = null;

            int mediaCount = 0;
            if (sourceUrls != null) {
                mediaCount = sourceUrls.size();
            }

            if (mediaCount > 0) {

                // In landscape the media size is based on the screen width minus 2 × dp15Px; in
                // portrait it is the full screen height.
                int mediaTotalHeight = screenWidth - AppSettings.dp15Px * 2;
                if (!isLandscape) mediaTotalHeight = screenHeight;
                if (mediaCount == 1) {

                    sectionLayout.findViewById(R.id.media_margin).setVisibility(View.VISIBLE);
                    ImageLoadTask loadTask = new ImageLoadTask();
                    int pictureResId = R.id.note_pic;

                    // The first source id chooses the loader: 0 loadImage, 10 loadUri, 1
                    // loadPreview, 11 loadRemote, 3 loadCache. Ids 1 and 11 also show the play
                    // mark, and any other id loads a dp36 kind icon with the file's name as a
                    // title.
                    if (sourceIds.get(0) == 0) {
                        loadTask.loadImage(self, sourceUrls.get(0), mediaTotalHeight, false, AppSettings.bigImages);
                    } else if (sourceIds.get(0) == 10) {
                        loadTask.loadUri(self, sourceUrls.get(0), mediaTotalHeight, AppSettings.bigImages);
                    } else if (sourceIds.get(0) == 1) {
                        loadTask.loadPreview(self, sourceUrls.get(0), -1);
                        sectionLayout.findViewById(R.id.note_pic_videoplay).setVisibility(View.VISIBLE);
                    } else if (sourceIds.get(0) == 11) {
                        loadTask.loadRemote(self, sourceUrls.get(0), mediaTotalHeight, AppSettings.bigImages);
                        sectionLayout.findViewById(R.id.note_pic_videoplay).setVisibility(View.VISIBLE);
                    } else if (sourceIds.get(0) == 3) {
                        loadTask.loadCache(self, sourceUrls.get(0), mediaTotalHeight, AppSettings.bigImages);
                    } else {
                        loadTask.loadKind(self, sourceUrls.get(0), (int)
                                getResources().getDimension(R.dimen.dp36), sourceIds.get(0));
                        TextView mediaTitle = sectionLayout.findViewById(R.id.note_media_title);
                        String path = sourceUrls.get(0);
                        // Media and downloads URIs are named through the content resolver's
                        // display name; other paths use the file name taken from the path.
                        String title = DateTextHelper.isMediaOrDownloadsUri(path) ?
                                DateTextHelper.getDisplayName(self, Uri.parse(path)) :
                                DateTextHelper.getFileNameFromPath(path);
                        mediaTitle.setText(title);
                        mediaTitle.setVisibility(View.VISIBLE);
                    }

                    // The task gets the holder and the cell size, and then loads into note_pic.
                    loadTask.setHolder(holder, totalAvailableSpace, cellWidth);
                    loadTask.execute((ImageView) sectionLayout.findViewById(pictureResId));

                } else {
                    sectionLayout.findViewById(R.id.single_media_container).setVisibility(View.GONE);
                    sectionLayout.findViewById(R.id.media_margin).setVisibility(View.GONE);

                    if (isLandscape) {
                        // In landscape the height shrinks by one dp10Px when bigImages is on, and
                        // by four otherwise.
                        mediaTotalHeight -= AppSettings.dp10Px * (AppSettings.bigImages ? 1 : 4);
                    }

                    // With the mosaic style off, each of the first six media gets its own layout
                    // and NoteMediaLoader; the loop is also bounded by the length of sourceIds,
                    // and placeholderIds must have an entry for each index it reaches.
                    if (mosaicLabel.equals(AppSettings.mosaicStyleOffLabel)) {
                        sectionLayout.findViewById(R.id.mosaic_container).setVisibility(View.GONE);
                        LinearLayout mosaicLayout = sectionLayout.findViewById(R.id.multiple_media_container);

                        // Create a parent attach point if not existing
                        if (holder.parentGroup == null) {
                            holder.parentGroup = sectionLayout.findViewById(R.id.attached_share_container);
                        }

                        NoteMediaLoader loader;
                        ConstraintLayout mediaLayout;
                        for (int a = 0; a < sourceUrls.size() && a < sourceIds.size() && a < 6; a++) {
                            // Inflate a multiple_photo_show layout
                            mediaLayout = (ConstraintLayout) View.inflate(self,
                                    R.layout.multiple_photo_show, null);

                            // Request multiple picture load
                            loader = new NoteMediaLoader(self,
                                            mediaLayout, sourceUrls.get(a), sourceIds.get(a), placeholderIds.get(a),
                                            mediaTotalHeight, hasPermission);
                            loader.execute();

                            mosaicLayout.addView(mediaLayout);
                        }
                    } else {
                        sectionLayout.findViewById(R.id.multiple_media_container).setVisibility(View.GONE);
                        FrameLayout mosaicLayout = sectionLayout.findViewById(R.id.mosaic_container);

                        // Create a parent attach point if not existing
                        if (holder.parentGroup == null) {
                            holder.parentGroup = sectionLayout.findViewById(R.id.attached_share_container);
                        }

                        // Any other label hands the whole lists and the label to one
                        // MediaRowLoader, which fills the mosaic container.
                        NoteMediaLoader.MediaRowLoader loader = new NoteMediaLoader.MediaRowLoader(
                                self, mosaicLayout, sourceUrls, sourceIds, placeholderIds, mosaicLabel, mediaTotalHeight);
                        loader.execute();
                    }
                }
            } else {
                // With no media, the single, shared and margin containers are hidden.
                sectionLayout.findViewById(R.id.single_media_container).setVisibility(View.GONE);
                sectionLayout.findViewById(R.id.attached_share_container).setVisibility(View.GONE);
                sectionLayout.findViewById(R.id.media_margin).setVisibility(View.GONE);
            }
        }

        /**
         * Sets the cell border, the title, the super, lock and date marks, and the category and
         * tag buttons, and then stores the "#label" summary used for sharing.
         */
        void bindAweHeader(AweCellViewHolder holder, final ItemRecord awe) {

            // CELL CONTAINER --------------------------------------------------------------------
            // Set minimum border-color
            GradientDrawable cellBackground = (GradientDrawable) ((GradientDrawable) holder.cellAwe
                    .getBackground().getCurrent()).mutate();
            cellBackground.setColor(ContextCompat.getColor(context, R.color.colorBlanco));
            cellBackground.setStroke(AppSettings.dp4Px, awe.getCategoryMinimum());
            holder.cellAwe.setBackground(cellBackground);

            // TITLE -----------------------------------------------------------------------------
            boolean hasIdentifier = awe.hasIdentifier();

            // Show the title only when the awe has one
            if (hasIdentifier) {
                holder.titleText.setText(DateTextHelper.applyMarkup(awe.getKey()));
                holder.titleText.setVisibility(View.VISIBLE);
                DateTextHelper.applyTextStyle(self, awe.getSettings(), holder.titleText);
            } else {
                holder.titleText.setVisibility(View.GONE);
            }


            // ICONS & DATE ----------------------------------------------------------------------

            // Show Super mark
            if (awe.isFlagged()) {
                holder.superIcon.setVisibility(View.VISIBLE);
            } else {
                holder.superIcon.setVisibility(View.GONE);
            }

            // Show Lock Mark
            if (awe.isEnabled()) {
                holder.privateIcon.setActivated(true);
                holder.privateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.privateIcon.setVisibility(View.GONE);
            }

            // Show date
            String dateLabel = awe.getTypeLabel();
            if (AppSettings.randomFilter == 1) {
                // With the date filter, the date label repeats the current message, so
                // updateMessage must have run before binding.
                dateLabel += " (" + msgText.getText() + ")";
            }
            holder.dateText.setText(dateLabel);

            // Hide short and full notes
            holder.notesShort.setVisibility(View.GONE);
            holder.notesFull.setVisibility(View.GONE);

            // The tags row's parent must be a HorizontalScrollView.
            HorizontalScrollView scroll = (HorizontalScrollView) holder.catTagsContainer.getParent();
            // Returns false so the scroll view still handles every event itself; a move applies
            // allowParentIntercept to the parent and ends a pending tap after more than 10 px.
            scroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        v.getParent().requestDisallowInterceptTouchEvent(allowParentIntercept);

                        // tapPending becomes false once the touch moves more than 10px
                        if (tapPending) {
                            if ((Math.abs(touchStartX - event.getRawX()) > 10 ||
                                    Math.abs(touchStartY - event.getRawY()) > 10)) {
                                tapPending = false;
                            }
                        }
                    }
                    return false;
                }
            });

            // Show Categories
            StringBuilder summaryBuilder = new StringBuilder();

            List<String> labels = awe.getNames();
            List<Integer> ids = awe.getCategoryIds();
            String labelId;
            FrameLayout label;// parent for each category
            int itemColor = ColorPalette.getColor50ForTheme(awe.getCategory().getColorIndex());
            // Tag colour: the theme's 50 shade of the note's category colour, or the 100 shade
            // when the dark theme is active.
            if (AppSettings.darkThemeActive) {
                itemColor = ColorPalette.getColor100(awe.getCategory().getColorIndex(), true);
            }

            holder.catTagsContainer.removeAllViews();
            CategoryLayoutBuilder tagFactory = new CategoryLayoutBuilder(self);
            tagFactory.setSelectedCategories(cellFactory.getSelectedCategories(false));

            // Names with a matching id become category buttons; the rest become plain tag buttons
            // with a null tag. For example, names [Family, Trip, beach] with ids [4, 9] make
            // "beach" a plain tag.
            for (int a = 0; a < labels.size(); a++) {
                labelId = labels.get(a);
                if (a < ids.size()) {
                    label = tagFactory.createSmallCategoryButtonById(ids.get(a));
                } else {
                    label = cellFactory.createTagButton(new PaletteItem(labelId,
                            -1), itemColor);
                    label.setTag(null);
                }

                // Each name adds " #name"; the leading space is trimmed at the end, giving
                // "#Family #Trip #beach" for the example above.
                summaryBuilder.append(" #")
                        .append(labelId);

                holder.catTagsContainer.addView(label);
                // A down event starts a tap and is also passed on to the scroll view, and
                // returning true keeps the rest of the gesture coming here. Up, or cancel while a
                // tap is pending, schedules a check 100 ms later that opens the list only if no
                // move cancelled the tap.
                label.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            tapPending = true;
                            touchStartX = event.getRawX();
                            touchStartY = event.getRawY();
                            scroll.onTouchEvent(event);
                            return true;
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            scroll.onTouchEvent(event);
                        } else if (event.getAction() == MotionEvent.ACTION_UP || tapPending && (event.getAction() == MotionEvent.ACTION_CANCEL)) {

                            // Open the list for the touched label after a short delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (tapPending) {
                                        Intent awePage = new Intent(getBaseContext(), ActivityAweList.class);
                                        awePage.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        awePage.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        // A category button opens the list by its tag; a plain tag
                                        // opens it by its text with the first character dropped.
                                        if (v.getTag() != null) {
                                            awePage.putExtra("cat", String.valueOf(v.getTag()));
                                        } else {
                                            awePage.putExtra("tag",
                                                    ((TextView) ((FrameLayout) v).getChildAt(0))
                                                            .getText().toString().substring(1));
                                        }
                                        startActivity(awePage);
                                        tapPending = false;
                                    }
                                }
                            }, 100);

                            return true;
                        }
                        return false;
                    }
                });
            }

            footerText = summaryBuilder.toString().trim();
            holder.summaryText = footerText;
        }

        @Override
        public int getItemCount() {
            // Always 0 or 1, whatever the list's length.
            return awes == null || awes.isEmpty() ? 0 : 1;
        }

        /*
        Sets the mosaic height, then grows the bottom space so the cell fills the available
        height, measuring once more a second later
         */
        class LayoutNoteRunnable implements Runnable {

            final ItemRecord item;
            final AweCellViewHolder holder;
            final int width;
            final int availableHeight;
            final NoteAweAdapter adapter;

            LayoutNoteRunnable(NoteAweAdapter adapter, ItemRecord item, AweCellViewHolder holder,
                               int width, int availableHeight) {
                this.adapter = adapter;
                this.item = item;
                this.holder = holder;
                this.width = width;
                this.availableHeight = availableHeight;
            }

            /**
             * Gives the mosaic its height, measures the cell at the exact target width with free
             * height, and grows the bottom spacer to fill the remaining space when more than dp5Px
             * is left. A second measurement is scheduled only when the spacer grew.
             */
            public void run() {
                // The mosaic height comes from contentWidthSmall and the note's row size.
                int mosaicPlaceholdersHeight = BitmapUtils.getMosaicHeight(contentWidthSmall, item.getRowSize());

                // 1. Apply mosaic height to its container
                ViewGroup.LayoutParams params = holder.mosaicContainer.getLayoutParams();
                params.height = mosaicPlaceholdersHeight;
                holder.mosaicContainer.setLayoutParams(params);

                // 2. Force a 1-pass layout for cell, to determine actual height
                holder.cellAwe.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                if ((availableHeight - holder.cellAwe.getMeasuredHeight()) > AppSettings.dp5Px) {
                    params = holder.bgSpace.getLayoutParams();
                    params.height = availableHeight - holder.cellAwe.getMeasuredHeight();
                    holder.bgSpace.setLayoutParams(params);

                    // Measure again once the layout has settled
                    new Handler().postDelayed(new MeasureNoteRunnable(this), 1000);
                }

                noteList.scrollToPosition(0);
            }

            /**
             * Repeats the same measurement 1 s later with the stored width and height, and adjusts
             * the spacer again under the same dp5Px rule.
             */
            class MeasureNoteRunnable implements Runnable {

                final LayoutNoteRunnable layoutRunnable;

                MeasureNoteRunnable(LayoutNoteRunnable layoutRunnable) {
                    this.layoutRunnable = layoutRunnable;
                }

                @Override
                public void run() {

                    layoutRunnable.holder.cellAwe.measure(
                            View.MeasureSpec.makeMeasureSpec(layoutRunnable.width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    if ((layoutRunnable.availableHeight - layoutRunnable.holder.cellAwe.getMeasuredHeight()) > AppSettings.dp5Px) {
                        ViewGroup.LayoutParams params = layoutRunnable.holder.bgSpace.getLayoutParams();
                        params.height = layoutRunnable.availableHeight - layoutRunnable.holder.cellAwe.getMeasuredHeight();
                        layoutRunnable.holder.bgSpace.setLayoutParams(params);
                    }
                }
            }
        }
    }

    /**
     * Loads the notes for one query off the main thread. A WeakReference keeps the task from
     * holding the activity, so a closed activity can be collected while the query runs.
     */
    private static class LoadAwesTask extends AsyncTask<Void, Void, List<ItemRecord>> {

        private final WeakReference<ActivityRandomAwe> activityRef;
        String query;

        LoadAwesTask(ActivityRandomAwe activity, String query) {
            activityRef = new WeakReference<>(activity);
            this.query = query;
        }

        @Override
        protected List<ItemRecord> doInBackground(Void... voids) {
            // When the activity is gone or finishing, the query is skipped and an empty list is
            // returned.
            List<ItemRecord> awes = new ArrayList<>();
            ActivityRandomAwe activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                NotesDatabase data = NotesDatabase.getInstance(activity);
                // The static currentAweId is read when the background work runs, not when the task
                // is created.
                awes = data.queryNotesExcluding(query, currentAweId);
            }
            return awes;
        }

        @Override
        protected void onPostExecute(List<ItemRecord> result) {
            super.onPostExecute(result);
            ActivityRandomAwe activity = activityRef.get();
            // Results are delivered only to an activity that still exists and is not finishing;
            // otherwise they are dropped.
            if (activity != null && !activity.isFinishing()) {

                activity.showAwes(result);
            }
        }
    }
}
