package com.pririrex.libs.app_widgets.weather.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.provider.BaseColumns;

import com.pririrex.libs.app_widgets.weather.R;

import bratania.android.geohash12.Geohash12;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Read-only table of the Open Weather Map cities the widget knows. The table is filled once, when
 * the database is created, from the city file shipped in res/raw: one line a city with its Open
 * Weather Map id, name, country, latitude, longitude and time zone (offset from UTC in seconds).
 */
public class OpenWeatherMapCitiesProvider extends SimpleProvider {

    @Table(value = Cities.TABLE_NAME, readOnly = true)
    public interface Cities extends BaseTable {

        String TABLE_NAME = "cities";
        @Column(type = Column.Type.TEXT)
        String COLUMN_NAME = "name";
        @Column(type = Column.Type.TEXT)
        String COLUMN_COUNTRY = "country";
        /**
         * The city's position as {@link Geohash12#encodeInt(double, double)}.
         */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_INT_GEOHASH = "int_geohash";
        /**
         * Offset of the city's time zone from UTC, in seconds.
         */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_TZID = "tzid";

    }

    public static class City {

        public final long id;
        public final String name;
        public final String country;
        public final long geohash;
        public final long tzid;

        /**
         * Reads the cursor's current row, so every column named here must be in the query's
         * projection; the queries below pass a null projection, which returns all columns.
         */
        City(Cursor c) {
            id = c.getLong(c.getColumnIndex(BaseColumns._ID));
            name = c.getString(c.getColumnIndex(Cities.COLUMN_NAME));
            country = c.getString(c.getColumnIndex(Cities.COLUMN_COUNTRY));
            geohash = c.getLong(c.getColumnIndex(Cities.COLUMN_INT_GEOHASH));
            tzid = c.getLong(c.getColumnIndex(Cities.COLUMN_TZID));
        }
    }

    /**
     * Finds the city nearest to {@code location}.
     *
     * @return the city, {@code null} if the table is empty.
     */
    public static City findNearestCity(Context context, Location location) {
        final Cursor c = context.getContentResolver().query(
                SimpleContract.getContentUri(context, OpenWeatherMapCitiesProvider.class, Cities.class),
                null, null, null, null);
        if (c == null) return null;
        try {
            City result = null;
            // Linear scan over every city. The strict comparison keeps the first of equally near
            // cities, and a City is built only when a new minimum is found.
            float minDistance = Float.MAX_VALUE;
            // Reused as the out-parameter of distanceBetween; element 0 receives the distance in
            // metres.
            final float[] distance = new float[1];
            final int indexGeohash = c.getColumnIndex(Cities.COLUMN_INT_GEOHASH);
            while (c.moveToNext()) {
                // Element 0 is the latitude and element 1 the longitude, the same order in which
                // they are encoded on insert.
                final double[] latLon = Geohash12.decode(c.getLong(indexGeohash));
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        latLon[0], latLon[1], distance);
                if (distance[0] < minDistance) {
                    minDistance = distance[0];
                    result = new City(c);
                }
            }
            return result;

        } finally {
            c.close();
        }
    }

    /**
     * Gets the city of the given id.
     *
     * @return the city, {@code null} if not found.
     */
    public static City getCity(Context context, long cityId) {
        final Cursor c = context.getContentResolver().query(
                SimpleContract.getContentItemUri(context, OpenWeatherMapCitiesProvider.class, Cities.class, cityId),
                null, null, null, null);
        // A null cursor is treated like a missing id, so callers only have to check for null.
        if (c == null) return null;
        try {
            // The item URI selects a single id; an empty cursor means there is no such city.
            return c.moveToFirst() ? new City(c) : null;

        } finally {
            c.close();
        }
    }

    @Override
    protected String getDatabaseFileName() {
        // Changing this name makes the provider open a different database file.
        return "weather-app-widget.open-weather-map-cities.3de48709-aa4a-4b07-8f7f-f3a76b854a66";
    }

    @Override
    protected void onAfterDatabaseCreated(SQLiteDatabase db) {
        super.onAfterDatabaseCreated(db);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getContext().getResources().openRawResource(R.raw.nw__weather_app_widget__cities), "UTF-8"))) {
            // Skips the header line. On an empty file, readLine returns null and the loop below
            // never runs.
            reader.readLine(); // header
            // Reused for every row; each of the six keys is put on every pass, so no value carries
            // over from the previous city.
            final ContentValues values = new ContentValues();
            for (String line; (line = reader.readLine()) != null; ) {
                final String[] fields = line.split(",");
                // Short lines are skipped. Fields after the sixth are ignored.
                if (fields.length < 6) continue;
                values.put(BaseColumns._ID, Long.parseLong(fields[0]));
                values.put(Cities.COLUMN_NAME, fields[1]);
                values.put(Cities.COLUMN_COUNTRY, fields[2]);
                // Only the encoded position is stored; latitude goes first and longitude second.
                values.put(Cities.COLUMN_INT_GEOHASH, Geohash12.encodeInt(
                        Double.parseDouble(fields[3]), Double.parseDouble(fields[4])));
                values.put(Cities.COLUMN_TZID, Long.parseLong(fields[5]));
                db.insert(Cities.TABLE_NAME, null, values);
            }
        } catch (IOException e) {
            // A failed read is rethrown unchecked, so it aborts database creation instead of
            // passing silently.
            throw new RuntimeException(e);
        }
    }

}
