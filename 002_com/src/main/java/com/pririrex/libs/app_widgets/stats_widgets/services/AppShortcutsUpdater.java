/*
 * A started service that deletes the stored app shortcuts of a removed package and then refreshes
 * the widgets that used them. Callers use startToHandlePackageRemoval, which builds an intent
 * carrying the action and the package name and starts the service. On Android O and later it is
 * started as a foreground service, and onCreate then posts a low-priority notification through
 * startForeground. onStartCommand runs a PackageRemovalHandler directly on the calling thread. The
 * handler queries matching record ids, deletes them in one batch and updates the affected widgets,
 * then calls stopSelfResult with the request's start id.
 */
package com.pririrex.libs.app_widgets.stats_widgets.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import android.support.v4.app.NotificationCompat;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.providers.AppShortcutsProvider;
import com.pririrex.libs.app_widgets.stats_widgets.providers.AppShortcutsProvider.AppShortcuts;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Constants;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles app shortcut operations.
 *
 */
public class AppShortcutsUpdater extends Service {

    /**
     * Handles when a package is removed.
     */
    private class PackageRemovalHandler implements Runnable {

        private final Context mContext;
        /**
         * Passed to stopSelfResult, so the service stops only if no newer start request has
         * arrived since this one.
         */
        private final int mStartId;
        private final String mPackageName;

        public PackageRemovalHandler(Context context, int startId, String packageName) {
            mContext = context;
            mStartId = startId;
            mPackageName = packageName;
        }

        private void deleteAppShortcuts(Collection<Long> recordIds) {
            // The batch must go to the provider's authority, and each delete URI is built from
            // that same authority.
            String authority = SimpleProvider.getAuthorities(AppShortcutsUpdater.this, AppShortcutsProvider.class);
            ContentResolver cr = getContentResolver();
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // One delete per record, each on its item URI; an empty id set gives an empty batch.
            for (long id : recordIds) {
                operations.add(ContentProviderOperation.newDelete(SimpleContract.getContentItemUri(
                        authority,
                        AppShortcuts.class,
                        id)
                ).build());
            }

            // Failures are only logged; run still updates the widgets afterwards.
            try {
                cr.applyBatch(authority, operations);
            } catch (RemoteException e) {
                Log.e(CLASSNAME, e.getMessage(), e);
            } catch (OperationApplicationException e) {
                Log.e(CLASSNAME, e.getMessage(), e);
            }
        }

        /**
         * Gets all record IDs from {@link AppShortcutsProvider} that are matched with {@code mPackageName}.
         *
         * @return A map where the key is the record ID, and the value is {@link AppShortcutsProvider.AppShortcuts#COLUMN_APP_WIDGET_ID}.
         */
        private Map<Long, Integer> getRecordIdsTobeDeleted() {
            // Keys are unique record ids. A widget id repeats as a value when that widget holds
            // several shortcuts from the package.
            Map<Long, Integer> ids = new HashMap<>();

            // The package name is quoted with sqlEscapeString inside the selection. The projection
            // leaves out the package and class columns, so the provider returns its cursor without
            // adding the display-name column.
            Cursor c = getContentResolver().query(
                    SimpleContract.getContentUri(AppShortcutsUpdater.this, AppShortcutsProvider.class, AppShortcutsProvider.AppShortcuts.class),
                    new String[]{
                            "_id",
                            AppShortcuts.COLUMN_APP_WIDGET_ID
                    },
                    AppShortcuts.COLUMN_PACKAGE_NAME + "=" + DatabaseUtils.sqlEscapeString(mPackageName),
                    null,
                    null);

            try {
                if ((c != null) && (c.moveToFirst())) {
                    int colIdxId = c.getColumnIndex("_id");
                    int colIdxAppWidgetId = c.getColumnIndex(AppShortcuts.COLUMN_APP_WIDGET_ID);

                    do {
                        ids.put(c.getLong(colIdxId), c.getInt(colIdxAppWidgetId));
                    } while (c.moveToNext());
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading a row throws.
                if (c != null) c.close();
            }

            return ids;
        }

        private void updateAppWidgets(Integer[] appWidgetIds) {
            // Widget ids are not deduplicated; two deleted records on widget 7 update widget 7
            // twice.
            for (Integer id : appWidgetIds) {
                AppWidgetUtils.updateAppWidget(mContext, Constants.APP_WIDGET_PROVIDER_CLASSES, id);
            }
        }

        @Override
        public void run() {
            // An empty or missing name returns here, before the try block, so stopSelfResult is
            // not called for this start id.
            if (TextUtils.isEmpty(mPackageName)) return;

            try {
                // Ids must be read before deleting, because the same query would find nothing
                // afterwards.
                Map<Long, Integer> recordIds = getRecordIdsTobeDeleted();
                deleteAppShortcuts(recordIds.keySet());
                updateAppWidgets(recordIds.values().toArray(new Integer[recordIds.size()]));
            } finally {
                // Runs even if a step throws, so each handled request releases its start id.
                stopSelfResult(mStartId);
            }
        }

    }

