package com.pririrex.libs.app_widgets.stats_widgets.receivers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.pririrex.libs.app_widgets.stats_widgets.services.AppShortcutsUpdater;
import com.pririrex.libs.app_widgets.stats_widgets.services.StatsListAppWidgetsUpdaterService;

/**
 * Stats list widget provider (the Fo4 stats widget is one too): {@link StatsListAppWidgetsUpdaterService}
 * draws its widgets and deletes their settings and shortcuts. It also hands a removed package to
 * {@link AppShortcutsUpdater}, which deletes the package's shortcuts.
 */
public class StatsListAppWidgetProvider extends BaseStatsAppWidgetProvider {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A removed package arrives as a "package:<name>" data URI, and its scheme-specific part
        // is the package name. Intents of this action without data, and all other intents, go to
        // the base provider.
        if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction()) && intent.getData() != null)
            AppShortcutsUpdater.startToHandlePackageRemoval(context, intent.getData().getSchemeSpecificPart());
        else
            super.onReceive(context, intent);
    }

    @NonNull
    @Override
    protected Runnable newAppWidgetsUpdater(@NonNull final Context context, @NonNull final int[] appWidgetIds) {
        // The runnable only starts the service; the widgets are drawn there, not in this receiver.
        return new Runnable() {
            @Override
            public void run() {
                StatsListAppWidgetsUpdaterService.startToUpdateAppWidgets(context, appWidgetIds);
            }
        };
    }

    @Override
    protected void deleteAppWidgetsSettings(@NonNull final Context context, @NonNull final int[] appWidgetIds) {
        // Settings are deleted one widget at a time, each through the service's own helper.
        for (final int appWidgetId : appWidgetIds)
            StatsListAppWidgetsUpdaterService.deleteAppWidgetSettings(context, appWidgetId);
    }
}
