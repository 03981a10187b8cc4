package bratania.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import bratania.android.res.Ids;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.utils.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.FROYO;
import static android.os.Build.VERSION_CODES.GINGERBREAD;

/**
 * An implementation of {@link android.content.ContentProvider} in order to provide some features to make your
 * work easier. This is just the provider, use {@link SimpleContract} to build up some contract classes.
 * <p />
 * <p />
 * Notes: The name of this class does NOT represent whole content of this class. In other words, the ability of this
 * class is larger than {@link ContentProvider}'s.
 */
public abstract class SimpleProvider extends ContentProvider {

    private static final String CLASSNAME = SimpleProvider.class.getName();

    private static final String TAG = "SP::EAFFE9CF::31.13.1";

    /**
     * The {@code <meta-data>} key to define this provider's database file name.
     */
    public static final String  METADATA_DATABASE_FILENAME = "databaseFileName";

    /**
     * {@code use_raw_sql=boolean} Requests this provider to perform SQL as {@link SQLiteDatabase} does.
     * <p />
     * For {@link #insert(Uri, ContentValues)}: {@code uri} must have {@link #PARAM_RAW_SQL} tells this provider which
     * SQL it needs to run.
     * <p />
     * For {@link #update(Uri, ContentValues, String, String[])} and {@link #delete(Uri, String, String[])}: {@code
     * selection} will be treated as SQL.
     * <p />
     * For {@link #query(Uri, String[], String, String[], String)}: {@code selection} will be treated as SQL. In this
     * case, {@code sortOrder} will be ignored.
     */
    public static final String  PARAM_USE_RAW_SQL          = "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql";
    /**
     * Message for the SecurityException thrown by every raw SQL path in an exported provider.
     */
    public static final String  ERR_MSG_USING_PARAM_RAW_SQL_IN_AN_EXPORTED_PROVIDER = "Using parameter '" + PARAM_USE_RAW_SQL + "' within an exported provider is NOT allowed";

    /**
     * {@code raw_sql=string} This value is treated as a piece of SQL. This is not a boolean parameter.
     * <p />
     * {@code android:exported=false} If the provider is exported, using {@link #PARAM_USE_RAW_SQL} will result in a
     * {@link SecurityException}.
     *
     * @see #PARAM_USE_RAW_SQL
     */
    public static final String  PARAM_RAW_SQL              = "8f0c7dd3-8671-464d-982e-fa8d93658938.raw_sql";
    /**
     * {@code group_by=} Will be used for group-by feature in SQL, the value will be treated as the SQL piece. This is
     * not a boolean parameter.
     */
    public static final String  PARAM_GROUP_BY             = "8f0c7dd3-8671-464d-982e-fa8d93658938.group_by";
    /**
     * {@code having=} This value will be treated as "having" filter of the SQL. This is not a boolean parameter.
     */
    public static final String  PARAM_HAVING               = "8f0c7dd3-8671-464d-982e-fa8d93658938.having";
    /**
     * {@code limit=} This value will be treated as "limit" filter of the SQL. This is not a boolean parameter.
     */
    public static final String  PARAM_LIMIT                = "8f0c7dd3-8671-464d-982e-fa8d93658938.limit";
    /**
     * {@code allow_operation_application_exception=boolean} Allows the exception {@link OperationApplicationException}
     * when running an operation in {@link #applyBatch(ArrayList)}. This does not apply for successful queries. Default is
     * {@code false}.
     *
     * @see #applyBatch(ArrayList)
     */
    public static final String  PARAM_ALLOW_OPERATION_APPLICATION_EXCEPTION = "8f0c7dd3-8671-464d-982e-fa8d93658938.allow_operation_application_exception";
    /**
     * {@code on_conflict=int} Performs special logic in case of conflict, according to {@link
     * SQLiteDatabase#CONFLICT_ABORT CONFLICT_*} constants in {@link SQLiteDatabase}. This is not a boolean parameter.
     * <p />
     * It's possible that since resolving conflict, there are many of {@code uri}s having the same {@code _id}, which is
     * a mistake. So, if you're accepting this flag and pass in an {@code _id} by {@code uri}, you need to perform your
     * logic at first, because {@code _id} can't be specified in neither {@code selection} nor {@code selectionArgs}.
     * <p />
     * <p style="color: #f00;">Note: this only works for API 8 or higher. Older version will just ignore it. Carefully
     * with this.</p>
     *
     * @see #PARAM_REPLACE
     */
    public static final String  PARAM_ON_CONFLICT          = "8f0c7dd3-8671-464d-982e-fa8d93658938.on_conflict";
    /**
     * {@code replace=boolean} Replaces records that {@code id} are the same, makes it possible to updates multiple
     * records at once. {@link #PARAM_ON_CONFLICT} has higher priority than {@link #PARAM_REPLACE}.
     * <p />
     * It's possible that since resolving conflict, there are many of {@code uri}s having the same {@code _id}, which is
     * a mistake. So, if you're accepting this flag and pass in an {@code _id} by {@code uri}, you need to perform your
     * logic at first, because {@code _id} can't be specified in neither {@code selection} nor {@code selectionArgs}.
     *
     * @see #PARAM_ON_CONFLICT
     */
    public static final String  PARAM_REPLACE              = "8f0c7dd3-8671-464d-982e-fa8d93658938.replace";

