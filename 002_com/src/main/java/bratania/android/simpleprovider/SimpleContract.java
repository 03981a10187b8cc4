package bratania.android.simpleprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.database.BaseTable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the URIs, content types and SQL of the {@link Table}s of a {@link SimpleProvider}.
 */
public final class SimpleContract {

    private SimpleContract() {}

    /**
     * Gets the content URI of {@code table}, with the authority of {@code providerClass} in the manifest.
     */
    @NonNull
    public static Uri getContentUri(@NonNull final Context context, @NonNull final Class<? extends ContentProvider> providerClass,
                                    @NonNull final Class<? extends BaseEmptyTable> table) {
        return getContentUri(SimpleProvider.getAuthorities(context, providerClass), table);
    }

    /**
     * Gets the content URI of {@code table}: {@code content://authority/table-name}.
     */
    @NonNull
    public static Uri getContentUri(@Nullable final String authority, @NonNull final Class<? extends BaseEmptyTable> table) {
        // The table class must carry @Table, otherwise the annotation passed on is null.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                                .appendPath(getAuthorityPathPart(table.getAnnotation(Table.class))).build();
    }

    /**
     * Gets the URI that an item ID is appended to, to make an item URI of {@code table}.
     */
    @NonNull
    public static Uri getContentItemBaseUri(@Nullable final String authority, @NonNull final Class<? extends BaseEmptyTable> table) {
        return getContentUri(authority, table);
    }

    /**
     * Gets the URI of the row {@code id} of {@code table}, with the authority of {@code providerClass}.
     */
    @NonNull
    public static Uri getContentItemUri(@NonNull final Context context, @NonNull final Class<? extends ContentProvider> providerClass,
                                        @NonNull final Class<? extends BaseEmptyTable> table, final long id) {
        return getContentItemUri(SimpleProvider.getAuthorities(context, providerClass), table, id);
    }

    /**
     * Gets the URI of the row {@code id} of {@code table}: {@code content://authority/table-name/id}.
     */
    @NonNull
    public static Uri getContentItemUri(@Nullable final String authority, @NonNull final Class<? extends BaseEmptyTable> table,
                                        final long id) {
        return ContentUris.withAppendedId(getContentItemBaseUri(authority, table), id);
    }

    /**
     * Gets the MIME type of the content URIs of {@code authority}.
     */
    @NonNull
    public static String getContentType(@Nullable final String authority) {
        // For example, authority "my.app" gives "vnd.android.cursor.dir/vnd.my.app".
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + authority;
    }

    /**
     * Gets the MIME type of the item URIs of {@code authority}.
     */
    @NonNull
    public static String getContentItemType(@Nullable final String authority) {
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + authority;
    }

    /**
     * Gets the path of the content URIs of {@code table}: its name.
     */
    @NonNull
    public static String getAuthorityPathPart(@NonNull final Table table) {
        return table.value();
    }

    /**
     * Reads a boolean query parameter: missing gives {@code defaultValue}, {@code "false"} and {@code "0"} give
     * {@code false} (any case), anything else {@code true}.
     */
    public static boolean getBooleanQueryParameter(@NonNull final Uri uri, @NonNull final String key, final boolean defaultValue) {
        final String value = uri.getQueryParameter(key);
        if (value == null) return defaultValue;
        // "FALSE" and "0" give false. "no" and "" give true.
        return !"false".equalsIgnoreCase(value) && !"0".equals(value);
    }

    /**
     * Builds the {@code CREATE TABLE} statement of {@code tableClass} from its {@link Column} fields and those it
     * inherits; a {@link BaseTable} gets {@code _id INTEGER PRIMARY KEY} first.
     *
     * @param tableClass     the table.
     * @param foreignKeyOut  if not {@code null}, its first item is set to {@code true} when the table has a foreign key;
     *                       {@link Column} declares none, so it is left as it is.
     * @return the statement, or {@code null} if {@code tableClass} is not a {@link Table}.
     */
    @Nullable
    public static String buildSqlCreator(@NonNull final Class<?> tableClass, @Nullable final boolean[] foreignKeyOut) {
        final Table table = tableClass.getAnnotation(Table.class);
        // Both the annotation and a BaseEmptyTable type are required.
        if (table == null || !BaseEmptyTable.class.isAssignableFrom(tableClass)) return null;

        // Insertion order is column order, and a name keeps its first definition.
        final Map<String, String> columns = new LinkedHashMap<String, String>();
        // _id goes in first, so it is the first column and no @Column named _id can replace it.
        if (BaseTable.class.isAssignableFrom(tableClass)) columns.put(BaseTable._ID, BaseTable._ID + " INTEGER PRIMARY KEY");
        addColumns(tableClass, columns);

        // IF NOT EXISTS makes rerunning the statement harmless. The result looks like "CREATE
        // TABLE IF NOT EXISTS notes (_id INTEGER PRIMARY KEY, title ...);".
        final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.value()).append(" (");
        boolean first = true;
        for (final String column : columns.values()) {
            if (!first) sql.append(", ");
            sql.append(column);
            first = false;
        }
        return sql.append(");").toString();
    }

    /**
     * Puts the column definitions of {@code type}, those of its super interfaces first, into {@code columns}, by name.
     */
    private static void addColumns(@NonNull final Class<?> type, @NonNull final Map<String, String> columns) {
        // Only interfaces are walked, not superclasses. Their columns come before this type's own.
        for (final Class<?> parent : type.getInterfaces()) addColumns(parent, columns);

        for (final Field field : type.getDeclaredFields()) {
            final Column column = field.getAnnotation(Column.class);
            // Only static String fields count, and the field's value is the column name.
            if (column == null || !Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) continue;

            final String name;
            try {
                // Without setAccessible, a non-public field throws here. Interface fields are
                // always public.
                name = (String) field.get(null);
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            final StringBuilder definition = new StringBuilder(name).append(' ').append(column.type().name());
            if (column.notNull()) definition.append(" NOT NULL");
            // The default is written as a long, so a default of 1 gives "DEFAULT 1".
            if (column.hasDefaultValue()) definition.append(" DEFAULT ").append(column.defaultValueAsLong());
            // An interface's definition beats a same-named one declared further down.
            if (!columns.containsKey(name)) columns.put(name, definition.toString());
        }
    }
}
