package bratania.android.tfp;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;
import com.pririrex.libs.commons.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;

import java.io.File;
import java.util.UUID;

/**
 * The simplest provider helps you to create temporary files.
 * <p>
 * By default, files are generated at
 * {@code getDir("temp-file-provider.12a35856-47d4-4822-a439-7b20b82ecdf9.temp-files")}. Files can be deleted
 * by IDs via {@link TempFileCleanerService}.</p>
 */
public class TempFileProvider extends SimpleProvider {

    /**
     * Directory to create temporary files. Full value is {@code temp-file-provider.12a35856-47d4-4822-a439-7b20b82ecdf9.temp-files}.
     */
    public static final String DIR_TEMP_FILES = Strings.joinWith('.',
            "temp-file-provider",
            "12a35856-47d4-4822-a439-7b20b82ecdf9",
            "temp-files");

    /**
     * {@code Temporary files for TFP}
     * <p>
     * Please use {@link TempFileProvider} to manage {@code "temp_files"} table.</p>
     */
    @Table("temp_files")
    public static interface TempFiles extends BaseTimingTable {

        /**
         * {@code Tag.}
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_TAG = "tag";

        /**
         * {@code File path.}
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_FILE_PATH = "file_path";

        /**
         * {@code Expiration date.}
         */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_EXPIRATION_DATE = "expiration_date";

    }//TempFiles

    /**
     * Deletes the file asynchronously. This method simply calls {@link File#delete()}, and deletes the entry
     * in Content Provider (if needed) using {@link TempFileProvider} class. It is a counterpart of {@link #newTempFile(Context, long, CharSequence, CharSequence, CharSequence) newTempFile(Context,
     * expirationDate, prefix, suffix, tag)}.
     * <p>
     * This simply calls {@link #deleteTempFile(Context, Class, File) deleteTempFile(Context, TempFileProvider.class, File)}.</p>
     *
     * @param context the context.
     * @param file    the file to be deleted.
     */
    public static void deleteTempFile(Context context, File file) {
        deleteTempFile(context, TempFileProvider.class, file);
    }//deleteTempFile()

    /**
     * Deletes the file asynchronously. This method simply calls {@link File#delete()}, and deletes the entry
     * in Content Provider (if needed) using {@link TempFileProvider} class. It is a counterpart of {@link #newTempFile(Context, long, CharSequence, CharSequence, CharSequence) newTempFile(Context,
     * expirationDate, prefix, suffix, tag)}.
     *
     * @param context    the context.
     * @param providerClass whose {@link TempFileProvider} will be used.
     * @param file       the file to be deleted.
     */
    public static void deleteTempFile(Context context, final Class<? extends TempFileProvider> providerClass, File file) {
        // The file is removed before the row, and its result is ignored, so the row is still
        // deleted when the file is already gone or cannot be removed.
        file.delete();
        final Uri uri = SimpleContract.getContentUri(context, providerClass, TempFiles.class);
        // Rows are matched by absolute path, so the caller must pass a File that resolves to the
        // same absolute path that newTempFile stored. The path is escaped as an SQL literal, so
        // quotes inside it cannot break the selection.
        final ContentProviderOperation o = CPOBuilder.newDelete(uri, TempFiles.COLUMN_FILE_PATH + "=" + DatabaseUtils.sqlEscapeString(file.getAbsolutePath())).build();
        // The delete runs later in the batch executor rather than on this thread, so the row may
        // still exist when this method returns.
        new CPOExecutor.Builder(context).authority(uri.getAuthority()).addOperation(o).tag(file.getAbsolutePath()).schedule();
    }//deleteTempFile()

    /**
     * Deletes files asynchronously, given an array of IDs. It calls {@link TempFileCleanerService.IntentBuilder}
     * with supplied IDs.
     * <p>
     * This simply calls {@link #deleteTempFiles(Context, Class, Long...) deleteTempFiles(Context, TempFileProvider.class, Long...)}.</p>
     *
     * @param context     the context.
     * @param tempFileIds IDs of files that must be deleted as soon as possible.
     */
    public static void deleteTempFiles(Context context, Long... tempFileIds) {
        deleteTempFiles(context, TempFileProvider.class, tempFileIds);
    }//deleteTempFiles()

