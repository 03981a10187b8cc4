/*
 * Inventory widget provider. onUpdate hands drawing to InventoryAppWidgetsUpdaterService.
 * onDeleted builds two batches of ContentProviderOperations for the deleted ids and schedules each
 * through CPOExecutor: one deletes the settings and one deletes the slot rows keyed by widget id.
 */
package com.pririrex.libs.app_widgets.inventory.receivers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.services.InventoryAppWidgetsUpdaterService;
import com.pririrex.libs.commons.services.CPOExecutor;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;

import java.util.ArrayList;

/**
 * The inventory app widget: a row of slots, each one launching the app put in it. The updater
 * service draws the widgets; a deleted widget loses its settings and its slots' rows.
 */
public class InventoryAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The updater service draws the widgets; this only starts it with the ids the system
        // passed.
        InventoryAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context, appWidgetIds).start();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // This is the URI of the table holding one row per slot, keyed by COLUMN_APP_WIDGET_ID.
        final Uri contentUri = SimpleContract.getContentUri(context,
                InventoryAppWidgetActivitiesProvider.class, InventoryAppWidgetActivities.class);
        final ArrayList<ContentProviderOperation> settings = new ArrayList<>();
        final ArrayList<ContentProviderOperation> rows = new ArrayList<>();
        for (int appWidgetId : appWidgetIds) {
            settings.add(LibSettings.InventoryAppWidgets.getCpoToDeleteSettings(context, appWidgetId));
            // The selection is built as column, '=', id. For widget 42 it matches every slot row
            // whose app widget id equals 42.
            rows.add(CPOBuilder.newDelete(contentUri,
                    Strings.join(InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID, '=', appWidgetId))
                    .build());
        }

        // The two batches need separate executors because the settings and the slot rows live
        // under different authorities; each batch holds one operation per deleted id.
        new CPOExecutor.Builder(context).authority(SimpleProvider.getAuthorities(context, LibSettings.class))
                .addOperations(settings).schedule();
        new CPOExecutor.Builder(context).authority(contentUri.getAuthority())
                .addOperations(rows).schedule();
    }
}
