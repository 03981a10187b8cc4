/*
 * Deletes temp files whose recorded expiration time has passed, then re-arms itself for the next
 * one. onStartCommand accepts only ACTION_CLEAN_UP_TEMP_FILES and hands a TempFilesCleaner to
 * executeCommand. The cleaner queries TempFilesProvider in batches of expired records, deleting
 * each file and then its record, and queries again until a batch comes back empty. It then reads
 * the earliest remaining expiration and asks TempFilesReceiver for an alarm just after it, and
 * that alarm starts this service again.
 */
package com.pririrex.libs.commons.toolkits.tempfiles;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wake_lock_service.WakeLockService;

import java.io.File;

public class TempFilesCleanerService extends WakeLockService {

    private static final String CLASSNAME = TempFilesCleanerService.class.getName();

    public static final String ACTION_CLEAN_UP_TEMP_FILES = CLASSNAME + ".CLEAN_UP_TEMP_FILES";

    /**
     * Creates new intent to clean up temp files.
     *
     * @param context context.
     * @return new intent to clean up temp files.
     */
    public static final Intent newIntentToCleanUpTempFiles(final Context context) {
        // The intent has null data and names this class as its component, so it is delivered only
        // to this service.
        return new Intent(ACTION_CLEAN_UP_TEMP_FILES,
                          null,
                          context,
                          TempFilesCleanerService.class);
    }// newIntentToCleanUpTempFiles()

    /**
     * Starts cleaning up temp files.
     *
     * @param context context.
     */
    public static final void startToCleanUpTempFiles(final Context context) {
        context.startService(newIntentToCleanUpTempFiles(context));
    }// startToCleanUpTempFiles()

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent goes straight to the superclass, because there is no action to check.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        if (ACTION_CLEAN_UP_TEMP_FILES.equals(intent.getAction())) {
            // -2: the service is shutting down
            if (getServiceState() != -2)
                executeCommand(new TempFilesCleaner());

            // START_NOT_STICKY keeps the system from restarting the service if it is killed; the
            // next run instead comes from the alarm that doMainJob schedules.
            return START_NOT_STICKY;
        }// cleanupTempFiles

        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()

    @SuppressWarnings("WeakerAccess")
    private class TempFilesCleaner implements Runnable {

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Catching Throwable keeps any failure, including a provider error, inside run; it is
            // only printed.
            try {
                doMainJob();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }// run()

        /**
         * Finds expired temp files, deletes them and their records, then schedules the next run at the earliest
         * remaining expiration date.
         */
        private void doMainJob() {
            final Uri uri = SimpleContract.getContentUri(TempFilesCleanerService.this, TempFilesProvider.class,
                                                         TempFilesProvider.TempFiles.class);

            final String[] columns = new String[]{BaseColumns._ID, TempFilesProvider.TempFiles.COLUMN_FILE_PATH};

            String selection = Strings.join(TempFilesProvider.TempFiles.COLUMN_EXPIRATION_DATE, "<=",
                                            System.currentTimeMillis());

            // The creation-date column is joined with LIMIT 500, so each query returns at most 500
            // records.
            String sortOrder = Strings.join("_date_created", "LIMIT", 500);

            // This holds the first file whose delete failed. Its record stays, so it shows up
            // again in a later batch; meeting the same file a second time ends all batches instead
            // of looping forever.
            File lastFileCouldntBeDeleted = null;

            Cursor c = getContentResolver().query(uri, columns, selection, null, sortOrder);

            batches:
            do {
                if (c == null) break;

                try {
                    // An empty cursor means no expired records remain. The else branch leaves the
                    // batch loop, and the finally block still closes the cursor.
                    if (c.moveToFirst()) {
                        do {
                            if (Thread.currentThread().isInterrupted()) break;

                            String filePath = c.getString(c.getColumnIndex(
                                            TempFilesProvider.TempFiles.COLUMN_FILE_PATH));

                            if (!TextUtils.isEmpty(filePath)) {
                                File file = new File(filePath);

                                // A path that is not an existing file skips deletion and falls
                                // through, so a record whose file is already gone is still
                                // removed.
                                if (file.isFile() && !file.delete()) {
                                    if (lastFileCouldntBeDeleted == null)
                                        lastFileCouldntBeDeleted = file;
                                    else if (lastFileCouldntBeDeleted.equals(file))
                                        // Anyway we tried :)
                                        break batches;

                                    // Skipping the record delete keeps the entry, so the file is
                                    // tried again on a later run.
                                    continue;
                                }
                            }// if

                            // If the file doesn't exist or we had deleted
                            // it successfully, we will delete its record.
                            final long id = c.getLong(c.getColumnIndex(BaseColumns._ID));
                            final Uri itemUri = SimpleContract.getContentItemUri(uri.getAuthority(),
                                                                                 TempFilesProvider.TempFiles.class,
                                                                                 id);
                            getContentResolver().delete(itemUri, null, null);
                        } while (c.moveToNext());
                    } else
                        // There is nothing to delete.
                        break;
                } finally {
                    // The finally block also runs on break batches, so every cursor opened here is
                    // closed.
                    c.close();
                }

                // The query is rebuilt with a fresh timestamp, so files that expired while the
                // batch ran are included. For example, 1200 expired records are handled as 500,
                // 500 and 200, and the fourth query is empty.
                if (!Thread.currentThread().isInterrupted()) {
                    selection = Strings.join(TempFilesProvider.TempFiles.COLUMN_EXPIRATION_DATE, "<=",
                                             System.currentTimeMillis());
                    c = getContentResolver().query(uri, columns, selection, null, sortOrder);
                } else break;
            } while (true);

            // After an interrupt nothing is scheduled.
            if (!Thread.currentThread().isInterrupted()) {
                final String[] columns0 = new String[]{
                        "MIN(" + TempFilesProvider.TempFiles.COLUMN_EXPIRATION_DATE + ')'
                };

                c = getContentResolver().query(uri, columns0, null, null, null);

                if (c != null) try {
                    if (c.moveToFirst()) {
                        long expiration = c.getLong(0);

                        // Adding one second puts the alarm past the earliest expiration, so that
                        // record meets the <= now selection when the next run queries.
                        TempFilesReceiver.scheduleToCleanUpTempFiles(getContext(),
                                                                     CLASSNAME,
                                                                     expiration + DateUtils.SECOND_IN_MILLIS);
                    }
                } finally {
                    c.close();
                }
            }
        }// doMainJob()
    }// TempFilesCleaner.

}