    /**
     * Deletes files asynchronously, given an array of IDs. It calls {@link TempFileCleanerService.IntentBuilder}
     * with supplied IDs.
     *
     * @param context     the context.
     * @param clazz       the class whose {@link TempFileProvider} will be used.
     * @param tempFileIds IDs of files that must be deleted as soon as possible.
     */
    public static void deleteTempFiles(Context context, Class<? extends TempFileProvider> clazz, Long... tempFileIds) {
        // Unlike deleteTempFile, deletion by ID goes through the cleaner service, which is given
        // the provider class so it can resolve the same table.
        TempFileCleanerService.IntentBuilder
                .newCleaner(context)
                .setTempFileProviderClass(clazz)
                .setTempFileIds(tempFileIds)
                .start();
    }//deleteTempFiles()

    /**
     * Creates a new temporary file. This simply calls {@link #newTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence) newTempFile(Context, TempFileProvider.class,
     * expirationDate, null, null, null)}.
     *
     * @param context        this method needs to access to {@link ContentProvider}, so context is needed.
     * @param expirationDate expiration date.
     * @return file, or {@code null} if the current thread is interrupted.
     */
    public static File newTempFile(Context context, long expirationDate) {
        return newTempFile(context, expirationDate, null);
    }//newTempFile()

    /**
     * Creates a new temporary file. This simply calls {@link #newTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence) newTempFile(Context, TempFileProvider.class,
     * expirationDate, null, null, tag)}.
     *
     * @param context        this method needs to access to {@link ContentProvider}, so context is needed.
     * @param expirationDate expiration date.
     * @param tag            tag. {@code null} is accepted.
     * @return file, or {@code null} if the current thread is interrupted.
     */
    public static File newTempFile(Context context, long expirationDate, CharSequence tag) {
        return newTempFile(context, expirationDate, null, null, tag);
    }//newTempFile()

    /**
     * Creates a new temporary file. This simply calls {@link #newTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence) newTempFile(Context, TempFileProvider.class,
     * expirationDate, prefix, suffix, tag)}.
     *
     * @param context        this method needs to access to {@link ContentProvider}, so context is needed.
     * @param expirationDate expiration date.
     * @param prefix         prefix. {@code null} is accepted.
     * @param suffix         suffix. {@code null} is accepted.
     * @param tag            tag. {@code null} is accepted.
     * @return file, or {@code null} if the current thread is interrupted.
     */
    public static File newTempFile(Context context,
                                   long expirationDate,
                                   CharSequence prefix,
                                   CharSequence suffix,
                                   CharSequence tag) {
        return newTempFile(context, TempFileProvider.class, expirationDate, prefix, suffix, tag);
    }//newTempFile()

    /**
     * Creates a new temporary file. This simply calls {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence) newTempFile(Context, TempFileProvider.class,
     * parent, expirationDate, null, null, null)}.
     *
     * @param context        this method needs to access to {@link ContentProvider}, so context is needed.
     * @param parent         directory where files will be created in.
     * @param expirationDate expiration date.
     * @return file, or {@code null} if the current thread is interrupted.
     */
    public static File newTempFile(Context context, File parent, long expirationDate) {
        return newTempFile(context, parent, expirationDate, null);
    }//newTempFile()

    /**
     * Creates a new temporary file. This simply calls {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence) newTempFile(Context, TempFileProvider.class,
     * parent, expirationDate, null, null, tag)}.
     *
     * @param context        this method needs to access to {@link ContentProvider}, so context is needed.
     * @param parent         directory where files will be created in.
     * @param expirationDate expiration date.
     * @param tag            tag. {@code null} is accepted.
     * @return file, or {@code null} if the current thread is interrupted.
     */
    public static File newTempFile(Context context, File parent, long expirationDate, CharSequence tag) {
        return newTempFile(context, parent, expirationDate, null, null, tag);
    }//newTempFile()

