/*
 * Stores cached weather text per city in a SQLite-backed content provider whose single table is
 * keyed by the city id as `_id`. It holds two independent payloads, the weather of the day and a
 * 5-day forecast, each with its own last-update timestamp in milliseconds. Static helpers read one
 * payload through the content resolver. Writers update the row and fall back to an insert when no
 * row exists yet. A cleanup helper queues a delete of rows whose two timestamps have both aged
 * past one week.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pririrex.libs.commons.services.CPOExecutor;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.utils.Strings;

import java.util.ArrayList;
import java.util.List;

public class WeatherProvider extends SimpleProvider {

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which fits in an int before widening to long.
     */
    public static final long WEATHER_DATA_EXPIRATION_TIME = 7 * 24 * 60 * 60 * 1000; // 1 week

    @Table(Weather.TABLE_NAME)
    public interface Weather extends BaseTable {

        String TABLE_NAME = "weather";
        @Column(type =
                Column.Type.TEXT)
        String COLUMN_WEATHER_OF_DAY = "weather_of_day";
        @Column(type =
                Column.Type.INTEGER)
        String COLUMN_WEATHER_OF_DAY_LAST_UPDATE = "weather_of_day_last_update";
        @Column(type =
                Column.Type.TEXT)
        String COLUMN_5_DAY_FORECAST = "five_day_forecast";
        @Column(type =
                Column.Type.INTEGER)
        String COLUMN_5_DAY_FORECAST_LAST_UPDATE = "five_day_forecast_last_update";

    }

    public static void deleteOutdatedWeatherData(Context context) {
        // Rows with timestamps strictly below this cutoff are older than one week.
        final long expirationTime = System.currentTimeMillis() - WEATHER_DATA_EXPIRATION_TIME;
        final Uri uri = SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
        final List<ContentProviderOperation> operations = new ArrayList<>();
        // Both timestamps must be stale for a row to be deleted. For example, a row whose day
        // weather was updated 2 days ago and whose forecast was updated 10 days ago is kept. A row
        // reset to 0 by the database upgrade counts as stale.
        operations.add(ContentProviderOperation.newDelete(uri)
                .withSelection(Strings.join(Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, '<', expirationTime,
                        "AND",
                        Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, '<', expirationTime),
                        null)
                .build());
        // The delete is handed to `CPOExecutor` under the weather authority rather than run
        // directly on the resolver here.
        new CPOExecutor.Builder(context)
                .authority(uri.getAuthority())
                .addOperations(operations)
                .schedule();
    }

    public static String getWeatherOfDay(Context context, long cityId) {
        return getWeather(context, cityId, Weather.COLUMN_WEATHER_OF_DAY);
    }

    public static String get5dayForecast(Context context, long cityId) {
        return getWeather(context, cityId, Weather.COLUMN_5_DAY_FORECAST);
    }

    /**
     * Gets weather data (weather of day or 5-day forecast)
     *
     * @param column Either {@link Weather#COLUMN_WEATHER_OF_DAY} or
     *               {@link Weather#COLUMN_5_DAY_FORECAST}.
     */
    private static String getWeather(Context context, long cityId, String column) {
        // Only the two text payload columns may be read, so a timestamp column or any other column
        // name is rejected before querying.
        if (!Weather.COLUMN_WEATHER_OF_DAY.equals(column)
                && !Weather.COLUMN_5_DAY_FORECAST.equals(column)) {
            throw new IllegalArgumentException("Invalid column: " + column);
        }
        final Uri uri = SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class, cityId);
        final Cursor c = context.getContentResolver()
                .query(uri, new String[]{column}, null, null, null);
        try {
            // Returns null when the city has no row; otherwise returns the value of the single
            // projected column from the first row.
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;

        } finally {
            if (c != null) c.close();
        }
    }

    public static void setWeatherOfDay(Context context, long cityId, CharSequence weatherOfDay) {
        final ContentValues values = new ContentValues();
        // `weatherOfDay` must be non-null, since `toString` is called on it directly.
        values.put(Weather.COLUMN_WEATHER_OF_DAY, weatherOfDay.toString());
        values.put(Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, System.currentTimeMillis());

        final Uri contentUri = SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
        final Uri contentItemUri = SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class, cityId);
        final ContentResolver cr = context.getContentResolver();
        // Acts as an upsert. An update on the item URI that matches zero rows falls through to an
        // insert, which adds the explicit `_id` so the new row is keyed by the city id.
        if (cr.update(contentItemUri, values, null, null) <= 0) {
            values.put(BaseColumns._ID, cityId);
            cr.insert(contentUri, values);
        }
    }

    public static void set5dayForecast(Context context, long cityId, CharSequence _5dayForecast) {
        final ContentValues values = new ContentValues();
        values.put(Weather.COLUMN_5_DAY_FORECAST, _5dayForecast.toString());
        values.put(Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, System.currentTimeMillis());

        final Uri contentUri = SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
        final Uri contentItemUri = SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class, cityId);
        final ContentResolver cr = context.getContentResolver();
        // Same update-then-insert pattern as `setWeatherOfDay`, but only the forecast columns and
        // their timestamp are written.
        if (cr.update(contentItemUri, values, null, null) <= 0) {
            values.put(BaseColumns._ID, cityId);
            cr.insert(contentUri, values);
        }
    }

    @Override
    protected String getDatabaseFileName() {
        return "weather-app-widget.weather.3de48709-aa4a-4b07-8f7f-f3a76b854a66";
    }

    @Override
    protected int getDatabaseVersion() {
        return 2;
    }

    @Override
    protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDatabaseUpgrade(db, oldVersion, newVersion);
        // Going from version 1 to 2 clears every stored forecast and zeroes its timestamp. The
        // forecast then reads as missing and counts as expired by any age check.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME,
                    "SET", Weather.COLUMN_5_DAY_FORECAST, '=', "null"));
            db.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME,
                    "SET", Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, '=', '0'));
        }
    }

}
