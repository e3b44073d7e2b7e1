/*
 * Renders random-note widgets in a background job. The providers enqueue an intent; onHandleWork
 * chooses the big or small layout from the "size_large" extra and finds every widget of the
 * matching provider. For each one it builds a filter clause from that widget's saved preference,
 * draws a random note (falling back to any note), loads an image according to the note's primary
 * index, fills the title, notes, type label, flag marker and a strip of category tags, adds a tap
 * intent to ActivityRandomAwe and pushes the views. Settings and the colour palette are loaded
 * before the loop because the rendering reads them.
 */
package com.belrafen.jarofawesome.widget;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.belrafen.jarofawesome.ActivityRandomAwe;
import com.belrafen.jarofawesome.NotesDatabase;
import com.belrafen.jarofawesome.R;
import com.belrafen.jarofawesome.media.ColorPalette;
import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.media.PaletteItem;
import com.belrafen.jarofawesome.media.ThumbnailState;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.BitmapUtils;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.utils.DateTextHelper;

import java.util.List;

public class WidgetJobIntentService extends JobIntentService {

    /**
     * Both providers enqueue through here under the same job id, as JobIntentService needs for all
     * work sent to one service class.
     */
    static void enqueueUpdate(Context context, @NonNull Intent intent) {
        JobIntentService.enqueueWork(context, WidgetJobIntentService.class, 9080, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int layout;
        int layoutId;
        boolean portraitOrientation;
        // Starts as the small provider; only a "size_large" extra that is present and true
        // switches to the big one.
        Class appWidgetProviderClass = AweWidgetProviderSmall.class;

        if ((intent.getExtras() != null) && (intent.getExtras().containsKey("size_large")) && intent.getExtras().getBoolean("size_large")){
            layout = R.layout.widget_big;
            layoutId = R.id.widget_pic_big;
            // portraitOrientation is only passed on to the thumbnail loader: false for the big
            // layout, true for the small one.
            portraitOrientation = false;
            appWidgetProviderClass = AweWidgetProviderBig.class;
        } else {
            layout = R.layout.widget_small;
            layoutId = R.id.widget_pic;
            portraitOrientation = true;
        }
        // Only instances of the chosen provider are updated; widgets of the other size get their
        // own job.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, appWidgetProviderClass));

        NotesDatabase db = NotesDatabase.getInstance(this);
        AppSettings.loadSettings(this);
        if (ColorPalette.isUnloaded()) ColorPalette.loadColors(this);
        Resources resources = this.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // kept across widgets: only reassigned for category-filtered widgets
        String selectedCats = "";

        for (int widgetId : widgetIds) {
            String selectedTab = null;

            Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            // The minimum width option is in dp and is converted to pixels, e.g. 110 dp at density
            // 2.0 gives 220 px; a missing option reads as 0.
            int widgetWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, options.getInt("appWidgetMinWidth"), resources.getDisplayMetrics());
            if (widgetWidth <=0) continue; // skip widgets without a known width

            // The filter type of each widget is stored under a preference key derived from its id
            // by AppSettings.toCustomKey.
            int spinnerId = AppSettings.toCustomKey(widgetId);
            RemoteViews remoteViews = new RemoteViews(getPackageName(), layout);

            // Filter types: 0 (the default) leaves selectedTab null, so any note may be drawn; 2
            // keeps flagged notes with "super = 1"; 1 builds a time clause from the stored
            // "oldestDate"; 3 builds a category clause from the widget's stored category ids, but
            // only when that string is not empty.
            int spinnerType = prefs.getInt(String.valueOf(spinnerId), 0);
            if (spinnerType == 2) {
                selectedTab = "super = 1";
            } else if (spinnerType == 1) {
                int oldestDate = prefs.getInt("oldestDate", 99991231);
                selectedTab = ActivityRandomAwe.buildTimeAgoClause(oldestDate);
            } else if (spinnerType == 3) {
                selectedCats = prefs.getString("widget" + spinnerId + "CatIds", "");
                if (!selectedCats.isEmpty()) selectedTab = ActivityRandomAwe.buildCategoryClause(selectedCats);
            }

            ItemRecord itemRecord = db.getRandomNote(selectedTab);
            // If the filtered draw returns null, a second draw has no filter; if that is null too,
            // this widget is left as it was.
            if (itemRecord == null) itemRecord = db.getRandomNote(null);

            if (itemRecord != null) {
                boolean imageLoaded = false;
                if (itemRecord.hasSources()){
                    int widgetHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, options.getInt("appWidgetMinHeight"), resources.getDisplayMetrics());
                    // The height goes to the thumbnail loaders; the big layout halves it, e.g. 300
                    // px becomes 150 px.
                    if (layout == R.layout.widget_big) widgetHeight /= 2;
                    int thumbnailSize = (int) resources.getDimension(R.dimen.minithumb);

                    ThumbnailState thumbnail;
                    // The primary index picks the loader: 0 loads from a path, 1 from the cache, 3
                    // through Glide, 10 and 11 from a content Uri; any other index shows an icon,
                    // audio by default, a media file icon for 4 and an online file icon for 5.
                    if (itemRecord.getPrimaryIndex() == 0){
                        thumbnail = BitmapUtils.loadThumbnail(this, itemRecord.getFirstPath(), widgetHeight, false, true, portraitOrientation);
                    } else if (itemRecord.getPrimaryIndex() == 1){
                        thumbnail = BitmapUtils.loadCachedThumbnail(this, itemRecord.getFirstPath(), widgetHeight, true);
                    } else if (itemRecord.getPrimaryIndex() == 3){
                        // the image is loaded asynchronously straight into the widget
                        com.bumptech.glide.request.target.AppWidgetTarget widgetImage = new com.bumptech.glide.request.target.AppWidgetTarget(this, layoutId, remoteViews, widgetId);
                        com.bumptech.glide.Glide.with(this)
                                .asBitmap()
                                .load(itemRecord.getFirstPath())
                                .into(widgetImage);
                        thumbnail = new ThumbnailState();
                        thumbnail.markPlaceholder();
                    } else if (itemRecord.getPrimaryIndex() == 10) {
                        thumbnail = BitmapUtils.loadThumbnail(this, Uri.parse(itemRecord.getFirstPath()), widgetHeight, false, true, portraitOrientation);
                    } else if (itemRecord.getPrimaryIndex() == 11) {
                        thumbnail = BitmapUtils.loadThumbnail(this, Uri.parse(itemRecord.getFirstPath()), widgetHeight, true, true);
                    } else {
                        int resource = R.drawable.ic_audio;
                        if (itemRecord.getPrimaryIndex() == 4) {
                            resource = R.drawable.ic_media_file;
                        } else if (itemRecord.getPrimaryIndex() == 5) {
                            resource = R.drawable.ic_media_online_file;
                        }
                        Bitmap mediaLogo = BitmapUtils.drawableToBitmap(VectorDrawableCompat.create(getResources(), resource, this.getTheme()));
                        // The icon is scaled without filtering to a square of the minithumb
                        // dimension, e.g. 48 px by 48 px when that dimension is 48 px.
                        Bitmap scaledMenuLogo = Bitmap.createScaledBitmap(mediaLogo, thumbnailSize, thumbnailSize, false);
                        thumbnail = new ThumbnailState(scaledMenuLogo, 0);
                    }
                    // A cancelled thumbnail sets nothing on the image view. A finished one is
                    // shown and counted as loaded; otherwise the jar icon, tinted with the theme
                    // accent colour, is shown in its place.
                    if (!thumbnail.isCancelled()) {
                        if (thumbnail.isStateDone()) {
                            remoteViews.setImageViewBitmap(layoutId, thumbnail.getBitmap());
                            remoteViews.setContentDescription(layoutId, "Test");
                            imageLoaded = true;
                        } else {
                            VectorDrawableCompat noImage = VectorDrawableCompat.create(getResources(), R.drawable.ic_jar, getTheme());
                            if (noImage != null) noImage.setTint(AppSettings.getThemeColor(this, R.attr.themeColorAccent));
                            remoteViews.setImageViewBitmap(layoutId, BitmapUtils.drawableToBitmap(noImage));
                        }
                        remoteViews.setViewVisibility(layoutId, View.VISIBLE);
                    }
                } else {
                    // Notes with no sources hide the image view entirely, so imageLoaded stays
                    // false and the small layout's tags get the full width.
                    remoteViews.setViewVisibility(layoutId, View.GONE);
                }

                Intent launchActivity = new Intent(this, ActivityRandomAwe.class);
                // The action makes each PendingIntent distinct per note, filter type and category
                // string, e.g. note 42, type 3, categories "5" gives "awe_id-42-3-5"; intents that
                // differ only in extras would count as the same PendingIntent. FLAG_UPDATE_CURRENT
                // keeps an existing match up to date.
                String intentId = "awe_id-" + itemRecord.getPosition() + "-" + spinnerType;
                if (!selectedCats.isEmpty()) intentId += "-" + selectedCats;
                launchActivity.setAction(intentId);
                PendingIntent launchActivityPendingIntent = PendingIntent.getActivity(this, 0, launchActivity, PendingIntent.FLAG_UPDATE_CURRENT);

                // Depending on the layout, different data needs to be populated and styled differently.
                if (layout == R.layout.widget_big){
                    remoteViews.setImageViewResource(R.id.widget_imgbg_big, getButtonDrawableId(itemRecord.getCategoryId()));
                    remoteViews.setTextViewText(R.id.widget_title_big, DateTextHelper.applyMarkup(itemRecord.getKey()));
                    if (itemRecord.hasIdentifier()) {
                        String settings[] = itemRecord.getSettings().split("\\|");
                        // Settings split on '|': field 1 is a size step and field 2 a palette
                        // index, so at least three integer fields are needed or parsing throws.
                        // Size in px is (step - 1 + 17) times textSp1Size, e.g. step 3 gives 19
                        // times textSp1Size.
                        remoteViews.setTextViewTextSize(R.id.widget_title_big, TypedValue.COMPLEX_UNIT_PX, (Integer.parseInt(settings[1]) - 1 + 17) * AppSettings.textSp1Size);
                        remoteViews.setTextColor(R.id.widget_title_big, ColorPalette.getCustomColor(Integer.parseInt(settings[2])));
                    }
                    remoteViews.setTextViewText(R.id.widget_date_big, itemRecord.getTypeLabel());
                    if (itemRecord.isFlagged()) {
                        remoteViews.setViewVisibility(R.id.widget_super_big, View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(R.id.widget_super_big, View.GONE);
                    }
                    // The notes view is shown only when getTitle is not null, although its text
                    // comes from getDescription and its size and colour from
                    // getFirstRawTitleValue.
                    if (itemRecord.getTitle()!= null) {
                        remoteViews.setTextViewText(R.id.widget_notes_big, DateTextHelper.applyMarkup(itemRecord.getDescription()));
                        remoteViews.setViewVisibility(R.id.widget_notes_big, View.VISIBLE);
                        String extras[] = itemRecord.getFirstRawTitleValue().split("\\|");
                        // Same formula as the title but with an offset of 3, so the notes are two
                        // steps smaller: step 3 gives 17 times textSp1Size.
                        remoteViews.setTextViewTextSize(R.id.widget_notes_big, TypedValue.COMPLEX_UNIT_PX, (Integer.parseInt(extras[1]) - 3 + 17) * AppSettings.textSp1Size);
                        remoteViews.setTextColor(R.id.widget_notes_big, ColorPalette.getCustomColor(Integer.parseInt(extras[2])));
                    } else {
                        remoteViews.setViewVisibility(R.id.widget_notes_big, View.GONE);
                    }
                    remoteViews.setImageViewBitmap(R.id.widget_cattags_big, buildCategoryTags(itemRecord, widgetWidth));
                    remoteViews.setOnClickPendingIntent(R.id.widget_big, launchActivityPendingIntent);
                } else {
                    remoteViews.setImageViewResource(R.id.widget_imgbg_small, getButtonDrawableId(itemRecord.getCategoryId()));
                    remoteViews.setTextViewText(R.id.widget_title, DateTextHelper.applyMarkup(itemRecord.getKey()));
                    if (itemRecord.hasIdentifier()) {
                        String settings[] = itemRecord.getSettings().split("\\|");
                        // The small layout uses offsets of 3 for the title and 5 for the notes,
                        // two steps below the big layout for each.
                        remoteViews.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_PX, (Integer.parseInt(settings[1]) - 3 + 17) * AppSettings.textSp1Size);
                        remoteViews.setTextColor(R.id.widget_title, ColorPalette.getCustomColor(Integer.parseInt(settings[2])));
                    }
                    remoteViews.setTextViewText(R.id.widget_date, itemRecord.getTypeLabel());
                    if (itemRecord.isFlagged()) {
                        remoteViews.setViewVisibility(R.id.widget_super_small, View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(R.id.widget_super_small, View.GONE);
                    }
                    if (itemRecord.getTitle()!= null) {
                        remoteViews.setTextViewText(R.id.widget_notes, DateTextHelper.applyMarkup(itemRecord.getDescription()));
                        remoteViews.setViewVisibility(R.id.widget_notes, View.VISIBLE);
                        String extras[] = itemRecord.getFirstRawTitleValue().split("\\|");
                        remoteViews.setTextViewTextSize(R.id.widget_notes, TypedValue.COMPLEX_UNIT_PX, (Integer.parseInt(extras[1]) - 5 + 17) * AppSettings.textSp1Size);
                        remoteViews.setTextColor(R.id.widget_notes, ColorPalette.getCustomColor(Integer.parseInt(extras[2])));
                    } else {
                        remoteViews.setViewVisibility(R.id.widget_notes, View.GONE);
                    }
                    // With an image beside them, the small layout's tags get two thirds of the
                    // width: 300 px becomes 200 px.
                    if (imageLoaded) widgetWidth = widgetWidth * 2 / 3;
                    remoteViews.setImageViewBitmap(R.id.widget_cattags, buildCategoryTags(itemRecord, widgetWidth));
                    remoteViews.setOnClickPendingIntent(R.id.widget, launchActivityPendingIntent);
                }
                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        }
    }

    /**
     * Looks the drawable up by name, e.g. category 4 gives "button_widget4"; getIdentifier returns
     * 0 when no such drawable exists.
     */
    private int getButtonDrawableId(int categoryId){
        return getResources().getIdentifier("button_widget" + categoryId, "drawable", getPackageName());
    }

    /**
     * Builds a one-row strip of tags and draws it as a bitmap of the given width. The first
     * catIds.size() names become category buttons built from their ids; any further names become
     * tag buttons in the colour of the note's category. A tag that would not fit is skipped, but
     * later, narrower tags may still be added.
     */
    private Bitmap buildCategoryTags(ItemRecord item, int widgetWidth){
        LinearLayout allCategories = new LinearLayout(this);
        allCategories.setOrientation(LinearLayout.HORIZONTAL);

        List<Integer> catIds = item.getCategoryIds();
        List<String>  catNames = item.getNames();
        int catColor = ColorPalette.getColor50(item.getCategory().getColorIndex(), false);

        CategoryLayoutBuilder catBuilder = new CategoryLayoutBuilder(this);
        // Running sum of the widths already added. Example with width 300: tags of 120, 150 and 60
        // px add 120 (sum 120), then 150 (sum 270), and skip 60 because 330 is not below 300.
        int spaceLeft = 0;
        for (int i = 0; i < catNames.size(); ++i){
            FrameLayout category;
            String catName = catNames.get(i);
            if (i < catIds.size()) {
                category = catBuilder.createSmallCategoryButton(catIds.get(i), false);
            } else {
                PaletteItem tagItem = new PaletteItem(catName, -1);
                category = catBuilder.createTagButton(tagItem, catColor);
                category.setTag(null);
            }
            // Assumes the label is the first child of each button; it is greyed and set to the
            // text_sp12 size in pixels.
            TextView tagLabel = (TextView) category.getChildAt(0);
            tagLabel.setTextColor(ContextCompat.getColor(this, R.color.textGray));
            int smallText = (int) getResources().getDimension(R.dimen.text_sp12);
            tagLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallText);

            // measure(0, 0) passes UNSPECIFIED for both sides, so the measured width is the
            // button's natural width.
            category.measure(0,0);
            int nextWidth = category.getMeasuredWidth();
            if (spaceLeft + nextWidth < widgetWidth) {
                allCategories.addView(category);
                spaceLeft += nextWidth;
            }
        }
        return BitmapUtils.viewToBitmap(allCategories, widgetWidth);
    }

}
