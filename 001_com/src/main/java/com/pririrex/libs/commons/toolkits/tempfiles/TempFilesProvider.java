package com.pririrex.libs.commons.toolkits.tempfiles;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.pririrex.libs.commons.utils.Files;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import com.pririrex.libs.commons.services.CPOExecutor;

import java.io.File;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class TempFilesProvider extends SimpleProvider {

    @Override
    protected String getDatabaseFileName() {
        // The database file is named after the temp directory constant.
        return DIR_TEMP_FILES;
    }

    /**
     * 1 MiB is 1,048,576 bytes; 1 GiB is 1,073,741,824, which still fits in an int.
     */
    public static final int SIZE_1_MIB = (1024 * 1024);
    public static final int SIZE_1_GIB = SIZE_1_MIB * 1024;

    // So, we don't want our app consumes all free memory on the system.
    private static final long MIN_FREE_SPACE = 15 * SIZE_1_MIB;

    public static final String DIR_TEMP_FILES = "commons.dac3b8b7-2e33-4c08-ad74-9630608c2d70.temp-files";

    /**
     * Table of temporary files.
     */
    @Table(value = "temp_files")
    public interface TempFiles extends BaseTimingTable {

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_FILE_PATH = "file_path";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_EXPIRATION_DATE = "expiration_date";

    }// TempFiles

    /**
     * <p>
     * Creates new temp file, with specific prefix and suffix, with expiration date.
     * </p>
     * <p>
     * This method doesn't check if file size satisfies estimated_file_size.
     * </p>
     *
     * @param context                context. Preferable to be an instance of {@link android.app.Application}.
     * @param expirationDate         expiration date.
     * @param estimatedFileSizeBytes the approximate size of the file. We will consider if this amount satisfies
     *                               the minimum free space left on the storage, before thinking of creating temp
     *                               file.
     * @param prefix                 (can be {@code null})
     * @param suffix                 suffix, or extension (if you want), it will be put to the end of filename
     *                               (exclusive).
     * @return the file. {@code null} if there's not enough space left, or the current thread is interrupted.
     */
    public static File newTempFile(final Context context,
                                   final long expirationDate,
                                   int estimatedFileSizeBytes,
                                   CharSequence prefix,
                                   CharSequence suffix) {
        File parentDir = null;

        // External cache is tried first, then internal; each must leave more than the estimated
        // size plus 15 MiB free.
        for (File dir : new File[]{Files.getExternalCacheDir(context, DIR_TEMP_FILES),
                Files.getCacheDir(context, DIR_TEMP_FILES)})
            if (dir != null && Files.getFreeSpace(dir) > (estimatedFileSizeBytes + MIN_FREE_SPACE)) {
                parentDir = dir;
                break;
            }// if

        if (parentDir == null) return null;

        File file = null;

        // Loops until the random name is unused; the UUID plus time makes a clash unlikely, so
        // this rarely runs twice.
        while (file == null ||
                file.exists()) {
            if (Thread.currentThread().isInterrupted()) return null;

            // Example name: "<uuid>-<millis>", with "prefix__" before and "__suffix" after when
            // given.
            CharSequence fileName = String.format("%s-%s", UUID.randomUUID(), System.currentTimeMillis());
            if (prefix != null) fileName = prefix + "__" + fileName;
            if (suffix != null) fileName = fileName + "__" + suffix;

            file = new File(parentDir, fileName.toString());
        }// while

        Uri uri = SimpleContract.getContentUri(context, TempFilesProvider.class, TempFiles.class);

        // The record is inserted asynchronously, so the file is returned before its row exists and
        // is not created on disk by this method.
        ContentProviderOperation cpo = ContentProviderOperation.newInsert(uri)
                .withValue(TempFiles.COLUMN_FILE_PATH, file.getAbsolutePath())
                .withValue(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate).build();

        new CPOExecutor.Builder(context)
                .authority(uri.getAuthority())
                .addOperation(cpo)
                .schedule();

        return file;
    }// newTempFile()

    /**
     * An overload of {@link #newTempFile(android.content.Context, long, int, CharSequence, CharSequence)}, without
     * prefix and suffix.
     *
     * @param context                context. Preferable to be an instance of {@link android.app.Application}.
     * @param expirationDate         expiration date.
     * @param estimatedFileSizeBytes the approximate size of the file.
     * @return the file. {@code null} if there's not enough space left, or the current thread is interrupted.
     */
    public static File newTempFile(final Context context,
                                   long expirationDate,
                                   int estimatedFileSizeBytes) {
        return newTempFile(context, expirationDate, estimatedFileSizeBytes, null, null);
    }// newTempFile()

    /**
     * <p>
     * Deletes the temp file and its record in this provider.
     * </p>
     * <p>
     * The record is deleted asynchronously.
     * </p>
     *
     * @param context  context. Preferable to be an instance of {@link android.app.Application}.
     * @param tempFile the file.
     */
    public static void deleteTempFile(final Context context,
                                      final File tempFile) {
        // The file is deleted first; the record delete below runs even if this fails.
        tempFile.delete();

        Uri uri = SimpleContract.getContentUri(context, TempFilesProvider.class, TempFiles.class);

        ContentProviderOperation cpo = ContentProviderOperation.newDelete(uri)
                .withSelection(TempFiles.COLUMN_FILE_PATH + '=' +
                        DatabaseUtils.sqlEscapeString(tempFile.getAbsolutePath()), null)
                .build();

        new CPOExecutor.Builder(context)
                .authority(uri.getAuthority())
                .addOperation(cpo)
                .schedule();
    }// deleteTempFile()

}// TempFilesProvider
