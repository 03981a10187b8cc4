/*
 * Turns a widget's stored weather JSON into its list rows. onGetViewFactory hands each widget id
 * its own ItemsFactory. The factory's onDataSetChanged reads the city id from the settings,
 * fetches the current-weather and forecast strings from WeatherProvider, parses them and lets
 * addRows rebuild the shared row list that getCount and getViewAt serve. The static helpers turn
 * Kelvin temperatures, metres-per-second wind speeds, UTC seconds plus a city offset and icon
 * codes into text and drawables. A parse failure falls back to a single no-data row.
 */
package com.pririrex.libs.app_widgets.weather.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings.AppWidgets.MeasurementSystem;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings.AppWidgets.WindSpeed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Gives the rows of a weather app widget's list: a header with the city, the current weather and
 * the 5-day forecast, read from the JSON that the updaters store in {@link WeatherProvider}, in
 * the units and with the theme the widget's settings give.
 */
public class WeatherAppWidgetItemsUpdaterService extends RemoteViewsService {

    /**
     * Log tag for the parse errors in onDataSetChanged.
     */
    private static final String CLASSNAME = WeatherAppWidgetItemsUpdaterService.class.getName();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A request without a widget id yields INVALID_APPWIDGET_ID, which is then passed as is to
        // every settings lookup of that factory.
        return new ItemsFactory(getApplicationContext(),
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    /**
     * Holds the rows for one widget id; rows are only built in onDataSetChanged, so until it has
     * run getCount returns 0.
     */
    private static class ItemsFactory implements RemoteViewsFactory {

        private final Context mContext;
        private final int mAppWidgetId;
        /**
         * Rebuilt from scratch on each onDataSetChanged and read by getCount and getViewAt by
         * position.
         */
        private final List<RemoteViews> mRows = new ArrayList<>();

        ItemsFactory(Context context, int appWidgetId) {
            mContext = context;
            mAppWidgetId = appWidgetId;
        }

        /**
         * Nothing to prepare here, because every row depends on settings and data that can change
         * between refreshes.
         */
        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            mRows.clear();
            // A city id of -1 skips both lookups, so both strings stay null and addRows shows only
            // the no-data row.
            final long cityId = LibSettings.AppWidgets.getCityId(mContext, mAppWidgetId);
            final String weatherOfDay = cityId == -1 ? null : WeatherProvider.getWeatherOfDay(mContext, cityId);
            final String forecast = cityId == -1 ? null : WeatherProvider.get5dayForecast(mContext, cityId);
            try {
                // A null or empty string becomes a null object rather than a parse error, which
                // addRows reads as data not yet fetched.
                addRows(TextUtils.isEmpty(weatherOfDay) ? null : new JSONObject(weatherOfDay),
                        TextUtils.isEmpty(forecast) ? null : new JSONObject(forecast));
            } catch (JSONException e) {
                // One malformed string drops both parts, even if the other string was valid.
                Log.e(CLASSNAME, e.getMessage(), e);
                // Clearing again guarantees the no-data row is the only one left.
                mRows.clear();
                addRows(null, null);
            }
        }

        private void addRows(JSONObject weatherOfDay, JSONObject forecast) {
            // The theme is per widget, while the measurement system is read without the widget id,
            // so it applies to every widget.
            final AppWidgetTheme theme = LibSettings.AppWidgets.getTheme(mContext, mAppWidgetId);
            final MeasurementSystem system = LibSettings.AppWidgets.getMeasurementSystem(mContext);

            // With neither part present, the list is a single header row that holds the no-data
            // text in place of the city.
            if (weatherOfDay == null && forecast == null) {
                final RemoteViews rv = newRow(R.layout.nw__weather_app_widget__row__header, theme);
                rv.setTextViewText(R.id.nw__weather_app_widget__text__city,
                        mContext.getString(R.string.nw__weather_app_widget__no_data));
                rv.setTextColor(R.id.nw__weather_app_widget__text__city, theme.textColorPrimary);
                mRows.add(rv);
                return;
            }

            if (LibSettings.AppWidgets.isShowingHeader(mContext, mAppWidgetId)) {
                // The current-weather object carries the city name at its top level, while the
                // forecast keeps it under "city".
                final JSONObject city = weatherOfDay != null ? weatherOfDay : forecast.optJSONObject("city");
                final RemoteViews rv = newRow(R.layout.nw__weather_app_widget__row__header, theme);
                // The country also lives in a different place: under "sys" in the current weather
                // and under "city" in the forecast.
                final String country = weatherOfDay != null
                        ? weatherOfDay.optJSONObject("sys").optString("country") : city.optString("country");
                rv.setTextViewText(R.id.nw__weather_app_widget__text__city, city.optString("name") + ", " + country);
                rv.setTextColor(R.id.nw__weather_app_widget__text__city, theme.textColorPrimary);
                if (weatherOfDay != null) {
                    rv.setTextViewText(R.id.nw__weather_app_widget__text__updated,
                            mContext.getString(R.string.nw__weather_app_widget__updated,
                                    formatTime("HH:mm", weatherOfDay.optLong("dt"), weatherOfDay.optInt("timezone"))));
                    rv.setTextColor(R.id.nw__weather_app_widget__text__updated, theme.textColorSecondary);
                }
                mRows.add(rv);
            }

            if (weatherOfDay != null) {
                final JSONObject main = weatherOfDay.optJSONObject("main");
                // Only the first entry of the "weather" array supplies the icon and the
                // description.
                final JSONObject weather = weatherOfDay.optJSONArray("weather").optJSONObject(0);
                final RemoteViews rv = newRow(R.layout.nw__weather_app_widget__row__current, theme);
                rv.setImageViewResource(R.id.nw__weather_app_widget__image__icon, getIconRes(weather.optString("icon")));
                // The temperature arrives in Kelvin and is converted to the chosen system by
                // formatTemperature.
                rv.setTextViewText(R.id.nw__weather_app_widget__text__temperature,
                        formatTemperature(system, main.optDouble("temp")));
                rv.setTextColor(R.id.nw__weather_app_widget__text__temperature, theme.textColorPrimary);
                rv.setTextViewText(R.id.nw__weather_app_widget__text__description, weather.optString("description"));
                rv.setTextColor(R.id.nw__weather_app_widget__text__description, theme.textColorPrimary);
                if (LibSettings.AppWidgets.isShowingPressureHumidityWind(mContext, mAppWidgetId)) {
                    // The wind unit is a setting shared by all widgets, and its display unit text
                    // follows the formatted number.
                    final WindSpeed windSpeed = LibSettings.AppWidgets.getWindSpeed(mContext);
                    rv.setTextViewText(R.id.nw__weather_app_widget__text__details,
                            mContext.getString(R.string.nw__weather_app_widget__pressure_humidity_wind,
                                    main.optInt("pressure"), main.optInt("humidity"),
                                    formatWindSpeed(windSpeed, weatherOfDay.optJSONObject("wind").optDouble("speed")),
                                    windSpeed.displayUnit));
                    rv.setTextColor(R.id.nw__weather_app_widget__text__details, theme.textColorSecondary);
                }
                if (LibSettings.AppWidgets.isShowingSunriseSunset(mContext, mAppWidgetId)) {
                    final JSONObject sys = weatherOfDay.optJSONObject("sys");
                    final int timezone = weatherOfDay.optInt("timezone");
                    rv.setTextViewText(R.id.nw__weather_app_widget__text__sun,
                            mContext.getString(R.string.nw__weather_app_widget__sunrise_sunset,
                                    formatTime("HH:mm", sys.optLong("sunrise"), timezone),
                                    formatTime("HH:mm", sys.optLong("sunset"), timezone)));
                    rv.setTextColor(R.id.nw__weather_app_widget__text__sun, theme.textColorSecondary);
                }
                mRows.add(rv);
            }

            if (forecast != null && LibSettings.AppWidgets.isShowing5dayForecast(mContext, mAppWidgetId)) {
                final JSONArray list = forecast.optJSONArray("list");
                // The city's offset applies to every forecast day, so each day name is computed in
                // the city's local time.
                final int timezone = forecast.optJSONObject("city").optInt("timezone");
                // A missing "list" produces no forecast rows rather than an error.
                for (int i = 0; list != null && i < list.length(); i++) {
                    final JSONObject day = list.optJSONObject(i);
                    final JSONObject temp = day.optJSONObject("temp");
                    final RemoteViews rv = newRow(R.layout.nw__weather_app_widget__row__forecast, theme);
                    // "EEE" yields the short weekday name in the default locale.
                    rv.setTextViewText(R.id.nw__weather_app_widget__text__day, formatTime("EEE", day.optLong("dt"), timezone));
                    rv.setTextColor(R.id.nw__weather_app_widget__text__day, theme.textColorPrimary);
                    rv.setImageViewResource(R.id.nw__weather_app_widget__image__icon,
                            getIconRes(day.optJSONArray("weather").optJSONObject(0).optString("icon")));
                    // The maximum is passed before the minimum, in the argument order the format
                    // string expects.
                    rv.setTextViewText(R.id.nw__weather_app_widget__text__temperature,
                            mContext.getString(R.string.nw__weather_app_widget__min_max,
                                    formatTemperature(system, temp.optDouble("max")),
                                    formatTemperature(system, temp.optDouble("min"))));
                    rv.setTextColor(R.id.nw__weather_app_widget__text__temperature, theme.textColorSecondary);
                    mRows.add(rv);
                }
            }
        }

        /**
         * A row with the widget's background and a fill-in intent, so a tap fires the list's
         * pending intent template.
         */
        private RemoteViews newRow(int layoutId, AppWidgetTheme theme) {
            // Every row layout must contain the row view with this id, since the background and
            // the click target are both set on it.
            final RemoteViews rv = new RemoteViews(mContext.getPackageName(), layoutId);
            if (LibSettings.AppWidgets.isShowingBackground(mContext, mAppWidgetId)) {
                final float transparency = LibSettings.AppWidgets.getBackgroundTransparency(mContext, mAppWidgetId);
                // Converts the transparency fraction to an alpha byte: 0.25 gives round(0.75 ×
                // 255) = 191, 0 gives 255 (opaque) and 1 gives 0.
                final int alpha = Math.round((1f - transparency) * 255);
                // Keeps the theme's RGB and replaces only its alpha byte, for example 0xFF202020
                // with alpha 191 becomes 0xBF202020.
                rv.setInt(R.id.nw__weather_app_widget__row, "setBackgroundColor",
                        (theme.backgroundColor & 0x00ffffff) | (alpha << 24));
            } else
                rv.setInt(R.id.nw__weather_app_widget__row, "setBackgroundColor", Color.TRANSPARENT);
            // An empty fill-in intent is enough; it is merged into the list's pending intent
            // template, and without it a tap on the row does nothing.
            rv.setOnClickFillInIntent(R.id.nw__weather_app_widget__row, new Intent());
            return rv;
        }

        @Override
        public void onDestroy() {
            mRows.clear();
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            return mRows.get(position);
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the three layouts newRow is called with: header, current weather and
            // forecast.
            return 3;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions; hasStableIds is false because the row at a given position depends
            // on which rows the settings show.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }

    /**
     * "%.0f" rounds to whole degrees, so the text carries no decimal part in either system.
     */
    static String formatTemperature(MeasurementSystem system, double kelvin) {
        if (system == MeasurementSystem.METRIC)
            return String.format(Locale.getDefault(), "%.0f%s",
                    MeasurementSystem.kelvinToCelsius(kelvin), MeasurementSystem.DEGREE_CELSIUS);
        return String.format(Locale.getDefault(), "%.0f%s",
                MeasurementSystem.kelvinToFahrenheit(kelvin), MeasurementSystem.DEGREE_FAHRENHEIT);
    }

    /**
     * @param metersPerSecond the speed as Open Weather Map gives it.
     */
    static String formatWindSpeed(WindSpeed windSpeed, double metersPerSecond) {
        final double value;
        switch (windSpeed) {
            case MILES_PER_HOUR:
                // Metres per second times 3600 gives metres per hour, which the conversion turns
                // into miles per hour.
                value = MeasurementSystem.metersToMiles(metersPerSecond * 3600);
                break;
            case KILOMETRES_PER_HOUR:
                // For example, 10 m/s becomes 36.0 km/h.
                value = metersPerSecond * 3.6;
                break;
            default:
                // Any other unit keeps the raw metres-per-second value.
                value = metersPerSecond;
        }
        // One decimal place in the default locale, so 36 is shown as "36.0" (or "36,0" where the
        // comma is the decimal mark).
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    /**
     * @param seconds        UTC time in seconds.
     * @param timezoneOffset the city's offset from UTC in seconds.
     */
    private static String formatTime(String pattern, long seconds, int timezoneOffset) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // The offset is turned into milliseconds for a fixed zone without daylight rules: 3600
        // seconds becomes 3,600,000 ms, which is UTC+1.
        final TimeZone timeZone = new SimpleTimeZone(timezoneOffset * 1000, "");
        format.setTimeZone(timeZone);
        // The seconds are widened to milliseconds as a long; for example dt 0 with an offset of
        // 3600 and "HH:mm" gives "01:00".
        return format.format(new Date(seconds * 1000));
    }

    /**
     * Maps an Open Weather Map icon code ("01d", "10n"...) to its drawable; day and night share one.
     */
    private static int getIconRes(String icon) {
        // Only the first two characters pick the drawable, so "10d" and "10n" both map to the 10
        // icon; a shorter code, such as the empty string optString returns for a missing key,
        // falls to the not-available icon.
        switch (icon.length() >= 2 ? icon.substring(0, 2) : icon) {
            case "01": return R.drawable.nw__weather_app_widget__ic_weather_01;
            case "02": return R.drawable.nw__weather_app_widget__ic_weather_02;
            case "03": return R.drawable.nw__weather_app_widget__ic_weather_03;
            case "04": return R.drawable.nw__weather_app_widget__ic_weather_04;
            case "09": return R.drawable.nw__weather_app_widget__ic_weather_09;
            case "10": return R.drawable.nw__weather_app_widget__ic_weather_10;
            case "11": return R.drawable.nw__weather_app_widget__ic_weather_11;
            case "13": return R.drawable.nw__weather_app_widget__ic_weather_13;
            case "50": return R.drawable.nw__weather_app_widget__ic_weather_50;
            default: return R.drawable.nw__weather_app_widget__ic_weather_na;
        }
    }
}
