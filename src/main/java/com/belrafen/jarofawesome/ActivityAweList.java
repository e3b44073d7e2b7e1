/*
 * Lists the stored notes and their attached media across five tabs: notes (a card list or a
 * staggered grid, chosen by AppSettings.gridLayout), photos, videos, audio and files. The notes
 * can be filtered by category, keyword, starred flag, media kind, date span and search text. User
 * taps, launching intents and dialog results change the filter fields and then call
 * reloadCurrentTab, which routes by currentTab3 to loadNotes, loadPhotos or loadMediaList; these
 * build SQL conditions with buildFilterClauses and run a background task against NotesDatabase.
 * Each task holds the activity weakly and hands its rows to showAweResults, showPhotoResults or
 * showMediaResults, which fill or extend the matching adapter or show a no-results panel with one
 * shortcut per active filter. Paging comes from the scroll listeners: they request an append once
 * fewer than 30 loaded rows remain past the first visible one, and loadingMore blocks overlapping
 * requests.
 */
package com.belrafen.jarofawesome;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.appbar.AppBarLayout;
import com.belrafen.jarofawesome.media.AweCellViewHolder;
import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.media.ColorPalette;
import com.belrafen.jarofawesome.media.FileItem;
import com.belrafen.jarofawesome.media.FileViewHolder;
import com.belrafen.jarofawesome.media.GridCellViewHolder;
import com.belrafen.jarofawesome.media.ImageCellViewHolder;
import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.media.PaletteItem;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.utils.CategoryRegistry;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.DriveBackupManager;
import com.belrafen.jarofawesome.utils.ImageLoadTask;
import com.belrafen.jarofawesome.utils.NoteMediaLoader;
import com.belrafen.jarofawesome.utils.PasswordCheckTask;
import com.belrafen.jarofawesome.utils.UriImportTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Implements eight dialog listener interfaces. The four callbacks at the end of the class only
 * forward to onDialogConfirmed, which tells the dialogs apart by their exact class and hands any
 * other dialog to the base class.
 */
