/*
 * Redraws the inventory app widgets on request as a background command. onStartCommand accepts two
 * actions and hands each to an AppWidgetsUpdater run through executeCommand. The runnable resolves
 * the target widget ids, either every id bound to InventoryAppWidgetProvider or the ids carried in
 * the intent extra. For each widget it picks its theme, fills slots from that widget's activity
 * rows with icons and launch intents, clears slots with no row, and pushes the RemoteViews.
 * IntentBuilder creates the start intents with distinct data URIs.
 */
package com.pririrex.libs.app_widgets.inventory.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wake_lock_service.IntentExecutorService;
import bratania.android.wls.WakeLockService;

import java.io.InputStream;

/**
 * This service updates inventory app widgets.
 */
public class InventoryAppWidgetsUpdaterService extends WakeLockService {

    private static final String CLASSNAME = InventoryAppWidgetsUpdaterService.class.getName();

    /**
     * Its authority is the class name; the builders below append the action, and a timestamp for
     * specific ids, to form each intent's data.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

    /**
     * Action: updates app widgets. Parameter intent type: {@link #EXTRA_APP_WIDGET_IDS}.
     *
     * @see IntentBuilder#newAppWidgetsUpdater(Context, int...)
     * @see #EXTRA_APP_WIDGET_IDS
     */
    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";
    /** Action: updates <em>ALL</em> app widgets. */
    public static final String ACTION_UPDATE_ALL_APP_WIDGETS = CLASSNAME + ".UPDATE_ALL_APP_WIDGETS";
    /** Extra params for action {@link #ACTION_UPDATE_APP_WIDGETS}. */
    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    @Override
    protected boolean shouldUseWakeLock() {
        // Update commands run without holding a wake lock.
        return false;
    }//shouldUseWakeLock()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, such as one redelivered after a restart, is left to the superclass.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        // Both actions share one runnable, which tells them apart by the intent's action; any
        // other action is handled by the superclass.
        if (ACTION_UPDATE_APP_WIDGETS.equals(action) || ACTION_UPDATE_ALL_APP_WIDGETS.equals(action)) {
            executeCommand(new AppWidgetsUpdater(intent));
        } else {
            return super.onStartCommand(intent, flags, startId);
        }