    /**
     * Creates a new temporary file. This simply calls {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence) newTempFile(Context, TempFileProvider.class,
     * parent, expirationDate, prefix, suffix, tag)}.
     *
     * @param context        this method needs to access to {@link ContentProvider}, so context is needed.
     * @param parent         directory where files will be created in.
     * @param expirationDate expiration date.
     * @param prefix         prefix. {@code null} is accepted.
     * @param suffix         suffix. {@code null} is accepted.
     * @param tag            tag. {@code null} is accepted.
     * @return file, or {@code null} if the current thread is interrupted.
     */
    public static File newTempFile(Context context,
                                   File parent,
                                   long expirationDate,
                                   CharSequence prefix,
                                   CharSequence suffix,
                                   CharSequence tag) {
        return newTempFile(context, TempFileProvider.class, parent, expirationDate, prefix, suffix, tag);
    }//newTempFile()

    /**
     * Creates a new temporary file. This simply calls {@link #newTempFile(Context, Class, long, CharSequence) newTempFile(Context, providerClass,
     * expirationDate, null)}.
     *
     * @param context        this method needs to access to {@link ContentProvider}, so context is needed.
     * @param providerClass  whose {@link TempFileProvider} will be used to process.
     * @param expirationDate expiration date.
     * @return file, or {@code null} if the current thread is interrupted.
     */
    public static File newTempFile(Context context,
                                   Class<? extends TempFileProvider> providerClass,
                                   long expirationDate) {
        return newTempFile(context, providerClass, expirationDate, null);
    }//newTempFile()

    /**
     * Creates a new temporary file. This simply calls {@link #newTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence) newTempFile(Context, providerClass,
     * expirationDate, null, null, tag)}.
     *
     * @param context        this method needs to access to {@link ContentProvider}, so context is needed.
     * @param providerClass  whose {@link TempFileProvider} will be used to process.
     * @param expirationDate expiration date.
     * @param tag            tag. {@code null} is accepted.
     * @return file, or {@code null} if the current thread is interrupted.
     */
    public static File newTempFile(Context context,
                                   Class<? extends TempFileProvider> providerClass,
                                   long expirationDate,
                                   CharSequence tag) {
        return newTempFile(context, providerClass, expirationDate, null, null, tag);
    }//newTempFile()

    /**
     * Creates a new temporary file in {@link #DIR_TEMP_FILES}.
     * <p>
     * Shorthand of {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence) newTempFile(Context, providerClass,
     * parent, expirationDate, prefix, suffix, tag)}.</p>
     *
     * @param context            this method needs to access to {@link ContentProvider}, so context is needed.
     * @param providerClass      whose {@link TempFileProvider} will be used to process.
     * @param expirationDate     expiration date.
     * @param prefix             prefix. {@code null} is accepted.
     * @param suffix             suffix. {@code null} is accepted.
     * @param tag                tag. {@code null} is accepted.
     * @return file, or {@code null} if the current thread is interrupted.
     */
    public static File newTempFile(Context context,
                                   Class<? extends TempFileProvider> providerClass,
                                   long expirationDate,
                                   CharSequence prefix,
                                   CharSequence suffix,
                                   CharSequence tag) {
        // The default parent is the app-private directory from getDir, which Android creates if it
        // is missing. Its name is the same string that is used as the database file name.
        return newTempFile(context, providerClass, context.getDir(DIR_TEMP_FILES, Context.MODE_PRIVATE), expirationDate, prefix, suffix, tag);
    }//newTempFile()

    /**
     * Creates a new temporary file. This simply calls {@link #newTempFile(Context, Class, File, long, CharSequence) newTempFile(Context, providerClass,
     * parent, expirationDate, null)}.
     *
     * @param context            this method needs to access to {@link ContentProvider}, so context is needed.
     * @param providerClass      whose {@link TempFileProvider} will be used to process.
     * @param parent             directory where files will be created in.
     * @param expirationDate     expiration date.
     * @return file, or {@code null} if the current thread is interrupted.
     */
    public static File newTempFile(Context context,
                                   Class<? extends TempFileProvider> providerClass,
                                   File parent,
                                   long expirationDate) {
        return newTempFile(context, providerClass, parent, expirationDate, null);
    }//newTempFile()

    /**
     * Creates a new temporary file. This simply calls {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence) newTempFile(Context, providerClass,
     * parent, expirationDate, null, null, tag)}.
     *
     * @param context            this method needs to access to {@link ContentProvider}, so context is needed.
     * @param providerClass      whose {@link TempFileProvider} will be used to process.
     * @param parent             directory where files will be created in.
     * @param expirationDate     expiration date.
     * @param tag                tag. {@code null} is accepted.
     * @return file, or {@code null} if the current thread is interrupted.
     */
    public static File newTempFile(Context context,
                                   Class<? extends TempFileProvider> providerClass,
                                   File parent,
                                   long expirationDate,
                                   CharSequence tag) {
        return newTempFile(context, providerClass, parent, expirationDate, null, null, tag);
    }//newTempFile()

