/*
 * Runs the weather widget end to end under Robolectric against a local OpenWeatherMapServer, which
 * the first setUp starts from a raw cities resource and stopServer stops after the class. Each
 * test places widgets on the shadow AppWidgetManager and configures or updates them through the
 * settings activity, the host's update broadcast, the worker or the older updater service. It then
 * waits on WorkManager and on what WeatherProvider has stored, and renders the list service's rows
 * to plain text to compare them with that stored JSON. WorkManager is re-initialized before each
 * test and its delegate cleared after, so no test sees another test's work.
 */
package com.pririrex.libs.app_widgets.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.pririrex.libs.app_widgets.weather.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.receivers.WeatherAppWidgetProvider;
import com.pririrex.libs.app_widgets.weather.receivers.WeatherAppWidgetProvider__Alt;
import com.pririrex.libs.app_widgets.weather.services.WeatherAppWidgetItemsUpdaterService;
import com.pririrex.libs.app_widgets.weather.services.WeatherAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.weather.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.app_widgets.weather.workers.WeatherUpdaterWorker;
import com.pririrex.libs.commons.utils.JobUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openweathermap.OpenWeatherMapServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WeatherAppWidgetTest {

    /**
     * City ids the tests compare with the id LibSettings stores for a widget and use as
     * WeatherProvider keys.
     */
    private static final long LONDON = 2643743, BERLIN = 2950159;

    /**
     * Static so one server serves every test of the class; it is built in setUp rather than in a
     * static block because it reads a raw resource of the application.
     */
    private static OpenWeatherMapServer sServer;

    private Application mApp;
    private AppWidgetManager mManager;
    private ShadowAppWidgetManager mShadowManager;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        if (sServer == null) {
            sServer = new OpenWeatherMapServer(mApp.getResources().openRawResource(R.raw.nw__weather_app_widget__cities), 0);
            sServer.start();
            // The base URI is published as the system property openweathermap.uri for as long as
            // the server runs; stopServer clears it.
            System.setProperty("openweathermap.uri", sServer.getBaseUri());
        }
        // Clearing the delegate first lets initialize build a fresh WorkManager for this test's
        // application rather than find one already set, for example by AppWidgetsTest.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(mApp, new Configuration.Builder().build());
        mManager = AppWidgetManager.getInstance(mApp);
        mShadowManager = shadowOf(mManager);
    }

    @After
    public void tearDown() {
        // Leaves no WorkManager behind for the next test or test class.
        WorkManagerImpl.setDelegate(null);
    }

    @AfterClass
    public static void stopServer() {
        if (sServer != null) sServer.stop();
        // Nulling the field makes a later setUp start a new server.
        sServer = null;
        System.clearProperty("openweathermap.uri");
    }

    /** A widget the host has placed and bound to {@code provider}. */
    private int placeWidget(Class<? extends AppWidgetProvider> provider) {
        final int id = mShadowManager.createWidget(provider, R.layout.nw__weather_app_widget__app_widget);
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(mApp, provider);
        info.initialLayout = R.layout.nw__weather_app_widget__app_widget;
        // Registering provider info for the id makes the manager report this provider and initial
        // layout for the widget, as a real host would after binding.
        mShadowManager.putWidgetInfo(id, info);
        return id;
    }

    /** The host's update broadcast. */
    private void sendUpdate(Class<? extends AppWidgetProvider> provider, int id) {
        // The explicit component makes only this provider receive the update, for just the one id.
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(mApp, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Idling runs the delivered broadcast and anything it posts to the main thread before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 15 seconds in nanoseconds. The loop re-checks every 50 ms, idling the main
        // looper between checks so posted callbacks can make the condition true, and fails with
        // "timed out" once the deadline passes.
        final long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle drains work posted by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the one-shot update work of the widgets {@code ids} to end; gives its state. */
    private static WorkInfo.State awaitWork(int... ids) throws Exception {
        // The unique work name the test expects for a one-shot update of WeatherAppWidgetProvider
        // for exactly these ids.
        final String tag = JobUtils.createTag(WeatherUpdaterWorker.class.getName(), ids,
                "null" + WeatherAppWidgetProvider.class.getName() + "now");
        waitFor(() -> {
            final List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosForUniqueWork(tag).get();
            for (WorkInfo info : infos)
                if (!info.getState().isFinished()) return false;
            // An empty list means nothing is enqueued yet, so the wait goes on until at least one
            // request exists and every request has finished.
            return !infos.isEmpty();
        });
        // A later request replaces (cancels) an earlier one: the one that ran gives the state.
        WorkInfo.State result = WorkInfo.State.CANCELLED;
        for (WorkInfo info : WorkManager.getInstance().getWorkInfosForUniqueWork(tag).get())
            if (info.getState() != WorkInfo.State.CANCELLED) result = info.getState();
        return result;
    }

    /** The rows the host gets from the widget's list service, as their texts. */
    private String[] rows(int id) {
        final Intent intent = new Intent(mApp, WeatherAppWidgetItemsUpdaterService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric
                .buildService(WeatherAppWidgetItemsUpdaterService.class, intent).create().get().onGetViewFactory(intent);
        // The host calls onCreate and then onDataSetChanged before it reads any row, so the same
        // order is kept here.
        factory.onCreate();
        factory.onDataSetChanged();
        final String[] result = new String[factory.getCount()];
        for (int i = 0; i < result.length; i++)
            result[i] = texts(factory.getViewAt(i).apply(mApp, new FrameLayout(mApp)));
        return result;
    }

    /**
     * Depth-first concatenation of every TextView's text, each followed by "|". Other views that
     * are not groups add nothing, so a row holding TextViews "15°C" and "rain" gives "15°C|rain|".
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        final StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private ActivityController<ActivityAppWidgetSettings> openSettings(int id) {
        final ActivityController<ActivityAppWidgetSettings> controller = Robolectric.buildActivity(
                ActivityAppWidgetSettings.class, ActivityAppWidgetSettings.newIntentToUpdateAppWidget(mApp, id)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void configureBySearch_okCommitsAndUpdatesTheWidget_cancelReturnsCanceled() throws Exception {
        final int id = placeWidget(WeatherAppWidgetProvider.class);
        Activity activity = openSettings(id).get();

        // OK without a city is refused.
        activity.findViewById(R.id.nw__weather_app_widget__button__ok).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(mApp.getString(R.string.nw__weather_app_widget__choose_city_first), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.nw__weather_app_widget__edit__search)).setText("Lon");
        final ListView cities = activity.findViewById(R.id.nw__weather_app_widget__list__cities);
        assertEquals(1, cities.getAdapter().getCount());
        cities.performItemClick(null, 0, 0);
        assertEquals("London, GB", ((TextView) activity.findViewById(R.id.nw__weather_app_widget__text__city)).getText().toString());
        activity.findViewById(R.id.nw__weather_app_widget__button__ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra("appWidgetId", -1));
        // OK stores the chosen city for the widget and returns the widget id under "appWidgetId".
        assertEquals(LONDON, LibSettings.AppWidgets.getCityId(mApp, id));
        // The widget is updated: its list shows and the worker fetches London's weather.
        assertEquals(View.VISIBLE, mShadowManager.getViewFor(id).findViewById(R.id.nw__weather_app_widget__list).getVisibility());
        // It first waits for London's forecast to be stored, then for the update work to end, so
        // the rows read below reflect the downloaded data.
        waitFor(() -> WeatherProvider.get5dayForecast(mApp, LONDON) != null);
        awaitWork(id);
        assertTrue(rows(id)[0].startsWith("London, GB|"));

        // Reopening the settings for the same widget and pressing cancel must give
        // RESULT_CANCELED.
        activity = openSettings(id).get();
        activity.findViewById(R.id.nw__weather_app_widget__button__cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void configureByLocation_picksTheNearestCity() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final LocationManager lm = (LocationManager) mApp.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A last known GPS fix at 52.39, 13.06 is handed to the shadow LocationManager; the test
        // expects Berlin's id to be stored for this point.
        final Location potsdam = new Location(LocationManager.GPS_PROVIDER);
        potsdam.setLatitude(52.39);
        potsdam.setLongitude(13.06);
        potsdam.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, potsdam);

        final int id = placeWidget(WeatherAppWidgetProvider.class);
        final Activity activity = openSettings(id).get();
        activity.findViewById(R.id.nw__weather_app_widget__button__find_by_location).performClick();
        activity.findViewById(R.id.nw__weather_app_widget__button__ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(BERLIN, LibSettings.AppWidgets.getCityId(mApp, id));
    }

    @Test
    public void update_workerStoresWeatherAndForecast_listShowsThemInTheUnitsSet() throws Exception {
        final int id = placeWidget(WeatherAppWidgetProvider.class);
        LibSettings.AppWidgets.setCityId(mApp, id, LONDON);
        LibSettings.AppWidgets.setMeasurementSystem(mApp, LibSettings.AppWidgets.MeasurementSystem.METRIC);
        LibSettings.AppWidgets.setWindSpeed(mApp, LibSettings.AppWidgets.WindSpeed.KILOMETRES_PER_HOUR);
        // Data of a city older than a week goes on the next full update.
        final long weekAgo = System.currentTimeMillis() - WeatherProvider.WEATHER_DATA_EXPIRATION_TIME - 1;
        final android.content.ContentValues old = new android.content.ContentValues();
        // Row id 1 is a city the server does not know, which keeps the update from refreshing it;
        // it should be deleted instead.
        old.put(android.provider.BaseColumns._ID, 1L);
        old.put(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY, "{}");
        old.put(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, weekAgo);
        old.put(WeatherProvider.Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, weekAgo);
        mApp.getContentResolver().insert(bratania.android.simpleprovider.SimpleContract.getContentUri(
                mApp, WeatherProvider.class, WeatherProvider.Weather.class), old);
        // The stale row must exist before the update so that its disappearance below is
        // observable.
        assertNotNull(WeatherProvider.getWeatherOfDay(mApp, 1L));
        sendUpdate(WeatherAppWidgetProvider.class, id);
        waitFor(() -> WeatherProvider.get5dayForecast(mApp, LONDON) != null
                && WeatherProvider.getWeatherOfDay(mApp, LONDON) != null);
        awaitWork(id);
        // Waits until the full update has removed the expired row.
        waitFor(() -> WeatherProvider.getWeatherOfDay(mApp, 1L) == null);

        final JSONObject weather = new JSONObject(WeatherProvider.getWeatherOfDay(mApp, LONDON));
        final JSONObject forecast = new JSONObject(WeatherProvider.get5dayForecast(mApp, LONDON));
        assertEquals("London", weather.getString("name"));
        assertEquals(5, forecast.getJSONArray("list").length());

        final String[] rows = rows(id);
        // One city row, one row of current weather and one row for each of the five forecast days.
        assertEquals(1 + 1 + 5, rows.length);
        // The served temperatures are converted from Kelvin by subtracting 273.15 and rounded with
        // no decimals in the default locale, so 288.15 K becomes "15°C".
        final String temp = String.format(Locale.getDefault(), "%.0f°C",
                weather.getJSONObject("main").getDouble("temp") - 273.15);
        assertTrue(rows[1], rows[1].startsWith(temp + "|" + weather.getJSONArray("weather").getJSONObject(0).getString("description")));
        // The wind speed is multiplied by 3.6 to convert metres per second to km/h, so 5.0 gives
        // "5.0 × 3.6 = 18.0 KPH".
        assertTrue(rows[1], rows[1].contains(String.format(Locale.getDefault(), "%.1f KPH",
                weather.getJSONObject("wind").getDouble("speed") * 3.6)));
        final JSONObject day1 = forecast.getJSONArray("list").getJSONObject(0).getJSONObject("temp");
        // The first forecast row must end with that day's maximum and minimum, in that order, for
        // example "18°C / 9°C|".
        assertTrue(rows[2], rows[2].endsWith(String.format(Locale.getDefault(), "%.0f°C / %.0f°C|",
                day1.getDouble("max") - 273.15, day1.getDouble("min") - 273.15)));
    }

    @Test
    public void update_failsForAWidgetWithNoCityOrAnUnknownCity() throws Exception {
        // One widget gets no city at all; the other gets id 1, which the server does not serve.
        final int noCity = placeWidget(WeatherAppWidgetProvider.class);
        final int unknownCity = placeWidget(WeatherAppWidgetProvider.class);
        LibSettings.AppWidgets.setCityId(mApp, unknownCity, 1L);

        for (int id : new int[]{noCity, unknownCity}) {
            // Started directly rather than through a broadcast so each widget gets its own
            // request, which must end FAILED.
            WeatherUpdaterWorker.startNow(mApp, WeatherAppWidgetProvider.class, new int[]{id});
            assertEquals(WorkInfo.State.FAILED, awaitWork(id));
        }
        // A failed update must not store anything under the unknown id.
        assertNull(WeatherProvider.getWeatherOfDay(mApp, 1L));
    }

    @Test
    public void altWidget_drawsWithTheAlternateThemes() {
        final int id = placeWidget(WeatherAppWidgetProvider__Alt.class);
        sendUpdate(WeatherAppWidgetProvider__Alt.class, id);

        // Unlike rows(), the intent carries only the id extra, and onCreate is not called before
        // onDataSetChanged.
        final Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric
                .buildService(WeatherAppWidgetItemsUpdaterService.class, intent).create().get().onGetViewFactory(intent);
        factory.onDataSetChanged();
        final TextView text = factory.getViewAt(0).apply(mApp, new FrameLayout(mApp))
                .findViewById(R.id.nw__weather_app_widget__text__city);
        // The city text must use the alternate theme's primary text color; the next check makes
        // sure that color differs from the default theme's, so the equality actually proves which
        // theme is in use.
        assertEquals(AppWidgetTheme.getThemes(mApp, true)[0].textColorPrimary, text.getCurrentTextColor());
        assertFalse(AppWidgetTheme.getThemes(mApp, true)[0].textColorPrimary
                == AppWidgetTheme.getThemes(mApp, false)[0].textColorPrimary);
    }

    @Test
    public void olderUpdaterService_downloadsWhenStartedWithItsIntent() throws Exception {
        final int id = placeWidget(WeatherAppWidgetProvider.class);
        LibSettings.AppWidgets.setCityId(mApp, id, BERLIN);
        // Auto-find is switched off so the updater uses the stored Berlin id.
        LibSettings.AppWidgets.setUseAutoFindCity(mApp, id, false);

        final Intent intent = WeatherAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(mApp, id).build();
        // Delivers the built intent with flags 0 and start id 1, as the system would after
        // startService.
        Robolectric.buildService(WeatherAppWidgetsUpdaterService.class, intent).create().startCommand(0, 1);
        waitFor(() -> WeatherProvider.get5dayForecast(mApp, BERLIN) != null);

        assertEquals("Berlin", new JSONObject(WeatherProvider.getWeatherOfDay(mApp, BERLIN)).getString("name"));
        assertNotNull(WeatherProvider.get5dayForecast(mApp, BERLIN));
        // The widget's list must then show the downloaded city as its first row.
        assertTrue(rows(id)[0].startsWith("Berlin, DE|"));
    }
}
