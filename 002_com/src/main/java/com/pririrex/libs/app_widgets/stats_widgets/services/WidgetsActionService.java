/*
 * Runs the actions triggered from the stats widgets as a short-lived started service.
 * onStartCommand handles two actions. A list-row click launches the activity named by the
 * ComponentName extra in a new task. An active-group change stores the new group ID for one widget
 * in LibSettings and requests that widget's update. Each handled start calls stopSelf with its own
 * start ID and asks for the intent to be redelivered if the process dies first. On Android O and
 * later the service stays in the foreground from onCreate to onDestroy, under a silent
 * low-importance notification built by buildNotification.
 */
package com.pririrex.libs.app_widgets.stats_widgets.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import android.support.v4.app.NotificationCompat;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Constants;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;

public class WidgetsActionService extends Service {
    private static final String CLASSNAME = WidgetsActionService.class.getName();

    public static final String ACTION_APP_WIDGET_LIST_CLICK = CLASSNAME + ".APP_WIDGET_LIST_CLICK";
    public static final String EXTRA_ACTIVITY_COMPONENT_NAME = CLASSNAME + ".ACTIVITY_COMPONENT_NAME";

    public static final String ACTION_UPDATE_APP_SHORTCUTS_ACTIVE_GROUP = CLASSNAME + ".UPDATE_APP_SHORTCUTS_ACTIVE_GROUP";
    public static final String EXTRA_GROUP_ID = CLASSNAME + ".GROUP_ID";

    /**
     * Build a simple notification.
     *
     * @param context {@link Context}
     * @return The notification, or {@code null} if the notification service is not available.
     */
    private Notification buildNotification(final Context context) {
        // Returns null when the notification service is unavailable, and moveToForeground passes
        // that result straight to startForeground.
        NotificationManager notificationManager = ((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE));
        if (notificationManager == null)
            return null;

        final String CONTENT_TITLE = context
                .getString(R.string.nw__stats_widgets__widget_action);
        final String CHANNEL_NAME = context
                .getString(R.string.nw__stats_widgets__widget_action_notification_channel_name);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ID is fixed, so calling this again reuses the same channel;
            // re-registering an existing ID does not reset settings the user changed.
            NotificationChannel channel = new NotificationChannel("stats_list_service", CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Lights, vibration and sound are all disabled so the foreground notification stays
            // silent.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channel.getId());
        } else {
            // Before O there are no channels, so the builder takes no channel ID.
            builder = new NotificationCompat.Builder(context);
        }

        // Sound and minimum priority are also set on the builder because channel settings apply
        // only from O onward.
        builder.setContentTitle(CONTENT_TITLE)
                .setSound(null)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_MIN);

        return builder.build();
    }

    /**
     * Move the service to foreground.
     *
     * @param context {@link Context}
     */
    private void moveToForeground(final Context context) {
        // The fixed NOTIFICATION_WIDGETS_ACTION_ID means repeated foreground calls reuse one
        // notification rather than adding new ones.
        startForeground(Constants.NOTIFICATION_WIDGETS_ACTION_ID,
                buildNotification(context));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground state is entered once per service instance here rather than per command, and
        // left in onDestroy, where true also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            moveToForeground(WidgetsActionService.this);
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (ACTION_APP_WIDGET_LIST_CLICK.equals(intent.getAction())) {
            // The extra is set per row in StatsListAppWidgetsRemoteViewsService.getViewAt; rows
            // without a package and activity never set it.
            ComponentName componentName = intent.getParcelableExtra(EXTRA_ACTIVITY_COMPONENT_NAME);
            try {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service,
                // which has no task of its own.
                startActivity(new Intent()
                        .setComponent(componentName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable t) {
                // Any failure to launch, such as an activity that no longer exists, is only
                // printed, so the service still stops below.
                t.printStackTrace();
            }

            // stopSelf with this start ID stops the service only if no newer start has arrived
            // meanwhile.
            stopSelf(startId);
            return Service.START_REDELIVER_INTENT;
        } else if (ACTION_UPDATE_APP_SHORTCUTS_ACTIVE_GROUP.equals(intent.getAction())) {
            // The updater runs synchronously on the calling thread; a missing widget ID extra
            // gives 0, which the updater ignores.
            new AppShortcutsActiveGroupUpdater(WidgetsActionService.this, //context
                    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), //appWidgetId
                    intent.getIntExtra(EXTRA_GROUP_ID, 0)).run(); //activeGroupId
            stopSelf(startId);
            return START_REDELIVER_INTENT;
        } else
            return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Holds one widget's ID and its chosen group ID; run stores the choice and then requests that
     * widget's update.
     */
    private class AppShortcutsActiveGroupUpdater implements Runnable {
        private final Context mContext;
        private final int mAppWidgetId;
        private final int mActiveGroupId;

        /**
         * Constructor.
         *
         * @param context       {@link Context}
         * @param appWidgetId   App Widget ID.
         * @param activeGroupId Active Group ID.
         */
        AppShortcutsActiveGroupUpdater(final Context context, final int appWidgetId, final int activeGroupId) {
            mContext = context;
            mAppWidgetId = appWidgetId;
            mActiveGroupId = activeGroupId;
        }

        @Override
        public void run() {
            // 0 is AppWidgetManager's invalid widget ID and the default when the extra is absent,
            // so nothing is stored for it.
            if (mAppWidgetId == 0)
                return;

            // Stored first, so any settings read during the requested update already see the new
            // group.
            LibSettings.StatsListAppWidgets.i.setActiveGroupId(mContext, mAppWidgetId, mActiveGroupId);
            // Only this one widget ID is passed for updating, together with the full provider
            // class list from Constants.
            AppWidgetUtils.updateAppWidget(mContext, Constants.APP_WIDGET_PROVIDER_CLASSES, mAppWidgetId);
        }
    }
}
