/*
 * Shows a calendar screen with a scrolling grid of month tiles (picture or title plus star and
 * note counts) and, for a selected month, a grid of day cells with the same counts. The adapters
 * bind cells from sparse-array caches held by the activity and start background tasks for any key
 * not yet cached. Each task remembers the cache object that was current when it started and drops
 * its result if that object has since been replaced. A category filter chosen in a dialog becomes
 * a query fragment, and choosing one clears every cache so all tiles and days load again. Screen
 * orientation, the selected month, the open details panel, the list position and the filter
 * survive recreation through the saved-state bundle.
 */
package com.belrafen.jarofawesome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.media.DateStatsViewHolder;
import com.belrafen.jarofawesome.media.StatsHeaderViewHolder;
import com.belrafen.jarofawesome.media.ThumbnailState;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.BitmapUtils;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.ImageLoadTask;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Activity that owns the shared caches and views; the nested adapters read its fields directly,
 * and the static tasks reach it only through a weak reference.
 */
public class ActivityCalendar extends ActivityTabManager implements
        FilterDialog2.FilterDialogListener {

    /**
     * Month-tile list; its layout manager and adapter are installed by setupStatsGrid once the
     * screen size is known.
     */
    RecyclerView statsList;
    /**
     * dayGrid holds the day cells of the selected month; headerGrid holds the seven weekday names
     * above it.
     */
    GridView dayGrid, headerGrid;
    /**
     * footerView holds filterButton, shareButton and tagStatsButton, which toggleDetails disables
     * while the details panel is open.
     */
    View detailsPanel, titleView, footerView, filterButton,
            shareButton, tagStatsButton;
    ImageView filterIcon;
    DayGridAdapter dayAdapter;
    WeekdayHeaderAdapter headerAdapter;
    StatsAdapter statsAdapter;
    TextView monthText;

    // caches
    SparseIntArray dayCounts, dayTotals;
    SparseArray<String> dayTexts;
    SparseBooleanArray thumbLoaded, dayCountLoaded;

    /**
     * Month keys from DateTextHelper.getRecentMonthKeys, one per tile; tile position N shows
     * dateList.get(N).
     */
    List<Integer> dateList;
    /**
     * currentMonth is 0 until a month is shown and is reset to 0 to force the next showMonth to
     * rebuild the day grid; scrollPosition is a tile index restored once on resume.
     */
    int currentMonth = 0, scrollPosition = 0;
    /**
     * Count text colours picked by note total: colorGrey up to 2, colorTextGray from 3,
     * colorTextBlack from 6, colorAccent from 10.
     */
    int colorGrey, colorTextGray, colorTextBlack, colorAccent,
            screenWidth, screenHeight;
    ActivityCalendar activityContext = this;
    /**
     * Set by readScreenSize to true when the screen is taller than wide; it selects the 5-row day
     * grid, the two-column tile layout and the sliding details panel.
     */
    boolean isLandscape;
    String savedTheme2; // language at start, restart on change
    // filter intent
    CategoryLayoutBuilder filterState = null;
    /**
     * Query fragment built by onFilter, or null for no filter; it is handed to every new task and
     * day adapter.
     */
    String tagFilter = null;

    /**
     * Only this setter marks a key as loaded, so the tasks store the count here before storing the
     * total and both are in place before the UI thread reads them again.
     */
    public void setDayCount(int day, int value) {
        dayCountLoaded.put(day, true);
        dayCounts.put(day, value);
    }

    public void setDayTotal(int day, int value) {
        dayTotals.put(day, value);
    }

    public void setDayText(int day, String value) {
        dayTexts.put(day, value);
    }

    /**
     * Must run before registerScreenOffReceiver and setupStatsGrid, which both use isLandscape and
     * the screen size.
     */
    private void readScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Example: a 1080 x 2280 screen gives true, a 2280 x 1080 screen gives false.
        isLandscape = screenHeight > screenWidth;
    }

    /**
     * Finds the views, needs to call method before setting listener below
     */
    private void registerScreenOffReceiver() {
        // Finds the views and attaches the weekday header adapter; the month grid and buttons are
        // wired later by showMonth and setupButtons.
        statsList = findViewById(R.id.calendar_grid);
        detailsPanel = findViewById(R.id.calendar_details);
        headerGrid = findViewById(R.id.calendar_header);
        dayGrid = findViewById(R.id.calendar);
        headerAdapter = new WeekdayHeaderAdapter(this);
        headerGrid.setAdapter(headerAdapter);
        monthText = findViewById(R.id.calendar_month);
        // Only the tall layout has a title view, and there it closes the details panel.
        if (isLandscape) {
            titleView = findViewById(R.id.calendar_title);
            // close details list on title click
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetails(false);
                }
            });
        }
        footerView = findViewById(R.id.footer);
        if (Build.VERSION.SDK_INT >= 21) {
            // Elevation exists only from API 21; older devices skip it.
            footerView.setElevation(2.0f);
        }
        filterIcon = findViewById(R.id.icon_filter);
    }

    /**
     * Adapter for the day cells of one month; days holds one yyyymmdd key per cell, with 0 or less
     * for cells outside the month.
     */
    public class DayGridAdapter extends BaseAdapter {

        int[] days;
        /**
         * Copied at creation; onFilter updates it in place so later queries use the new filter.
         */
        String tagFilter;

        DayGridAdapter(Context context, int[] days, String tagFilter) {
            this.days = days;
            this.tagFilter = tagFilter;
        }

        @Override
        public int getCount() {
            // Index 35 is the first cell of the sixth row; in the tall layout a month whose last
            // day falls before it shows 5 rows (35 cells), otherwise 6 rows (42 cells), matching
            // the height set in showMonth.
            int numRows;
            if (isLandscape && days[35] <= 0) {
                numRows = 5;
            } else {
                numRows = 6;
            }
            return 7 * numRows; // one row per week
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View reuse, ViewGroup viewGroup) {
            LayoutInflater inflater = getLayoutInflater();
            if (reuse == null) {
                reuse = inflater.inflate(R.layout.cell_calendar,
                        viewGroup, false);
            }
            // A holder is built for every call, also for reused views, so its fields always point
            // into the view being returned.
            StatsHeaderViewHolder holder = new StatsHeaderViewHolder(reuse);
            int yyyymmdd = 0;
            // Positions past the key array read as 0 and are drawn as off cells.
            if (i < days.length) {
                yyyymmdd = days[i];
            }
            // The click listener in showMonth reads this tag to know which day was tapped; off
            // cells carry 0.
            holder.rootView.setTag(yyyymmdd);
            if (yyyymmdd > 0) { // valid day?
                holder.rootView.setBackgroundResource(
                        R.drawable.bg_calendar_cell);
                // yyyymmdd to true day as string, e.g. "14"
                String todayString = String.valueOf(days[i]
                ).substring(6, 8);
                if (todayString.charAt(0) == '0') { // "00" is never valid
                    todayString = todayString.substring(1);
                }
                holder.dateText.setText(todayString);
                // Cached counts are drawn directly; without them a DayStatsTask queries the
                // database and fills the cell later.
                if (dayCountLoaded.get(yyyymmdd)) {
                    int starCount = dayCounts.get(yyyymmdd);
                    int noteCount = dayTotals.get(yyyymmdd);

                    // set dark color if there are many notes
                    int countColor = colorGrey;
                    if (noteCount > 2) {
                        countColor = colorTextGray;
                    }
                    if (noteCount > 5) {
                        countColor = colorTextBlack;
                    }
                    if (noteCount > 9) {
                        countColor = colorAccent;
                    }
                    // With no starred notes the star icon and separator are hidden and only the
                    // total remains.
                    if (starCount > 0) {
                        holder.starsText.setText(String.valueOf(starCount));
                        holder.starIcon.setVisibility(View.VISIBLE);
                        holder.separatorText.setVisibility(View.VISIBLE);
                        holder.starsText.setTextColor(countColor);
                        holder.separatorText.setTextColor(countColor);
                    } else {
                        holder.starsText.setText("");
                        holder.starIcon.setVisibility(View.GONE);
                        holder.separatorText.setVisibility(View.GONE);
                    }
                    if (noteCount > 0) {
                        holder.notesText.setText(String.valueOf(
                                noteCount));
                        holder.notesText.setVisibility(View.VISIBLE);
                        holder.emptyView.setVisibility(View.GONE);
                        holder.notesText.setTextColor(countColor);
                    } else {
                        holder.notesText.setVisibility(View.GONE);
                        holder.emptyView.setVisibility(View.VISIBLE);
                        holder.notesText.setTextColor(countColor);
                    }
                } else {
                    // new load
                    new DayStatsTask(activityContext, yyyymmdd, tagFilter)
                            .execute(holder);
                }
            } else {
                holder.rootView.setBackgroundResource(
                        R.drawable.bg_calendar_cell_off);
            }
            return reuse;
        }

    }

    /**
     * Adapter for the seven weekday titles, which follow the first day of week of the default
     * locale.
     */
    public class WeekdayHeaderAdapter extends BaseAdapter {

        Calendar calendar;
        int redColor, lastDay;

        WeekdayHeaderAdapter(Context context) {
            redColor = ContextCompat.getColor(context,
                    R.color.colorRedBright);
            // Starts at today and is stepped back to the start of the current week, then advanced
            // one day per header cell as they are drawn.
            calendar = new GregorianCalendar(Locale.getDefault());
            // to first day of week
            int daysSinceWeekStart = calendar.get(Calendar.DAY_OF_WEEK) -
                    calendar.getFirstDayOfWeek();
            calendar.add(Calendar.DAY_OF_YEAR, -daysSinceWeekStart);
            // reset weekday names based on system settings
            lastDay = -1;
            DateTextHelper.initDayAndMonthNames(false);
        }

        // to next item when day check changes (called on first view)
        private void nextDay(int day) {
            if (day > lastDay) { // goto next day
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                lastDay = day;
            }
        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int day, View reuse, ViewGroup viewGroup) {
            LayoutInflater inflater = getLayoutInflater();
            if (reuse == null) {
                reuse = inflater.inflate(R.layout.cell_calendar_header,
                        viewGroup, false);
            }
            // Text is set only when positions arrive in rising order for the first time; calls for
            // an earlier position return the view unchanged.
            if (day > lastDay) {
                final TextView dateView = reuse.findViewById(R.id.date);
                // assign date (day of week string) to cell
                String viewText;
                int wd_id = calendar.get(Calendar.DAY_OF_WEEK);
                // Calendar.SUNDAY is 1, so the weekday value minus one indexes the name table with
                // Sunday at index 0.
                viewText = DateTextHelper.weekdayNames[wd_id - 1];
                dateView.setText(viewText);
                // Only Sunday gets the red colour; other cells keep the colour from the layout.
                if (wd_id == Calendar.SUNDAY) {
                    dateView.setTextColor(redColor);
                }
            }
            nextDay(day);
            return reuse;
        }
    }

    /**
     * text for day stats (list view)
     */
    public static class DayStatsTask extends AsyncTask<StatsHeaderViewHolder, Void, Void> {

        private WeakReference<ActivityCalendar> activityRef;
        private WeakReference<StatsHeaderViewHolder> cellRef;
        private int day;
        int dayCount = 0;
        int dayTotal = 0;
        String tagFilter;

        // the caches in use when the task started; a filter change or new data replaces them
        private SparseBooleanArray countLoaded;

        DayStatsTask(ActivityCalendar context, int day, String tagFilter) {
            activityRef = new WeakReference<>(context);
            this.day = day;
            this.tagFilter = tagFilter;
            countLoaded = context.dayCountLoaded;
        }

        @Override
        protected Void doInBackground(StatsHeaderViewHolder... params) {
            // The cell and activity are held weakly, so a pending query does not keep them alive.
            // If the activity is gone, the result is dropped; if the cell is, it is only cached.
            cellRef = new WeakReference<>(params[0]);
            ActivityCalendar activityCalendar = activityRef.get();
            if (activityCalendar == null || activityCalendar.isFinishing()) {
                return null;
            }
            NotesDatabase db = NotesDatabase.getInstance(activityCalendar);
            // load counts for day
            dayCount = (int) db.countNotesOnDate(day, true, tagFilter);
            dayTotal = (int) db.countNotesOnDate(day, false, tagFilter);
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            ActivityCalendar activityCalendar = activityRef.get();
            // Counts for caches that were replaced since the task started are dropped.
            if (activityCalendar == null || activityCalendar.isFinishing() ||
                    activityCalendar.dayCountLoaded != countLoaded) {
                return;
            }
            // save to cache, on the UI thread that reads it
            activityCalendar.setDayCount(day, dayCount);
            activityCalendar.setDayTotal(day, dayTotal);
            if (cellRef.get() == null) {
                return;
            }
            StatsHeaderViewHolder cell = cellRef.get();
            // Same colour thresholds as DayGridAdapter.getView, applied to the freshly loaded
            // total.
            int countColor = activityCalendar.colorGrey;
            if (dayTotal > 2) {
                countColor = activityCalendar.colorTextGray;
            }
            if (dayTotal > 5) {
                countColor = activityCalendar.colorTextBlack;
            }
            if (dayTotal > 9) {
                countColor = activityCalendar.colorAccent;
            }
            if (dayCount > 0) {
                cell.starsText.setText(String.valueOf(dayCount));
                cell.starIcon.setVisibility(View.VISIBLE);
                cell.separatorText.setVisibility(View.VISIBLE);
                cell.starsText.setTextColor(countColor);
                cell.separatorText.setTextColor(countColor);
            } else {
                cell.starsText.setText("");
                cell.starIcon.setVisibility(View.GONE);
                cell.separatorText.setVisibility(View.GONE);
            }
            if (dayTotal > 0) {
                cell.notesText.setText(String.valueOf(dayTotal));
                cell.notesText.setVisibility(View.VISIBLE);
                cell.emptyView.setVisibility(View.GONE);
                cell.notesText.setTextColor(countColor);
            } else if (tagFilter != null) {
                cell.notesText.setText(":-(");
                cell.notesText.setVisibility(View.VISIBLE);
                cell.notesText.setTextColor(countColor);
            } else {
                cell.notesText.setVisibility(View.GONE);
                cell.emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Back first closes an open details panel; only a second press leaves the activity.
     */
    @Override
    public void onBackPressed() {
        // close details view if open
        if (detailsPanel.getVisibility() == View.VISIBLE) {
            toggleDetails(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        // The tab id marks this screen in the tab bar managed by ActivityTabManager.
        setupTabs(R.id.activity_stats); // show tabs
        // Fresh caches for this instance; the tasks keep references to these objects to detect
        // later replacement.
        dayCounts = new SparseIntArray();
        dayTotals = new SparseIntArray();
        dayTexts = new SparseArray<>();
        thumbLoaded = new SparseBooleanArray(); // load detector for stats
        dayCountLoaded = new SparseBooleanArray();
        dateList = DateTextHelper.getRecentMonthKeys();
        // load font color
        colorGrey = ContextCompat.getColor(activityContext,
                R.color.colorGris);
        colorTextGray = ContextCompat.getColor(activityContext,
                R.color.textGray);
        colorTextBlack = ContextCompat.getColor(activityContext,
                R.color.textBlack);
        // In the dark theme the highest count colour falls back to the text black colour.
        colorAccent = AppSettings.getThemeColor(activityContext,
                R.attr.themeColorAccent);
        if (AppSettings.darkThemeActive) {
            colorAccent = colorTextBlack;
        }
        // The language code at start, compared in onResume to restart the screen when it changes.
        savedTheme2 = AppSettings.langCode;
        // This order is required: size first, then views, then the tile grid, then the buttons,
        // because each step uses fields set by the one before and toggleDetails below touches the
        // footer buttons.
        readScreenSize();
        registerScreenOffReceiver();
        setupStatsGrid();
        setupButtons();
        // load
        int loadedMonth = 0;
        boolean loadedDetails = false;
        if (savedInstanceState != null) {
            loadedMonth = savedInstanceState.getInt("currentYearMonth");
            // The details panel is only reopened in the tall layout, where it exists as a sliding
            // panel.
            loadedDetails = isLandscape
                    && savedInstanceState.getBoolean("isOpen");
            scrollPosition = savedInstanceState.getInt("position");
            // The filter is restored only if one was active; its selection string is parsed back
            // into a new CategoryLayoutBuilder.
            if (savedInstanceState.containsKey("cattagFilter")) {
                tagFilter = savedInstanceState.getString("cattagFilter");
                filterState = new CategoryLayoutBuilder(activityContext);
                filterState.parseSelectedIds(savedInstanceState
                        .getString("selectedCats"));
            }
            // show filter state
            updateFilterIcon(tagFilter != null);
        }
        // load month calendar if none saved and the screen is wider than high
        if (!isLandscape && loadedMonth == 0) {
            loadedMonth = dateList.get(0);
        }
        if (loadedMonth > 0) {
            showMonth(loadedMonth);
        }
        // show details list
        if (loadedDetails) {
            toggleDetails(true);
        }
    }

    @Override
    protected void onResume() {
        // Disables the enter transition so switching tabs does not animate.
        overridePendingTransition(0, 0);
        super.onResume();
        if (canRefresh) {
            setCurrentTab(R.id.activity_stats);
            // language change detector:
            if (!savedTheme2.equals(AppSettings.langCode)) {
                finish();
                Intent restartIntent = new Intent(getBaseContext(),
                        ActivityCalendar.class);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(restartIntent);
            } else {
                // detect media update
                if (AppSettings.statsNeedsRefresh) {
                    AppSettings.statsNeedsRefresh = false;
                    // new empty caches
                    dayCounts = new SparseIntArray();
                    dayTotals = new SparseIntArray();
                    dayTexts = new SparseArray<>();
                    thumbLoaded = new SparseBooleanArray();
                    dayCountLoaded = new SparseBooleanArray();
                    statsAdapter.notifyDataSetChanged();
                    statsList.invalidate();
                    toggleDetails(false);
                    // 0 never equals a month key, so the next showMonth rebuilds the day grid with
                    // new counts.
                    currentMonth = 0; // force new data
                    scrollPosition = 0;
                } else if (scrollPosition > 0) {
                    statsList.scrollToPosition(scrollPosition);
                    scrollPosition = 0;
                }
                // restore filter icon
                updateFilterIcon(tagFilter != null);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys written here are the ones onCreate reads back.
        savedInstanceState.putInt("currentYearMonth", currentMonth);
        savedInstanceState.putBoolean("isOpen",
                detailsPanel.getVisibility() == View.VISIBLE);
        // save list position
        View v = statsList.getChildAt(0);
        // Saves the adapter position of the first visible tile as the scroll position to restore.
        savedInstanceState.putInt("position", statsList.getChildAdapterPosition(v));
        // filter state
        if (this.tagFilter != null) {
            savedInstanceState.putString("cattagFilter", tagFilter);
            savedInstanceState.putString("selectedCats",
                    filterState.joinSelectedIds());
        }
    }

    /**
     * Slides the details panel in or out and moves the footer the other way; each slide lasts 300
     * ms.
     */
    private void toggleDetails(boolean show) {
        if (show) {
            // slide details panel in
            final TranslateAnimation anim1 = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            anim1.setDuration(300);
            // detail list on top
            detailsPanel.setVisibility(View.VISIBLE);
            detailsPanel.startAnimation(anim1);
            if (Build.VERSION.SDK_INT >= 21) {
                // The panel is raised over the tile list while it is open.
                detailsPanel.setElevation(1.0f);
                // push down main view
                statsList.setElevation(0.0f);
            }
            // slide down footer and disable its buttons
            final TranslateAnimation anim2 = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
            anim2.setDuration(300);
            // Footer buttons stop taking clicks while they are slid away.
            filterButton.setClickable(false);
            shareButton.setClickable(false);
            tagStatsButton.setClickable(false);
            footerView.startAnimation(anim2);
            // Hides the footer through a runnable posted with postOnAnimation.
            footerView.postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    footerView.setVisibility(View.GONE);
                }
            });
        } else {
            // slide details panel out
            final TranslateAnimation anim1 = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
            anim1.setDuration(300);
            detailsPanel.startAnimation(anim1);
            detailsPanel.postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    detailsPanel.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= 21) {
                        // restore elevations once the panel is gone
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                detailsPanel.setElevation(0.0f);
                                statsList.setElevation(1.0f);
                                if (isLandscape) {
                                    footerView.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 400);
                    }
                }
            });
            // slide up footer and enable its buttons
            final TranslateAnimation anim2 = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            anim2.setDuration(300);
            footerView.startAnimation(anim2);
            footerView.postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    footerView.setVisibility(View.VISIBLE);
                }
            });
            // Buttons take clicks again as soon as hiding starts, without waiting for the
            // animations.
            filterButton.setClickable(true);
            shareButton.setClickable(true);
            tagStatsButton.setClickable(true);
        }
    }

    /**
     * Show current category filter active state
     */
    private void updateFilterIcon(boolean isFilterOn) {
        // The active icon keeps its own colours; the inactive one is tinted with the footer button
        // theme colour.
        if (isFilterOn) {
            filterIcon.setImageResource(R.drawable.ic_filter_on);
            filterIcon.clearColorFilter();
        } else {
            filterIcon.setImageResource(R.drawable.ic_filter);
            filterIcon.setColorFilter(AppSettings.getThemeColor(this,
                    R.attr.themeColorButtonFooter));
        }
    }

    /**
     * Rebuilds the day grid only when a different month is asked for; in the tall layout it also
     * opens the details panel, or closes it when the same month is asked for again.
     */
    private void showMonth(final int yyyyMM) {
        if (currentMonth != yyyyMM) {
            monthText.setText(DateTextHelper.formatMonthYear(yyyyMM));
            int[] days;
            // save and show days for month
            days = DateTextHelper.getCalendarGridKeys(yyyyMM);
            // reset grid view to new data
            int rowCount = 6;
            if (isLandscape && days[35] <= 0) {
                rowCount = 5;
            }
            // Grid height is rows times the dp45 dimension, so a 5-row month is one row shorter
            // than a 6-row month; the row rule matches DayGridAdapter.getCount.
            int listHeight = rowCount * (int)
                    getResources().getDimension(R.dimen.dp45);
            ViewGroup.LayoutParams layoutParams = dayGrid.getLayoutParams();
            if (layoutParams == null) {
                dayGrid.setLayoutParams(new ViewGroup.LayoutParams(
                        screenWidth, listHeight));
            } else {
                layoutParams.height = listHeight;
                dayGrid.setLayoutParams(layoutParams);
            }
            // A new adapter per month carries that month's keys and the current filter.
            dayAdapter = new DayGridAdapter(this, days, tagFilter);
            dayGrid.setAdapter(dayAdapter);
            // set day click listener
            dayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Every cell gets an Integer tag in DayGridAdapter.getView, so the cast holds.
                    int dateId = (int) view.getTag();
                    if (dateId > 0) { // all days with 0 were disabled anyway
                        // A day with a cached total of 0 opens the add screen for that date
                        // (request 15); any other day opens the note list limited to that date
                        // (request 14).
                        if (dayTotals.get(dateId) == 0) {
                            // new note for this day
                            Intent addIntent = new Intent(getBaseContext(), ActivityAddAwe.class);
                            addIntent.putExtra("date", dateId);
                            startActivityForResult(addIntent, 15);
                        } else {
                            Intent showIntent = new Intent(getBaseContext(), ActivityAweList.class);
                            showIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            showIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            showIntent.putExtra("custom", 14);
                            // The list reads its date range from these shared settings; from and
                            // to are both the start time of the tapped day.
                            AppSettings.milisFrom = DateTextHelper.keyToMillis(dateId);
                            AppSettings.milisTo = DateTextHelper.keyToMillis(dateId);
                            // launch list result
                            startActivityForResult(showIntent, 14);
                        }
                    }
                }
            });
        }

        // The panel is opened after a 20 ms delay; the same-month check reads currentMonth before
        // it is updated below, so it compares with the month shown before this call.
        if (isLandscape) {
            if (detailsPanel.getVisibility() == View.GONE) {
                // open detail bar
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleDetails(true);
                    }
                }, 20);
            } else if (currentMonth == yyyyMM) {
                // close if already on for this month
                toggleDetails(false);
            }
        }

        currentMonth = yyyyMM;
    }


    /**
     * Adapter for the month tiles; every tile is a square of cellSize pixels and shows the month
     * of dateList at its position.
     */
    public class StatsAdapter extends RecyclerView.Adapter
            <DateStatsViewHolder> {

        int cellSize;

        StatsAdapter(Context context, int cellSize) {
            this.cellSize = cellSize;
        }

        @Override
        public void onBindViewHolder(final DateStatsViewHolder holder,
                                     int position) {
            // reset size
            ViewGroup.LayoutParams layoutParams = holder.rootView.getLayoutParams();
            if (layoutParams == null) {
                ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(
                        cellSize, cellSize);
                holder.rootView.setLayoutParams(layoutParams1);
            } else {
                layoutParams.height = cellSize;
                layoutParams.width = cellSize;
            }
            // get month to show
            final int dayKey = dateList.get(position);
            // add month title to view
            holder.dateTitle.setText(DateTextHelper.formatMonthShortYear(dayKey));
            holder.bgImage.setVisibility(View.GONE);
            holder.altText.setVisibility(View.GONE);
            // The month key on the image view lets ThumbnailTask tell whether a recycled tile
            // still shows its month.
            holder.bgImage.setTag(dayKey); // update view control
            // for month preview
            if (thumbLoaded.get(dayKey)) {
                // get from cache
                String imagePath = dayTexts.get(dayKey);
                if (imagePath != null) {
                    if (imagePath.isEmpty()) {
                        // nothing cached yet (or no picture available)
                        new ThumbnailTask(activityContext, cellSize,
                                dayKey, tagFilter).execute(holder);
                    } else if (imagePath.contains("/")) {
                        // show photo from file or network
                        ImageLoadTask task = new ImageLoadTask();
                        // Web addresses load through the image cache with the tag cleared, content
                        // URIs through the resolver and other paths from the file system.
                        if (imagePath.startsWith("http")) {
                            holder.bgImage.setTag(null);
                            task.loadCache(activityContext, imagePath, cellSize, true);
                        } else if (DateTextHelper.isContentUri(imagePath)) {
                            task.loadUri(activityContext, imagePath, cellSize, true);
                        } else {
                            task.loadImage(activityContext, imagePath, cellSize,
                                    false, true);
                        }
                        task.disableClick();
                        task.execute(holder.bgImage);
                    } else {
                        // show text
                        holder.altText.setText(imagePath);
                        holder.altText.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Marked before the task runs so rebinding this tile while the query is pending
                // does not start a second thumbnail task.
                thumbLoaded.put(dayKey, true);
                // load data async
                new ThumbnailTask(activityContext, cellSize,
                        dayKey, tagFilter).execute(holder);
            }
            // Counts are drawn from the cache when present; otherwise a StatsCellTask is started
            // for every such bind.
            if (dayCountLoaded.get(dayKey)) { // get from cache
                int starCount = dayCounts.get(dayKey);
                int noteCount = dayTotals.get(dayKey);
                if (starCount > 0) {
                    holder.starsCount.setText(String.valueOf(starCount));
                    holder.starIcon.setVisibility(View.VISIBLE);
                    holder.separator.setVisibility(View.VISIBLE);
                } else {
                    holder.starsCount.setText("");
                    holder.starIcon.setVisibility(View.GONE);
                    holder.separator.setVisibility(View.GONE);
                }
                if (noteCount > 0) {
                    holder.notesCount.setText(String.valueOf(
                            noteCount));
                } else {
                    // A month without notes shows ":-(" instead of a count.
                    holder.notesCount.setText(":-(");
                }
            } else {
                // new load
                new StatsCellTask(activityContext, dayKey, tagFilter)
                        .execute(holder);
            }
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // show days for month
                    showMonth(dayKey);
                    // scroll clicked cell towards the top
                    final int scrollPosY = view.getTop() - AppSettings.dp15Px;
                    statsList.smoothScrollBy(0, scrollPosY);
                }
            });
            // new image (long press)
            holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // new load
                    new ThumbnailTask(activityContext, cellSize,
                            dayKey, tagFilter)
                            .execute(holder);
                    return true;
                }
            });
        }

        @Override
        public DateStatsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // parent here is the recycler view not tile
            return new DateStatsViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.cell_calendar_stats, parent, false));
        }

        @Override
        public int getItemCount() {
            // One tile per month key.
            return dateList.size();
        }

    }

    /**
     * text for month stats (grid view)
     */
    public static class StatsCellTask extends AsyncTask<DateStatsViewHolder, Void, Void> {

        private WeakReference<ActivityCalendar> activityRef;
        private WeakReference<DateStatsViewHolder> cellRef;
        private int day;
        int dayCount = 0;
        int dayTotal = 0;
        String tagFilter;

        // the caches in use when the task started; a filter change or new data replaces them
        private SparseBooleanArray countLoaded;

        StatsCellTask(ActivityCalendar context, int day, String tagFilter) {
            activityRef = new WeakReference<>(context);
            this.day = day;
            this.tagFilter = tagFilter;
            countLoaded = context.dayCountLoaded;
        }

        @Override
        protected Void doInBackground(DateStatsViewHolder... params) {
            cellRef = new WeakReference<>(params[0]);
            ActivityCalendar activityCalendar = activityRef.get();
            if (activityCalendar == null || activityCalendar.isFinishing()) {
                return null;
            }
            NotesDatabase db = NotesDatabase.getInstance(activityCalendar);
            // load counts for month
            dayCount = (int) db.countNotesInMonth(day, true, tagFilter);
            dayTotal = (int) db.countNotesInMonth(day, false, tagFilter);
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            ActivityCalendar activityCalendar = activityRef.get();
            // Counts for caches that were replaced since the task started are dropped.
            if (activityCalendar == null || activityCalendar.isFinishing() ||
                    activityCalendar.dayCountLoaded != countLoaded) {
                return;
            }
            // save to cache, on the UI thread that reads it
            activityCalendar.setDayCount(day, dayCount);
            activityCalendar.setDayTotal(day, dayTotal);
            DateStatsViewHolder cell = cellRef.get();
            // a recycled tile that now shows another month keeps its own counts
            if (cell == null || cell.getAdapterPosition() == RecyclerView.NO_POSITION
                    || activityCalendar.dateList.get(cell.getAdapterPosition()) != day) {
                return;
            }
            if (dayCount > 0) {
                cell.starsCount.setText(String.valueOf(dayCount));
                cell.starIcon.setVisibility(View.VISIBLE);
                cell.separator.setVisibility(View.VISIBLE);
            } else {
                cell.starsCount.setText("");
                cell.starIcon.setVisibility(View.GONE);
                cell.separator.setVisibility(View.GONE);
            }
            if (dayTotal > 0) {
                cell.notesCount.setText(String.valueOf(dayTotal));
            } else {
                cell.notesCount.setText(":-(");
            }
        }
    }

    /**
     * Photo for month stats (grid view or alt. text)
     */
    public static class ThumbnailTask extends AsyncTask<DateStatsViewHolder, Void, ThumbnailState> {

        private WeakReference<ActivityCalendar> activityRef;
        private WeakReference<ImageView> imageRef;
        private WeakReference<TextView> textRef;
        private int day, size;
        /**
         * Both strings start empty; the path stays empty when the query finds no media, and the
         * title is filled only when a found path yields no image.
         */
        private String textValue = "";
        private String imagePath = "";
        private String tagFilter;

        // the caches in use when the task started; a filter change or new data replaces them
        private SparseBooleanArray thumbLoaded;

        ThumbnailTask(ActivityCalendar context, int size, int day, String tagFilter) {
            activityRef = new WeakReference<>(context);
            this.size = size;
            this.day = day;
            this.tagFilter = tagFilter;
            thumbLoaded = context.thumbLoaded;
        }

        @Override
        protected ThumbnailState doInBackground(DateStatsViewHolder... params) {
            imageRef = new WeakReference<>(params[0].bgImage);
            textRef = new WeakReference<>(params[0].altText);
            // This state is returned unchanged when the activity is gone or the query finds no
            // media path.
            ThumbnailState thumbnailState = new ThumbnailState();
            thumbnailState.setState(2);
            ActivityCalendar contextActivity = activityRef.get();
            if (contextActivity == null || contextActivity.isFinishing()) {
                return thumbnailState;
            }
            NotesDatabase db = NotesDatabase.getInstance(contextActivity);
            // load preview path
            imagePath = db.pickRandomMediaPath(day, tagFilter, true);
            if (!imagePath.isEmpty()) {
                // Web images are not fetched here; a cancelled and done state tells onPostExecute
                // to hand the address to Glide.
                if (imagePath.startsWith("http")) {
                    // online images are loaded later
                    thumbnailState = new ThumbnailState();
                    thumbnailState.cancel();
                    thumbnailState.setStateDone();
                } else if (DateTextHelper.isContentUri(imagePath)) {
                    // Content URIs are decoded through Uri.parse, other paths as files; both are
                    // scaled to the tile size.
                    thumbnailState = BitmapUtils.loadThumbnail(contextActivity, Uri.parse(imagePath), size,
                            false, true, true);
                } else {
                    thumbnailState = BitmapUtils.loadThumbnail(contextActivity, imagePath, size,
                            false, true, true);
                }
                // A path that yields no image falls back to the month title.
                if (thumbnailState.isStateNone()) {
                    // no image, get title for month instead
                    textValue = db.getTitleForMonth(day, tagFilter);
                }
            }
            return thumbnailState;
        }

        @Override
        protected void onPostExecute(ThumbnailState result) {
            super.onPostExecute(result);
            ActivityCalendar contextActivity = activityRef.get();
            // Results for caches that were replaced since the task started are dropped.
            if (contextActivity == null || contextActivity.isFinishing()
                    || contextActivity.thumbLoaded != thumbLoaded) {
                return;
            }
            // save the path or the title to cache, on the UI thread that reads it
            if (!imagePath.isEmpty()) {
                // A found path is cached as the title when no image came of it, or as the path;
                // with no path nothing is cached, so a rebind leaves the tile blank.
                contextActivity.setDayText(day, result.isStateNone() ? textValue : imagePath);
            }
            // A title is shown only if the tile still shows this month or its tag was cleared for
            // a web image.
            if (!textValue.isEmpty()) { // show text:
                // a recycled tile that now shows another month keeps its own text
                if (imageRef.get().getTag() != null && !imageRef.get().getTag().equals(day)) {
                    return;
                }
                textRef.get().setText(textValue);
                textRef.get().setVisibility(View.VISIBLE);
                imageRef.get().setVisibility(View.GONE);
            } else if (imageRef.get() != null) { // show thumbnail
                // The tag is this tile's month key, or null after a web image load cleared it.
                Object tag = imageRef.get().getTag();
                int tagDay;
                if (tag instanceof Integer) {
                    tagDay = (int) tag;
                } else if (tag != null) {
                    tagDay = (int) imageRef.get().getTag();
                } else {
                    tagDay = 0;
                }
                // don't change other views
                if (tag == null || tagDay == day) {
                    // A cancelled result with a path means a web image; Glide loads it at the tile
                    // size with placeholder and error images, and the tag is cleared so later
                    // tasks treat the tile as free.
                    if (result.isCancelled() && !imagePath.isEmpty()) {
                        // load online image
                        imageRef.get().setMinimumWidth(size);
                        imageRef.get().setMinimumHeight(size);
                        imageRef.get().setTag(null);
                        Glide.with(contextActivity).load(imagePath)
                                .thumbnail(0.1f).centerCrop()
                                .override(size, size)
                                .placeholder(R.drawable.ic_online_photo)
                                .error(R.drawable.ic_noimg_cloud_sqr)
                                .into(imageRef.get());
                    } else if (!result.isStateNone()) {
                        // A decoded local bitmap is shown and the title text hidden.
                        imageRef.get().setImageBitmap(result.getBitmap());
                        imageRef.get().setVisibility(View.VISIBLE);
                        textRef.get().setVisibility(View.GONE);
                    } else {
                        // state none, no image to show
                        imageRef.get().setVisibility(View.GONE);
                    }
                }
            }
        }
    }


    /**
     * Called when the filter dialog is confirmed; it rebuilds tagFilter from the chosen categories
     * and reloads all counts and thumbnails.
     */
    @Override
    public void onFilter(androidx.fragment.app.DialogFragment dialog) {
        if (FilterDialog2.class.equals(dialog.getClass())) {

            // The dialog's selection replaces the stored one and is saved with the instance state.
            filterState = ((FilterDialog2) dialog).getSelector();

            // set category filter
            List<ColorItem> categories = filterState.getSelectedCategories(((FilterDialog2) dialog).isSuperActive());
            tagFilter = null;
            // multi category filter as db query, also embrace around them
            StringBuilder catTagBuilder = new StringBuilder();
            // Example: ids 3 and 7 give (cats LIKE "%|3|%" OR cats LIKE "%|7|%"); a null or empty
            // selection leaves tagFilter null, meaning no filter.
            if (categories != null && !categories.isEmpty()) {
                for (int i = 0; i < categories.size(); i++) {
                    if (i == 0) {
                        catTagBuilder.append("(cats LIKE \"%|")
                                .append(categories.get(i).getId())
                                .append("|%\"");
                    } else {
                        catTagBuilder.append(" OR cats LIKE \"%|")
                                .append(categories.get(i).getId())
                                .append("|%\"");
                    }
                }
                tagFilter = catTagBuilder.toString() + ")";
            }
            updateFilterIcon(tagFilter != null);

            // on return reload!
            dayCounts = new SparseIntArray();
            dayTotals = new SparseIntArray();
            dayTexts = new SparseArray<>();
            thumbLoaded = new SparseBooleanArray();
            dayCountLoaded = new SparseBooleanArray();
            statsAdapter.notifyDataSetChanged();
            statsList.invalidate();
            statsList.scrollToPosition(0);
            // the month's days count by the new filter too
            if (dayAdapter != null) {
                dayAdapter.tagFilter = tagFilter;
                dayAdapter.notifyDataSetChanged();
            }
        }
    }

    private void setupButtons() {
        // filter

        filterButton = findViewById(R.id.button_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored selection is created on first use and keeps its value between dialog
                // openings.
                if (filterState == null) {
                    filterState = new CategoryLayoutBuilder(activityContext);
                }
                // launch category filter dialog
                try {
                    FilterDialog2 addCategoryDialog = new FilterDialog2();
                    // pass a copy of the current selection
                    CategoryLayoutBuilder box = new CategoryLayoutBuilder(activityContext);
                    box.setSelectedCategories(filterState.getSelectedCategories(false));
                    addCategoryDialog.setSelector(box, false);
                    // show throws IllegalStateException when called after the activity state was
                    // saved; the tap is then ignored.
                    addCategoryDialog.show(getSupportFragmentManager(), "DialogFiltersCalendar");
                } catch (IllegalStateException ex) {
                }
            }
        });

        // share

        shareButton = findViewById(R.id.button_send_calendar);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchIntent = new Intent(getApplicationContext(), ActivityCalendarShare.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(launchIntent);
            }
        });

        // Opens the tag statistics screen without animation, reusing an existing instance.
        tagStatsButton = findViewById(R.id.button_tag_stats);
        tagStatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchIntent = new Intent(getApplicationContext(), ActivityStats.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(launchIntent);
            }
        });


        ImageView tagStatsIcon = findViewById(R.id.icon_tag_stats);
        // With a dark theme that darkThemeActive does not report, the icon is tinted white;
        // otherwise it gets the accent colour.
        if (!AppSettings.darkThemeActive && AppSettings.isDarkTheme()) {
            tagStatsIcon.setColorFilter(Color.WHITE);
        } else {
            tagStatsIcon.setColorFilter(AppSettings.getThemeColor(this,
                    R.attr.themeColorAccent));
        }

    }

    /**
     * Sets the tile size and column count from the screen size and attaches the tile adapter;
     * readScreenSize and registerScreenOffReceiver must run first.
     */
    private void setupStatsGrid() {
        // two columns, more if the wide screen has room for them
        int gridColumnCount = 2, cellWidth;
        if (isLandscape) {
            // In the tall layout two columns share the width less five spacings: a 1080 px width
            // with 10 px spacing gives (1080 - 50) / 2 = 515 px.
            cellWidth = (screenWidth - AppSettings.gridSpacingPx * 5) / 2;
        } else {
            // In the wide layout the columns that fit are the inner width divided by half the
            // usable height; example with 2000 x 1000 px, 10 px spacing, 200 px header and 20 px
            // padding: height 475, inner width 890, 1 column fits, so 2 are kept and each cell is
            // (890 - 20) / 2 = 435 px.
            int itemHeight = (screenHeight - AppSettings.gridSpacingPx * 5) / 2;
            int innerWidth = (screenWidth
                    - (int) getResources().getDimension(R.dimen.header)
                    - AppSettings.gridPaddingPx) / 2;
            int numColumns = innerWidth / itemHeight;
            if (numColumns >= 2) {
                gridColumnCount = numColumns;
            }
            cellWidth = (innerWidth - AppSettings.gridPaddingPx) / gridColumnCount;
        }

        // A layout manager set by the layout is reused with the new span count; otherwise one is
        // created.
        GridLayoutManager glm = (GridLayoutManager) statsList.getLayoutManager();
        if (glm == null) {
            glm = new GridLayoutManager(activityContext, gridColumnCount);
        } else {
            glm.setSpanCount(gridColumnCount);
        }
        statsList.setLayoutManager(glm);
        statsAdapter = new StatsAdapter(this, cellWidth);
        statsList.setAdapter(statsAdapter);
    }
}
