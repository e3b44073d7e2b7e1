/*
 * Refreshes both random-note widget sizes by enqueueing one update job through each provider.
 */
package com.belrafen.jarofawesome.widget;

import android.content.Context;

public class WidgetUpdater {

    public static void updateAll(Context context) {
        AweWidgetProviderBig.requestUpdate(context);
        AweWidgetProviderSmall.requestUpdate(context);
    }

}
