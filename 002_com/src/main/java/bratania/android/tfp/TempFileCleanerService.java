package bratania.android.tfp;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.WakeLockService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Cleans temporary files.
 */
public class TempFileCleanerService extends WakeLockService {

    /**
     * Builder for {@link Intent} to {@link TempFileCleanerService}.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        private IntentBuilder(Context context, String action) {
            // The action is appended to the data URI so intents differ under Intent.filterEquals;
            // extras alone would not make them distinct.
            this(context, action, DUMMY_URI.buildUpon().appendPath(action).build());
        }

        private IntentBuilder(Context context, String action, Uri data) {
            super(context, TempFileCleanerService.class, action, data);
        }

        /**
         * Main method of building {@link IntentBuilder}.
         *
         * @param context the {@link Context}.
         * @return new {@link IntentBuilder}.
         */
        public static IntentBuilder newCleaner(Context context) {
            return new IntentBuilder(context, ACTION_CLEAN_UP_TEMP_FILES);
        }

        /**
         * Main method of building {@link IntentBuilder} with suffix.
         *
         * @param context the {@link Context}.
         * @param suffix  the suffix to make this Intent unique ("unique" depends on
         *                {@link Intent#filterEquals(Intent)}).
         * @return new {@link IntentBuilder}.
         */
        public static IntentBuilder newCleaner(Context context, Object suffix) {
            // Each distinct suffix gives a distinct data URI, e.g. ".../CLEAN_UP_TEMP_FILES/7", so
            // its PendingIntent does not replace another cleaner's.
            return new IntentBuilder(context, ACTION_CLEAN_UP_TEMP_FILES,
                                     DUMMY_URI.buildUpon().appendPath(ACTION_CLEAN_UP_TEMP_FILES)
                                              .appendPath(suffix.toString()).build());
        }

        /**
         * Sets temp file provider class.
         *
         * @param tempFileProviderClass temp file provider class, or {@code null} for the default
         *                              implementation of {@link TempFileProvider}.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTempFileProviderClass(Class<? extends TempFileProvider> tempFileProviderClass) {
            // A null class is stored as-is, and the cleaner then uses the default
            // TempFileProvider.
            getIntent().putExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS, tempFileProviderClass);
            return (T) this;
        }

        /**
         * Sets to clean only temp files that have the specified tag. The tag is used only when
         * neither {@link #EXTRA_TEMP_FILE_IDS} nor {@link #EXTRA_TEMP_FILE_PATHS} is given.
         *
         * @param tag {@link CharSequence}: temp file tag.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTempFileTag(CharSequence tag) {
            // The tag only takes effect in the expiration-based scan.
            getIntent().putExtra(EXTRA_TEMP_FILE_TAG, tag);
            return (T) this;
        }

        /**
         * Sets temp file IDs to clean. If the list is not {@link ArrayList}, then we will clone it
         * into a new {@link ArrayList}.
         *
         * @param ids the temp file IDs.
         * @see #addTempFileIds(Collection)
         * @see #addTempFileIds(Long...)
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTempFileIds(Collection<Long> ids) {
            // A non-ArrayList collection is copied into a new ArrayList because the extra has to
            // be a serializable ArrayList. A null ids clears the extra.
            if (ids != null && !(ids instanceof ArrayList)) {
                ArrayList<Long> tmp = new ArrayList<>();
                tmp.addAll(ids);
                return setTempFileIds(tmp);
            }
            return setTempFileIds((ArrayList<Long>) ids);
        }

        /**
         * Sets temp file IDs to clean.
         *
         * @param ids the temp file IDs.
         * @see #addTempFileIds(Long...)
         * @see #addTempFileIds(Collection)
         */
        public <T extends IntentBuilder> T setTempFileIds(Long... ids) {
            ArrayList<Long> tmp;
            // A null array clears the IDs; an empty array sets an empty list, which still stops
            // the tag-based scan.
            if (ids == null)
                tmp = null;
            else {
                tmp = new ArrayList<>();
                Collections.addAll(tmp, ids);
            }
            return setTempFileIds(tmp);
        }

