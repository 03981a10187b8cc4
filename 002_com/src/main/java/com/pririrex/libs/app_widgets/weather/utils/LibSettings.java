/*
 * Stores and reads the weather app widget library's settings through a
 * SimpleSettingsProvider-backed SQLite file, and builds Open Weather Map request Uris. Each
 * request Uri is derived from one static base Uri that already carries the APPID query parameter,
 * and icon codes are switched to day or night by the hour of a given calendar. The AppWidgets part
 * reads and writes typed values under string keys: per-widget keys take the form
 * app_widgets.<widgetId>.<name>, while measurement system and wind speed use global keys
 * app_widgets.<name>. Enum choices are saved by ordinal and fall back to index 0 when read back
 * out of range, and one delete operation removes every per-widget key of a widget.
 */
package com.pririrex.libs.app_widgets.weather.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pririrex.libs.commons.utils.CommonSettings;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.CPOBuilder;

import java.util.Calendar;

public final class LibSettings extends SimpleSettingsProvider {

    /**
     * Part of the database file name below, so changing it makes the provider open a different
     * file and no longer see settings saved under the old name.
     */
    public final static String UID = "3de48709-aa4a-4b07-8f7f-f3a76b854a66";

    /**
     * Also the first segment of the database file name.
     */
    public final static String LIB_CODE_NAME = "weather-app-widget";

    /**
     * Passed as the provider class to every SimpleSettings and SimpleContract call below, so all
     * reads, writes and the delete operation target this provider's store.
     */
    private final static Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    @Override
    protected String getDatabaseFileName() {
        // Concatenates code name, a fixed middle part, UID and extension in that order, giving
        // weather-app-widget.lib-settings.<UID>.sqlite.
        return LIB_CODE_NAME + ".lib-settings." + UID + ".sqlite";
    }

    public final static class OpenWeatherMap {

        /**
         * 3 * 60 * 60 * 1000 = 10,800,000 ms; the product is computed in int and then widened to
         * long, which fits because it is far below Integer.MAX_VALUE.
         */
        public final static long MIN_PERIOD_5_DAY_FORECAST_UPDATE = 3 * 60 * 60 * 1000; // 3 hours

        /**
         * 10 * 60 * 1000 = 600,000 ms, also computed in int before widening.
         */
        public final static long MIN_PERIOD_CURRENT_WEATHER_UPDATE = 10 * 60 * 1000; // 10 minutes

        /**
         * API key for the Open Weather Map web service.
         */
        public final static String API_KEY = "YOUR_OPENWEATHERMAP_API_KEY";

        /**
         * Query parameter names sent to the web service; the Uri builders below append their
         * values.
         */
        public final static String HTTP_PARAM_CNT = "cnt";

        public final static String HTTP_PARAM_ID = "id";

        public final static String HTTP_PARAM_APPID = "APPID";

        /**
         * Default {@link android.net.Uri} of the Open Weather Map web service (the JVM system property
         * {@code openweathermap.uri} may point it elsewhere). Use this to build more detail Uri.
         */
        public final static Uri WEB_SERVICE_URI = Uri.parse(System.getProperty("openweathermap.uri", "https://api.openweathermap.org/data/2.5"))//
                .buildUpon()//
                .appendQueryParameter(HTTP_PARAM_APPID, API_KEY)//
                .build();

        /**
         * Generates the Uri to query 5 days forecast information of the given city.
         */
        public final static Uri build5dayForecastUri(final long cityId) {
            // Starts from WEB_SERVICE_URI, so the result keeps the base path and the APPID
            // parameter; the path segments are added after the base path and the new parameters
            // follow APPID. With the default base, city 42 gives
            // .../data/2.5/forecast/daily?APPID=<key>&id=42&cnt=5, the day count being fixed at 5.
            return WEB_SERVICE_URI.buildUpon()//
                    .appendPath("forecast").appendPath("daily")//
                    .appendQueryParameter(HTTP_PARAM_ID, Long.toString(cityId))//
                    .appendQueryParameter(HTTP_PARAM_CNT, Integer.toString(5))//
                    .build();
        }

        /**
         * Generates the Uri to query current weather information of the given city.
         */
        public final static Uri buildCurrentWeatherUri(final long cityId) {
            // Same derivation with a single weather path segment and no cnt parameter, so city 42
            // gives .../data/2.5/weather?APPID=<key>&id=42.
            return WEB_SERVICE_URI.buildUpon()//
                    .appendPath("weather")//
                    .appendQueryParameter(HTTP_PARAM_ID, Long.toString(cityId))//
                    .build();
        }

