/*
 * Ties the stats box widgets to StatsBoxAppWidgetsUpdaterService. The Runnable handed to the base
 * class starts that service for the given widget ids only when it runs, and removed widgets have
 * their settings deleted through the same service.
 */
package com.pririrex.libs.app_widgets.stats_widgets.receivers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pririrex.libs.app_widgets.stats_widgets.services.StatsBoxAppWidgetsUpdaterService;

/**
 * Stats box widget provider: {@link StatsBoxAppWidgetsUpdaterService} draws its widgets and
 * deletes their settings.
 */
public class StatsBoxAppWidgetProvider extends BaseStatsAppWidgetProvider {

    @NonNull
    @Override
    protected Runnable newAppWidgetsUpdater(@NonNull final Context context, @NonNull final int[] appWidgetIds) {
        return new Runnable() {
            @Override
            public void run() {
                StatsBoxAppWidgetsUpdaterService.startToUpdateAppWidgets(context, appWidgetIds);
            }
        };
    }

    @Override
    protected void deleteAppWidgetsSettings(@NonNull final Context context, @NonNull final int[] appWidgetIds) {
        // The whole id array goes over in one call.
        StatsBoxAppWidgetsUpdaterService.deleteAppWidgetSettings(context, appWidgetIds);
    }
}