    private static final String CLASSNAME = AppShortcutsUpdater.class.getName();

    /**
     * Input: {@code String}. Package name to be deleted. All application shortcuts that are belong to this package
     * will be deleted. After this service's invocation finished, all app widgets that using those deleted app
     * shortcuts will be updated immediately.
     */
    public static final String ACTION_HANDLE_PACKAGE_REMOVAL = CLASSNAME + ".HANDLE_PACKAGE_REMOVAL";

    /**
     * Extra of {@link #ACTION_HANDLE_PACKAGE_REMOVAL}: {@link String}: package name.
     */
    public static final String EXTRA_PACKAGE_NAME = CLASSNAME + ".PACKAGE_NAME";

    /*
     * Notification's ID.
     */
    private static final int NOTIFICATION_ID = 242;

    /*
     * NOTIFICATION
     * ********************************************************************************
     */

    private Notification buildNotification(Context context) {
        // With no notification manager, this returns null and no channel is created.
        final NotificationManager nm = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        if (nm == null) return null;

        final String appName = context.getString(R.string.nw__stats_widgets__app_shortcuts);
        final String channelName = context.getString(R.string.nw__stats_widgets__app_shortcuts_notification_channel_name);

        NotificationCompat.Builder builder;
        // Notification channels exist only from Android O. This one uses low importance and has
        // lights, vibration and sound turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The fixed string is the channel ID, while the localized channel name is shown to the user.
            NotificationChannel channel = new NotificationChannel("stats_app_shortcut_service", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            nm.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channel.getId());
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // Only a title is set; minimum priority and the service category keep the notification
        // unobtrusive.
        builder.setContentTitle(appName)
               .setSound(null)
               .setCategory(NotificationCompat.CATEGORY_SERVICE)
               .setPriority(NotificationCompat.PRIORITY_MIN);

        return builder.build();

    }

    private void moveToForeground(Context context) {
        // A service started with startForegroundService must call startForeground soon after it
        // starts; onCreate does that on O and later.
        startForeground(NOTIFICATION_ID,
                buildNotification(context));
    }

    /*
     * STATIC METHODS
     * ********************************************************************************
     */

    /**
     * Creates new intent to handle package deletion. All application shortcuts that belong to this package will be deleted.
     */
    public static final Intent newIntentToHandlePackageRemoval(Context context, String packageName) {
        Intent intent = new Intent(AppShortcutsUpdater.ACTION_HANDLE_PACKAGE_REMOVAL,
                null,
                context,
                AppShortcutsUpdater.class).putExtra(AppShortcutsUpdater.EXTRA_PACKAGE_NAME, packageName);
        // Intent equality ignores extras. Setting the data to the intent's own URI, which includes
        // the package extra, keeps requests for different packages distinct.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    public static final void startToHandlePackageRemoval(Context context, String packageName) {
        Intent service = newIntentToHandlePackageRemoval(context, packageName);
        // On O and later, startForegroundService is used, and onCreate follows it with
        // startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    /*
     * OVERRIDDEN METHODS
     * ********************************************************************************
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            moveToForeground(this);
        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Takes the service out of the foreground and removes its notification.
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart without redelivery, is left to the base class.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        if (ACTION_HANDLE_PACKAGE_REMOVAL.equals(action)) {
            // run() is called directly, so the query, delete and widget updates all happen on the
            // thread that calls onStartCommand.
            new PackageRemovalHandler(this, startId, intent.getStringExtra(EXTRA_PACKAGE_NAME)).run();
            // If the process dies before stopSelfResult, the system delivers this intent again.
            return START_REDELIVER_INTENT;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

}