    /**
     * The return value of {@link #getUriId(Uri)} if {@code uri} is invalid.
     *
     * @see #getUriId(Uri)
     */
    protected static final int INVALID_URI = UriMatcher.NO_MATCH;

    /**
     * Gets a list of {@link Contract contract}s of your definition.
     */
    private final SparseArray<Contract> mapContracts      = new SparseArray<Contract>();

    /**
     * Unregistered uris match to NO_MATCH, the same value as INVALID_URI.
     */
    private final UriMatcher            uriMatcher        = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Native database helper so that subclasses can do operations with database, outside {@code
     * bratania.android.simpleprovider} intentionally.
     */
    private       SQLiteOpenHelper      dbHelper;

    private final AtomicBoolean exported = new AtomicBoolean(false);

    /**
     * One cache for the whole process, shared by all providers and keyed by component name.
     */
    private static final AtomicReference<Map<ComponentName, String>> MAP_COMPONENT_NAMES_AUTHORITIES = new AtomicReference<Map<ComponentName, String>>();

    /**
     * Gets a value of {@code android:authorities} in {@code AndroidManifest.xml}.
     *
     * @param context        context to query.
     * @param componentName  specify provider's component name.
     * @return a value of {@code android:authorities} in {@code AndroidManifest.xml}, {@code null} if not found.
     */
    @Nullable
    public static String getAuthorities(@NonNull final Context context, @NonNull final ComponentName componentName) {
        final Map<ComponentName, String> mapComponentNamesAuthorities = getMapComponentNamesAuthorities();
        // containsKey is used rather than a null check, so a failed lookup is cached as null and
        // the package manager is not asked again for that component.
        if (mapComponentNamesAuthorities.containsKey(componentName)) { return mapComponentNamesAuthorities.get(componentName); }

        final ProviderInfo providerInfo = getProviderInfo(context, componentName, 0);
        final String authorities = providerInfo != null ? providerInfo.authority : null;
        mapComponentNamesAuthorities.put(componentName, authorities);

        return authorities;
    }

    /**
     * Gets a value of {@code android:authorities} in {@code AndroidManifest.xml}.
     *
     * @param context        context to query.
     * @param providerClass  provider class, it must be registered in {@code AndroidManifest.xml}.
     * @return a value of {@code android:authorities} in {@code AndroidManifest.xml}, {@code null} if not found.
     */
    @Nullable
    public static String getAuthorities(@NonNull final Context context, @NonNull final Class<? extends ContentProvider> providerClass) {
        final ComponentName componentName = new ComponentName(context, providerClass);
        return getAuthorities(context, componentName);
    }

    @NonNull
    protected static final Map<ComponentName, String> getMapComponentNamesAuthorities() {
        final Map<ComponentName, String> result = MAP_COMPONENT_NAMES_AUTHORITIES.get();
        if (result != null) { return result; }

        // Lazy creation without a lock. If another thread installs its map first, compareAndSet
        // fails, this map is dropped and the winner's is returned, so all callers share one
        // instance. The map is synchronized because getAuthorities writes to it from any thread.
        final Map<ComponentName, String> instance = Collections.synchronizedMap(new HashMap<ComponentName, String>());
        if (MAP_COMPONENT_NAMES_AUTHORITIES.compareAndSet(null, instance)) { return instance; }
        return MAP_COMPONENT_NAMES_AUTHORITIES.get();
    }

