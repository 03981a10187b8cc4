/*
 * Stores this library's settings in its own SQLite file, using the SimpleSettings key/value table
 * from the base provider. When that file is first created, any rows from an older settings
 * database are copied over and the old file is removed. AppWidgets keeps two values per app widget
 * under keys of the form "appwidgets.<name>.<appWidgetId>", and can build a
 * ContentProviderOperation that deletes both of them. Its background list is read from a themes
 * array resource on the first call and then kept in a static field, so every later call and every
 * Context share that same list.
 */
package com.pririrex.libs.app_widgets.vault_droid_battery.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pririrex.libs.app_widgets.vault_droid_battery.R;
import com.pririrex.libs.commons.Themes;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings provider for this library.
 */
public class LibSettings extends SimpleSettingsProvider {

    private static final String CLASSNAME = LibSettings.class.getName();

    /**
     * UID for this library.
     */
    public static final String UID = "66d0e4a3-1053-479b-bc64-467e3a70e605";

    /**
     * The old database file name.
     */
    final private static String OLD_DB_FILE_NAME = "pip-tec-battery-widget.settings." +
            "8e3b3b2c-fcaa-47e6-9025-a66d305aaa25" + ".sqlite";

    @Override
    protected String getDatabaseFileName() {
        // The UID is part of the file name, so changing UID points the provider at a new, empty
        // database.
        return "vault_droid_battery.settings." + UID + ".sqlite";
    }

    @Override
    protected void onAfterDatabaseCreated(SQLiteDatabase db) {
        // The super call runs first, so the base class finishes its own setup of db before old
        // rows are inserted into it.
        super.onAfterDatabaseCreated(db);
        // Migration runs only from this creation hook, so it happens once per new database file.
        checkToCopyDataFromOldDb(db);
    }

    /**
     * Copies all settings from the old database into {@code db}, then deletes the old database file.
     */
    private void checkToCopyDataFromOldDb(SQLiteDatabase db) {
        final File oldDbFile = getContext().getDatabasePath(OLD_DB_FILE_NAME);
        // Nothing is opened or deleted when the old file is missing, is not a regular file, or
        // cannot be read.
        if (oldDbFile == null
                || !oldDbFile.isFile()
                || !oldDbFile.canRead())
            return;

        try {
            SQLiteDatabase oldDb = getContext().openOrCreateDatabase(OLD_DB_FILE_NAME,
                    Context.MODE_PRIVATE, null);
            Cursor c = null;
            try {
                // The table name comes from the @Table annotation on SimpleSettings, and the same
                // name is used to read the old database and write the new one.
                final String tableName = SimpleSettings.class
                        .getAnnotation(Table.class)
                        .value();
                // With no selection, every row is read, but only the "key" and "value" columns;
                // both are copied as strings.
                c = oldDb.query(tableName, new String[] {"key", "value"}, null, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    int keyIdx = c.getColumnIndex("key");
                    int valueIdx = c.getColumnIndex("value");
                    // A do-while fits here because moveToFirst has already placed the cursor on
                    // the first row; an empty table skips the loop.
                    do {
                        ContentValues values = new ContentValues();
                        values.put("key", c.getString(keyIdx));
                        values.put("value", c.getString(valueIdx));
                        // Rows go in one insert at a time and the result of each insert is not
                        // checked.
                        db.insert(tableName, null, values);
                    } while (c.moveToNext());
                }
            } catch (Throwable e) {
                // Any error while reading or inserting is logged. The finally block still closes
                // the cursor and the old database.
                Log.e(CLASSNAME, e.getMessage(), e);
            } finally {
                if (c != null)
                    c.close();
                oldDb.close();
            }
        } catch (SQLiteException e) {
            Log.e(CLASSNAME, e.getMessage(), e);
        } finally {
            // This finally runs whether or not the copy succeeded, so once the file check passes
            // the old file is deleted and the copy is not tried again.
            oldDbFile.delete();
            oldDbFile.deleteOnExit();
        }
    }

    /**
     * App-widget settings.
     */
    public static final class AppWidgets {

