package bratania.android.simpleprovider.simplesettings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;

/**
 * A {@link SimpleProvider} that stores settings as key/value pairs in its {@link SimpleSettings} table. Subclasses
 * are settings of their own, each in its own database; this class, registered in the manifest, is the default
 * provider of the forms of {@link SimpleSettings} that take no provider class.
 */
public class SimpleSettingsProvider extends SimpleProvider {

    /**
     * The settings table, ordered by key, and the static getters and setters of its values. The values are stored
     * as text; a missing key gives the default value the getter is given.
     */
    @Table(value = "simple_settings", defaultSortOrder = SimpleSettings.COLUMN_KEY)
    public interface SimpleSettings extends BaseTimingTable {

        /**
         * Not declared unique: write() updates every row with this key, and read() uses the first
         * row the query gives.
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_KEY = "key";

        /**
         * Nullable: writing a null value keeps the row, but read() then gives null and the getters
         * give their default.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_VALUE = "value";

        static String getValue(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key) {
            return getValue(context, providerClass, key, null);
        }

        static String getValue(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                               String defaultValue) {
            final String value = read(context, providerClass, key, false);
            return value != null ? value : defaultValue;
        }

        static int getInt(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                          int defaultValue) {
            final String value = read(context, providerClass, key, false);
            // Throws NumberFormatException if the stored text is not an int, for example
            // "3000000000" written by setValue(long).
            return value != null ? Integer.parseInt(value) : defaultValue;
        }

        static long getLong(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                            long defaultValue) {
            final String value = read(context, providerClass, key, false);
            return value != null ? Long.parseLong(value) : defaultValue;
        }

        /**
         * Without a provider class, the settings of SimpleSettingsProvider itself are used.
         */
        static long getLong(Context context, String key, long defaultValue) {
            return getLong(context, SimpleSettingsProvider.class, key, defaultValue);
        }

        static float getFloat(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                              float defaultValue) {
            final String value = read(context, providerClass, key, false);
            // Stored by String.valueOf(float), whose text Float.parseFloat reads back as the same
            // float.
            return value != null ? Float.parseFloat(value) : defaultValue;
        }

        static boolean getBoolean(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                                  boolean defaultValue) {
            final String value = read(context, providerClass, key, false);
            // Any text but "true" (in any case) reads false, so a stored "1" gives false, not the
            // default.
            return value != null ? Boolean.parseBoolean(value) : defaultValue;
        }

        static boolean getBoolean(Context context, String key, boolean defaultValue) {
            return getBoolean(context, SimpleSettingsProvider.class, key, defaultValue);
        }

        /**
         * Same as {@link #getBoolean(Context, Class, String, boolean)}, but throws {@link IllegalStateException}
         * when the provider can't be read, instead of giving {@code defaultValue}.
         */
        static boolean getXBoolean(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                                   boolean defaultValue) {
            // strict covers only a provider that can't be read; a missing key still gives
            // defaultValue.
            final String value = read(context, providerClass, key, true);
            return value != null ? Boolean.parseBoolean(value) : defaultValue;
        }

        static void setValue(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                             String value) {
            write(context, providerClass, key, value, false);
        }

        static void setValue(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                             int value) {
            write(context, providerClass, key, String.valueOf(value), false);
        }

        static void setValue(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                             long value) {
            write(context, providerClass, key, String.valueOf(value), false);
        }

        static void setValue(Context context, String key, long value) {
            setValue(context, SimpleSettingsProvider.class, key, value);
        }

        static void setValue(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                             float value) {
            write(context, providerClass, key, String.valueOf(value), false);
        }

        static void setValue(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                             boolean value) {
            write(context, providerClass, key, String.valueOf(value), false);
        }

        static void setValue(Context context, String key, boolean value) {
            setValue(context, SimpleSettingsProvider.class, key, value);
        }

        /**
         * Same as {@link #setValue(Context, Class, String, boolean)}, but throws {@link IllegalStateException} when
         * the provider can't be written.
         */
        static void setXValue(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                              boolean value) {
            write(context, providerClass, key, String.valueOf(value), true);
        }

        static void deleteKey(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key) {
            // Deletes every row of the key, so afterwards the getters give their default. The
            // deleted count is ignored.
            context.getContentResolver().delete(SimpleContract.getContentUri(context, providerClass, SimpleSettings.class),
                                                COLUMN_KEY + "=?", new String[]{key});
        }

        /**
         * Reads the value of {@code key}; {@code null} if it is missing, or if the provider can't be read and
         * {@code strict} is {@code false}.
         */
        @Nullable
        static String read(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                           @NonNull String key, boolean strict) {
            final Cursor cursor = context.getContentResolver().query(
                    SimpleContract.getContentUri(context, providerClass, SimpleSettings.class),
                    new String[]{COLUMN_VALUE}, COLUMN_KEY + "=?", new String[]{key}, null);
            // A null cursor means the provider could not be read; a missing key gives an empty
            // cursor instead.
            if (cursor == null) {
                if (strict) throw new IllegalStateException("Can't read " + providerClass.getName());
                return null;
            }
            try {
                // With several rows for the key only the first is read; an SQL NULL value gives
                // null.
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }

        /**
         * Stores {@code value} under {@code key}: updates the row of {@code key}, or inserts one if there is none.
         */
        static void write(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> providerClass,
                          @NonNull String key, @Nullable String value, boolean strict) {
            final ContentResolver contentResolver = context.getContentResolver();
            final Uri uri = SimpleContract.getContentUri(context, providerClass, SimpleSettings.class);
            final ContentValues values = new ContentValues();
            // The key goes into the values too, so an insert gets a whole row; an update rewrites
            // the key to itself.
            values.put(COLUMN_KEY, key);
            values.put(COLUMN_VALUE, value);
            // Update first; a row is inserted only when no row has the key, so a key normally
            // keeps one row.
            if (contentResolver.update(uri, values, COLUMN_KEY + "=?", new String[]{key}) > 0) return;
            // A failed insert is silent unless strict; a matching update never throws.
            if (contentResolver.insert(uri, values) == null && strict)
                throw new IllegalStateException("Can't write " + providerClass.getName());
        }
    }

    /**
     * The settings table is declared here, so this class holds the tables of every subclass.
     */
    @NonNull
    @Override
    protected Class<?>[] getTableClassesContainers() { return new Class<?>[]{SimpleSettingsProvider.class}; }
}