    @Nullable
    public static ProviderInfo getProviderInfo(@NonNull final Context context, @NonNull final ComponentName componentName, final int flags) {
        // PackageManager.getProviderInfo(ComponentName, int) exists from API 9. Older releases
        // scan the package's providers for a matching class name instead.
        if (SDK_INT >= GINGERBREAD) {
            try {
                return context.getPackageManager().getProviderInfo(componentName, flags);
            } catch (final NameNotFoundException e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }
        }

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(componentName.getPackageName(),
                                                                     PackageManager.GET_PROVIDERS | flags);
            if (packageInfo.providers == null)
                return null;
            // This local shadows the static CLASSNAME and holds the provider's class name, which
            // is compared with ProviderInfo.name.
            final String CLASSNAME = componentName.getClassName();
            for (final ProviderInfo providerInfo : packageInfo.providers)
                if (TextUtils.equals(CLASSNAME, providerInfo.name))
                    return providerInfo;
        } catch (final NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    public static ProviderInfo getProviderInfo(@NonNull final Context context, @NonNull final Class<? extends ContentProvider> providerClass,
                                               final int flags) {
        return getProviderInfo(context, new ComponentName(context, providerClass), flags);
    }

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull final ArrayList<ContentProviderOperation> operations) throws
                                                                                                            OperationApplicationException {
        Log.d(TAG, CLASSNAME + "#applyBatch()");

        // Every operation runs inside one transaction on the helper's database. Insert, update and
        // delete therefore see inTransaction() as true and skip their own notifications. The uris
        // are gathered here instead and notified once each after the commit.
        final SQLiteDatabase database = getDbHelper().getWritableDatabase();
        database.beginTransaction();
        final int numOperations = operations.size();
        final ContentProviderResult[] result = new ContentProviderResult[numOperations];
        final Set<Uri> notificationUris = new HashSet<Uri>(operations.size());
        Uri uri;
        OperationApplicationException err;
        try {
            for (int i = 0; i < numOperations; i++) {
                final ContentProviderOperation operation = operations.get(i);
                uri = operation.getUri();
                try {
                    // The partly filled result array is passed so an operation can use
                    // back-references to the results of earlier ones.
                    result[i] = operation.apply(this, result, i);
                    if (uri != null)
                        notificationUris.add(uri);
                } catch (final OperationApplicationException e) {
                    err = e;
                    Log.e(TAG, e.getMessage(), e);
                    // Without the allow flag on the failing operation's uri, the exception leaves
                    // the loop and endTransaction runs without setTransactionSuccessful. Every
                    // earlier operation is rolled back and no notification is sent. With the flag,
                    // the failure is only logged, result[i] stays null, the uri is still notified
                    // and the batch goes on.
                    if (uri != null && SimpleContract.getBooleanQueryParameter(uri, PARAM_ALLOW_OPERATION_APPLICATION_EXCEPTION,
                                                                               false)) notificationUris.add(uri);
                    else
                        throw err;
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Reached only when the transaction committed. The set sends one notification per distinct
        // uri, even if several operations share it.
        if (!notificationUris.isEmpty()) {
            final ContentResolver CONTENT_RESOLVER = getContext().getContentResolver();
            for (final Uri notifyUri : notificationUris)
                CONTENT_RESOLVER.notifyChange(notifyUri, null);
        }

        return result;
    }

    @Override
    public void attachInfo(@NonNull final Context context, @NonNull final ProviderInfo info) {
        super.attachInfo(context, info);
        // super.attachInfo already runs onCreate, so exported is still false while setupContracts
        // runs. Once set, every raw SQL path throws SecurityException when the manifest marks the
        // provider exported.
        exported.set(info.exported);
    }

    @Override
    public int bulkInsert(@NonNull final Uri uri, @NonNull final ContentValues[] values) {
        Log.d(TAG, CLASSNAME + "#bulkInsert() >> " + uri);

        final int uri_id = getUriId(uri);
        // Only content (list) uris accept bulk inserts. Unmatched uris, item uris and read-only
        // tables report 0 rows.
        if (uri_id == INVALID_URI || !Contract.isContentUriId(uri_id))
            return 0;

        final Contract contract = getContract(uri_id);
        if (contract.table.readOnly())
            return 0;
        final SQLiteDatabase database = getDbHelper().getWritableDatabase();
        final String tableName = contract.table.value();

        String numberTemp;
        Integer conflictAlgorithm = null;
        // insertWithOnConflict needs API 8; below that the parameter is ignored. A non-numeric
        // value makes Integer.parseInt throw NumberFormatException before anything is written.
        if (SDK_INT >= FROYO &&
                !TextUtils.isEmpty(numberTemp = uri.getQueryParameter(PARAM_ON_CONFLICT)))
            conflictAlgorithm = Integer.parseInt(numberTemp);

        // PARAM_ON_CONFLICT wins; PARAM_REPLACE is only consulted when it is absent.
        boolean isReplace = conflictAlgorithm != null ? false :
                SimpleContract.getBooleanQueryParameter(uri, PARAM_REPLACE, false);

        int result = 0;
        database.beginTransaction();
        try {
            final int valuesCount = values.length;
            for (int i = 0; i < valuesCount; i++) {
                final ContentValues cv = values[i];
                // Timing columns are filled only when the caller left them out. Each row takes its
                // own current time, and the caller's ContentValues are modified.
                if (BaseTimingTable.class.isAssignableFrom(contract.tableClass)) {
                    final long now = System.currentTimeMillis();
                    final String _DATE_CREATED = "_date_created";
                    final String _DATE_MODIFIED = "_date_modified";
                    if (!cv.containsKey(_DATE_CREATED))
                        cv.put(_DATE_CREATED, now);
                    if (!cv.containsKey(_DATE_MODIFIED))
                        cv.put(_DATE_MODIFIED, now);
                }
                final long _result = conflictAlgorithm != null ?
                        database.insertWithOnConflict(tableName, null, cv, conflictAlgorithm) :
                        isReplace ? database.replace(tableName, null, cv)
                                : database.insert(tableName, null, cv);
                // A row id below 0 means the row was not inserted. It is not counted, and the
                // remaining rows still go into the same transaction.
                if (_result >= 0) result++;
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Notifies the list uri once for the whole batch, and only when at least one row went in.
        if (result > 0) getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

    /**
     * <p>{@link SQLiteDatabase#execSQL(String)} will be called with {@code selection} as SQL if and only if {@code uri}
     * contains {@link #PARAM_USE_RAW_SQL}.
     * <p/>
     * <p>Null {@code selection} is an expression of deleting all records.
     * <p/>
     *
     * @param uri           the {@code uri}.
     * @param selection     SQL {@literal WHERE} filter, excluding the keyword {@literal WHERE}.
     * @param selectionArgs SQL {@literal WHERE} arguments, if any.
     * @return the number of affected records.
     * @see SQLiteDatabase#delete(String, String, String[])
     * @see #PARAM_USE_RAW_SQL
     */
    @Override
    public int delete(@NonNull final Uri uri, @Nullable final String selection, @Nullable final String[] selectionArgs) {
        Log.d(TAG, CLASSNAME + "#delete() >> " + uri + " -- MATCHER=" + getUriId(uri));

        final int uriId = getUriId(uri);
        // An unmatched uri returns INVALID_URI, which is -1, not 0.
        if (uriId == UriMatcher.NO_MATCH)
            return INVALID_URI;

        final Contract contract = getContract(uriId);
        if (contract.table.readOnly())
            return 0;

        final SQLiteDatabase database = getDbHelper().getWritableDatabase();

        int result = 0;
        // With raw SQL, selection is run as a whole statement and selectionArgs are ignored. Any
        // error is logged and swallowed, and the returned count stays 0.
        final boolean booleanTemp = SimpleContract.getBooleanQueryParameter(uri, PARAM_USE_RAW_SQL, false);
        if (booleanTemp) {
            if (exported.get()) {
                throw new SecurityException(ERR_MSG_USING_PARAM_RAW_SQL_IN_AN_EXPORTED_PROVIDER);
            }
            try {
                database.execSQL(selection);
            } catch (final Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
        } else {
            if (isContentUriId(uriId)) {
                result = database.delete(contract.table.value(), selection, selectionArgs);
            } else {
                String where = "_id=" + uri.getLastPathSegment();
                if (selection != null) where = where + " AND (" + selection + ")";
                result = database.delete(contract.table.value(), where, selectionArgs);
            }
        }

        // A null selection can remove every row, and a raw statement's effect is unknown, so both
        // notify even when result is 0. Inside a transaction nothing is notified here; applyBatch
        // does it after commit.
        if (!database.inTransaction() && (result > 0 || selection == null || booleanTemp))
            getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Gets {@link Contract} from {@code uriId}.
     *
     * @param uriId uri ID.
     * @return the {@code contract}, {@code null} if not found.
     */
    protected final Contract getContract(final int uriId) {
        return mapContracts.get(uriId);
    }

    /**
     * Gets {@link Contract} from {@code uri}.
     *
     * @param uri specified uri.
     * @return the {@code contract}, {@code null} if not found.
     * @see #getUriId(Uri)
     */
    protected final Contract getContract(@NonNull final Uri uri) {
        return getContract(getUriId(uri));
    }

    /**
     * Returns null when the provider, its meta-data or the key is missing. SQLiteOpenHelper then
     * uses an in-memory database.
     */
    protected String getDatabaseFileName() {
        final ProviderInfo providerInfo = getProviderInfo(getContext(), getClass(), PackageManager.GET_META_DATA);
        if (providerInfo == null) { return null; }
        final Bundle metaData = providerInfo.metaData;
        if (metaData == null) { return null; }
        final Object result = metaData.get(METADATA_DATABASE_FILENAME);
        if (result == null) { return null; }
        // An Integer is treated as a string resource id, and a failed lookup is logged and gives
        // null. Any other type is used through toString.
        if (result instanceof Integer) {
            try {
                return getContext().getString((Integer) result);
            } catch (final Throwable t) {
                Log.e(TAG, t.getMessage(), t);
                return null;
            }
        }
        return result.toString();
    }

    /**
     * Gets database version. <b>This should be overridden</b>.
     *
     * @return database version.
     */
    protected int getDatabaseVersion() { return 1; }

    /**
     * Gets instance of {@link SQLiteOpenHelper}, or create new one if not exists, with context is {@code
     * getContext()}.
     *
     * @return native database helper.
     */
    protected final SQLiteOpenHelper getDbHelper() {
        // The null check is outside the lock, so onPrepareDatabase can run more than once, as its
        // contract allows. The lock is the runtime class, shared by every instance of the same
        // subclass.
        if (dbHelper == null) {
            synchronized (getClass()) {
                onPrepareDatabase();
                // The helper only records name and version. The file is opened, and onCreate or
                // onUpgrade run, on the first getReadableDatabase or getWritableDatabase call.
                dbHelper = new SqliteDbHelper(getContext());
            }
        }

        return dbHelper;
    }

    /**
     * For {@link #setupContracts()}.
     *
     * @return list of classes containing {@link Table}s. Only those classes will be inspected. By default, only
     * {@link #getClass() this class} is returned.
     */
    @NonNull
    protected Class<?>[] getTableClassesContainers() { return new Class<?>[]{getClass()}; }

    /**
     * Gets MIME-type of {@code uri}.
     *
     * @param uri specified uri.
     * @return MIME-type.
     */
    @Override
    public String getType(@NonNull final Uri uri) {
        final int uriId = getUriId(uri);
        if (uriId == INVALID_URI)
            return null;
        if (isContentUriId(uriId))
            return SimpleContract.getContentType(uri.getAuthority());
        if (isContentItemUriId(uriId))
            return SimpleContract.getContentItemType(uri.getAuthority());
        return null;
    }

    /**
     * Pure implementation of {@link UriMatcher#match(Uri)}.
     *
     * @param uri specified uri.
     * @return {@code id} of the {@code uri} match.
     */
    protected int getUriId(@NonNull final Uri uri) {
        return uriMatcher.match(uri);
    }

    /**
     * Inserts {@code values} into the table of {@code uri}, similar to {@link SQLiteDatabase#insert(String, String,
     * android.content.ContentValues)}.
     *
     * @param uri    the {@code uri}, must be a content uri (not an item uri).
     * @param values values to insert.
     * @return the item uri of the inserted record, built with {@link ContentUris#withAppendedId(Uri, long)}. If
     * {@link #PARAM_USE_RAW_SQL} is used, the content item base uri is returned. If nothing was inserted, returns
     * {@code null}.
     */
    @Override
    public Uri insert(@NonNull final Uri uri, @NonNull final ContentValues values) {
        Log.d(TAG, CLASSNAME + "#insert() >> " + uri);

        final int uriId = getUriId(uri);
        // Inserts go only to content (list) uris; item uris return null.
        if (uriId == INVALID_URI || !isContentUriId(uriId))
            return null;

        final Contract contract = getContract(uriId);
        if (contract.table.readOnly())
            return null;
        final SQLiteDatabase database = getDbHelper().getWritableDatabase();
        long _id = -1;

        boolean booleanTemp = SimpleContract.getBooleanQueryParameter(uri, PARAM_USE_RAW_SQL, false);
        if (booleanTemp) {
            if (exported.get()) {
                throw new SecurityException(ERR_MSG_USING_PARAM_RAW_SQL_IN_AN_EXPORTED_PROVIDER);
            }
            // With raw SQL the ContentValues are ignored and the statement comes from
            // PARAM_RAW_SQL. Unlike delete and update, an execSQL error here propagates to the
            // caller.
            final String rawSql = uri.getQueryParameter(PARAM_RAW_SQL);
            if (TextUtils.isEmpty(rawSql)) {
                if (Sp.DEBUG)
                    Log.w(TAG, CLASSNAME + " -> requested to use raw SQL but missing parameter: " + PARAM_RAW_SQL + " -> ingoring this request...");
                return null;
            }
            database.execSQL(rawSql);
        } else {
            if (BaseTimingTable.class.isAssignableFrom(contract.tableClass)) {
                final long now = System.currentTimeMillis();
                // Fills missing timing columns in the caller's values, both with the same
                // timestamp.
                for (final String d : new String[]{"_date_created", "_date_modified"})
                    if (!values.containsKey(d)) values.put(d, now);
            }

            String numberTemp;
            Integer conflictAlgorithm = null;
            if (SDK_INT >= FROYO &&
                    !TextUtils.isEmpty(numberTemp = uri.getQueryParameter(PARAM_ON_CONFLICT)))
                conflictAlgorithm = Integer.parseInt(numberTemp);
            // PARAM_REPLACE is only read when PARAM_ON_CONFLICT is not given.
            boolean isReplace = false;
            if (conflictAlgorithm == null)
                isReplace = SimpleContract.getBooleanQueryParameter(uri, PARAM_REPLACE, false);

            _id = conflictAlgorithm != null ?
                    database.insertWithOnConflict(contract.table.value(), null, values, conflictAlgorithm) :
                    isReplace ? database.replace(contract.table.value(), null, values) :
                            database.insert(contract.table.value(), null, values);
        }

        // A raw statement gives no row id, so the item base uri without an id is returned and
        // notified. Otherwise a row id of 12 gives <item base uri>/12.
        if (_id >= 0 || booleanTemp) {
            final Uri contentItemBaseUri = SimpleContract.getContentItemBaseUri(uri.getAuthority(), contract.tableClass);
            if (_id >= 0) {
                final Uri result = ContentUris.withAppendedId(contentItemBaseUri, _id);
                // Skipped inside a transaction so applyBatch can notify after the commit.
                if (!database.inTransaction())
                    getContext().getContentResolver().notifyChange(result, null);
                return result;
            } else {
                if (!database.inTransaction())
                    getContext().getContentResolver().notifyChange(contentItemBaseUri, null);
                return contentItemBaseUri;
            }
        }
        return null;
    }

    /**
     * To check whether or not an {@code uri} is {@link #isContentItemUriId(int) navigation uri}.
     *
     * @param uri specified uri.
     * @return {@code true} if {@code uri} is {@link #isContentItemUriId(int) navigation uri}.
     */
    protected final boolean isContentItemUri(@NonNull final Uri uri) {
        return isContentItemUriId(getUriId(uri));
    }

    /**
     * To check whether or not an {@code uri} is {@link #isContentItemUriId(int) navigation uri id}.
     *
     * @param id navigation uri id.
     * @return {@code true} if {@code id} is {@link #isContentItemUriId(int) navigation uri id}.
     */
    protected final boolean isContentItemUriId(final int id) { return Contract.isContentItemUriId(id); }

    /**
     * To check whether or not an {@code uri} is {@link #isContentUriId(int) physical uri}.
     *
     * @param uri specified uri.
     * @return {@code true} if {@code uri} is {@link #isContentUriId(int) physical uri}.
     */
    protected final boolean isContentUri(@NonNull final Uri uri) {
        return isContentUriId(getUriId(uri));
    }

    /**
     * To check whether or not an {@code uri} is {@link #isContentUriId(int) physical uri id}.
     *
     * @param id physical uri id.
     * @return {@code true} if {@code id} is {@link #isContentUriId(int) physical uri id}.
     */
    protected final boolean isContentUriId(final int id) { return Contract.isContentUriId(id); }

    /**
     * Override this to do something after database is created in {@link SQLiteOpenHelper#onCreate(SQLiteDatabase)}.
     */
    protected void onAfterDatabaseCreated(SQLiteDatabase db) {}

    /**
     * Override this to do something before database is created in {@link SQLiteOpenHelper#onCreate(SQLiteDatabase)}.
     */
    protected void onBeforeDatabaseCreate(SQLiteDatabase db) {}

    @Override
    public boolean onCreate() {
        setupContracts();
        return true;
    }

    /**
     * Override this to do something when database is downgrading.
     * @param db native database.
     * @param oldVersion old version.
     * @param newVersion new version.
     */
    protected void onDatabaseDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Override this to do something after database is open.
     */
    protected void onDatabaseOpen(SQLiteDatabase db) {}

    /**
     * Override this to do something when upgrading database. Good idea is you should alter certain tables, specially
     * incremental change.
     *
     * @param db         native database.
     * @param oldVersion old version.
     * @param newVersion new version.
     */
    protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Override this to do something before calling
     * {@link #onBeforeDatabaseCreate(SQLiteDatabase)}. This is called from {@link #getDbHelper()} each time a new
     * database helper is created, so it may be called multiple times. You can prepare all objects needed in
     * {@link #onBeforeDatabaseCreate(SQLiteDatabase)} here.
     */
    protected void onPrepareDatabase() {}

    /**
     * <p>Performs query on a {@code uri}, similar to {@link SQLiteDatabase#query(String, String[], String, String[],
     * String, String, String, String)}.
     * <p/>
     * <p>If {@code selection} is null, <b>all records will be returned</b>! Any {@link #update(Uri, ContentValues,
     * String, String[]) updating} or {@link #delete(Uri, String, String[]) deletion} with {@code where} cause is
     * {@code null} will works.
     * <p/>
     * <p>Below parameters will be read and pass into the {@link SQLiteDatabase#query(String, String[], String, String[],
     * String, String, String, String)}:
     * <ul>
     * <li>{@link #PARAM_GROUP_BY}: {@code groupBy}.</li>
     * <li>{@link #PARAM_HAVING}: {@code having}.</li>
     * <li>{@link #PARAM_LIMIT}: {@code limit}.</li>
     * </ul>
     *
     * @param uri           the {@code uri}.
     * @param projection    projection, just as {@link SQLiteDatabase#query(String, String[], String, String[],
     *                      String, String, String, String) SQLiteDatabase.query()}'s.
     * @param selection     SQL {@literal WHERE} filter, <b>excluding</b> the keyword {@literal WHERE}. This is the
     *                      same as {@link SQLiteDatabase#query(String, String[], String, String[], String, String,
     *                      String, String) SQLiteDatabase.query()}'s.
     * @param selectionArgs SQL {@literal WHERE} arguments, if any. Same as {@link SQLiteDatabase#query(String,
     *                      String[], String, String[], String, String, String, String)}'s.
     * @param sortOrder     sort order, similar to {@link SQLiteDatabase#query(String, String[], String, String[],
     *                      String, String, String, String) SQLiteDatabase.query()}'s.
     * @return {@link Cursor}.
     */
    @Override
    public Cursor query(@NonNull final Uri uri, @Nullable final String[] projection, @Nullable final String selection,
                        @Nullable final String[] selectionArgs, @Nullable final String sortOrder) {
        Log.d(TAG, CLASSNAME + "#query() >> " + uri);

        final int uriId = getUriId(uri);
        // Unmatched uris return null rather than throwing.
        if (uriId == INVALID_URI)
            return null;

        final SQLiteDatabase database = getDbHelper().getReadableDatabase();

        Cursor result = null;
        // For a raw query, selection is the whole statement with selectionArgs bound. Projection,
        // sortOrder and the group-by, having and limit parameters are ignored, and no contract is
        // looked up.
        if (SimpleContract.getBooleanQueryParameter(uri, PARAM_USE_RAW_SQL, false)) {
            if (exported.get()) {
                throw new SecurityException(ERR_MSG_USING_PARAM_RAW_SQL_IN_AN_EXPORTED_PROVIDER);
            }
            result = database.rawQuery(selection, selectionArgs);
        } else {
            final Contract contract = getContract(uriId);
            final SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
            sqLiteQueryBuilder.setTables(contract.table.value());

            // SQLiteQueryBuilder ANDs this restriction with the caller's selection, so an item uri
            // returns at most its own row.
            if (!isContentUriId(uriId)) sqLiteQueryBuilder.appendWhere("_id=" + uri.getLastPathSegment());

            // The order is the caller's sortOrder, else the table's defaultSortOrder. An empty
            // result is passed as null so no ORDER BY is emitted.
            String order = sortOrder;
            if (TextUtils.isEmpty(order) && !TextUtils.isEmpty(contract.table.defaultSortOrder()))
                order = contract.table.defaultSortOrder();
            if (TextUtils.isEmpty(order)) order = null;

            // A missing group-by, having or limit parameter comes back as null and adds no clause.
            result = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs,
                                              uri.getQueryParameter(PARAM_GROUP_BY), uri.getQueryParameter(PARAM_HAVING),
                                              order, uri.getQueryParameter(PARAM_LIMIT));
        }
        if (result != null) {
            // Lets the cursor's observers hear the notifyChange calls the write methods make on
            // this uri.
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return result;
    }

    /**
     * Registers a {@link Contract} with given {@code authorities}.
     *
     * @param authorities component authorities.
     * @param contract    the contract.
     */
    protected final void registerContract(final String authorities, final Contract contract) {
        // Both ids map to the same contract, so getContract works for list and item uris alike.
        mapContracts.put(contract.uriIdContent, contract);
        mapContracts.put(contract.uriIdContentItem, contract);

        uriMatcher.addURI(authorities, contract.auth, contract.uriIdContent);
        uriMatcher.addURI(authorities, contract.auth + "/#", contract.uriIdContentItem);
    }

    /**
     * Registers a {@link Contract contract} with given {@code authorities}, created from {@code table}.
     *
     * @param authorities component authorities.
     * @param table       table to register.
     */
    protected final void registerContract(final String authorities, final Class<? extends BaseEmptyTable> table) {
        registerContract(authorities, new Contract(table));
    }

    /**
     * Registers a {@link Contract} with {@link #getAuthorities(Context, Class)} of this provider as authorities.
     *
     * @param contract the contract.
     */
    protected final void registerContract(final Contract contract) {
        registerContract(getAuthorities(getContext(), getClass()), contract);
    }

    /**
     * Registers a {@link Contract contract} with {@link #getAuthorities(Context, Class)} of this provider as
     * authorities, created from {@code table}.
     *
     * @param table table to register.
     */
    protected final void registerContract(final Class<? extends BaseEmptyTable> table) {
        registerContract(getAuthorities(getContext(), getClass()), table);
    }

    /**
     * Restarts the provider. Good idea is you should only use it if a table has something bad.
     */
    public final void restart() {
        // Does nothing if no helper exists yet. After the close, the next getDbHelper call builds
        // a new helper and calls onPrepareDatabase again.
        final SQLiteOpenHelper helper = dbHelper;
        if (helper == null)
            return;
        synchronized (helper) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Setup all {@link Table}s: you should override {@link #getTableClassesContainers()} if you declare your {@link
     * Table}s outside this class, but this method is the good place to call {@link
     * #registerContract(Class)}/{@link #registerContract(String, Contract)}.
     */
    protected void setupContracts() {
        @NonNull final Class<?>[] tableHolders = getTableClassesContainers();
        // Registers only classes declared directly in the holders that extend BaseEmptyTable and
        // carry @Table. Each gets its own pair of uri ids.
        for (final Class<?> tableHolder : tableHolders)
            for (final Class<?> tableClass : tableHolder.getDeclaredClasses())
                if (BaseEmptyTable.class.isAssignableFrom(tableClass) && tableClass.isAnnotationPresent(Table.class))
                    registerContract((Class<? extends BaseEmptyTable>) tableClass);
    }

    @Override
    public int update(@NonNull final Uri uri, @NonNull final ContentValues values, @Nullable final String selection,
                      @Nullable final String[] selectionArgs) {
        Log.d(TAG, CLASSNAME + "#update() >> " + uri);

        final int uriId = getUriId(uri);
        // An unmatched uri returns INVALID_URI, which is -1, not 0.
        if (uriId == INVALID_URI)
            return INVALID_URI;

        final Contract contract = getContract(uriId);
        if (contract.table.readOnly())
            return 0;
        final SQLiteDatabase database = getDbHelper().getWritableDatabase();

        int result = 0;
        final boolean booleanTemp = SimpleContract.getBooleanQueryParameter(uri, PARAM_USE_RAW_SQL, false);
        // As in delete, selection is run as a statement, selectionArgs are ignored, errors are
        // only logged and result stays 0.
        if (booleanTemp) {
            if (exported.get()) {
                throw new SecurityException(ERR_MSG_USING_PARAM_RAW_SQL_IN_AN_EXPORTED_PROVIDER);
            }
            try {
                database.execSQL(selection);
            } catch (final Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
        } else {
            // Only _date_modified is stamped on update, and _date_created keeps its stored value.
            // The caller's values object is modified.
            if (BaseTimingTable.class.isAssignableFrom(contract.tableClass) &&
                    !values.containsKey("_date_modified"))
                values.put("_date_modified", System.currentTimeMillis());

            String numberTemp;
            Integer conflictAlgorithm = null;
            // PARAM_REPLACE has no effect on update. Only PARAM_ON_CONFLICT changes it, and only
            // from API 8, where updateWithOnConflict exists. A non-numeric value throws
            // NumberFormatException.
            if (SDK_INT >= FROYO && !TextUtils.isEmpty(numberTemp = uri.getQueryParameter(PARAM_ON_CONFLICT)))
                conflictAlgorithm = Integer.parseInt(numberTemp);
            final String tableName = contract.table.value();
            if (isContentUriId(uriId))
                result = conflictAlgorithm != null ?
                        database.updateWithOnConflict(tableName, values, selection, selectionArgs, conflictAlgorithm) :
                        database.update(tableName, values, selection, selectionArgs);
            else {
                // For an item uri, the _id from the last segment is joined with the parenthesised
                // selection, keeping the update on that row.
                String where = "_id=" + uri.getLastPathSegment();
                if (selection != null) where = Strings.join(where, "AND", "(" + selection + ")");
                result = conflictAlgorithm != null ?
                        database.updateWithOnConflict(tableName, values, where, selectionArgs, conflictAlgorithm) :
                        database.update(tableName, values, where, selectionArgs);
            }
        }

        // Raw SQL notifies even with result 0, since its effect is unknown.
        if (!database.inTransaction() && (result > 0 || booleanTemp))
            getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    protected class SqliteDbHelper extends SQLiteOpenHelper {

        public SqliteDbHelper(Context context) {
            // File name and version are read once, when the helper is built.
            super(context, getDatabaseFileName(), null, getDatabaseVersion());
        }

        protected void buildDatabase(SQLiteDatabase db) {
            @NonNull String sql;
            List<String> sqls = new ArrayList<String>();

            boolean hasForeignKey = false;
            boolean[] hasForeignKey_temp = new boolean[]{false};
            for (@NonNull final Class<?> tableHolder : getTableClassesContainers())
                for (@SuppressWarnings("unchecked") @NonNull final Class<? extends BaseEmptyTable>
                             tableClass : (Class<? extends BaseEmptyTable>[]) tableHolder.getDeclaredClasses()) {
                    // The array is an out-parameter of buildSqlCreator, reset for each class. An
                    // empty SQL string means the class produced no table, and it is skipped.
                    hasForeignKey_temp[0] = false;
                    sql = SimpleContract.buildSqlCreator(tableClass, hasForeignKey_temp);
                    if (!TextUtils.isEmpty(sql)) {
                        sqls.add(sql);
                        if (hasForeignKey_temp[0])
                            hasForeignKey = true;
                    }
                }

            // Foreign-key enforcement is switched on only when some table reported a foreign key,
            // and before any CREATE statement runs.
            if (hasForeignKey)
                db.execSQL(Strings.join("PRAGMA", "foreign_keys = ON;"));

            for (String thisSql : sqls) db.execSQL(thisSql);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The subclass hooks run before and after table creation, within the same onCreate
            // call.
            onBeforeDatabaseCreate(db);
            buildDatabase(db);
            onAfterDatabaseCreated(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            super.onDowngrade(db, oldVersion, newVersion);
            SimpleProvider.this.onDatabaseDowngrade(db, oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            SimpleProvider.this.onDatabaseOpen(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Nothing is changed by default on upgrade; the subclass hook does all of it.
            SimpleProvider.this.onDatabaseUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Contract to a {@link Table}.
     * <p/>
     * <p style="color:#f00">Warning: {@link #auth} identifies THE UNIQUE ID of a {@code table}.</p>
     */
    public static class Contract {

        /**
         * The table which this contract built up from.
         */
        @NonNull
        public final Class<? extends BaseEmptyTable> tableClass;
        @NonNull
        public final Table                           table;

        /**
         * The "path" portion of {@link android.content.ContentProvider}'s URI. Will be used as
         * {@link UriMatcher#addURI(String, String, int)
         * UriMatcher.addURI(<i>authority</i>, <i>path</i>, <i>uri_id</i>)}'s <i>path</i>.
         * <p/>
         * <p style="color:#f00">Warning: {@link #auth} identifies THE UNIQUE ID of a {@code table}.</p>
         */
        @NonNull
        public final String                          auth;

        private final int uriIdContent;
        private final int uriIdContentItem;

        public Contract(@NonNull final Class<? extends BaseEmptyTable> tableClass) {
            this.tableClass = tableClass;
            this.table = tableClass.getAnnotation(Table.class);
            this.auth = SimpleContract.getAuthorityPathPart(table);

            // Content ids are even and item ids odd, and isContentUriId and isContentItemUriId
            // rely only on this parity. NO_MATCH (-1) gives -1 % 2 == -1, which counts as an item
            // id, so callers test INVALID_URI first.
            this.uriIdContent = Ids.newEvenUid();
            this.uriIdContentItem = Ids.newOddUid();
        }

        /**
         * Check whether or not {@code uriId} is a navigation (content item) uri id.
         *
         * @param uriId uri id to check.
         * @return {@code true} if {@code uriId} is a navigation (content item) uri id.
         */
        public static final boolean isContentItemUriId(final int uriId) { return uriId % 2 != 0; }

        /**
         * Check whether or not {@code uriId} is a physical (content) uri id.
         *
         * @param uriId uri id to check.
         * @return {@code true} if {@code uriId} is a physical (content) uri id.
         */
        public static final boolean isContentUriId(final int uriId) { return uriId % 2 == 0; }
    }
}