        /**
         * For widget 7 the full keys are "appwidgets.background_index.7" and
         * "appwidgets.last_battery_percent.7".
         */
        private static final String KEY_PREFIX = "appwidgets.";

        private static final String KEY_BACKGROUND_INDEX = KEY_PREFIX + "background_index";
        private static final String KEY_LAST_BATTERY_PERCENT = KEY_PREFIX + "last_battery_percent";

        /**
         * This cache is filled by getBackgrounds and is never cleared in this class.
         */
        private static List<Background> mBackgrounds;

        /**
         * @see #getBackground(Context, int)
         * @see #setBackgroundIndex(Context, int, int)
         */
        public static final int getBackgroundIndex(Context context, int appWidgetId) {
            // Returns -1 when no index is stored; getBackground treats that value as index 0.
            return SimpleSettings.getInt(context, LibSettings.class,
                    KEY_BACKGROUND_INDEX + "." + String.valueOf(appWidgetId), -1);
        }

        /**
         * @see #setLastBatteryPercent(Context, int, int)
         */
        public static final int getLastBatteryPercent(Context context, int appWidgetId) {
            // Returns -1 when no percent has been saved for this widget yet.
            return SimpleSettings.getInt(context, LibSettings.class,
                    KEY_LAST_BATTERY_PERCENT + "." + String.valueOf(appWidgetId), -1);
        }

        /**
         * @see #getBackgroundIndex(Context, int)
         */
        public static final void setBackgroundIndex(Context context, int appWidgetId,
                                                    int backgroundIndex) {
            SimpleSettings.setValue(context, LibSettings.class,
                    KEY_BACKGROUND_INDEX + "." + String.valueOf(appWidgetId), backgroundIndex);
        }

        /**
         * @see #getLastBatteryPercent(Context, int)
         */
        public static final void setLastBatteryPercent(Context context, int appWidgetId,
                                                       int lastBatteryPercent) {
            SimpleSettings.setValue(context, LibSettings.class,
                    KEY_LAST_BATTERY_PERCENT + "." + String.valueOf(appWidgetId), lastBatteryPercent);
        }

        /**
         * @see #getBackgroundIndex(Context, int)
         * @see #getLastBatteryPercent(Context, int)
         * @see #setBackgroundIndex(Context, int, int)
         * @see #setLastBatteryPercent(Context, int, int)
         */
        public static final ContentProviderOperation getCpoToDeleteAppWidgetSettings(
                Context context, int appWidgetId) {
            // Builds a single delete that removes both of the widget's keys. For widget 7 the
            // selection is key='appwidgets.background_index.7' OR
            // key='appwidgets.last_battery_percent.7', with quoting done by sqlEscapeString. The
            // operation is only built here; the caller has to apply it.
            return ContentProviderOperation.newDelete(SimpleContract.getContentUri(context, LibSettings.class,
                    SimpleSettings.class))
                    .withSelection("key=" + DatabaseUtils.sqlEscapeString(
                            KEY_BACKGROUND_INDEX + "." + String.valueOf(appWidgetId))
                            + " OR key=" + DatabaseUtils.sqlEscapeString(KEY_LAST_BATTERY_PERCENT
                            + "." + String.valueOf(appWidgetId)), null)
                    .build();
        }

        /**
         * @see #getBackgrounds(Context)
         */
        public static final Background getBackground(Context context, int appWidgetId) {
            List<Background> backgrounds = getBackgrounds(context);
            int backgroundIndex = getBackgroundIndex(context, appWidgetId);
            // An unset or out-of-range index falls back to 0. With 3 backgrounds, a stored 5 or -1
            // gives backgrounds.get(0). This relies on the themes array having at least one entry.
            if (backgroundIndex < 0
                    || backgroundIndex >= backgrounds.size())
                backgroundIndex = 0;
            return backgrounds.get(backgroundIndex);
        }

