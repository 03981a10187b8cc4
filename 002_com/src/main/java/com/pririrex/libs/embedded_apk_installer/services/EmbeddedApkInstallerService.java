/*
 * Copies an APK stored as a raw resource into an expiring temp file under the external cache and
 * opens it with the system package installer; the class runs as a WakeLockService. onStartCommand
 * submits one ApkFileExtractor task at a time and keeps its Future in mCurrentTask. A cancel
 * intent interrupts that Future and stops the service. The task reports through an ongoing
 * notification and through messages to bound clients: MSG_UPDATE_PROGRESS with a percentage, then
 * -3 on failure, -2 on cancel or -1 on completion. The overridden stop hooks use an alarm that
 * delivers ACTION_STOP_SELF five seconds after scheduling.
 */
package com.pririrex.libs.embedded_apk_installer.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import android.support.v4.app.NotificationCompat;

import com.pririrex.libs.commons.utils.Files;
import com.pririrex.libs.commons.utils.IntentUtils;
import com.pririrex.libs.embedded_apk_installer.Constants;
import com.pririrex.libs.embedded_apk_installer.R;

import bratania.android.simpleprovider.HellFileProvider;
import bratania.android.tfp.TempFileCleanerService;
import bratania.android.tfp.TempFileProvider;
import bratania.android.wls.WakeLockService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Future;

/**
 * Extracts an APK file bundled as a raw resource into a temporary file and starts the installer
 * for it. The current task can be cancelled by the user.
 * <p>
 * Clients bind to this service through the {@link bratania.android.wls.IWakeLockService} stub.
 */
public class EmbeddedApkInstallerService extends WakeLockService {

    private static final String CLASSNAME = EmbeddedApkInstallerService.class.getName();

    public static final String ACTION_EXTRACT_AND_INSTALL_APK_FILE = CLASSNAME + ".EXTRACT_AND_INSTALL_APK_FILE";

    public static final String EXTRA_RES_ID_APK_FILE = CLASSNAME + ".RES_ID_APK_FILE";

    public static final String EXTRA_NOTIFICATION_TITLE = CLASSNAME + ".NOTIFICATION_TITLE";

    public static final String ACTION_CANCEL_CURRENT_TASK = CLASSNAME + ".CANCEL_CURRENT_TASK";

    public static final int MSG_UPDATE_PROGRESS = 0;

    public static final String EXTRA_PROGRESS = CLASSNAME + ".PROGRESS";

    /**
     * Subdirectory of the external cache in which TempFileProvider creates each extracted file.
     */
    public static final String DIR_TEMP_FILES = "EmbeddedApkInstaller.7edcc0e9-d4d5-4b06-a3a8-01817f8ace91.temp-files";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so each extracted APK carries an expiry 30 minutes after
     * extraction starts.
     */
    public static final long TEMP_FILE_CACHE_TIME = 30 * 60 * 1000L;

    private static final long MIN_FREE_SPACE = 20 * 1024 * 1024;

    /**
     * Tag and id together name the single progress notification, so each update replaces the
     * previous one and run's cancel removes it.
     */
    private static final String NOTIFICATION_TAG = "7edcc0e9-d4d5-4b06-a3a8-01817f8ace91." + CLASSNAME;

    private static final int NOTIFICATION_ID__APK_FILE_EXTRACTOR = 1;

    /**
     * Minimum time between two progress updates, see
     * {@link ApkFileExtractor#showNotification(boolean)}.
     */
    private static final long NOTIFICATIONS_MIN_PERIOD = 500;

    /**
     * Use this method for flexibility in customizing the intent.
     */
    public static final Intent newIntentToExtractAndInstallApkFile(Context context, int resIdApkFile, CharSequence title) {
        return new Intent(ACTION_EXTRACT_AND_INSTALL_APK_FILE, null, context, EmbeddedApkInstallerService.class)
                .putExtra(EXTRA_RES_ID_APK_FILE, resIdApkFile)
                .putExtra(EXTRA_NOTIFICATION_TITLE, title);
    }//newIntentToExtractAndInstallApkFile()

