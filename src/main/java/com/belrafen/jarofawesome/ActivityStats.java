/*
 * Shows note statistics: a header sentence with the total or starred ("super") note count, and a
 * list of categories, each with a percentage bar that expands to show paged tag statistics.
 * refreshStats reads counts and categories from NotesDatabase, turns each category's count into a
 * percent of the total, and hands the rows to CategoryAdapter. Each row's bar is scaled against
 * the first row's weight. The static superMode flag is read by the header, both adapters and
 * loadTags, and loadedCounts holds the per-category tag paging offset. Tapping a category name or
 * a tag opens ActivityAweList filtered by it.
 */
package com.belrafen.jarofawesome;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.media.PaletteItem;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;

import java.util.ArrayList;
import java.util.List;

public class ActivityStats extends com.belrafen.jarofawesome.ActivityTabManager {

  TextView statsText;
  ActivityStats.CategoryAdapter categoryAdapter;
  RecyclerView statsList;

  /**
   * Static, so it outlives this activity instance; onCreate uses it to restore the star toggle,
   * and every adapter bind reads it.
   */
  static boolean superMode;
  /**
   * Maps a category id to how many tags have been requested so far, and is rebuilt empty in each
   * onCreate.
   */
  static SparseIntArray loadedCounts;

  Resources resources;
  com.belrafen.jarofawesome.ActivityStats activity = this;
  /**
   * Zero means the density has not been read yet, so registerScreenOffReceiver fills it only once.
   */
  float density = 0;

  int screenWidth;
  boolean isPortrait;

  long totalCount = 0;
  long superCount = 0;
  /**
   * Whole-number percent of notes that are super, computed in refreshStats.
   */
  long superPercent = 0;

