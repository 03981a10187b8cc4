/*
 * Runs WorkManager jobs that keep the launcher-activity tables of this app's
 * LauncherActivityProvider subclasses in step with installed packages. The two static schedule
 * methods put an action and its arguments into input Data. They also store a ParcelableData object
 * in a shared static map under a fresh random worker id, then enqueue unique work. When the job
 * runs, startWork reads the action and runs one of two runners: PackageUpdater rewrites one
 * package's rows in every matching provider, and DatabaseCleaner hands a provider's ComponentName
 * to LauncherActivityProviderCleaner. Both runners finish synchronously before the future is
 * completed.
 */
package com.pririrex.libs.app_db.services;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.utils.JobUtils;
import com.pririrex.libs.commons.utils.ParcelableData;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Use to update {@link LauncherActivityProvider}s.
 */
public class LauncherActivitiesUpdaterService extends ListenableWorker {

    /**
     * The fully qualified class name prefixes every key, action and work tag below, keeping them
     * distinct from keys used by other workers.
     */
    private static final String CLASSNAME = LauncherActivitiesUpdaterService.class.getName();

    /**
     * A dummy URI built from the class name.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

    /**
     * This key gives you the ID of the worker.
     */
    public static final String WORKER_ID = CLASSNAME + ".WORKER_ID";
    /**
     * Key to set current action of the worker.
     */
    public static final String ACTION = CLASSNAME + ".ACTION";

    /**
     * Lets you update some specific application.
     */
    public static final String ACTION_UPDATE_PACKAGE = CLASSNAME + ".UPDATE_PACKAGE";

    /**
     * Key to set package name.
     */
    public static final String EXTRA_PACKAGE_NAME = CLASSNAME + ".PACKAGE_NAME";

    /**
     * Use to clean database.
     */
    public static final String ACTION_CLEAR_DATABASE = CLASSNAME + ".CLEAR_DATABASE";

    /**
     * Key to set the concrete provider.
     */
    public static final String EXTRA_LAUNCHER_ACTIVITY_PROVIDER = CLASSNAME + ".LAUNCHER_ACTIVITY_PROVIDER";

    /**
     * A temporary storage for holding {@link ParcelableData}s per worker.
     */
    public static final Map<String, ParcelableData> mParcelableData = new HashMap<>();

    /**
     * Use to retrieve parcelable data of a worker.
     *
     * @param workerId id of the worker via {@link Data#getString(String) inputData.getString(
     *                 LauncherActivitiesUpdaterService.WORKER_ID)}.
     * @return a {@link ParcelableData} to retrieve parcelable-extras,
     * or {@code null} if there is no data with this {@code workerId}
     */
    @Nullable
    public static ParcelableData acquireParcelableData(final String workerId) {
        // Removing rather than reading means each entry can be claimed once; a second call with
        // the same id returns null. The map is static and held only in memory, so its entries do
        // not outlive the process that scheduled the work.
        return mParcelableData.remove(workerId);
    }

    /**
     * Use this method to schedule updating data of an application.
     *
     * @param context         the context.
     * @param packageFullName the full name of an application package.
     */
    public static void schedulePackageUpdater(@NonNull final Context context,
                                              @NonNull final String packageFullName) {
        // A fresh random id per request links the queued work to its ParcelableData entry in the
        // static map.
        final String workerId = UUID.randomUUID().toString();
        // The tag combines the action and the package name, so a later request for the same
        // package replaces a pending one, while requests for different packages queue
        // independently.
        final String action = ACTION_UPDATE_PACKAGE,
                tag = JobUtils.createTag(CLASSNAME, action + packageFullName);

        Bundle extras = new Bundle();
        extras.putString(WORKER_ID, workerId);
        extras.putString(ACTION, action);
        extras.putString(EXTRA_PACKAGE_NAME, packageFullName);
        final ParcelableData parcelableData = new ParcelableData();
        // JobUtils.convert turns the bundle into WorkManager input Data, with parcelableData
        // passed alongside it; the object is put in the map before enqueueing, so it is there when
        // startWork looks it up.
        final Data inputData = JobUtils.convert(extras, parcelableData);
        mParcelableData.put(workerId, parcelableData);

        final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(
                LauncherActivitiesUpdaterService.class)
                .setInputData(inputData)
                .build();

        // With REPLACE, unfinished work carrying the same tag is cancelled and this request takes
        // its place.
        WorkManager.getInstance().enqueueUniqueWork(
                tag,
                ExistingWorkPolicy.REPLACE,
                workRequest);
    }

