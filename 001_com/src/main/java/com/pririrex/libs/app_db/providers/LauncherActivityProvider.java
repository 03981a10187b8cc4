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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Collator;
import java.util.List;

/**
 * A reference implementation for a launcher activity provider.
 * <p>
 * <b>Commands</b>
 * <ul>
 * <li><b>Say Hi</b> via {@link #sayHi(Context, Class)}, {@link #sayHi(Context, Uri)}, {@link
 * #sayHi(Context, String)}, {@link #sayHi(Context, ComponentName)}</li>
 * <li><b>Generate a icon for a launcher activity</b> via {@link #generateActivityIcon(Context, Class,
 * String, String, Uri)}, {@link #generateActivityIcon(Context, Uri, String, String, Uri)}, {@link
 * #generateActivityIcon(Context, String, String, String, Uri)}, {@link #generateActivityIcon(Context,
 * ComponentName, String, String, Uri)}</li>
 * <li><b>Delete an icon</b> via {@link #deleteIconUri(Context, Class, Uri)}, {@link #deleteIconUri(Context,
 * Uri, Uri)}, {@link #deleteIconUri(Context, String, Uri)}, {@link #deleteIconUri(Context,
 * ComponentName, Uri)}</li>
 * </ul>
 */
public class LauncherActivityProvider extends SimpleProvider
{

    private static final String CLASSNAME = LauncherActivityProvider.class.getName();

    //==============================================================================================
    // INNER CLASSES
    //==============================================================================================

