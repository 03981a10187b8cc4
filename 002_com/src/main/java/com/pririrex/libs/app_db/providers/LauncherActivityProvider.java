package com.pririrex.libs.app_db.providers;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Collator;

/**
 * Provides launcher activities.
 */
public class LauncherActivityProvider extends SimpleProvider {

    private static final String CLASSNAME = "com.pririrex.libs.app_db.providers.LauncherActivityProvider";

    /**
     * The parameter holds the raw query value.
     */
    public static final String PARAM_RAW_QUERY = "raw_query";

    /**
     * The parameter holds the icon URI, if available (check {@link #CMD_DELETE_ICON_URI}).
     */
    protected static final String PARAM_ICON_URI = "icon_uri";

    /**
     * The parameter holds the output URI (which is used in {@link #CMD_GENERATE_ICON_URI}).
     */
    protected static final String PARAM_OUTPUT_URI = "output_uri";

    /**
     * The parameter holds the package name.
     */
    protected static final String PARAM_PACKAGE_NAME = "package_name";

    /**
     * The parameter holds the activity's class name.
     */
    protected static final String PARAM_ACTIVITY_CLASS_NAME = "activity_class_name";

    /**
     * The name of the app directory (see {@link Context#getDir(String, int)}), which holds all cached activity
     * icons.
     */
    public static final String APP_ICONS_DIR_NAME = "app-db.5b81ef21-4cdd-433a-a649-3637e938013f.app-icons";

    protected static final String PATH_PART_CMD = "cmd";

    /**
     * Say "Hi".
     */
    protected static final String CMD_HI = "hi";

    /**
     * Order system to generate icon for an activity.
     */
    protected static final String CMD_GENERATE_ICON_URI = "generate_icon_uri";

    /**
     * Order system to delete the (cached in application_data) icon given its URI.
     */
    protected static final String CMD_DELETE_ICON_URI = "delete_icon_uri";