    public static final void startToExtractAndInstallApkFile(Context context, int resIdApkFile, CharSequence title) {
        context.startService(newIntentToExtractAndInstallApkFile(context, resIdApkFile, title));
    }//startToExtractAndInstall()

    /**
     * Use this method for flexibility in customizing the intent.
     */
    public static final Intent newIntentToCancelCurrentTask(Context context) {
        return new Intent(ACTION_CANCEL_CURRENT_TASK, null, context, EmbeddedApkInstallerService.class);
    }//newIntentToCancelCurrentTask()

    public static final void startToCancelCurrentTask(Context context) {
        context.startService(newIntentToCancelCurrentTask(context));
    }//startToCancelCurrentTask()

    /**
     * Future of the running extraction, or null when none; onStartCommand sets it, the task clears
     * it when it ends, and the cancel action reads it.
     */
    private Future mCurrentTask;

    private class ApkFileExtractor implements Runnable {

        private final Intent mIntent;
        /**
         * Fixed at construction so the notification timestamp stays the same across updates.
         */
        private final long mStartTime = System.currentTimeMillis();
        /**
         * Stream size from available(); doMainTask treats 0 as failure, and showNotification shows
         * an indeterminate bar while it is still 0.
         */
        private int mFileSize = 0;
        private int mBytesWritten = 0;
        /**
         * Outcome flags read by run to pick the final message; failure is checked before
         * cancellation.
         */
        private boolean mFailed = false;
        private boolean mCancelled = false;
        private NotificationManager mNotificationManager;
        private Bitmap mLargeIcon;

        public ApkFileExtractor(Intent intent) {
            mIntent = intent;
        }//constructor

        /**
         * Expected failures return early with mFailed or mCancelled set instead of throwing; I/O
         * errors propagate to run, which counts them as failures.
         */
        private void doMainTask() throws IOException {
            /* ++ CREATE NOTIFICATION ++
             */
            showNotification(false);
            /* -- END -- */

            int resIdApkFile = mIntent.getIntExtra(EXTRA_RES_ID_APK_FILE, 0);

            // Resource id 0 from a missing extra makes this throw Resources.NotFoundException,
            // which run records as a failure.
            InputStream is = getResources().openRawResource(resIdApkFile);
            try {
                mFileSize = is.available();
                if (mFileSize == 0) {
                    mFailed = true;
                    return;
                }//if

                long timeExpiredApkTempFile = System.currentTimeMillis() + TEMP_FILE_CACHE_TIME;
                // A null cache directory or a null temp file ends the task as failed before
                // anything is written.
                File externalCacheDir = Files.getExternalCacheDir(getContext(), DIR_TEMP_FILES);
                File apkTempFile = externalCacheDir == null ? null : TempFileProvider.newTempFile(
                        getContext(),
                        externalCacheDir,
                        timeExpiredApkTempFile,
                        "7edcc0e9-d4d5-4b06-a3a8-01817f8ace91");
                if (apkTempFile == null) {
                    mFailed = true;
                    return;
                }//if

                OutputStream os = new BufferedOutputStream(new FileOutputStream(apkTempFile));
                try {
                    long timeUpdateUI = System.currentTimeMillis();
                    int length;
                    byte buffer[] = new byte[8192];
                    // read returns -1 only at end of stream; a zero-length read just loops again.
                    while ((length = is.read(buffer)) >= 0) {
                        // Checked once per 8 KiB chunk: cancel(true) on the Future interrupts this
                        // thread, and isDestroyed() reporting true also stops the copy; the
                        // partial file is deleted.
                        if (Thread.currentThread().isInterrupted() || isDestroyed()) {
                            mCancelled = true;
                            apkTempFile.delete();
                            return;
                        }//if
                        os.write(buffer, 0, length);
                        mBytesWritten += length;

                        // Limits updates to one every 500 ms; e.g. 4,000,000 of 8,000,000 bytes
                        // gives 400,000,000F / 8,000,000 = 50. The float multiply avoids the int
                        // overflow that mBytesWritten * 100 would hit past about 21 MB.
                        if (System.currentTimeMillis() - timeUpdateUI >= NOTIFICATIONS_MIN_PERIOD) {
                            timeUpdateUI = System.currentTimeMillis();
                            showNotification(false);
                            Message msg = Message.obtain(null, MSG_UPDATE_PROGRESS);
                            msg.getData().putInt(
                                    EXTRA_PROGRESS,
                                    (int) ((mBytesWritten * 100F) / mFileSize));
                            sendMsg(msg);
                        }//if
                    }//while

                    Files.setReadable(apkTempFile, true, false);

                    Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? new HellFileProvider.UriBuilder(getContext(), apkTempFile).build()
                            : Uri.fromFile(apkTempFile);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service, and
                    // the read-permission flag lets the installer open the content URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .setDataAndType(uri, Constants.MIME_TYPE_APK);
                    EmbeddedApkInstallerService.this.startActivity(intent);

                    // The cleanup run is set one second past the expiry given to newTempFile, so
                    // it falls after that time has passed.
                    TempFileCleanerService.scheduleToCleanupTempFiles(getContext(),
                            timeExpiredApkTempFile + (1 * 1000L));
                } finally {
                    os.close();
                }//try-finally
            } finally {
                is.close();
            }//try-finally
        }//doMainTask()