    /**
     * The table {@code launcher_category_activities}, sorted by {@link #COLUMN_DISPLAY_NAME} by
     * default.
     */
    @Table(value = "launcher_category_activities", defaultSortOrder = LauncherActivities.COLUMN_DISPLAY_NAME + " COLLATE " +
			"NOCASE")
    public static interface LauncherActivities
            extends BaseTimingTable
    {
        /**
         * <i>Details: {@code TEXT NOT NULL}</i>
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_PACKAGE = "package";

        /**
         * <i>Details: {@code TEXT NOT NULL}</i>
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_CLASS = "class";

        /**
         * <i>Details: {@code TEXT}</i>
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        /**
         * URI of the generated icon. <i>Details: {@code TEXT}</i>
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_ICON_URI = "icon_uri";
    }

    //==============================================================================================
    // FIELDS
    //==============================================================================================

    /**
     * The URI parameter for raw query. If this parameter input is provided with value {@code true}
     * (call {@link Boolean#toString()}), the uri will automatically be "raw", which means this
     * provider will not call {@link #buildDatabase()} if the database is empty.
     */
    public static final String PARAM_RAW_QUERY = "raw_query";

    /**
     * Name passed to Context.getDir. Default icons are written beneath it, and the provider
     * deletes a file on request only when its canonical path lies inside this directory.
     */
    public static final String APP_ICONS_DIR_NAME =
            "app-db.5b81ef21-4cdd-433a-a649-3637e938013f.app-icons";

    private final Collator mCollator = Collator.getInstance();
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Any value other than UriMatcher.NO_MATCH (-1) works here. Only "cmd/<name>" URIs under this
     * provider's authority are mapped to it.
     */
    private static final int MATCH_CMD_URI = 0;
    protected static final String PATH_PART_CMD = "cmd";

    //==============================================================================================
    // COMMANDS
    //==============================================================================================

    /**
     * Asks this provider to say {@code Hi}.
     *
     * @see #sayHi(Context, Uri)
     */
    protected static final String CMD_HI = "hi";

    /**
     * Tells this provider to generate an icon for a launcher activity. <p> Parameters inputted are
     * a map: Key: {@link #PARAM_PACKAGE_NAME}, {@link #PARAM_ACTIVITY_CLASS_NAME}, {@link
     * #PARAM_OUTPUT_URI} (not required)
     *
     * @see #generateActivityIcon(Context, Uri, String, String, Uri)
     */
    protected static final String CMD_GENERATE_ICON_URI = "generate_icon_uri";

    /**
     * Deletes a generated launcher activity icon.
     *
     * @see #deleteIconUri(Context, Uri, Uri)
     */
    protected static final String CMD_DELETE_ICON_URI = "delete_icon_uri";

    //==============================================================================================
    // PARAMETERS FOR COMMANDS
    //==============================================================================================

    protected static final String PARAM_PACKAGE_NAME = "package_name";
    protected static final String PARAM_ACTIVITY_CLASS_NAME = "activity_class_name";
    protected static final String PARAM_OUTPUT_URI = "output_uri";
    protected static final String PARAM_ICON_URI = "icon_uri";

    //==============================================================================================
    // COMMAND PROCESSING
    //==============================================================================================

    /**
     * Grants read/write URI permissions on a launcher activity provider and on {@link LibSettings}
     * to a package.
     *
     * @return the URIs which were granted.
     */
    public static Uri[] grantUriPermissions(@NonNull Context context,
                                            @NonNull Class<? extends LauncherActivityProvider> cls,
                                            @NonNull String packageName) {
        String authorities = getAuthorities(context, cls);
        String libSettingsAuthorities = getAuthorities(context, LibSettings.class);
        Uri providerUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authorities).build();
        Uri libSettingsProviderUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(libSettingsAuthorities).build();

        Uri[] uris;
        if (Build.VERSION.SDK_INT >= 21) {
            // prefix grants cover all sub-paths
            uris = new Uri[]{providerUri, libSettingsProviderUri};
        } else {
            // Below API 21 the prefix flag is not available, so each URI the other package will
            // use is granted on its own: the table URI, its raw-query variant, each command path
            // and the settings table.
            Uri contentUri = SimpleContract.getContentUri(authorities, LauncherActivities.class);
            uris = new Uri[]{providerUri, contentUri,
                    contentUri.buildUpon().appendQueryParameter(PARAM_RAW_QUERY, Boolean.TRUE.toString())
                            .build(),
                    providerUri.buildUpon().appendPath(PATH_PART_CMD).appendPath(CMD_HI).build(),
                    providerUri.buildUpon().appendPath(PATH_PART_CMD).appendPath(CMD_GENERATE_ICON_URI)
                            .build(),
                    providerUri.buildUpon().appendPath(PATH_PART_CMD).appendPath(CMD_DELETE_ICON_URI)
                            .build(),
                    libSettingsProviderUri,
                    SimpleContract.getContentUri(context, LibSettings.class,
                                                 SimpleSettingsProvider.SimpleSettings.class)};
        }

        // Every URI gets read, write, persistable and prefix flags. The receiver may therefore
        // take a persistable grant and, from API 21, reach sub-paths such as command URIs and
        // table rows.
        for (Uri uri : uris)
            context.grantUriPermission(packageName, uri,
                                       Intent.FLAG_GRANT_READ_URI_PERMISSION
                                               | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                               | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                               | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        return uris;
    }

    /**
     * Sends a greeting to the launcher activity provider to check if the app-db is valid.
     *
     * @param launcherActivityProviderContentUri content URI of the launcher activity provider.
     * @return {@code true} if valid, {@code false} otherwise.
     * @see LauncherActivityProvider
     */
    public static final boolean sayHi(@NonNull Context context,
                                      @NonNull Uri launcherActivityProviderContentUri) {
        Uri uri = launcherActivityProviderContentUri.buildUpon().appendPath(PATH_PART_CMD)
                .appendPath(CMD_HI).build();
        try {
            // Only a provider that handles the "hi" command returns the same URI from insert.
            // Anything else yields false, including a missing provider or a security error thrown
            // by the resolver.
            return uri.equals(context.getContentResolver().insert(uri, new ContentValues()));
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Same as {@link #sayHi(Context, Uri)}, with an Uri created from a launcher activity provider
     * {@code authority}.
     */
    public static final boolean sayHi(@NonNull Context context,
                                      @NonNull String launcherActivityProviderAuthority) {
        return sayHi(context,
                        new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                .authority(launcherActivityProviderAuthority).build());
    }

    /**
     * Same as {@link #sayHi(Context, String)}, with a launcher activity provider {@code class}.
     */
    public static final boolean
    sayHi(@NonNull Context context,
          @NonNull Class<? extends LauncherActivityProvider>
                  launcherActivityProviderClass) {
        return sayHi(context, getAuthorities(context, launcherActivityProviderClass));
    }

    /**
     * Same as {@link #sayHi(Context, Uri)}, with a launcher activity provider {@code
     * componentName}.
     */
    public static final boolean sayHi(@NonNull Context context,
                                      @NonNull ComponentName launcherActivityProviderName) {
        String authorities = getAuthorities(context, launcherActivityProviderName);
        // A null or empty authority means no provider was resolved for the component, so no call
        // is made.
        return TextUtils.isEmpty(authorities) ? false : sayHi(context, authorities);
    }

    /**
     * Asks a launcher activity provider to generate an icon image for a launcher activity.
     *
     * @param context        the context
     * @param packageName    package name of the activity.
     * @param className      activity class name.
     * @param outputUri      the default icon {@code Uri} will automatically be generated if {@code
     *                       null}. The default uri is a combination of App private directory
     *                       {@link #APP_ICONS_DIR_NAME} + launcher activity provider class name +
     *                       {@code packageName,className}.
     * @param launcherActivityProviderContentUri content URI of the launcher activity provider.
     * @return generated {@code outputUri} or the default one, {@code null} if cannot generate.
     * @see #generateActivityIcon(Context, String, String, String, Uri)
     * @see #generateActivityIcon(Context, Class, String, String, Uri)
     */
    @Nullable
    public static final Uri
    generateActivityIcon(@NonNull Context context,
                         @NonNull Uri launcherActivityProviderContentUri,
                         @NonNull String packageName, @NonNull String className,
                         @Nullable Uri outputUri) {
        ContentValues cnvParams = new ContentValues();
        cnvParams.put(PARAM_PACKAGE_NAME, packageName);
        cnvParams.put(PARAM_ACTIVITY_CLASS_NAME, className);
        // Without an output URI the provider writes to getDefaultActivityIconUri for its own
        // class. The provider treats an empty string the same way.
        if (outputUri != null)
            cnvParams.put(PARAM_OUTPUT_URI, outputUri.toString());
        return context.getContentResolver().insert(
                launcherActivityProviderContentUri.buildUpon().appendPath(PATH_PART_CMD)
                        .appendPath(CMD_GENERATE_ICON_URI).build(), cnvParams);
    }

    /**
     * Same as {@link #generateActivityIcon(Context, Uri, String, String, Uri)}, with a launcher
     * activity provider {@code authority}.
     */
    @Nullable
    public static final Uri
    generateActivityIcon(@NonNull Context context,
                         @NonNull String launcherActivityProviderAuthority,
                         @NonNull String packageName, @NonNull String className,
                         @Nullable Uri outputUri) {
        return generateActivityIcon(context,
                                           new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                                   .authority(
                                                           launcherActivityProviderAuthority)
                                                   .build(), packageName,
                                           className, outputUri);
    }

    /**
     * Same as {@link #generateActivityIcon(Context, String, String, String, Uri)}, with a launcher
     * activity provider {@code class}.
     */
    @Nullable
    public static final Uri
    generateActivityIcon(@NonNull Context context,
                         @NonNull Class<? extends LauncherActivityProvider>
                                 launcherActivityProviderClass,
                         @NonNull String packageName, @NonNull String className,
                         @Nullable Uri outputUri) {

        return generateActivityIcon(context, getAuthorities(context, launcherActivityProviderClass)
                , packageName, className, outputUri);
    }

    /**
     * Same as {@link #generateActivityIcon(Context, String, String, String, Uri)}, with a launcher
     * activity provider {@code componentName}.
     */
    @Nullable
    public static final Uri
    generateActivityIcon(@NonNull Context context,
                         @NonNull ComponentName launcherActivityProviderName,
                         @NonNull String packageName, @NonNull String className,
                         @Nullable Uri outputUri) {

        String authorities = getAuthorities(context, launcherActivityProviderName);
        // Null here matches the "cannot generate" result of the other overloads.
        return TextUtils.isEmpty(authorities) ? null :
                generateActivityIcon(context, authorities, packageName, className, outputUri);
    }

    /**
     * Deletes a generated launcher activity icon.
     *
     * @param launcherActivityProviderContentUri content URI of the launcher activity provider.
     * @return {@code true} if the file was successfully deleted, {@code false} otherwise.
     */
    public static final boolean deleteIconUri(@NonNull Context context,
                                              @NonNull Uri launcherActivityProviderContentUri,
                                              @NonNull Uri iconUri) {
        ContentValues cnvParams = new ContentValues();
        cnvParams.put(PARAM_ICON_URI, iconUri.toString());
        // The provider answers null after deleting the file and returns the icon URI when it could
        // not delete it, so a null result counts as success.
        return context.getContentResolver().insert(launcherActivityProviderContentUri.buildUpon()
                                                           .appendPath(PATH_PART_CMD)
                                                           .appendPath(CMD_DELETE_ICON_URI).build(),
                                                          cnvParams) == null;
    }

    /**
     * Same as {@link #deleteIconUri(Context, Uri, Uri)}, with a launcher activity provider {@code
     * authority}.
     */
    public static final boolean deleteIconUri(@NonNull Context context,
                                              @NonNull String launcherActivityProviderAuthority,
                                              @NonNull Uri iconUri) {
        return deleteIconUri(context,
                                    new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                            .authority(launcherActivityProviderAuthority).build(),
                                    iconUri);
    }

    /**
     * Same as {@link #deleteIconUri(Context, String, Uri)}, with a launcher activity provider
     * {@code class}.
     */
    public static final boolean deleteIconUri(@NonNull Context context,
                                              @NonNull Class<? extends LauncherActivityProvider>
                                                      launcherActivityProviderClass,
                                              @NonNull Uri iconUri) {
        return deleteIconUri(context, getAuthorities(context, launcherActivityProviderClass),
                                    iconUri);
    }

    /**
     * Same as {@link #deleteIconUri(Context, String, Uri)}, with a launcher activity provider
     * {@code componentName}.
     */
    public static final boolean deleteIconUri(@NonNull Context context,
                                              @NonNull ComponentName launcherActivityProviderName,
                                              @NonNull Uri iconUri) {
        String authorities = getAuthorities(context, launcherActivityProviderName);
        return TextUtils.isEmpty(authorities) ? false : deleteIconUri(context, authorities
                , iconUri);
    }

    /**
     * Gets the default icon URI of an activity, creating its directory if needed.
     *
     * @return the default icon URI, or {@code null} if the directory cannot be created.
     */
    @Nullable
    public static final Uri
    getDefaultActivityIconUri(@NonNull Context context,
                              @NonNull Class<? extends LauncherActivityProvider>
                                      launcherActivityProviderClass,
                              @NonNull String packageName, @NonNull String className) {

        // One subdirectory per provider class keeps the icons of different providers apart.
        File outputFile =
                new File(context.getDir(APP_ICONS_DIR_NAME, Context.MODE_PRIVATE),
                                launcherActivityProviderClass.getName());
        // mkdirs returns false for a directory that already exists, so the isDirectory test comes
        // first to keep that case from being reported as a failure.
        if (!outputFile.isDirectory() && !outputFile.mkdirs())
            return null;

        // The file name joins package and class with a comma. For example, package com.example
        // with activity com.example.Main gives "com.example,com.example.Main".
        return Uri.fromFile(new File(outputFile, packageName + "," + className));
    }

    /**
     * A convenient method to get display name associated with an activity.
     *
     * @param packageName package name which can be retrieved from a {@link ResolveInfo} object.
     * @param className   activity class name which can be retrieved from a {@link ResolveInfo}
     *                    object.
     * @return the activity display name, or {@code null} if cannot find.
     */
    @Nullable
    public static final CharSequence
    getActivityDisplayName(@NonNull Context context,
                           @NonNull String packageName, @NonNull String className) {
        try {
            ActivityInfo info =
                    context.getPackageManager()
                            .getActivityInfo(
                                            new ComponentName(
                                                                     packageName,
                                                                     className),
                                            0);
            return info.loadLabel(context.getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    //==============================================================================================
    // METHODS TO BE OVERRIDDEN
    //==============================================================================================

    @Override
    protected String getDatabaseFileName() {
        return "app-db.5b81ef21-4cdd-433a-a649-3637e938013f.launcher_activities.sqlite";
    }

    /**
     * @return array containing this class, which holds {@link LauncherActivities}.
     */
    @Override
    protected Class<?>[] getTableClassesContainers() {
        return new Class<?>[] { LauncherActivityProvider.class };
    }

    //==============================================================================================
    // METHODS TO BE OVERRIDDEN
    //==============================================================================================
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // This is registered after super, so the authority comes from the manifest entry this
        // instance was attached with. "*" matches exactly one segment: "cmd/hi" matches but
        // "cmd/hi/x" does not.
        mUriMatcher.addURI(info.authority, PATH_PART_CMD + "/*", MATCH_CMD_URI);
    }

    //==============================================================================================
    // METHODS
    //==============================================================================================

    /**
     * Convenient method to check if the input {@code uri} is command URI or not.
     *
     * @param uri URI to be checked.
     * @return {@code true} if the input {@code uri} is command URI, {@code false} otherwise.
     */
    protected boolean isCommandUri(@NonNull Uri uri) {
        return mUriMatcher.match(uri) == MATCH_CMD_URI;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isCommandUri(uri)) {
            String cmd = uri.getLastPathSegment();
            if (CMD_HI.equals(cmd))
                return uri;
            else if (CMD_GENERATE_ICON_URI.equals(cmd))
                return generateActivityIcon(uri, values);
            else if (CMD_DELETE_ICON_URI.equals(cmd))
                return deleteIconUri(uri, values);
            else
                return null;
        } else
            return super.insert(uri, values);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Nullable
    protected Uri generateActivityIcon(@NonNull Uri uri, @Nullable ContentValues values) {
        // Package and class are both required. A missing or empty value makes the command return
        // null without touching the package manager.
        if (values == null)
            return null;
        String packageName = values.getAsString(PARAM_PACKAGE_NAME);
        if (TextUtils.isEmpty(packageName))
            return null;
        String className = values.getAsString(PARAM_ACTIVITY_CLASS_NAME);
        if (TextUtils.isEmpty(className))
            return null;

        Uri outputUri;
        String paramOutputUri = values.getAsString(PARAM_OUTPUT_URI);
        if (TextUtils.isEmpty(paramOutputUri))
            outputUri = null;
        else {
            outputUri = Uri.parse(paramOutputUri);
            // This app may have the icon written anywhere, another app only where it may write itself.
            if (Binder.getCallingUid() != Process.myUid()
                    && getContext().checkCallingUriPermission(outputUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED)
                return null;
        }

        ActivityInfo activityInfo;
        try {
            activityInfo =
                    getContext().getPackageManager().getActivityInfo(
                                                                            new ComponentName(
                                                                                                     packageName,
                                                                                                     className),
                                                                            0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        Drawable icon = activityInfo.loadIcon(getContext().getPackageManager());
        int width = icon.getIntrinsicWidth();
        int height = icon.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as a plain color, report -1, and
        // Bitmap.createBitmap rejects sizes that are not positive.
        if (width <= 0 || height <= 0)
            return null;
        // A BitmapDrawable's own bitmap is used as is and stays owned by the drawable. Only a
        // bitmap created here is recycled in the finally block.
        boolean _instanceof = (icon instanceof BitmapDrawable);
        Bitmap bitmap = _instanceof ? ((BitmapDrawable) icon).getBitmap() :
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The drawable's bitmap may be null or already recycled, and compressing it would then
        // fail.
        if (bitmap == null || bitmap.isRecycled())
            return null;
        Uri iconUri = null;
        try {
            // Non-bitmap drawables are rendered once, at their intrinsic size, into the new
            // ARGB_8888 bitmap.
            if (!(icon instanceof BitmapDrawable)) {
                icon.setBounds(0, 0, width, height);
                icon.draw(new Canvas(bitmap));
            }

            if (outputUri != null)
                iconUri = outputUri;
            else
                iconUri =
                        getDefaultActivityIconUri(getContext(), getClass(), packageName,
                                                         className);

            OutputStream os = getContext().getContentResolver().openOutputStream(iconUri);
            try {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            } finally {
                os.close();
            }

            return iconUri;
        } catch (IOException e) {
            // Comparing references is enough, because iconUri is the same object as outputUri
            // exactly when the caller supplied one.
            e.printStackTrace();
            // only remove files this provider chose itself, not the caller's output URI
            if (iconUri != null && iconUri != outputUri)
                deleteIconUri(getContext(), getClass(), iconUri);

            return null;
        } finally {
            if (!_instanceof)
                bitmap.recycle();
        }
    }

    protected Uri deleteIconUri(@NonNull Uri uri, @Nullable ContentValues values) {
        if (values == null)
            return null;

        // Null is returned both when the file was deleted and when no icon URI was given.
        // Otherwise the parsed URI comes back unchanged.
        Uri result = null;
        String paramIconUri = values.getAsString(PARAM_ICON_URI);
        if (!TextUtils.isEmpty(paramIconUri)) {
            result = Uri.parse(paramIconUri);

            // A file is deleted only if the URI path names a regular file inside the app icons
            // directory. Files elsewhere are left alone.
            File f = new File(result.getPath());
            if (isInAppIconsDir(f) && f.isFile() && f.delete())
                result = null;
        }

        return result;
    }

    private boolean isInAppIconsDir(@NonNull File file) {
        try {
            // Canonical paths resolve ".." and symbolic links, so a path such as "<icons
            // dir>/../other" does not pass. The trailing separator stops a sibling directory whose
            // name merely starts with the same text from matching.
            String base = getContext().getDir(APP_ICONS_DIR_NAME, Context.MODE_PRIVATE)
                    .getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so nothing is deleted.
            return false;
        }
    }

    /**
     * This provider will call {@link #buildDatabase()} if the database is empty, except you give
     * input {@code uri} {@link #PARAM_RAW_QUERY} with value "true".
     */
    @Override
    public Cursor
    query(final Uri uri, String[] projection, String selection, String[] selectionArgs,
          String sortOrder) {
        String paramRawQuery = uri.getQueryParameter(PARAM_RAW_QUERY);
        final boolean isApiUri;
        originalQuery :
        {
            // The raw-query flag skips both the language check and the rebuild below. This lets
            // the cleaner read rows without calling clearDatabase again or refilling a table it is
            // emptying.
            if (!Boolean.TRUE.toString().equals(paramRawQuery)) {
                // Only this provider's content URIs are checked and rebuilt. Other paths go
                // straight to super.query.
                isApiUri = isContentUri(uri);
                // rebuild database if the system language was changed

                if (isApiUri) {
                    // The settings provider is read and written as this app rather than as the
                    // caller, so a caller needs no grant on LibSettings.
                    long callingIdentity = Binder.clearCallingIdentity();
                    try {
                        String deviceLanguage = LibSettings.getDeviceLanguage(getContext());
                        // On first use no language is saved yet, so the comparison fails, the
                        // empty table is cleared and the current language is stored.
                        if (!TextUtils.equals(deviceLanguage,
                                                     getContext().getResources()
                                                             .getConfiguration().locale
                                                             .getLanguage())) {
                            // Clearing comes before storing the new language. The cleaner's own
                            // query uses the raw flag, so this check is not re-entered meanwhile.
                            // The empty result below then makes buildDatabase reload the labels in
                            // the new language.
                            clearDatabase();
                            LibSettings.updateDeviceLanguage(getContext());
                        }
                    } finally {
                        Binder.restoreCallingIdentity(callingIdentity);
                    }
                }
            } else {
                isApiUri = false;
                break originalQuery;
            }
        }

        Cursor result = super.query(uri, projection, selection, selectionArgs, sortOrder);
        // An empty table is filled once and queried again. If it is still empty, for instance when
        // no launcher activity is enabled, the empty cursor is returned.
        if (isApiUri && (result == null || result.getCount() <= 0)) {
            if (result != null)
                result.close();

            buildDatabase();

            result = super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        return result;
    }

    /**
     * Builds the database. Must be called in worker thread. This method is called from {@link
     * #query(Uri, String[], String, String[], String)}.
     */
    protected synchronized void buildDatabase() {
        SQLiteDatabase db = null;
        String tableName = null;

        // The count is rechecked under the lock, so several queries that all saw an empty table
        // fill it only once.
        if (DatabaseUtils.queryNumEntries(getDbHelper().getReadableDatabase(),
                LauncherActivities.class.getAnnotation(Table.class).value()) > 0)
            return;

        // MATCH_ALL asks for every matching launcher activity. Disabled applications and
        // activities are skipped below.
        List<ResolveInfo> intentActivities =
                getContext().getPackageManager().queryIntentActivities(
                                                                              new Intent(
                                                                                                Intent.ACTION_MAIN
                                                                              )
                                                                                      .addCategory(
                                                                                                          Intent
                                                                                                                  .CATEGORY_LAUNCHER),
                                                                              PackageManager.MATCH_ALL
                );
        for (ResolveInfo resolveInfo : intentActivities) {
            ResolveInfo info = resolveInfo;
            if ((!info.activityInfo.applicationInfo.enabled) || (!info.activityInfo.enabled))
                continue;

            // This goes through the content resolver to this provider's own command with no output
            // URI, so the icon lands in the default location. A null result leaves the icon column
            // empty.
            Uri icon =
                    generateActivityIcon(getContext(), getClass(), info.activityInfo.packageName,
                                                info.activityInfo.name, null);

            CharSequence builtinDisplayName =
                    info.activityInfo.loadLabel(getContext().getPackageManager());

            ContentValues cnv = new ContentValues();
            cnv.put(LauncherActivities.COLUMN_PACKAGE, info.activityInfo.packageName);
            cnv.put(LauncherActivities.COLUMN_CLASS, info.activityInfo.name);
            // An empty label leaves display_name NULL. Such rows sort first under the default
            // ascending NOCASE order.
            if (!TextUtils.isEmpty(builtinDisplayName))
                cnv.put(LauncherActivities.COLUMN_DISPLAY_NAME, builtinDisplayName.toString());
            if (icon != null)
                cnv.put(LauncherActivities.COLUMN_ICON_URI, icon.toString());

            // The writable database and the table name are fetched only once there is a row to
            // insert.
            if (db == null)
                db = getDbHelper().getWritableDatabase();
            if (tableName == null)
                tableName = LauncherActivities.class.getAnnotation(Table.class).value();
            db.insert(tableName, null, cnv);
        }
    }

    protected synchronized void clearDatabase() {
        // Runs synchronously through the content resolver against this same provider, deleting the
        // icon files first and then all rows.
        new LauncherActivityProviderCleaner(getContext(), new ComponentName(getContext(), getClass())).run();
    }

    //==============================================================================================
    // INNER CLASSES
    //==============================================================================================

    public static class LauncherActivityProviderCleaner
            implements Runnable
    {
        private final Context mContext;
        private final ComponentName mLauncherActivityProviderName;

        public LauncherActivityProviderCleaner(@NonNull Context context,
                                               @NonNull ComponentName launcherActivityProviderName) {
            mContext = context;
            mLauncherActivityProviderName = launcherActivityProviderName;
        }

        @Override
        public void run() {
			/*
             * Clear database
			 * - Delete all icon files.
			 * - Clear database.
			 */
            String authorities = getAuthorities(mContext, mLauncherActivityProviderName);
            // Without an authority there is no provider to clean.
            if (TextUtils.isEmpty(authorities))
                return;

            Uri apiUri =
                    SimpleContract.getContentUri(authorities, LauncherActivities.class);
            try {
                // This is a raw query, so reading a table that is being emptied neither rebuilds
                // it nor runs the language check that led here.
                Cursor c =
                        mContext.getContentResolver().query(
                                                                   apiUri.buildUpon()
                                                                           .appendQueryParameter(
                                                                                                        PARAM_RAW_QUERY,
                                                                                                        Boolean.TRUE
                                                                                                                .toString()).build(),
                                                                   new String[]{
                                                                                       LauncherActivities
                                                                                               .COLUMN_ICON_URI
                                                                   }, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            final int colIconUri =
                                    c.getColumnIndex(LauncherActivities.COLUMN_ICON_URI);
                            do {
                                // Each stored icon is deleted through the provider's command,
                                // which only removes files inside the app icons directory.
                                String paramIconUri = c.getString(colIconUri);
                                if (!TextUtils.isEmpty(paramIconUri))
                                    deleteIconUri(mContext, authorities, Uri.parse(paramIconUri));
                            } while (c.moveToNext());
                        }
                    } finally {
                        if (c != null)
                            c.close();
                    }
                }

                // Rows are deleted only after their icon files, because the icon URIs are read
                // from these rows. A null selection asks for every row.
                mContext.getContentResolver().delete(apiUri, null, null);
            } catch (Throwable t) {
                // Any failure is logged and swallowed, so clearDatabase returns normally even if
                // files or rows remain.
                t.printStackTrace();
            }
        }
    }
}
