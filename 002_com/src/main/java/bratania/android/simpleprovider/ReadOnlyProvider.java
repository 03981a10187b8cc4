/*
 * Leaves subclasses to implement query and getType; the write calls return null or zero.
 */
package bratania.android.simpleprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/**
 * A {@link ContentProvider} that only answers queries: inserts, updates and deletes change nothing.
 */
public abstract class ReadOnlyProvider extends ContentProvider {

    @Override
    public boolean onCreate() { return true; }

    /**
     * Returns null rather than throwing, so callers see no row inserted.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) { return null; }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) { return 0; }
}
