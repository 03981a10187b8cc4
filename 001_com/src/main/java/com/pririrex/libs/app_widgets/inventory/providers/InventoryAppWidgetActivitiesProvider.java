/*
 * Defines the SQLite-backed provider table that holds, for each app widget, the activities it
 * launches. Each row has a package and class, an optional icon URI and the slot it fills. The
 * updater service reads these rows for one widget id and places each one in the slot given by its
 * item order. Rows come back sorted by item order by default.
 */
package com.pririrex.libs.app_widgets.inventory.providers;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;

/**
 * <b>Table of shortcuts.</b>
 *
 * @see InventoryAppWidgetActivities
 */
public class InventoryAppWidgetActivitiesProvider extends SimpleProvider {

    @Override
    protected String getDatabaseFileName() {
        // This file name selects the database, so changing it points the provider at a different
        // file and existing rows would no longer be read.
        return "inventory-app-widget.cafd8269-f250-435a-a668-f5ca9136a95b.inventory_app_widget_activities.sqlite";
    }

    /**
     * Columns:
     * <ul>
     * <li>{@link #COLUMN_ICON_URI}</li>
     * <li>{@link #COLUMN_ITEM_ORDER}</li>
     * <li>{@link #_CREATED_TIME}</li>
     * <li>{@link #_MODIFIED_TIME}</li>
     * <li>{@link #COLUMN_APP_WIDGET_ID}</li>
     * <li>{@link #COLUMN_PACKAGE}</li>
     * <li>{@link #COLUMN_CLASS}</li>
     * </ul>
     */
    @Table(value = "inventory_app_widget_activities", defaultSortOrder = InventoryAppWidgetActivities.COLUMN_ITEM_ORDER)
    public static interface InventoryAppWidgetActivities extends BaseTimingTable {

        /**
         * The id of the widget that owns the row; the updater selects rows with an equality on
         * this column.
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_APP_WIDGET_ID = "app_widget_id";

        /**
         * The package and class together form the ComponentName launched when the slot is tapped;
         * the updater sets no click action if either is empty.
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_PACKAGE = "package";

        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_CLASS = "class";

        /**
         * Nullable; when set it is opened through the content resolver and decoded as the slot's
         * bitmap, and when empty the slot shows no image.
         */
        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_ICON_URI = "icon_uri";

        /** Index of the app widget slot this item is shown in. */
        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0L)
        public static final String COLUMN_ITEM_ORDER = "item_order";

    }//InventoryAppWidgetActivities

}