    /**
     * Use this method to schedule cleaning data of {@link LauncherActivityProvider}.
     *
     * @param context           the context.
     * @param launcherProvider the component name of the concrete
     *                          {@link LauncherActivityProvider}.
     */
    public static void scheduleDatabaseCleaner(@NonNull final Context context,
                                               @NonNull final ComponentName launcherProvider) {
        final String workerId = UUID.randomUUID().toString();
        // The tag is keyed on the provider's ComponentName string, so repeated clean requests for
        // one provider collapse to the latest.
        final String action = ACTION_CLEAR_DATABASE,
                tag = JobUtils.createTag(CLASSNAME, action + launcherProvider.toString());

        Bundle extras = new Bundle();
        extras.putString(WORKER_ID, workerId);
        extras.putString(ACTION, action);
        // The ComponentName is a Parcelable, and startWork reads it back from the ParcelableData
        // entry rather than from the input Data.
        extras.putParcelable(EXTRA_LAUNCHER_ACTIVITY_PROVIDER, launcherProvider);
        final ParcelableData parcelableData = new ParcelableData();
        final Data inputData = JobUtils.convert(extras, parcelableData);
        mParcelableData.put(workerId, parcelableData);

        final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(
                LauncherActivitiesUpdaterService.class)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance().enqueueUniqueWork(
                tag,
                ExistingWorkPolicy.REPLACE,
                workRequest);
    }