        /**
         * Adds temp file IDs to clean. IDs already set are kept.
         *
         * @param ids the temp file IDs.
         * @see #setTempFileIds(Long...)
         * @see #setTempFileIds(Collection)
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T addTempFileIds(Collection<Long> ids) {
            // Null or empty input leaves the intent unchanged, so any earlier set or missing extra
            // stays as it was.
            if (ids == null || ids.isEmpty())
                return (T) this;

            // The stored list is changed in place and then stored again, so the intent keeps the
            // earlier IDs followed by the new ones; duplicates are not removed.
            ArrayList<Long> tmp = (ArrayList<Long>) getIntent().getSerializableExtra(EXTRA_TEMP_FILE_IDS);
            if (tmp == null)
                return setTempFileIds(ids);

            tmp.addAll(ids);
            return setTempFileIds(tmp);
        }

        /**
         * Adds temp file IDs to clean. IDs already set are kept.
         *
         * @param ids the temp file IDs.
         * @see #setTempFileIds(Long...)
         * @see #setTempFileIds(Collection)
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T addTempFileIds(Long... ids) {
            // The array is copied into a list and merged through addTempFileIds(Collection).
            if (ids == null || ids.length == 0)
                return (T) this;
            ArrayList<Long> tmp = new ArrayList<>();
            Collections.addAll(tmp, ids);
            return addTempFileIds(tmp);
        }

        /**
         * Sets temp file paths to clean. If the list is not {@link ArrayList}, then we will clone
         * it into a new {@link ArrayList}.
         *
         * @param paths the temp file paths.
         * @see #addTempFilePaths(Collection)
         * @see #addTempFilePaths(CharSequence...)
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTempFilePaths(Collection<CharSequence> paths) {
            if (paths != null && !(paths instanceof ArrayList)) {
                ArrayList<CharSequence> tmp = new ArrayList<>();
                tmp.addAll(paths);
                return setTempFilePaths(tmp);
            }
            return setTempFilePaths((ArrayList<CharSequence>) paths);
        }

        /**
         * Sets temp file paths to clean.
         *
         * @param paths the temp file paths.
         * @see #addTempFilePaths(CharSequence...)
         * @see #addTempFilePaths(Collection)
         */
        public <T extends IntentBuilder> T setTempFilePaths(CharSequence... paths) {
            ArrayList<CharSequence> tmp;
            if (paths == null)
                tmp = null;
            else {
                tmp = new ArrayList<>();
                Collections.addAll(tmp, paths);
            }
            return setTempFilePaths(tmp);
        }

        /**
         * Adds temp file paths to clean. Paths already set are kept.
         *
         * @param paths the temp file paths.
         * @see #setTempFilePaths(CharSequence...)
         * @see #setTempFilePaths(Collection)
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T addTempFilePaths(Collection<CharSequence> paths) {
            // Null or empty input leaves the intent unchanged.
            if (paths == null || paths.isEmpty())
                return (T) this;

            // Reading uses the same API level split as setTempFilePaths, so the extra is read in
            // the same form it was written.
            ArrayList<CharSequence> tmp;
            //@formatter:off
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                tmp = getIntent().getCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS);
            else
                tmp = (ArrayList<CharSequence>) getIntent().getSerializableExtra(EXTRA_TEMP_FILE_PATHS);
            //@formatter:on

            if (tmp == null)
                return setTempFilePaths(paths);

            // New paths go after the existing ones; duplicates are kept.
            tmp.addAll(paths);
            return setTempFilePaths(tmp);
        }

        /**
         * Adds temp file paths to clean. Paths already set are kept.
         *
         * @param paths the temp file paths.
         * @see #setTempFilePaths(CharSequence...)
         * @see #setTempFilePaths(Collection)
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T addTempFilePaths(CharSequence... paths) {
            if (paths == null || paths.length == 0)
                return (T) this;
            // The array is copied into a list and merged through addTempFilePaths(Collection).
            ArrayList<CharSequence> tmp = new ArrayList<>();
            Collections.addAll(tmp, paths);
            return addTempFilePaths(tmp);
        }

        /**
         * Sets temp file IDs to clean.
         *
         * @param ids the temp file IDs.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTempFileIds(ArrayList<Long> ids) {
            getIntent().putExtra(EXTRA_TEMP_FILE_IDS, ids);
            return (T) this;
        }

        /**
         * Sets temp file paths to clean.
         *
         * @param paths the temp file paths.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTempFilePaths(ArrayList<CharSequence> paths) {
            //@formatter:off
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                getIntent().putCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS, paths);
            else
                getIntent().putExtra(EXTRA_TEMP_FILE_PATHS, paths);
            //@formatter:on
            return (T) this;
        }
    }

    //==========================================================================================================

    /** {@link Uri} that we use as dummy intent data. */
    private static final Uri DUMMY_URI;