public class ActivityAweList extends ActivityBaseShare implements FilterDialog.FilterDialogListener,
        NewCategoryDialog.FilterListener,
        ConfirmDialog.ConfirmDialogListener,
        DateInputDialog.DateInputListener,
        FeedbackDialog.FeedbackListener,
        PasswordDialog.PasswordListener,
        PremiumDialog.PremiumDialogListener,
        ReorderDialog.ReorderListener {

    /**
     * Holds the last intent passed to handleIntent. It is static, so it outlives a recreated
     * instance. onCreate and onNewIntent skip any intent equal to it, so delivering the same
     * intent again does not reset filters the user has changed since.
     */
    static Intent lastIntent;
    /**
     * Outer-instance handle for the many anonymous listeners and tasks below, where this would
     * mean the listener itself.
     */
    final ActivityAweList selfActivity = this;
    Resources resources;

    CategoryLayoutBuilder categorySelector;
    NoteGridAdapter noteAdapter;
    PhotoGridAdapter photoAdapter;
    MediaFileAdapter fileAdapter;
    /**
     * Adapter position to scroll to once the next result arrives; -1 means none. It is set before
     * a note is edited and by the load-more-down cell. The load methods fold it into loadLimit so
     * the reloaded page reaches it, and the delayed scroll in showAweResults clears it.
     */
    int pendingScrollPosition = -1;
    /**
     * Item count, load-more cells included, taken just before the load-more-up cell widens the
     * range. showAweResults uses it to keep the earlier notes in view and then sets it back to -1.
     */
    int countBeforeLoadUp = -1;
    boolean resetScrollOnLoad = false;     //scroll to top of list on load
    RecyclerView aweList;
    RecyclerView noteGrid;
    RecyclerView mediaGrid;
    RecyclerView mediaFilesList;
    View mainView;
    View gotoTopButton;
    View noResultsView;
    View noResCatTagsView;
    View noResTimespanView;
    View noResMediaTabView;
    View noResRemoveAllView;
    View unlockPrivateView;
    View noResRemoveSearchView;
    View loadingBackground;
    /**
     * SQL condition for the chosen categories and keywords, or null when none is chosen. It is
     * built by handleIntent, by the tag buttons in bindCell and by the filter-dialog branch of
     * onDialogConfirmed.
     */
    String filterCategory = null;
    /**
     * Condition on the date column built by refreshDateFilter, or null for the All timespan. When
     * it is set, the no-results panels also offer the timespan shortcut.
     */
    String dateFilterClause = null;
    /**
     * Clause added by buildFilterClauses while AppSettings.superFilter is on.
     */
    String superFilterClause = "super = 1";
    /**
     * Media filter clause from AppSettings.buildMediaFilterClause. buildFilterClauses uses it only
     * when it is longer than five characters, so an empty or very short value means no media
     * filter.
     */
    String tagFilterText = "";
    boolean showNewCategoryDialog = false;
    /**
     * Readable names of the selected categories and keywords. updateFilterMessage shows them in
     * the message box, joined with the timespan text.
     */
    String messageCategory = "";
    String timespanText = "";
    /**
     * Set when a scroll listener starts an append, so further scroll events do not queue the same
     * page again. It is cleared when appended rows arrive and in onActivityResult.
     */
    boolean loadingMore = false;
    /**
     * Number of rows requested per query. onCreate restores it from the saved row count, the load
     * methods raise it to reach pendingScrollPosition, and every show*Results call sets it back to
     * 100.
     */
    int loadLimit = 100;
    /**
     * First-visible index past which scrolling upward shows the go-to-top button. measureScreen
     * sets 7 in landscape and 5 in portrait.
     */
    int scrollTopThreshold = 7;
    /**
     * Day keys compared with ItemRecord.getType() so grid cells can read today or yesterday.
     * onResume recomputes them when the date has changed.
     */
    int todayDay, yesterdayDay;
    /**
     * True while the no-results panel replaces the list. onBackPressed uses it to step back from
     * an empty media tab to the notes tab.
     */
    boolean noResultsShown;
    boolean hasCategoryFilter;
    /**
     * Makes the next selectTab2 run its load branch even when the tab and the refresh flag are
     * unchanged. onCreate sets it so the first onResume loads data, and selectTab2 clears it.
     */
    boolean forceReload;

    LinearLayout messageBox;
    TextView messageText;
    View filterMediaTextView, filterMediaPhotoView, filterMediaVideoView, filterMediaAudioView, filterMediaFilesView, filterStarView;
    View messageSeparator;

    boolean fromTag = false;

    ImageView filterIcon;
    View footer;
    ImageView dateIcon;

    View searchHeader;
    SearchView searchView;
    EditText searchEditText;
    ImageView searchIcon;
    InputMethodManager inputMethodManager;
    boolean searchKeyboardWaiting = false;
    ImageView highlightIcon;
    String searchQuery = "";
    /**
     * Accent-insensitive regex form of searchQuery. Highlighting uses it instead of the raw query
     * while AppSettings.searchIgnoreTildes is on.
     */
    String normalizedSearchQuery;
    /**
     * Toggled by the highlight button in bindViews. When off, list cells show plain text even
     * while a search is active.
     */
    boolean highlightSearchEnabled = true;
    /**
     * Set only by the custom intent in handleIntent and cleared by later filter or timespan
     * choices. While it is set, onBackPressed opens customTargetClass.
     */
    boolean customTargetFlag = false;
    /**
     * Bounds, in milliseconds, of the custom date range. They are copied from
     * AppSettings.milisFrom and milisTo, widened a day at a time by the load-more cells, and
     * written back by saveDateFilter. The custom branch of refreshDateFilter and the date dialogs
     * unbox both values, so they must be non-null whenever timespan 101 is used.
     */
    Long dateRangeStart;
    Long dateRangeEnd;
    /**
     * Activity that onBackPressed reopens after a custom intent: the calendar for request 14, or
     * the single-note view for 16 together with customTargetAweId.
     */
    Class customTargetClass = null;
    int customTargetAweId = 0;

    AppBarLayout collapsibleHeader;
    View tabSelector;
    ImageView notesButton, photosButton, videosButton, audioButton, filesButton;
    /**
     * Tab numbers are 0 notes, 1 photos, 2 videos, 3 audio and 4 files, as mapped by getTabButton.
     * photoTab and mediaTab record which tab the photo grid and the file list were last loaded
     * for, because each of those views serves two tabs. -1 means nothing has been loaded yet.
     */
    int currentTab3 = -1, photoTab = -1, mediaTab = -1;
    /**
     * Whether the collapsible header is shown expanded. It is kept equal to currentTab3 != 0,
     * saved in the instance state and applied in onResume.
     */
    boolean expandedMediaTab = false;

    int accentColor2, footerColor, accentDarkColor, selectedIconColor, accentTextColor, tagBackgroundColor;

    View mediaShortcuts;

    /**
     * Sort direction seen at the last check. onResume compares it with
     * AppSettings.getSortDirection() to rebuild the similar-date clause after a change.
     */
    String lastSortSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing);
        layoutReady = true;

        // measureScreen reads dimensions through resources, so resources is set first.
        resources = getResources();
        categorySelector = new CategoryLayoutBuilder(this);
        lastSortSetting = AppSettings.getSortDirection();
        measureScreen();

        selectedIconColor = ContextCompat.getColor(selfActivity, R.color.colorBlancoLight);
        accentTextColor = ContextCompat.getColor(selfActivity, R.color.textDarkGray);
        accentColor2 = AppSettings.getThemeColor(selfActivity, R.attr.themeColorAccent);
        footerColor = AppSettings.getThemeColor(selfActivity, R.attr.themeColorFooter);
        accentDarkColor = AppSettings.getThemeColor(selfActivity, R.attr.themeColorAccentDark);
        tagBackgroundColor = AppSettings.getThemeColor(selfActivity, R.attr.themeColorTagBg);

        hasPermission = AppSettings.hasReadStoragePermission(selfActivity);

        // bindViews looks up every view that the following setup calls and switchTab touch, so it
        // has to run before them.
        bindViews();

        // scrollToTop is true only on a fresh start. A restored instance keeps its saved filters
        // instead of reapplying the launching intent, and handleIntent below is gated on this
        // flag.
        boolean scrollToTop;
        if (savedInstanceState != null) {
            // limit holds the row count saved by onSaveInstanceState, so the first reload fetches
            // as many rows as were shown. For example, 230 loaded notes restore loadLimit as 230
            // until the first result sets it back to 100.
            loadLimit = savedInstanceState.getInt("limit", 100);
            filterCategory = savedInstanceState.getString("filter_cat", null);
            messageCategory = savedInstanceState.getString("msg_cat", "");
            categorySelector.parseSelectedIds(savedInstanceState.getString("selected_cats", null));
            fromTag = savedInstanceState.getBoolean("from_tag", false);
            // The media clause is not kept in the bundle; it is rebuilt from the media filter
            // flags stored in AppSettings.
            tagFilterText = AppSettings.buildMediaFilterClause();
            currentTab3 = savedInstanceState.getInt("tab");
            expandedMediaTab = savedInstanceState.getBoolean("expandedMediaTab");
            // With onCreate true, switchTab only recolours the tab buttons. The load waits for
            // selectTab2 in onResume, which runs because forceReload is set just below.
            switchTab(currentTab3, true);
            scrollToTop = false;
        } else {
            switchTab(0, true);
            scrollToTop = true;
        }
        // Makes the first onResume reload the tab even though selectTab2 would otherwise see
        // nothing changed.
        forceReload = true;

        setupTabs(R.id.activity_listing);

        Intent intent = getIntent();
        if (scrollToTop && intent != null && !intent.equals(lastIntent)) {
            handleIntent(intent);
        }

        // Only the adapter for the active layout mode is created. onResume restarts the activity
        // when the mode's adapter is missing.
        if (AppSettings.gridLayout)
            setupNoteGrid();
        else
            setupAweList();

        setupScrollToTop();
        setupFilterButtons();
        setupSearchView();

        hideSearchKeyboard();

        // Day keys for the grid's today and yesterday labels; yesterday is today's key moved back
        // one day by addDaysAndMonths.
        todayDay = DateTextHelper.getDayKey(0L);
        yesterdayDay = DateTextHelper.addDaysAndMonths(todayDay, -1, 0);

        mosaicGridSize = ContextCompat.getColor(this, R.color.colorBlancoDark);
    }

    /**
     * Reapplies filters from a new intent unless it is the one already handled. It then imports a
     * shared mosaic URI if one is waiting in ActivityBaseShare.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && !intent.equals(lastIntent)) {
            handleIntent(intent);
        }
        if (ActivityBaseShare.mosaicUri != null)
            new UriImportTask(selfActivity, ActivityBaseShare.mosaicUri).execute();
    }

    @Override
    protected void onResume() {
        // Turns off the transition animation for this return before the base class resumes.
        overridePendingTransition(0, 0);
        super.onResume();
        // The storage permission is checked again on every resume, because the user can change it
        // while the activity is in the background. NoteMediaLoader and openMedia receive the
        // current value.
        hasPermission = AppSettings.hasReadStoragePermission(selfActivity);
        // The similar-date clause (timespan 106) is rebuilt only when the stored sort direction
        // differs from lastSortSetting.
        if (!lastSortSetting.equals(AppSettings.getSortDirection()) && AppSettings.timespan == 106) {
            lastSortSetting = AppSettings.getSortDirection();
            dateFilterClause = ActivityRandomAwe.buildTimeAgoClause(AppSettings.oldestDate);
        }
        // Restarts the activity without animation when recreateNotes is raised, or when the
        // adapter for the current layout mode does not exist, e.g. gridLayout is on but only the
        // list adapter was created. Clearing canRefresh skips the refresh block below for this
        // instance, which is finishing.
        if (AppSettings.recreateNotes ||
                (AppSettings.gridLayout && noteAdapter == null) ||
                (!AppSettings.gridLayout && listState == null)) {
            canRefresh = false;
            AppSettings.recreateNotes = false;
            finish();
            Intent mainIntent = new Intent(getBaseContext(), ActivityAweList.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(mainIntent);
        }
        // Refresh steps for a normal resume: tab colour, day keys, pending imports, search header
        // and tab data, then at most one of the prompts further down.
        if (canRefresh) {
            setCurrentTab(R.id.activity_listing);
            //refresh today
            int newToday = DateTextHelper.getDayKey(0L);
            // Without this, a date change while paused would leave the today and yesterday labels
            // one day behind.
            if (newToday != todayDay) {
                todayDay = newToday;
                yesterdayDay = DateTextHelper.addDaysAndMonths(newToday, -1, 0);
            }
            // A URI shared into the app is imported here unless another import is already running.
            if (ActivityBaseShare.lastSharedUri != null && !AppSettings.importBusy)
                new UriImportTask(selfActivity, ActivityBaseShare.lastSharedUri).execute();
            if (AppSettings.tagsChanged) {
                showSideTabs();
            }

            // An active search keeps its header visible and the tab selector hidden, and in
            // portrait the footer too, as bindViews does at startup.
            if (!searchQuery.isEmpty()) {
                searchHeader.setVisibility(View.VISIBLE);
                tabSelector.setVisibility(View.GONE);
                if (!isLandscape)
                    footer.setVisibility(View.GONE);
            }

            // selectTab2 loads the tab's data. With media tabs turned off the notes tab is forced;
            // otherwise the remembered tab is reloaded and the header expansion is restored.
            if (!AppSettings.showMediaTabs) {
                mediaShortcuts.setVisibility(View.GONE);
                selectTab2(0);
            } else {
                mediaShortcuts.setVisibility(View.VISIBLE);
                selectTab2(currentTab3);
                collapsibleHeader.setExpanded(expandedMediaTab, false);
            }

            // The prompts form an else-if chain in priority order, so one resume shows at most one
            // of the memory-count dialog, the storage warning or the auto-backup dialog. The
            // network steps run only when none of those applied. Each show is wrapped because
            // showing a fragment after the state is saved throws IllegalStateException, which is
            // ignored here.
            if (AppSettings.cachedCount > 0) {

                try {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setTitleAndMessage(R.string.dialog_num_memories, R.string.dialog_num_memories_body);
                    dialog.setIconResource(R.drawable.ic_congrats);
                    dialog.setRetainInstance(true);
                    dialog.show(getSupportFragmentManager(), "DialogRecord");
                } catch (IllegalStateException ignored) {
                }

            } else if (AppSettings.storageRestrictionsWarning) {    //android10 storage

                try {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setTitleAndMessage(R.string.warning_android10_storage_title, R.string.warning_android10_storage_msg);
                    dialog.setIconResource(R.drawable.ic_contact);
                    dialog.show(getSupportFragmentManager(), "DialogComment");
                    AppSettings.setBooleanSetting(selfActivity, 64, false);
                } catch (IllegalStateException ignored) {
                }

            } else if (AppSettings.autoBackupDeferred) {

                // The deferral flag is cleared before the dialog is shown, so the backup dialog is
                // offered once per deferral even if showing fails.
                AppSettings.autoBackupDeferred = false;
                try {
                    AutoBackupDialog dialog = new AutoBackupDialog();
                    dialog.setRetainInstance(true);
                    dialog.show(getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {
                }
            } else {
                // Refreshes AppSettings.networkConnected before the network-dependent steps below
                // read it.
                AppSettings.checkNetworkState(this);

                if (AppSettings.networkConnected) {
                    if (AppSettings.autoBackupPending && AppSettings.isOnlineForBackup()) {
                        // A new DriveBackupManager starts only when none exists or the existing
                        // one is idle. Marking it busy and clearing autoBackupPending before the
                        // task runs keeps a second resume from starting another backup check.
                        if (driveSession == null || !driveSession.busy) {
                            driveSession = new DriveBackupManager(this);
                            driveSession.busy = true;
                            AppSettings.autoBackupPending = false;
                            new ActivityBackupAndRestore2.AutoBackupCheckTask(this, driveSession).execute();
                        }
                    }
                    // Premium activation is posted to run 100 ms later on the main thread, rather
                    // than inside onResume itself.
                    if (AppSettings.needsPremiumVerification) {
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            public void run() {
                                ActivityPremium.activatePremium(selfActivity);
                            }
                        }, 100);
                    }
                    // The rate prompt is offered only while the network is connected, and
                    // scheduleRateDate(this, 0) runs once it has been shown.
                    if (AppSettings.rateDialogShown) {
                        try {
                            RateAppDialog dialog = new RateAppDialog();
                            dialog.setRetainInstance(true);
                            dialog.show(getSupportFragmentManager(), "DialogOptions");
                            AppSettings.scheduleRateDate(this, 0);
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // After the base state, the current row count is saved as limit. In list mode with a
        // custom range, getItemCount includes the two load-more cells, so 50 notes save 52.
        super.onSaveInstanceState(outState);
        //persists dynamic text filters
        if (AppSettings.gridLayout && noteAdapter != null)
            outState.putInt("limit", noteAdapter.getItemCount());
        else if (listState != null)
            outState.putInt("limit", listState.getItemCount());
        // The category SQL, its label, the selected category ids and fromTag are saved as text, so
        // onCreate can rebuild the filter without the dialogs.
        outState.putString("filter_cat", filterCategory);
        outState.putString("msg_cat", messageCategory);
        outState.putString("selected_cats", categorySelector.joinSelectedIds());
        outState.putBoolean("from_tag", fromTag);
        // expandedMediaTab is derived from the tab here rather than read from the header, so any
        // media tab restores as expanded.
        expandedMediaTab = currentTab3 != 0;
        outState.putBoolean("expandedMediaTab", expandedMediaTab);
        outState.putInt("tab", currentTab3);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes the custom date range into AppSettings each time the activity stops.
        saveDateFilter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity ends a pending append, so a page load that never finished cannot
        // block later scroll loads.
        loadingMore = false;
        // Request 3 comes from the add buttons, and 5 from the edit, view and file long-press
        // actions. On RESULT_OK the current tab is reloaded from its first row, and a
        // pendingScrollPosition set before editing brings the list back to the edited note.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            reloadCurrentTab(false);
        } else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            reloadCurrentTab(false);
        } else if (requestCode == 6) {
            try {
                FilterDialog dialog = new FilterDialog();
                dialog.setRetainInstance(true);
                CategoryLayoutBuilder layoutBuilder = new CategoryLayoutBuilder(selfActivity);
                layoutBuilder.setSelectedCategories(categorySelector.getSelectedCategories(false));
                dialog.configure(selfActivity, layoutBuilder, NotesDatabase.getInstance(selfActivity).countNotes(true) > 0);
                dialog.enableSavedState();
                dialog.enableTagButtons();
                dialog.setSuperOn(AppSettings.superFilter);
                dialog.show(getSupportFragmentManager(), "DialogFilters");
            } catch (IllegalStateException ignored) {}
        }
    }

    @Override
    public void measureScreen() {
        super.measureScreen();
        // spareSize is the shorter screen side minus six margin units, and noteImageSize is four
        // ninths of it. A 1080 px side with 16 px margins gives 984, then 3936 / 9 = 437.
        AppSettings.noteImageSize = (spareSize = Math.min(screenWidth, screenHeight) - AppSettings.marginUnit * 6) * 4 / 9;
        if (isLandscape) {
            scrollTopThreshold = 7;
            resources.getDimension(R.dimen.awelist_linelength);
        } else {
            scrollTopThreshold = 5;
            resources.getDimension(R.dimen.awelist_linelength);
        }
    }

    private void setupScrollToTop() {
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls whichever view the current tab shows: the note grid or list for tab 0,
                // the photo grid for tabs 1 and 2, and the file list for 3 and 4.
                if (currentTab3 == 0) {
                    if (AppSettings.gridLayout)
                        noteGrid.scrollToPosition(0);
                    else {
                        // With a custom range the list starts with the load-more-up cell, so the
                        // first note sits at position 1.
                        int pagePos = AppSettings.timespan == 101 ? 1 : 0;
                        aweList.scrollToPosition(pagePos);
                    }
                } else if (currentTab3 == 1 || currentTab3 == 2)
                    mediaGrid.scrollToPosition(0);
                else if (currentTab3 == 3 || currentTab3 == 4) {
                    mediaFilesList.scrollToPosition(0);
                }
            }
        });
    }

    /**
     * Sizes the grid cells from the screen and sets up a horizontal StaggeredGridLayoutManager. An
     * existing manager is reused, with only its span count updated, so scroll listeners and state
     * stay attached to the same view.
     */
    private void setupNoteGrid() {
        int gridCellSize;
        int numColumns;
        // Landscape uses two spans, each half the screen width minus five margin units.
        if (isLandscape) {
            gridCellSize = (screenWidth - (AppSettings.marginUnit * 5)) / 2;
            numColumns = 2;
        } else {
            // Portrait first estimates a cell from half the screen height and fits as many spans
            // into mainAreaHeight as that allows, at least two. It then recomputes the cell so the
            // spans fill mainAreaHeight exactly after two borders each. For example, 1800 px with
            // a 500 px estimate gives 3 spans, and with 4 px borders (1800 - 24) / 3 = 592 px
            // cells.
            gridCellSize = (screenHeight - (AppSettings.marginUnit * 5)) / 2;
            int mainAreaHeight = screenWidth - (int) getResources().getDimension(R.dimen.header) - (int) getResources().getDimension(R.dimen.botonera) - AppSettings.systemBarsHeight;
            numColumns = mainAreaHeight / gridCellSize;
            if (numColumns < 2) numColumns = 2;
            gridCellSize = (mainAreaHeight - (numColumns * 2 * AppSettings.borderWidth)) / numColumns;
        }
        // Images inside a cell leave room for a border on each side, e.g. 592 - 8 = 584.
        AppSettings.noteImageSize = gridCellSize - (AppSettings.borderWidth * 2);
        StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) noteGrid.getLayoutManager();

        if (lm == null)
            lm = new StaggeredGridLayoutManager(numColumns, StaggeredGridLayoutManager.HORIZONTAL);
        else
            lm.setSpanCount(numColumns);
        noteGrid.setLayoutManager(lm);

        noteAdapter = new NoteGridAdapter(this, gridCellSize);
        noteGrid.setAdapter(noteAdapter);
        // The list, photo grid and file list repeat this paging and go-to-top logic in their own
        // listeners.
        noteGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!loadingMore) {
                    int index = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
                    int loadedRows = noteAdapter.getItemCount();

                    // Requests an append once more than 30 rows are loaded and fewer than 30
                    // remain past the first visible row. With 100 rows and position 75 on top, 25
                    // remain, so the next page loads at offset 100.
                    if (loadedRows > 30 && loadedRows - index < 30) {
                        loadingMore = true;
                        reloadCurrentTab(true);
                    }
                    // When scrolling stops, the go-to-top button is hidden half a second later,
                    // but here only while no append is pending.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        gotoTopButton.setVisibility(View.GONE);
                                    }
                                }, 500);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int index = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));

                // Shows the button while moving up (dy < 0) past the threshold; any other movement
                // schedules a hide 500 ms later.
                if (dy < 0 && index > scrollTopThreshold) {
                    gotoTopButton.setVisibility(View.VISIBLE);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            gotoTopButton.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }
        });
    }

    private void setupSearchView() {
        // Associate searchable configuration with the SearchView
        searchView.setIconified(false);
        // The search view starts expanded and shows the current query without submitting it.
        searchView.setQuery(searchQuery, false);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty text clears the query only when the previous query was a single
                // character, i.e. the last letter was erased. Other empty updates, such as the
                // close button's setQuery("") after searchQuery was already reset, leave
                // searchQuery unchanged. Every change, empty or not, reloads the tab and scrolls
                // to the top.
                if (newText.isEmpty() && searchQuery.length() == 1) {
                    searchQuery = newText;
                    if (!newText.isEmpty())
                        normalizedSearchQuery = DateTextHelper.toAccentInsensitiveRegex(searchQuery);
                    searchView.setQuery(searchQuery, false);
                } else if (!newText.isEmpty()) {
                    searchQuery = newText;
                    if (!newText.isEmpty())
                        normalizedSearchQuery = DateTextHelper.toAccentInsensitiveRegex(searchQuery);
                }
                resetScrollOnLoad = true;
                reloadCurrentTab(false);
                // While typing, the footer and, in portrait, the tab selector are hidden;
                // hideSearchKeyboard brings them back.
                footer.setVisibility(View.GONE);
                if (!isLandscape)
                    tabSelector.setVisibility(View.GONE);
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query reloads without resetting the scroll position, unlike typed
                // changes, and then closes the keyboard.
                searchQuery = query;
                if (!query.isEmpty())
                    normalizedSearchQuery = DateTextHelper.toAccentInsensitiveRegex(searchQuery);
                reloadCurrentTab(false);
                hideSearchKeyboard();
                return true;
            }
        });
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button works in two steps. With text present it clears the query and
                // reloads; pressed again on an empty query, it hides the search header and the
                // keyboard.
                if (searchQuery.isEmpty()) {
                    if (getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    searchHeader.setVisibility(View.GONE);
                    hideSearchKeyboard();
                    if (!isLandscape)
                        tabSelector.setVisibility(View.VISIBLE);
                } else {
                    searchQuery = "";
                    searchEditText.setText("");
                    searchView.setQuery("", false);
                    reloadCurrentTab(false);
                }
            }
        });
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!searchView.hasFocus()) {
                    hideSearchKeyboard();
                }
            }
        });
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_sp18));
        searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the keyboard and starts polling, so the footer returns once
                // the keyboard is dismissed. Losing focus while the keyboard still accepts text
                // also starts the poll.
                if (searchEditText.hasFocus()) {
                    footer.setVisibility(View.GONE);
                    if (!isLandscape)
                        tabSelector.setVisibility(View.GONE);
                    inputMethodManager.showSoftInput(v.findFocus(), 0);
                    searchKeyboardWaiting = true;
                    waitForKeyboardClose();
                } else if (inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
                    searchKeyboardWaiting = true;
                    waitForKeyboardClose();
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, done and go all close the keyboard, and the close is repeated 100 ms
                // later. Returning true marks every editor action as handled.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_GO)) {
                    hideSearchKeyboard();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            hideSearchKeyboard();
                        }
                    }, 100);
                }
                return true;
            }
        });
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                footer.setVisibility(View.GONE);
                if (!isLandscape)
                    tabSelector.setVisibility(View.GONE);
            }
        });
        // Focus is dropped at setup; with no query, the keyboard is also hidden and the footer
        // views restored.
        searchView.clearFocus();
        if (searchQuery.isEmpty())
            hideSearchKeyboard();
    }

    //polls until the soft keyboard is gone, then restores the footer views
    private synchronized void waitForKeyboardClose() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Checks again every 300 ms while searchKeyboardWaiting is set and the keyboard
                // still accepts text. hideSearchKeyboard clears the flag, which ends the polling
                // at the next tick, and the final branch calls it to restore the footer and tab
                // selector.
                if (searchKeyboardWaiting && inputMethodManager.isAcceptingText())
                    waitForKeyboardClose();
                else {
                    searchKeyboardWaiting = false;
                    hideSearchKeyboard();
                }
            }
        }, 300);
    }

    public void refreshList() {
        reloadCurrentTab(false);
    }

    /**
     * Applies one filter from the intent extras. The keys cat, tag, timespan and custom are
     * checked in that order, and only the first one present is used. Each branch clears the other
     * filters, marks the lists for refresh and asks the next load to scroll to the top; all
     * branches except custom also reset the date filter. Extras with none of these keys change
     * nothing except clearing customTargetFlag.
     */
    private void handleIntent(Intent intent) {
        lastIntent = intent;
        Bundle extras = intent.getExtras();
        customTargetFlag = false;

        if (extras != null) {
            if (extras.containsKey("cat")) { //filter by category
                // The cat extra is read as a numeric string, and a non-number makes parseInt
                // throw. The SQL matches the id between pipes inside the cats column, so cat 5
                // gives cats LIKE "%|5|%", which does not match ids 15 or 50.
                categorySelector.setSelectedCategory(CategoryRegistry.getCategoryById(Integer.parseInt(extras.getString("cat", "0"))));
                filterCategory = "cats LIKE \"%|" + quoteLiteralText(String.valueOf(extras.get("cat"))) + "|%\"";
                AppSettings.addSelectedCategory("");
                AppSettings.resetMediaFilters();
                tagFilterText = "";
                AppSettings.setIntSetting(this, 6, 100);
                resetDateFilter();
                messageCategory = categorySelector.joinSelectedNames(false);
                updateFilterIcon(true);
                // A super extra also turns on the starred-only filter; without it, superFilter
                // keeps its current value. The tag branch does the same.
                if (extras.containsKey("super")) {
                    AppSettings.superFilter = true;
                }
                AppSettings.listNeedsRefresh = true;
                resetScrollOnLoad = true;
            } else if (extras.containsKey("tag")) { //filter by tag
                // fromTag later lets the no-results panel offer the private-notes unlock when a
                // password is set.
                fromTag = true;
                categorySelector.setSelectedCategory(null);
                String keyword = extras.getString("tag", "");
                messageCategory = keyword;
                // The keyword is matched between pipes in the keywords column, so tag beach gives
                // keywords LIKE "%|beach|%".
                filterCategory = "keywords LIKE \"%|" + quoteLiteralText(keyword) + "|%\"";
                AppSettings.addSelectedCategory(keyword);
                AppSettings.resetMediaFilters();
                tagFilterText = "";
                AppSettings.setIntSetting(this, 6, 100);
                resetDateFilter();
                updateFilterIcon(true);
                if (extras.containsKey("super")) {
                    AppSettings.superFilter = true;
                }
                AppSettings.listNeedsRefresh = true;
                resetScrollOnLoad = true;
            } else if (extras.containsKey("timespan")) {
                categorySelector.setSelectedCategory(null);
                filterCategory = null;
                messageCategory = "";
                AppSettings.addSelectedCategory("");
                AppSettings.resetMediaFilters();
                tagFilterText = "";
                AppSettings.setIntSetting(this, 6, 100);
                resetDateFilter();
                updateFilterIcon(false);
                // The timespan extra clears every filter and sets showNewCategoryDialog, so
                // showAweResults opens the date-range dialog after the next non-empty result.
                showNewCategoryDialog = true;
                AppSettings.listNeedsRefresh = true;
                resetScrollOnLoad = true;
            } else if (extras.containsKey("custom")) {
                categorySelector.setSelectedCategory(null);
                filterCategory = null;
                messageCategory = "";
                AppSettings.addSelectedCategory("");
                AppSettings.resetMediaFilters();
                tagFilterText = "";
                updateFilterIcon(false);
                AppSettings.setIntSetting(this, 6, 101);
                // The custom extra reuses the range saved in AppSettings and builds its clause
                // through refreshDateFilter. The custom value chooses where back navigation
                // returns to.
                dateRangeStart = AppSettings.milisFrom;
                dateRangeEnd = AppSettings.milisTo;
                refreshDateFilter();
                AppSettings.listNeedsRefresh = true;
                customTargetFlag = true;
                //activity to return to on back
                int customRequest = extras.getInt("custom");
                if (customRequest == 14) {
                    customTargetClass = ActivityCalendar.class;
                } else if (customRequest == 16) {
                    customTargetClass = ActivityRandomAwe.class;
                    customTargetAweId = extras.getInt("aweId");
                }
                resetScrollOnLoad = true;
            }
        }
    }

    //quotes are doubled so the text stays inside the SQL literal
    private static String quoteLiteralText(String text) {
        // For example, my "best" day becomes my ""best"" day inside the LIKE pattern.
        return text.replace("\"", "\"\"");
    }

    /**
     * The active icon is shown untinted; the idle icon takes the footer button tint.
     */
    private void updateFilterIcon(boolean filterActive) {
        if (filterActive) {
            filterIcon.setImageResource(R.drawable.ic_filter_on);
            filterIcon.clearColorFilter();
        }
        else {
            filterIcon.setImageResource(R.drawable.ic_filter);
            filterIcon.setColorFilter(AppSettings.getThemeColor(this, R.attr.themeColorButtonFooter));
        }
    }

    /**
     * Turns AppSettings.timespan and the range fields into dateFilterClause and the timespanText
     * label, and sets the date icon to match. It persists the range at the end on every call. Day
     * keys from DateTextHelper.getDayKey are compared directly with the date column.
     */
    private void refreshDateFilter() {
        if (AppSettings.timespan == 100) { //All
            dateIcon.setImageResource(R.drawable.ic_date);
            dateIcon.setColorFilter(AppSettings.getThemeColor(this, R.attr.themeColorButtonFooter));
            dateFilterClause = null;
            timespanText = "";
        } else {
            dateIcon.setImageResource(R.drawable.ic_date_on);
            dateIcon.setColorFilter(AppSettings.getThemeColor(this, R.attr.themeColorAccent));

            Calendar cal = Calendar.getInstance();
            timespanText = "";
            if (AppSettings.timespan == 101) {    //custom
                // Custom ranges use an inclusive BETWEEN on day keys. The label shows one date
                // when both ends match and both dates otherwise, with the end date first when
                // sortingDir is 110.
                dateFilterClause = "date BETWEEN " + DateTextHelper.getDayKey(dateRangeStart.longValue()) + " AND " + DateTextHelper.getDayKey(dateRangeEnd.longValue());
                if (timespanText.isEmpty()) {
                    timespanText = DateTextHelper.formatShortDateMillis(dateRangeStart.longValue());
                    if (dateRangeEnd.longValue() != dateRangeStart.longValue()) {
                        if (AppSettings.sortingDir == 110)
                            timespanText = DateTextHelper.formatShortDateMillis(dateRangeEnd.longValue()) + " - " + timespanText;
                        else
                            timespanText += " - " + DateTextHelper.formatShortDateMillis(dateRangeEnd.longValue());
                    }
                }
            } else if (AppSettings.timespan == 106) {    //similar date
                // Similar date gets its clause from ActivityRandomAwe.buildTimeAgoClause, applied
                // to AppSettings.oldestDate.
                dateFilterClause = ActivityRandomAwe.buildTimeAgoClause(AppSettings.oldestDate);
                timespanText = getString(R.string.filter_similar_date).toLowerCase();
            } else {
                // Week, month and year move a calendar back from now and compare with that day's
                // key. Any other value leaves the calendar at now, so the clause compares with
                // today's key.
                if (AppSettings.timespan == 102) { //week
                    cal.add(Calendar.WEEK_OF_YEAR, -1);
                    timespanText = getString(R.string.timespan_week);
                    if (AppSettings.sortingDir == 110)
                        timespanText = getString(R.string.timespan_one_week_ago);
                } else if (AppSettings.timespan == 103) {    //month
                    // Months go back timespanNumMonths + 1, so index 0 means one month back and
                    // index 2 three months back; the same index picks the label. Years work the
                    // same way.
                    cal.add(Calendar.MONTH, -(AppSettings.timespanNumMonths + 1));
                    String[] timespans = AppSettings.getTimespanLabels(this, 103);
                    timespanText = timespans[AppSettings.timespanNumMonths];

                } else if (AppSettings.timespan == 105) {    //year
                    cal.add(Calendar.YEAR, -(AppSettings.timespanNumYears + 1));
                    String[] timespans = AppSettings.getTimespanLabels(this, 105);
                    timespanText = timespans[AppSettings.timespanNumYears];
                }

                int selectedDate = DateTextHelper.getDayKey(cal.getTimeInMillis());
                // With sortingDir 110 the clause keeps dates up to the computed day; otherwise it
                // keeps dates from that day on. For example, a week with sortingDir 111 gives date
                // >= the key of seven days ago.
                if (AppSettings.sortingDir == 110)
                    dateFilterClause = "date <= " + selectedDate;
                else
                    dateFilterClause = "date >= " + selectedDate;
            }
            // The message box is refreshed here only when a timespan is active.
            updateFilterMessage();
        }
        saveDateFilter();
    }

    /**
     * Clears the date clause and label, resets the date icon, writes 0 to integer settings 7 and
     * 8, and marks the lists for refresh. It does not write setting 6; each caller in handleIntent
     * does that just before calling it.
     */
    private void resetDateFilter() {
        dateIcon.setImageResource(R.drawable.ic_date);
        dateIcon.setColorFilter(AppSettings.getThemeColor(this, R.attr.themeColorButtonFooter));
        dateFilterClause = null;
        timespanText = "";
        AppSettings.setIntSetting(this, 7, 0);
        AppSettings.setIntSetting(this, 8, 0);
        AppSettings.listNeedsRefresh = true;
    }

    /**
     * Copies the range fields into AppSettings and saves all settings. It runs after every
     * refreshDateFilter and from onStop, so a widened custom range survives a restart.
     */
    protected void saveDateFilter() {
        AppSettings.milisFrom = dateRangeStart;
        AppSettings.milisTo = dateRangeEnd;
        AppSettings.saveSettings(this);
    }

    /**
     * Rebuilds the message box under the header from the current filters: the star badge, the
     * category and timespan text, one icon per media filter flag, and the separator between the
     * icons and the text.
     */
    public void updateFilterMessage() {
        if (AppSettings.superFilter) {
            filterStarView.setVisibility(View.VISIBLE);
        } else {
            filterStarView.setVisibility(View.GONE);
        }

        String message = "";
        if (!messageCategory.isEmpty())
            message = message + messageCategory;
        if (!messageCategory.isEmpty() && !timespanText.isEmpty())
            message = message + " | ";
        // Category and timespan are joined with " | " only when both exist, so Travel and last
        // week give Travel | last week.
        message = message + timespanText;
        if (message.isEmpty()) {
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setText(message);
            messageText.setVisibility(View.VISIBLE);
        }

        if (AppSettings.filterUnattached) {
            filterMediaTextView.setVisibility(View.VISIBLE);
        } else {
            filterMediaTextView.setVisibility(View.GONE);
        }

        if (AppSettings.filterMedia0) {
            filterMediaPhotoView.setVisibility(View.VISIBLE);
        } else {
            filterMediaPhotoView.setVisibility(View.GONE);
        }

        if (AppSettings.filterMedia1) {
            filterMediaVideoView.setVisibility(View.VISIBLE);
        } else {
            filterMediaVideoView.setVisibility(View.GONE);
        }

        if (AppSettings.filterMedia2) {
            filterMediaAudioView.setVisibility(View.VISIBLE);
        } else {
            filterMediaAudioView.setVisibility(View.GONE);
        }

        if (AppSettings.filterMedia45) {
            filterMediaFilesView.setVisibility(View.VISIBLE);
        } else {
            filterMediaFilesView.setVisibility(View.GONE);
        }

        // The separator appears only when there is text and also a media clause or the star badge
        // to separate it from.
        if ((tagFilterText.isEmpty() && !AppSettings.superFilter) || message.isEmpty()) {
            messageSeparator.setVisibility(View.GONE);
        } else {
            messageSeparator.setVisibility(View.VISIBLE);
        }

        // The box is hidden only when there is no text, no media clause and no star filter.
        if ((tagFilterText.isEmpty() && !AppSettings.superFilter) && message.isEmpty()) {
            messageBox.setVisibility(View.GONE);
        } else {
            messageBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires the footer buttons and the no-results shortcuts. The date range is loaded from
     * AppSettings and refreshDateFilter runs partway through, because the date button's dialog
     * reads those fields.
     */
    public void setupFilterButtons() {
        final View btnFilter = findViewById(R.id.button_filter);
        // Opens the filter dialog on a new CategoryLayoutBuilder seeded with the current
        // selection. onDialogConfirmed later replaces categorySelector with the dialog's builder.
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    FilterDialog dialog = new FilterDialog();
                    dialog.setRetainInstance(true);
                    CategoryLayoutBuilder layoutBuilder = new CategoryLayoutBuilder(selfActivity);
                    layoutBuilder.setSelectedCategories(categorySelector.getSelectedCategories(false));
                    dialog.configure(selfActivity, layoutBuilder, NotesDatabase.getInstance(selfActivity).countNotes(true) > 0);
                    dialog.enableTagButtons();
                    dialog.setSuperOn(AppSettings.superFilter);
                    dialog.enableMediaFilter();
                    dialog.show(getSupportFragmentManager(), "DialogFilters");
                } catch (IllegalStateException ignored) {}
            }
        });
        // A long press removes every filter at once.
        btnFilter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                clearAllFilters();
                return true;
            }
        });
        dateRangeStart = AppSettings.milisFrom;
        dateRangeEnd = AppSettings.milisTo;
        refreshDateFilter();
        final View btnMiddle = findViewById(R.id.button_middle);
        // Opens the timespan dialog with the current range trimmed to day bounds. Both range
        // fields are unboxed here, so they must be non-null.
        btnMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    NewCategoryDialog dialog = new NewCategoryDialog();
                    dialog.setRetainInstance(true);
                    dialog.setSelectedMode(AppSettings.timespan);
                    dialog.fromMillis = DateTextHelper.startOfDay(dateRangeStart.longValue());
                    dialog.toMillis = DateTextHelper.truncateToDay(dateRangeEnd.longValue());
                    dialog.show(getSupportFragmentManager(), "DialogNewCat");
                } catch (IllegalStateException ignored) {}
            }
        });
        // From timespan 100 with sortingDir 110, and only if AppSettings.hasRecords, a long press
        // stores 106 in setting 6 and sets sortingDir to 111. From any other state it stores 100
        // and sets sortingDir back to 110. Both paths rebuild the date filter and reload from the
        // top.
        btnMiddle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (AppSettings.timespan == 100 && AppSettings.sortingDir == 110) {
                    if (AppSettings.hasRecords) {
                        AppSettings.setIntSetting(selfActivity, 6, 106);
                        AppSettings.sortingDir = 111;
                        refreshDateFilter();
                        resetScrollOnLoad = true;
                        reloadCurrentTab(false);
                    }
                } else {
                    AppSettings.setIntSetting(selfActivity, 6, 100);
                    AppSettings.sortingDir = 110;
                    refreshDateFilter();
                    resetScrollOnLoad = true;
                    reloadCurrentTab(false);
                }
                return true;
            }
        });
        final View btnSearch = findViewById(R.id.button_search);
        // Search needs AppSettings.searchEntitled; without it, the premium dialog opens. When
        // entitled, a tap toggles the search header, and in landscape it swaps places with the tab
        // selector.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppSettings.searchEntitled) {
                    if (searchHeader.getVisibility() == View.VISIBLE) {
                        searchHeader.setVisibility(View.GONE);
                        if (isLandscape)
                            tabSelector.setVisibility(View.VISIBLE);
                        hideSearchKeyboard();
                    } else {
                        searchHeader.setVisibility(View.VISIBLE);
                        if (isLandscape)
                            tabSelector.setVisibility(View.GONE);
                    }
                } else {
                    try {
                        PremiumDialog premiumDialog = new PremiumDialog();
                        premiumDialog.setMessageId(R.string.dialog_premium_search);
                        premiumDialog.setRetainInstance(true);
                        premiumDialog.show(selfActivity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {}
                }
            }
        });
        // Clears the query, closes the search header and reloads. It returns searchEntitled, so
        // without the entitlement the long press is not consumed and the tap handler above can
        // still run.
        btnSearch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                searchQuery = "";
                searchEditText.setText("");
                searchView.setQuery("", false);
                searchHeader.setVisibility(View.GONE);
                if (isLandscape)
                    tabSelector.setVisibility(View.VISIBLE);
                hideSearchKeyboard();
                reloadCurrentTab(false);
                return AppSettings.searchEntitled;
            }
        });
        // Request 3 makes onActivityResult reload after a note is added.
        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent2 = new Intent(selfActivity.getBaseContext(), ActivityAddAwe.class);
                selfActivity.startActivityForResult(intent2, 3);
            }
        });
        ImageView noResAddIcon = (ImageView) findViewById(R.id.icon_add);
        // The add icon is tinted white when isDarkTheme() is true while darkThemeActive is false;
        // otherwise it takes the accent colour.
        if (!AppSettings.darkThemeActive && AppSettings.isDarkTheme()) {
            noResAddIcon.setColorFilter(Color.WHITE);
        } else {
            noResAddIcon.setColorFilter(AppSettings.getThemeColor(this, R.attr.themeColorAccent));
        }
        // Opens the same dialog as the footer filter button, without the media filter section.
        noResCatTagsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FilterDialog dialog = new FilterDialog();
                    dialog.setRetainInstance(true);
                    CategoryLayoutBuilder layoutBuilder = new CategoryLayoutBuilder(selfActivity);
                    layoutBuilder.setSelectedCategories(categorySelector.getSelectedCategories(false));
                    dialog.configure(selfActivity, layoutBuilder, NotesDatabase.getInstance(selfActivity).countNotes(true) > 0);
                    dialog.enableTagButtons();
                    dialog.setSuperOn(AppSettings.superFilter);
                    dialog.show(getSupportFragmentManager(), "DialogFilters");
                } catch (IllegalStateException ignored) {}
            }
        });
        unlockPrivateView = findViewById(R.id.no_res_unlock_private);
        // Offers the password prompt; onDialogConfirmed starts PasswordCheckTask when a password
        // is set.
        unlockPrivateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PasswordDialog dialog = new PasswordDialog();
                    dialog.setResIds(R.string.private_title, 0, android.R.string.ok);
                    dialog.setRetainInstance(true);
                    dialog.show(getSupportFragmentManager(), "DialogPwd");
                } catch (IllegalStateException ignored) {}
            }
        });
        noResTimespanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    NewCategoryDialog dialog = new NewCategoryDialog();
                    dialog.setRetainInstance(true);
                    dialog.setSelectedMode(AppSettings.timespan);
                    // Only the custom timespan passes its range to the dialog.
                    if (AppSettings.timespan == 101) {
                        dialog.fromMillis = DateTextHelper.startOfDay(dateRangeStart.longValue());
                        dialog.toMillis = DateTextHelper.truncateToDay(dateRangeEnd.longValue());
                    }
                    dialog.show(getSupportFragmentManager(), "DialogNewCat");
                } catch (IllegalStateException ignored) {}
            }
        });
        // One handler is shared by the remove-all shortcut and the message box, so tapping either
        // clears all filters.
        View.OnClickListener onClickRemoveAll = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllFilters();
            }
        };
        noResMediaTabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               selectTab2(0);
            }
        });
        noResRemoveAllView.setOnClickListener(onClickRemoveAll);
        messageBox.setOnClickListener(onClickRemoveAll);
        findViewById(R.id.no_res_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent2 = new Intent(selfActivity.getBaseContext(), ActivityAddAwe.class);
                selfActivity.startActivityForResult(intent2, 3);
            }
        });
        noResRemoveSearchView = findViewById(R.id.no_res_remove_search);
        // Clears the query, reloads and hides the search header.
        noResRemoveSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchQuery = "";
                reloadCurrentTab(false);
                searchHeader.setVisibility(View.GONE);
                if (isLandscape)
                    tabSelector.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Resets every filter to its neutral value: no category, keyword, media, star, other filters
     * or date span. It writes 100 to setting 6 and 0 to settings 7 and 8, then reloads from the
     * top. The search text is not cleared.
     */
    public void clearAllFilters() {
        fromTag = false;
        categorySelector.setSelectedCategory(null);
        filterCategory = null;
        messageCategory = "";
        AppSettings.addSelectedCategory("");
        AppSettings.resetMediaFilters();
        tagFilterText = "";
        dateFilterClause = null;
        AppSettings.setIntSetting(this, 6, 100);
        AppSettings.setIntSetting(this, 7, 0);
        AppSettings.setIntSetting(this, 8, 0);
        timespanText = "";
        updateFilterIcon(false);
        dateIcon.setImageResource(R.drawable.ic_date);
        dateIcon.setColorFilter(AppSettings.getThemeColor(this, R.attr.themeColorButtonFooter));
        AppSettings.superFilter = false;
        AppSettings.otherFiltersActive = false;
        resetScrollOnLoad = true;
        AppSettings.listNeedsRefresh = true;
        reloadCurrentTab(false);
    }

    /**
     * Creates the card list adapter in the inherited listState field and attaches its paging
     * listener.
     */
    public void setupAweList() {
        listState = new AweListAdapter(this);
        aweList.setAdapter(listState);
        aweList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change closes the keyboard and the share panel before the
                // paging check runs.
                hideSearchKeyboard();
                hideShareSave();
                if (!loadingMore) {
                    int index = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
                    int loadedRows = listState.getItemCount();

                    if (loadedRows > 30 && loadedRows - index < 30) {
                        loadingMore = true;
                        reloadCurrentTab(true);
                    }
                }
                // Unlike the grid listener, this delayed hide of the go-to-top button runs on idle
                // even while an append is pending.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    gotoTopButton.setVisibility(View.GONE);
                                }
                            }, 500);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int index = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
                if (dy < 0 && index > scrollTopThreshold) {
                    gotoTopButton.setVisibility(View.VISIBLE);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            gotoTopButton.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * File list for the audio and files tabs. Its appends go straight to loadMediaList rather than
     * through reloadCurrentTab.
     */
    void setupMediaList() {
        fileAdapter = new MediaFileAdapter(this);
        mediaFilesList.setAdapter(fileAdapter);
        mediaFilesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!loadingMore) {
                    int index = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
                    int loadedRows = fileAdapter.getItemCount();

                    if (loadedRows > 30 && loadedRows - index < 30) {
                        loadingMore = true;
                        loadMediaList(true);
                    }
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        Handler h = new Handler();
                        h.postDelayed(
                                new Runnable() {
                                    public void run() {
                                        gotoTopButton.setVisibility(View.GONE);
                                    }
                                }, 500);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int index = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));

                if (dy < 0 && index > scrollTopThreshold)
                    gotoTopButton.setVisibility(View.VISIBLE);
                else {
                    Handler h = new Handler();
                    h.postDelayed(
                            new Runnable() {
                                public void run() {
                                    gotoTopButton.setVisibility(View.GONE);
                                }
                            }, 500);
                }
            }
        });
    }

    /**
     * Photo grid shared by the photos and videos tabs: three columns in landscape, five in
     * portrait.
     */
    void setupPhotoGrid() {
        int gridCellSize;
        int numColumns = 3;
        if (isLandscape) {
            // Three cells plus three margins span the width, so 1080 px with 12 px margins gives
            // (1080 - 36) / 3 = 348 px cells.
            gridCellSize = (screenWidth - (AppSettings.mediaGridMargin * 3)) / 3;
        } else {
            numColumns = 5;
            // Portrait takes the width left after the header and button-bar dimensions and one
            // margin unit, and divides it into five cells.
            gridCellSize = (screenWidth - (int) getResources().getDimension(R.dimen.header) - (int) getResources().getDimension(R.dimen.botonera) - AppSettings.marginUnit) / 5;
        }

        // An existing GridLayoutManager is kept, and only its span count is changed.
        GridLayoutManager lm = (GridLayoutManager) mediaGrid.getLayoutManager();
        if (lm == null)
            lm = new GridLayoutManager(this, numColumns);
        else
            lm.setSpanCount(numColumns);
        mediaGrid.setLayoutManager(lm);

        photoAdapter = new PhotoGridAdapter(this, gridCellSize);
        mediaGrid.setAdapter(photoAdapter);
        mediaGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!loadingMore) {
                    int index = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
                    int loadedRows = photoAdapter.getItemCount();

                    if (loadedRows > 30 && loadedRows - index < 30) {
                        loadingMore = true;
                        loadPhotos(true);
                    }
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        Handler h = new Handler();
                        h.postDelayed(
                                new Runnable() {
                                    public void run() {
                                        gotoTopButton.setVisibility(View.GONE);
                                    }
                                }, 500);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int index = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));

                if (dy < 0 && index > scrollTopThreshold)
                    gotoTopButton.setVisibility(View.VISIBLE);
                else {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            gotoTopButton.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * Adapter for the grid layout. Each cell shows a title, the first image, a body preview and
     * the date, plus an action panel opened by tapping. rowStarts holds one flag per item, marking
     * the items that share their date with another so they get a reorder button.
     */
    private class NoteGridAdapter extends RecyclerView.Adapter<GridCellViewHolder> {
        List<Boolean> rowStarts;
        List<ItemRecord> items = null;
        Context context;
        int cellWidth, innerSize;

        NoteGridAdapter(Context context, int cellWidth) {
            this.context = context;
            this.cellWidth = cellWidth;
            // innerSize is the cell minus the padding on both sides; images are loaded at this
            // size.
            innerSize = cellWidth - (AppSettings.noteGridPadding * 2);
        }

        /**
         * Extends the grid with another page. It reads the date of the last loaded item, so the
         * list must not be empty; the scroll listener appends only after more than 30 rows are
         * loaded.
         */
        void appendItems(List<ItemRecord> list) {
            int itemIndex = items.size();
            int lastDate = items.get(itemIndex - 1).getType();
            items.addAll(list);
            notifyItemRangeInserted(itemIndex, list.size());
            markSameDayRows(list, lastDate);
        }

        public boolean isEmpty() {
            return items == null || items.isEmpty();
        }

        void setItems(List<ItemRecord> values) {
            items = values;
            notifyDataSetChanged();

            // rowStarts is rebuilt from scratch with a start date of 0, so the first item begins a
            // new date run unless its day key is 0.
            rowStarts = new ArrayList<>(values.size());
            markSameDayRows(values, 0);
        }

        //flags the notes sharing their date with another one, so they can be reordered
        void markSameDayRows(List<ItemRecord> list, int lastDate) {
            // Walks the items in order and adds one flag per item. An item that starts a new date
            // adds false. The next item with the same date turns that false into true and adds
            // true, and later items of the run add true. Dates A, A, B, C, C give true, true,
            // false, true, true, so only items alone on their date stay false.
            int sameDayCount = 0;
            for (ItemRecord entry : list) {
                if (entry.getType() == lastDate) {
                    if (sameDayCount != 0) {
                        rowStarts.remove(rowStarts.size() - 1);
                        rowStarts.add(true);
                        sameDayCount = 0;
                    }
                    rowStarts.add(true);
                } else {
                    lastDate = entry.getType();
                    rowStarts.add(false);
                    sameDayCount = 1;
                }
            }
        }

        @Override
        public GridCellViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.cell_note_grid, viewGroup, false);
            return new GridCellViewHolder(view);
        }

        /**
         * Finds the loaded item whose getPosition matches the entry's and removes it; an entry
         * that is not loaded is ignored.
         */
        void removeItem(ItemRecord entry) {
            long entryId = entry.getPosition();
            boolean removed = false;
            ItemRecord itemToRemove = null;
            Iterator<ItemRecord> itr = items.iterator();
            while (itr.hasNext()) {
                itemToRemove = itr.next();
                if (itemToRemove.getPosition() == entryId) {
                    removed = true;
                    break;
                }
            }
            if (!removed)
                itemToRemove = null;
            if (removed) {
                items.remove(itemToRemove);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onBindViewHolder(final GridCellViewHolder holder, int i) {
            // Cells are cellWidth wide. A recycled view keeps its params with the height reset to
            // wrap content, while a view without params starts square.
            ViewGroup.LayoutParams layoutParams = holder.rootView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(cellWidth, cellWidth);
                holder.rootView.setLayoutParams(layoutParams);
            } else {
                layoutParams.width = cellWidth;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // The adapter position is stored on the holder and used to pick both the item and its
            // reorder flag.
            holder.gridPosition = holder.getAdapterPosition();
            final ItemRecord item = items.get(holder.gridPosition);

            //set colors
            GradientDrawable magicRootBg = (GradientDrawable) ((GradientDrawable) holder.rootView.getBackground().getCurrent()).mutate();
            // The background is mutated before its stroke is set, so the category colour changes
            // only this cell's drawable and not drawables sharing the same constant state.
            magicRootBg.setStroke(AppSettings.thinBorderWidth, ColorPalette.getColor200ForTheme(item.getCategoryId()));
            holder.rootView.setBackground(magicRootBg);

            String titleText = item.getKey();
            // Titles get markup and, during a search, the raw query highlighted; their text style
            // comes from the item's settings.
            if (item.hasIdentifier()) {
                holder.titleText.setVisibility(View.VISIBLE);
                if (searchQuery.isEmpty()) {
                    holder.titleText.setText(DateTextHelper.applyMarkup(titleText));
                } else {
                    SpannableString spannableTitle = DateTextHelper.applyMarkup(titleText);
                    DateTextHelper.highlightMatches(context, spannableTitle, searchQuery);
                    holder.titleText.setText(spannableTitle);
                }
                DateTextHelper.applyTextStyle(selfActivity, item.getSettings(), holder.titleText);
            } else {
                holder.titleText.setVisibility(View.GONE);
            }
            //add image
            if (item.hasSources()) {
                // The image stays invisible until ImageLoadTask fills it. The primary index picks
                // the loader: 0 loadImage, 10 loadUri, 1 loadPreview, 11 loadRemote, 3 loadCache,
                // and any other value a loadKind icon at half size.
                holder.gridImage.setVisibility(View.INVISIBLE);
                boolean hasMoreMedia = item.getSourceCount() > 1;
                ImageLoadTask loader = new ImageLoadTask();
                if (item.getPrimaryIndex() == 0) {
                    loader.loadImage(selfActivity, item.getFirstPath(), innerSize, false, true);
                } else if (item.getPrimaryIndex() == 10) {
                    loader.loadUri(selfActivity, item.getFirstPath(), innerSize, true);
                } else if (item.getPrimaryIndex() == 1) {
                    loader.loadPreview(selfActivity, item.getFirstPath(), innerSize);
                } else if (item.getPrimaryIndex() == 11) {
                    loader.loadRemote(selfActivity, item.getFirstPath(), innerSize, true);
                } else if (item.getPrimaryIndex() == 3) {
                    loader.loadCache(selfActivity, item.getFirstPath(), innerSize, true);
                } else {
                    loader.loadKind(selfActivity, item.getFirstPath(), innerSize / 2, item.getPrimaryIndex());
                }
                loader.disableClick();
                loader.execute(new ImageView[]{holder.gridImage});
                // The badge counts the media after the first one, so four sources show +3.
                if (hasMoreMedia) {
                    //indicate there are further media
                    String moreText = "+" + (item.getSourceCount() - 1);
                    holder.imgCountText.setText(moreText);
                    holder.imgCountText.setVisibility(View.VISIBLE);
                } else
                    holder.imgCountText.setVisibility(View.GONE);
            } else {
                holder.gridImage.setVisibility(View.GONE);
                holder.imgCountText.setVisibility(View.GONE);
            }
            holder.bodyText.setVisibility(View.VISIBLE);
            if (item.hasDescription()) {
                if (searchQuery.isEmpty()) {
                    holder.bodyText.setText(DateTextHelper.applyMarkup(item.getDescription()));
                } else {
                    SpannableString spannableText = DateTextHelper.applyMarkup(item.getDescription());
                    DateTextHelper.highlightMatches(context, spannableText, searchQuery);
                    holder.bodyText.setText(spannableText);
                }
                // The line limits are random, which gives cells varied heights: two or three lines
                // next to an image, and six to twelve without one, since Math.round(Math.random()
                // * 6.0) yields 0 to 6.
                if (item.hasSources())
                    holder.bodyText.setMaxLines((int) Math.round(Math.random()) + 2);
                else
                    holder.bodyText.setMaxLines((int) Math.round(Math.random() * 6.0) + 6);
                String textStyle = item.getFirstRawTitleValue();
                if (textStyle != null)
                    DateTextHelper.applyTextStyle(selfActivity, textStyle, holder.bodyText);
            } else {
                holder.bodyText.setVisibility(View.GONE);
            }
            if (item.isFlagged())
                holder.starIcon.setVisibility(View.VISIBLE);
            else
                holder.starIcon.setVisibility(View.GONE);
            if (item.isEnabled())
                holder.privateIcon.setVisibility(View.VISIBLE);
            else
                holder.privateIcon.setVisibility(View.GONE);
            // The date label compares the item's day key with the keys computed in onCreate and
            // onResume.
            String dateText;
            if (item.getType() == todayDay)
                dateText = getString(R.string.date_today);
            else if (item.getType() == yesterdayDay)
                dateText = getString(R.string.date_yesterdate);
            else
                dateText = DateTextHelper.formatShortDateKey(item.getType());
            holder.dateText.setText(dateText);

            // A recycled view may still have its action panel open, so every bind closes the panel
            // and deactivates the cell.
            holder.actionsView.setVisibility(View.GONE);
            holder.rootView.setActivated(false);
            //handlers
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSearchKeyboard();
                    // Tapping toggles the action panel. When the panel opens with the cell bottom
                    // near the screen bottom, a smoothScrollBy on aweList is posted 50 ms later.
                    // The scroll distance is the larger of the minimum dimension and how far the
                    // cell extends past the screen plus a margin.
                    if (view.isActivated()) {
                        holder.actionsView.setVisibility(View.GONE);
                        view.setActivated(false);
                    } else {
                        holder.actionsView.setVisibility(View.VISIBLE);
                        view.setActivated(true);
                        if (holder.rootView.getBottom() >= screenHeight - (int) resources.getDimension(R.dimen.awelist_actions_scroll)) {
                            final int maxScroll = Math.max(
                                    (int) resources.getDimension(R.dimen.awelist_actions_scroll_min),
                                    holder.rootView.getBottom() - screenHeight + (int) resources.getDimension(R.dimen.awelist_actions_scroll_margin));
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    aweList.smoothScrollBy(0, maxScroll);
                                }
                            }, 50);
                        }
                    }
                }
            });

            holder.seeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), ActivityRandomAwe.class);
                    intent.putExtra("aweId", item.getPosition());
                    // The query is passed as searchText while a search is active. Request 5
                    // reloads this tab when the activity returns RESULT_OK.
                    if (!searchQuery.isEmpty())
                        intent.putExtra("searchText", searchQuery);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intent, 5);
                }
            });
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSearchKeyboard();
                    // Remembers this cell so the reload after editing scrolls back to it.
                    pendingScrollPosition = holder.getAdapterPosition();
                    Intent intent = new Intent(selfActivity, ActivityAddAwe.class);
                    intent.putExtra("awe", item.getPosition());
                    startActivityForResult(intent, 5);
                }
            });
            // Only notes that share their date with another get the reorder button, which loads
            // that day's notes for the reorder dialog.
            if (rowStarts.get(holder.gridPosition)) {
                holder.reorderButton.setVisibility(View.VISIBLE);
                holder.reorderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSearchKeyboard();
                        new ReorderDialogLoadTask(selfActivity, item.getType()).execute();
                    }
                });
            } else
                holder.reorderButton.setVisibility(View.GONE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSearchKeyboard();
                    try {
                        ConfirmDialog dialog = new ConfirmDialog();
                        dialog.setResources(R.string.dialog_confirm_delete, R.string.dialog_delete_awe, R.string.delete);
                        // The record goes along with the dialog, so onDialogConfirmed can delete
                        // it without looking it up.
                        dialog.setSelection(item);
                        dialog.setRetainInstance(true);
                        dialog.show(selfActivity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {}
                }
            });
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }

    /**
     * Loads one page of notes off the main thread. The activity is held weakly, and both steps
     * skip their work once it is gone or finishing. Any offset above zero marks the result as an
     * append.
     */
    private static class AweListLoadTask extends AsyncTask<Void, Void, List<ItemRecord>> {
        private final WeakReference<ActivityAweList> activityRef;

        List<String> clauses;
        int limit;
        int offset;
        boolean appendMode;

        AweListLoadTask(ActivityAweList activity, List<String> clauses, int limit, int offset) {
            this.activityRef = new WeakReference<>(activity);
            this.clauses = clauses;
            this.limit = limit;
            this.offset = offset;
            this.appendMode = offset > 0;
        }

        @Override
        protected List<ItemRecord> doInBackground(Void... arg0) {
            List<ItemRecord> list = new ArrayList<>();
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                list = NotesDatabase.getInstance(activity).queryNotes(clauses, limit, offset);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<ItemRecord> results) {
            super.onPostExecute(results);
            ActivityAweList activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                activity.showAweResults(results, appendMode);
            }
        }
    }

    /**
     * Collects every note with the given day key in the background, then shows the reorder dialog
     * if the activity is still alive.
     */
    private static class ReorderDialogLoadTask extends AsyncTask<Void, Void, List<ItemRecord>> {
        private final WeakReference<ActivityAweList> activityRef;
        int dateKey;

        ReorderDialogLoadTask(ActivityAweList activity, int dateKey) {
            this.activityRef = new WeakReference<>(activity);
            this.dateKey = dateKey;
        }

        @Override
        protected List<ItemRecord> doInBackground(Void... arg0) {
            List<ItemRecord> list = new ArrayList<>();
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                List<String> clauses = new ArrayList<>(1);
                clauses.add("date = " + dateKey);

                list = NotesDatabase.getInstance(activity).queryNotes(clauses, 0, 0);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<ItemRecord> results) {
            super.onPostExecute(results);
            ActivityAweList activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                try {
                    ReorderDialog dialog = new ReorderDialog();
                    dialog.setItems(results, dateKey);
                    dialog.setRetainInstance(false);
                    dialog.show(activity.getSupportFragmentManager(), "reorderDialog");
                } catch (IllegalStateException ignored) {}
            }
        }
    }

    /**
     * Adapter for the photo grid. Each item is one media file shown as a square thumbnail, and its
     * caption and note id are handed to the loader.
     */
    private class PhotoGridAdapter extends RecyclerView.Adapter<ImageCellViewHolder> {
        List<FileItem> items = null;
        ThemedActivity context;
        int cellSize, imageSize;

        PhotoGridAdapter(ThemedActivity context, int cellSize) {
            this.context = context;
            this.cellSize = cellSize;
            // Thumbnails are the cell size minus one border width.
            imageSize = cellSize - AppSettings.borderWidth;
        }

        /**
         * Notifies only the inserted range, so thumbnails that are already bound are not reloaded.
         */
        void appendItems(List<FileItem> list) {
            int itemIndex = items.size();
            items.addAll(list);
            notifyItemRangeInserted(itemIndex, list.size());
        }

        public boolean isEmpty() {
            return items == null || items.isEmpty();
        }

        void setItems(List<FileItem> values) {
            items = values;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ImageCellViewHolder holder, int i) {
            int position = holder.getAdapterPosition();
            FileItem item = items.get(position);

            holder.cellImage.setVisibility(View.INVISIBLE);

            ImageLoadTask loader = new ImageLoadTask();
            int mediaType = item.getFileType();
            // The file type picks the loader as in the note grid: 10 loadUri, 11 loadRemote, 1
            // loadPreview, 0 loadImage, 3 loadCache, and other values loadKind at full size.
            if (mediaType == 10) {
                loader.loadUri(context, item.getPath(), imageSize, true);
            } else if (mediaType == 11) {
                loader.loadRemote(context, item.getPath(), imageSize, true);
            } else if (mediaType == 1) {
                loader.loadPreview(context, item.getPath(), imageSize);
            } else if (mediaType == 0) {
                loader.loadImage(context, item.getPath(), imageSize, false, true);
            } else if (mediaType == 3) {
                loader.loadCache(context, item.getPath(), imageSize, true);
            } else {
                loader.loadKind(context, item.getPath(), imageSize, mediaType);
            }
            // The caption and note id are handed to ImageLoadTask along with the image.
            loader.setCaption(item.getName());
            loader.setAweId(item.getId());
            loader.execute(new ImageView[]{holder.cellImage});
        }

        @Override
        public ImageCellViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.cell_media_photo, viewGroup, false);
            ImageCellViewHolder holder = new ImageCellViewHolder(view);
            //container
            ViewGroup.LayoutParams layoutParams = holder.rootView.getLayoutParams();
            // The container is cellSize wide and one thin border less in height, and the image
            // inside it is a square of imageSize.
            layoutParams.height = (layoutParams.width = cellSize) - AppSettings.thinBorderWidth;
            holder.rootView.setLayoutParams(layoutParams);
            //image
            layoutParams = holder.cellImage.getLayoutParams();
            layoutParams.height = layoutParams.width = imageSize;
            holder.cellImage.setLayoutParams(layoutParams);

            return holder;
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }

    /**
     * Adapter for the card list. With a custom date range (timespan 101) it wraps the notes in two
     * extra cells: load more up at position 0 and load more down after the last note, so note i
     * sits at adapter position i + 1. rowStarts flags notes that share a date, as in the grid.
     */
    class AweListAdapter extends RecyclerView.Adapter<AweCellViewHolder> {
        List<Boolean> rowStarts;
        List<ItemRecord> items = null;
        Context context;
        boolean showLoadMore;

        AweListAdapter(Context context) {
            this.context = context;
            // showLoadMore is read here and again on every setItems, so the extra cells follow the
            // timespan that applied at the last full load.
            showLoadMore = AppSettings.timespan == 101;
        }

        void appendItems(List<ItemRecord> comments) {
            // Needs at least one loaded note, because the last note's date seeds the flags of the
            // new page. The whole list is redrawn rather than only the new range.
            int lastDate = items.get(items.size() - 1).getType();
            items.addAll(comments);
            notifyDataSetChanged();
            markSameDayRows(comments, lastDate);
        }

        public boolean isEmpty() {
            return items == null || items.isEmpty();
        }

        /**
         * Does not notify the RecyclerView; showAweResults calls notifyDataSetChanged right after.
         */
        void setItems(List<ItemRecord> values) {
            items = values;
            showLoadMore = AppSettings.timespan == 101;
            rowStarts = new ArrayList<>(values.size());
            markSameDayRows(values, 0);
        }

        //flags the notes sharing their date with another one, so they can be reordered
        void markSameDayRows(List<ItemRecord> comments, int lastDate) {
            int sameDayCount = 0;
            for (ItemRecord entry : comments) {
                if (entry.getType() == lastDate) {
                    if (sameDayCount != 0) {
                        rowStarts.remove(rowStarts.size() - 1);
                        rowStarts.add(true);
                        sameDayCount = 0;
                    }
                    rowStarts.add(true);
                } else {
                    lastDate = entry.getType();
                    rowStarts.add(false);
                    sameDayCount = 1;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The layout id doubles as the view type, so onCreateViewHolder can inflate it
            // directly. With 10 notes and showLoadMore, position 0 is the up cell, 11 is the down
            // cell, and 1 to 10 are notes.
            return showLoadMore ? (position == 0 ? R.layout.cell_load_more_up :
                    (position == (items.size() + 1) ? R.layout.cell_load_more_down : R.layout.cell_awe)) :
                    R.layout.cell_awe;
        }

        @Override
        public AweCellViewHolder onCreateViewHolder(ViewGroup viewGroup, int resource) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(resource, viewGroup, false);
            return new AweCellViewHolder(view);
        }

        //lazy load of all secondary sections
        void expandCell(final ItemRecord item, final AweCellViewHolder holder) {
            // Expands once per binding. The short preview and the more link are hidden, and either
            // the full text is shown (single section, no multi-category tag) or the section views
            // are. Sections are inflated only while their container is still empty.
            if (!holder.expanded) {
                holder.expanded = true;
                holder.notesShort.setVisibility(View.GONE);
                holder.notesMore.setVisibility(View.GONE);

                holder.closeButton.setVisibility(View.VISIBLE);
                if (item.getMaxIndex() == 1 && !item.hasMultiCategoryTag()) {
                    holder.notesFull.setVisibility(View.VISIBLE);  //single section
                } else {
                    holder.shortMediaContainer.setVisibility(View.GONE);
                    holder.sectionsContainer.setVisibility(View.VISIBLE);
                    if (holder.sectionsContainer.getChildCount() == 0)
                        bindSections(item, holder);
                }
            }
        }

        void removeItem(ItemRecord item) {
            // Removes the record by equals and redraws; nothing happens if it is not loaded.
            if (items.remove(item))
                notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final AweCellViewHolder holder, int i) {
            // The two load-more cells get only a click handler. Up moves dateRangeEnd forward a
            // day when sortingDir is 110, and dateRangeStart back a day otherwise, and records the
            // item count first. Down moves the other end and remembers the position above itself.
            // For example, with sortingDir 110 a tap on up moves the end from the 14th to the
            // 15th.
            if (showLoadMore && (i == 0 || i == items.size() + 1)) {
                View cellView = holder.rootView;
                final boolean up = i == 0;
                cellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (up) {
                            outerActivity().countBeforeLoadUp = getItemCount();
                            if (AppSettings.sortingDir == 110) {
                                dateRangeEnd = DateTextHelper.addDaysToMillis(dateRangeEnd, 1);
                            } else {
                                dateRangeStart = DateTextHelper.addDaysToMillis(dateRangeStart, -1);
                            }
                        } else {
                            // Position of the last note, i.e. the cell just above the down cell.
                            pendingScrollPosition = holder.getAdapterPosition() - 1;
                            if (AppSettings.sortingDir == 110) {
                                dateRangeStart = DateTextHelper.addDaysToMillis(dateRangeStart, -1);
                            } else {
                                dateRangeEnd = DateTextHelper.addDaysToMillis(dateRangeEnd, 1);
                            }
                        }
                        // refreshDateFilter persists the widened range, and the reload is a full
                        // one, not an append.
                        refreshDateFilter();
                        reloadCurrentTab(false);
                    }
                });
            } else {
                int position = holder.getAdapterPosition();
                // Skips the up cell, so adapter position 1 reads items[0].
                if (showLoadMore) {
                    position--;
                }
                final ItemRecord item = items.get(position);
                bindCell(holder, item);
                holder.cellAwe.setOnClickListener(new ToggleClickListener(this, holder));
                //action buttons
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSearchKeyboard();
                        hideShareSave();
                        pendingScrollPosition = holder.getAdapterPosition();
                        Intent intent = new Intent(selfActivity, ActivityAddAwe.class);
                        intent.putExtra("awe", item.getPosition());
                        startActivityForResult(intent, 5);
                    }
                });
                // rowStarts is indexed by item index, not by adapter position.
                if (rowStarts.get(position)) {
                    holder.reorderButton.setVisibility(View.VISIBLE);
                    holder.reorderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideSearchKeyboard();
                            hideShareSave();
                            new ReorderDialogLoadTask(selfActivity, item.getType()).execute();
                        }
                    });
                } else
                    holder.reorderButton.setVisibility(View.GONE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSearchKeyboard();
                        hideShareSave();
                        try {
                            ConfirmDialog dialog = new ConfirmDialog();
                            dialog.setResources(R.string.dialog_confirm_delete, R.string.dialog_delete_awe, R.string.delete);
                            dialog.setSelection(item);
                            dialog.setRetainInstance(true);
                            dialog.show(selfActivity.getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                });
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSearchKeyboard();
                        // Hands this cell, its record and its tag summary to the inherited share
                        // fields before the share panel is toggled.
                        layoutBinding = holder;
                        document = item;
                        footerText = holder.summaryText;
                        toggleShareSave();
                    }
                });
                holder.closeButton.setOnClickListener(new CollapseClickListener(this, holder, item));
            }
        }

        /**
         * Fills a card from its record and resets everything a recycled holder may still show:
         * mosaic, expansion state, sections, full text and tags. Media comes before text because
         * the more link copies the media badge's visibility, and the truncation runnable needs
         * insertExpand from the media step.
         */
        void bindCell(final AweCellViewHolder holder, final ItemRecord item) {
            // The background is mutated so each card's stroke takes its own category colour.
            GradientDrawable magicRootBg = (GradientDrawable) ((GradientDrawable) holder.cellAwe.getBackground().getCurrent()).mutate();
            magicRootBg.setColor(ContextCompat.getColor(context, R.color.colorBlanco));
            magicRootBg.setStroke(AppSettings.borderWidth, item.getCategoryMinimum());
            holder.cellAwe.setBackground(magicRootBg);
            if (item.isFlagged())
                holder.superIcon.setVisibility(View.VISIBLE);
            else
                holder.superIcon.setVisibility(View.GONE);
            if (item.isEnabled()) {
                holder.privateIcon.setActivated(true);
                holder.privateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.privateIcon.setVisibility(View.GONE);
            }
            if (item.hasIdentifier()) {
                // Highlighting uses the accent-insensitive pattern when searchIgnoreTildes is on,
                // and the raw query otherwise.
                if (highlightSearchEnabled && !searchQuery.isEmpty()) {
                    String text = searchQuery;
                    if (AppSettings.searchIgnoreTildes) {
                        text = normalizedSearchQuery;
                    }
                    SpannableString titleText = DateTextHelper.applyMarkup(item.getKey());
                    DateTextHelper.highlightMatches(selfActivity, titleText, text);
                    holder.titleText.setText(titleText);
                } else {
                    holder.titleText.setText(DateTextHelper.applyMarkup(item.getKey()));
                }
                DateTextHelper.applyTextStyle(selfActivity, item.getSettings(), holder.titleText);
                holder.titleText.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setVisibility(View.GONE);
            }
            //handle dates
            String dateText = item.getTypeLabel();
            // The similar-date timespan adds the elapsed time in brackets after the date label.
            if (AppSettings.timespan == 106) //similar date shows the elapsed time too
                dateText = dateText + " (" + ActivityRandomAwe.formatTimespanAgo(selfActivity, item.getType()) + ")";
            holder.dateText.setText(dateText);
            //clean views if recycled
            holder.mosaicContainer.removeAllViews();
            // These flags are reset for recycled holders; expandCell depends on expanded being
            // false to open the card again.
            holder.hasMosaic = false;
            holder.expanded = false;
            holder.cellInList.setVisibility(View.GONE);
            boolean insertExpand;

            if (item.hasSources()) {
                holder.shortMediaContainer.setVisibility(View.VISIBLE);
                holder.mediaTitle.setVisibility(View.GONE);
                // When the first row has several media, the mosaic loader is used unless the
                // note's style equals the off label. Otherwise a single-media loader fills the
                // plain container.
                if (item.getRowSize() > 1 && !item.getPrimaryLabel().equals(AppSettings.mosaicStyleOffLabel)) {    //mosaic
                    holder.mediaContainer.setVisibility(View.GONE);
                    holder.mosaicContainer.setVisibility(View.VISIBLE);
                    holder.mosaicContainer.removeAllViews();
                    holder.contentView = holder.mosaicContainer;
                    holder.parentGroup = (ViewGroup) holder.shortMediaContainer;
                    holder.hasMosaic = true;
                    // With shadows, the mosaic is two margin units wider and the single image
                    // five.
                    int spareSize2 = AppSettings.mediaShadows ? spareSize + AppSettings.marginUnit * 2 : spareSize;
                    NoteMediaLoader.MediaRowLoader ml = new NoteMediaLoader.MediaRowLoader(selfActivity, holder.mosaicContainer,
                            item.getUrlList(), item.getIds(),
                            item.getSourceList(), item.getPrimaryLabel(), spareSize2);
                    if (AppSettings.tryAntialiasing)
                        ml.setSelection(holder.getAdapterPosition());
                    ml.execute();
                } else {    //single media
                    holder.mosaicContainer.setVisibility(View.GONE);
                    holder.mediaContainer.setVisibility(View.VISIBLE);
                    holder.contentView = holder.mediaContainer;
                    holder.shortImgCount.setVisibility(View.INVISIBLE);
                    int contentWidthLarge2 = AppSettings.mediaShadows ? contentWidthLarge + AppSettings.marginUnit * 5 : contentWidthLarge;
                    NoteMediaLoader ml = new NoteMediaLoader(selfActivity, (ConstraintLayout) holder.shortImgCount.getParent(),
                            item.getFirstPath(), item.getPrimaryIndex(), item.getDisplayName(), contentWidthLarge2, hasPermission);
                    ml.execute();
                }
                // The +N badge is considered when a multi-category tag is present, or when the
                // note has several sections and more sources than its first row shows. For
                // example, five sources with a first row of three give +2. With a multi-category
                // tag, every source except the first is counted.
                if (item.hasMultiCategoryTag() || (item.getMaxIndex() > 1 && item.getRowSize() < item.getSourceCount())) {
                    int remainingMedia = item.getSourceCount() - item.getRowSize();
                    if (item.hasMultiCategoryTag())
                        remainingMedia = item.getSourceCount() - 1;
                    else if (remainingMedia == 0)
                        remainingMedia = item.getSourceCount() - item.getFirstSourceSize() - 1;
                    // insertExpand records whether the badge is shown, and is passed on to
                    // TruncateTextRunnable.
                    if (remainingMedia > 0) {
                        String moreText = "+" + remainingMedia;
                        holder.shortImgCount.setText(moreText);
                        holder.shortImgCount.setVisibility(View.VISIBLE);
                        insertExpand = true;
                    } else
                        insertExpand = false;
                    ActivateClickListener listener = new ActivateClickListener(this, item, holder);
                    holder.shortImgCount.setOnClickListener(listener);
                    // For a multi-category tag on a note whose isMediaType is false, the first
                    // file's name is shown as a title. It is the content display name when the
                    // primary index passes isAtLeastTen and the path is a content URI, and
                    // fileNameFromPath otherwise.
                    if (item.hasMultiCategoryTag() && !item.isMediaType()) {
                        holder.mediaTitle.setVisibility(View.VISIBLE);
                        String firstFile = item.getFirstPath();
                        String titleText;
                        if (AppSettings.isAtLeastTen(item.getPrimaryIndex()) && DateTextHelper.isContentUri(firstFile))
                            titleText = DateTextHelper.getDisplayName(selfActivity, Uri.parse(firstFile));
                        else
                            titleText = DateTextHelper.fileNameFromPath(firstFile);
                        holder.mediaTitle.setText(titleText);
                        holder.notesMore.setOnClickListener(listener);
                        holder.notesMore.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.shortImgCount.setVisibility(View.GONE);
                    insertExpand = false;
                }
            } else {
                holder.mediaContainer.setVisibility(View.GONE);
                holder.mosaicContainer.setVisibility(View.GONE);
                holder.shortImgCount.setVisibility(View.GONE);
                holder.mediaTitle.setVisibility(View.GONE);
                holder.contentView = holder.mediaContainer;
                insertExpand = false;
            }
            //default layers
            holder.sectionsContainer.removeAllViews();
            // Sections and the full text start hidden on each bind; expandCell reveals them.
            holder.sectionsContainer.setVisibility(View.GONE);
            holder.notesFull.setVisibility(View.GONE);
            holder.closeButton.setVisibility(View.GONE);
            // The more link copies the media badge's visibility, so the two appear and hide
            // together.
            holder.notesMore.setVisibility(holder.shortImgCount.getVisibility());
            // Notes with text show a highlighted preview from getTitle. The truncation runnable is
            // posted to the view, so it runs after this bind has finished.
            if (item.hasDescription()) {
                String footerPreview = item.getTitle();
                holder.notesShort.setOnClickListener(null);
                SpannableString text;
                if (highlightSearchEnabled && !searchQuery.isEmpty()) {
                    String charText = searchQuery;
                    if (AppSettings.searchIgnoreTildes) {
                        charText = normalizedSearchQuery;
                    }
                    text = DateTextHelper.applyMarkup(footerPreview);
                    DateTextHelper.highlightMatches(selfActivity, text, charText);
                    holder.notesShort.setText(text);
                } else {
                    text = DateTextHelper.applyMarkup(footerPreview);
                    holder.notesShort.setText(text);
                }
                String textStyle = item.getFirstRawTitleValue();
                if (textStyle != null)
                    DateTextHelper.applyTextStyle(selfActivity, textStyle, holder.notesShort);
                holder.notesShort.setVisibility(View.VISIBLE);
                //check if multiline, to truncate the text
                TruncateTextRunnable r = new TruncateTextRunnable(this, holder, footerPreview, text, textStyle, insertExpand, item);
                holder.notesShort.post(r);

                // For single-section notes, the full text is prepared now but kept hidden until
                // the card is expanded.
                if (item.getMaxIndex() == 1) {
                    if (!searchQuery.isEmpty() && highlightSearchEnabled) {
                        String charText = searchQuery;
                        if (AppSettings.searchIgnoreTildes) {
                            charText = normalizedSearchQuery;
                        }
                        SpannableString fullText = DateTextHelper.applyMarkup(item.getDescription());
                        DateTextHelper.highlightMatches(selfActivity, fullText, charText);
                        holder.notesFull.setText(fullText);
                    } else
                        holder.notesFull.setText(DateTextHelper.applyMarkup(item.getDescription()));
                    if (textStyle != null)
                        DateTextHelper.applyTextStyle(selfActivity, textStyle, holder.notesFull);
                    holder.notesFull.setVisibility(View.GONE);
                    holder.notesFull.setOnClickListener(new ExpandClickListener(this, holder));
                }
            } else {
                holder.notesShort.setVisibility(View.GONE);
                holder.notesFull.setText("");
                holder.notesFull.setVisibility(View.GONE);
                // A note without text but with several sections or a multi-category tag still gets
                // the more link, so it can be opened.
                if (item.getMaxIndex() > 1 || item.hasMultiCategoryTag()) {//multisection
                    holder.notesMore.setVisibility(View.VISIBLE);
                    holder.notesMore.setOnClickListener(new SwitchClickListener(this, item, holder));
                }
            }
            //handle tag list
            StringBuilder summaryString = new StringBuilder();
            // Categories come first among the names. The first categories.size() names become
            // category buttons built by id, and the rest become keyword buttons with their tag
            // cleared. Each name adds " #name" to the summary, so Family and beach give #Family
            // #beach after trimming.
            List<String> tags = item.getNames();
            List<Integer> categories = item.getCategoryIds();
            // Keyword buttons use getColor50ForTheme of the note's category colour, or getColor100
            // in dark theme.
            int tagColorIndex = ColorPalette.getColor50ForTheme(item.getCategory().getColorIndex());
            if (AppSettings.darkThemeActive)
                tagColorIndex = ColorPalette.getColor100(item.getCategory().getColorIndex(), true);
            holder.tagContainer.removeAllViews();

            CategoryLayoutBuilder categoryBuilder = new CategoryLayoutBuilder(selfActivity);
            categoryBuilder.setSelectedCategories(categorySelector.getSelectedCategories(false));

            FrameLayout tagLayout;
            for (int i = 0; i < tags.size(); i++) {
                String t = tags.get(i);
                if (i < categories.size())
                    tagLayout = categoryBuilder.createSmallCategoryButtonById(categories.get(i));
                else {
                    tagLayout = categorySelector.createTagButton(new PaletteItem(t, -1), tagColorIndex);
                    tagLayout.setTag(null);
                }
                summaryString.append(" #").append(t);
                holder.tagContainer.addView(tagLayout);
                //add filter action
                tagLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSearchKeyboard();
                        String selectedItem;
                        // Keyword buttons had their tag cleared above, so a non-null tag is read
                        // as an Integer category id, and the message takes the button text. For a
                        // keyword, the button text minus its first character is both the match
                        // value and the message, and it is also added to the selected keywords in
                        // AppSettings.
                        if (v.getTag() != null) {  //category
                            filterCategory = "cats";
                            selectedItem = String.valueOf(v.getTag());
                            categorySelector.setSelectedCategory(CategoryRegistry.getCategoryById((Integer) v.getTag()));
                            TextView t = (TextView) ((FrameLayout) v).getChildAt(0);
                            messageCategory = t.getText().toString();
                        } else {                //keyword
                            filterCategory = "keywords";
                            TextView t = (TextView) ((FrameLayout) v).getChildAt(0);
                            selectedItem = t.getText().toString().substring(1);
                            categorySelector.setSelectedCategory(null);
                            messageCategory = selectedItem;
                            AppSettings.addSelectedCategory(selectedItem);
                        }
                        // Either column is matched between pipes, e.g. cats LIKE "%|7|%" or
                        // keywords LIKE "%|beach|%", and the new filter replaces any previous one.
                        filterCategory += " LIKE \"%|" + quoteLiteralText(selectedItem) + "|%\"";
                        AppSettings.resetMediaFilters();
                        tagFilterText = "";
                        updateFilterIcon(true);
                        resetScrollOnLoad = true;
                        reloadCurrentTab(false);
                    }
                });
            }
            holder.catTagsContainer.setVisibility(View.GONE);
            // The trimmed tag summary is kept on the holder, and in footerText, for the share
            // panel.
            footerText = summaryString.toString().trim();
            holder.summaryText = footerText;
        }

        /**
         * Inflates one section view per index below getMaxIndex and tags each with its index. Each
         * is filled from the record's parallel sparse arrays of captions, media paths, types, ids,
         * mosaic styles and text styles.
         */
        void bindSections(final ItemRecord item, final AweCellViewHolder holder) {
            int numSections = item.getMaxIndex();
            SparseArray<String> captions = item.getRawTitles();
            SparseArray<List<String>> mediaPaths = item.getSourceUrls();
            SparseArray<List<Integer>> mediaTypes = item.getSourceIds();
            SparseArray<List<String>> mediaIds = item.getPlaceholderLists();
            SparseArray<String> mosaicStyles = item.getLabels();
            SparseArray<String> textStyles = item.getExtras();

            for (int i = 0; i < numSections; i++) {
                ConstraintLayout v = (ConstraintLayout) View.inflate(selfActivity, R.layout.note_section_show, null);
                v.setTag(i);
                bindSectionLayout(holder, v, captions.get(i), mediaPaths.get(i), mediaTypes.get(i), mediaIds.get(i), mosaicStyles.get(i), textStyles.get(i));
                holder.sectionsContainer.addView(v);
            }
        }

        void bindSectionLayout(final AweCellViewHolder holder, ConstraintLayout v,
                               String text, List<String> paths,
                               List<Integer> types, List<String> ids, String mosaicStyle, String textStyle) {
            TextView t = (TextView) v.findViewById(R.id.note_text);
            // Empty or missing text hides the text view; otherwise the text gets markup, an
            // optional highlight and the section's text style.
            if (text != null && !text.isEmpty()) {
                if (!searchQuery.isEmpty() && highlightSearchEnabled) {
                    String searchText = searchQuery;
                    if (AppSettings.searchIgnoreTildes) {
                        searchText = normalizedSearchQuery;
                    }
                    SpannableString highlightedText = DateTextHelper.applyMarkup(text);
                    DateTextHelper.highlightMatches(selfActivity, highlightedText, searchText);
                    t.setText(highlightedText);
                } else
                    t.setText(DateTextHelper.applyMarkup(text));
                if (textStyle != null)
                    DateTextHelper.applyTextStyle(selfActivity, textStyle, t);
            } else
                t.setVisibility(View.GONE);
            //include the attached media
            holder.parentGroup = null;
            int numMedia = paths != null ? paths.size() : 0;
            if (numMedia > 0) {
                // A single image loads at the large content width, five margin units wider with
                // shadows.
                int size = contentWidthLarge;
                if (AppSettings.mediaShadows)
                    size += AppSettings.marginUnit * 5;

                if (numMedia == 1) {
                    boolean shadow = AppSettings.mediaShadows;
                    v.findViewById(R.id.media_margin).setVisibility(View.VISIBLE);
                    ImageLoadTask loader = new ImageLoadTask();
                    if (types.get(0) == 0) {
                        loader.loadImage(selfActivity, paths.get(0), size, false, shadow);
                    } else if (types.get(0) == 10) {
                        loader.loadUri(selfActivity, paths.get(0), size, shadow);
                    } else if (types.get(0) == 1) {    //video
                        // Videos load their preview with size -1 and show the play icon; remote
                        // media (11) show the icon as well.
                        loader.loadPreview(selfActivity, paths.get(0), -1);
                        v.findViewById(R.id.note_pic_videoplay).setVisibility(View.VISIBLE);
                    } else if (types.get(0) == 11) {
                        loader.loadRemote(selfActivity, paths.get(0), size, shadow);
                        v.findViewById(R.id.note_pic_videoplay).setVisibility(View.VISIBLE);
                    } else if (types.get(0) == 3) {
                        loader.loadCache(selfActivity, paths.get(0), size, shadow);
                    } else {    //file title
                        // Other types show a 36 dp kind icon plus the file name, taken from
                        // getDisplayName for content URIs and from fileNameFromPath otherwise.
                        loader.loadKind(selfActivity, paths.get(0), (int) getResources().getDimension(R.dimen.dp36), types.get(0));
                        TextView mediaName = (TextView) v.findViewById(R.id.note_media_title);
                        String filePath = paths.get(0);
                        String titleText;
                        if (DateTextHelper.isContentUri(filePath))
                            titleText = DateTextHelper.getDisplayName(selfActivity, Uri.parse(filePath));
                        else
                            titleText = DateTextHelper.fileNameFromPath(filePath);
                        mediaName.setText(titleText);
                        mediaName.setVisibility(View.VISIBLE);
                    }
                    loader.execute(new ImageView[]{(ImageView) v.findViewById(R.id.note_pic)});
                } else {    //multiple media, check mosaic style
                    // Several media hide the single-image views and use either the plain row or
                    // the mosaic, depending on the section's style.
                    v.findViewById(R.id.single_media_container).setVisibility(View.GONE);
                    v.findViewById(R.id.media_margin).setVisibility(View.GONE);
                    if (mosaicStyle.equals(AppSettings.mosaicStyleOffLabel)) {
                        v.findViewById(R.id.mosaic_container).setVisibility(View.GONE);
                        ConstraintLayout c;
                        LinearLayout parent = (LinearLayout) v.findViewById(R.id.multiple_media_container);
                        if (holder.parentGroup == null)
                            holder.parentGroup = (ViewGroup) v.findViewById(R.id.attached_share_container);
                        // The plain row shows at most six media and stops early if paths and types
                        // differ in length; ids must have at least as many entries as are shown.
                        for (int i = 0; i < paths.size() && i < types.size() && i < 6; i++) {
                            c = (ConstraintLayout) View.inflate(selfActivity, R.layout.multiple_photo_show, null);
                            NoteMediaLoader ml = new NoteMediaLoader(selfActivity, c, paths.get(i), types.get(i), ids.get(i), size, hasPermission);
                            ml.execute();
                            parent.addView(c);
                        }
                    } else {
                        v.findViewById(R.id.multiple_media_container).setVisibility(View.GONE);
                        FrameLayout container = (FrameLayout) v.findViewById(R.id.mosaic_container);
                        if (holder.parentGroup == null)
                            holder.parentGroup = (ViewGroup) v.findViewById(R.id.attached_share_container);
                        // The mosaic width is spareSize, two margin units wider with shadows, as
                        // in the card's first row.
                        int spareSize2 = spareSize;
                        if (AppSettings.mediaShadows)
                            spareSize2 += AppSettings.marginUnit * 2;
                        NoteMediaLoader.MediaRowLoader ml = new NoteMediaLoader.MediaRowLoader(selfActivity, container, paths, types, ids, mosaicStyle, spareSize2);
                        ml.execute();
                    }
                }
            } else {    //no media
                v.findViewById(R.id.single_media_container).setVisibility(View.GONE);
                v.findViewById(R.id.attached_share_container).setVisibility(View.GONE);
                v.findViewById(R.id.media_margin).setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            int numItems = 0;
            if (items != null) {
                numItems = items.size();
                // Load-more cells are counted only when items exist, so an adapter that has not
                // loaded yet reports 0.
                if (showLoadMore)
                    numItems += 2;   //load more cells at top and bottom
            }
            return numItems;
        }

        /**
         * Gives the load-more click handler access to the activity's fields from inside the
         * adapter.
         */
        final ActivityAweList outerActivity() {
            return ActivityAweList.this;
        }
    }

    /**
     * Writes the order chosen in the reorder dialog through updatePositions in the background,
     * then reloads the current tab if the activity is still alive.
     */
    private static class AweUpdateTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityAweList> activityRef;
        List<ItemRecord> noteList;

        AweUpdateTask(ActivityAweList activity, List<ItemRecord> noteList) {
            this.activityRef = new WeakReference<>(activity);
            this.noteList = noteList;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                NotesDatabase.getInstance(activity).updatePositions(noteList);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);
            ActivityAweList activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                activity.reloadCurrentTab(false);
            }
        }
    }

    /**
     * Adapter for the audio and files tabs, with one row per file showing its icon and name. A tap
     * opens the file, and a long press opens its note.
     */
    protected class MediaFileAdapter extends RecyclerView.Adapter<FileViewHolder> {
        List<FileItem> items = null;
        Context context;

        MediaFileAdapter(Context context) {
            this.context = context;
        }

        void appendItems(List<FileItem> list) {
            int itemIndex = items.size();
            items.addAll(list);
            notifyItemRangeInserted(itemIndex, list.size());
        }

        public boolean isEmpty() {
            return items == null || items.isEmpty();
        }

        void setItems(List<FileItem> values) {
            items = values;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int i) {
            int position = holder.getAdapterPosition();
            final FileItem item = items.get(position);

            holder.fileIcon.setImageResource(item.getIcon());
            // Generic icons take the accent colour; other icons keep their own colours through a
            // null filter.
            if (item.isGenericIcon())
                holder.fileIcon.setColorFilter(AppSettings.accentColor);
            else
                holder.fileIcon.setColorFilter(null);       //default color

            holder.fileName.setText(item.getName());
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isSearchTab is true for audio when mmediaEntitled is set and for text files
                    // when mediaFilesEntitled is set. openMedia also learns whether the storage
                    // permission is missing.
                    boolean isSearchTab =
                            (item.isAudioType() && AppSettings.mmediaEntitled) ||
                            (item.isTextType() && AppSettings.mediaFilesEntitled);
                    NoteMediaLoader.openMedia(selfActivity, item.getPath(), item.getFileType(), item.getName(), item.isCloud(), item.isArchiveType(), isSearchTab, !hasPermission);
                }
            });
            // Request 5 reloads this tab when the note view returns RESULT_OK.
            holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(context, ActivityRandomAwe.class);
                    intent.putExtra("aweId", item.getId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    selfActivity.startActivityForResult(intent, 5);
                    return true;
                }
            });
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.cell_media_file, viewGroup, false);
            return new FileViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }

    /**
     * Background query for the audio or files tab. audioFilter and fileFilter tell
     * queryMediaForBrowsing which kind to return, and appendMode is passed through to
     * showMediaResults.
     */
    protected static class MediaListLoadTask extends AsyncTask<Void, Void, List<FileItem>> {
        private final WeakReference<ActivityAweList> activityRef;

        List<String> clauses;
        int limit;
        int offset;
        boolean appendMode, audioFilter, fileFilter;

        MediaListLoadTask(ActivityAweList activity, List<String> clauses, int limit, int offset, boolean appendMode, boolean audioFilter, boolean fileFilter) {
            this.activityRef = new WeakReference<>(activity);
            this.clauses = clauses;
            this.limit = limit;
            this.offset = offset;
            this.appendMode = appendMode;
            this.audioFilter = audioFilter;
            this.fileFilter = fileFilter;
        }

        @Override
        protected List<FileItem> doInBackground(Void... arg0) {
            List<FileItem> list = new ArrayList<>();
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                list = NotesDatabase.getInstance(activity).queryMediaForBrowsing(clauses, limit, offset, audioFilter, fileFilter);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<FileItem> results) {
            super.onPostExecute(results);
            ActivityAweList activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                activity.showMediaResults(results, appendMode);
            }
        }
    }

    /**
     * Same pattern for the photos and videos tabs, through queryMediaForFolder.
     */
    protected static class PhotoListLoadTask extends AsyncTask<Void, Void, List<FileItem>> {
        private final WeakReference<ActivityAweList> activityRef;

        List<String> clauses;
        int limit;
        int offset;
        boolean appendMode, photoFilter, videoFilter;

        PhotoListLoadTask(ActivityAweList activity, List<String> clauses, int limit, int offset, boolean appendMode, boolean photoFilter, boolean videoFilter) {
            this.activityRef = new WeakReference<>(activity);
            this.clauses = clauses;
            this.limit = limit;
            this.offset = offset;
            this.appendMode = appendMode;
            this.photoFilter = photoFilter;
            this.videoFilter = videoFilter;
        }

        @Override
        protected List<FileItem> doInBackground(Void... arg0) {
            List<FileItem> list = new ArrayList<>();
            Activity activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                list = NotesDatabase.getInstance(activity).queryMediaForFolder(clauses, limit, offset, photoFilter, videoFilter);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<FileItem> results) {
            super.onPostExecute(results);
            ActivityAweList activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                activity.showPhotoResults(results, appendMode);
            }
        }
    }

    /**
     * Shows a tab's data. The first time a media tab opens while media names still need filling, a
     * progress dialog and an orientation lock cover a background scan, which calls this method
     * again when done. Otherwise, when the tab, the refresh flag or forceReload calls for it,
     * every view is hidden behind the loading background and the tab either reuses its loaded
     * items or starts a load. expandedMediaTab is updated in every case.
     */
    private void selectTab2(int tab) {
        // Tab -1, the unset value that onResume can pass on a fresh start, skips the scan and
        // falls through to the notes branch.
        if (AppSettings.needsMediaNames && tab != 0 && tab > -1) {
            lockOrientation();
            ProgressDialog pd = new ProgressDialog(this);
            SpannableString ss1 = new SpannableString(getString(R.string.first_media_names));
            ss1.setSpan(new AbsoluteSizeSpan(AppSettings.textSp16Px), 0, ss1.length(), 0);
            pd.setMessage(ss1);
            pd.show();
            new MediaNamesScanTask(this, tab, pd).execute();
        } else if (currentTab3 != tab || AppSettings.listNeedsRefresh || forceReload) {
            forceReload = false;
            mediaGrid.setVisibility(View.GONE);
            mediaFilesList.setVisibility(View.GONE);
            noteGrid.setVisibility(View.GONE);
            aweList.setVisibility(View.GONE);
            noResultsView.setVisibility(View.GONE);
            loadingBackground.setVisibility(View.VISIBLE);
            // A pending refresh empties every adapter, so each tab reloads instead of reusing
            // stale rows; the flag is then cleared.
            if (AppSettings.listNeedsRefresh) {
                if (listState != null)
                    listState.setItems(new ArrayList<ItemRecord>());
                if (noteAdapter != null)
                    noteAdapter.setItems(new ArrayList<ItemRecord>());
                if (photoAdapter != null)
                    photoAdapter.setItems(new ArrayList<FileItem>());
                if (fileAdapter != null)
                    fileAdapter.setItems(new ArrayList<FileItem>());
                AppSettings.listNeedsRefresh = false;
            }
            currentTab3 = tab;
            // Videos (2) need mmediaEntitled and photos do not. photoTab decides whether the
            // grid's items belong to this tab, since photos and videos share the grid.
            if (tab == 1 || (tab == 2 && AppSettings.mmediaEntitled)) {
                if (photoAdapter == null)
                    setupPhotoGrid();

                if (!photoAdapter.isEmpty() && tab == photoTab) {
                    mediaGrid.setVisibility(View.VISIBLE);
                    loadingBackground.setVisibility(View.GONE);
                } else {
                    loadPhotos(false);
                }
            } else if (tab == 3 && AppSettings.mmediaEntitled || tab == 4 && AppSettings.mediaFilesEntitled) {
                if (fileAdapter == null)
                    setupMediaList();
                if (!fileAdapter.isEmpty() && tab == mediaTab) {
                    mediaFilesList.setVisibility(View.VISIBLE);
                    loadingBackground.setVisibility(View.GONE);
                } else {
                    loadMediaList(false);
                }
            } else {
                // Any other value, including -1 and media tabs without entitlement, falls back to
                // notes, creating the adapter for the current layout mode if it is missing.
                currentTab3 = 0;
                if (AppSettings.gridLayout && noteAdapter == null)
                    setupNoteGrid();
                else if (!AppSettings.gridLayout && listState == null)
                    setupAweList();
                if (AppSettings.gridLayout) {
                    if (!forceReload && !noteAdapter.isEmpty()) {
                        noteGrid.setVisibility(View.VISIBLE);
                        loadingBackground.setVisibility(View.GONE);
                    } else {
                        reloadCurrentTab(false);
                    }
                } else if (!forceReload && !listState.isEmpty()) {
                    aweList.setVisibility(View.VISIBLE);
                    loadingBackground.setVisibility(View.GONE);
                } else {
                    reloadCurrentTab(false);
                }
            }
        }
        expandedMediaTab = currentTab3 != 0;
    }

    /**
     * Routes a reload to the current tab's loader with the same entitlement rules as selectTab2;
     * anything else loads notes.
     */
    public void reloadCurrentTab(boolean appendMode) {
        if (currentTab3 == 1 || (currentTab3 == 2 && AppSettings.mmediaEntitled)) {
            loadPhotos(appendMode);
        } else if (currentTab3 == 3 && AppSettings.mmediaEntitled || currentTab3 == 4 && AppSettings.mediaFilesEntitled) {
            loadMediaList(appendMode);
        } else {
            loadNotes(appendMode);
        }
    }

    public void loadNotes(boolean appendMode) {
        int offset = 0;    //absolute offset, not page index
        // Grid mode counts the adapter's items. List mode counts the notes themselves, so the two
        // load-more cells do not shift the offset.
        if (appendMode) {
            if (AppSettings.gridLayout)
                offset = noteAdapter.getItemCount();
            else
                offset = listState.items.size();
        }
        // A pending scroll target past the page size enlarges the request: pendingScrollPosition
        // 130 with loadLimit 100 asks for 230 rows. showAweResults sets the limit back to 100.
        if (pendingScrollPosition > loadLimit)
            loadLimit += pendingScrollPosition;
        AweListLoadTask t = new AweListLoadTask(selfActivity, buildFilterClauses(), loadLimit, offset);
        t.execute();
    }

    /**
     * Reports whether an adapter position lies within two rows of the list's visible range: with
     * rows 10 to 18 visible, 20 counts as visible and 21 does not. Without a list adapter or
     * laid-out children, it answers true.
     */
    public boolean isPositionVisible(int position) { //check if visible by current layout
        if (listState != null) {
            final View firstChild = aweList.getChildAt(0);
            final View lastChild = aweList.getChildAt(aweList.getChildCount() - 1);
            if (firstChild != null && lastChild != null) {
                int firstVisible = aweList.getChildAdapterPosition(firstChild);
                int lastVisible = aweList.getChildAdapterPosition(lastChild);
                return position >= firstVisible - 2 && position <= lastVisible + 2;
            }
        }
        return true;
    }

    /**
     * Collects the active conditions in this order: star, category or keyword, media, date and
     * search. The filter icon is set after the first three, so a date or search alone does not
     * light it, and the search icon shows whether a query exists. Each call returns a new list, so
     * the tab loaders can add their own conditions to it.
     */
    private List<String> buildFilterClauses() {
        List<String> filters = new ArrayList<>();
        if (AppSettings.superFilter)
            filters.add(superFilterClause);
        if (filterCategory != null)
            filters.add(filterCategory);
        // Media clauses of five characters or fewer are skipped.
        if (tagFilterText != null && tagFilterText.length() > 5)
            filters.add(tagFilterText);
        updateFilterIcon(!filters.isEmpty() || AppSettings.otherFiltersActive);
        if (dateFilterClause != null)
            filters.add(dateFilterClause);
        if (searchQuery.isEmpty()) {
            searchIcon.setImageResource(R.drawable.ic_search);
            searchIcon.setColorFilter(AppSettings.getThemeColor(this, R.attr.themeColorButtonFooter));
        } else {
            filters.add(buildSearchClause());
            searchIcon.setImageResource(R.drawable.ic_search_on);
            searchIcon.clearColorFilter();
        }
        return filters;
    }

    /**
     * Builds the search condition on lower-cased columns, because GLOB in SQLite is
     * case-sensitive. The raw query is lower-cased; the accent-insensitive form is used as
     * DateTextHelper returns it.
     */
    public String buildSearchClause() {
        String charText = searchQuery.toLowerCase();
        if (AppSettings.searchIgnoreTildes) {
            charText = DateTextHelper.toAccentInsensitiveRegex(searchQuery);
        }
        //quotes are doubled so the text stays inside the SQL literal
        charText = charText.replace("\"", "\"\"");
        // By default a match must start a word: at the start of the field, after a space, or right
        // after a pipe in keywords. For sun, Sunday walk and a sunny day match, but unsung does
        // not.
        String searchFilter =
                "lower(title) GLOB \"" + charText + "*\" OR " +
                        "lower(title) GLOB \"* " + charText + "*\" OR " +
                        "lower(details) GLOB \"" + charText + "*\" OR " +
                        "lower(details) GLOB \"* " + charText + "*\" OR " +
                        "lower(keywords) GLOB \"*|" + charText + "*\" OR " +
                        "lower(keywords) GLOB \"* " + charText + "*\"";
        // searchAnywhere drops the word-start rule and matches the text anywhere, so unsung
        // matches as well.
        if (AppSettings.searchAnywhere) {
            searchFilter =
                    "lower(title) GLOB \"*" + charText + "*\" OR " +
                            "lower(details) GLOB \"*" + charText + "*\" OR " +
                            "lower(keywords) GLOB \"*" + charText + "*\"";
        }
        // Media file names are searched anywhere in the text when searchMediaNames is on.
        if (AppSettings.searchMediaNames)
            searchFilter += " OR lower(mediaNames) GLOB \"*" + charText + "*\"";
        return searchFilter;
    }

    /**
     * Loads the photos or videos tab. photoTab is set first so selectTab2 knows whose items the
     * grid holds. The type clause matches 0 or 3 for photos; for videos it matches a lone 1, a 1
     * at either end of a pipe list, or 11. The two flags tell the query which tab it serves.
     */
    void loadPhotos(boolean appendMode) {
        photoTab = currentTab3;
        List<String> clauses = buildFilterClauses();
        if (currentTab3 == 1)
            clauses.add("a.mediaType LIKE \"%0%\" OR a.mediaType LIKE \"%3%\"");
        else if (currentTab3 == 2)
            clauses.add("a.mediaType = 1 OR a.mediaType LIKE \"%11%\" OR a.mediaType LIKE \"%|1\" OR a.mediaType LIKE \"1|%\"");
        // Appends start after the items already in the grid, and the limit grows for a pending
        // scroll target as in loadNotes.
        int offset = appendMode ? photoAdapter.getItemCount() : 0;
        if (pendingScrollPosition > loadLimit)
            loadLimit += pendingScrollPosition;
        AsyncTask<Void, Void, List<FileItem>> t = new PhotoListLoadTask(this, clauses, loadLimit, offset, appendMode, currentTab3 == 1, currentTab3 == 2);
        t.execute();
    }

    /**
     * Same as loadPhotos, for the audio tab (type 2) and the files tab (type 4).
     */
    void loadMediaList(boolean appendMode) {
        mediaTab = currentTab3;
        List<String> clauses = buildFilterClauses();
        if (currentTab3 == 3)
            clauses.add("a.mediaType LIKE \"%2%\"");
        else if (currentTab3 == 4)
            clauses.add("a.mediaType LIKE \"%4%\"");
        int offset = appendMode ? fileAdapter.getItemCount() : 0;
        if (pendingScrollPosition > loadLimit)
            loadLimit += pendingScrollPosition;
        AsyncTask<Void, Void, List<FileItem>> t = new MediaListLoadTask(this, clauses, loadLimit, offset, appendMode, currentTab3 == 3, currentTab3 == 4);
        t.execute();
    }

    /**
     * Receives a page of notes from AweListLoadTask. With rows, it fills or extends the active
     * layout's adapter and then sets the scroll position: to the top after a filter change, past
     * the load-more-up cell for a custom range, or back to pendingScrollPosition. With no rows on
     * a full load, it shows the no-results panel with one shortcut per active filter. An empty
     * append leaves everything as it is, including loadingMore.
     */
    public void showAweResults(List<ItemRecord> listItems, boolean appendMode) {
        loadingBackground.setVisibility(View.GONE);
        loadLimit = 100;
        if (listItems.size() > 0) {
            noResultsShown = false;
            mainView.setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.GONE);
            updateFilterMessage();
            // After a load-more-up on a custom range, the list skips the new rows to keep its
            // place: 12 cells before and 15 notes after give position 15 + 2 - 12 = 5.
            if (AppSettings.timespan == 101 && countBeforeLoadUp > 0) {   //loaded above the current items
                pendingScrollPosition = listItems.size() + 2 - countBeforeLoadUp;
                countBeforeLoadUp = -1;
            }
            if (AppSettings.gridLayout) {
                noteGrid.setVisibility(View.VISIBLE);
                if (appendMode) {
                    noteAdapter.appendItems(listItems);
                    loadingMore = false;
                } else
                    noteAdapter.setItems(listItems);
                // A filter or order change drops any pending scroll target and returns to the top.
                if (resetScrollOnLoad) { //refresh, order or filters changed
                    resetScrollOnLoad = false;
                    countBeforeLoadUp = -1;
                    pendingScrollPosition = -1;
                    //scroll to top again after a delay
                    noteGrid.scrollToPosition(0);
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    noteGrid.scrollToPosition(0);
                                }
                            }, 300);
                } else {
                    // The grid applies the same custom-range and target scrolls as the list branch
                    // below.
                    if (AppSettings.timespan == 101 && countBeforeLoadUp == -1 && pendingScrollPosition <= 0) {
                        noteGrid.scrollToPosition(1);
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        noteGrid.scrollToPosition(1);
                                    }
                                }, 200);
                    }
                    if (pendingScrollPosition > 0) {
                        noteGrid.scrollToPosition(pendingScrollPosition);
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        // The delayed step checks that the target is still set,
                                        // nudges the view by one margin unit, and then clears the
                                        // target.
                                        if (pendingScrollPosition > -1) {
                                            noteGrid.scrollToPosition(pendingScrollPosition);
                                            noteGrid.smoothScrollBy(0, AppSettings.marginUnit);
                                        }
                                        pendingScrollPosition = -1;
                                    }
                                }, 100);
                    }
                }
            } else {
                aweList.setVisibility(View.VISIBLE);
                if (appendMode) {
                    listState.appendItems(listItems);
                    loadingMore = false;
                } else {
                    // setItems leaves notification to the caller, so notifyDataSetChanged is
                    // called here.
                    listState.setItems(listItems);
                    listState.notifyDataSetChanged();
                    if (resetScrollOnLoad) { //refresh, order or filters changed
                        resetScrollOnLoad = false;
                        countBeforeLoadUp = -1;
                        pendingScrollPosition = -1;
                        //scroll to top again after a delay
                        aweList.scrollToPosition(0);
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        aweList.scrollToPosition(0);
                                    }
                                }, 300);
                    } else {
                        // With a custom range and no scroll target, position 1 is shown, so the
                        // load-more-up cell sits just above the view.
                        if (AppSettings.timespan == 101 && countBeforeLoadUp == -1 && pendingScrollPosition <= 0) {
                            aweList.scrollToPosition(1);
                            new Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            aweList.scrollToPosition(1);
                                        }
                                    }, 200);
                        }
                        if (pendingScrollPosition > 0) {
                            // The target is clamped to the item count when the reload returned
                            // fewer rows.
                            if (listState.getItemCount() < pendingScrollPosition)
                                pendingScrollPosition = listState.getItemCount();
                            aweList.scrollToPosition(pendingScrollPosition);
                            new Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            if (pendingScrollPosition > -1) {
                                                aweList.scrollToPosition(pendingScrollPosition);
                                                aweList.smoothScrollBy(0, AppSettings.marginUnit);
                                            }
                                            pendingScrollPosition = -1;
                                        }
                                    }, 100);
                        }
                    }
                }
            }

            // Set by the timespan intent. The date-range dialog opens once, in custom mode, preset
            // from getOffsetDayStartMillis(-4, -1) to the day of getOffsetDayStartMillis(2, -1).
            if (showNewCategoryDialog) {
                showNewCategoryDialog = false;
                try {
                    NewCategoryDialog dialog = new NewCategoryDialog();
                    dialog.setRetainInstance(true);
                    dialog.setSelectedMode(101);
                    dialog.fromMillis = DateTextHelper.getOffsetDayStartMillis(-4, -1);
                    dialog.toMillis = DateTextHelper.truncateToDay(DateTextHelper.getOffsetDayStartMillis(2, -1));
                    dialog.show(getSupportFragmentManager(), "DialogNewCat");
                } catch (IllegalStateException ignored) {}
            }
        } else if (!appendMode) {    //no notes
            // A full load found no notes, so the list is replaced by the no-results panel.
            noResultsShown = true;
            mainView.setVisibility(View.GONE);
            aweList.setVisibility(View.GONE);
            noteGrid.setVisibility(View.GONE);
            messageBox.setVisibility(View.GONE);
            noResultsView.setVisibility(View.VISIBLE);
            boolean hasFilter = false;
            // The category shortcut lists the star-filter label, the selected category names and
            // each selected keyword with a leading #, separated by commas, e.g. Travel, #beach.
            if (!AppSettings.superFilter && filterCategory == null) {
                noResCatTagsView.setVisibility(View.GONE);
            } else {
                hasFilter = true;
                noResCatTagsView.setVisibility(View.VISIBLE);
                TextView t = (TextView) findViewById(R.id.no_res_cattags_text);
                StringBuilder msg = new StringBuilder();
                if (AppSettings.superFilter)
                    msg.append(getString(R.string.super_filter));
                String superCats = categorySelector.joinSelectedNames(AppSettings.superFilter);
                if (!superCats.isEmpty()) {
                    if (msg.length() > 0)
                        msg.append(", ");
                    msg.append(superCats);
                }
                List<String> superTags = AppSettings.getSelectedCategories(false);
                for (String s1 : superTags) {
                    if (msg.length() > 0)
                        msg.append(", ");
                    msg.append("#");
                    msg.append(s1);
                }
                t.setText(getString(R.string.no_res_current, getString(R.string.no_res_only_filter, msg.toString())));
                // With keywords selected and no date clause, CategoryRefreshTask runs
                // removeUnusedTags for the selected keywords in the background.
                if (!superTags.isEmpty() && dateFilterClause == null)
                    new CategoryRefreshTask().execute(selfActivity);
            }
            // The unlock shortcut appears only while fromTag is set and a password exists.
            if (fromTag && AppSettings.hasPwd)
                unlockPrivateView.setVisibility(View.VISIBLE);
            else
                unlockPrivateView.setVisibility(View.GONE);
            noResMediaTabView.setVisibility(View.GONE);

            // The date shortcut writes 100 to setting 6, then describes the span. A label with a
            // dash after its first character is split into from and to parts, e.g. 3/1 - 3/5;
            // otherwise the sort-dependent preposition is placed before the label.
            if (dateFilterClause != null) {
                hasFilter = true;
                AppSettings.setIntSetting(this, 6, 100);
                TextView timespanView = (TextView) findViewById(R.id.no_res_timespan_text);
                if (timespanText.indexOf("-") > 0) {
                    String[] dates = timespanText.split("-");
                    timespanView.setText(getString(R.string.no_res_current, getString(R.string.no_res_fromto, dates[0], dates[1])));
                } else {
                    String preposition = getString(AppSettings.sortingDir == 110 ? R.string.sort_starting : R.string.sort_since);
                    timespanView.setText(getString(R.string.no_res_current, getString(R.string.no_res_only_timespan, preposition, timespanText)));
                }
                noResTimespanView.setVisibility(View.VISIBLE);
            } else
                noResTimespanView.setVisibility(View.GONE);

            // Remove-all appears when the star filter, a category or keyword filter, or a date
            // clause is active.
            if (hasFilter)
                noResRemoveAllView.setVisibility(View.VISIBLE);
            else
                noResRemoveAllView.setVisibility(View.GONE);

            // An active search keeps its header open and gets its own removal shortcut.
            if (searchQuery.isEmpty())
                noResRemoveSearchView.setVisibility(View.GONE);
            else {
                noResRemoveSearchView.setVisibility(View.VISIBLE);
                searchHeader.setVisibility(View.VISIBLE);
                if (isLandscape)
                    tabSelector.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Photo and video counterpart of showAweResults. It appends to or replaces the grid's items,
     * or shows the no-results panel with the switch-to-notes shortcut.
     */
    void showPhotoResults(List<FileItem> listItems, boolean appendMode) {
        loadLimit = 100;
        loadingBackground.setVisibility(View.GONE);
        if (listItems.size() > 0) {
            noResultsShown = false;
            mainView.setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.GONE);
            mediaGrid.setVisibility(View.VISIBLE);
            if (appendMode) {
                photoAdapter.appendItems(listItems);
                loadingMore = false;
            } else
               photoAdapter.setItems(listItems);

        } else if (!appendMode) {    //no results
            noResultsShown = true;
            mainView.setVisibility(View.GONE);
            mediaGrid.setVisibility(View.GONE);
            noResultsView.setVisibility(View.VISIBLE);

            noResMediaTabView.setVisibility(View.VISIBLE);

            // These panels decide the category shortcuts from hasCategoryFilter rather than from
            // filterCategory.
            if (hasCategoryFilter) {
                noResCatTagsView.setVisibility(View.VISIBLE);
                noResRemoveAllView.setVisibility(View.VISIBLE);
            } else {
                noResCatTagsView.setVisibility(View.GONE);
                noResRemoveAllView.setVisibility(View.GONE);
            }

            if (dateFilterClause != null) {
                AppSettings.setIntSetting(this, 6, 100);
                TextView timespanView = (TextView) findViewById(R.id.no_res_timespan_text);
                if (timespanText.indexOf("-") > 0) {
                    String[] dates = timespanText.split("-");
                    timespanView.setText(getString(R.string.no_res_current, getString(R.string.no_res_fromto, dates[0], dates[1])));
                } else {
                    String preposition = getString(AppSettings.sortingDir == 110 ? R.string.sort_starting : R.string.sort_since);
                    timespanView.setText(getString(R.string.no_res_current, getString(R.string.no_res_only_timespan, preposition, timespanText)));
                }
                noResTimespanView.setVisibility(View.VISIBLE);
            } else
                noResTimespanView.setVisibility(View.GONE);

            if (searchQuery.isEmpty())
                noResRemoveSearchView.setVisibility(View.GONE);
            else {
                noResRemoveSearchView.setVisibility(View.VISIBLE);
                searchHeader.setVisibility(View.VISIBLE);
                if (isLandscape)
                    tabSelector.setVisibility(View.GONE);
            }
        }
    }

    /**
     * File-list counterpart of showPhotoResults, the same apart from its adapter and view.
     */
    void showMediaResults(List<FileItem> listItems, boolean appendMode) {
        loadLimit = 100;
        loadingBackground.setVisibility(View.GONE);
        if (listItems.size() > 0) {
            noResultsShown = false;
            mainView.setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.GONE);
            mediaFilesList.setVisibility(View.VISIBLE);
            if (appendMode) {
                fileAdapter.appendItems(listItems);
                loadingMore = false;
            } else
                fileAdapter.setItems(listItems);

        } else if (!appendMode) {    //no results
            noResultsShown = true;
            mainView.setVisibility(View.GONE);
            mediaFilesList.setVisibility(View.GONE);
            noResultsView.setVisibility(View.VISIBLE);

            noResMediaTabView.setVisibility(View.VISIBLE);

            if (hasCategoryFilter) {
                noResCatTagsView.setVisibility(View.VISIBLE);
                noResRemoveAllView.setVisibility(View.VISIBLE);
            } else {
                noResCatTagsView.setVisibility(View.GONE);
                noResRemoveAllView.setVisibility(View.GONE);
            }

            if (dateFilterClause != null) {
                AppSettings.setIntSetting(this, 6, 100);
                TextView timespanView = (TextView) findViewById(R.id.no_res_timespan_text);
                if (timespanText.indexOf("-") > 0) {
                    String[] dates = timespanText.split("-");
                    timespanView.setText(getString(R.string.no_res_current, getString(R.string.no_res_fromto, dates[0], dates[1])));
                } else {
                    String preposition = getString(AppSettings.sortingDir == 110 ? R.string.sort_starting : R.string.sort_since);
                    timespanView.setText(getString(R.string.no_res_current, getString(R.string.no_res_only_timespan, preposition, timespanText)));
                }
                noResTimespanView.setVisibility(View.VISIBLE);
            } else
                noResTimespanView.setVisibility(View.GONE);

            if (searchQuery.isEmpty())
                noResRemoveSearchView.setVisibility(View.GONE);
            else {
                noResRemoveSearchView.setVisibility(View.VISIBLE);
                searchHeader.setVisibility(View.VISIBLE);
                if (isLandscape)
                    tabSelector.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the media names once, off the main thread, then clears needsMediaNames both in memory
     * and in the default preferences so the scan does not repeat. The progress dialog is held
     * weakly and is dismissed only if it is still referenced.
     */
    private static class MediaNamesScanTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityAweList> activityRef;
        private final WeakReference<ProgressDialog> dialogRef;
        private int mediaTab;

        MediaNamesScanTask(ActivityAweList activity, int mediaTab, ProgressDialog progressDialog) {
            this.activityRef = new WeakReference<>(activity);
            this.dialogRef = new WeakReference<>(progressDialog);
            this.mediaTab = mediaTab;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Activity activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                NotesDatabase.getInstance(activity).updateMediaNames();
                // Cleared before onPostExecute calls selectTab2 again, so that second call takes
                // the normal load path.
                AppSettings.needsMediaNames = false;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putBoolean("needsMediaNames", false);
                editor.apply();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);

            ActivityAweList activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                activity.unlockOrientation();
                if (dialogRef.get() != null)
                    dialogRef.get().dismiss();
                activity.selectTab2(mediaTab);
            }
        }
    }

    /**
     * Runs removeUnusedTags for the selected keywords in the background; the Context arrives as
     * the task argument.
     */
    static class CategoryRefreshTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {
            NotesDatabase.getInstance(params[0]).removeUnusedTags(AppSettings.getSelectedCategories(false));
            return null;
        }
    }

    //dialog listeners, results from filters and timespan

    @Override
    public void onFiltersApplied(androidx.fragment.app.DialogFragment dialog) {
        // The filter, reorder, share and password callbacks all forward to onDialogConfirmed.
        onDialogConfirmed(dialog);
    }

    @Override
    public void onReorderConfirmed(androidx.fragment.app.DialogFragment dialog) {
        onDialogConfirmed(dialog);
    }

    @Override
    public void onShare(androidx.fragment.app.DialogFragment dialog) {
        onDialogConfirmed(dialog);
    }

    @Override
    public void onPasswordEntered(androidx.fragment.app.DialogFragment dialog) {
        onDialogConfirmed(dialog);
    }

    /**
     * Dispatches on the exact dialog class, so a dialog of any other class goes to the base class
     * handler.
     */
    @Override
    public void onDialogConfirmed(androidx.fragment.app.DialogFragment dialog) {
        if (FilterDialog.class.equals(dialog.getClass())) {
            FilterDialog filterDialog = ((FilterDialog) dialog);
            AppSettings.superFilter = filterDialog.isSuperActivated();
            // The dialog's builder replaces categorySelector, so later dialogs and the saved state
            // start from this selection.
            List<ColorItem> selectedCategories = (categorySelector = filterDialog.getTagSelector()).getSelectedCategories(AppSettings.superFilter);
            filterCategory = "";
            messageCategory = "";
            StringBuilder sb = new StringBuilder();
            StringBuilder sbDetails = new StringBuilder();
            // Selected categories are joined with OR inside one bracket and keywords inside
            // another, and the two groups are joined with AND. Ids 1 and 4 with the keyword beach
            // give (cats LIKE "%|1|%" OR cats LIKE "%|4|%") AND (keywords LIKE "%|beach|%"),
            // labelled Work, Home, beach.
            if (selectedCategories != null && !selectedCategories.isEmpty()) {
                //multiple choice
                for (int i = 0; i < selectedCategories.size(); i++) {
                    if (i == 0) {
                        sb.append("(cats LIKE \"%|").append(selectedCategories.get(i).getId()).append("|%\"");
                        sbDetails.append(selectedCategories.get(i).getText());
                    } else {
                        sb.append(" OR cats LIKE \"%|").append(selectedCategories.get(i).getId()).append("|%\"");
                        sbDetails.append(", ").append(selectedCategories.get(i).getText());
                    }
                }
                filterCategory = sb.toString() + ")";
                messageCategory = sbDetails.toString();
            }
            List<String> selectedKeywords = AppSettings.getSelectedCategories(false);
            if (!selectedKeywords.isEmpty()) {
                if (!filterCategory.isEmpty()) {
                    filterCategory = filterCategory + " AND ";
                    messageCategory = messageCategory + ", ";
                }
                sb = new StringBuilder();
                sbDetails = new StringBuilder();
                for (String s : selectedKeywords) {
                    if (sb.length() > 0) {
                        sb.append(" OR ");
                        sbDetails.append(", ");
                    }
                    sb.append("keywords LIKE \"%|").append(quoteLiteralText(s)).append("|%\"");
                    sbDetails.append(s);
                }
                if (sb.length() > 0) {
                    filterCategory += "(" + sb.toString() + ")";
                }
                messageCategory += sbDetails.toString();
            }
            // With nothing selected, filterCategory becomes null and buildFilterClauses adds
            // nothing for it.
            if (filterCategory.isEmpty()) {
                filterCategory = null;
                messageCategory = "";
            }
            //media filters
            tagFilterText = AppSettings.buildMediaFilterClause();
            // The filter icon lights for any category, keyword, star, other or media filter.
            updateFilterIcon(!(messageCategory.isEmpty() && !AppSettings.superFilter && !AppSettings.otherFiltersActive && tagFilterText.isEmpty()));
            fromTag = false;
            updateFilterMessage();
            resetScrollOnLoad = true;
            AppSettings.listNeedsRefresh = true;
            reloadCurrentTab(false);
            customTargetFlag = false;
        } else if (NewCategoryDialog.class.equals(dialog.getClass())) {
            NewCategoryDialog cdialog = ((NewCategoryDialog) dialog);
            // The dialog's selected id is stored as setting 6; for timespan 101 the dialog's range
            // also replaces the current one.
            AppSettings.setIntSetting(this, 6, cdialog.getSelectedId());
            if (AppSettings.timespan == 101) {
                dateRangeStart = cdialog.getFromMillis();
                dateRangeEnd = cdialog.getToMillis();
            }
            fromTag = false;
            refreshDateFilter();
            resetScrollOnLoad = true;
            AppSettings.listNeedsRefresh = true;
            reloadCurrentTab(false);
            customTargetFlag = false;
        } else if (onStorageExplained(dialog)) {
            // asked for the storage permission
        } else if (ConfirmDialog.class.equals(dialog.getClass())) {
            // Deletes the note chosen in the ConfirmDialog. When the dialog carries no record, the
            // note is first looked up by the dialog's id.
            ConfirmDialog cdialog = ((ConfirmDialog) dialog);
            ItemRecord entry = cdialog.getSelection();
            NotesDatabase database = NotesDatabase.getInstance(selfActivity);
            if (entry == null) {
                entry = database.getNoteById(cdialog.getDialogIdAsInt());
            }
            database.deleteNote(selfActivity, entry);
            // openJarIfNeeded refreshes AppSettings.isEmptyJar, which the branch below reads.
            openJarIfNeeded();

            // The note is removed from the list adapter when one exists, and otherwise from the
            // grid adapter.
            if (listState != null) {
                listState.removeItem(entry);
            } else {
                if (noteAdapter != null) {
                    noteAdapter.removeItem(entry);
                }
            }
            // When the last note is gone, the side tabs are hidden, the jar is shown and this
            // activity finishes. Otherwise, an adapter left empty triggers a reload, which fetches
            // more rows or shows the no-results panel.
            if (AppSettings.isEmptyJar) {
                hideSideTabs();
                Intent intent = new Intent(getApplicationContext(), ActivityJar.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            } else if ((listState != null && listState.isEmpty()) ||
                    (noteAdapter != null && noteAdapter.isEmpty())) {
                reloadCurrentTab(false);
            }
        } else if (FeedbackDialog.class.equals(dialog.getClass())) {
            // The feedback is shared as plain text: the message, a blank line if the message is
            // not empty, then the links text.
            AppSettings.scheduleRateDate(this, 3);
            FeedbackDialog cdialog = ((FeedbackDialog) dialog);
            String shareText = cdialog.getMessage();
            if (!shareText.isEmpty())
                shareText = shareText + "\n\n";
            shareText = shareText + getString(R.string.feedback_share_msg_links);
            String shareTitle = getString(R.string.feedback_share_subject);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // FLAG_ACTIVITY_NEW_DOCUMENT is added only on API 21 and up.
            if (Build.VERSION.SDK_INT >= 21) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, shareTitle);
            intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            if (intent.resolveActivity(getPackageManager()) != null) {
                // With direct sharing, the intent is started directly, then through the chooser if
                // that fails, and finally the error is shown in a centred toast.
                if (AppSettings.shareDirectly) {
                    try {
                        selfActivity.startActivity(intent);
                    } catch (Exception e) {//fall back to the share chooser
                        try {
                            selfActivity.startActivity(Intent.createChooser(intent, selfActivity.getString(R.string.compartir_usando)));
                        } catch (Exception f) {
                            Toast sErrorToast = Toast.makeText(selfActivity, "Intent Error:\n" + f.getMessage(), Toast.LENGTH_LONG);
                            sErrorToast.setGravity(Gravity.CENTER, 0, 0);
                            sErrorToast.show();
                        }
                    }
                } else {
                    startActivity(Intent.createChooser(intent, getString(R.string.compartir_usando)));
                }
            }
        } else if (PasswordDialog.class.equals(dialog.getClass())) {
            PasswordDialog pdialog = ((PasswordDialog) dialog);
            // The password is checked in the background only when one is set, and
            // PasswordCheckTask reports back to this list.
            if (AppSettings.hasPwd) {
                PasswordCheckTask task = new PasswordCheckTask();
                task.configure(this, getString(R.string.processing));
                task.setAweListTarget(selfActivity, false);
                task.execute(new String[]{pdialog.getPassword()});
            }
        } else if (PremiumDialog.class.equals(dialog.getClass())) {
            Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);
        } else if (ReorderDialog.class.equals(dialog.getClass())) {
            ReorderDialog rdialog = ((ReorderDialog) dialog);
            // Saves the new order of the day's notes, then reloads.
            AweUpdateTask t = new AweUpdateTask(selfActivity, rdialog.getMediaItems());
            t.execute();
        } else {
            super.onDialogConfirmed(dialog);
        }

    }

    /**
     * Rechecks whether the jar is empty. If it is, this hides the side tabs and brings ActivityJar
     * to the front without finishing this activity.
     */
    public void openJarIfNeeded() {
        AppSettings.isEmptyJar(this);
        if (AppSettings.isEmptyJar) {
            hideSideTabs();
            Intent intent = new Intent(getApplicationContext(), ActivityJar.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back handles, in order: the open share panel; an empty media tab, by switching to notes;
        // a custom-range view, by reopening its caller; and otherwise the default behaviour.
        if (shareSaveView.getVisibility() == View.VISIBLE)
            hideShareSave();
        else if (noResultsShown && currentTab3 != 0) {
            //show notes tab
            switchTab(0, false);
            // After switching to notes, rows that are already loaded are shown directly; a reload
            // starts only when the relevant adapters hold no rows.
            if (!AppSettings.gridLayout || noteAdapter == null || noteAdapter.isEmpty()) {
                if (listState == null || listState.isEmpty())
                    reloadCurrentTab(false);
                else {
                    noResultsShown = false;
                    noResultsView.setVisibility(View.GONE);
                    mainView.setVisibility(View.VISIBLE);
                }
            } else {
                noResultsShown = false;
                noResultsView.setVisibility(View.GONE);
                mainView.setVisibility(View.VISIBLE);
            }

            collapsibleHeader.setExpanded(true, false);
        } else if (customTargetFlag && customTargetClass != null) {
            // The caller is brought to the front with the note id when one was given, and this
            // activity stays open.
            Intent intent = new Intent(getBaseContext(), customTargetClass);
            if (customTargetAweId > 0)
                intent.putExtra("aweId", customTargetAweId);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else super.onBackPressed();
    }

    /**
     * Hides the keyboard, ends the keyboard poll and restores the footer and tab selector; in
     * landscape, the tab selector returns only when the search header is hidden. Focus then moves
     * to aweList.
     */
    public void hideSearchKeyboard() {
        if (getCurrentFocus() != null)
            this.inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        searchView.clearFocus();
        searchKeyboardWaiting = false;
        footer.setVisibility(View.VISIBLE);
        if (!isLandscape || searchHeader.getVisibility() == View.GONE)
            tabSelector.setVisibility(View.VISIBLE);
        aweList.requestFocus();
    }

    /**
     * Looks up and wires every view the screen uses. It runs from onCreate before any setup,
     * because setupFilterButtons, setupSearchView and the adapters depend on these fields.
     */
    private void bindViews() {
        tabSelector = findViewById(R.id.header_tab_selector);
        filterIcon = (ImageView) findViewById(R.id.icon_filter);
        dateIcon = (ImageView) findViewById(R.id.icon_middle);
        messageBox = (LinearLayout) findViewById(R.id.msg_box);
        messageText = (TextView) findViewById(R.id.msg_text);
        filterMediaTextView = messageBox.findViewById(R.id.filter_media_text);
        filterMediaPhotoView = messageBox.findViewById(R.id.filter_media_photo);
        filterMediaVideoView = messageBox.findViewById(R.id.filter_media_video);
        filterMediaAudioView = messageBox.findViewById(R.id.filter_media_audio);
        filterMediaFilesView = messageBox.findViewById(R.id.filter_media_files);
        filterStarView = messageBox.findViewById(R.id.filter_star);
        messageSeparator = messageBox.findViewById(R.id.msg_separator);
        gotoTopButton = findViewById(R.id.goto_top);
        footer = findViewById(R.id.footer4);

        searchIcon = (ImageView) findViewById(R.id.icon_search);
        searchHeader = findViewById(R.id.header_search);
        // This runs only from onCreate, where searchQuery is still empty, so the search header
        // starts hidden.
        if (searchQuery.isEmpty()) {
            searchHeader.setVisibility(View.GONE);
            if (isLandscape)
                tabSelector.setVisibility(View.VISIBLE);
        } else {
            searchHeader.setVisibility(View.VISIBLE);
            tabSelector.setVisibility(View.GONE);
            if (!isLandscape)
                footer.setVisibility(View.GONE);
        }
        searchView = (SearchView) findViewById(R.id.text_searchbox);
        searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        findViewById(R.id.search_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchHeader.setVisibility(View.GONE);
                hideSearchKeyboard();
            }
        });
        highlightIcon = (ImageView) findViewById(R.id.highlight_icon);
        findViewById(R.id.search_highlight_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ^= true flips highlightSearchEnabled and the if tests the new value. The visible
                // cells are then redrawn with or without highlighting.
                if (highlightSearchEnabled ^= true)
                    highlightIcon.setImageResource(R.drawable.ic_highlight_on);
                else
                    highlightIcon.setImageResource(R.drawable.ic_highlight_off);
                if (listState != null)
                    listState.notifyDataSetChanged();
                else if (noteAdapter != null)
                    noteAdapter.notifyDataSetChanged();
            }
        });
        // A waiting shared mosaic URI is imported as soon as the views exist.
        if (ActivityBaseShare.mosaicUri != null)
            new UriImportTask(selfActivity, ActivityBaseShare.mosaicUri).execute();
        loadingBackground = findViewById(R.id.loading_background);
        aweList = (RecyclerView) findViewById(R.id.awe_list);
        noteGrid = (RecyclerView) findViewById(R.id.note_grid);
        noResultsView = findViewById(R.id.list_no_results);
        // Until the first load finishes, only the loading background is visible.
        loadingBackground.setVisibility(View.VISIBLE);
        aweList.setVisibility(View.GONE);
        noteGrid.setVisibility(View.GONE);
        noResultsView.setVisibility(View.GONE);
        noResCatTagsView = findViewById(R.id.no_res_cattags);
        noResTimespanView = findViewById(R.id.no_res_timespan);
        noResMediaTabView = findViewById(R.id.no_res_mediatab);
        findViewById(R.id.no_res_change);
        noResRemoveAllView = findViewById(R.id.no_res_remove_all);
        messageBox.setVisibility(View.GONE);
        mainView = findViewById(R.id.main_view);
        collapsibleHeader = (AppBarLayout) findViewById(R.id.collapsible_header);
        mediaShortcuts = findViewById(R.id.media_shortcuts);
        mediaGrid = (RecyclerView) findViewById(R.id.media_grid);
        mediaFilesList = (RecyclerView) findViewById(R.id.media_files_list);
        notesButton = (ImageView) findViewById(R.id.button_notes);
        photosButton = (ImageView) findViewById(R.id.button_photos);
        videosButton = (ImageView) findViewById(R.id.button_videos);
        audioButton = (ImageView) findViewById(R.id.button_audio);
        filesButton = (ImageView) findViewById(R.id.button_files);
        //tabs click listener, the tab number is the button's tag
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab button's tag holds its tab number as a string, and an untagged button
                // counts as notes. Media tabs without the needed entitlement fall back to notes.
                String btnId = (String) v.getTag();
                int btnTabId = 0;
                if (btnId != null)
                    btnTabId = Integer.parseInt(btnId);
                if ((btnTabId == 2 || btnTabId == 3) && !AppSettings.mmediaEntitled
                        || btnTabId == 4 && !AppSettings.mediaFilesEntitled)
                    btnTabId = 0;
                switchTab(btnTabId, false);
            }
        };
        notesButton.setOnClickListener(listener);
        photosButton.setOnClickListener(listener);
        videosButton.setOnClickListener(listener);
        audioButton.setOnClickListener(listener);
        filesButton.setOnClickListener(listener);
        // All five buttons start with the inactive colours, and switchTab then highlights the
        // selected one.
        for (int i = 0; i <= 4; i++) {
            updateTabColor(i);
        }

        initShareSave();
    }

    /**
     * Maps tab numbers to buttons; anything outside 1 to 4, including -1, gives the notes button.
     */
    private ImageView getTabButton(int tab) {
        switch (tab) {
            case 1:
                return photosButton;
            case 2:
                return videosButton;
            case 3:
                return audioButton;
            case 4:
                return filesButton;
            default:
                return notesButton;
        }
    }

    /**
     * Applies the inactive look: the footer colour, or the tag background colour in dark theme,
     * with the dark text tint.
     */
    private void updateTabColor(int tab) {
        ImageView button = getTabButton(tab);
        GradientDrawable tabBackground = (GradientDrawable) ((GradientDrawable) button.getBackground().getCurrent()).mutate();
        if (AppSettings.darkThemeActive) {
            tabBackground.setColor(tagBackgroundColor);
        } else {
            tabBackground.setColor(footerColor);
        }
        button.setBackground(tabBackground);
        button.setColorFilter(accentTextColor);
    }

    /**
     * Moves the highlight from currentTab3 to selectedTab. Unless called from onCreate, it then
     * loads the tab through selectTab2, which also updates currentTab3. On a fresh start
     * currentTab3 is -1, so the notes button is reset before being highlighted.
     */
    private void switchTab(int selectedTab, boolean onCreate) {
        // Selecting the tab that is already current does nothing, except during onCreate.
        if (onCreate || currentTab3 != selectedTab) {
            //change current tab's background to normal
            updateTabColor(currentTab3);
            //set new active tab to new background
            ImageView button = getTabButton(selectedTab);
            GradientDrawable tabBackground = (GradientDrawable) ((GradientDrawable) button.getBackground().getCurrent()).mutate();
            if (AppSettings.darkThemeActive) {
                tabBackground.setColor(accentDarkColor);
            } else {
                tabBackground.setColor(accentColor2);
            }
            button.setBackground(tabBackground);
            button.setColorFilter(selectedIconColor);
            if (!onCreate) {
                selectTab2(selectedTab);
            }
        }
    }
}
