package com.pririrex.libs.app_widgets.stats_widgets.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Constants;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;

import bratania.android.wls.CommandReceiver;
import bratania.android.wls.WakeLockService;

/**
 * Base of the services that update the stats widgets: a full update on
 * {@link #ACTION_UPDATE_APP_WIDGETS}, and the partial update of one widget (date, time, battery)
 * that its updater schedules for the start of each minute.
 */
public abstract class BaseStatsAppWidgetsUpdaterService extends WakeLockService {

    private static final String CLASSNAME = BaseStatsAppWidgetsUpdaterService.class.getName();

    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";

    /**
     * Carries the widget id in AppWidgetManager.EXTRA_APPWIDGET_ID; a missing id reaches the
     * updater as INVALID_APPWIDGET_ID.
     */
    public static final String ACTION_UPDATE_APP_WIDGET_PARTIALLY = CLASSNAME + ".UPDATE_APP_WIDGET_PARTIALLY";

    /** Extra of {@link #ACTION_UPDATE_APP_WIDGETS}: {@code int[]}; {@code null} updates all stats widgets. */
    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    /**
     * Creates an intent that starts the given service to update the widgets.
     */
    public static Intent newIntentToUpdateAppWidgets(final Context context,
                                                     final Class<? extends BaseStatsAppWidgetsUpdaterService> serviceClass,
                                                     final int[] appWidgetIds) {
        final Intent result = new Intent(ACTION_UPDATE_APP_WIDGETS, null, context, serviceClass)
                .putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
        // The data is the intent's own URI form, taken before any data is set.
        result.setData(Uri.parse(result.toUri(Intent.URI_INTENT_SCHEME)));
        return result;
    }

    /**
     * @param appWidgetIds the widgets to update; {@code null} for all stats widgets.
     */
    protected abstract AppWidgetsUpdater newAppWidgetsUpdater(int[] appWidgetIds);

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The intent can be null here; a null intent falls through to the wake lock service.
        if (intent != null && ACTION_UPDATE_APP_WIDGETS.equals(intent.getAction())) {
            executeCommand(newAppWidgetsUpdater(intent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS)));
            // If the process is killed, the system redelivers this intent, so a full update is
            // retried.
            return START_REDELIVER_INTENT;
        } else if (intent != null && ACTION_UPDATE_APP_WIDGET_PARTIALLY.equals(intent.getAction())) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            executeCommand(new Runnable() {
                @Override
                public void run() {
                    // The updater is built for this one widget only; the partial update touches no
                    // other widget.
                    newAppWidgetsUpdater(new int[]{appWidgetId}).updateAppWidgetPartially(appWidgetId);
                }
            });
            // A partial update lost with the process is not redelivered.
            return START_NOT_STICKY;
        }

        // Every other action, and a null intent, is handled by the wake lock service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Schedules the partial update of the widget at the given time; a later schedule for the same
     * widget replaces this one.
     */
    protected void scheduleToUpdateAppWidgetPartially(final int appWidgetId, final long time) {
        final Intent service = new Intent(ACTION_UPDATE_APP_WIDGET_PARTIALLY, null, this, getClass())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The URI form holds the widget id extra, so each widget gets its own data and its own
        // PendingIntent under request code 0. FLAG_UPDATE_CURRENT then lets a later schedule for
        // the same widget replace the earlier one.
        service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
        CommandReceiver.scheduleCommand(this,
                PendingIntent.getService(this, 0, service, PendingIntent.FLAG_UPDATE_CURRENT),
                service.getData(), time, -1L);
    }

    /**
     * Updates the widgets: each is drawn from its provider's initial layout, handed to the
     * subclass and pushed to the widget manager.
     */
    protected abstract class AppWidgetsUpdater implements Runnable {

        /**
         * A null array means all widgets of the stats providers, looked up on each run.
         */
        private final int[] mAppWidgetIds;

        public AppWidgetsUpdater(final int[] appWidgetIds) {
            mAppWidgetIds = appWidgetIds;
        }

        protected abstract LibSettings.AppWidgets.Theme getAppWidgetTheme(int appWidgetId);

        /** The view that opens the widget's settings when tapped. */
        protected abstract int getViewIdToShowAppWidgetUpdaterActivity();

        protected abstract PendingIntent newPendingIntentOfAppWidgetUpdaterActivity(
                AppWidgetProviderInfo appWidgetProviderInfo, int appWidgetId);

        protected abstract boolean shouldShowCallStatistics(int appWidgetId);

        protected abstract boolean shouldShowMessageStatistics(int appWidgetId);

        protected boolean shouldShowDate(final int appWidgetId) {
            return LibSettings.StatsAppWidgets.i.isDateShown(getContext(), appWidgetId);
        }

        protected boolean shouldShowTime(final int appWidgetId) {
            return LibSettings.StatsAppWidgets.i.isTimeShown(getContext(), appWidgetId);
        }

        /** Called with the views of each widget before they are pushed. */
        protected void onUpdateAppWidget(final AppWidgetManager appWidgetManager,
                                         final AppWidgetProviderInfo appWidgetProviderInfo, final int appWidgetId,
                                         final LibSettings.AppWidgets.Theme theme, final RemoteViews remoteViews) {
        }

        /** Called after the views of each widget have been pushed. */
        protected void onAfterUpdatingAppWidget(final AppWidgetManager appWidgetManager,
                                                final AppWidgetProviderInfo appWidgetProviderInfo,
                                                final int appWidgetId, final RemoteViews remoteViews) {
        }

        /** Pushes the parts of the widget that change each minute. */
        protected void onPartiallyUpdateAppWidget(final int appWidgetId) {
        }

        public final void updateAppWidgetPartially(final int appWidgetId) {
            onPartiallyUpdateAppWidget(appWidgetId);
        }

        @Override
        public void run() {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
            // With no ids given, the widgets of every class in
            // Constants.APP_WIDGET_PROVIDER_CLASSES are updated.
            final int[] appWidgetIds = mAppWidgetIds != null ? mAppWidgetIds
                    : AppWidgetUtils.getAppWidgetIdsAsArray(getContext(), Constants.APP_WIDGET_PROVIDER_CLASSES);

            for (final int appWidgetId : appWidgetIds) {
                final AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                // A deleted widget has no provider info.
                if (appWidgetProviderInfo == null) continue;

                final LibSettings.AppWidgets.Theme theme = getAppWidgetTheme(appWidgetId);
                // The views are rebuilt from the provider's initial layout on every run, so no
                // view state from an earlier update carries over.
                final RemoteViews remoteViews = new RemoteViews(getPackageName(), appWidgetProviderInfo.initialLayout);
                // The progress bar shows in the initial layout; every drawn widget hides it.
                remoteViews.setViewVisibility(R.id.nw__stats_widgets__progress_bar, View.GONE);
                remoteViews.setOnClickPendingIntent(getViewIdToShowAppWidgetUpdaterActivity(),
                        newPendingIntentOfAppWidgetUpdaterActivity(appWidgetProviderInfo, appWidgetId));

                // The order matters: the subclass fills the views, then they are pushed, then the
                // after-hook sees the views that were pushed.
                onUpdateAppWidget(appWidgetManager, appWidgetProviderInfo, appWidgetId, theme, remoteViews);
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                onAfterUpdatingAppWidget(appWidgetManager, appWidgetProviderInfo, appWidgetId, remoteViews);
            }
        }
    }
}
