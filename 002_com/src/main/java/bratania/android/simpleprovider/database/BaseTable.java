package bratania.android.simpleprovider.database;

import android.provider.BaseColumns;

/**
 * A table with {@link #_ID} as {@code INTEGER PRIMARY KEY}.
 */
public interface BaseTable extends BaseEmptyTable, BaseColumns {
}
