package com.pririrex.piptec.core.icon;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.pririrex.piptec.BuildConfig;

import java.util.ArrayList;

/**
 * Database of the pack's icons: one row per drawable of res/xml/drawable.xml with its name as
 * the search suggestion text. It is built again whenever the app's version changes, so it follows
 * the shipped xml.
 */
public class IconLoadHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "icons.db";
    static final String TABLE_ICONS = "icons";
    static final String COLUMN_DRAWABLE = "drawable";

    private static IconLoadHelper sInstance;

    private final Context mContext;

    /**
     * One shared helper, so every caller uses one database connection; it keeps only the
     * application context.
     */
    public static synchronized IconLoadHelper getInstance(Context context) {
        if (sInstance == null)
            sInstance = new IconLoadHelper(context);
        return sInstance;
    }

    public IconLoadHelper(Context context) {
        // The version is the app's version code, so a build with any other code runs onUpgrade or
        // onDowngrade and rebuilds the table.
        super(context.getApplicationContext(), DATABASE_NAME, null, BuildConfig.VERSION_CODE);
        mContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The suggest_text_1 column lets rows serve as search suggestions; each drawable name may
        // have one row only.
        db.execSQL("CREATE TABLE " + TABLE_ICONS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SearchManager.SUGGEST_COLUMN_TEXT_1 + " TEXT NOT NULL, "
                + COLUMN_DRAWABLE + " TEXT NOT NULL UNIQUE)");
        // Reads the xml itself, not IconLoad's lists, so no earlier load is needed; names without
        // a drawable are stored too.
        for (ArrayList<String> names : IconLoad.readCategories(mContext).values()) {
            for (String name : names) {
                ContentValues values = new ContentValues();
                values.put(SearchManager.SUGGEST_COLUMN_TEXT_1, toIconName(name));
                values.put(COLUMN_DRAWABLE, name);
                // An icon listed in two categories keeps its first row.
                db.insertWithOnConflict(TABLE_ICONS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table holds only data from the xml, so dropping it loses nothing.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ICONS);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper throws on a downgrade by default; here a downgrade rebuilds just like
        // an upgrade.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * The row of the icon drawn by the drawable resId, the cursor on its first row; with no row
     * the cursor is empty and reading it throws.
     */
    public Cursor searchByInputText(Integer resId) {
        // The entry name, e.g. "google_maps" for R.drawable.google_maps, is the key; an unknown id
        // throws Resources.NotFoundException.
        String name = mContext.getResources().getResourceEntryName(resId);
        Cursor cursor = getReadableDatabase().query(TABLE_ICONS,
                new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, COLUMN_DRAWABLE},
                COLUMN_DRAWABLE + " = ?", new String[]{name}, null, null, null);
        // The caller owns the cursor and must close it.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * "google_maps" gives "Google Maps".
     */
    private static String toIconName(String drawable) {
        StringBuilder name = new StringBuilder();
        for (String word : drawable.split("_")) {
            // Empty parts from leading, trailing or doubled underscores are dropped, so "a__b_"
            // gives "A B".
            if (word.isEmpty())
                continue;
            if (name.length() > 0)
                name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
