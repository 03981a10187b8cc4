/*
 * Schedules and runs background work that refreshes stored weather data for a set of app widgets
 * and then redraws them. The static schedule, startNow, stop and stopAll methods build
 * WorkerSchedulerService requests tagged with the widget provider's class name, adding a "now"
 * suffix for one-off runs so that recurring and immediate requests are handled separately. When
 * startWork runs, it reads the provider class name and widget ids from the input data and passes
 * them to an UpdateThread, which later completes the future through CallbackToFutureAdapter. For
 * each widget, that thread looks up the city and reads its last update times from WeatherProvider.
 * It downloads the current weather every 10 minutes and the 5-day forecast every 3 hours, stores
 * both, and redraws the provider's widgets only if every widget succeeded.
 */
package com.pririrex.libs.app_widgets.weather.workers;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.services.WorkerSchedulerService;
import com.pririrex.libs.commons.utils.Networks;

import bratania.android.simpleprovider.SimpleContract;

import java.io.InputStream;
import java.net.HttpURLConnection;

/** Update weathers for all widgets. */
public class WeatherUpdaterWorker extends ListenableWorker {

    private static final String TAG = WeatherUpdaterWorker.class.getSimpleName();
    private static final String CLASSNAME = WeatherUpdaterWorker.class.getName();

    /** Interval between weather updates, in milliseconds */
    private static final long JOB_INTERVAL_MS = 600000; // 10 minutes

    /**
     * Input-data key carrying the fully qualified name of the AppWidgetProvider subclass whose
     * widgets a run updates; startWork reads it back and loads the class by reflection.
     */
    private static final String EXTRA_CLASS_NAME = WeatherUpdaterWorker.class.getName() + ".CLASS_NAME";

    public WeatherUpdaterWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @SuppressWarnings("unused")
    public static void schedule(@NonNull Context context,
            @NonNull Class<? extends AppWidgetProvider> clazz,
            @SuppressWarnings("NullableProblems") int[] widgetIds) {
        // Public entry point for the recurring request; it uses the same tag that stop(..., true)
        // builds.
        schedule(context, clazz, widgetIds, true);
    }

    private static void schedule(@NonNull Context context,
            @NonNull Class<? extends AppWidgetProvider> clazz,
            @SuppressWarnings("NullableProblems") int[] widgetIds,
            boolean recurring) {
        Log.i(TAG, String.format(
                "Worker for updating %s scheduled.",
                clazz.getName()));

        // The tag extra is the provider class name, with "now" appended for one-off runs; for
        // example, a provider a.B gives the tags "a.B" and "a.Bnow", so the recurring flag passed
        // to stop decides which request it targets.
        final WorkerSchedulerService.Builder builder = new WorkerSchedulerService.Builder(
                context, WeatherUpdaterWorker.class)
                .tagExtra(String.format("%s%s", clazz.getName(), recurring ? "" : "now"))
                .appWidgetIds(widgetIds)
                .addExtra(EXTRA_CLASS_NAME, clazz.getName());

        // JOB_INTERVAL_MS / 1000 is long division giving 600, the ten-minute interval in seconds;
        // one-off requests are scheduled with no recurrence or delay set here.
        if (recurring) builder.recurring().delay(Math.round(JOB_INTERVAL_MS / 1000));
        builder.schedule();
    }

    @SuppressWarnings("unused")
    public static void startNow(@NonNull Context context,
            @NonNull Class<? extends AppWidgetProvider> clazz,
            @SuppressWarnings("NullableProblems") int[] widgetIds) {
        // One-off run under the "now" tag, so it does not replace or cancel the recurring request.
        schedule(context, clazz, widgetIds, false);
    }

    @SuppressWarnings("unused")
    public static void stop(@NonNull Context context,
            @NonNull Class<? extends AppWidgetProvider> clazz,
            @SuppressWarnings("NullableProblems") int[] widgetIds,
            boolean recurring) {
        Log.i(TAG, String.format(
                "Worker for updating %s stopped.",
                clazz.getName()));

        // Builds the tag and widget ids the same way schedule does, so the cancel addresses the
        // request made with the same class, ids and recurring flag.
        new WorkerSchedulerService.Builder(context, WeatherUpdaterWorker.class)
                .tagExtra(String.format("%s%s", clazz.getName(), recurring ? "" : "now"))
                .appWidgetIds(widgetIds)
                .cancel();
    }