    /**
     * Creates a new temporary file.
     * <p>
     * File's name has format {@code UUID__S}, where</p>
     * <ul>
     * <li>{@code UUID} is random UUID,</li>
     * <li>{@code S} is the creation time in long as string.</li>
     * </ul>
     * <p>
     * e.g.</p>
     * <pre>
     * 03d85c5d-2cd6-4f41-bfbe-530a181e7e4b__1478240549143</pre>
     * <p>
     * If there's a {@code prefix}, its format is</p>
     * <pre>
     * PREFIX__03d85c5d-2cd6-4f41-bfbe-530a181e7e4b__1478240549143</pre>
     * <p>
     * If there's a {@code suffix}, its format is</p>
     * <pre>
     * 03d85c5d-2cd6-4f41-bfbe-530a181e7e4b__1478240549143__SUFFIX</pre>
     * <p>
     * both prefix and suffix</p>
     * <pre>
     * PREFIX__03d85c5d-2cd6-4f41-bfbe-530a181e7e4b__1478240549143__SUFFIX</pre>
     *
     * @param context            this method needs to access to {@link ContentProvider}, so context is needed.
     * @param providerClass      whose {@link TempFileProvider} will be used to process.
     * @param parent             directory where files will be created in.
     * @param expirationDate     expiration date.
     * @param prefix             prefix. {@code null} is accepted.
     * @param suffix             suffix. {@code null} is accepted.
     * @param tag                tag. {@code null} is accepted.
     * @return file, or {@code null} if the current thread is interrupted.
     */
    public static File newTempFile(Context context,
                                   Class<? extends TempFileProvider> providerClass,
                                   File parent,
                                   long expirationDate,
                                   CharSequence prefix,
                                   CharSequence suffix,
                                   CharSequence tag) {
        // The loop runs at least once because result starts as null, and it repeats only while the
        // candidate name already exists on disk.
        File result = null;
        String fileName = null;
        // The existence check and the later creation are separate steps, and no file is created
        // here. The name is only unused at the moment of the check.
        while (result == null || result.exists()) {
            // Checking the interrupt flag on each pass keeps a long run of name clashes from
            // blocking an interrupted thread. This is the only way the method returns null.
            if (Thread.currentThread().isInterrupted())
                return null;

            // Example: a random UUID plus 1478240549143 gives "<uuid>__1478240549143". With prefix
            // "a" and suffix "b" it becomes "a__<uuid>__1478240549143__b". The prefix and suffix
            // are not checked, so a path separator in them reaches the File constructor unchanged.
            fileName = String.format("%s__%s", UUID.randomUUID(), System.currentTimeMillis());
            if (prefix != null)
                fileName = prefix + "__" + fileName;
            if (suffix != null)
                fileName = fileName + "__" + suffix;

            result = new File(parent, fileName);
        }//while

        // The row is queued only after a free name is chosen, and the file itself is never created
        // on disk. The caller gets a path that is recorded in the table but does not yet exist.
        final Uri contentUri = SimpleContract.getContentUri(context, providerClass, TempFiles.class);
        final ContentProviderOperation.Builder o = CPOBuilder.newInsert(contentUri)
                .withValue(TempFiles.COLUMN_FILE_PATH, result.getAbsolutePath())
                .withValue(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        // A null tag leaves the column out of the insert instead of writing an explicit null.
        if (tag != null)
            o.withValue(TempFiles.COLUMN_TAG, tag.toString());

        // The insert is queued with the batch executor and is not awaited, so the returned file
        // may be used before its row exists.
        new CPOExecutor.Builder(context)
                .authority(contentUri.getAuthority())
                .addOperation(o.build())
                .tag(result.getAbsolutePath())
                .schedule();

        return result;
    }//newTempFile()

    /**
     * Updates a file by ID. This simply calls {@link #update(Context, Class, long, Long, CharSequence) update(Context, TempFileProvider.class, fileId, expirationDate, null)}.
     *
     * @param context        passed to {@link CPOExecutor} to access to {@link ContentProvider}.
     * @param fileId         the file ID.
     * @param expirationDate expiration date.
     */
    public static void update(Context context, long fileId, long expirationDate) {
        update(context, fileId, expirationDate, null);
    }//update()

    /**
     * Updates a file by ID. This simply calls {@link #update(Context, Class, long, Long, CharSequence) update(Context, TempFileProvider.class, fileId, null, tag)}.
     *
     * @param context        passed to {@link CPOExecutor} to access to {@link ContentProvider}.
     * @param fileId         the file ID.
     * @param tag            tag. {@code null} is accepted.
     */
    public static void update(Context context, long fileId, CharSequence tag) {
        update(context, fileId, null, tag);
    }//update()

    /**
     * Updates a file by ID. This simply calls {@link #update(Context, Class, long, Long, CharSequence) update(Context, TempFileProvider.class, fileId, expirationDate, tag)}.
     *
     * @param context        passed to {@link CPOExecutor} to access to {@link ContentProvider}.
     * @param fileId         the file ID.
     * @param expirationDate expiration date. If {@code null}, it will keep the old value.
     * @param tag            tag. If {@code null}, it will be reset to {@code null} too.
     */
    public static void update(Context context, long fileId, Long expirationDate, CharSequence tag) {
        update(context, TempFileProvider.class, fileId, expirationDate, tag);
    }//update()

    /**
     * Updates a file by file's path. This simply calls {@link #update(Context, Class, File, Long, CharSequence) update(Context, TempFileProvider.class, file, expirationDate, null)}.
     *
     * @param context        passed to {@link CPOExecutor} to access to {@link ContentProvider}.
     * @param file           file.
     * @param expirationDate expiration date.
     */
    public static void update(Context context, File file, long expirationDate) {
        update(context, file, expirationDate, null);
    }//update()

    /**
     * Updates a file by file's path. This simply calls {@link #update(Context, Class, File, Long, CharSequence) update(Context, TempFileProvider.class, file, null, tag)}.
     *
     * @param context        passed to {@link CPOExecutor} to access to {@link ContentProvider}.
     * @param file           file.
     * @param tag            tag. {@code null} is accepted.
     */
    public static void update(Context context, File file, CharSequence tag) {
        update(context, file, null, tag);
    }//update()

    /**
     * Updates a file by file's path. This simply calls {@link #update(Context, Class, File, Long, CharSequence) update(Context, TempFileProvider.class, file, expirationDate, tag)}.
     *
     * @param context        passed to {@link CPOExecutor} to access to {@link ContentProvider}.
     * @param file           file.
     * @param expirationDate expiration date. If {@code null}, it will keep the old value.
     * @param tag            tag. If {@code null}, it will be reset to {@code null} too.
     */
    public static void update(Context context, File file, Long expirationDate, CharSequence tag) {
        update(context, TempFileProvider.class, file, expirationDate, tag);
    }//update()

    /**
     * Updates a file by ID. This simply calls {@link #update(Context, Class, long, Long, CharSequence) update(Context, providerClass, fileId, expirationDate, null)}.
     *
     * @param context          passed to {@link CPOExecutor} to access to {@link ContentProvider}.
     * @param providerClass    whose {@link TempFileProvider} will be used.
     * @param fileId           the file ID.
     * @param expirationDate   expiration date.
     */
    public static void update(Context context,
                              Class<? extends TempFileProvider> providerClass,
                              long fileId,
                              long expirationDate) {
        update(context, providerClass, fileId, expirationDate, null);
    }//update()

    /**
     * Updates a file by ID. This simply calls {@link #update(Context, Class, long, Long, CharSequence) update(Context, providerClass, fileId, null, tag)}.
     *
     * @param context          passed to {@link CPOExecutor} to access to {@link ContentProvider}.
     * @param providerClass    whose {@link TempFileProvider} will be used.
     * @param fileId           the file ID.
     * @param tag              tag. If {@code null}, it will be reset to {@code null} too.
     */
    public static void update(Context context,
                              Class<? extends TempFileProvider> providerClass,
                              long fileId,
                              CharSequence tag) {
        update(context, providerClass, fileId, null, tag);
    }//update()

    /**
     * Updates a file by ID.
     *
     * @param context          passed to {@link CPOExecutor} to access to {@link ContentProvider}.
     * @param providerClass    whose {@link TempFileProvider} will be used.
     * @param fileId           the file ID.
     * @param expirationDate   expiration date. If {@code null}, it will keep the old value.
     * @param tag              tag. If {@code null}, it will be reset to {@code null} too.
     */
    public static void update(Context context,
                              Class<? extends TempFileProvider> providerClass,
                              long fileId,
                              Long expirationDate,
                              CharSequence tag) {
        // This targets one row through the item URI built from fileId, not through a selection.
        final Uri u = SimpleContract.getContentItemUri(context, providerClass, TempFiles.class, fileId);
        // The tag is always written, so a null tag clears any stored tag. Passing only an
        // expiration date therefore also resets the tag.
        final ContentProviderOperation.Builder o = CPOBuilder.newUpdate(u)
                .withValue(TempFiles.COLUMN_TAG, (tag != null ? tag.toString() : null));
        // A null expiration date leaves the column out of the update, so the stored value is kept.
        if (expirationDate != null)
            o.withValue(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        new CPOExecutor.Builder(context).authority(u.getAuthority()).addOperation(o.build()).tag(u.toString()).schedule();
    }//update()

    /**
     * Updates a file by path. This simply calls {@link #update(Context, Class, File, Long, CharSequence) update(Context, providerClass, file, expirationDate, null)}.
     *
     * @param context          passed to {@link CPOExecutor} to access to {@link ContentProvider}.
     * @param providerClass    whose {@link TempFileProvider} will be used.
     * @param file             file.
     * @param expirationDate   expiration date.
     */
    public static void update(Context context,
                              Class<? extends TempFileProvider> providerClass,
                              File file,
                              long expirationDate) {
        update(context, providerClass, file, expirationDate, null);
    }//update()

    /**
     * Updates a file by path. This simply calls {@link #update(Context, Class, File, Long, CharSequence) update(Context, providerClass, file, null, tag)}.
     *
     * @param context          passed to {@link CPOExecutor} to access to {@link ContentProvider}.
     * @param providerClass    whose {@link TempFileProvider} will be used.
     * @param file             file.
     * @param tag              tag. If {@code null}, it will be reset to {@code null} too.
     */
    public static void update(Context context,
                              Class<? extends TempFileProvider> providerClass,
                              File file,
                              CharSequence tag) {
        update(context, providerClass, file, null, tag);
    }//update()

    /**
     * Updates a file by path.
     *
     * @param context          passed to {@link CPOExecutor} to access to {@link ContentProvider}.
     * @param providerClass    whose {@link TempFileProvider} will be used.
     * @param file             file.
     * @param tag              tag. If {@code null}, it will be reset to {@code null} too.
     * @param expirationDate   expiration date. If {@code null}, it will keep the old value.
     */
    public static void update(Context context,
                              Class<? extends TempFileProvider> providerClass,
                              File file,
                              Long expirationDate,
                              CharSequence tag) {
        final Uri u = SimpleContract.getContentUri(context, providerClass, TempFiles.class);
        // The row is matched by escaped absolute path, the same key newTempFile writes. Example
        // result: file_path='/data/x/f'.
        final ContentProviderOperation.Builder o = CPOBuilder.newUpdate(u,
                Strings.join(TempFiles.COLUMN_FILE_PATH,
                        Character.valueOf('='),
                        DatabaseUtils.sqlEscapeString(file.getAbsolutePath())))
                .withValue(TempFiles.COLUMN_TAG, (tag != null ? tag.toString() : null));
        if (expirationDate != null)
            o.withValue(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        new CPOExecutor.Builder(context).authority(u.getAuthority()).addOperation(o.build()).tag(file.getAbsolutePath()).schedule();
    }//update()

    @Override
    protected String getDatabaseFileName() {
        // The database file shares its name with the temp-file directory. Changing this constant
        // moves both the database and the default directory.
        return DIR_TEMP_FILES;
    }//getDatabaseFileName()

    @Override
    protected Class<?>[] getTableClassesContainers() {
        // This class holds the TempFiles table interface, so it is the container that is scanned
        // for table definitions.
        return new Class<?>[]{TempFileProvider.class};
    }//getTableClassesContainers()

}
