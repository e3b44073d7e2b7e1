/*
 * Lets the user pick up to a limit of photos, plus videos when mmediaEntitled is set, that the
 * media store records as added on one chosen day, and returns them as one string. onCreate reads
 * the day and the limit from saved state or the launching intent, builds the grid, then shows the
 * day and starts a load. Every day change goes through refreshDateLabel, which checks the
 * read-storage permission and runs MediaLoadTask. The task queries each media collection off the
 * UI thread and hands the found URIs to PhotoAdapter, whose cell taps add to or remove from
 * selectedUris. OK returns selectedUris joined with ";" under "selectedUris", the same format kept
 * across recreation.
 */
package com.belrafen.jarofawesome;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.media.ImageCellViewHolder;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.ImageLoadTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Also listens to the three dialogs it opens: calendar and typed-date results arrive in
 * onDateSelected and onDialogConfirmed and end in setDate, and the permission rationale's
 * confirmation leads to the permission request.
 */
public class ActivityGalleryDate extends ThemedActivity implements DatePickerDialog2.DatePickerListener, DateInputDialog.DateInputListener, ConfirmDialog.ConfirmDialogListener{

    View emptyView;
    RecyclerView mediaGrid;
    ImageView dateIcon;
    TextView dateText;
    ImageView okIcon;
    View okButton;

    ActivityGalleryDate activity = this;
    int accentColor, accentDarkColor, accentMedColor, footerColor;
    int grayColor, whiteColor;
    int secondsPerDay = 86400;
    /**
     * Start of the query window in epoch seconds; the load matches DATE_ADDED from this value up
     * to, but not including, this value plus secondsPerDay. It is multiplied by 1000 wherever a
     * dialog or the formatter needs milliseconds.
     */
    long dateSeconds;//seconds
    /**
     * Kept in step with selectedUris by updateOkState; the OK tap does nothing while it is false.
     */
    boolean hasSelection = false;

    /**
     * Replaced as a whole by each finished MediaLoadTask, never edited in place here.
     */
    List<Uri> allUris; //all URIs for the selected date
    /**
     * Survives day changes, so items picked on one day stay picked while another day is shown, and
     * they still count against maxPhotos.
     */
    List<Uri> selectedUris; // URIs already selected
    int maxPhotos; //total photos permitted, 6 by default

    ContentResolver resolver;
    PhotoAdapter adapter;
    int screenWidth; // screen width in pixels
    int gridHeight;
    boolean isPortrait;
    /**
     * Only the row id is read; the full item URI is rebuilt from the collection URI in
     * queryUrisForDate.
     */
    String[] idProjection = new String[]{MediaStore.MediaColumns._ID};

