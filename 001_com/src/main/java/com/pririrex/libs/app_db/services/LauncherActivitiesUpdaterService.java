/*
 * Keeps the launcher-activity tables of this app's own content providers in step with one
 * installed package, or clears one provider's table, as commands started through the nested
 * IntentBuilder. onStartCommand picks a Runnable by the intent action and passes it to
 * executeCommand. The package updater first looks up the target package and its enabled launcher
 * activities with their labels. It then walks the providers declared in this app's manifest and,
 * for each enabled subclass of LauncherActivityProvider whose table has rows, deletes that
 * package's rows and bulk-inserts fresh ones. Both commands finish by calling
 * executePostPendingIntent with their intent unless the thread was interrupted.
 */
package com.pririrex.libs.app_db.services;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wake_lock_service.WakeLockService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LauncherActivitiesUpdaterService extends WakeLockService {

    private static final String CLASSNAME = LauncherActivitiesUpdaterService.class.getName();
    /**
     * Base for the intent data URIs built below: only an authority equal to the class name, with
     * the action and its argument appended as path segments.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

    public static final String ACTION_UPDATE_PACKAGE = CLASSNAME + ".UPDATE_PACKAGE";
    public static final String EXTRA_PACKAGE_NAME = CLASSNAME + ".PACKAGE_NAME";

    public static final String ACTION_CLEAR_DATABASE = CLASSNAME + ".CLEAR_DATABASE";
    public static final String EXTRA_LAUNCHER_ACTIVITY_PROVIDER = CLASSNAME + ".LAUNCHER_ACTIVITY_PROVIDER";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes to the superclass untouched.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();

        if (ACTION_UPDATE_PACKAGE.equals(action)) {
            executeCommand(new PackageUpdater(intent));

        } else if (ACTION_CLEAR_DATABASE.equals(action)) {
            executeCommand(new DatabaseCleaner(intent));

        } else {
            return super.onStartCommand(intent, flags, startId);
        }

        // Both handled actions return START_NOT_STICKY, so the system does not recreate the
        // service with a null intent if it is killed while these commands are pending.
        return START_NOT_STICKY;
    }

    /**
     * Clears the table of the provider whose ComponentName came in
     * EXTRA_LAUNCHER_ACTIVITY_PROVIDER, handing the work to LauncherActivityProviderCleaner.
     */
    private class DatabaseCleaner implements Runnable {

        private final Intent mIntent;

        public DatabaseCleaner(@NonNull Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            try {
                new LauncherActivityProvider.LauncherActivityProviderCleaner(getContext(),
                        mIntent.<ComponentName>getParcelableExtra(EXTRA_LAUNCHER_ACTIVITY_PROVIDER)).run();
            } finally {
                // The pending intent is still posted when the cleaner throws, but not when the
                // thread was interrupted.
                if (!Thread.currentThread().isInterrupted()) executePostPendingIntent(mIntent);
            }
        }
    }

    /**
     * Update database.
     */
    protected class PackageUpdater implements Runnable {

        private final Intent mIntent;

        /** Does the package exist in the system? */
        private boolean mPackageExisted;
        /**
         * Enabled launcher activities of the target package mapped to their loaded labels; filled
         * only when the package exists and is enabled, and read by handleProvider only under the
         * same mPackageExisted check.
         */
        private Map<ResolveInfo, CharSequence> mMapActivityNames;

        public PackageUpdater(Intent intent) {
            mIntent = intent;
        }

        private String mPackageName;

        @Override
        public void run() {
            mPackageName = mIntent.getStringExtra(EXTRA_PACKAGE_NAME);
            // A missing or empty package name returns before the try block, so no pending intent
            // is posted in that case.
            if (TextUtils.isEmpty(mPackageName)) return;

            mPackageExisted = false;

            try {
                // Only the exception matters here: NameNotFoundException leaves mPackageExisted
                // false, so handleProvider later deletes the package's rows and inserts none.
                getPackageManager().getPackageInfo(mPackageName, 0);
                mPackageExisted = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            try {
                // get info so we can see if we have registered any LauncherActivityProviders
                final PackageInfo packageInfo;

                try {
                    // Reads this app's own manifest, not the target package, to list the content
                    // providers it declares.
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return;
                }

                if (packageInfo == null || packageInfo.providers == null) return;

                if (mPackageExisted) {
                /*
                 * Before updating the apps, first make sure the package is
                 * enabled.
                 */
                    final ApplicationInfo appInfo;
                    try {
                        appInfo = getPackageManager().getApplicationInfo(mPackageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }

                    // A disabled package returns here, before the provider loop, so rows already
                    // stored for it stay as they are.
                    if (!appInfo.enabled) return;

                    // find all launchable activities
                    final Intent query = new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                            .setPackage(mPackageName);
                    final List<ResolveInfo> resolveInfos = getPackageManager()
                            .queryIntentActivities(query, PackageManager.MATCH_ALL);

                    // The loop checks for interruption on each item and skips disabled activities;
                    // labels are loaded once here so every provider below reuses them.
                    mMapActivityNames = new HashMap<>();
                    for (ResolveInfo ri : resolveInfos) {
                        if (Thread.currentThread().isInterrupted()) return;
                        if (!ri.activityInfo.enabled) continue;

                        mMapActivityNames.put(ri, ri.activityInfo.loadLabel(getPackageManager()));
                    }
                }

                // An interrupt between providers stops the walk and also suppresses the pending
                // intent in the finally block.
                for (ProviderInfo pi : packageInfo.providers) {
                    if (Thread.currentThread().isInterrupted()) return;
                    handleProvider(pi);
                }
            } finally {
                if (!Thread.currentThread().isInterrupted())
                    executePostPendingIntent(mIntent);
            }
        }

        /**
         * Rewrites one provider's rows for mPackageName, skipping disabled providers, classes that
         * are not LauncherActivityProvider subclasses and tables that hold no rows.
         */
        @SuppressWarnings({"unchecked"})
        private void handleProvider(@NonNull ProviderInfo pi) {
            if (!pi.enabled) return;

            final Class<? extends LauncherActivityProvider> providerClass;

            try {
                Class<LauncherActivityProvider> baseClass = LauncherActivityProvider.class;
                // Any failure to load the class, errors included, is printed and the provider
                // skipped.
                Class<?> clazz = Class.forName(pi.name);
                if (!baseClass.isAssignableFrom(clazz)) return;
                providerClass = (Class<? extends LauncherActivityProvider>) clazz;
            } catch (Throwable t) {
                t.printStackTrace();
                return;
            }

            // Content URI of the LauncherActivities table inside that provider.
            Uri providerUri = SimpleContract.getContentUri(getContext(), providerClass,
                    LauncherActivityProvider.LauncherActivities.class);

            /*
             * This is a very special case: Package Provider Database.
             * We need to keep the data in sync with the package database.
             */
            try {
                // Check if there are data on the Package Provider Database; skip if it is empty
                final Cursor c = getContentResolver().query(
                        providerUri.buildUpon().appendQueryParameter("raw_query", Boolean.TRUE.toString()).build(),
                        new String[]{"COUNT(*)"}, null, null, null);
                try {
                    // A null cursor, or one with no first row, is not treated as empty and falls
                    // through to the delete and insert; only a count of zero or less returns.
                    if (c != null)
                        if (c.moveToFirst() && c.getInt(0) <= 0)
                            return;

                } finally {
                    if (c != null)
                        c.close();
                }
            } catch (Throwable t) {
                // A failed count query skips this provider rather than rewriting its rows.
                t.printStackTrace();
                return;
            }

            // Erase database
            getContentResolver().delete(providerUri,
                    Strings.join("package", '=',
                            DatabaseUtils.sqlEscapeString(mPackageName)), null);

            // Bulk insert
            if (mPackageExisted) {
                // The delete above has already run, including for a package that no longer exists.
                // The builder is null when no activities were collected; the loop then never runs,
                // so it is never dereferenced. Example: a package with no enabled launcher
                // activity ends with its rows deleted and nothing inserted.
                final CPOExecutor.IntentBuilder bulkInsertBuilder = mMapActivityNames.isEmpty()
                        ? null
                        : CPOExecutor.IntentBuilder.newBulkInsert(getContext(), 0, providerUri);
                for (ResolveInfo ri : mMapActivityNames.keySet()) {
                    // Repeats the enabled check made when the map was filled, on the same
                    // ResolveInfo objects.
                    if (!ri.activityInfo.enabled) continue;

                    final CharSequence label = mMapActivityNames.get(ri);
                    // The icon URI comes from generateActivityIcon for this provider class; when
                    // it is null the icon_uri column is left out of the row.
                    final Uri iconUri = LauncherActivityProvider.generateActivityIcon(getContext(), providerClass,
                            ri.activityInfo.packageName, ri.activityInfo.name, null);
                    final ContentValues values = new ContentValues();
                    values.put("package", ri.activityInfo.packageName);
                    values.put("class", ri.activityInfo.name);
                    // An empty label is stored as null rather than as an empty string.
                    values.put("display_name",
                            TextUtils.isEmpty(label) ? null : label.toString());
                    if (iconUri != null) values.put("icon_uri", iconUri.toString());
                    bulkInsertBuilder.addValues(values);
                }
                // All rows go to the provider in one bulk-insert command started after the loop.
                if (bulkInsertBuilder != null) bulkInsertBuilder.start();
            }
        }
    }

    /**
     * Builds the intents that start this service; each gets a data URI under DUMMY_URI that
     * carries its action and argument, and since Intent.filterEquals compares data, intents for
     * different packages or providers do not compare equal.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        @NonNull
        public static IntentBuilder newPackageUpdater(@NonNull Context context) {
            // The data set here is replaced by setPackageName, which also supplies the extra that
            // PackageUpdater requires.
            return new IntentBuilder(context, ACTION_UPDATE_PACKAGE,
                    DUMMY_URI.buildUpon().appendPath(ACTION_UPDATE_PACKAGE).build());
        }

        @NonNull
        public static IntentBuilder newDatabaseCleaner(@NonNull Context context,
                                                       @NonNull ComponentName launcherActivityProviderName) {
            // The provider's flattened component name goes both into the data path and, through
            // setLauncherActivityProvider, into the extra that DatabaseCleaner reads.
            return new IntentBuilder(context, ACTION_CLEAR_DATABASE,
                    DUMMY_URI.buildUpon()
                            .appendPath(ACTION_CLEAR_DATABASE)
                            .appendPath(launcherActivityProviderName.flattenToString())
                            .build())
                    .setLauncherActivityProvider(launcherActivityProviderName);
        }

        private IntentBuilder(@NonNull Context context, @Nullable String action, @Nullable Uri data) {
            super(context, LauncherActivitiesUpdaterService.class, action, data);
        }

        @NonNull
        public <T extends IntentBuilder> T setPackageName(@NonNull String packageName) {
            getIntent().putExtra(EXTRA_PACKAGE_NAME, packageName);
            getIntent().setData(DUMMY_URI.buildUpon()
                    .appendPath(ACTION_UPDATE_PACKAGE).appendPath(packageName).build());
            // Unchecked cast to the caller's chosen subtype so chained calls keep that builder
            // type.
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setLauncherActivityProvider(@NonNull ComponentName launcherActivityProviderName) {
            getIntent().putExtra(EXTRA_LAUNCHER_ACTIVITY_PROVIDER, launcherActivityProviderName);
            return (T) this;
        }
    }
}
