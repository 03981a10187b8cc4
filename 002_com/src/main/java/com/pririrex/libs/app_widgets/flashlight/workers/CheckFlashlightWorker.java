/*
 * Schedules a recurring WorkManager job through WorkerSchedulerService that refreshes every
 * instance of a given AppWidgetProvider class, and cancels the job once a widget update reports
 * false. Each run first refreshes the widgets. A background UpdateThread then binds
 * FlashlightSwitcherService, waits until the service is connected and has reported the flash state
 * through its event listener, and refreshes the widgets again before completing the work future.
 * The service binding and last known flash state live in worker fields shared by the thread and
 * the binder callbacks. The widget class travels as its name in the work input data and is loaded
 * back with Class.forName.
 */
package com.pririrex.libs.app_widgets.flashlight.workers;

import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.pririrex.libs.app_widgets.flashlight.services.FlashlightSwitcherService;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.services.WorkerSchedulerService;

import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;

public class CheckFlashlightWorker extends ListenableWorker {
    private static final String CLASSNAME = "com.pririrex.libs." + "app_widgets" + ".flashlight.workers" +
            ".CheckFlashlightWorker";
    private static final String TAG = "CheckFlashlightWorker";
    /**
     * Input-data key for the widget provider class name that startWork loads back with
     * Class.forName.
     */
    private static final String EXTRA_CLASS_NAME = CheckFlashlightWorker.class.getName() + ".CLASS_NAME";

    /**
     * Serves as both the recurring period and the longest wait for the service state: 30 000 ms,
     * scheduled as 30 seconds.
     */
    private static final long WORKER_INTERVAL_MS = 30 * 1000L;

    private IWakeLockService mFlashlightSwitcherService;
    /**
     * Null until the service reports a state after connecting; the wait loop in UpdateThread
     * depends on it.
     */
    private Boolean mFlashOn;

    public CheckFlashlightWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void schedule(Context context, Class<? extends AppWidgetProvider> clazz, int[] appWidgetIds) {
        schedule(context, clazz, appWidgetIds, true);
    }

    private static void schedule(Context context, Class<? extends AppWidgetProvider> clazz, int[] appWidgetIds,
                                 boolean delay) {
        Log.i(TAG, String.format("Worker for updating %s scheduled.", clazz.getName()));

        WorkerSchedulerService.Builder builder = new WorkerSchedulerService.Builder(context,
                CheckFlashlightWorker.class)
                .tagExtra(String.format("%s%s", clazz.getName(), delay ? "" : "now"))
                .appWidgetIds(appWidgetIds)
                .addExtra(EXTRA_CLASS_NAME, clazz.getName());
        if (delay) {
            // Converts the interval to whole seconds, so 30000 ms gives 30.
            int seconds = Math.round(WORKER_INTERVAL_MS / 1000f);
            builder.recurring().delay(seconds);
        }
        builder.schedule();
    }

    public static void startNow(Context context, Class<? extends AppWidgetProvider> clazz, int[] appWidgetIds) {
        schedule(context, clazz, appWidgetIds, false);
    }

    /**
     * The delay flag must match the one used when scheduling, because it selects the tag that
     * identifies the work to cancel.
     */
    public static void stop(Context context, Class<? extends AppWidgetProvider> clazz, int[] appWidgetIds,
                            boolean delay) {
        Log.i(TAG, String.format("Worker for updating %s stopped.", clazz.getName()));
        new WorkerSchedulerService.Builder(context, CheckFlashlightWorker.class)
                .tagExtra(String.format("%s%s", clazz.getName(), delay ? "" : "now"))
                .appWidgetIds(appWidgetIds)
                .cancel();
    }

