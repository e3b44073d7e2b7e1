/*
 * Provider for the small random-note widget. Every callback, and requestUpdate, enqueues a job to
 * WidgetJobIntentService with no extras, which the service takes as the small layout and applies
 * to all instances of this provider. The widget ids passed to the callbacks are not used.
 */
package com.belrafen.jarofawesome.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AweWidgetProviderSmall extends AppWidgetProvider {

    private static void startUpdateService(Context context) {
        Intent serviceIntent = new Intent(context, WidgetJobIntentService.class);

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