    /**
     * Needs okButton and okIcon from initViews and a non-null selectedUris, so onCreate calls it
     * after both.
     */
    private void bindListeners() {
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A guard instead of disabling the view: the button stays clickable and only its
                // colours show that nothing is picked.
                if (hasSelection){
                    Intent intent = new Intent();
                    // Two picks give "uriA;uriB;" with a trailing separator, which parseUriList
                    // drops when reading it back.
                    intent.putExtra("selectedUris", joinSelectedUris());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // Sets the first colours, which already show a selection when one was restored from saved
        // state.
        updateOkState();

    }

    /**
     * With a selection, the icon is white when isDarkTheme() is true while darkThemeActive is
     * false, and accent otherwise; the background becomes the medium accent only outside the
     * active dark theme. Without one, the icon is the dark accent in the active dark theme or gray
     * otherwise, and the background returns to the footer colour. PhotoAdapter calls this after
     * every toggle.
     */
    private void updateOkState(){
        hasSelection = selectedUris.size() > 0;
        if (hasSelection){
            if (!AppSettings.darkThemeActive && AppSettings.isDarkTheme()){
                okIcon.setColorFilter(whiteColor);
            }else {
                okIcon.setColorFilter(accentColor);
            }
            if (!AppSettings.darkThemeActive){
                okButton.setBackgroundColor(accentMedColor);
            }
        }else{
            if(AppSettings.darkThemeActive){
                okIcon.setColorFilter(accentDarkColor);
            }else{
                okIcon.setColorFilter(grayColor);
            }
            okButton.setBackgroundColor(footerColor);
        }
    }

    /**
     * Must run after measureScreen and the colour lookups, since it reads gridHeight, screenWidth,
     * isPortrait and accentColor.
     */
    private void initViews(){
        View header = findViewById(R.id.header);
        if (header != null)
            header.setVisibility(View.GONE);

        dateIcon = findViewById(R.id.date_icon);
        dateIcon.setColorFilter(accentColor);
        dateText = findViewById(R.id.date_display);
        mediaGrid = findViewById(R.id.media_grid);
        emptyView = findViewById(R.id.noRes);
        okButton = findViewById(R.id.button_ok);
        okIcon = findViewById(R.id.icon_ok);

        findViewById(R.id.date_less).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One whole day back; refreshDateLabel then redraws the label and reloads the grid
                // for the new window.
                dateSeconds -= secondsPerDay;
                refreshDateLabel();
            }
        });
        findViewById(R.id.date_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateSeconds += secondsPerDay;
                refreshDateLabel();
            }
        });
        View.OnClickListener dateClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Format 0 opens a calendar picker, the older DatePickerFragment up to API 22 and
                // DatePickerDialog2 above it; any other format opens DateInputDialog for typed
                // input.
                if (AppSettings.dateInputFormat == 0) {
                    if (Build.VERSION.SDK_INT <= 22) {
                        // FragmentManager throws IllegalStateException when show is called after
                        // the activity state has been saved, so such a tap opens nothing instead
                        // of crashing; the same holds for the two other dialogs.
                        try {
                            DatePickerFragment newFragment = new DatePickerFragment();
                            newFragment.setRetainInstance(true);
                            // This fragment is given the activity directly as its target rather
                            // than reaching it through the listener interfaces.
                            newFragment.setGalleryDateTarget(activity);
                            newFragment.setSelectedMillis(dateSeconds*1000);
                            newFragment.show(getSupportFragmentManager(), "DialogOldDatePicker");
                        }catch(IllegalStateException ignored){}
                    }else{
                        try {
                            DatePickerDialog2 dialog = new DatePickerDialog2();
                            dialog.setRetainInstance(true);
                            dialog.setSelectedMillis(dateSeconds*1000);
                            dialog.show(getSupportFragmentManager(), "DialogCalendar");
                        }catch(IllegalStateException ignored){}

                    }

                } else {
                    try {
                        DateInputDialog confirmDialog = new DateInputDialog();
                        confirmDialog.setRetainInstance(true);
                        confirmDialog.setSelectedTime(dateSeconds*1000);
                        confirmDialog.show(getSupportFragmentManager(), "DialogDateInput");
                    }catch(IllegalStateException ignored){}
                }
            }
        };
        dateIcon.setOnClickListener(dateClick);
        dateText.setOnClickListener(dateClick);


        // The grid gets a fixed pixel height, the screen height less five 10dp units, instead of
        // the layout's own height.
        ViewGroup.LayoutParams glp = mediaGrid.getLayoutParams();
        glp.height = gridHeight; // gridHeight is computed at measureScreen()
        mediaGrid.setLayoutParams(glp);

        // Calculate Cell Width.  #Landscape is 5 cols. #Portrait is 3 cols.
        int itemCount=3;
        // Portrait: three columns share the width less three 8dp gaps; with screenWidth 1080 and
        // dp8Px 24, (1080 - 72) / 3 = 336 px per cell.
        int cellWidth = (screenWidth-3*AppSettings.dp8Px)/3; //portrait
        if (!isPortrait) {
            // Landscape: 5 cols
            itemCount = 5;
            // Landscape: five columns share the width less six 10dp gaps; with screenWidth 1920
            // and dp10Px 30, (1920 - 180) / 5 = 348 px per cell.
            cellWidth = (screenWidth-6*AppSettings.dp10Px)/itemCount;
        }

        // Reuses a manager set in the layout when there is one and only changes its span count, so
        // its other settings are kept.
        GridLayoutManager layoutManager = (GridLayoutManager) mediaGrid.getLayoutManager();
        if (layoutManager == null) {
            layoutManager = new GridLayoutManager(this, itemCount);
        } else {
            layoutManager.setSpanCount(itemCount); // span count
        }
        mediaGrid.setLayoutManager(layoutManager);
        // The adapter starts with no URIs and shows no cells until refreshGrid hands it a list.
        adapter = new PhotoAdapter(this, cellWidth);
        mediaGrid.setAdapter(adapter);
    }

    /**
     * Runs only after a finished load has set allUris. An empty day hides the grid and shows
     * emptyView without clearing the adapter, whose older list is simply not visible.
     */
    private void refreshGrid(){
        if (allUris.size() > 0) {
            emptyView.setVisibility(View.GONE);
            adapter.setUris(allUris);
            mediaGrid.setVisibility(View.VISIBLE);
        }else{
            mediaGrid.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the activity weakly so a running query does not keep a closed screen alive; results go
     * to the task's own list off the UI thread and become allUris in onPostExecute.
     */
    private static class MediaLoadTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityGalleryDate> activityRef;
        /**
         * Written only in doInBackground and read in onPostExecute; AsyncTask orders the two, so
         * no locking is needed.
         */
        private final List<Uri> uris = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            ActivityGalleryDate activity = activityRef.get();
            // If the activity is gone before the work starts, nothing is queried and onPostExecute
            // stops at its own check.
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            // Queries run in a fixed order: external images, internal images, then both video
            // collections when mmediaEntitled is set. Each query is sorted by DATE_ADDED on its
            // own, so the list is grouped by collection, not in one time order. From Q the
            // collections are named by volume; below Q the fixed content URI constants are used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                // Versión 29+ (Android 10+)
                // External photos:
                activity.queryUrisForDate(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), uris);
                // Internal photos
                activity.queryUrisForDate(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_INTERNAL), uris);
                // Videos
                if (AppSettings.mmediaEntitled) {
                    activity.queryUrisForDate(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), uris);
                    activity.queryUrisForDate(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_INTERNAL), uris);
                }
            }else{
                // Versión <29
                activity.queryUrisForDate(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uris);
                activity.queryUrisForDate(MediaStore.Images.Media.INTERNAL_CONTENT_URI, uris);
                if (AppSettings.mmediaEntitled) {
                    activity.queryUrisForDate(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, uris);
                    activity.queryUrisForDate(MediaStore.Video.Media.INTERNAL_CONTENT_URI, uris);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            ActivityGalleryDate activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // When loads overlap, as after onCreate and the onResume that follows it, whichever
            // finishes last sets allUris. dateSeconds is read while each query runs.
            activity.allUris = uris;
            activity.refreshGrid();
        }

        MediaLoadTask(ActivityGalleryDate context) {
            activityRef = new WeakReference<>(context);
        }
    }

    /**
     * Called on create, on each date change, after the permission is granted and on every resume, so
     * loading repeats whenever the screen returns.
     */
    private void ensurePermissionAndLoad(){
        // Without the permission nothing is loaded and the grid keeps whatever it showed. When a
        // rationale should be shown, a ConfirmDialog explains first and onDialogConfirmed makes
        // the request once it is confirmed.
        if (!AppSettings.hasReadStoragePermission(activity)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                try {
                    ConfirmDialog newFragment = new ConfirmDialog();
                    newFragment.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg,
                            R.string.continue_);
                    newFragment.setRetainInstance(true);
                    newFragment.show(activity.getSupportFragmentManager(), "DialogConfirm");
                }catch(IllegalStateException ignored){
                }
            } else {
                // The result ends in onRequestPermissionsResult, which loads once it is granted.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 22);
            }
        }else{
            // A new task is started on each call, and one still running is not cancelled.
            new MediaLoadTask(activity).execute();
        }
    }

    /**
     * The only path for the first display and every day change, so the label and the load always
     * follow dateSeconds together.
     */
    private void refreshDateLabel(){
        dateText.setText(DateTextHelper.formatShortDateMillis(dateSeconds*1000));
        ensurePermissionAndLoad();
    }

    /**
     * Each URI is followed by ";", so the string ends with the separator; an empty selection gives
     * an empty string.
     */
    private String joinSelectedUris(){
        StringBuilder sb = new StringBuilder();
        for (Uri aUri : selectedUris) {
            sb.append(aUri.toString()).append(";");
        }
        return sb.toString();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The footer layout holds the OK and cancel buttons; the gallery body is inflated into its
        // stub before any body view is looked up.
        setContentView(R.layout.activity_with_footer_ok);
        ViewStub stub = findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.activity_body_gallery_date);
        stub.inflate();

        // Must come before initViews, which sizes the grid and the cells from the values measured
        // here.
        measureScreen();

        accentColor = AppSettings.getThemeColor(this, R.attr.themeColorAccent);
        accentDarkColor = AppSettings.getThemeColor(this, R.attr.themeColorAccentDark);
        footerColor = AppSettings.getThemeColor(this, R.attr.themeColorFooter);
        accentMedColor = AppSettings.getThemeColor(this, R.attr.themeColorAccentMed);
        grayColor = ContextCompat.getColor(this, R.color.colorGris);
        whiteColor = ContextCompat.getColor(this, R.color.colorBlanco);
        // Created before the saved-state branch so it is never null, even when no selection was
        // saved.
        selectedUris = new ArrayList<>();

        if (savedInstanceState != null) {
            dateSeconds = savedInstanceState.getLong("dateLong", DateTextHelper.keyToEpochSeconds(0));
            maxPhotos = savedInstanceState.getInt("maxPhotos", 6);
            // onSaveInstanceState writes this key only for a non-empty selection, so its absence
            // means nothing was picked.
            if (savedInstanceState.containsKey("uriListString")) {
                String savedUrisStr =savedInstanceState.getString("uriListString","");
                selectedUris = parseUriList(savedUrisStr);
            }
        }else {
            Bundle extras = getIntent().getExtras();
            if (extras != null){
                //isodate
                int isoKey = extras.getInt("isoDate", 0);
                dateSeconds = DateTextHelper.keyToEpochSeconds(isoKey);
                maxPhotos = extras.getInt("maxPhotos", 6);
            }
        }
        // Set before refreshDateLabel can start a load, since queryUrisForDate and PathToastTask
        // query through this resolver.
        resolver = getContentResolver();
        initViews();
        refreshDateLabel();
        bindListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal is not asked again here: one refused for good comes back at once.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ensurePermissionAndLoad();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate on first start, so two loads begin then.
        ensurePermissionAndLoad();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones onCreate reads back.
        outState.putLong("dateLong", dateSeconds);
        outState.putInt("maxPhotos", maxPhotos);
        if(!selectedUris.isEmpty()) {
            outState.putString("uriListString", joinSelectedUris());
        }
    }

    @SuppressWarnings("deprecation")
    public void measureScreen(){
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        int screenHeight = outMetrics.heightPixels;
        isPortrait = (screenHeight > screenWidth);
        gridHeight = screenHeight - AppSettings.dp10Px*5;
    }

    /**
     * Static, holding the activity explicitly to reach selectedUris, maxPhotos and updateOkState.
     */
    private static class PhotoAdapter extends RecyclerView.Adapter<ImageCellViewHolder> {
        List<Uri> uris = null;
        ActivityGalleryDate activity;
        int cellSize;
        int imageSize;

        PhotoAdapter(ActivityGalleryDate ractivity, int rcellSize){
            activity = ractivity;
            cellSize = rcellSize;
            imageSize = rcellSize - AppSettings.dp3Px;//accounting for the padding (margin)
        }

        void setUris(List<Uri> puris){
            uris = puris;
            // The list object is kept as given and shared with activity.allUris; the whole grid is
            // redrawn.
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final ImageCellViewHolder holder, int pos) {
            // The position is taken again from the holder rather than from the parameter.
            pos = holder.getAdapterPosition();
            final Uri uri = uris.get(pos);


            // Cleared and hidden first, so a recycled cell does not show the previous item's
            // picture while the new one loads.
            holder.cellImage.setImageBitmap(null);
            holder.cellImage.setVisibility(View.INVISIBLE);
            ImageLoadTask task = new ImageLoadTask();
            String uriPath = uri.toString();
            if (AppSettings.mmediaEntitled) {
                // MediaStore video URIs carry "video" in their path, so they go to loadRemote.
                // Every other URI goes to loadUri, as do all of them when mmediaEntitled is off.
                if(uriPath.contains("video")) {
                    // it's a video
                    task.loadRemote(this.activity, uriPath, imageSize, true);
                }else{
                    task.loadUri(this.activity, uriPath, imageSize, true);
                }
            }else{
                task.loadUri(this.activity, uriPath, imageSize, true);
            }

            task.disableClick();
            task.execute(holder.cellImage);


            // The tick comes from selectedUris, so a picked item is ticked again when its cell is
            // rebound or its day is shown again.
            if (activity.selectedUris.contains(uri)){
                holder.tickView.setVisibility(View.VISIBLE);
            }else{
                holder.tickView.setVisibility(View.GONE);
            }
            holder.cellImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A picked item is removed. A new one is added only while fewer than maxPhotos
                    // are picked: with maxPhotos 6 and six picked, the seventh tap shows
                    // msg_max_photos and changes nothing.
                    if (activity.selectedUris.contains(uri)){
                        activity.selectedUris.remove(uri);
                        holder.tickView.setVisibility(View.GONE);
                        activity.updateOkState();
                    }else{
                        if (activity.selectedUris.size() < activity.maxPhotos){
                            activity.selectedUris.add(uri);
                            holder.tickView.setVisibility(View.VISIBLE);
                            activity.updateOkState();
                        }else{
                            Toast maxw = Toast.makeText(activity,
                                    activity.getString(R.string.msg_max_photos),Toast.LENGTH_SHORT);
                            maxw.setGravity(Gravity.CENTER_VERTICAL,0,0);
                            maxw.show();
                        }
                    }
                }
            });
            // Show Image Path
            holder.cellImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The path lookup is a content query, so it runs off the UI thread and shows
                    // its toast when done.
                    new PathToastTask(activity, uri).execute();
                    return true;
                }
            });
        }

        @Override
        public ImageCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.cell_media_photo, parent, false);
            ImageCellViewHolder viewHolder = new ImageCellViewHolder(itemView);
            // Fix dimensions
            ViewGroup.LayoutParams rlp = viewHolder.rootView.getLayoutParams();
            // The cell root is cellSize plus dp2Px wide with a dp2Px right margin. The cast holds
            // because RecyclerView gives its children margin-capable layout params.
            rlp.width = cellSize+AppSettings.dp2Px;
            rlp.height = cellSize;
            ((ViewGroup.MarginLayoutParams)rlp).rightMargin = AppSettings.dp2Px;
            viewHolder.rootView.setLayoutParams(rlp);

            ViewGroup.LayoutParams llp = viewHolder.cellImage.getLayoutParams();
            // The image gets the same extra dp2Px of width over imageSize that the root gets over
            // cellSize.
            llp.width = imageSize+AppSettings.dp2Px;
            llp.height = imageSize;
            viewHolder.cellImage.setLayoutParams(llp);

            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // Zero until setUris first runs.
            return (uris != null) ? uris.size() : 0;
        }


    }


    /**
     * On long press, shows where one item is stored as a long centred toast.
     */
    private static class PathToastTask extends AsyncTask<Void, Void, Void>  {
        private final WeakReference<ActivityGalleryDate> activityRef;
        private Uri uri;
        private String path = null;

        @Override
        protected Void doInBackground(Void... params) {
            ActivityGalleryDate activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            Cursor res;
            String[] columns;
            // From Q the location is RELATIVE_PATH joined to DISPLAY_NAME with "/"; below Q it is
            // the DATA column. The column count later chooses which form to build.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                columns = new String[]{
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.DISPLAY_NAME
                };
            }else{
                columns = new String[]{
                        MediaStore.MediaColumns.DATA
                };
            }
            res = null;
            // Any query failure leaves res null, so path stays null and no toast appears.
            try {
                res = activity.resolver.query(uri, columns, null,
                        null, null);
            }catch(Exception ignore){}

            if (res != null) {
                // Only the first row is read; an empty cursor leaves path null.
                if (res.moveToFirst()) {
                    if (columns.length == 1){
                        path = res.getString(res.getColumnIndex(columns[0]));
                    }else{
                        path = res.getString(res.getColumnIndex(columns[0]))
                                + "/" + res.getString(res.getColumnIndex(columns[1]));
                    }
                }
                res.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            ActivityGalleryDate activity = activityRef.get();
            if (activity == null || activity.isFinishing() || path == null) {
                return;
            }
            Toast toast = Toast.makeText(activity, path, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }

        PathToastTask(ActivityGalleryDate context, Uri uri){
            activityRef = new WeakReference<>(context);
            this.uri = uri;
        }
    }

    /**
     * Appends rather than replaces, so one list gathers every collection MediaLoadTask queries.
     * The window is half-open: with dateSeconds 1000000 it matches DATE_ADDED from 1000000 through
     * 1086399. A failed query adds nothing. On an empty cursor, moveToFirst leaves it after the
     * last row and the loop does not run.
     */
    private void queryUrisForDate(Uri imgUri, List<Uri> uris){
        Cursor res = null;
        try {
            res = resolver.query(imgUri, idProjection, MediaStore.MediaColumns.DATE_ADDED + " >= ?" +
                            " AND " + MediaStore.MediaColumns.DATE_ADDED + " < ?", new String[]{
                            String.valueOf(dateSeconds),
                            String.valueOf(dateSeconds + secondsPerDay)},
                    MediaStore.MediaColumns.DATE_ADDED + " ASC");
        } catch (Exception ignore) {
        }
        if (res != null) {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                long id = res.getLong(res.getColumnIndex(idProjection[0]));
                // Each item URI is the queried collection URI with the row id appended.
                uris.add(ContentUris.withAppendedId(imgUri, id));
                res.moveToNext();
            }
            res.close();
        }
    }

    /**
     * Splits on ";"; String.split drops trailing empty pieces, so "a;b;" yields two URIs. Null or
     * empty input gives an empty list.
     */
    public static List<Uri> parseUriList(String urlListString){
        List<Uri> out = new ArrayList<>();
        if(urlListString != null && !urlListString.isEmpty()) {
            String[] arr = urlListString.split(";");
            for (String aUri : arr) {
                Uri uri = Uri.parse(aUri);
                out.add(uri);
            }
        }
        return out;
    }

    @Override
    public void onDateSelected(DialogFragment dialog) {
        onDialogConfirmed(dialog);
    }

    @Override
    public void onDialogConfirmed(DialogFragment dialog) {
        // Dialogs are matched by exact class, so a subclass of one of these would fall through
        // every branch.
        if (DatePickerDialog2.class.equals(dialog.getClass())){
            DatePickerDialog2 castDialog = (DatePickerDialog2) dialog;
            setDate(castDialog.getSelectedMillis());
        }
        else if (DateInputDialog.class.equals(dialog.getClass())){
            DateInputDialog castDialog = (DateInputDialog) dialog;
            setDate(castDialog.getSelectedTime());
        }
        else if (ConfirmDialog.class.equals(dialog.getClass())){
            // the permission rationale was read: ask for the permission
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 22);
        }
    }

    public void setDate(long timeMillis){
        // Integer division drops the milliseconds, so 1500 ms becomes 1 second. The result is used
        // as the window start as it is, so the window spans 24 hours from the selected time.
        dateSeconds = timeMillis/1000;
        refreshDateLabel();
    }
}
