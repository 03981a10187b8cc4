/*
 * A SimpleProvider for wallpapers, stored in the database file named by getDatabaseFileName and
 * described by the nested annotated interface.
 */
package com.pririrex.piptec.providers;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;

/**
 * The provider helps me manage the wallpapers application-wide.
 */
public class WallpapersProvider extends SimpleProvider {

    @Table("wallpapers")
    public interface Wallpapers extends BaseTimingTable {
        @Column(type = Column.Type.TEXT)
        String COLUMN_NAME = "name";
        @Column(type = Column.Type.TEXT)
        String COLUMN_AUTHOR = "author";
        @Column(type = Column.Type.TEXT)
        String COLUMN_URL = "url";
        @Column(type = Column.Type.TEXT)
        String COLUMN_THUMBNAIL_URL = "thumbnail_url";
    }

    @Override
    protected String getDatabaseFileName() {
        return "wallpapers.db";
    }

}