    static {
        // DUMMY_URI only makes intents distinguishable; it is never resolved as content.
        DUMMY_URI = new Uri.Builder().authority("temp-file-provider.12a35856-47d4-4822-a439-7b20b82ecdf9")
                                     .appendPath(TempFileCleanerService.class.getName()).build();
    }

    private static final String CLASSNAME = TempFileCleanerService.class.getName();

    /**
     * Action to clean temporary files.
     */
    public static final String ACTION_CLEAN_UP_TEMP_FILES = CLASSNAME + ".CLEAN_UP_TEMP_FILES";

    /**
     * Extra name to specify which {@link TempFileProvider} implementation to use, or {@code null}
     * for the default implementation {@link TempFileProvider}. This should be a {@code Class}.
     */
    public static final String EXTRA_TEMP_FILE_PROVIDER_CLASS = CLASSNAME + ".TEMP_FILE_PROVIDER_CLASS";

    /**
     * Extra name to specify temp file IDs that we'll want to clean. If you specify this extra, then
     * we'll use that instead of {@code EXTRA_TEMP_FILE_TAG}.
     */
    public static final String EXTRA_TEMP_FILE_IDS = CLASSNAME + ".TEMP_FILE_IDS";

    /**
     * Extra name to specify temp file paths that we'll want to clean. If you specify this extra,
     * then we'll use that instead of {@code EXTRA_TEMP_FILE_TAG}.
     */
    public static final String EXTRA_TEMP_FILE_PATHS = CLASSNAME + ".TEMP_FILE_PATHS";

    /**
     * Extra name to specify temp file tag to clean. This extra has no effect when you specify
     * {@link #EXTRA_TEMP_FILE_IDS} or {@link #EXTRA_TEMP_FILE_PATHS}.
     */
    public static final String EXTRA_TEMP_FILE_TAG = CLASSNAME + ".TEMP_FILE_TAG";

    /**
     * Schedules to clean up temporary files at given time. The default implementation of {@link
     * TempFileProvider} will be used.
     *
     * @param context the {@link Context}.
     * @param at      schedule time.
     */
    public static void scheduleToCleanupTempFiles(Context context, long at) {
        scheduleToCleanupTempFiles(context, TempFileProvider.class, at);
    }

