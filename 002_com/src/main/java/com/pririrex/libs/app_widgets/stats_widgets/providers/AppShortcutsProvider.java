/*
 * Serves two SQLite tables, app shortcuts and shortcut groups, through the SimpleProvider base,
 * which builds both tables from the annotations on the nested interfaces. Queries on the shortcuts
 * table are post-processed: each row is copied into an in-memory cursor that gains an
 * activity_display_name column, filled from the package manager. The database is at version 2.
 * Upgrading to 2 adds group_id to existing shortcut rows, puts every row in the default group 0
 * and creates the groups table.
 */
package com.pririrex.libs.app_widgets.stats_widgets.providers;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores application shortcuts.
 */
public class AppShortcutsProvider extends SimpleProvider {

    private static final String CLASSNAME = AppShortcutsProvider.class.getName();

    /**
     * Sorts by AppShortcuts.COLUMN_GROUP_ID, which is the same "group_id" string as this table's
     * own column.
     */
    @Table(defaultSortOrder = AppShortcuts.COLUMN_GROUP_ID,
           value = "app_shortcut_groups")
    public interface AppShortcutGroups extends BaseTimingTable {

        @Column(notNull = true, type = Column.Type.INTEGER)
        String COLUMN_APP_WIDGET_ID = "app_widget_id";

        @Column(notNull = true, type = Column.Type.INTEGER)
        String COLUMN_GROUP_ID = "group_id";
        int INVALID_GROUP_ID = -1;

        @Column(type = Column.Type.TEXT)
        String COLUMN_GROUP_TITLE = "group_title";
    }

    @Table(defaultSortOrder = "_date_created",
           value = "app_shortcuts")
    public interface AppShortcuts extends BaseTimingTable {

        @Column(notNull = true, type = Column.Type.INTEGER)
        String COLUMN_APP_WIDGET_ID = "app_widget_id";

        @Column(notNull = true, type = Column.Type.TEXT)
        String COLUMN_PACKAGE_NAME = "package_name";

        @Column(notNull = true, type = Column.Type.TEXT)
        String COLUMN_ACTIVITY_CLASS_NAME = "activity_class_name";

        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        /**
         * The version 2 upgrade reads this annotation by reflection, so its type and default here
         * are what the ALTER TABLE statement uses.
         */
        @Column(hasDefaultValue = true,
                defaultValueAsLong = 0L,
                notNull = true,
                type = Column.Type.INTEGER)
        String COLUMN_GROUP_ID = AppShortcutGroups.COLUMN_GROUP_ID;

        /**
         * Equals defaultValueAsLong above, so rows created by the column default and rows set by
         * the upgrade get the same group.
         */
        int DEFAULT_GROUP_ID = 0;

        /**
         * Virtual column that specifies display name of activity.
         */
        String VIRTUAL_COLUMN_ACTIVITY_DISPLAY_NAME = "activity_display_name";
    }

    @Override
    protected String getDatabaseFileName() {
        // Renaming this file would make the provider open a new, empty database.
        return "stats-widgets.app-shortcuts.3206cf05-97ef-4656-a479-6acbc05fd96a.sqlite";
    }

    @Override
    protected int getDatabaseVersion() {
        // Raising this number makes the base class call onDatabaseUpgrade with the new value as
        // newVersion.
        return 2;
    }

    @Override
    protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDatabaseUpgrade(db, oldVersion, newVersion);

        // The switch keys on newVersion alone, so case 2 runs whenever the target version is 2,
        // whatever oldVersion is.
        switch (newVersion) {
            case 2: {
                String tableName = AppShortcuts.class.getAnnotation(Table.class).value();

                Column cGroupId;
                try {
                    cGroupId = AppShortcuts.class.getDeclaredField("COLUMN_GROUP_ID")
                                                 .getAnnotation(Column.class);
                } catch (NoSuchFieldException e) {
                    // When the field cannot be found, this logs and returns before either table is
                    // touched.
                    Log.e(CLASSNAME, e.getMessage(), e);
                    return;
                }
                db.execSQL("ALTER TABLE " + tableName
                        + " ADD COLUMN " + AppShortcuts.COLUMN_GROUP_ID + " " + cGroupId.type()
                        + " NOT NULL DEFAULT " + cGroupId.defaultValueAsLong()
                        + ";"
                );
                // Puts every existing row explicitly in group 0, in addition to the column
                // default.
                db.execSQL("UPDATE " + tableName + " SET " + AppShortcuts.COLUMN_GROUP_ID + "=" + AppShortcuts.DEFAULT_GROUP_ID + ";");

                // tableName is reused to hold the CREATE statement for the groups table; an empty
                // result leaves nothing to execute.
                tableName = SimpleContract.buildSqlCreator(AppShortcutGroups.class, null);
                if (!TextUtils.isEmpty(tableName)) db.execSQL(tableName);

                break;
            }
        }
    }

    /**
     * Returns null for a null cursor, and the input unchanged when the package or class column is
     * absent. For example, a projection of only _id and app_widget_id comes back unwrapped.
     * Otherwise it returns a new cursor with one extra column and closes the source cursor.
     */
    protected Cursor addVirtualColumnsToAppShortcuts(Uri uri, Cursor cursor) {
        if (cursor == null) return null;
        final int colIdxPackageName = cursor.getColumnIndex(AppShortcuts.COLUMN_PACKAGE_NAME);
        if (colIdxPackageName < 0) return cursor;
        final int colIdxClassName = cursor.getColumnIndex(AppShortcuts.COLUMN_ACTIVITY_CLASS_NAME);
        if (colIdxClassName < 0) return cursor;
        // This index may be -1 when the column is not projected; no column then matches it, and
        // every value is copied as a string.
        final int colIdxAppWidgetId = cursor.getColumnIndex(AppShortcuts.COLUMN_APP_WIDGET_ID);

        List<String> projection = new ArrayList<>();
        for (String col : cursor.getColumnNames())
            projection.add(col);
        projection.add(AppShortcuts.VIRTUAL_COLUMN_ACTIVITY_DISPLAY_NAME);

        MatrixCursor c = new MatrixCursor(projection.toArray(new String[projection.size()]));
        // Observers registered on the query URI are still notified for the replacement cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        // An empty result yields an empty cursor that still has the extended column list.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return c;
        }

        do {
            String packageName = null, className = null;
            CharSequence appName = null;

            MatrixCursor.RowBuilder row = c.newRow();

            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // The widget id keeps its integer type; every other column, including _id, is
                // copied as a string.
                if (i == colIdxAppWidgetId) {
                    row.add(cursor.getInt(i));
                } else {
                    String value = cursor.getString(i);
                    row.add(value);

                    if (i == colIdxPackageName) {
                        packageName = value;
                    } else if (i == colIdxClassName) {
                        className = value;
                    }
                }
            }

            // The label is looked up only when both names are non-empty. If the activity no longer
            // exists, the error is logged and the virtual column stays null.
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
                ComponentName componentName = new ComponentName(packageName, className);
                try {
                    appName = getContext().getPackageManager().getActivityInfo(componentName, 0).loadLabel(getContext().getPackageManager());
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(CLASSNAME, e.getMessage(), e);
                }
            }
            row.add(appName);

        } while (cursor.moveToNext());

        cursor.close();
        return c;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
        // Only shortcuts queries are wrapped; group queries return the base cursor as is.
        if (getContract(uri).tableClass == AppShortcuts.class) {
            c = addVirtualColumnsToAppShortcuts(uri, c);
        }
        return c;
    }

}
