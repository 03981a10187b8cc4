/*
 * Flashlight widget provider built on BaseAppWidgetProvider2. Drawing is handed to
 * AppWidgetsUpdaterService. Deleting widgets queues one batch that removes their settings rows.
 * Periodic checks of the torch state are scheduled, or stopped, through CheckFlashlightWorker for
 * every widget of this class.
 */
package com.pririrex.libs.app_widgets.flashlight.receivers;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pririrex.libs.app_widgets.flashlight.services.AppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.flashlight.utils.LibSettings;
import com.pririrex.libs.app_widgets.flashlight.workers.CheckFlashlightWorker;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;
import com.pririrex.libs.commons.services.CPOExecutor;

import bratania.android.simpleprovider.SimpleProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The flashlight app widget: a tap toggles the torch, the image shows its state.
 */
public class FlashlightAppWidgetProvider extends BaseAppWidgetProvider2 {

    @Override
    protected Runnable newAppWidgetsUpdater(final Context context, final int[] appWidgetIds) {
        // The drawing waits for the switcher's state, so it is left to the updater service.
        return new Runnable() {
            @Override
            public void run() {
                AppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context, appWidgetIds).start();
            }
        };
    }

    @Override
    protected void deleteAppWidgetsSettings(Context context, int[] appWidgetIds) {
        // One delete operation per id goes into a single batch, scheduled against LibSettings'
        // provider authority.
        final List<ContentProviderOperation> cpos = new ArrayList<>();
        for (int appWidgetId : appWidgetIds)
            cpos.add(LibSettings.AppWidgets.getCpoToDeleteSettings(context, appWidgetId));
        new CPOExecutor.Builder(context).authority(SimpleProvider.getAuthorities(context, LibSettings.class))
                .addOperations(cpos).schedule();
    }

    @Override
    protected void scheduleNextUpdate(Context context) {
        // getClass() and all ids of this provider scope the worker to these widgets.
        CheckFlashlightWorker.schedule(context, getClass(), getAllAppWidgetIds(context));
    }

    @Override
    protected void stopUpdating(Context context) {
        // Stops the checks for every widget of this class, matching what scheduleNextUpdate
        // started.
        CheckFlashlightWorker.stopAll(context, getClass(), getAllAppWidgetIds(context));
    }
}