        // With START_NOT_STICKY the system does not restart the service for these commands if it
        // is killed.
        return START_NOT_STICKY;
    }//onStartCommand()

    /**
     * Holds the request intent, and the manager obtained when run starts, for one update pass.
     */
    protected class AppWidgetsUpdater implements Runnable {

        private final Intent mIntent;
        private AppWidgetManager mAppWidgetManager;

        public AppWidgetsUpdater(@NonNull final Intent intent) {
            mIntent = intent;
        }//Constructor

        @Override
        public void run() {
            mAppWidgetManager = AppWidgetManager.getInstance(getContext());
            int[] appWidgetIds = null;
            if (ACTION_UPDATE_ALL_APP_WIDGETS.equals(mIntent.getAction())) {
                // Every widget instance currently bound to InventoryAppWidgetProvider, whatever
                // ids the intent carries.
                appWidgetIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(getContext(), InventoryAppWidgetProvider.class));
            } else if (ACTION_UPDATE_APP_WIDGETS.equals(mIntent.getAction())) {
                // This is null when the extra is missing.
                appWidgetIds = mIntent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS);
            }

            // This return comes before the try block, so executePostPendingIntent is not called
            // when no ids were resolved.
            if (appWidgetIds == null)
                return;

            // The theme list is loaded once per run and indexed by each widget's stored theme
            // index.
            InventoryAppWidgetTheme[] SUPPORTED_THEMES = InventoryAppWidgetTheme.getThemes(getContext());

            //===================================================================================
            final Uri INVENTORY_APP_WIDGET_ACTIVITIES_CONTENT_URI = SimpleContract.getContentUri(
                    getContext(), InventoryAppWidgetActivitiesProvider.class, InventoryAppWidgetActivities.class);
            // The finally below runs the intent's post pending intent even when an exception ends
            // the loop early.
            try {
                Cursor cursor;
                Bitmap bitmapIcon;
                for (int appWidgetId : appWidgetIds) {
                    // Id 0 is AppWidgetManager.INVALID_APPWIDGET_ID.
                    if (appWidgetId == 0)
                        continue;

                    AppWidgetProviderInfo appWidgetProviderInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                    // getAppWidgetInfo returns null for an id that is not bound, such as a deleted
                    // widget, so no update is sent for it.
                    if (appWidgetProviderInfo == null)
                        continue;

                    //===============================================================================
                    int themeIndex = LibSettings.InventoryAppWidgets.getThemeIndex(getContext(), appWidgetId);
                    // An out-of-range index falls back to the first theme, for example stored
                    // index 5 with three themes gives 0.
                    if (themeIndex < 0 || themeIndex >= SUPPORTED_THEMES.length)
                        themeIndex = 0;

                    InventoryAppWidgetTheme THEME = SUPPORTED_THEMES[themeIndex];

                    // Each update builds fresh RemoteViews from the theme layout, so every
                    // background and slot state must be set again below.
                    RemoteViews remoteViews = new RemoteViews(
                            getPackageName(), SUPPORTED_THEMES[themeIndex].appWidgetLayoutRes);

                    remoteViews
                            .setInt(THEME.contentViewId, "setBackgroundResource", THEME.backgroundRes);

                    for (InventoryAppWidgetTheme.Slot slot : THEME.slots) {
                        remoteViews
                                .setInt(slot.containerId, "setBackgroundResource", slot.backgroundRes);
                    }

                    //=======================================================================================
                    bitmapIcon = null;
                    // Records which slots got a row, so the rest can be cleared after the cursor
                    // loop.
                    boolean[] updatedSlots = new boolean[THEME.slots.length];

                    // The query selects only this widget's rows through an equality on the widget
                    // id column. With no sort order given, the table's default item-order sort
                    // applies.
                    cursor = getContentResolver().query(INVENTORY_APP_WIDGET_ACTIVITIES_CONTENT_URI,
                            new String[]{
                                    InventoryAppWidgetActivities.COLUMN_ICON_URI,
                                    InventoryAppWidgetActivities.COLUMN_ITEM_ORDER,
                                    InventoryAppWidgetActivities.COLUMN_PACKAGE,
                                    InventoryAppWidgetActivities.COLUMN_CLASS
                            },
                            Strings.join(InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID,
                                    '=', appWidgetId),
                            null, null);
                    try {
                        String packageName, className;
                        // A null or empty cursor skips the loop, and every slot is then cleared
                        // below.
                        if (cursor != null && cursor.moveToFirst())
                            do {
                                int itemOrder = cursor
                                        .getInt(cursor.getColumnIndex(InventoryAppWidgetActivities.COLUMN_ITEM_ORDER));
                                // Rows whose order has no slot in this theme are ignored; with 4
                                // slots, order 4 is skipped.
                                if (itemOrder >= THEME.slots.length)
                                    continue;

                                // The slot is marked before its icon loads, so a failed decode
                                // still counts as filled and is not cleared again.
                                updatedSlots[itemOrder] = true;
                                String iconUri = cursor
                                        .getString(cursor.getColumnIndex(InventoryAppWidgetActivities.COLUMN_ICON_URI));
                                packageName = cursor.getString(cursor
                                        .getColumnIndex(InventoryAppWidgetActivities.COLUMN_PACKAGE));
                                className = cursor.getString(cursor
                                        .getColumnIndex(InventoryAppWidgetActivities.COLUMN_CLASS));
                                // Reset for each row so that an earlier row's bitmap is never
                                // shown in this slot.
                                bitmapIcon = null;
                                if (!TextUtils.isEmpty(iconUri)) {
                                    try {
                                        // Any failure while opening or decoding is printed and
                                        // leaves the bitmap null.
                                        InputStream inputStream = getContentResolver().openInputStream(Uri.parse(iconUri));
                                        //noinspection TryFinallyCanBeTryWithResources
                                        try {
                                            // A failed decode is logged and the slot shows no icon.
                                            bitmapIcon = BitmapFactory.decodeStream(inputStream);
                                        } finally {
                                            if (inputStream != null)
                                                inputStream.close();
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }//try...catch

                                }//if

                                // A null bitmap clears the slot's image.
                                remoteViews.setImageViewBitmap(THEME.slots[itemOrder].slotId, bitmapIcon);

                                if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
                                    ComponentName componentName = new ComponentName(packageName, className);
                                    // Builds a launcher-main intent for the component, wrapped for
                                    // IntentExecutorService. The id string joins the class name,
                                    // widget id and component, so each slot's target gets its own
                                    // pending intent. FLAG_UPDATE_CURRENT refreshes one already
                                    // held for the same key.
                                    PendingIntent pendingIntent = new IntentExecutorService.IntentBuilder(getContext(),
                                            Strings.join(CLASSNAME, appWidgetId, componentName)).setTargetIntent(
                                            new Intent(Intent.ACTION_MAIN)
                                                    .setComponent(componentName)
                                                    .addCategory(Intent.CATEGORY_LAUNCHER)
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                            IntentExecutorService.IntentType.ACTIVITY
                                    ).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                                    remoteViews.setOnClickPendingIntent(THEME.slots[itemOrder].containerId, pendingIntent);

                                } else {
                                    // Without a complete component the slot's earlier click action
                                    // is removed.
                                    remoteViews.setOnClickPendingIntent(THEME.slots[itemOrder].containerId, null);
                                }

                            } while (cursor.moveToNext());

                        //=======================================================================
                        // Clear slots which have no record
                        for (int i = 0; i < updatedSlots.length; i++) {
                            // When two rows share an order, the later row has already overwritten
                            // the earlier one; only slots with no row are blanked here.
                            if (updatedSlots[i])
                                continue;
                            remoteViews.setImageViewBitmap(THEME.slots[i].slotId, null);
                            remoteViews.setOnClickPendingIntent(THEME.slots[i].containerId, null);
                        }

                        // Sends the fully rebuilt views, replacing the widget's previous
                        // RemoteViews.
                        mAppWidgetManager.updateAppWidget(appWidgetId, remoteViews);

                    } finally {
                        if (cursor != null)
                            cursor.close();
                        // Only the bitmap from the last processed row is recycled here, after
                        // updateAppWidget has been called.
                        if (bitmapIcon != null)
                            bitmapIcon.recycle();
                    }//try...finally


                }//for

            } finally {
                // The post pending intent is skipped only when the worker thread was interrupted.
                if (!Thread.currentThread().isInterrupted())
                    executePostPendingIntent(mIntent);
            }
        }//run()

    }//AppWidgetsUpdater

    //======================================================================================================

    /**
     * Builds an {@link android.content.Intent} to execute actions.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * See {@link #ACTION_UPDATE_APP_WIDGETS}.
         *
         * @return a new {@link IntentBuilder} instance.
         */
        @NonNull
        public static InventoryAppWidgetsUpdaterService.IntentBuilder newAppWidgetsUpdater(
                @NonNull final Context context,
                @NonNull final int... appWidgetIds) {
            // The current time in the path makes each built intent's data differ, so successive
            // requests with different id sets are not equal under Intent.filterEquals.
            Uri uri = DUMMY_URI.buildUpon()
                    .appendPath(ACTION_UPDATE_APP_WIDGETS)
                    .appendPath(Long.toString(System.currentTimeMillis()))
                    .build();
            return new InventoryAppWidgetsUpdaterService.IntentBuilder(context, ACTION_UPDATE_APP_WIDGETS, uri)
                    .setAppWidgetIds(appWidgetIds);
        }//newAppWidgetsUpdater()

        /**
         * See {@link #ACTION_UPDATE_ALL_APP_WIDGETS}.
         *
         * @return a new {@link IntentBuilder} instance.
         */
        @NonNull
        public static InventoryAppWidgetsUpdaterService.IntentBuilder newAllAppWidgetsUpdater(
                @NonNull final Context context) {
            // This URI has no timestamp, so all-widget requests carry identical data.
            return new InventoryAppWidgetsUpdaterService.IntentBuilder(
                    context, ACTION_UPDATE_ALL_APP_WIDGETS,
                    DUMMY_URI.buildUpon().appendPath(ACTION_UPDATE_ALL_APP_WIDGETS).build());
        }//newAllAppWidgetsUpdater()

        private IntentBuilder(@NonNull Context context,
                              @Nullable String action,
                              @Nullable Uri uri) {
            // The private constructor leaves the static factories as the only way to create a
            // builder, and each factory sets its action.
            super(context, InventoryAppWidgetsUpdaterService.class, action, uri);
        }//Constructor

        @NonNull
        public <T extends InventoryAppWidgetsUpdaterService.IntentBuilder> T setAppWidgetIds(@NonNull final int... values) {
            // The array is read back by the runnable through getIntArrayExtra; an empty varargs
            // call stores an empty array, so no widget is updated.
            getIntent().putExtra(EXTRA_APP_WIDGET_IDS, values);
            // This is an unchecked cast to the caller's inferred type, which allows chaining on
            // subclasses of the builder.
            return (T) this;
        }//setAppWidgetIds()

    }//IntentBuilder

}
