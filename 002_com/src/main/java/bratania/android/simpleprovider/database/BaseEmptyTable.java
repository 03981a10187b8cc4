package bratania.android.simpleprovider.database;

/**
 * Base of every {@link bratania.android.simpleprovider.annotation.Table table}: a table with no column of its own.
 */
public interface BaseEmptyTable {
}