        /**
         * Replaces the last character of the icon with 'd' (day, 7:00 to 16:59) or 'n' (night).
         *
         * @param weatherIcon
         * @param calendar
         */
        public static String fixWeatherIcon(final String weatherIcon, Calendar calendar) {
            // Null or empty icons come back unchanged and the calendar is then never read.
            if (TextUtils.isEmpty(weatherIcon))
                return weatherIcon;

            // Drops the last character whatever it is, so a one-character icon becomes just the
            // new suffix.
            final String s = weatherIcon.substring(0, weatherIcon.length() - 1);
            // Read in the calendar's own time zone; HOUR_OF_DAY runs from 0 to 23.
            final int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // Hours 7 through 16 inclusive count as day: icon 01n at 08:30 becomes 01d, and 01d at
            // 17:00 becomes 01n.
            if (hour >= 7 && hour <= 16)
                return s + 'd';
            return s + 'n';
        }

        /**
         * Private constructor; the class only holds static members and is never instantiated.
         */
        private OpenWeatherMap() {
        }

    }// OpenWeatherMap

    public final static class AppWidgets {

        /**
         * First segment of every key in this class, and the prefix matched by
         * getCpoToDeleteSettings.
         */
        private final static String KEY_PREFIX = "app_widgets";

        /**
         * The key names below form the last segment of each composed key; renaming one leaves
         * stored values unreachable and the getter then returns its default.
         */
        private final static String KEY_AUTO_FIND_CITY = "auto_find_city";

        private final static String KEY_CITY_ID = "city_id";

        private final static String KEY_OPEN_SETTINGS_ON_TAP = "open_settings_on_tap";

        private final static String KEY_MEASUREMENT_SYSTEM = "measurement_system";

        private final static String KEY_WIND_SPEED = "wind_speed";

        private final static String KEY_THEME_INDEX = "theme_index";

        private final static String KEY_SHOW_HEADER = "show_header";

        private final static String KEY_SHOW_BACKGROUND = "show_background";

        private final static String KEY_BACKGROUND_TRANSPARENCY = "background_transparency";

        private final static String KEY_SHOW_5_DAY_FORECAST = "show_5_days_forecast";

        private final static String KEY_SHOW_SUNRISE_SUNSET = "show_sunrise_sunset";

        private final static String KEY_SHOW_PRESSURE_HUMIDITY_WIND = "show_pressure_humidity_wind";

        private final static String KEY_WEATHER_ICON_FILTER_COLOR = "weather_icon_filter_color";

        private final static String KEY_SHOW_TEXT_SHADOW = "show_text_shadow";

        private final static String KEY_TEMPERATURE_FONT_INDEX = "temperature_font_index";

        private final static String KEY_NORMAL_FONT_INDEX = "normal_font_index";

        public static float getBackgroundTransparency(final Context context, final int appWidgetId) {
            // For widget 7 the key is app_widgets.7.background_transparency; an unset value reads
            // as 0.2.
            final String key = KEY_PREFIX + '.' + appWidgetId + '.' + KEY_BACKGROUND_TRANSPARENCY;
            return SimpleSettings.getFloat(context, CLASS, key, 0.2f);
        }

        /**
         * Gets the app widget's context city ID.
         *
         * @param context
         * @param appWidgetId
         */
        public static long getCityId(final Context context, final int appWidgetId) {
            // Returns -1 when no city has been stored for the widget.
            return SimpleSettings.getLong(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_CITY_ID, -1);
        }

        public static ContentProviderOperation getCpoToDeleteSettings(final Context context, final int id) {
            // Only builds the delete, it does not run it; the caller must apply the operation. It
            // matches rows whose key is LIKE app_widgets.<id>.%, and the dot after the id keeps
            // widget 1 from matching keys of widget 12, while the global measurement system and
            // wind speed keys never match.
            return CPOBuilder.newDelete(SimpleContract.getContentUri(context, CLASS, SimpleSettings.class))//
                    .withSelection("key LIKE '" + KEY_PREFIX + '.' + id + ".%'", null)//
                    .build();
        }

        public static MeasurementSystem getMeasurementSystem(final Context context) {
            // Global key without a widget id, so every widget shares this value.
            int index = SimpleSettings
                    .getInt(context, CLASS, KEY_PREFIX + '.' + KEY_MEASUREMENT_SYSTEM, 0);
            // A stored ordinal outside the enum falls back to IMPERIAL at index 0.
            if (index < 0 || index >= MeasurementSystem.values().length)
                index = 0;
            return MeasurementSystem.values()[index];
        }

