package com.pririrex.libs.app_widgets.weather.receivers;

import android.content.Context;

import com.pririrex.libs.commons.utils.CommonSettings;

/**
 * Alternate weather App Widget provider.
 *
 * <p>App Widgets updated by this provider are marked as Alternate App Widgets before being
 * updated.</p>
 */
public class WeatherAppWidgetProvider__Alt extends WeatherAppWidgetProvider {

    @Override
    protected void updateAppWidgets(Context context, int[] appWidgetIds) {
        // Null or empty ids skip both marking and the update.
        if (appWidgetIds == null || appWidgetIds.length == 0)
            return;
        // Marks each widget alternate before the shared update runs, so the update already sees
        // the flag.
        for (int appWidgetId : appWidgetIds)
            CommonSettings.setAppWidgetAlternate(appWidgetId, true);
        super.updateAppWidgets(context, appWidgetIds);
    }

}
