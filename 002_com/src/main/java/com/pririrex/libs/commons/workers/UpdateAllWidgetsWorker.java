/*
 * Refreshes every app widget of one AppWidgetProvider class from a WorkManager ListenableWorker.
 * The static helpers build, schedule or cancel that work through WorkerSchedulerService.Builder.
 * Each helper passes the provider class name both as a tag extra and, when building or scheduling,
 * as the EXTRA_CLASS_NAME input. startWork reads that input back, loads the class by reflection
 * and hands it to AppWidgetUtils.updateAllAppWidgets. When that update returns false, the worker
 * calls stop for the class, so schedule must be called again to resume updates.
 */
package com.pririrex.libs.commons.workers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.services.WorkerSchedulerService;

public class UpdateAllWidgetsWorker extends ListenableWorker {
    private static final String CLASSNAME = UpdateAllWidgetsWorker.class.getName();
    private static final String TAG = UpdateAllWidgetsWorker.class.getSimpleName();

    /**
     * Input key for the provider class name; it is prefixed with the worker's fully qualified
     * class name to keep it distinct from other input keys.
     */
    private static final String EXTRA_CLASS_NAME = CLASSNAME + ".CLASS_NAME";
    private static final long WORKER_INTERVAL_MS = 30000L;

    public UpdateAllWidgetsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Uses the same worker class, tag and class-name extra as schedule, but builds a PendingIntent
     * without recurring() or delay().
     */
    public static PendingIntent buildPendingUpdate(Context context,
                                                   final Class<? extends AppWidgetProvider> cls) {
        return new WorkerSchedulerService.Builder(context, UpdateAllWidgetsWorker.class)
                .tagExtra(cls.getName())
                .addExtra(EXTRA_CLASS_NAME, cls.getName())
                .buildPendingIntent();
    }

    public static void schedule(Context context,
                                final Class<? extends AppWidgetProvider> cls) {
        Log.i(TAG, String.format("Worker for updating %s scheduled.", cls.getName()));

        // 30000 ms / 1000 = 30.0, which rounds to 30 seconds; the float division rounds intervals
        // that are not whole seconds instead of truncating them, e.g. 1500 ms becomes 2.
        int delayInSeconds = Math.round((float) WORKER_INTERVAL_MS / 1000);

        new WorkerSchedulerService.Builder(context, UpdateAllWidgetsWorker.class)
                .tagExtra(cls.getName())
                .addExtra(EXTRA_CLASS_NAME, cls.getName())
                .recurring()
                .delay(delayInSeconds)
                .schedule();
    }

    public static void stop(Context context,
                            final Class<? extends AppWidgetProvider> cls) {
        Log.i(TAG, String.format("Worker for updating %s stopped.", cls.getName()));

        // Passes only the worker class and the tag extra, the same pair schedule uses, to select
        // the work to cancel.
        new WorkerSchedulerService.Builder(context, UpdateAllWidgetsWorker.class)
                .tagExtra(cls.getName())
                .cancel();
    }

    @Override
    public void onStopped() {
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            final String workerClassName;
            {
                Data params = getInputData();
                workerClassName = params.getString(WorkerSchedulerService.EXTRA_WORKER_CLASS_NAME);
                Log.i(TAG, String.format("Worker (%s) started.", workerClassName));
            }

            final Class cls;
            {
                String className = getInputData().getString(EXTRA_CLASS_NAME);
                // A request not built by these helpers carries no class name; Result.failure()
                // ends the work without retry.
                if (className == null) {
                    Log.e(TAG, "No widget's class provided for update.");
                    return completer.set(Result.failure());
                }
                try {
                    cls = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return completer.set(Result.failure());
                }
            }

            // A false result cancels the recurring schedule for this class so it stops firing
            // every 30 seconds.
            if (!AppWidgetUtils.updateAllAppWidgets(getApplicationContext(), cls)) {
                Log.i(TAG, String.format("Worker (%s) cancelled.", workerClassName));
                stop(getApplicationContext(), cls);
                return completer.set(Result.failure());
            }

            Log.i(TAG, String.format("Worker (%s) finished", workerClassName));
            return completer.set(Result.success());
        });
    }
}