        /**
         * The caller supplies the default used when nothing is stored; no range check is applied
         * here.
         */
        public static int getNormalFontIndex(final Context context, final int appWidgetId, final int defaultIndex) {
            return SimpleSettings
                    .getInt(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_NORMAL_FONT_INDEX, defaultIndex);
        }

        public static boolean getOpenSettingsOnTap(final Context context, final int appWidgetId) {
            // Defaults to true when unset.
            return SimpleSettings
                    .getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_OPEN_SETTINGS_ON_TAP, true);
        }

        public static int getTemperatureFontIndex(final Context context, final int appWidgetId, final int defaultIndex) {
            return SimpleSettings
                    .getInt(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_TEMPERATURE_FONT_INDEX, defaultIndex);
        }

        public static AppWidgetTheme getTheme(final Context context, final int appWidgetId) {
            // The theme set depends on whether CommonSettings marks this widget id as alternate;
            // the stored index then selects a theme within that set.
            final boolean alternateTheme = CommonSettings.isAppWidgetAlternate(appWidgetId);
            final AppWidgetTheme[] themes = AppWidgetTheme.getThemes(context, alternateTheme);
            int index = getThemeIndex(context, appWidgetId);
            // An out-of-range index, such as 5 when only 3 themes exist, falls back to the first
            // theme; this needs getThemes to return at least one theme, or themes[0] throws.
            if (index < 0 || index >= themes.length)
                index = 0;
            return themes[index];
        }

        /**
         * Returns the raw stored index, default 0, without the range check that getTheme applies.
         */
        public static int getThemeIndex(final Context context, final int appWidgetId) {
            return SimpleSettings
                    .getInt(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_THEME_INDEX, 0);
        }

        public static int getWeatherIconFilterColor(final Context context, final int appWidgetId, final int defaultColor) {
            // The caller's default color is returned when nothing is stored.
            return SimpleSettings
                    .getInt(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_WEATHER_ICON_FILTER_COLOR, defaultColor);
        }

        public static WindSpeed getWindSpeed(final Context context) {
            // Global key shared by all widgets, read as an ordinal.
            int index = SimpleSettings
                    .getInt(context, CLASS, KEY_PREFIX + '.' + KEY_WIND_SPEED, 0);
            // An out-of-range ordinal falls back to MILES_PER_HOUR at index 0.
            if (index < 0 || index >= WindSpeed.values().length)
                index = 0;
            return WindSpeed.values()[index];
        }