        private void showNotification(boolean completed) {
            /* ++ UPDATE NOTIFICATION ++
             */
            CharSequence notificationTitle;
            // An empty or missing title falls back to the caching caption.
            if (TextUtils.isEmpty(notificationTitle = mIntent.getCharSequenceExtra(EXTRA_NOTIFICATION_TITLE)))
                notificationTitle = getString(R.string.nw__embedded_apk_installer__text__caching);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext());

            // Only on the first call: sets the ticker and draws the app icon into a bitmap that
            // later updates reuse and run recycles.
            if (mLargeIcon == null) {
                notificationBuilder.setTicker(notificationTitle);
                Drawable appIcon = getApplicationInfo().loadIcon(getPackageManager());
                mLargeIcon = Bitmap.createBitmap(
                        appIcon.getIntrinsicWidth(),
                        appIcon.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mLargeIcon);
                appIcon.setBounds(0, 0, mLargeIcon.getWidth(), mLargeIcon.getHeight());
                appIcon.draw(canvas);
            }//if

            // Tapping the notification sends the cancel intent; ongoing is cleared only for the
            // final failure notification so the user can dismiss it.
            notificationBuilder
                    .setContentTitle(notificationTitle)
                    .setWhen(mStartTime)
                    .setContentIntent(PendingIntent.getService(
                            getContext(),
                            0,
                            newIntentToCancelCurrentTask(getContext()),
                            IntentUtils.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT)))
                    .setLargeIcon(mLargeIcon)
                    .setSmallIcon(R.drawable.nw__embedded_apk_installer__ic_stat_file_caching)
                    .setOngoing(!completed)
                    .setAutoCancel(true);

            if (mFailed) {
                notificationBuilder.setContentText(
                        getString(R.string.nw__embedded_apk_installer__msg__failed_try_again));
            } else {
                notificationBuilder.setContentText(
                        getString(R.string.nw__embedded_apk_installer__msg__tap_to_cancel));

                // Shows a determinate percentage once the size is known, e.g. 2,048 of 8,192 bytes
                // shows 25; before that the bar is indeterminate.
                if (mFileSize > 0)
                    notificationBuilder.setProgress(
                            100,//max
                            (int) ((mBytesWritten * 100F) / mFileSize), //progress
                            false//indeterminate
                    );
                else
                    notificationBuilder.setProgress(
                            0,//max
                            0,//progress
                            true//indeterminate
                    );
            }//if-else

