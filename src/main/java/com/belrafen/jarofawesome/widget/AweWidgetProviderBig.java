/*
 * Provider for the large random-note widget. Every system callback, and requestUpdate, enqueues
 * one job to WidgetJobIntentService with "size_large" set to true, which makes the service render
 * the big layout for every instance of this provider. The widget ids passed to the callbacks are
 * not used.
 */
package com.belrafen.jarofawesome.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AweWidgetProviderBig extends AppWidgetProvider {

    private static void startUpdateService(Context context) {
        Intent serviceIntent = new Intent(context, WidgetJobIntentService.class);
        serviceIntent.putExtra("size_large", true);

        WidgetJobIntentService.enqueueUpdate(context, serviceIntent);
    }

    public static void requestUpdate(Context context){
        startUpdateService(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        startUpdateService(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        startUpdateService(context);
    }

}