        /**
         * @see #getBackground(Context, int)
         * @see #setBackgroundIndex(Context, int, int)
         */
        public static List<Background> getBackgrounds(Context context) {
            // Later calls return the cached list, even when a different Context is passed in.
            if (mBackgrounds != null)
                return mBackgrounds;

            final TypedArray appWidgetThemes = context.getResources().obtainTypedArray(
                    R.array.nw__vault_droid_battery__app_widget_themes);
            try {
                List<Background> backgrounds = new ArrayList<Background>();
                // There is one Background per theme entry, in array order, so a stored background
                // index is a position in this resource array.
                for (int i = 0; i < appWidgetThemes.length(); i++) {
                    //noinspection ResourceType
                    final int resStyle = appWidgetThemes.getResourceId(i, 0);
                    final Themes.ColorScheme colorScheme = Themes.ColorScheme
                            .getColorScheme(context, resStyle);
                    TypedArray a = context.obtainStyledAttributes(resStyle,
                            R.styleable.Nw_VaultDroidBattery__Theme);
                    // Each drawable id is 0 when the style does not define that attribute.
                    final int resDrawable20Percent = a.getResourceId(
                            R.styleable.Nw_VaultDroidBattery__Theme_nw__vault_droid_battery__bgr__battery_20__4x4,
                            0);
                    final int resDrawable40Percent = a.getResourceId(
                            R.styleable.Nw_VaultDroidBattery__Theme_nw__vault_droid_battery__bgr__battery_40__4x4,
                            0);
                    final int resDrawable60Percent = a.getResourceId(
                            R.styleable.Nw_VaultDroidBattery__Theme_nw__vault_droid_battery__bgr__battery_60__4x4,
                            0);
                    final int resDrawable80Percent = a.getResourceId(
                            R.styleable.Nw_VaultDroidBattery__Theme_nw__vault_droid_battery__bgr__battery_80__4x4,
                            0);
                    final int resDrawable100Percent = a.getResourceId(
                            R.styleable.Nw_VaultDroidBattery__Theme_nw__vault_droid_battery__bgr__battery_100__4x4,
                            0);
                    // The styled attributes are recycled on every pass, before the next theme is
                    // read.
                    a.recycle();
                    backgrounds.add(new Background(colorScheme, resDrawable20Percent,
                            resDrawable40Percent,
                            resDrawable60Percent,
                            resDrawable80Percent,
                            resDrawable100Percent));
                }

                // The cache is set only after every theme has been read, so an exception leaves it
                // null and the next call tries again.
                return (mBackgrounds = backgrounds);
            } finally {
                // The outer TypedArray is recycled even if reading a theme throws.
                appWidgetThemes.recycle();
            }
        }

        /**
         * Holds one theme's color scheme and the drawable resource ids for the 20, 40, 60, 80 and
         * 100 percent battery levels, plus shared size constants in sp and dip.
         */
        public static class Background {

            public static final float BATTERY_SYMBOL_HEIGHT_SP = 10;

            public static final float BATTERY_SYMBOL_BORDER_SIZE_DIP = 2.5f;

            public static final float TEXT_SIZE_SP = 11.5f;

            public final Themes.ColorScheme colorScheme;

            public final int resDrawableBattery20Percent;

            public final int resDrawableBattery40Percent;

            public final int resDrawableBattery60Percent;

            public final int resDrawableBattery80Percent;

            public final int resDrawableBattery100Percent;

            /**
             * The constructor is package-private, so instances come from getBackgrounds.
             */
            Background(Themes.ColorScheme colorScheme, int resDrawableBattery20Percent,
                       int resDrawableBattery40Percent, int resDrawableBattery60Percent,
                       int resDrawableBattery80Percent,
                       int resDrawableBattery100Percent) {
                this.colorScheme = colorScheme;
                this.resDrawableBattery20Percent = resDrawableBattery20Percent;
                this.resDrawableBattery40Percent = resDrawableBattery40Percent;
                this.resDrawableBattery60Percent = resDrawableBattery60Percent;
                this.resDrawableBattery80Percent = resDrawableBattery80Percent;
                this.resDrawableBattery100Percent = resDrawableBattery100Percent;
            }
        }

        /**
         * The private constructor blocks instances; every member is static.
         */
        private AppWidgets() {
        }
    }
}
