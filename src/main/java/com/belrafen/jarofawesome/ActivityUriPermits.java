/*
 * Shows the persisted URI permissions the app holds next to the media items stored in the notes
 * database, and lets the user release all of them at once. On resume, refreshPermissions copies
 * the content resolver's persisted permissions into grantedUris and grantedCount. LoadPermitsTask
 * then queries the database off the main thread and hands the result to onItemsLoaded, which
 * chooses between the list, the release prompt and the explanation panel. The adapter colours each
 * row by whether its URI string is in grantedUris. setupViews must run first, because every
 * handler and onItemsLoaded use the views and the adapter it assigns.
 */
package com.belrafen.jarofawesome;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.media.MediaItem;
import com.belrafen.jarofawesome.media.UriViewHolder;
import com.belrafen.jarofawesome.utils.AppSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityUriPermits extends ThemedActivity {
    /**
     * Holds the activity only through a weak reference, so a pending query does not keep a closed
     * screen in memory. Both the background step and the result step stop when the activity is
     * gone or finishing, and the background step returns an empty list in that case.
     */
    private static class LoadPermitsTask extends AsyncTask<Void, Void, List<MediaItem>> {
        String filterKey;
        private final WeakReference<ActivityUriPermits> activityRef;
        String filterValue;

        LoadPermitsTask(ActivityUriPermits callerActivity, String key, String value) {
            this.activityRef = new WeakReference<>(callerActivity);
            this.filterKey = key;
            this.filterValue = value;
        }

        protected List<MediaItem> doInBackground(Void[] params) {
            List<MediaItem> noteList = new ArrayList<>();
            ActivityUriPermits activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return noteList;
            }
            // The filter pair was captured when the task was created, so changing the activity's
            // filter fields later does not affect a task that is already running.
            return NotesDatabase.getInstance(activity).queryUriPermissions(this.filterKey, this.filterValue);
        }

        protected void onPostExecute(List<MediaItem> notes) {
            super.onPostExecute(notes);
            ActivityUriPermits activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // onPostExecute runs on the main thread, so onItemsLoaded can change views
                // directly.
                activity.onItemsLoaded(notes);
            }
        }
    }

    /**
     * The adapter is an inner class so it can read the activity's grantedUris while binding. The
     * three text colours are resolved once in the constructor rather than on every bind.
     */
    private class UriPermitAdapter extends RecyclerView.Adapter<UriViewHolder> {
        List<MediaItem> items = null;
        int darkGrayColor;
        int normalColor;
        int hintColor;

        UriPermitAdapter(Context context) {
            darkGrayColor = ContextCompat.getColor(context, R.color.textDarkGray);
            normalColor = ContextCompat.getColor(context, R.color.textNormal);
            hintColor = ContextCompat.getColor(context, R.color.textHint);
        }

        void setItems(List<MediaItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Returns true before the first load, while items is still null, as well as for an empty
         * result. The action button and onResume rely on this to decide whether to show the list
         * or to reload it.
         */
        public boolean isEmpty() {
            return this.items == null || this.items.isEmpty();
        }

        @Override
        public int getItemCount() {
            return this.items != null ? this.items.size() : 0;
        }

        @Override
        public UriViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_uri_permit, parent, false);
            return new UriViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UriViewHolder holder, int position) {
            // The granted check below matches item.getUriString() against the toString() form of
            // each persisted Uri, so the two strings must match exactly.
            MediaItem item = this.items.get(position);
            holder.uriIcon.setImageResource(item.getIconRes());
            holder.noteTitle.setText(item.getDisplayName());
            holder.fileName.setText(item.getFileName());
            // Items whose URI permission is no longer held are shown greyed out
            if (ActivityUriPermits.this.grantedUris.contains(item.getUriString())) {
                holder.noteTitle.setTextColor(darkGrayColor);
                holder.fileName.setTextColor(normalColor);
            } else {
                holder.noteTitle.setTextColor(hintColor);
                holder.fileName.setTextColor(hintColor);
            }
            // A new listener is set on every bind, so a recycled holder always opens the item now
            // at this position. The item's timestamp, cast to int, goes in the "awe" extra, and
            // the activity is started with request code 5.
            holder.uriPreview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityUriPermits.this.getBaseContext(), ActivityAddAwe.class);
                    intent.putExtra("awe", (int) item.getTimestamp());
                    intent.addFlags(131072);
                    intent.addFlags(65536);
                    ActivityUriPermits.this.startActivityForResult(intent, 5);
                }
            });
        }
    }

    /**
     * Alias of this, used as the Context inside anonymous listeners where this would name the
     * listener.
     */
    ActivityUriPermits activity = this;
    UriPermitAdapter adapter;
    /**
     * Size of the persisted-permission list from the last refreshPermissions call; onItemsLoaded
     * uses it to choose between the release prompt and the explanation.
     */
    int grantedCount;
    String filterKey = "";
    String filterValue = "";
    /**
     * URI strings of the currently persisted permissions. It is refilled in place, never replaced,
     * so the adapter always reads the same set.
     */
    Set<String> grantedUris = new HashSet<>();
    /**
     * Set in onCreate and passed to every release call.
     */
    int permissionFlags;
    private View explanationContainer;
    private View loadingBackground;
    private View releasePermits;
    private View seePermits;
    private ScrollView scrollView;
    private RecyclerView uriList;

    private TextView uriCount;

    private void setupViews() {
        findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Acts as a toggle. If the explanation is showing and items exist, it switches to
                // the list. Otherwise it shows the explanation, offers "see permits" only when
                // items exist, and hides the list and the release prompt.
                if (ActivityUriPermits.this.explanationContainer.getVisibility() == View.VISIBLE && !ActivityUriPermits.this.adapter.isEmpty()) {
                    ActivityUriPermits.this.uriList.setVisibility(View.VISIBLE);
                    ActivityUriPermits.this.releasePermits.setVisibility(View.GONE);
                    ActivityUriPermits.this.explanationContainer.setVisibility(View.GONE);
                    return;
                }
                ActivityUriPermits.this.explanationContainer.setVisibility(View.VISIBLE);
                if (ActivityUriPermits.this.adapter.isEmpty()) {
                    ActivityUriPermits.this.seePermits.setVisibility(View.GONE);
                } else {
                    ActivityUriPermits.this.seePermits.setVisibility(View.VISIBLE);
                }
                ActivityUriPermits.this.uriList.setVisibility(View.GONE);
                ActivityUriPermits.this.releasePermits.setVisibility(View.GONE);
                // The scroll reset is posted with a 100 ms delay, so it runs after this click
                // handler has returned and the visibility changes above have been applied.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ActivityUriPermits.this.scrollView.scrollTo(0, 0);
                    }
                }, 100);
            }
        });
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ActivityUriPermits.this.onBackPressed();
            }
        });
        this.scrollView = (ScrollView) findViewById(R.id.scroll);
        this.uriCount = (TextView) findViewById(R.id.uri_count);
        this.uriList = (RecyclerView) findViewById(R.id.uri_list);
        this.adapter = new UriPermitAdapter(this);
        this.uriList.setAdapter(this.adapter);
        this.loadingBackground = findViewById(R.id.loading_background);
        this.releasePermits = findViewById(R.id.release_permits);
        this.explanationContainer = findViewById(R.id.explanation_container);
        this.seePermits = findViewById(R.id.see_permits);
        // Start state: only the loading background is visible until onItemsLoaded replaces it.
        this.loadingBackground.setVisibility(View.VISIBLE);
        this.uriList.setVisibility(View.GONE);
        this.releasePermits.setVisibility(View.GONE);
        this.explanationContainer.setVisibility(View.GONE);
        // Long press releases every persisted URI permission
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Releases each URI in grantedUris with the read/write flags. refreshPermissions
                // then re-reads what remains, so the count text shows the new total, and the
                // database's own record is cleared with a false argument.
                for (String uriStr : ActivityUriPermits.this.grantedUris) {
                    ActivityUriPermits.this.getContentResolver().releasePersistableUriPermission(Uri.parse(uriStr), ActivityUriPermits.this.permissionFlags);
                }
                ActivityUriPermits.this.refreshPermissions();
                ActivityUriPermits.this.updateCountText();
                NotesDatabase.getInstance(ActivityUriPermits.this.activity).clearUriPermissions(ActivityUriPermits.this.activity, false);
                return true;
            }
        };
        // The same listener is set on both the count label and the release prompt, so a long press
        // on either one releases everything.
        this.uriCount.setOnLongClickListener(longClickListener);
        this.releasePermits.setOnLongClickListener(longClickListener);
        this.seePermits.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ActivityUriPermits.this.uriList.setVisibility(View.VISIBLE);
                ActivityUriPermits.this.releasePermits.setVisibility(View.GONE);
                ActivityUriPermits.this.explanationContainer.setVisibility(View.GONE);
            }
        });
    }

    private void refreshPermissions() {
        // The count comes from the list size, and the set is cleared before it is refilled, so
        // URIs released elsewhere drop out.
        List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
        this.grantedCount = uriPermissions.size();
        this.grantedUris.clear();
        for (UriPermission uriPermit : uriPermissions) {
            this.grantedUris.add(uriPermit.getUri().toString());
        }
    }

    private void loadUris() {
        // Creates a new task on each call, because an AsyncTask instance can be executed only
        // once.
        new LoadPermitsTask(this, this.filterKey, this.filterValue).execute(new Void[0]);
    }

    private void updateCountText() {
        this.uriCount.setText(getString(R.string.uri_permits_granted, Integer.valueOf(this.grantedCount)));
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The body layout is inflated into the header template's ViewStub before setupViews, because
     * setupViews looks up views inside that body.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_text_header_button);
        ViewStub bodyStub = (ViewStub) findViewById(R.id.body_stub);
        bodyStub.setLayoutResource(R.layout.activity_body_uri_permits);
        bodyStub.inflate();
        // Read and write URI permission flags
        this.permissionFlags = 3;
        setupViews();
    }

    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();
        // canRefresh is cleared by the base onResume, which runs just above, when it is about to
        // recreate this activity. In that case no work is done on the instance being replaced.
        if (this.canRefresh) {
            refreshPermissions();
            updateCountText();
            // The query runs again only when the adapter has nothing yet or
            // AppSettings.reminderScheduled is set. Otherwise the earlier rows are kept and only
            // the count is refreshed.
            if (AppSettings.reminderScheduled || this.adapter.isEmpty()) {
                loadUris();
            }
        }
    }

    /**
     * Three outcomes. If items exist, the list is shown. If there are no items but some
     * permissions, the release prompt is shown; for example, an empty list with grantedCount 3
     * shows the prompt and hides the explanation. If there are neither, only the explanation is
     * shown.
     */
    private void onItemsLoaded(List<MediaItem> uris) {
        this.loadingBackground.setVisibility(View.GONE);
        if (uris.isEmpty()) {
            this.uriList.setVisibility(View.GONE);
            if (this.grantedCount > 0) {
                this.releasePermits.setVisibility(View.VISIBLE);
                this.explanationContainer.setVisibility(View.GONE);
            } else {
                this.explanationContainer.setVisibility(View.VISIBLE);
                this.seePermits.setVisibility(View.GONE);
                this.releasePermits.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ActivityUriPermits.this.scrollView.scrollTo(0, 0);
                    }
                }, 100);
            }
        } else {
            this.uriList.setVisibility(View.VISIBLE);
            this.releasePermits.setVisibility(View.GONE);
            this.adapter.setItems(uris);
        }
        // The first-time explanation overrides whichever view was chosen above. The adapter may
        // still have been filled, so "see permits" can reveal the list. After that,
        // setBooleanSetting is called with false.
        if (AppSettings.firstFilePermitsExplanation) {
            this.explanationContainer.setVisibility(View.VISIBLE);
            if (uris.isEmpty()) {
                this.seePermits.setVisibility(View.GONE);
            } else {
                this.seePermits.setVisibility(View.VISIBLE);
            }
            this.uriList.setVisibility(View.GONE);
            this.releasePermits.setVisibility(View.GONE);
            AppSettings.setBooleanSetting(this.activity, 43, false);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ActivityUriPermits.this.scrollView.scrollTo(0, 0);
                }
            }, 100);
        }
    }
}
