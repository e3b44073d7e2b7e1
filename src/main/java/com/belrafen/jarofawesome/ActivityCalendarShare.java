/*
 * Shows one year as a grid of day cells, each with a photo picked at random from the notes
 * database, and exports the whole grid as a single PNG to share. onCreate reads the screen size,
 * finds the views, loads the year's day codes and builds the grid. DayAdapter then starts one
 * ImageLoadTask per day on first bind. Each task records the chosen path in imagePaths, while
 * loadedFlags marks which days have already been asked for. The filter dialog reports back through
 * onFilter, which rebuilds the category clause, may switch the year, and drops both caches so
 * every cell picks again. The saved share Uri is kept in a static field and handed to
 * UriImportTask on the next onResume.
 */
package com.belrafen.jarofawesome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.media.DateStatsViewHolder;
import com.belrafen.jarofawesome.media.ThumbnailState;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.BitmapUtils;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.StorageFiles;
import com.belrafen.jarofawesome.utils.UriImportTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This activity is leveraged to produce a calendar with a background
 * photo per day. This calendar is also exportable as a single image for easy sharing.
 */

public class ActivityCalendarShare extends ActivityTabManager
        implements FilterDialog2.FilterDialogListener {
    View sharedByView, shareContainer;
    TextView headerText;
    RecyclerView recyclerView;
    ImageView filterIcon;
    DayAdapter adapter;
    List<Integer> days;
    int year;
    int currentYearMonth = 0;
    boolean landscape;
    ScrollView scrollView;
    int screenWidth, screenHeight;
    ActivityCalendarShare activity = this;
    int scrollPosition = 0;
    CategoryLayoutBuilder categoryFilter = null;
    String catTagFilter = null;
    boolean superFilter = true;
    /**
     * Set when a share intent is built and consumed (then cleared) by the next onResume, so it
     * survives the trip out to the share target.
     */
    static Uri pendingShareUri;
    /**
     * Day code to chosen media path, written only by ImageLoadTask.onPostExecute and only for a
     * non-empty path that loaded.
     */
    SparseArray<String> imagePaths;
    /**
     * Days whose first random pick has already been started; a set flag with no path means the
     * cell stays empty until clicked.
     */
    SparseBooleanArray loadedFlags;

    /**
     * Binds one square cell per entry of days, all the same pixel size computed in setupGrid.
     */
    public class DayAdapter extends RecyclerView.Adapter<DateStatsViewHolder> {
        int cellSize;

        DayAdapter(Context context, int size) {
            cellSize = size;
        }

        @Override
        public DateStatsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DateStatsViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_calendar_send, parent, false));
        }

        @Override
        public int getItemCount() {
            return days.size();
        }

        @Override
        public void onBindViewHolder(DateStatsViewHolder holder, int position) {
            // Forces each recycled cell to exactly cellSize by cellSize, whether or not the
            // inflated view came with layout params.
            ViewGroup.LayoutParams params = holder.rootView.getLayoutParams();
            if (params == null) {
                holder.rootView.setLayoutParams(new ViewGroup.LayoutParams(cellSize, cellSize));
            } else {
                holder.rootView.getLayoutParams().height = holder.rootView.getLayoutParams().width = cellSize;
            }
            final int day = days.get(position);
            holder.dateTitle.setText(DateTextHelper.getDayLabel(day));
            holder.bgImage.setVisibility(View.GONE);
            // The day tag lets ImageLoadTask.onPostExecute discard a result when this holder has
            // since been rebound to another day.
            holder.bgImage.setTag(day);
            if (loadedFlags.get(day)) {
                //already loaded the image for this day. Show it now
                String path = imagePaths.get(day);
                if (path != null && !path.isEmpty()) {
                    //an actual path
                    com.belrafen.jarofawesome.utils.ImageLoadTask task2 = new com.belrafen.jarofawesome.utils.ImageLoadTask();
                    // Remote paths go through the cache loader, and the day tag is cleared first
                    // because that path no longer uses the day check.
                    if (path.startsWith("http")) {
                        holder.bgImage.setTag(null);
                        task2.loadCache(activity, path, cellSize, true);
                    } else if (DateTextHelper.isUriPath(path)) {
                        task2.loadUri(activity, path, cellSize, true);
                    } else {
                        task2.loadImage(activity, path, cellSize, false, true);
                    }
                    task2.disableClick();
                    task2.execute(holder.bgImage);
                } else if (path != null) { //empty path, should pick another
                    new ImageLoadTask(activity, cellSize, day, catTagFilter, superFilter).execute(holder);
                }
                //else if null should ignore
            } else {
                //no previous path, should load preset for this day.
                loadedFlags.put(day, true); //was not loaded yet. Do this only the first time.
                new ImageLoadTask(activity, cellSize, day, catTagFilter, superFilter).execute(holder);
            }

            // A tap always runs a new random pick for the day; if it finds a photo it overwrites
            // that day's cached path.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //allow giving a new path for this day
                    new ImageLoadTask(activity, cellSize, day, catTagFilter, superFilter).execute(holder);
                }
            });
        }
    }


    /**
     * Sets date to the calendar header, among others.
     */
    private void loadYear(int yearCode) {
        // A zero code falls back to the current year code from DateTextHelper.
        if (yearCode == 0) {
            yearCode = DateTextHelper.getCurrentYearCode();
        }
        // Replaces the list the adapter reads from; callers must notify the adapter afterwards, as
        // onFilter does.
        days = DateTextHelper.getDayCodes(yearCode);

        //Main title
        headerText.setText(getString(R.string.my_memories_year, yearCode));

    }

    private void findViews() {
        recyclerView = findViewById(R.id.calendar_grid);
        shareContainer = findViewById(R.id.calendar_share_container);
        headerText = findViewById(R.id.calendar_share_header);
        sharedByView = findViewById(R.id.calendar_shared_by);
        scrollView = findViewById(R.id.calendar_land_scroll);
        findViewById(R.id.footer);
        filterIcon = findViewById(R.id.icon_filter);
    }

    /**
     * Fills screenWidth, screenHeight and landscape, which setupGrid and onResume read, so this
     * must run before both.
     */
    private void readScreenSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        //Yeah, deprecated, so what?
        display.getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        landscape = screenHeight > screenWidth;
    }

    private void setupClickListeners() {
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), ActivityCalendar.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });

        // The dialog gets a new CategoryLayoutBuilder seeded with the current selection, so edits
        // land there and reach categoryFilter only through onFilter.
        findViewById(R.id.button_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (categoryFilter == null) {
                    categoryFilter = new CategoryLayoutBuilder(activity);
                }
                try {
                    FilterDialog2 newFragment = new FilterDialog2();
                    CategoryLayoutBuilder cl = new CategoryLayoutBuilder(activity);
                    cl.setSelectedCategories(categoryFilter.getSelectedCategories(false));
                    newFragment.setSelector(cl, true);
                    newFragment.setSuperSelected(superFilter);
                    newFragment.setSelectedYear(year);
                    newFragment.show(getSupportFragmentManager(), "DialogFiltersCalendar");
                } catch (IllegalStateException e) {
                    //ignored: the dialog cannot be shown once the state has been saved
                }
            }
        });

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "shared by" line is shown only while the capture runs and is hidden again
                // right after it.
                sharedByView.setVisibility(View.VISIBLE);
                final String newTitle = headerText.getText().toString();
                // Runs of non-word characters become one underscore, e.g. "My memories 2024" gives
                // "My_memories_2024", used as the PNG file name.
                final String imgTitle = newTitle.replaceAll("\\W+", "_");
                // Delayed by 10 ms to ensure the above view change is effective
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Uri imageUri = null;

                        // The bitmap comes from shareContainer, so only what is laid out inside it
                        // ends up in the image.
                        Bitmap b = BitmapUtils.captureView(shareContainer, -1);
                        if (b != null) {
                            imageUri = BitmapUtils.saveBitmap(activity, b,
                                    getString(R.string.saved_notes_dir), imgTitle + ".png");
                        }// else could not allocate, may not do anything?

                        sharedByView.setVisibility(View.GONE);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        if (imageUri != null) {
                            // Remember the uri for later
                            pendingShareUri = imageUri;
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.setType("image/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                            String text = activity.getString(R.string.shared_from, newTitle);
                            shareIntent.putExtra(Intent.EXTRA_TITLE, text);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
                            // Check if intent can be resolved
                            if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                                // On API 30 and above the intent is started directly, and the
                                // chooser is only a fallback if that throws; below 30 the chooser
                                // is always used.
                                if (AppSettings.apiAtLeast30) {
                                    try {
                                        activity.startActivity(shareIntent);
                                    } catch (Exception e) {
                                        try {
                                            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.compartir_usando)));
                                        } catch (Exception e2) {
                                            Toast toast = Toast.makeText(activity, "Intent Error:\n" + e2.getMessage(), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        }
                                    }
                                } else //noinspection deprecation
                                {
                                    activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.compartir_usando)));
                                }
                            }

                        } else {
                            // The error text names the storage dir when the bitmap existed but
                            // saving failed, "path error" if no dir was returned, and "no memory"
                            // if capture gave no bitmap.
                            File dir = StorageFiles.getStorageDir(activity, "temp");
                            String path = (b != null)
                                    ? (dir != null) ? dir.getPath() : "path error"
                                    : "no memory";
                            String msg_error = activity.getString(R.string.msg_save_error, path);
                            Toast.makeText(activity, msg_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }, 10);
            }
        });

    }

    private void setupGrid() {
        // Worked example: a 1080 px dimension with apiSpaceWidth 10 and apiPadding 20 gives (1080
        // - 30 - 40) / 3 = 336 px per cell, using integer division.
        int cellSize = landscape ? screenWidth : screenHeight;
        cellSize = (cellSize - AppSettings.apiSpaceWidth * 3 - 2 * AppSettings.apiPadding) / 3;
        int cols = landscape ? 3 : 4;

        // Reuses a layout manager already set on the view, only changing its span count.
        GridLayoutManager gridLayoutManager =
                (GridLayoutManager) recyclerView.getLayoutManager();
        if (gridLayoutManager == null) {
            gridLayoutManager = new GridLayoutManager(activity, cols);
        } else {
            gridLayoutManager.setSpanCount(cols);
        }
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new DayAdapter(this, cellSize);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calendar_share);
        // Steps below depend on order: findViews must set headerText before loadYear, and
        // readScreenSize must run before setupGrid.
        setupTabs(R.id.activity_stats);

        imagePaths = new SparseArray<>();
        loadedFlags = new SparseBooleanArray();
        readScreenSize();
        findViews();
        loadYear(year = AppSettings.currentDayCode);
        setupGrid();
        setupClickListeners();
        // cattagFilter and selectedCats are saved as a pair, so categoryFilter is rebuilt whenever
        // the clause is restored.
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("position");
            if (savedInstanceState.containsKey("cattagFilter")) {
                catTagFilter = savedInstanceState.getString("cattagFilter");
                categoryFilter = new CategoryLayoutBuilder(activity);
                categoryFilter.parseSelectedIds(savedInstanceState.getString("selectedCats"));
            }
            superFilter = savedInstanceState.getBoolean("superFilter");
            updateFilterIcon(catTagFilter != null);
        }
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();
        // canRefresh comes from ActivityTabManager; when it is false none of the resume work below
        // runs.
        if (canRefresh) {
            setCurrentTab(R.id.activity_stats);
            // The saved position is applied once, then reset so later resumes do not jump back to
            // it.
            if (scrollPosition > 0) {
                recyclerView.scrollToPosition(scrollPosition);
                scrollPosition = 0;
            }

            if (!landscape) {
                //scroll back to the top
                Handler handler = new Handler();
                // Scrolls the outer ScrollView back to the top 200 ms after resume.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        scrollView.smoothScrollTo(0, 0);
                    }
                }, 200);
            }

            // Hands the Uri saved by the last share to UriImportTask, then clears it so it is
            // processed once.
            if (pendingShareUri != null) {
                new UriImportTask(activity, pendingShareUri).execute();
                pendingShareUri = null;
            }

            updateFilterIcon(catTagFilter != null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("currentYearMonth", currentYearMonth);

        // Stores the adapter position of the first attached child; onResume scrolls back to it
        // only if it is above 0.
        View v = recyclerView.getChildAt(0);
        int position = recyclerView.getChildAdapterPosition(v);
        state.putInt("position", position);
        if (catTagFilter != null) {
            state.putString("cattagFilter", catTagFilter);
            // categoryFilter is non-null whenever catTagFilter is, since onFilter sets both;
            // parseSelectedIds in onCreate reads this string back.
            state.putString("selectedCats", categoryFilter.joinSelectedIds());
        }
        state.putBoolean("superFilter", superFilter);
    }

    @Override
    public void onFilter(DialogFragment dialog) {
        // The exact class is compared, so only a FilterDialog2 instance itself is handled here.
        if (FilterDialog2.class.equals(dialog.getClass())) {
            FilterDialog2 fr = ((FilterDialog2) dialog);
            superFilter = fr.isSuperActive();
            categoryFilter = fr.getSelector();
            List<ColorItem> selectedColors = null;
            selectedColors = categoryFilter.getSelectedCategories(superFilter);
            catTagFilter = null;
            StringBuilder filter = new StringBuilder();
            // Builds a clause matching ids wrapped in pipes, e.g. ids 3 and 7 give (cats LIKE
            // "%|3|%" OR cats LIKE "%|7|%"). An empty selection leaves catTagFilter null, which
            // means no category filter.
            if (selectedColors != null && !selectedColors.isEmpty()) {
                for (int i = 0; i < selectedColors.size(); i++) {
                    if (i == 0) {
                        filter.append("(cats LIKE \"%|")
                                .append(selectedColors.get(i).getId())
                                .append("|%\"");
                    } else {
                        filter.append(" OR cats LIKE \"%|")
                                .append(selectedColors.get(i).getId())
                                .append("|%\"");
                    }
                }
                filter.append(")"); // closing query
                catTagFilter = filter.toString();
            }
            updateFilterIcon(catTagFilter != null);

            // Reload the year only if it has changed
            int oldYear = year;
            if ((year = fr.getSelectedYear()) != oldYear) {
                loadYear(year);
            }

            // Remove all cached paths and flags
            imagePaths = new SparseArray<>();
            loadedFlags = new SparseBooleanArray();
            // After the reset every bound cell takes the first-load branch and picks again with
            // the new filter and year.
            adapter.notifyDataSetChanged();
            recyclerView.invalidate();

        }
    }

    private void updateFilterIcon(boolean filtered) {
        // The "on" drawable carries its own colour, while the plain icon is tinted with the
        // theme's footer button colour.
        if (filtered) {
            filterIcon.setImageResource(R.drawable.ic_filter_on);
            //No coloredIcon, the image has the color
            filterIcon.clearColorFilter();
        } else {
            filterIcon.setImageResource(R.drawable.ic_filter);
            filterIcon.setColorFilter(AppSettings.getThemeColor(this,
                    R.attr.themeColorButtonFooter));
        }
    }

    /**
     * Picks a random media path for one day off the main thread and shows it in a cell. A weak
     * activity reference lets the task end quietly once the activity is gone.
     */
    public static class ImageLoadTask extends AsyncTask<DateStatsViewHolder, Void, ThumbnailState> {
        private WeakReference<ImageView> targetView;
        private WeakReference<ActivityCalendarShare> activityRef;
        private SparseArray<String> paths;
        private String photoUrl = "";
        private int day;
        private int cellSize;
        private String catTag;
        private boolean superFilter;

        // Constructor takes the task parameters
        ImageLoadTask(ActivityCalendarShare activity, int cellSize, int day, String catTag, boolean superFilter) {
            activityRef = new WeakReference<>(activity);
            // Keeps the map that exists now, so results go to this map even if onFilter later
            // replaces the activity's field.
            paths = activity.imagePaths;
            this.cellSize = cellSize;
            this.day = day;
            this.catTag = catTag;
            this.superFilter = superFilter;
        }

        @Override
        protected ThumbnailState doInBackground(DateStatsViewHolder... holder) {
            targetView = new WeakReference<>(holder[0].bgImage);
            ThumbnailState thumbState = new ThumbnailState();
            // This starting state is returned as is when the activity is gone or the database
            // gives an empty path.
            thumbState.setState(2);
            ActivityCalendarShare activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                NotesDatabase db = NotesDatabase.getInstance(activity);
                photoUrl = db.pickRandomMediaPath(day, catTag, superFilter);

                if (!photoUrl.isEmpty()) {
                    // Remote URLs are not fetched here; a cancelled state tells onPostExecute to
                    // hand the URL to Glide on the main thread.
                    if (photoUrl.startsWith("http")) {
                        //asynchronously load the image
                        thumbState = new ThumbnailState();
                        thumbState.cancel();
                    } else {
                        //synchronous load! (it still is an AsyncTask, though)
                        if (DateTextHelper.isUriPath(photoUrl)) {
                            thumbState = BitmapUtils.loadThumbnail(activity, Uri.parse(photoUrl),
                                    cellSize, false, true, true);
                        } else {
                            thumbState = BitmapUtils.loadThumbnail(activity, photoUrl,
                                    cellSize, false, true, true);
                        }
                    }

                }
            }
            return thumbState;
        }

        @Override
        protected void onPostExecute(ThumbnailState newImgState) {
            super.onPostExecute(newImgState);
            ActivityCalendarShare activity = activityRef.get();
            // Check if the activity is still visible
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The path is cached only when a photo was found and the state is not "none", so days
            // with no photo are never written.
            if (!photoUrl.isEmpty() && !newImgState.isStateNone()) {
                paths.put(day, photoUrl);
            }
            if (targetView.get() != null) {
                Object tag = targetView.get().getTag();
                int targetDay;
                if (tag instanceof Integer) {
                    targetDay = (int) tag;
                } else if (tag != null) {
                    targetDay = (Integer) targetView.get().getTag();
                } else {
                    targetDay = 0;
                }


                // A null tag is accepted because remote loads clear it. Otherwise the result
                // applies only if the view still shows the same day, e.g. a task for day A is
                // dropped once the holder has been rebound to day B.
                if (tag == null || targetDay == day) {
                    if (newImgState.isCancelled() && !photoUrl.isEmpty()) {
                        // Minimum size keeps the cell square while Glide shows its placeholder;
                        // the tag is cleared because Glide stores its own request in the view's
                        // tag.
                        targetView.get().setMinimumWidth(cellSize);
                        targetView.get().setMinimumHeight(cellSize);
                        targetView.get().setTag(null);
                        // It will load asynchronously
                        Glide.with(activity).load(photoUrl)
                                .thumbnail(0.1f)
                                .centerCrop()
                                .override(cellSize, cellSize)
                                .placeholder(R.drawable.ic_online_photo)
                                .error(R.drawable.ic_noimg_cloud_sqr)
                                .into(targetView.get());

                    } else if (!newImgState.isStateNone()) {

                        // Loading successful! just show it
                        targetView.get().setImageBitmap(newImgState.getBitmap());
                        targetView.get().setVisibility(View.VISIBLE);

                    } else {
                        // It has no photo
                        targetView.get().setVisibility(View.GONE);
                    }
                }
            }
        }
    }

}
