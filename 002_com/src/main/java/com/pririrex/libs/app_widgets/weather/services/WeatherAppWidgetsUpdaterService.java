/*
 * Keeps a family of weather home-screen widgets up to date. A caller builds an intent with
 * IntentBuilder and starts the service. The service passes an AppWidgetUpdater to its command
 * queue. For each widget id, the updater may look up the device location and the nearest city. It
 * downloads current weather and the five-day forecast when the cached copies are stale. It then
 * rebuilds the widget's views around a remote list. Taps on a list item come back to this same
 * service as a second action, which opens the widget's settings screen.
 */
package com.pririrex.libs.app_widgets.weather.services;

import android.Manifest.permission;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.utils.Networks;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wls.WakeLockService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WeatherAppWidgetsUpdaterService extends WakeLockService {

    private static final String CLASSNAME = WeatherAppWidgetsUpdaterService.class.getName();
    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";
    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";
    public static final String EXTRA_SHOW_UPDATE_PROGRESS = CLASSNAME + ".SHOW_UPDATE_PROGRESS";
    public static final String ACTION_APP_WIDGET_LIST_CLICK = CLASSNAME + ".APP_WIDGET_LIST_CLICK";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight to the superclass, with no widget work done here.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_UPDATE_APP_WIDGETS.equals(action)) {
            // Any pending self-stop is cancelled first, so the service cannot shut down while this
            // command is being queued.
            cancelScheduleToStopSelf();
            executeCommand(new AppWidgetUpdater(intent));

            //no command is running any more
            if (getServiceState() == STATE_IDLE)
                scheduleToStopSelf();

            // START_NOT_STICKY keeps the system from recreating the service with a null intent
            // after it is killed; the next update request starts it again.
            return START_NOT_STICKY;
        } else if (ACTION_APP_WIDGET_LIST_CLICK.equals(action)) {
            cancelScheduleToStopSelf();

            // A default of 0 stands for a missing widget id
            // (AppWidgetManager.INVALID_APPWIDGET_ID), so the settings activity is opened only for
            // a real widget.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context, not from an activity.
                final Intent newActivityIntent = ActivityAppWidgetSettings.newIntentToUpdateAppWidget(getContext(), appWidgetId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newActivityIntent);
            }

            //no command is running any more
            if (getServiceState() == STATE_IDLE)
                scheduleToStopSelf();

            return START_NOT_STICKY;
        }//else

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One updater handles one update request. It reads the widget id list from the intent when
     * run, so ids added to the intent afterwards are not seen.
     */
    private class AppWidgetUpdater implements Runnable {

        private final Intent mIntent;
        /**
         * The location stays in this field for the whole run. The first widget that uses auto-find
         * does the lookup, and later widgets in the same run reuse that fix instead of waiting
         * again.
         */
        private Location mLocation;

        public AppWidgetUpdater(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            try {
                // The ids arrive as an Integer list built by IntentBuilder; a missing or empty
                // list ends the run at once, though the finally block still runs.
                final ArrayList<Integer> appWidgetIds = mIntent.getIntegerArrayListExtra(EXTRA_APP_WIDGET_IDS);
                if (appWidgetIds == null || appWidgetIds.isEmpty())
                    return;

                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
                for (final int appWidgetId : appWidgetIds) {
                    // The thread's interrupt flag is checked before each widget, so a stopped run
                    // leaves the remaining widgets untouched.
                    if (Thread.currentThread().isInterrupted())
                        return;

                    // Weather data is refreshed before the views are rebuilt, so the list adapter
                    // notified below reads fresh rows.
                    updateWeather(appWidgetId);

                    final AppWidgetProviderInfo info2 = appWidgetManager.getAppWidgetInfo(appWidgetId);
                    // A null provider info means the id is no longer bound to a widget, so its
                    // views are skipped.
                    if (info2 == null) continue;

                    final RemoteViews rv2 = new RemoteViews(getPackageName(), info2.initialLayout);

                    final Intent itemsRemoteViewsServiceIntent = new Intent(getContext(), WeatherAppWidgetItemsUpdaterService.class);
                    itemsRemoteViewsServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // Intent equality ignores extras. Putting the intent's own URI into its data
                    // makes each widget's adapter intent distinct, so widgets do not share one
                    // list factory.
                    itemsRemoteViewsServiceIntent.setData(Uri.parse(itemsRemoteViewsServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        rv2.setRemoteAdapter(R.id.nw__weather_app_widget__list, itemsRemoteViewsServiceIntent);
                    } else {
                        //noinspection deprecation
                        rv2.setRemoteAdapter(appWidgetId, R.id.nw__weather_app_widget__list, itemsRemoteViewsServiceIntent);
                    }

                    final Intent serviceIntent = new Intent(getContext(), WeatherAppWidgetsUpdaterService.class);
                    serviceIntent.setAction(ACTION_APP_WIDGET_LIST_CLICK);
                    serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    // The same data trick keeps one PendingIntent per widget even though every
                    // request code is 0. FLAG_UPDATE_CURRENT refreshes the extras of an existing
                    // one.
                    final PendingIntent serviceClickPendingIntent = PendingIntent.getService(getContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // List items supply fill-in intents that are merged into this template. A tap
                    // therefore reaches onStartCommand with ACTION_APP_WIDGET_LIST_CLICK and this
                    // widget's id.
                    rv2.setPendingIntentTemplate(R.id.nw__weather_app_widget__list, serviceClickPendingIntent);

                    rv2.setViewVisibility(R.id.nw__weather_app_widget__progress_bar, View.GONE);
                    rv2.setViewVisibility(R.id.nw__weather_app_widget__list, View.VISIBLE);

                    // Setting the views first and then notifying the list makes the adapter reload
                    // its items from the updated data.
                    appWidgetManager.updateAppWidget(appWidgetId, rv2);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.nw__weather_app_widget__list);
                }//for

                // Outdated rows are pruned only when the loop finishes; an interrupt return above
                // skips this step.
                WeatherProvider.deleteOutdatedWeatherData(getContext());
            } finally {
                // The original intent goes to executePostPendingIntent unless the thread was
                // interrupted, including after an early return or an exception.
                if (!Thread.currentThread().isInterrupted())
                    executePostPendingIntent(mIntent);
            }
        }//run()

        private void updateWeather(int appWidgetId) {
            // With no internet connection, both the location lookup and the downloads are skipped.
            // The widget is still redrawn from cached data.
            if (!Networks.isInternetAvailable(getContext()))
                return;

            long cityId = LibSettings.AppWidgets.getCityId(getContext(), appWidgetId);
            // With auto-find on, the nearest city to the current fix replaces the stored city and
            // is saved. With no fix, the previously stored id is used.
            if (LibSettings.AppWidgets.isUsingAutoFindCity(getContext(), appWidgetId)) {
                getCurrentLocationInMax30Seconds();
                if (mLocation != null) {//if found any location
                    cityId = OpenWeatherMapCitiesProvider.findNearestCity(getContext(), mLocation).id;
                    LibSettings.AppWidgets.setCityId(getContext(), appWidgetId, cityId);
                }//else, do nothing
            }//else, do nothing

            // A city id of -1 stops here, before any query or download.
            if (cityId == -1) return;

            long weatherOfDayLastUpdate = 0;
            long fivedayForecastLastUpdate = 0;

            // Both timestamps stay 0 when no row exists for the city, which forces both downloads
            // below.
            final Uri weatherUri = SimpleContract.getContentItemUri(getContext(), WeatherProvider.class, WeatherProvider.Weather.class, cityId);
            final Cursor c = getContentResolver().query(weatherUri, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    weatherOfDayLastUpdate = c.getLong(c.getColumnIndex("weather_of_day_last_update"));
                    fivedayForecastLastUpdate = c.getLong(c.getColumnIndex("five_day_forecast_last_update"));
                }
                c.close();
            }//if

            final long currentTime = System.currentTimeMillis();//store
            final long OPERATION_INTERVAL_10_MINUTES = 10 * 60 * 1000;//in milliseconds
            // Example: a last update 4 minutes ago gives 240000 ms, which is under 600000, so no
            // download. With a timestamp of 0, the difference is the full current time, so it
            // always downloads.
            if (currentTime - weatherOfDayLastUpdate >= OPERATION_INTERVAL_10_MINUTES) {
                final StringBuilder response = downloadUri(LibSettings.OpenWeatherMap.buildCurrentWeatherUri(cityId));
                // downloadUri returns null on any failure, so a failed download leaves the stored
                // data unchanged.
                if (!TextUtils.isEmpty(response)) {
                    WeatherProvider.setWeatherOfDay(getContext(), cityId, response);//json object
                }//if
            }//if

            final long OPERATION_INTERVAL_3_HOURS = 3 * 60 * 60 * 1000;//in milliseconds
            // The forecast uses a longer window of 10800000 ms. A run 2 hours after the last
            // forecast refreshes only the current weather, provided that is over 10 minutes old.
            if (currentTime - fivedayForecastLastUpdate >= OPERATION_INTERVAL_3_HOURS) {
                final StringBuilder response = downloadUri(LibSettings.OpenWeatherMap.build5dayForecastUri(cityId));
                if (!TextUtils.isEmpty(response)) {
                    WeatherProvider.set5dayForecast(getContext(), cityId, response);//json object
                }//if
            }//if
        }//updateWeather()

        private void getCurrentLocationInMax30Seconds() {
            // A fix already found earlier in this run is reused.
            if (mLocation != null) return;

            // From Android 6.0 on, the method returns without a fix when fine location is not
            // granted, so the caller falls back to the stored city.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;

            final LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mLocation = location;
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Every provider is asked for one update. The first fix from any of them wins, and
            // listener callbacks are delivered on the main looper.
            for (String provider : manager.getAllProviders())
                manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());

            try {
                final long timeStarted = System.currentTimeMillis();//store
                final long MAX_TIMEOUT = 30 * 1000;//30 seconds

                // This polls every 500 ms for up to 30 seconds, about 60 checks. It stops early on
                // a fix or an interrupt, so the worker thread blocks while the main thread
                // delivers the location.
                while (mLocation == null && !Thread.currentThread().isInterrupted() &&
                        System.currentTimeMillis() - timeStarted < MAX_TIMEOUT) {
                    final long INTERVAL = 500;//0.5 seconds
                    try {
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Thread.sleep clears the interrupt flag when it throws, so this break is
                        // what ends the wait. Later isInterrupted checks in run will not see that
                        // interrupt.
                        break;
                    }
                }//while
            } finally {
                // Listeners are removed in finally, so providers that never answered stop
                // reporting once the wait ends.
                manager.removeUpdates(listener);
            }
        }//getCurrentLocationInMax30Seconds()

        /**
         * The body is returned as text only for HTTP 200. A non-200 code, an interrupt while
         * reading, or any exception yields null.
         */
        private StringBuilder downloadUri(Uri uri) {
            try {
                final HttpURLConnection conn = Networks.openHttpConnection(uri.toString());
                try {
                    InputStream is = null;
                    try {
                        conn.connect();

                        is = conn.getInputStream();

                        final int response = conn.getResponseCode();
                        switch (response) {
                            case HttpURLConnection.HTTP_OK: {
                                final byte[] buffer = new byte[8192];
                                final StringBuilder result = new StringBuilder();

                                // The response is read in 8 KB chunks. The interrupt flag is
                                // checked between chunks, so a large download can be abandoned
                                // part-way.
                                for (int c; (c = is.read(buffer)) >= 0; ) {
                                    if (Thread.currentThread().isInterrupted())
                                        return null;

                                    result.append(new String(buffer, 0, c));
                                }//for

                                return result;
                            }//case HTTP_OK

                            default: {
                                Log.e(CLASSNAME, "downloadUri() >> response=" + response);
                                return null;
                            }//default
                        }//switch
                    } finally {
                        // The nested finally blocks make sure disconnect runs even when closing
                        // the stream throws.
                        try {
                            if (is != null) {
                                is.close();
                                is = null;
                            }//if
                        } finally {
                            conn.disconnect();
                        }
                    }//finally
                } catch (Throwable e) {
                    e.printStackTrace();
                }//catch
            } catch (Throwable e) {
                e.printStackTrace();
            }//catch

            return null;
        }//downloadUri()
    }//class AppWidgetUpdater

    /**
     * Helps build the start intent for this service. Every call changes one shared Intent, so
     * build returns the same instance each time.
     */
    public static class IntentBuilder {

        private final Context mContext;
        private final Intent mResult;

        /**
         * Create a builder of an intent that will update app widgets.
         *
         * @param context
         * @param appWidgetIds
         * @return the builder.
         */
        public static IntentBuilder newAppWidgetsUpdater(Context context, int... appWidgetIds) {
            return new IntentBuilder(context, ACTION_UPDATE_APP_WIDGETS).
                    addAppWidgetIds(appWidgetIds);
        }

        /**
         * Create new instance of {@link IntentBuilder}.
         *
         * @param context
         * @param action
         */
        public IntentBuilder(Context context, String action) {
            mContext = context;
            // The intent is explicit: it carries the given action with no data and targets this
            // service class.
            mResult = new Intent(action, null, context, WeatherAppWidgetsUpdaterService.class);
        }

        /**
         * Build the intent.
         *
         * @return the built intent.
         */
        public Intent build() {
            return mResult;
        }

        /**
         * Start the service.
         *
         * @see #build()
         */
        public void start() {
            mContext.startService(build());
        }

        /**
         * Add more IDs of app widgets to the intent.
         *
         * @param appWidgetIds
         * @return the builder.
         */
        public IntentBuilder addAppWidgetIds(int... appWidgetIds) {
            // A null or empty array leaves the intent as it is. Otherwise the ids are boxed and
            // appended through the Collection overload.
            if (appWidgetIds == null || appWidgetIds.length == 0)
                return this;

            final List<Integer> ids = new ArrayList<>();
            for (int i : appWidgetIds)
                ids.add(i);

            return addAppWidgetIds(ids);
        }//addAppWidgetIds()

        public IntentBuilder addAppWidgetIds(Collection<Integer> appWidgetIds) {
            // New ids are appended to any list already stored, and duplicates are kept. Example:
            // newAppWidgetsUpdater(ctx, 3, 5) followed by addAppWidgetIds(5) gives [3, 5, 5], so
            // widget 5 is updated twice.
            ArrayList<Integer> ids = mResult.getIntegerArrayListExtra(EXTRA_APP_WIDGET_IDS);
            if (ids == null)
                ids = new ArrayList<>();

            ids.addAll(appWidgetIds);
            mResult.putIntegerArrayListExtra(EXTRA_APP_WIDGET_IDS, ids);

            return this;
        }

        /**
         * Set the IDs of app widgets to the intent. This means you will overwrite what you have added before.
         *
         * @param appWidgetIds
         * @return the builder.
         */
        public IntentBuilder setAppWidgetIds(int... appWidgetIds) {
            // Removing the extra first makes the add that follows start from an empty list.
            mResult.removeExtra(EXTRA_APP_WIDGET_IDS);
            return addAppWidgetIds(appWidgetIds);
        }//setAppWidgetIds()

        public IntentBuilder setAppWidgetIds(Collection<Integer> appWidgetIds) {
            mResult.removeExtra(EXTRA_APP_WIDGET_IDS);
            return addAppWidgetIds(appWidgetIds);
        }

        /**
         * Set whether to show update progress while updating.
         *
         * @param value
         * @return the builder.
         */
        public IntentBuilder setShowUpdateProgress(boolean value) {
            // This stores a boolean flag in the intent under EXTRA_SHOW_UPDATE_PROGRESS.
            mResult.putExtra(EXTRA_SHOW_UPDATE_PROGRESS, value);
            return this;
        }
    }//class IntentBuilder
}
