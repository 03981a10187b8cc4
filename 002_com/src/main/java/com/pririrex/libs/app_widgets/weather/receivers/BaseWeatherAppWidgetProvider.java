/*
 * Drives the weather widgets' refresh by pairing `BaseAppWidgetProvider2`'s hooks with the weather
 * provider and `WeatherUpdaterWorker`. `AppWidgetsUpdater` first checks whether any widget's city
 * data is missing or too old and, if so, starts an immediate update for all given widgets. It then
 * rebinds each widget's list view to `WeatherAppWidgetItemsUpdaterService` and asks the list to
 * reload. Finally it queues deletion of week-old weather rows. Scheduling and stopping of periodic
 * updates are delegated to `WeatherUpdaterWorker` for every widget id of the concrete provider
 * class, and removed widgets have their settings deleted in one batch.
 */
package com.pririrex.libs.app_widgets.weather.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.services.WeatherAppWidgetItemsUpdaterService;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.app_widgets.weather.workers.WeatherUpdaterWorker;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;
import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.utils.IntentUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BaseWeatherAppWidgetProvider extends BaseAppWidgetProvider2 {

    private class AppWidgetsUpdater implements Runnable {

        private final Context mContext;
        private int[] mAppWidgetIds;
        /**
         * The concrete provider class, passed on to `WeatherUpdaterWorker` so the update targets
         * widgets of that class.
         */
        private Class<? extends AppWidgetProvider> mProviderClazz;

        public AppWidgetsUpdater(Context context,
                                 int[] appWidgetIds,
                                 Class<? extends AppWidgetProvider> providerClazz) {
            mContext = context;
            mAppWidgetIds = appWidgetIds;
            mProviderClazz = providerClazz;
        }

        /**
         * Checks if weather data of a city has been expired. If yes, this method will force to update.
         */
        private void updateWeatherWhenNeeded() {
            final long curTime = System.currentTimeMillis();
            // The weather of the day goes stale after 10 minutes and the forecast after 3 hours.
            // For example, a day update 15 minutes old forces an update even with a fresh
            // forecast.
            final long FORCE_UPDATE = TimeUnit.MINUTES.toMillis(10);
            final long SCHEDULED_UPDATE = TimeUnit.HOURS.toMillis(3);
            boolean forceUpdate = false;
            for (int appWidgetId : mAppWidgetIds) {
                long cityId = LibSettings.AppWidgets.getCityId(mContext, appWidgetId);
                // A city id of -1 for a widget forces an update without querying.
                forceUpdate = cityId == -1L;
                if (!forceUpdate) {
                    final Uri uri = SimpleContract.getContentItemUri(mContext,
                            WeatherProvider.class, WeatherProvider.Weather.class, cityId);
                    final Cursor c = mContext.getContentResolver()
                            .query(uri, null, null, null, null);
                    try {
                        if (c != null && c.moveToFirst()) {
                            long weatherOfDayLastUpdate = c.getLong(c.getColumnIndex(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE));
                            long _5dayForecastLastUpdate = c.getLong(c.getColumnIndex(WeatherProvider.Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE));
                            forceUpdate = curTime - weatherOfDayLastUpdate >= FORCE_UPDATE
                                    || curTime - _5dayForecastLastUpdate >= SCHEDULED_UPDATE;
                        } else {
                            // No weather data stored for this city yet
                            forceUpdate = true;
                        }

                    } finally {
                        if (c != null) c.close();
                    }
                }
                // Stops at the first widget that needs an update, so `forceUpdate` after the loop
                // is true when any widget needed one. The worker is then started for all ids, not
                // only that widget.
                if (forceUpdate) break;
            }

            if (forceUpdate) WeatherUpdaterWorker.startNow(mContext, mProviderClazz, mAppWidgetIds);
        }

        @Override
        public void run() {
            // A null or empty id array skips both the staleness check and the cleanup.
            if (mAppWidgetIds == null || mAppWidgetIds.length == 0) return;

            updateWeatherWhenNeeded();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            AppWidgetProviderInfo info = null;
            RemoteViews rv = null;
            Intent intent = null;
            for (int id : mAppWidgetIds) {
                // Lets a cancelled updater stop between widgets. In that case the remaining
                // widgets are skipped and the cleanup does not run.
                if (Thread.currentThread().isInterrupted()) return;

                boolean openSettingsOnTap = LibSettings.AppWidgets.getOpenSettingsOnTap(mContext, id);
                info = appWidgetManager.getAppWidgetInfo(id);
                // Ids with no provider info are skipped.
                if (info == null) {
                    continue;
                }

                rv = new RemoteViews(mContext.getPackageName(), info.initialLayout);
                intent = new Intent(mContext, WeatherAppWidgetItemsUpdaterService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                // Copies the intent, extras included, into its data URI. Intents that differ only
                // by extras compare as equal, so without this the list of every widget could be
                // bound to the same adapter.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                // Setup list view for WeatherAppWidgetProvider.
                if (Build.VERSION.SDK_INT >= 14) {
                    rv.setRemoteAdapter(R.id.nw__weather_app_widget__list, intent);

                } else {
                    rv.setRemoteAdapter(id, R.id.nw__weather_app_widget__list, intent);
                }

                // The tap template is set only when this widget's setting asks for it, and then
                // opens the settings screen for this widget id.
                if (openSettingsOnTap) {
                    rv.setPendingIntentTemplate(R.id.nw__weather_app_widget__list,
                            PendingIntent.getActivity(
                                    mContext,
                                    0,
                                    ActivityAppWidgetSettings.newIntentToUpdateAppWidget(
                                            mContext,
                                            id),
                                    IntentUtils.withMutable(PendingIntent.FLAG_CANCEL_CURRENT)));
                }

                // Hides the progress bar and shows the list once the adapter is bound.
                rv.setViewVisibility(R.id.nw__weather_app_widget__progress_bar, View.GONE);
                rv.setViewVisibility(R.id.nw__weather_app_widget__list, View.VISIBLE);

                appWidgetManager.updateAppWidget(id, rv);
                // Makes the bound service's list reload its items after the views are replaced.
                appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.nw__weather_app_widget__list);
            }

            // Runs once after every widget has been updated.
            WeatherProvider.deleteOutdatedWeatherData(mContext);
        }

    }

    public static final Class[] ALL_APP_WIDGET_PROVIDER_CLASSES = {
            WeatherAppWidgetProvider.class,
            WeatherAppWidgetProvider__Alt.class,
    };

    @Override
    protected void deleteAppWidgetsSettings(Context context, int[] appWidgetIds) {
        // Every delete operation is sent under the settings provider's authority.
        final String authorities = SimpleProvider.getAuthorities(context, LibSettings.class);

        final List<ContentProviderOperation> opers = new ArrayList<>();
        for (int appWidgetId : appWidgetIds) {
            opers.add(LibSettings.AppWidgets.getCpoToDeleteSettings(context, appWidgetId));
        }

        new CPOExecutor.Builder(context)
                .authority(authorities)
                .addOperations(opers)
                .schedule();
    }

    @Override
    protected AppWidgetsUpdater newAppWidgetsUpdater(Context context, int[] appWidgetIds) {
        // The runtime class is passed, so a subclass's updater carries that subclass rather than
        // this base class.
        return new AppWidgetsUpdater(context, appWidgetIds, getClass());
    }

    @Override
    protected void scheduleNextUpdate(Context context) {
        int[] appWidgetIds = getAllAppWidgetIds(context);
        // Covers every widget id this provider class currently has, not only those from the last
        // update request.
        WeatherUpdaterWorker.schedule(context, getClass(), appWidgetIds);
    }

    @Override
    protected void stopUpdating(Context context) {
        int[] appWidgetIds = getAllAppWidgetIds(context);
        WeatherUpdaterWorker.stopAll(context, getClass(), appWidgetIds);
    }

}