    /**
     * Schedules to clean up temporary files at given time.
     *
     * @param context               the {@link Context}.
     * @param tempFileProviderClass {@link TempFileProvider} implementation class.
     * @param at                    schedule time.
     */
    public static void scheduleToCleanupTempFiles(Context context, Class<? extends TempFileProvider> tempFileProviderClass,
                                                  long at) {
        // newCleaner without a suffix gives every schedule the same data URI, so schedules for
        // different provider classes share one PendingIntent.
        IntentBuilder intentBuilder = IntentBuilder.newCleaner(context)
                                                   .setTempFileProviderClass(tempFileProviderClass);
        // The PendingIntent uses FLAG_UPDATE_CURRENT, so a new schedule for the same data URI
        // replaces the extras of an earlier one. The last argument is 30 seconds.
        CommandReceiver.scheduleCommand(context, intentBuilder.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT),
                                        intentBuilder.getIntent().getData(), at, DateUtils.SECOND_IN_MILLIS * 30);
    }

    //==========================================================================================================

    @Override
    protected boolean shouldUseWakeLock() {
        // No wake lock is held while cleaning.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a service restart, and unknown actions go to the base class
        // unchanged.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        if (ACTION_CLEAN_UP_TEMP_FILES.equals(action)) {
            // Clean-up runs through executeCommand rather than on the calling thread.
            executeCommand(new TempFileCleaner(intent));
        } else
            return super.onStartCommand(intent, flags, startId);
        // Not sticky: a killed clean-up is not redelivered, as the next scheduled run covers the
        // rest.
        return START_NOT_STICKY;
    }

    /**
     * Temp file cleaner.
     */
    @SuppressWarnings("ConstantConditions")
    private class TempFileCleaner implements Runnable {

        private final Intent                          intent;
        private final Class<? extends TempFileProvider> tempFileProviderClass;
        private final CharSequence                    tempFileTag;

        @SuppressWarnings("unchecked")
        public TempFileCleaner(Intent intent) {
            this.intent = intent;
            // A missing provider class falls back to the default TempFileProvider.
            Class<?> cls = (Class<?>)
                               intent.getSerializableExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS);
            tempFileProviderClass = cls == null ? TempFileProvider.class
                                                : (Class<? extends TempFileProvider>) cls;

            tempFileTag = intent.getCharSequenceExtra(EXTRA_TEMP_FILE_TAG);
        }

        /**
         * Cleans temp files by IDs.
         */
        private void cleanupTempFileByIds(Collection<Long> ids) {
            Uri baseUri = SimpleContract.getContentUri(getContext(), tempFileProviderClass,
                                                       TempFileProvider.TempFiles.class);
            ArrayList<ContentProviderOperation> operations = null;
            String[] projection = {
                    "file_path"
            };
            for (Long id : ids) {
                // Returning here drops the operations collected so far; no rows are deleted for
                // this run.
                if (Thread.currentThread().isInterrupted())
                    return;
                if (id == null)
                    continue;

                Uri itemUri = ContentUris.withAppendedId(baseUri, id);
                // A null cursor or an ID with no row is skipped without error.
                Cursor cursor = getContentResolver().query(itemUri, projection, null, null, null);
                if (cursor == null)
                    continue;
                try {
                    if (cursor.moveToFirst()) {
                        String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                        // Keep the record if its file exists but cannot be deleted
                        if (TextUtils.isEmpty(filePath)
                                    || !new File(filePath).isFile()
                                    || new File(filePath).delete()) {
                            if (operations == null)
                                operations = CPOBuilder.newOperations();
                            // Deletes are collected and applied in one batch after the loop, so an
                            // interruption before the batch leaves every row in place.
                            operations.add((CPOBuilder.newDelete(itemUri)).build());
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            if (operations == null || operations.isEmpty())
                return;

            // A failing batch is only logged; the files already deleted on disk stay deleted while
            // their rows remain.
            try {
                getContentResolver().applyBatch(baseUri.getAuthority(), operations);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Cleans temp files by paths.
         */
        private void cleanupTempFileByPaths(Collection<CharSequence> paths) {
            Uri baseUri = SimpleContract.getContentUri(getContext(), tempFileProviderClass,
                                                       TempFileProvider.TempFiles.class);
            ArrayList<ContentProviderOperation> operations = null;
            for (CharSequence path : paths) {
                if (Thread.currentThread().isInterrupted())
                    return;
                // Null or empty paths are skipped; they would never match a stored file.
                if (TextUtils.isEmpty(path))
                    continue;
                // Keep the record if its file exists but cannot be deleted
                if (!new File(path.toString()).isFile()
                            || new File(path.toString()).delete()
                        ) {
                    if (operations == null)
                        operations = CPOBuilder.newOperations();
                    // The path is matched exactly against file_path; it is SQL-escaped because it
                    // is joined into the selection text.
                    operations.add((CPOBuilder.newDelete(baseUri, Strings.join(
                            "file_path", '=', DatabaseUtils.sqlEscapeString(
                            path.toString())))).build());
                }
            }

            if (operations == null || operations.isEmpty())
                return;

            try {
                getContentResolver().applyBatch(baseUri.getAuthority(), operations);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void cleanupTempFiles() {
            Uri baseUri = SimpleContract.getContentUri(getContext(), tempFileProviderClass,
                                                       TempFileProvider.TempFiles.class);
            String[] projection = {"_id", "file_path"};

            String selection = null;
            long now = System.currentTimeMillis();
            // An empty or null tag selects every expired row; otherwise the tag is SQL-escaped
            // before being joined into the selection.
            if (TextUtils.isEmpty(tempFileTag))
                selection = Strings.join("expiration_date", "<=", now);
            else
                selection = Strings.join("expiration_date", "<=", now, "AND",
                                         "tag", Character.valueOf('='),
                                         DatabaseUtils.sqlEscapeString(tempFileTag.toString()));

            // The LIMIT is appended to the sort order, so each query returns at most 300 rows,
            // oldest first by creation date.
            final String SORT_ORDER = Strings.join("_date_created", "LIMIT", 300);
            Cursor cursor = getContentResolver().query(baseUri, projection, selection, null, SORT_ORDER); // Start from
            // the oldest, limit to 300, so that
            // we'll have a loop to check

            // The first file that cannot be removed; meeting it again ends the clean-up.
            File lastUndeletedFile = null;
            boolean metUndeletedFileAgain = false;

            // Each pass re-queries up to 300 of the oldest expired rows, deletes what it can, and
            // repeats until a query returns no rows, the thread is interrupted, or an undeletable
            // file is met twice.
            while (true) {
                if (cursor != null) {
                    ArrayList<ContentProviderOperation> operations = null;
                    boolean hasRows = false;
                    try {
                        if (cursor.moveToFirst()) {
                            hasRows = true;

                            do {
                                if (Thread.currentThread().isInterrupted())
                                    break;
                                String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                                // A file that exists but cannot be deleted keeps its row, so the
                                // same query returns it again; the first such file is remembered
                                // and meeting it a second time ends the pass instead of looping
                                // forever.
                                if (!TextUtils.isEmpty(filePath)
                                            && new File(filePath).isFile()
                                            && !new File(filePath).delete()) {
                                    if (lastUndeletedFile == null)
                                        lastUndeletedFile = new File(filePath);
                                    else if (lastUndeletedFile.equals(new File(filePath))) {
                                        metUndeletedFileAgain = true;
                                        break;
                                    }
                                    // Rows whose file could not be deleted are skipped and get no
                                    // delete operation, so they stay in the provider.
                                    continue;
                                }

                                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                                if (operations == null)
                                    operations = CPOBuilder.newOperations();
                                operations.add(CPOBuilder.newDelete(ContentUris.withAppendedId(baseUri, id)).build());
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }

                    // An empty result means every expired row is gone; only then does the loop
                    // fall through to the break and stop.
                    if (hasRows) {
                        if (operations != null && !operations.isEmpty())
                            try {
                                getContentResolver().applyBatch(baseUri.getAuthority(), operations);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                        // Query the next batch, unless interrupted or the undeletable file came back.
                        if (!Thread.currentThread().isInterrupted() && !metUndeletedFileAgain) {
                            // The previous cursor was already closed in the finally block above,
                            // so reassigning it here leaks nothing.
                            cursor = getContentResolver().query(baseUri, projection, selection, null, SORT_ORDER);
                            continue;
                        }
                    }
                }

                break;
            }

            // Stop if interrupted.
            if (Thread.currentThread().isInterrupted())
                return;

            // Schedule the next clean-up at the nearest expiration date.
            selection = Strings.join("expiration_date", ">=", System.currentTimeMillis());
            // When a tag was given, only rows with that tag decide the next run, so a tagged
            // cleaner is never woken for other tags' files.
            if (!TextUtils.isEmpty(tempFileTag))
                selection = Strings.join(selection, "AND", "tag", Character.valueOf('='),
                                         DatabaseUtils.sqlEscapeString(tempFileTag.toString()));
            cursor = getContentResolver().query(baseUri, new String[]{"expiration_date"},
                                                selection, null, Strings.join("expiration_date",
                                                                              "LIMIT", Integer.valueOf(1)));
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    long nextExpirationDate = cursor.getLong(
                            cursor.getColumnIndex("expiration_date"));
                    // The schedule keeps this cleaner's provider class, but not its tag, so the
                    // next run cleans every expired row.
                    scheduleToCleanupTempFiles(getContext(), tempFileProviderClass, nextExpirationDate);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        @Override
        public void run() {
            try {
                // IDs or paths take priority over the tag; the tag-and-expiration scan runs only
                // when neither extra is present, even if the extra is an empty list.
                if (!intent.hasExtra(EXTRA_TEMP_FILE_IDS) && !intent.hasExtra(EXTRA_TEMP_FILE_PATHS)) {
                    cleanupTempFiles();
                } else {
                    // IDs and paths are both handled when both are given, IDs first.
                    @SuppressWarnings("unchecked") ArrayList<Long> ids =
                            (ArrayList<Long>)
                                    intent.getSerializableExtra(EXTRA_TEMP_FILE_IDS);
                    if (ids != null && !ids.isEmpty())
                        cleanupTempFileByIds(ids);

                    //@formatter:off
                    ArrayList<CharSequence> paths;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                        paths = intent.getCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS);
                    else
                        paths = (ArrayList<CharSequence>) intent.getSerializableExtra(EXTRA_TEMP_FILE_PATHS);
                    //@formatter:on
                    if (paths != null && !paths.isEmpty())
                        cleanupTempFileByPaths(paths);
                }

            } finally {
                // Post pending intents are sent even when a clean-up throws, but not when the
                // thread was interrupted.
                if (!Thread.currentThread().isInterrupted())
                    sendPostPendingIntents(intent);
            }
        }
    }
}
