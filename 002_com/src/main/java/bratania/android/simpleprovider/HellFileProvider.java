/*
 * Maps the app's own files to content URIs and back, and serves those files to other apps through
 * the provider calls. getShareableUri turns a file into a URI by picking the deepest of the named
 * roots that holds it. getFile reverses that by resolving the first path segment back to its root
 * and checking that the result still lies inside it. query, openFile and delete all go through
 * getFile, so a URI that fails that check is answered with null, zero or FileNotFoundException.
 */
package bratania.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A provider that shares the app's own files through content URIs of the form
 * {@code content://AUTHORITY/ROOT/PATH}, where {@code ROOT} names one of the app's directories (files, cache,
 * external files, external cache, or the data directory, which holds {@code getDir()} directories).
 */
public class HellFileProvider extends ContentProvider {

    /**
     * The default projection of query; other requested columns get null values.
     */
    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /** Builds the content URI of a file, for {@link HellFileProvider} or a subclass of it. */
    public static class UriBuilder {

        private final Context mContext;
        private final File mFile;
        /**
         * The authority is looked up by this class in the manifest, so a subclass declared there
         * must be set with setProviderClass.
         */
        private Class<? extends HellFileProvider> mProviderClass = HellFileProvider.class;

        public UriBuilder(Context context, File file) {
            mContext = context;
            mFile = file;
        }

        public UriBuilder setProviderClass(Class<? extends HellFileProvider> providerClass) {
            mProviderClass = providerClass;
            return this;
        }

        /** @return the content URI, or {@code null} if the file is in none of the provider's roots. */
        public Uri build() {
            return getShareableUri(mContext, mProviderClass, mFile);
        }
    }

    /**
     * Gets the content URI of the file.
     *
     * @return the content URI, or {@code null} if the file is in none of the provider's roots.
     */
    public static Uri getShareableUri(Context context, Class<? extends HellFileProvider> providerClass, File file) {
        final String path = canonicalPath(file);
        String rootName = null, rootPath = null;
        for (String name : ROOTS) {
            final File root = getRoot(context, name);
            // External roots can be null while external storage is unavailable; such roots are
            // skipped.
            final String p = root == null ? null : canonicalPath(root);
            // The deepest root that holds the file wins.
            if (p != null && path.startsWith(p + File.separator) && (rootPath == null || p.length() > rootPath.length())) {
                rootName = name;
                rootPath = p;
            }
        }
        if (rootName == null)
            return null;
        // Uri.encode with "/" allowed keeps the relative path's directories as separate segments
        // while escaping everything else.
        return new Uri.Builder().scheme("content")
                                .authority(getAuthority(context, providerClass))
                                .appendPath(rootName)
                                .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
                                .build();
    }

    /**
     * Gets the file of a content URI of the provider.
     *
     * @return the file, or {@code null} if the URI is not one of the provider's.
     */
    public static File getFile(Context context, Class<? extends HellFileProvider> providerClass, Uri uri) {
        // At least two segments are needed: the root name and a path inside it.
        if (uri == null || !"content".equals(uri.getScheme())
                || !getAuthority(context, providerClass).equals(uri.getAuthority()) || uri.getPathSegments().size() < 2)
            return null;
        final File root = getRoot(context, uri.getPathSegments().get(0));
        if (root == null)
            return null;
        final String rootPath = canonicalPath(root);
        // getPath is decoded and starts with "/ROOT/", so the offset of the root name's length
        // plus two drops both slashes; "/files/a b.txt" leaves "a b.txt".
        final File file = new File(rootPath, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2));
        // The canonical form decides containment, so a path such as "files/../x" that resolves
        // outside the root gives null. The uncanonical file is what is returned.
        return canonicalPath(file).startsWith(rootPath + File.separator) ? file : null;
    }

    private static final String[] ROOTS = {"files", "cache", "external_files", "external_cache", "data"};

    private static File getRoot(Context context, String name) {
        switch (name) {
            case "files":
                return context.getFilesDir();
            case "cache":
                return context.getCacheDir();
            case "external_files":
                return context.getExternalFilesDir(null);
            case "external_cache":
                return context.getExternalCacheDir();
            case "data":
                return new File(context.getApplicationInfo().dataDir);
            default:
                return null;
        }
    }

    /**
     * Throws IllegalArgumentException when the class has no provider entry in the manifest, so
     * every caller of the URI methods can throw it.
     */
    private static String getAuthority(Context context, Class<? extends HellFileProvider> providerClass) {
        try {
            return context.getPackageManager().getProviderInfo(new ComponentName(context, providerClass), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(providerClass.getName() + " is not declared in the manifest", e);
        }
    }

    /**
     * Falls back to the absolute path, which still has any ".." and symbolic links, when the
     * canonical path cannot be read.
     */
    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Turns the null of the static getFile into FileNotFoundException for openFile.
     */
    private File getFile(Uri uri) throws FileNotFoundException {
        final File file = getFile(getContext(), getClass(), uri);
        if (file == null)
            throw new FileNotFoundException(String.valueOf(uri));
        return file;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; roots and the authority are looked up per call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final File file = getFile(getContext(), getClass(), uri);
        if (file == null)
            return null;
        if (projection == null)
            projection = COLUMNS;
        // Always exactly one row; a URI that is not this provider's gives null instead of an empty
        // cursor.
        final MatrixCursor cursor = new MatrixCursor(projection, 1);
        final Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
            row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? file.getName()
                    : OpenableColumns.SIZE.equals(projection[i]) ? Long.valueOf(file.length()) : null;
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only the last segment's extension is used; "photo.JPG" is lowercased to "jpg" before the
        // lookup.
        final String name = uri.getLastPathSegment();
        final int dot = name == null ? -1 : name.lastIndexOf('.');
        final String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        // No extension, or one the map does not know, gives the generic binary type.
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode throws IllegalArgumentException for a mode string it does not know.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final File file = getFile(getContext(), getClass(), uri);
        // Gives 1 only when File.delete succeeds, which fails on a missing file or a non-empty
        // directory.
        return file != null && file.delete() ? 1 : 0;
    }

}