    /**
     * Match {@code cmd/*} URI.
     */
    private static final int MATCH_CMD_URI = 0;
    private final Collator mCollator = Collator.getInstance();
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        mUriMatcher.addURI(info.authority,
                           PATH_PART_CMD + "/*",
                           MATCH_CMD_URI);
    }

    /**
     * Inserts all enabled launcher activities into the database.
     */
    protected synchronized void buildDatabase() {
        // Only an empty table is filled, so a query that finds no rows in a filled table, or a second first query,
        // inserts no activity again.
        if (DatabaseUtils.queryNumEntries(getDbHelper().getReadableDatabase(), LauncherActivities.TABLE_NAME) > 0) {
            return;
        }

        // Simply insert new activities.
        SQLiteDatabase writableDb = null;

        // ACTION_MAIN with CATEGORY_LAUNCHER selects the activities that launchers show.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);

        // MATCH_ALL also returns disabled components, which is why both the application and the
        // activity are checked for being enabled.
        for (ResolveInfo res : getContext().getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_ALL)) {

            if (!res.activityInfo.applicationInfo.enabled || !res.activityInfo.enabled) {
                continue;
            }

            // With no output URI, the icon is written to the default cache file. A null result
            // only leaves the icon column empty.
            Uri iconUri = generateActivityIcon(getContext(), this.getClass(), res.activityInfo.packageName,
                                               res.activityInfo.name,
                                               null); // uses default
            CharSequence displayName = res.activityInfo.loadLabel(getContext().getPackageManager());

            ContentValues vals = new ContentValues();
            vals.put(LauncherActivities.COLUMN_PACKAGE, res.activityInfo.packageName);
            vals.put(LauncherActivities.COLUMN_CLASS, res.activityInfo.name);
            // An empty label leaves the nullable display-name column unset.
            if (!TextUtils.isEmpty(displayName)) {
                vals.put(LauncherActivities.COLUMN_DISPLAY_NAME, displayName.toString());
            }
            if (iconUri != null) {
                vals.put(LauncherActivities.COLUMN_ICON_URI, iconUri.toString());
            }
            // The writable database is opened only once there is at least one row to insert.
            if (writableDb == null) {
                writableDb = getDbHelper().getWritableDatabase();
            }
            writableDb.insert(LauncherActivities.TABLE_NAME, null, vals);
        }
    }

    /**
     * Clear the content of the database, and also delete all cached icons.
     */
    protected synchronized void clearDatabase() {
        (new LauncherActivityProviderCleaner(getContext(),
                                             new ComponentName(getContext(), this.getClass()))).run();
    }

    /**
     * Generate an icon for an activity.
     *
     * @param uri    this <em>must</em> be a command uri (with {@link #CMD_GENERATE_ICON_URI}).
     * @param values cannot be {@code null}. You must pass {@link #PARAM_PACKAGE_NAME} and {@link #PARAM_ACTIVITY_CLASS_NAME}.
     *               You can also pass {@link #PARAM_OUTPUT_URI} which specifies the output data.
     * @return icon URI, or {@code null} if there was any error.
     */
    protected Uri generateActivityIcon(Uri uri, ContentValues values) {
        if (values == null) {
            return null;
        }

        final String pkgName = values.getAsString(PARAM_PACKAGE_NAME);
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }

        final String clzName = values.getAsString(PARAM_ACTIVITY_CLASS_NAME);
        if (TextUtils.isEmpty(clzName)) {
            return null;
        }

        Uri outputUri = null;
        String outputUriStr = values.getAsString(PARAM_OUTPUT_URI);
        if (!TextUtils.isEmpty(outputUriStr)) {
            outputUri = Uri.parse(outputUriStr);
            // The output URI is checked before any icon work, so a caller can never have an icon
            // written to a location it could not write to itself.
            if (!isWritableByCaller(outputUri)) {
                return null;
            }
        }

        ActivityInfo activityInfo = null;
        try {
            activityInfo = getContext().getPackageManager().getActivityInfo(new ComponentName(pkgName, clzName),
                                                                            0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // end silently
            return null;
        }

        Drawable activityIcon = activityInfo.loadIcon(getContext().getPackageManager());
        int iconWidth = activityIcon.getIntrinsicWidth();
        int iconHeight = activityIcon.getIntrinsicHeight();

        // getIntrinsicWidth() and getIntrinsicHeight() return -1 for drawables without a fixed
        // size, and no bitmap can be created with such a size.
        if (iconWidth <= 0 || iconHeight <= 0) {
            return null;
        }

        Bitmap bitmap = null;
        // A BitmapDrawable's bitmap belongs to the drawable, so it is compressed as is, never
        // drawn onto and never recycled (see the finally block).
        if (activityIcon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) activityIcon).getBitmap();
        } else {
            // we need to create a bitmap, and draw
            bitmap = Bitmap.createBitmap(iconWidth, iconHeight,
                                         Bitmap.Config.ARGB_8888);
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        Uri retVal = null;

        try {
            if (!(activityIcon instanceof BitmapDrawable)) {
                // Without setBounds() the drawable has empty bounds (0, 0, 0, 0) and would draw
                // nothing onto the new bitmap.
                activityIcon.setBounds(0, 0, iconWidth, iconHeight);
                activityIcon.draw(new Canvas(bitmap));
            }

            if (outputUri != null) {
                retVal = outputUri;
            } else {
                retVal = getDefaultActivityIconUri(getContext(), this.getClass(), pkgName, clzName);
            }
            OutputStream os = getContext().getContentResolver().openOutputStream(retVal);
            try {
                // PNG is lossless, so the quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();

            // remove the icon if needed
            if (retVal != null && retVal != outputUri) {
                deleteIconUri(getContext(), this.getClass(), retVal);
            }

            return null;
        } finally {
            // Only bitmaps created here are recycled.
            if (!(activityIcon instanceof BitmapDrawable)) {
                bitmap.recycle();
            }
        }

        return retVal;
    }

    /**
     * Checks whether the icon may be written to a URI for the caller: this app may write it anywhere, another app
     * only where it may write itself.
     *
     * @param uri the output URI.
     * @return {@code true} if the caller may have the icon written there.
     */
    protected boolean isWritableByCaller(Uri uri) {
        // A call from this app's own uid always passes, including the provider calling itself
        // through the resolver from buildDatabase(). Any other app needs a write grant on the URI.
        return Binder.getCallingUid() == Process.myUid()
                || getContext().checkCallingUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Delete this icon (which is generated from {@link #generateActivityIcon(Context, ComponentName, String, String,
     * Uri)}).
     *
     * @param uri    the command URI {@code cmd/}{@link #CMD_DELETE_ICON_URI}.
     * @param values cannot be {@code null}. You must pass {@link #PARAM_ICON_URI}.
     * @return {@code null} if the icon file was deleted, or the icon URI otherwise.
     */
    protected Uri deleteIconUri(Uri uri, ContentValues values) {
        if (values == null) {
            return null;
        }

        final String iconUriStr = values.getAsString(PARAM_ICON_URI);
        if (TextUtils.isEmpty(iconUriStr)) {
            return null;
        }

        Uri iconUri = Uri.parse(iconUriStr);
        File iconFile = new File(iconUri.getPath());

        // The directory check runs before isFile() and delete(), so no file outside the cached
        // icons directory is ever deleted through this command.
        if (isInsideAppIconsDir(iconFile) && iconFile.isFile() && iconFile.delete()) {
            // this is the only success case
            return null;
        }

        return iconUri;
    }

    /**
     * Checks whether a file lies inside the cached icons directory.
     *
     * @param file the file.
     * @return {@code true} if the file is located inside {@link #APP_ICONS_DIR_NAME}.
     */
    private boolean isInsideAppIconsDir(File file) {
        try {
            // Canonical paths resolve ".." segments and symbolic links, so a path such as "<icons
            // dir>/../databases/x" is judged by where it really points, not by its text.
            String basePath = getContext().getDir(APP_ICONS_DIR_NAME, Context.MODE_PRIVATE).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so that a sibling directory whose name merely starts with
            // the same text, or the icons directory itself, does not count as inside.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected String getDatabaseFileName() {
        return "app-db.5b81ef21-4cdd-433a-a649-3637e938013f.launcher_activities.sqlite";
    }

    @Override
    protected Class<?>[] getTableClassesContainers() {
        // The table definition (LauncherActivities) is nested in this class.
        return new Class[]{LauncherActivityProvider.class};
    }

    protected boolean isCommandUri(Uri uri) {
        // match() returns NO_MATCH (-1) for anything else, which can never equal MATCH_CMD_URI
        // (0).
        return mUriMatcher.match(uri) == MATCH_CMD_URI;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // A raw query skips the language check and the lazy rebuild. The cleaner relies on this:
        // it reads icon URIs while clearing, and a normal query there would rebuild the empty
        // table.
        final String rawQueryParam = uri.getQueryParameter(PARAM_RAW_QUERY);
        if (Boolean.TRUE.toString().equals(rawQueryParam)) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        final boolean isContentUri = isContentUri(uri);
        if (isContentUri) {
            // The settings access and the cleaner's resolver calls run under this app's identity
            // rather than the external caller's, which may hold no grant for them. The identity is
            // restored in the finally block even if clearing throws.
            final long identity = Binder.clearCallingIdentity();
            try {
                String savedDeviceLang = LibSettings.getDeviceLanguage(getContext());
                // Activity labels are localized (the language code is, for example, "en"), so
                // cached display names become stale when the system language differs from the
                // saved one.
                String sysLang = getContext().getResources().getConfiguration().locale.getLanguage();
                if (!TextUtils.equals(savedDeviceLang, sysLang)) {
                    // The device language has changed, so the cached data must be re-created.
                    clearDatabase();
                    LibSettings.updateDeviceLanguage(getContext());
                }
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }

        Cursor retVal = super.query(uri, projection, selection, selectionArgs, sortOrder);
        // An empty result on a content URI triggers a build and one more query with the same
        // arguments. The first cursor is closed so that it does not leak.
        if (isContentUri
                && (retVal == null
                || retVal.getCount() <= 0)) {

            if (retVal != null) {
                retVal.close();
                retVal = null;
            }
            buildDatabase();
            retVal = super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        return retVal;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isCommandUri(uri)) {
            final String command = uri.getLastPathSegment();

            // "hi" echoes the URI back. Unknown commands return null, the same value the commands
            // use for errors.
            return CMD_HI.equals(command)
                    ? uri
                    : CMD_GENERATE_ICON_URI.equals(command)
                    ? generateActivityIcon(uri, values)
                    : CMD_DELETE_ICON_URI.equals(command)
                    ? deleteIconUri(uri, values)
                    : null;
        }

        return super.insert(uri, values);
    }

    /**
     * Convenience method to get the display name of an activity.
     *
     * @param context   Android context.
     * @param pkgName   package name.
     * @param clzName   activity's class name.
     * @return activity's display name, or {@code null} if there's no activity found.
     */
    public static final CharSequence getActivityDisplayName(Context context, String pkgName, String clzName) {
        try {
            ActivityInfo activityInfo = context.getPackageManager()
                                               .getActivityInfo(new ComponentName(pkgName, clzName), 0);
            return activityInfo.loadLabel(context.getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Get default activity icon {@link Uri}.
     * <ul>
     * <li>It provides a cache mechanism.</li>
     * <li>The output {@link Uri} points to a file.</li>
     * <li>The cache directory is created at the first time request.</li>
     * </ul>
     *
     * @param context   Android context.
     * @param pkgName   package name.
     * @param clzName   activity's class name.
     * @return   URI of the default icon (cached), or {@code null} if it... cannot be created.
     */
    public static final Uri getDefaultActivityIconUri(Context context,
                                                      Class<? extends LauncherActivityProvider> providerClass,
                                                      String pkgName, String clzName) {
        // Each provider class gets its own subdirectory, so subclasses never share icon files. The
        // file name is "<package>,<class>", for example "com.example,com.example.Main".
        // Regenerating an icon reuses the same file.
        File outputFileDir = new File(context.getDir(APP_ICONS_DIR_NAME,
                                                     Context.MODE_PRIVATE),
                                      providerClass.getName());
        // mkdirs() is attempted only when the directory is missing. If it cannot be created, no
        // URI is returned.
        if (!outputFileDir.isDirectory() && !outputFileDir.mkdirs()) {
            return null;
        }

        File outputFile = new File(outputFileDir, pkgName + "," + clzName);
        return Uri.fromFile(outputFile);
    }

    /**
     * Generate an activity's icon and return its URI.
     *
     * @param context           an instance of {@link Context}.
     * @param providerName      the provider's name.
     * @param activityPkgName   package name of the activity.
     * @param activityClzName   class name of the activity (this includes <em>fully-qualified name</em>).
     * @param outputIconUri     you can pass a {@link Uri} to output icon data.
     * @return                  the icon {@link Uri}, or {@code null} in case of any error.
     */
    public static final Uri generateActivityIcon(Context context, ComponentName providerName,
                                                 String activityPkgName, String activityClzName,
                                                 Uri outputIconUri) {
        String authorities = getAuthorities(context, providerName);
        if (TextUtils.isEmpty(authorities)) {
            return null;
        }

        return generateActivityIcon(context, authorities, activityPkgName, activityClzName, outputIconUri);
    }

    /**
     * Generate an activity's icon and return its URI.
     *
     * @param context           an instance of {@link Context}.
     * @param uriAuthorities    the provider's authorities.
     * @param activityPkgName   package name of the activity.
     * @param activityClzName   class name of the activity (this includes <em>fully-qualified name</em>).
     * @param outputIconUri     you can pass a {@link Uri} to output icon data.
     * @return                  the icon {@link Uri}, or {@code null} in case of any error.
     */
    public static final Uri generateActivityIcon(Context context, String uriAuthorities,
                                                 String activityPkgName, String activityClzName,
                                                 Uri outputIconUri) {
        Uri providerUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(uriAuthorities)
                .build();

        return generateActivityIcon(context, providerUri, activityPkgName, activityClzName, outputIconUri);
    }

    public static final Uri generateActivityIcon(Context context,
                                                 Class<? extends LauncherActivityProvider> provider,
                                                 String activityPkgName, String activityClzName,
                                                 Uri outputIconUri) {
        String authorities = getAuthorities(context, provider);

        return generateActivityIcon(context, authorities,
                                    activityPkgName, activityClzName,
                                    outputIconUri);
    }

    public static final Uri generateActivityIcon(Context context, Uri providerUri,
                                                 String activityPkgName, String activityClzName,
                                                 Uri outputIconUri) {
        Uri cmdUri = providerUri.buildUpon()
                                .appendPath(PATH_PART_CMD)
                                .appendPath(CMD_GENERATE_ICON_URI)
                                .build();

        ContentValues values = new ContentValues();
        values.put(PARAM_PACKAGE_NAME, activityPkgName);
        values.put(PARAM_ACTIVITY_CLASS_NAME, activityClzName);
        if (outputIconUri != null) {
            values.put(PARAM_OUTPUT_URI, outputIconUri.toString());
        }

        return context.getContentResolver().insert(cmdUri, values);
    }

    public static final boolean deleteIconUri(Context context, ComponentName providerName, Uri iconUri) {
        String authorities = getAuthorities(context, providerName);
        if (TextUtils.isEmpty(authorities)) {
            return false;
        }

        return deleteIconUri(context, authorities, iconUri);
    }

    public static final boolean deleteIconUri(Context context, String uriAuthorities, Uri iconUri) {
        Uri providerUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(uriAuthorities)
                .build();

        return deleteIconUri(context, providerUri, iconUri);
    }

    public static final boolean deleteIconUri(Context context,
                                              Class<? extends LauncherActivityProvider> provider,
                                              Uri iconUri) {
        String authorities = getAuthorities(context, provider);

        return deleteIconUri(context, authorities, iconUri);
    }

    public static final boolean deleteIconUri(Context context, Uri providerUri, Uri iconUri) {
        Uri cmdUri = providerUri.buildUpon()
                                .appendPath(PATH_PART_CMD)
                                .appendPath(CMD_DELETE_ICON_URI)
                                .build();

        ContentValues values = new ContentValues();
        values.put(PARAM_ICON_URI, iconUri.toString());

        // The delete command returns null when the file was deleted, so null maps to true.
        return context.getContentResolver().insert(cmdUri, values) == null;
    }

    /**
     * Grants permissions on the provider's URIs (and the settings URIs) to a package.
     *
     * @param context            Android context.
     * @param provider           the provider class.
     * @param destinationPackage the package to grant permissions to.
     * @return the URIs which were granted.
     */
    public static Uri[] grantUriPermissions(Context context,
                                            Class<? extends LauncherActivityProvider> provider,
                                            String destinationPackage) {
        String authorities = getAuthorities(context, provider);
        String settingsAuthorities = getAuthorities(context, LibSettings.class);

        Uri providerUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authorities)
                .build();

        Uri settingsUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(settingsAuthorities)
                .build();

        Uri[] uriArray;
        // FLAG_GRANT_PREFIX_URI_PERMISSION is honoured only from Lollipop (API 21), where granting
        // on the root URIs covers every path below them. Older systems need each exact URI
        // granted, including the raw-query variant with its parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            uriArray = new Uri[]{
                    providerUri,
                    settingsUri};
        } else {
            Uri internalUri = SimpleContract.getContentUri(authorities, LauncherActivities.class);

            uriArray = new Uri[]{
                    providerUri,
                    internalUri,
                    internalUri.buildUpon().appendQueryParameter(PARAM_RAW_QUERY,
                                                                 Boolean.TRUE.toString()).build(),
                    providerUri.buildUpon().appendPath(PATH_PART_CMD).appendPath(CMD_HI).build(),
                    providerUri.buildUpon().appendPath(PATH_PART_CMD).appendPath(CMD_GENERATE_ICON_URI).build(),
                    providerUri.buildUpon().appendPath(PATH_PART_CMD).appendPath(CMD_DELETE_ICON_URI).build(),
                    settingsUri,
                    SimpleContract.getContentUri(context, LibSettings.class,
                                                 SimpleSettingsProvider.SimpleSettings.class),
            };
        }

        for (Uri uri : uriArray) {
            // Read, write, persistable and prefix grants are requested on every URI in the list.
            context.grantUriPermission(destinationPackage, uri,
                                       Intent.FLAG_GRANT_READ_URI_PERMISSION
                                               | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                               | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                               | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        }

        return uriArray;
    }

    /**
     * Check if a provider is available and return quick.
     *
     * @param context  Android context.
     * @param provider the provider class.
     * @return {@code true} if yes. Else {@code false}.
     */
    public static final boolean sayHi(Context context,
                                      Class<? extends LauncherActivityProvider> provider) {
        String authorities = getAuthorities(context, provider);

        return sayHi(context, authorities);
    }

    /**
     * Check if a provider is available and return quick.
     *
     * @param context      Android context.
     * @param providerName the provider's name.
     * @return {@code true} if yes. Else {@code false}.
     */
    public static final boolean sayHi(Context context, ComponentName providerName) {
        String authorities = getAuthorities(context, providerName);
        if (TextUtils.isEmpty(authorities)) {
            return false;
        }

        return sayHi(context, authorities);
    }

    /**
     * Check if a provider is available and return quick.
     *
     * @param context        Android context.
     * @param uriAuthorities authorities of the provider.
     * @return {@code true} if yes. Else {@code false}.
     */
    public static final boolean sayHi(Context context, String uriAuthorities) {
        Uri providerUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(uriAuthorities)
                .build();

        return sayHi(context, providerUri);
    }

    /**
     * Check if a provider is available and return quick.
     *
     * @param context     Android context.
     * @param providerUri URI of the provider.
     * @return {@code true} if yes. Else {@code false}.
     */
    public static final boolean sayHi(Context context, Uri providerUri) {
        Uri cmdUri = providerUri.buildUpon()
                                .appendPath(PATH_PART_CMD)
                                .appendPath(CMD_HI)
                                .build();

        try {
            // The provider answers "hi" by echoing the command URI, so only an exact echo counts.
            // An unknown authority or a refused call throws, and that ends in false.
            return cmdUri.equals(context.getContentResolver()
                                        .insert(cmdUri, new ContentValues()));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    /**
     * Rows sort case-insensitively by display name. In SQLite ascending order, rows without a
     * display name (NULL) come first.
     */
    @Table(value = LauncherActivities.TABLE_NAME,
           defaultSortOrder = LauncherActivities.COLUMN_DISPLAY_NAME + " COLLATE NOCASE")
    public static interface LauncherActivities extends BaseTimingTable {
        String TABLE_NAME = "launcher_category_activities";

        /**
         * Package and class are required; buildDatabase() always sets both.
         */
        @Column(type = Column.Type.TEXT,
                notNull = true)
        String COLUMN_PACKAGE = "package";

        @Column(type = Column.Type.TEXT,
                notNull = true)
        String COLUMN_CLASS = "class";

        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        @Column(type = Column.Type.TEXT)
        String COLUMN_ICON_URI = "icon_uri";
    }

    /**
     * Clears through the content resolver, so it works with only the provider's component name.
     * The provider itself uses it from clearDatabase().
     */
    public static class LauncherActivityProviderCleaner implements Runnable {
        private final Context mContext;
        private final ComponentName mLauncherActivityProviderName;

        public LauncherActivityProviderCleaner(Context context, ComponentName launcherActivityProviderName) {
            mContext = context;
            mLauncherActivityProviderName = launcherActivityProviderName;
        }

        @Override
        public void run() {
            String authorities = getAuthorities(mContext, mLauncherActivityProviderName);
            if (TextUtils.isEmpty(authorities)) {
                return;
            }

            Uri contentUri = SimpleContract.getContentUri(authorities, LauncherActivities.class);

            // Icon files are deleted first, while the rows still hold their URIs. Clearing the
            // rows first would lose track of those files.
            try {
                // first, we will delete all cache files
                Cursor cursor = mContext.getContentResolver().query(
                        contentUri.buildUpon()
                                  .appendQueryParameter(PARAM_RAW_QUERY, Boolean.TRUE.toString())
                                  .build(),
                        new String[]{LauncherActivities.COLUMN_ICON_URI}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int idx = cursor.getColumnIndex(LauncherActivities.COLUMN_ICON_URI);
                            // A continue inside do-while jumps to the moveToNext() condition, so
                            // rows without an icon still advance the cursor.
                            do {
                                String iconUriStr = cursor.getString(idx);
                                if (TextUtils.isEmpty(iconUriStr)) {
                                    continue;
                                }

                                // A failed delete is not checked; that file simply stays on disk.
                                deleteIconUri(mContext, authorities, Uri.parse(iconUriStr));
                            }
                            while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // then clear all rows in the table
                mContext.getContentResolver().delete(contentUri, null, null);
            } catch (Throwable t) {
                // Any failure is only logged, which can leave the cleaning partly done.
                t.printStackTrace();
            }
        }
    }
}