            mNotificationManager.notify(
                    NOTIFICATION_TAG,
                    NOTIFICATION_ID__APK_FILE_EXTRACTOR,
                    notificationBuilder.build());
            /* -- END -- */
        }//showNotification()

        @Override
        public void run() {
            try {
                // Fetched before doMainTask because its first step posts a notification.
                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                try {
                    doMainTask();
                } catch (Throwable e) {
                    Log.e(CLASSNAME, e.getMessage(), e);
                    mFailed = true;
                }//try-catch

                if (mFailed) {
                    showNotification(true);

                    // Task failed
                    sendMsg(-3);
                } else {
                    /* ++ REMOVE NOTIFICATION ++
                     */
                    mNotificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID__APK_FILE_EXTRACTOR);
                    /* -- END -- */

                    // Task cancelled (-2) or completed (-1)
                    sendMsg(mCancelled ? -2 : -1);
                }//if-else
            } finally {
                // Recycled in finally so the icon bitmap is released on every outcome.
                if (mLargeIcon != null)
                    mLargeIcon.recycle();
            }//try-finally
        }//run()

    }//ApkFileExtractor

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handed to the base class unchanged.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        Log.d(CLASSNAME, "onStartCommand() >> " + intent);

        if (ACTION_EXTRACT_AND_INSTALL_APK_FILE.equals(intent.getAction())) {
            // Only start a new task while the service is idle (-1) and no task is pending
            if (getServiceState() != STATE_IDLE
                    || mCurrentTask != null)
                return START_NOT_STICKY;

            // The anonymous subclass clears mCurrentTask when run ends, whether it returns or
            // throws, so the next extract request is accepted.
            mCurrentTask = submitCommand(new ApkFileExtractor(intent) {
                @Override
                public void run() {
                    try {
                        super.run();
                    } finally {
                        mCurrentTask = null;
                    }//try-finally
                }//run()
            });
        } else if (ACTION_CANCEL_CURRENT_TASK.equals(intent.getAction())) {
            {
               /* Cancel the current task, then shut the service down as soon as possible.
                */
                Future currentTask = mCurrentTask;
                // cancel(true) interrupts the worker thread, which doMainTask notices at its next
                // chunk; stopSelf runs even when no task is pending.
                if (currentTask != null)
                    currentTask.cancel(true);
                stopSelf();
            }
        } else
            return super.onStartCommand(intent, flags, startId);

        return START_NOT_STICKY;
    }//onStartCommand()

    /**
     * Sets an RTC_WAKEUP alarm five seconds ahead that sends ACTION_STOP_SELF back to this
     * service; FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so only the latest
     * schedule stands.
     */
    @Override
    protected void scheduleToStopSelf() {
        /* ++ SCHEDULE TO STOP SELF ++
         */
        PendingIntent pendingAction = PendingIntent.getService(
                this,
                0,
                new Intent(ACTION_STOP_SELF, null, this, getClass()),
                IntentUtils.withImmutable(PendingIntent.FLAG_CANCEL_CURRENT));
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + (5 * 1000L),
                pendingAction);
        /* -- END -- */
    }//scheduleToStopSelf()

    /**
     * Builds an intent equal to the one in scheduleToStopSelf, because AlarmManager.cancel matches
     * alarms by intent equality.
     */
    @Override
    protected void cancelScheduleToStopSelf() {
        PendingIntent pendingAction = PendingIntent.getService(
                this,
                0,
                new Intent(ACTION_STOP_SELF, null, this, getClass()),
                IntentUtils.withImmutable(PendingIntent.FLAG_CANCEL_CURRENT));
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pendingAction);
    }//cancelScheduleToStopSelf()

}//EmbeddedApkInstallerService