        public static boolean isShowing5dayForecast(final Context context, final int appWidgetId) {
            // The 5-day forecast, header, pressure/humidity/wind, sunrise/sunset and auto find
            // city flags all default to true when unset.
            return SimpleSettings
                    .getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_5_DAY_FORECAST, true);
        }

        public static boolean isShowingBackground(final Context context, final int appWidgetId) {
            // Unlike the other show flags, background defaults to false.
            return SimpleSettings
                    .getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_BACKGROUND, false);
        }

        public static boolean isShowingHeader(final Context context, final int appWidgetId) {
            return SimpleSettings
                    .getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_HEADER, true);
        }

        public static boolean isShowingPressureHumidityWind(final Context context, final int appWidgetId) {
            return SimpleSettings
                    .getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_PRESSURE_HUMIDITY_WIND, true);
        }

        public static boolean isShowingSunriseSunset(final Context context, final int appWidgetId) {
            return SimpleSettings
                    .getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_SUNRISE_SUNSET, true);
        }

        public static boolean isShowingTextShadow(final Context context, final int appWidgetId, final boolean defaultShowShadow) {
            // The default comes from the caller rather than a fixed value.
            return SimpleSettings
                    .getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_TEXT_SHADOW, defaultShowShadow);
        }

        public static boolean isUsingAutoFindCity(final Context context, final int appWidgetId) {
            return SimpleSettings
                    .getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_AUTO_FIND_CITY, true);
        }

        public static void setBackgroundTransparency(final Context context, final int appWidgetId, final float alpha) {
            final String key = KEY_PREFIX + '.' + appWidgetId + '.' + KEY_BACKGROUND_TRANSPARENCY;
            // Stores the float as given; nothing clamps it to the 0 to 1 range here.
            SimpleSettings.setValue(context, CLASS, key, alpha);
        }

        /**
         * Sets app widget's context city ID.
         *
         * @param context
         * @param appWidgetId
         * @param cityId
         */
        public static void setCityId(final Context context, final int appWidgetId, final long cityId) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_CITY_ID, cityId);
        }

        public static void setMeasurementSystem(final Context context, final MeasurementSystem value) {
            // Stores the ordinal, so reordering MeasurementSystem constants changes what saved
            // values mean; a null value throws NullPointerException at ordinal().
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + KEY_MEASUREMENT_SYSTEM, value.ordinal());
        }

        public static void setNormalFontIndex(final Context context, final int appWidgetId, final int value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_NORMAL_FONT_INDEX,
                    value);
        }

        public static void setOpenSettingsOnTap(final Context context, final int appWidgetId, final boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_OPEN_SETTINGS_ON_TAP,
                    value);
        }

        public static void setShow5dayForecast(final Context context, final int appWidgetId, final boolean value) {
            SimpleSettings
                    .setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_5_DAY_FORECAST, value);
        }

        public static void setShowBackground(final Context context, final int appWidgetId, final boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_BACKGROUND, value);
        }

        public static void setShowHeader(final Context context, final int appWidgetId, final boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_HEADER, value);
        }

        public static void setShowPressureHumidityWind(final Context context, final int appWidgetId, final boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_PRESSURE_HUMIDITY_WIND, value);
        }

        public static void setShowSunriseSunset(final Context context, final int appWidgetId, final boolean value) {
            SimpleSettings
                    .setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_SUNRISE_SUNSET, value);
        }

        public static void setShowTextShadow(final Context context, final int appWidgetId, final boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_TEXT_SHADOW, value);
        }

        public static void setTemperatureFontIndex(final Context context, final int appWidgetId, final int value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_TEMPERATURE_FONT_INDEX,
                    value);
        }

        public static void setThemeIndex(final Context context, final int appWidgetId, final int themeIndex) {
            // No range check on write; getTheme clamps the index when it reads it back.
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_THEME_INDEX, themeIndex);
        }

        public static void setUseAutoFindCity(final Context context, final int appWidgetId, final boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_AUTO_FIND_CITY, value);
        }

        public static void setWeatherIconFilterColor(final Context context, final int appWidgetId, final int value) {
            SimpleSettings
                    .setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_WEATHER_ICON_FILTER_COLOR,
                            value);
        }

        public static void setWindSpeed(final Context context, final WindSpeed value) {
            // Stores the ordinal, so the declaration order of WindSpeed must stay stable; a null
            // value throws at ordinal().
            SimpleSettings
                    .setValue(context, CLASS, KEY_PREFIX + '.' + KEY_WIND_SPEED, value.ordinal());
        }

        private AppWidgets() {
        }

        public static enum WindSpeed {
            /**
             * Declaration order fixes the saved ordinals: MILES_PER_HOUR is 0, KILOMETRES_PER_HOUR
             * 1 and METERS_PER_SECOND 2.
             */
            MILES_PER_HOUR("MPH"), KILOMETRES_PER_HOUR("KPH"), METERS_PER_SECOND("m/s");

            public final String displayUnit;

            private WindSpeed(String displayUnit) {
                this.displayUnit = displayUnit;
            }

            /**
             * Returns the unit label, so string concatenation and String.valueOf show MPH rather
             * than MILES_PER_HOUR.
             */
            @Override
            public String toString() {
                return displayUnit;
            }
        }// WindSpeed

        public static enum MeasurementSystem {
            /**
             * IMPERIAL has ordinal 0 and is the fallback in getMeasurementSystem; METRIC has
             * ordinal 1.
             */
            IMPERIAL(WindSpeed.MILES_PER_HOUR, WindSpeed.KILOMETRES_PER_HOUR, WindSpeed.METERS_PER_SECOND), METRIC(WindSpeed.MILES_PER_HOUR, WindSpeed.KILOMETRES_PER_HOUR, WindSpeed.METERS_PER_SECOND);

            public final static String DEGREE_FAHRENHEIT = "\u00B0F";
            public final static String DEGREE_CELSIUS = "\u00B0C";
            public final static String ATMOSPHERIC_PRESSURE_UNIT = "hPa";

            /**
             * Keeps the varargs array given to the constructor, in the order listed.
             */
            public final WindSpeed[] windSpeeds;

            private MeasurementSystem(WindSpeed... windSpeeds) {
                this.windSpeeds = windSpeeds;
            }

            public static double kelvinToCelsius(double temp) {
                // Plain offset conversion: 300 K gives 26.85 °C.
                return temp - 273.15d;
            }

            public static double kelvinToFahrenheit(double temp) {
                // Computes 9T/5 - 459.67, so 273.15 K gives 491.67 - 459.67 = 32 °F.
                return 9d * temp / 5d - 459.67d;
            }

            public static double metersToMiles(double meters) {
                // Divides by 1609.344 meters per statute mile, so 16093.44 m gives 10 miles.
                return meters / 1609.344d;
            }
        }// MeasurementSystem

    }// AppWidgets

}// LibSettings
