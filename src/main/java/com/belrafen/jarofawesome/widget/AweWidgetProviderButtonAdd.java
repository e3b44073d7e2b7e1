/*
 * Static one-button widget: the add icon is drawn as a bitmap, and a tap opens ActivityLauncher
 * with the launcher category and the "WidgetAddMemory" extra. One RemoteViews object is built per
 * update and applied to every id in it.
 */
package com.belrafen.jarofawesome.widget;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.belrafen.jarofawesome.ActivityLauncher;
import com.belrafen.jarofawesome.R;
import com.belrafen.jarofawesome.utils.BitmapUtils;

public class AweWidgetProviderButtonAdd extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_button);
        // The vector drawable is turned into a bitmap first because it is handed to the
        // RemoteViews as a bitmap, not as a resource id.
        remoteViews.setImageViewBitmap(R.id.widget_add, BitmapUtils.drawableToBitmap(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_widget_add, context.getTheme())));

        Intent intent = new Intent(context, ActivityLauncher.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("WidgetAddMemory", true);

        // Intent and request code are the same every time, so all instances of this widget share
        // one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
        // Instruct the widget manager to update the widget
        for (int widgetId : widgetIds) {
            manager.updateAppWidget(widgetId, remoteViews);
        }
    }
}