  /**
   * Picks a string by count: super mode has separate strings for 0, 1 and more, while normal mode
   * uses the singular string only for exactly 1, so zero takes the plural form.
   */
  private void updateStatsText() {
    if (superMode) {
      int superStringId = R.string.stats_text_super;
      if (superCount == 1) {
        superStringId = R.string.stats_text_super_1;
      } else if (superCount == 0) {
        superStringId = R.string.stats_text_super_0;
      }

      statsText.setText(getString(superStringId, superCount, superPercent));
    } else {
      int normalStringId = R.string.stats_text_normal_1;
      if (totalCount != 1) {
        normalStringId = R.string.stats_text_normal;
      }

      statsText.setText(getString(normalStringId, totalCount));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_stats);

    this.resources = getResources();
    this.setupTabs(R.id.activity_stats);

    // Despite its name, this call only measures the display; screenWidth must be set before any
    // bar is bound.
    registerScreenOffReceiver();

    new CategoryLayoutBuilder(this);

    final ImageView superIcon = (ImageView) findViewById(R.id.stats_superfilter);
    this.statsText = (TextView) findViewById(R.id.stats_text);

    final View superContainer = findViewById(R.id.stats_supercontainer);

    // The container's activated state is the source of truth; it is mirrored into superMode and
    // then refreshStats reloads counts, weights and bars for the new mode.
    superContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.isActivated()) {
          // Turn super mode off
          v.setActivated(false);
          superIcon.setImageResource(R.drawable.ic_star_off);
          superMode = false;
          updateStatsText();

        } else {
          // Turn super mode on
          v.setActivated(true);
          superIcon.setImageResource(R.drawable.ic_star_on);
          superMode = true;
          updateStatsText();
        }
        refreshStats();
      }
    });

    // Restores the toggle when superMode is still on from an earlier instance; the counts here are
    // still zero until refreshStats runs.
    if (superMode) {
      superContainer.setActivated(true);
      superIcon.setImageResource(R.drawable.ic_star_on);
      updateStatsText();
    }

    loadedCounts = new SparseIntArray();

    this.statsList = (RecyclerView) findViewById(R.id.stats_list);
    // The adapter starts with null categories, so isUnloaded stays true until the first
    // refreshStats.
    this.categoryAdapter = new ActivityStats.CategoryAdapter(activity);
    this.statsList.setAdapter(categoryAdapter);
  }

  @Override
  protected void onResume() {
    // Zero resource ids suppress the transition animation when switching tabs.
    this.overridePendingTransition(0,0);
    super.onResume();

    if (!canRefresh) return;
    this.setCurrentTab(R.id.activity_stats);

    // Saved before re-measuring so a rotation can be detected; a rotation without a reload only
    // clears maxPercent and invalidates the list.
    boolean previousOrientation = this.isPortrait;

    registerScreenOffReceiver();

    // refreshStats clears filesNeedRefresh itself, so the reload happens once per flagged change.
    if (categoryAdapter.isUnloaded() || com.belrafen.jarofawesome.utils.AppSettings.filesNeedRefresh) {
      refreshStats();
    }
    else if (this.isPortrait != previousOrientation) {
      categoryAdapter.resetMaxPercent();
    }
  }

  /**
   * Portrait only when height is strictly greater than width, so a square display counts as
   * landscape.
   */
  public boolean registerScreenOffReceiver() {
    DisplayMetrics metrics = new DisplayMetrics();
    this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    this.screenWidth = metrics.widthPixels;
    this.isPortrait = metrics.heightPixels > screenWidth;

    if (density == 0) {
      this.density = resources.getDisplayMetrics().density;
    }
    return isPortrait;
  }

  public void refreshStats() {
    NotesDatabase notesDatabase = NotesDatabase.getInstance(this);
    this.totalCount = notesDatabase.countNotes(false);
    this.superCount = notesDatabase.countNotes(true);
    // Integer division truncates: 3 super notes of 8 gives 300 / 8 = 37. A zero total yields 0
    // instead of dividing by zero.
    this.superPercent = totalCount > 0 ? 100 * superCount / totalCount : 0;
    this.updateStatsText();


    // Keeps only categories that have at least one note in the current mode, using the numSuper or
    // num column.
    List<String> where = new ArrayList<>(1);
    where.add((superMode ? "numSuper" : "num") + " > 0");
    List<ColorItem> rows = notesDatabase.getCategories(where, superMode);

    // This local shadows the field and comes from getTotalCount, not countNotes. Each weight is a
    // percent of it, e.g. 5 of 20 gives 25.0. In super mode getFlags is the per-category count. A
    // zero total leaves the weights unset.
    long totalCount = notesDatabase.getTotalCount(superMode);
    if (totalCount > 0) {
      for (ColorItem col : rows) {
        if (superMode) {
          col.setWeight(100.0f * col.getFlags() / totalCount);
        }
        else {
          col.setWeight(100.0f * col.getCount() / totalCount);
        }
      }
    }

    // swapAdapter with true removes and recycles existing row views, and the following reset makes
    // the next bind take its reference width from the new first row.
    categoryAdapter.setItems(rows);
    this.statsList.swapAdapter(categoryAdapter, true);
    categoryAdapter.resetMaxPercent();

    com.belrafen.jarofawesome.utils.AppSettings.filesNeedRefresh = false;
  }

  @Override
  public void onDialogConfirmed(androidx.fragment.app.DialogFragment fragment) {
    super.onDialogConfirmed(fragment);
  }

  /**
   * Binds category rows and holds maxPercent, the weight that maps to a full-width bar, filled
   * lazily on bind.
   */
  private class CategoryAdapter extends RecyclerView.Adapter<ActivityStats.CategoryAdapter.CategoryViewHolder> {
    List<ColorItem> categories = null;
    TranslateAnimation barAnimation;
    float maxPercent = 0f;

    CategoryAdapter(Context context) {
      // Slides a bar in from 90% of its own width to the left to its place over 600 ms; one
      // instance is shared and started on every bound bar.
      barAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF, 0.0f,
          Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,0.0f);
      barAnimation.setDuration(600);
      barAnimation.setFillEnabled(true);
    }

    void resetMaxPercent() {
      this.maxPercent = 0f;
      statsList.invalidate();
    }

    public boolean isUnloaded() {
      return (categories == null);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
      public final TextView nameText;
      final TextView percentText;
      final ImageView barView;
      final View tagContainer;
      final RecyclerView tagList;
      final TextView noTagsText;
      final TextView seeMoreText;
      final View itemView;
      /**
       * Replaced with a fresh adapter each time the row is expanded.
       */
      TagAdapter tagAdapter = null;

      CategoryViewHolder(View rowView) {
        super(rowView);
        this.itemView = rowView;
        this.nameText = (TextView) rowView.findViewById(R.id.stats_cat_name);
        this.percentText = (TextView) rowView.findViewById(R.id.stats_percent);
        this.barView = (ImageView) rowView.findViewById(R.id.stats_bar);
        this.tagContainer = rowView.findViewById(R.id.stats_tagstats_container);
        this.tagList = (RecyclerView) rowView.findViewById(R.id.stats_tag_list);
        this.noTagsText = (TextView) rowView.findViewById(R.id.stats_tag_no_results);
        this.seeMoreText = (TextView) rowView.findViewById(R.id.stats_see_more_tags);
      }

      void setTagAdapter(TagAdapter tagAdapter) {
        this.tagAdapter = tagAdapter;
      }

    }

    void setItems(List<ColorItem> categories) {
      this.categories = categories;
    }

    @Override
    public void onBindViewHolder(final ActivityStats.CategoryAdapter.CategoryViewHolder holder, int position) {

      // Get the category item for this row
      final ColorItem item = this.categories.get(position);

      // Get count of notes with this category
      int categoryTotal = item.getCount();
      if (ActivityStats.superMode) {
        categoryTotal = item.getFlags();
      }

      // Set category title
      SpannableString categoryTitle = new SpannableString(item.getText() + ' ' +'(' + categoryTotal + ')');
      // Only the name is bold; the count in parentheses stays regular.
      categoryTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, item.getText().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      holder.nameText.setText(categoryTitle);

      // Color the bar header
      int categoryColor = item.getThemeColor();
      if (com.belrafen.jarofawesome.utils.AppSettings.darkThemeActive) {
        categoryColor = item.getDarkColor();
      }
      holder.itemView.findViewById(R.id.stats_bar_top).setBackgroundColor(categoryColor);

      // Set percentage
      holder.percentText.setText(String.format("%1$d%%", (int) item.getWeight()));
      // Reference weight comes from the first row. Example: reference 40, this row 10 gives ratio
      // 0.25, and with 1000 px of usable width the bar is ceil(250.0) = 250 px.
      if (this.maxPercent == 0f) {
        this.maxPercent = this.categories.get(0).getWeight();
      }
      float ratio = item.getWeight() / this.maxPercent;

      int barWidth = (int)Math.ceil((ratio * (screenWidth - (int) resources.getDimension(R.dimen.statsbar_margin))));
      // Categories with any notes keep at least a 16 px bar, so a tiny share stays visible.
      if (barWidth < 16 && categoryTotal > 0) {
        barWidth = 16;
      }

      // getCurrent picks the drawable for the current state, and mutate gives this bar its own
      // copy so changing stroke and size does not alter other bars sharing that drawable.
      GradientDrawable loadDrawable = (GradientDrawable) holder.barView.getBackground().getCurrent();
      loadDrawable = (GradientDrawable) loadDrawable.mutate();
      loadDrawable.setStroke((int) resources.getDimension(R.dimen.dp5), item.getBgColor());
      loadDrawable.setSize(barWidth, (int) resources.getDimension(R.dimen.dp8));
      holder.barView.setBackground(null);
      holder.barView.setBackground(loadDrawable);
      holder.barView.setMaxWidth(barWidth);

      // Attach a click handler to category name - link to ActivityAweList filtered by category
      holder.nameText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Opens the note list only when the category has notes, checking the all-notes count
          // even in super mode; the id is passed as a string extra.
          if (item.getCount() > 0) {
            Intent aweList = new Intent(getBaseContext(), com.belrafen.jarofawesome.ActivityAweList.class);
            aweList.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            aweList.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            aweList.putExtra("cat", String.valueOf(item.getId()));
            if (ActivityStats.superMode) {
              aweList.putExtra("super", true);
            }
            startActivity(aweList);
          }
        }
      });

      // Set attachable click handler to row that uncovers tags
      holder.tagContainer.setVisibility(View.GONE);
      holder.noTagsText.setVisibility(View.GONE);

      // Captured for the click handler and used by TagAdapter as the denominator of tag
      // percentages.
      final int finalCategoryTotal = categoryTotal;
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (item.getCount() > 0) {
            holder.seeMoreText.setTextColor(item.getBgColor());
            // Expanding creates a new TagAdapter, resets this category's offset to 0 and loads the
            // first page; collapsing only hides the views.
            if (holder.tagContainer.isActivated()) {
              holder.tagContainer.setVisibility(View.GONE);
              holder.noTagsText.setVisibility(View.GONE);
              holder.tagContainer.setActivated(false);
            } else {
              holder.tagContainer.setActivated(true);
              holder.tagContainer.setVisibility(View.VISIBLE);
              holder.setTagAdapter(new TagAdapter(activity, finalCategoryTotal));
              loadedCounts.put(item.getId(), 0);
              loadTags(holder, item, false);
            }
          }
        }
      });

      // Set up click for "see more tags" at end of list
      holder.seeMoreText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          loadTags(holder, item, true);
        }
      });

      holder.barView.startAnimation(barAnimation);
    }

    /**
     * Fetches one page of tags from the stored offset, then advances the offset by NUM_STEP
     * whether or not that many came back. A missing key in SparseIntArray reads as 0, so the first
     * call starts at 0, and "see more" then reads 10.
     */
    private void loadTags(CategoryViewHolder holder, ColorItem item, boolean next) {
      final int NUM_STEP = 10;
      NotesDatabase notesDatabase = NotesDatabase.getInstance(activity);
      Integer skip = loadedCounts.get(item.getId());
      List<PaletteItem> tagStats = notesDatabase.getTagsForCategory(item, superMode, skip);
      loadedCounts.put(item.getId(), skip + NUM_STEP);
      // hasNoTags is true until setTags runs, so "no results" appears only when the first page is
      // empty.
      if (tagStats.isEmpty() && holder.tagAdapter.hasNoTags()) {
        holder.tagList.setVisibility(View.GONE);
        holder.seeMoreText.setVisibility(View.GONE);
        holder.noTagsText.setVisibility(View.VISIBLE);
      } else {
        holder.tagList.setVisibility(View.VISIBLE);
        holder.seeMoreText.setVisibility(View.VISIBLE);
        holder.noTagsText.setVisibility(View.GONE);
        // Fewer than NUM_STEP results means no further page, so "see more" is hidden.
        if (tagStats.size() < NUM_STEP) {
          holder.seeMoreText.setVisibility(View.GONE);
        }

        // "See more" appends to the existing list; the first load attaches the adapter and sets
        // its list.
        if (next) {
          if (tagStats.isEmpty()) {
            holder.seeMoreText.setVisibility(View.GONE);
          } else {
            holder.tagAdapter.appendTags(tagStats);
          }
        } else {
          holder.tagList.setAdapter(holder.tagAdapter);
          holder.tagAdapter.setTags(tagStats);
        }
      }
    }

    @Override
    public ActivityStats.CategoryAdapter.CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_stats, parent, false);
      return new CategoryViewHolder(rowView);
    }

    @Override
    public int getItemCount() {
      return (this.categories != null ? this.categories.size() : 0);
    }
  }

  /**
   * Binds tag rows for one expanded category, with each tag's percent taken against the category
   * total captured when the row was expanded.
   */
  private class TagAdapter extends RecyclerView.Adapter<ActivityStats.TagAdapter.TagViewHolder> {
    Context context;
    List<PaletteItem> tags = null;
    int categoryTotal = 0;

    TagAdapter (Context context, int categoryTotal) {
      this.context = context;
      this.categoryTotal = categoryTotal;
    }

    void appendTags(List<PaletteItem> newTags) {
      // Adds to the list given by setTags, so setTags must run first and that list must accept
      // additions.
      this.tags.addAll(newTags);
      notifyDataSetChanged();
    }

    public boolean hasNoTags() {
      return (this.tags == null);
    }

    public class TagViewHolder extends RecyclerView.ViewHolder {
      final TextView tagButton;
      final TextView countText;
      final TextView percentText;
      public final View itemView;

      public TagViewHolder(View tagView) {
        super(tagView);
        this.itemView = tagView;
        this.tagButton = (TextView) tagView.findViewById(R.id.stats_tag_button);
        this.countText = (TextView) tagView.findViewById(R.id.stats_tag_num);
        this.percentText = (TextView) tagView.findViewById(R.id.stats_tag_percent);
      }
    }

    void setTags(List<PaletteItem> newTags) {
      this.tags = newTags;
    }

    @Override
    public void onBindViewHolder(TagAdapter.TagViewHolder holder, int position) {
      final PaletteItem pal = this.tags.get(position);
      // Shows the tag with a leading "#".
      holder.tagButton.setText(String.format("#%1$s", pal.getText()));
      int color = pal.getPrimaryColor();
      if (com.belrafen.jarofawesome.utils.AppSettings.darkThemeActive) {
        color = pal.getDarkColor();
      }
      holder.tagButton.setBackgroundColor(color);
      holder.tagButton.setTextColor(ContextCompat.getColor(context, R.color.colorTagText));

      int tagCount = pal.getCount();
      if (superMode) {
        tagCount = pal.getFlags();
      }
      holder.countText.setText(" (" + tagCount + ")");

      // Rounds up, so 1 of 3 notes shows 34% rather than 33%.
      int tagPercent = (int) Math.ceil(100d * (double)tagCount / (double) this.categoryTotal);
      holder.percentText.setText(String.format("%1$d%%", tagPercent));

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Opens the note list filtered by the tag text, adding the super flag only when super
          // mode is on.
          Intent aweList = new Intent(getBaseContext(), com.belrafen.jarofawesome.ActivityAweList.class);
          aweList.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          aweList.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          aweList.putExtra("tag", pal.getText());
          if (superMode) {
            aweList.putExtra("super", true);
          }
          startActivity(aweList);
        }
      });
    }

    @Override
    public ActivityStats.TagAdapter.TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View tagView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_stats_tag, parent, false);
      return new TagViewHolder(tagView);
    }

    @Override
    public int getItemCount() {
      return (this.tags != null ? this.tags.size() : 0);
    }
  }
}