    /**
     * Constructor.
     *
     * @param appContext   the app context.
     * @param workerParams params.
     */
    public LauncherActivitiesUpdaterService(@NonNull Context appContext,
                                            @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The work below runs synchronously inside attachCompleter; the returned future resolves
        // when completer.set is called, which happens only after the chosen runner has returned.
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Nullable
            @Override
            public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<Result> completer) throws Exception {
                final Data inputData = getInputData();

                final String workerId = inputData.getString(WORKER_ID);
                // Work without a worker id fails without touching any provider.
                if (workerId == null)
                    return completer.set(Result.failure());

                final String action = inputData.getString(ACTION);
                // An action matching neither constant falls through and still reports success.
                if (ACTION_UPDATE_PACKAGE.equals(action)) {
                    // The package name comes straight from input Data; PackageUpdater returns
                    // early if it is null or empty.
                    final String packageName = inputData.getString(EXTRA_PACKAGE_NAME);
                    (new PackageUpdater(getApplicationContext(), packageName)).run();
                } else if (ACTION_CLEAR_DATABASE.equals(action)) {
                    // The provider name exists only in the in-memory map, so the job fails if the
                    // entry is missing, for example once the scheduling process has ended.
                    final ParcelableData workerData = acquireParcelableData(workerId);
                    if (workerData == null) return completer.set(Result.failure());
                    final ComponentName launcherProvider = workerData
                            .getParcelable(EXTRA_LAUNCHER_ACTIVITY_PROVIDER);
                    (new DatabaseCleaner(getApplicationContext(), launcherProvider))
                            .run();
                }

                // Success is reported even when a runner returned early, such as for a disabled
                // app or a provider class that could not be loaded.
                return completer.set(Result.success());
            }
        });
    }

    @Override
    public void onStopped() {
    }

    /**
     * Adapts a clean request to LauncherActivityProviderCleaner, which does the actual cleaning of
     * the given provider.
     */
    private class DatabaseCleaner
            implements Runnable {
        private final Context mContext;
        private final ComponentName mComponentName;

        /**
         * Constructor.
         *
         * @param context       the context.
         * @param componentName component name of the specific
         *                      {@link LauncherActivityProvider}.
         */
        public DatabaseCleaner(@NonNull final Context context,
                               @NonNull final ComponentName componentName) {
            mContext = context;
            mComponentName = componentName;
        }

        @Override
        public void run() {
            (new LauncherActivityProvider.LauncherActivityProviderCleaner(
                    mContext, mComponentName))
                    .run();
        }
    }// DatabaseCleaner

    /**
     * Rewrites one package's rows in every enabled LauncherActivityProvider declared by this app.
     * run fills mPackageExisted and mMapActivityNames first, then calls handleProvider once per
     * declared provider, which reads those fields.
     */
    protected static class PackageUpdater
            implements Runnable {
        private final Context mContext;
        private final String mPackageName;
        /**
         * This map holds the package's enabled launcher activities and their labels. It stays null
         * when the package is not installed, so it must only be read after checking
         * mPackageExisted.
         */
        private Map<ResolveInfo, CharSequence> mMapActivityNames;
        /**
         * False when the package manager does not know the package; its rows are then deleted but
         * none are inserted.
         */
        private boolean mPackageExisted;

        /**
         * Constructor.
         *
         * @param context     the context.
         * @param packageName the name of the package that we should update.
         */
        public PackageUpdater(@NonNull final Context context,
                              @NonNull final String packageName) {
            mContext = context;
            mPackageName = packageName;
        }

        /**
         * Deletes and reinserts the package's rows in one provider. For example, a package with
         * two enabled launcher activities loses all its old rows and gets two new rows holding
         * package, class, label and icon. A removed package only loses its rows.
         */
        private void handleProvider(@NonNull final ProviderInfo providerInfo) {
            if (!providerInfo.enabled) {
                return;
            }

            final Class providerClass;
            final boolean assignable;
            try {
                // The provider class is loaded by name; a provider whose class fails to load or
                // does not extend LauncherActivityProvider is skipped.
                providerClass = Class.forName(providerInfo.name);
                assignable = LauncherActivityProvider.class.isAssignableFrom(providerClass);
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
            if (!assignable) {
                return;
            }

            // URI of the provider's LauncherActivities table, resolved from the provider class.
            final Uri contentUri = SimpleContract.getContentUri(
                    mContext,
                    providerClass,
                    LauncherActivityProvider.LauncherActivities.class);

            // An empty database is left alone here
            boolean dbEmpty;
            Cursor cursor = null;
            try {
                // Counts the table's rows through a COUNT(*) projection, with raw_query=true
                // appended to the URI for the provider to interpret.
                cursor = mContext.getContentResolver().query(contentUri
                                .buildUpon()
                                .appendQueryParameter(
                                        "raw_query",
                                        Boolean.TRUE.toString())
                                .build(),
                        new String[]{"COUNT(*)"},
                        null, null, null);
                // Only a first row with a count of zero or less marks the table empty; a null
                // cursor or a missing row leaves dbEmpty false, so the delete below still runs.
                dbEmpty = cursor != null && cursor.moveToFirst() && cursor.getInt(0) <= 0;
            } catch (Throwable e) {
                e.printStackTrace();
                // A failed count query abandons this provider without changing it.
                return;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (dbEmpty) {
                return;
            }

            // All existing rows for the package are deleted first, with the name escaped as an SQL
            // string literal, so the inserts below replace rows instead of duplicating them.
            mContext.getContentResolver().delete(
                    contentUri,
                    Strings.join(
                            "package",
                            '=',
                            DatabaseUtils.sqlEscapeString(mPackageName)),
                    null);
            // The order of this check matters: mMapActivityNames is null when the package does not
            // exist, so mPackageExisted is tested first. A package with no enabled launcher
            // activities ends up with no rows.
            if (!mPackageExisted || mMapActivityNames.isEmpty()) {
                return;
            }

            // The inserts are collected into one bulk operation on the same table URI and handed
            // off by schedule below.
            final CPOExecutor.Builder cpoBuilder = new CPOExecutor.Builder(mContext)
                    .uri(contentUri);
            for (final ResolveInfo resolveInfo : mMapActivityNames.keySet()) {
                if (!resolveInfo.activityInfo.enabled) {
                    continue;
                }

                final CharSequence activityName = mMapActivityNames.get(resolveInfo);
                // If this returns null, the row is stored without an icon_uri.
                final Uri iconUri = LauncherActivityProvider.generateActivityIcon(
                        mContext,
                        providerClass,
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name,
                        null);

                final ContentValues values = new ContentValues();
                values.put(
                        "package",
                        resolveInfo.activityInfo.packageName);
                values.put(
                        "class",
                        resolveInfo.activityInfo.name);
                // An empty or null label is stored as null rather than as an empty string.
                values.put(
                        "display_name",
                        TextUtils.isEmpty(activityName) ? null : activityName.toString());
                if (iconUri != null) {
                    values.put(
                            "icon_uri",
                            iconUri.toString());
                }
                cpoBuilder.addBulkInsertValue(values);
            }

            cpoBuilder.schedule();
        }

        /**
         * Gathers the package state, then updates each provider. If the package is installed but
         * its application is disabled, run returns before any provider is touched, so the existing
         * rows stay as they are.
         */
        @Override
        public void run() {
            if (TextUtils.isEmpty(mPackageName)) {
                return;
            }

            mPackageExisted = false;
            try {
                // Flags 0 is enough because this only checks that the package is installed; a
                // NameNotFoundException leaves mPackageExisted false.
                mContext.getPackageManager().getPackageInfo(mPackageName, 0);
                mPackageExisted = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            final PackageInfo thisPkgInfo;
            try {
                // This app's own package info with GET_PROVIDERS lists the content providers it
                // declares, which are the candidates for handleProvider.
                thisPkgInfo = mContext.getPackageManager().getPackageInfo(
                        mContext.getPackageName(),
                        PackageManager.GET_PROVIDERS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }
            if (thisPkgInfo == null || thisPkgInfo.providers == null) {
                return;
            }

            if (mPackageExisted) {
                final boolean appEnabled;
                try {
                    appEnabled = mContext.getPackageManager()
                            .getApplicationInfo(mPackageName, 0)
                            .enabled;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                if (!appEnabled) {
                    return;
                }

                final Intent intent = (new Intent(Intent.ACTION_MAIN))
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(mPackageName);
                // MATCH_ALL asks for every matching launcher activity of the package, and the loop
                // below keeps only the enabled ones.
                final List<ResolveInfo> resolvedActivities = mContext.getPackageManager()
                        .queryIntentActivities(
                                intent,
                                PackageManager.MATCH_ALL);
                mMapActivityNames = new HashMap<>();
                for (final ResolveInfo resolveInfo : resolvedActivities) {
                    // Interruption is checked between items so a stopped job exits before writing;
                    // returning here also skips every provider.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    if (resolveInfo.activityInfo.enabled) {
                        mMapActivityNames.put(resolveInfo,
                                resolveInfo.activityInfo.loadLabel(mContext.getPackageManager()));
                    }
                }
            }

            for (final ProviderInfo providerInfo : thisPkgInfo.providers) {
                // Providers already handled keep their new rows when the loop stops on
                // interruption.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                handleProvider(providerInfo);
            }
        }
    }// PackageUpdater
}