    public static void stopAll(Context context, Class<? extends AppWidgetProvider> clazz, int[] appWidgetIds) {
        // Cancels both tag variants, the immediate one and the recurring one.
        stop(context, clazz, appWidgetIds, false);
        stop(context, clazz, appWidgetIds, true);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            Data inputData = getInputData();

            String workerClassName = inputData.getString(WorkerSchedulerService.EXTRA_WORKER_CLASS_NAME);
            Log.i(TAG, String.format("Worker (%s) started.", workerClassName));

            String className = inputData.getString(EXTRA_CLASS_NAME);
            // Without a class name there is nothing to update, so the run fails.
            if (className == null) {
                Log.e(TAG, "No widget's class provided for update.");
                return completer.set(Result.failure());
            }

            Class<? extends AppWidgetProvider> clazz;
            try {
                clazz = (Class<? extends AppWidgetProvider>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.getMessage(), e);
                return completer.set(Result.failure());
            }

            int[] appWidgetIds = inputData.getIntArray(WorkerSchedulerService.EXTRA_APP_WIDGET_IDS);
            // A false result from updateAllAppWidgets is treated as cancellation: all work for the
            // class is stopped and the run fails.
            boolean isCancelled = !AppWidgetUtils.updateAllAppWidgets(getApplicationContext(), clazz);

            if (isCancelled) {
                Log.i(TAG, String.format("Worker (%s) cancelled.", workerClassName));
                stopAll(getApplicationContext(), clazz, appWidgetIds);
                return completer.set(Result.failure());
            } else {
                // The completer is not set here; UpdateThread sets it after it has refreshed the
                // widgets with the service's flash state.
                UpdateThread t = new UpdateThread(getApplicationContext(), completer, clazz, appWidgetIds);
                t.start();
            }

            Log.i(TAG, String.format("Worker (%s) finished", workerClassName));
            // CallbackToFutureAdapter uses the returned object only as a debug tag; the actual
            // result comes later from the thread.
            return completer;
        });
    }

    @Override
    public void onStopped() {

    }

    private class UpdateThread extends Thread implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Clears any earlier state so the wait loop in run keeps waiting until the listener
            // reports a fresh value.
            mFlashOn = null;
            mFlashlightSwitcherService = IWakeLockService.Stub.asInterface(service);
            try {
                mFlashlightSwitcherService.registerEventListener(mFlashlightSwitcherServiceEventListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mFlashlightSwitcherService = null;
            mFlashOn = null;
        }

        @Override
        public void run() {
            try {
                // Binding is asynchronous and onServiceConnected arrives later, which is why run
                // then polls the shared fields.
                mContext.bindService(new Intent(mContext, FlashlightSwitcherService.class), this,
                        Context.BIND_AUTO_CREATE);
                long add = System.currentTimeMillis();
                // Waits for the service and the flash state, at most one worker interval.
                while (mFlashlightSwitcherService == null || mFlashOn == null) {
                    try {
                        Thread.sleep(50);
                        if (Thread.currentThread().isInterrupted())
                            return;
                        // After one worker interval of 30 s the loop stops waiting, and the
                        // widgets are updated with whatever state is known.
                        if (System.currentTimeMillis() - add >= WORKER_INTERVAL_MS)
                            break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        mCompleter.set(Result.failure());
                        break;
                    }
                }

                // Follows the same cancellation rule as startWork: a false result stops every
                // schedule for the class.
                if (!AppWidgetUtils.updateAllAppWidgets(mContext, mClazz)) {
                    stopAll(mContext, mClazz, mAppWidgetIds);
                    mCompleter.set(Result.failure());
                    return;
                }
            } finally {
                try {
                    // Unbinding runs on every exit path, including the early returns; any error it
                    // throws is only printed.
                    mContext.unbindService(this);
                } catch (Throwable fatal) {
                    fatal.printStackTrace();
                }
            }

            mCompleter.set(Result.success());
        }

        UpdateThread(Context context, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer,
                     Class<? extends AppWidgetProvider> clazz, int[] appWidgetIds) {
            mContext = context;
            mCompleter = completer;
            mClazz = clazz;
            mAppWidgetIds = appWidgetIds;
        }

        private final Context mContext;
        private final CallbackToFutureAdapter.Completer<ListenableWorker.Result> mCompleter;
        private final Class<? extends AppWidgetProvider> mClazz;
        private final int[] mAppWidgetIds;
        /**
         * Service callbacks read FLASH_ON into mFlashOn, and a non-null value ends the wait loop
         * in run.
         */
        private final IWakeLockServiceEventListener mFlashlightSwitcherServiceEventListener =
                new IWakeLockServiceEventListener.Stub() {
                    @Override
                    public void onStateChanged(int state) {
                        try {
                            mFlashOn = mFlashlightSwitcherService.getBooleanValue("FLASH_ON");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onMessage(Message msg) {
                        // Only messages with what equal to 0 cause the flash state to be read
                        // again.
                        if (msg.what == 0) {
                            try {
                                mFlashOn = mFlashlightSwitcherService.getBooleanValue("FLASH_ON");
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
    }
}
