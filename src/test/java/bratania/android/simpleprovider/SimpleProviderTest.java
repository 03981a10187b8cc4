/*
 * Drives SimpleProvider end to end through the ContentResolver: table and item URIs and their MIME
 * types, insert, query, update and delete, the limit and group-by query parameters, the timing
 * columns, bulk inserts, batches and a scheduled CPOExecutor. It also covers the typed
 * SimpleSettings accessors, unknown and read-only tables, and the CREATE TABLE text built from
 * contract annotations. The row counts asserted in each test assume that the settings table is
 * empty when the test starts.
 */
package bratania.android.simpleprovider;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.SimpleSettings;

import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.utils.CommonSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of SimpleProvider through CommonSettings, a settings provider of the program declared in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleProviderTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * The table URI is built from the provider class and the contract interface; the first test
     * pins its exact text.
     */
    private final Uri uri = SimpleContract.getContentUri(context, CommonSettings.class, SimpleSettings.class);

    /**
     * Builds one key/value row, used both as insert values and as update values.
     */
    private static ContentValues setting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(SimpleSettings.COLUMN_KEY, key);
        values.put(SimpleSettings.COLUMN_VALUE, value);
        return values;
    }

    /**
     * Projects only the key column and passes no sort order, so the list follows the table's
     * default order and callers can compare it in order.
     */
    private List<String> keys(Uri queryUri) {
        List<String> result = new ArrayList<>();
        try (Cursor c = resolver.query(queryUri, new String[]{SimpleSettings.COLUMN_KEY}, null, null, null)) {
            while (c.moveToNext()) result.add(c.getString(0));
        }
        return result;
    }

    @Test
    public void queryInsertUpdateDeleteThroughContentUris() {
        assertEquals("content://com.pririrex.piptecgreen.common_settings/simple_settings", uri.toString());
        assertEquals("vnd.android.cursor.dir/vnd.com.pririrex.piptecgreen.common_settings", resolver.getType(uri));

        // Inserted out of key order (b, a, c), so the a, b, c result below can only come from the
        // sort, not from insertion or id order.
        Uri item = resolver.insert(uri, setting("b", "2"));
        resolver.insert(uri, setting("a", "1"));
        resolver.insert(uri, setting("c", "1"));
        // The URI that insert returns equals the item URI built from its own parsed id.
        assertEquals(SimpleContract.getContentItemUri(context, CommonSettings.class, SimpleSettings.class,
                ContentUris.parseId(item)), item);
        assertEquals("vnd.android.cursor.item/vnd.com.pririrex.piptecgreen.common_settings", resolver.getType(item));

        // The table's default sort order (by key) applies when the query gives none.
        assertEquals(Arrays.asList("a", "b", "c"), keys(uri));
        // With the default sort and a limit of 1, only the smallest key, "a", is left.
        assertEquals(Arrays.asList("a"), keys(uri.buildUpon().appendQueryParameter(SimpleProvider.PARAM_LIMIT, "1").build()));
        // The values are b=2, a=1 and c=1, so grouping by value gives two groups, and sorting by
        // value puts group "1", with a count of 2, first.
        try (Cursor c = resolver.query(uri.buildUpon().appendQueryParameter(SimpleProvider.PARAM_GROUP_BY, "value").build(),
                new String[]{"value", "count(*)"}, null, null, "value")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(2, c.getInt(1));
        }

        // Timing columns: both filled on insert, the modification time on update.
        long created;
        // Right after an insert, the creation and modification times are positive and equal.
        try (Cursor c = resolver.query(item, new String[]{"_date_created", "_date_modified", "value"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            created = c.getLong(0);
            assertTrue(created > 0);
            assertEquals(created, c.getLong(1));
        }
        ContentValues changed = new ContentValues();
        changed.put(SimpleSettings.COLUMN_VALUE, "3");
        // An explicit modification time in the values is kept: the read below gets created + 5,
        // not the time of the update.
        changed.put("_date_modified", created + 5);
        assertEquals(1, resolver.update(item, changed, null, null));
        // The selection matches "a", but the item URI names "b", so no row qualifies.
        assertEquals(0, resolver.update(item, changed, "key=?", new String[]{"a"}));
        // The item's id holds for the whole selection: other rows that it names stay as they are.
        assertEquals(0, resolver.update(item, changed, "key=? OR key=?", new String[]{"a", "c"}));
        try (Cursor c = resolver.query(item, new String[]{"_date_modified", "value"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(created + 5, c.getLong(0));
            assertEquals("3", c.getString(1));
        }

        // The item is "b", which the selection excludes, so nothing is deleted.
        assertEquals(0, resolver.delete(item, "key=? OR key=?", new String[]{"a", "c"}));
        // Without a selection, the item URI deletes its one row.
        assertEquals(1, resolver.delete(item, null, null));
        // "a" and "c" still hold "1" ("b" held "3" after the update), so two rows go.
        assertEquals(2, resolver.delete(uri, "value=?", new String[]{"1"}));
        assertEquals(0, keys(uri).size());
    }

    @Test
    public void batchBulkInsertAndCpoExecutorWithPendingResult() throws Exception {
        // Each of the two value sets becomes one row, and the count returned is the number of rows
        // inserted.
        assertEquals(2, resolver.bulkInsert(uri, new ContentValues[]{setting("a", "1"), setting("b", "2")}));
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newDelete(uri).withSelection("key=?", new String[]{"a"}).build());
        operations.add(ContentProviderOperation.newInsert(uri).withValues(setting("c", "3")).build());
        // Operations run in list order: the delete's result carries a count, the insert's result
        // carries the new row's URI.
        ContentProviderResult[] results = resolver.applyBatch(uri.getAuthority(), operations);
        assertEquals(Integer.valueOf(1), results[0].count);
        assertNotNull(results[1].uri);
        assertEquals(Arrays.asList("b", "c"), keys(uri));

        // The executor below is scheduled rather than run, so WorkManager is set up first with a
        // default configuration.
        WorkManager.initialize(context, new Configuration.Builder().build());
        Intent done = new Intent("bratania.android.simpleprovider.test.DONE");
        // One job holds both a batch delete of "b" and a bulk insert of "d" on the same table, and
        // the broadcast is sent when it ends.
        new CPOExecutor.Builder(context)
                .authority(uri.getAuthority())
                .addOperation(ContentProviderOperation.newDelete(uri).withSelection("key=?", new String[]{"b"}).build())
                .uri(uri)
                .addBulkInsertValue(setting("d", "4"))
                .pendingIntent(PendingIntent.getBroadcast(context, 0, done, PendingIntent.FLAG_IMMUTABLE))
                .schedule();
        // Polls for at most 200 rounds of 10 ms, idling the main looper each time, until the done
        // broadcast appears.
        for (int i = 0; i < 200 && shadowOf(context).getBroadcastIntents().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(done.getAction(), shadowOf(context).getBroadcastIntents().get(0).getAction());
        // "b" is gone and "d" added, so "c" and "d" remain from the earlier "b", "c".
        assertEquals(Arrays.asList("c", "d"), keys(uri));
    }

    @Test
    public void settingsOfEachTypeWithDefaultsAndDeletion() {
        Class<CommonSettings> settings = CommonSettings.class;
        // No key is stored yet, so every typed getter returns its passed default.
        assertEquals("none", SimpleSettings.getValue(context, settings, "s", "none"));
        // Without a default, a missing key reads as null.
        assertNull(SimpleSettings.getValue(context, settings, "s"));
        assertEquals(7, SimpleSettings.getInt(context, settings, "i", 7));
        assertEquals(8L, SimpleSettings.getLong(context, settings, "l", 8L));
        assertEquals(0.5f, SimpleSettings.getFloat(context, settings, "f", 0.5f), 0f);
        assertTrue(SimpleSettings.getBoolean(context, settings, "b", true));

        SimpleSettings.setValue(context, settings, "s", "text");
        SimpleSettings.setValue(context, settings, "i", -3);
        SimpleSettings.setValue(context, settings, "l", 1L << 40);
        SimpleSettings.setValue(context, settings, "f", 0.25f);
        SimpleSettings.setValue(context, settings, "b", false);
        // A second write to "i" replaces its row instead of adding one.
        SimpleSettings.setValue(context, settings, "i", 4);
        assertEquals("text", SimpleSettings.getValue(context, settings, "s", "none"));
        assertEquals(4, SimpleSettings.getInt(context, settings, "i", 7));
        assertEquals(1L << 40, SimpleSettings.getLong(context, settings, "l", 8L));
        assertEquals(0.25f, SimpleSettings.getFloat(context, settings, "f", 0.5f), 0f);
        assertFalse(SimpleSettings.getBoolean(context, settings, "b", true));
        // Five keys (s, i, l, f, b), not six, since "i" was written twice.
        assertEquals(5, keys(uri).size());

        // The cast picks the String overload; a null value reads back as the default.
        SimpleSettings.setValue(context, settings, "s", (String) null);
        assertEquals("none", SimpleSettings.getValue(context, settings, "s", "none"));
        SimpleSettings.deleteKey(context, settings, "i");
        assertEquals(7, SimpleSettings.getInt(context, settings, "i", 7));
        // Only the delete of "i" lowers the count, from 5 to 4, so the null write to "s" kept its
        // row.
        assertEquals(4, keys(uri).size());

        // CommonSettings' own settings, and the default provider of the forms without a provider class.
        CommonSettings.setAppTheme(context, CommonSettings.APP_THEME_DARK);
        CommonSettings.setFavoriteIcons(context, Arrays.asList("x", "y"));
        assertEquals(CommonSettings.APP_THEME_DARK, CommonSettings.getAppTheme(context));
        assertEquals(Arrays.asList("x", "y"), CommonSettings.getFavoriteIcons(context));
        // The forms without a provider class write to SimpleSettingsProvider, as the next line
        // shows, and not to CommonSettings.
        SimpleSettings.setValue(context, "k", true);
        assertTrue(SimpleSettings.getBoolean(context, "k", false));
        assertTrue(SimpleSettings.getBoolean(context, SimpleSettingsProvider.class, "k", false));
        assertFalse(SimpleSettings.getBoolean(context, settings, "k", false));

        // A provider that can't be reached gives the default, except to the strict X forms.
        assertTrue(SimpleSettings.getBoolean(context, UnregisteredSettings.class, "k", true));
        // With a reachable provider, the X forms write and read like the ordinary forms.
        SimpleSettings.setXValue(context, settings, "x", true);
        assertTrue(SimpleSettings.getXBoolean(context, settings, "x", false));
        try {
            // The unregistered provider makes the X getter throw IllegalStateException instead of
            // returning the default.
            SimpleSettings.getXBoolean(context, UnregisteredSettings.class, "k", false);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void unknownUriAndReadOnlyTableChangeNothing() {
        Uri unknown = uri.buildUpon().path("no_such_table").build();
        // A path that matches no table gives null from query, getType and insert, 0 from
        // bulkInsert and -1 from update and delete.
        assertNull(resolver.query(unknown, null, null, null, null));
        assertNull(resolver.getType(unknown));
        assertNull(resolver.insert(unknown, setting("a", "1")));
        assertEquals(0, resolver.bulkInsert(unknown, new ContentValues[]{setting("a", "1")}));
        assertEquals(-1, resolver.update(unknown, setting("a", "1"), null, null));
        assertEquals(-1, resolver.delete(unknown, null, null));
        // An item URI takes no insert.
        assertNull(resolver.insert(ContentUris.withAppendedId(uri, 1), setting("a", "1")));

        // No table of the program is read-only: this provider declares one.
        ReadOnlyTableProvider provider = Robolectric.setupContentProvider(ReadOnlyTableProvider.class, "read.only");
        Uri readOnly = SimpleContract.getContentUri("read.only", ReadOnlyTableProvider.Items.class);
        // Writes to a read-only table give null or 0, not the -1 of an unknown table.
        assertNull(provider.insert(readOnly, setting("a", "1")));
        assertEquals(0, provider.bulkInsert(readOnly, new ContentValues[]{setting("a", "1")}));
        assertEquals(0, provider.update(readOnly, setting("a", "1"), null, null));
        assertEquals(0, provider.delete(readOnly, null, null));
        // A read-only table is still queryable and returns an empty cursor rather than null.
        try (Cursor c = provider.query(readOnly, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void buildSqlCreatorDeclaresEachColumnKind() {
        // The _id column comes first, then the two timing columns of BaseTimingTable, then each
        // declared column with its type, NOT NULL and DEFAULT as annotated.
        assertEquals("CREATE TABLE IF NOT EXISTS kinds (_id INTEGER PRIMARY KEY, _date_created INTEGER, "
                + "_date_modified INTEGER, i INTEGER NOT NULL DEFAULT 3, t TEXT, r REAL, b BLOB NOT NULL);",
                SimpleContract.buildSqlCreator(Kinds.class, new boolean[1]));
        // A class without a @Table annotation gives null.
        assertNull(SimpleContract.buildSqlCreator(SimpleProviderTest.class, null));
    }

    /**
     * Each field's value is the column name; its annotation supplies the SQL type and constraints.
     */
    @Table("kinds")
    interface Kinds extends BaseTimingTable {
        /**
         * notNull with a default of 3 turns into "INTEGER NOT NULL DEFAULT 3".
         */
        @Column(type = Column.Type.INTEGER, notNull = true, hasDefaultValue = true, defaultValueAsLong = 3)
        String I = "i";
        @Column(type = Column.Type.TEXT)
        String T = "t";
        @Column(type = Column.Type.REAL)
        String R = "r";
        /**
         * notNull without a default gives "BLOB NOT NULL" and no DEFAULT clause.
         */
        @Column(type = Column.Type.BLOB, notNull = true)
        String B = "b";
    }

    /** Settings provider that the manifest does not declare. */
    public static class UnregisteredSettings extends SimpleSettingsProvider {
    }

    /** Provider with a read-only table, set up by the test. */
    public static class ReadOnlyTableProvider extends SimpleProvider {
        /**
         * readOnly makes this table refuse inserts, updates and deletes.
         */
        @Table(value = "items", readOnly = true)
        public interface Items extends BaseTimingTable {
            @Column(type = Column.Type.TEXT)
            String KEY = "key";
            @Column(type = Column.Type.TEXT)
            String VALUE = "value";
        }

        /**
         * Registers the Items contract under the same authority that the test sets the provider up
         * with.
         */
        @Override
        protected void setupContracts() {
            registerContract("read.only", Items.class);
        }
    }
}
