package com.pririrex.libs.app_widgets.stats_widgets.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Constants;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;

import java.util.ArrayList;
import java.util.List;

/**
 * Base widget provider for the stats widgets.
 */
public abstract class BaseStatsAppWidgetProvider extends BaseAppWidgetProvider2 {

    /**
     * Base class of {@link Runnable} that updates one or more application widgets.
     */
    protected abstract class AppWidgetsUpdater implements Runnable {

        private final Context mContext;
        private int[] mAppWidgetIds;

        /**
         * Creates new instance.
         *
         * @param context      Context.
         * @param appWidgetIds App widget IDs to be updated. If this is not specified, this method will get all
         *                     App Widgets from {@link Constants#APP_WIDGET_PROVIDER_CLASSES} and update one by one.
         */
        public AppWidgetsUpdater(Context context, int[] appWidgetIds) {
            mContext = context;
            mAppWidgetIds = appWidgetIds;
        }

        private void updateAppWidget(AppWidgetManager AppWidgetManager, AppWidgetProviderInfo appWidgetProviderInfo,
                                     int appWidgetId, int sentMessageId, int appWidgetFlags) {
            // Widget IDs with no provider info, such as deleted widgets, are skipped.
            if (appWidgetProviderInfo == null) return;

            LibSettings.AppWidgets.Theme theme = getAppWidgetTheme(appWidgetId);
            // A fresh RemoteViews is built from the provider's initial layout each time, so
            // nothing set by an earlier update carries over.
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), appWidgetProviderInfo.initialLayout);

            /*
             * Hide the progress bar and both statistics groups.
             */
            remoteViews.setViewVisibility(R.id.nw__stats_widgets__progress_bar, View.GONE);
            // The progress bar and both statistics groups are hidden before onUpdateAppWidget
            // runs, so subclasses must show the groups they need again.
            remoteViews.setOnClickPendingIntent(getViewIdToShowAppWidgetUpdaterActivity(), newPendingIntentOfAppWidgetUpdaterActivity(appWidgetProviderInfo, appWidgetId));
            remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group_call_statistics, View.GONE);
            remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group_message_statistics, View.GONE);

            // Subclasses change the views here before they are pushed, and
            // onAfterUpdatingAppWidget runs only after the push.
            onUpdateAppWidget(AppWidgetManager, appWidgetProviderInfo, appWidgetId, theme, remoteViews);
            AppWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            onAfterUpdatingAppWidget(AppWidgetManager, appWidgetProviderInfo, appWidgetId, remoteViews);

        }

        protected abstract LibSettings.AppWidgets.Theme getAppWidgetTheme(int appWidgetId);

        protected abstract int getViewIdToShowAppWidgetUpdaterActivity();

        /**
         * Creates new {@link PendingIntent} that will be used to view the App Widget updater activity
         * with the specified {@code appWidgetId}.
         *
         * @param appWidgetProviderInfo App Widget provider information.
         * @param appWidgetId           ID of the App Widget.
         * @return New {@link PendingIntent} to view the given App Widget.
         */
        protected abstract android.app.PendingIntent newPendingIntentOfAppWidgetUpdaterActivity(final AppWidgetProviderInfo appWidgetProviderInfo, final int appWidgetId);

        /**
         * @return {@code true} if should show the call statistics of the given app widget.
         */
        protected abstract boolean shouldShowCallStatistics(int appWidgetId);

        /**
         * @return {@code true} if should show the time of the last updated information. By default this uses
         * {@link com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings.StatsAppWidgets#isTimeShown(android.content.Context, int)}.
         */
        protected boolean shouldShowTime(int appWidgetId) {
            return LibSettings.StatsAppWidgets.instance.isTimeShown(mContext, appWidgetId);
        }

        /**
         * @return {@code true} if should show the date information. By default this uses
         * {@link com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings.StatsAppWidgets#isDateShown(android.content.Context, int)}.
         */
        protected boolean shouldShowDate(int appWidgetId) {
            return LibSettings.StatsAppWidgets.instance.isDateShown(mContext, appWidgetId);
        }

        /**
         * @return {@code true} if should show the SMS statistics of the given app widget.
         */
        protected abstract boolean shouldShowMessageStatistics(int appWidgetId);

        /**
         * Called for each App Widget before it is pushed to the manager. This allows you to initialize
         * remote views and things like that.
         *
         * @param AppWidgetManager      Manager to work with App Widgets.
         * @param appWidgetProviderInfo App Widget provider information.
         * @param appWidgetId           ID of the App Widget.
         * @param remoteViews           Remote views to be updated.
         */
        protected void onUpdateAppWidget(AppWidgetManager AppWidgetManager, AppWidgetProviderInfo appWidgetProviderInfo,
                                         int appWidgetId, LibSettings.AppWidgets.Theme theme, RemoteViews remoteViews) {

        }

        /**
         * After updating an App Widget, this method will be called. You should implement code to refresh data on the App Widget.
         *
         * @param appWidgetManager      {@link AppWidgetManager} object.
         * @param appWidgetProviderInfo App Widget information.
         * @param appWidgetId           ID of the App Widget.
         * @param remoteViews           Remote views to be updated. This is the same object you did in {@link #onUpdateAppWidget(AppWidgetManager,
         *                              android.appwidget.AppWidgetProviderInfo, int, com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings.AppWidgets.Theme, RemoteViews)}.
         */
        protected void onAfterUpdatingAppWidget(AppWidgetManager appWidgetManager, AppWidgetProviderInfo appWidgetProviderInfo,
                                                int appWidgetId, RemoteViews remoteViews) {
        }

        /**
         * Partially updates an App Widget.
         *
         * @param appWidgetId Widget ID to be updated.
         */
        protected void onPartiallyUpdateAppWidget(int appWidgetId, RemoteViews remoteViews) {

        }

        @Override
        public void run() {
            updateAppWidgets();
        }

        protected void updateAppWidgets() {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);

            // When no IDs were given, the IDs of every provider class are gathered once and cached
            // in mAppWidgetIds for later runs.
            if (mAppWidgetIds == null) {
                List<Integer> appWidgetIds = new ArrayList<>();
                for (Class<?> providerClass : Constants.APP_WIDGET_PROVIDER_CLASSES) {
                    int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, providerClass));
                    // A null result for a provider with no widgets is skipped rather than failing
                    // the loop.
                    if (ids == null) continue;
                    for (int id : ids) {
                        appWidgetIds.add(id);
                    }
                }
                mAppWidgetIds = new int[appWidgetIds.size()];
                for (int i = 0; i < mAppWidgetIds.length; i++) {
                    mAppWidgetIds[i] = appWidgetIds.get(i);
                }
            }

            for (final int appWidgetId : mAppWidgetIds) {
                final AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                // The message ID and flags are always passed as zero here.
                updateAppWidget(appWidgetManager, appWidgetProviderInfo, appWidgetId, 0, 0);
            }

        }

    }

}
