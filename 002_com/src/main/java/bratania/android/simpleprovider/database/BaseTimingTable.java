package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * A {@link BaseTable} whose rows keep the times (milliseconds) they were created and last modified;
 * {@link bratania.android.simpleprovider.SimpleProvider} fills them.
 */
public interface BaseTimingTable extends BaseTable {

    /**
     * Declared without notNull, so the schema does not forbid null times.
     */
    @Column(type = Column.Type.INTEGER)
    String _DATE_CREATED = "_date_created";

    @Column(type = Column.Type.INTEGER)
    String _DATE_MODIFIED = "_date_modified";
}