    public static void stopAll(@NonNull Context context,
            @NonNull Class<? extends AppWidgetProvider> clazz,
            @SuppressWarnings("NullableProblems") int[] widgetIds /* available widget ids */) {
        // Cancels the one-off request and then the recurring one for this provider class.
        stop(context, clazz, widgetIds, false);
        stop(context, clazz, widgetIds, true);
    }

    @Override
    public void onStopped() {
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The lambda's return value serves only as a debug tag for the future; the real Result is
        // set later by UpdateThread, or directly on the two early failure paths below.
        return CallbackToFutureAdapter.getFuture(completer -> {
            final Data inputData = getInputData();
            @SuppressWarnings("ConstantConditions")
            final String workerClassName = inputData.getString(
                    WorkerSchedulerService.EXTRA_WORKER_CLASS_NAME);

            Log.i(TAG, String.format("Worker (%s) started.", workerClassName));
            final String clsName = inputData.getString(EXTRA_CLASS_NAME);
            // Without a provider class name there is nothing to redraw, so the work fails at once
            // and touches no network.
            if (clsName == null) {
                Log.e(TAG, "No widget's class provided for update.");
                return completer.set(Result.failure());
            }

            final Class clazz;
            try {
                // The class is loaded by name and passed to UpdateThread as a raw Class; a name
                // that cannot be loaded fails the work.
                clazz = Class.forName(clsName);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.getMessage(), e);
                return completer.set(Result.failure());
            }
            final int[] widgetIds = inputData.getIntArray(WorkerSchedulerService.EXTRA_APP_WIDGET_IDS);

            //noinspection WrongThread
            new UpdateThread(getApplicationContext(), completer, clazz, widgetIds)
                    .start();

            // Logged as soon as the thread starts; the download and redraw keep running after this
            // returns, and the future stays pending until UpdateThread sets it.
            Log.i(TAG, String.format("Worker (%s) finished", workerClassName));
            return completer;
        });
    }

    /**
     * Does the blocking network and content-provider work off the worker's calling thread, and
     * owns the completer until it sets exactly one Result at the end of run.
     */
    private class UpdateThread extends Thread {

        private final Context mContext;
        private final CallbackToFutureAdapter.Completer<Result> mCompleter;
        private final Class<? extends AppWidgetProvider> mClazz;
        private final int[] mAppWidgetIds;

        private Location mLocation;

        UpdateThread(
                @NonNull final Context context,
                @NonNull final CallbackToFutureAdapter.Completer<Result> completer,
                @NonNull Class<? extends AppWidgetProvider> clazz,
                @SuppressWarnings("NullableProblems") int[] appWidgetIds) {
            mContext = context;
            mCompleter = completer;
            mClazz = clazz;
            mAppWidgetIds = appWidgetIds;
        }

        /**
         * Returns the response body only when the status is 200 and the whole stream was read; it
         * returns null on a connection error, on any other status (sb stays null), on
         * interruption, or on any exception.
         */
        private StringBuilder downloadUri(@NonNull Uri uri) {
            final HttpURLConnection conn;
            try {
                conn = Networks.openHttpConnection(uri.toString());
            } catch (Throwable t) {
                t.printStackTrace();
                return null;
            }

            try {
                // Request properties must be set before connect(), because HttpURLConnection
                // rejects them once the connection is open.
                conn.addRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:45.0) Gecko/20100101 Firefox/45.0");
                conn.connect();
                StringBuilder sb = null;
                InputStream is = null;
                try {
                    is = conn.getInputStream();
                    // The status is read after getInputStream; for statuses of 400 and above,
                    // getInputStream usually throws first, and the outer catch then returns null.
                    final int response = conn.getResponseCode();
                    if (response == 200 /* OK */) {
                        final byte[] buffer = new byte[8192];
                        sb = new StringBuilder();
                        // read returns -1 at end of stream, which ends the loop; each chunk of up
                        // to 8192 bytes is turned into a String and appended.
                        for (int read; (read = is.read(buffer)) >= 0; ) {
                            // an interrupted download yields no result
                            if (Thread.currentThread().isInterrupted()) {
                                // Checked once per chunk, so an interrupt takes effect at the next
                                // read and discards everything downloaded so far.
                                sb = null;
                                break;
                            }
                            sb.append(new String(buffer, 0, read));
                        }
                    } else {
                        Log.e(CLASSNAME, "downloadUri() >> response=" + response);
                    }
                } finally {
                    if (is != null) is.close();
                }
                conn.disconnect();
                return sb;
            } catch (Throwable t) {
                try {
                    conn.disconnect();
                } catch (Throwable t2) {
                    // If disconnect itself throws, that throwable replaces the original one in the
                    // printed trace.
                    t = t2;
                }
                t.printStackTrace();
                return null;
            }
        }

        /**
         * Returns true when nothing was due or every due download was stored, and false when there
         * is no internet, no city for the widget, or a due download came back null or empty.
         */
        private boolean updateWeather(int appWidgetId) {
            if (!Networks.isInternetAvailable(mContext))
                return false; // we will try updating next time
            // A value of -1 marks a widget with no city assigned; it counts as a failure for this
            // run.
            final long cityId = LibSettings.AppWidgets.getCityId(mContext, appWidgetId);
            if (cityId == -1)
                return false; // also try updating next time

            boolean needUpdate = false;
            // First, check if it's necessary to download new weather
            long lastWeatherOfDayUpdateTime = 0;
            // Both timestamps default to 0 when the row or cursor is missing, so a city that has
            // never been fetched triggers both downloads.
            long lastFiveDayForecastUpdateTime = 0;
            {
                final Uri uri = SimpleContract.getContentItemUri(
                        mContext, WeatherProvider.class, WeatherProvider.Weather.class, cityId);
                final Cursor cursor = mContext.getContentResolver()
                        .query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        lastWeatherOfDayUpdateTime = cursor.getLong(
                                cursor.getColumnIndex("weather_of_day_last_update"));
                        lastFiveDayForecastUpdateTime = cursor.getLong(
                                cursor.getColumnIndex("five_day_forecast_last_update"));
                    }
                    cursor.close();
                }
            }
            final long currentTimeMs = System.currentTimeMillis();
            // For example, a last update 9 minutes ago gives 540000 < 600000 and is skipped, while
            // one 10 minutes ago gives 600000 and is refetched.
            final boolean needWeatherOfDayUpdate = currentTimeMs
                    - lastWeatherOfDayUpdateTime >= JOB_INTERVAL_MS;
            final boolean needFiveDayForecastUpdate = currentTimeMs
                    - lastFiveDayForecastUpdateTime >= 10800000L; // 3 hours
            if (needWeatherOfDayUpdate) {
                final Uri uri = LibSettings.OpenWeatherMap.buildCurrentWeatherUri(cityId);
                final StringBuilder data = downloadUri(uri);
                // TextUtils.isEmpty treats null and an empty body alike; a failure here only marks
                // the result and does not stop the forecast download below.
                if (!TextUtils.isEmpty(data)) {
                    WeatherProvider.setWeatherOfDay(mContext, cityId, data);
                } else {
                    needUpdate = true;
                }
            }
            if (needFiveDayForecastUpdate) {
                final Uri uri = LibSettings.OpenWeatherMap.build5dayForecastUri(cityId);
                final StringBuilder data = downloadUri(uri);
                if (!TextUtils.isEmpty(data)) {
                    WeatherProvider.set5dayForecast(mContext, cityId, data);
                } else {
                    needUpdate = true;
                }
            }
            return !needUpdate; // true - successful, false - otherwise.
        }

        //---- Run --------------------------------------------------------------------------------
        @Override
        public void run() {
            boolean failed = false;
            // Every widget is processed even after one fails, so the others still get fresh data
            // stored.
            for (int appWidgetId : mAppWidgetIds)
                if (!updateWeather(appWidgetId))
                    failed = true;

            if (!failed) {
                // Widgets are redrawn only after all updates succeeded; if the redraw reports
                // false, all scheduled requests for this class and these ids are cancelled and the
                // work fails.
                if (!AppWidgetUtils.updateAllAppWidgets(mContext, mClazz)) {
                    stopAll(mContext, mClazz, mAppWidgetIds);
                    mCompleter.set(Result.failure());
                    return;
                }
            }

            // If any widget failed, the redraw is skipped and the work reports failure.
            mCompleter.set(failed ? Result.failure() : Result.success());
        }
    }
}
