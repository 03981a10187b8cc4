/*
 * Copies an APK stored as a raw resource into an expiring temp file in the external cache and
 * hands it to the system installer with an ACTION_VIEW intent. onStartCommand submits one
 * ApkFileExtractor at a time through the inherited submitCommand, keeping its Future in
 * mCurrentTask. A cancel intent, sent by the activity or by tapping the notification, cancels that
 * Future and stops the service. While copying, the extractor keeps a single ongoing notification
 * updated and sends progress messages. It ends by sending -1 for success, -2 for cancellation or
 * -3 for failure to registered listeners.
 */
package com.pririrex.libs.embedded_apk_installer.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.pririrex.libs.commons.utils.Files;
import com.pririrex.libs.embedded_apk_installer.Constants;
import com.pririrex.libs.embedded_apk_installer.R;

import bratania.android.temp_file_provider.TempFileProvider;
import bratania.android.temp_file_provider.TempFilesCleanerService;
import bratania.android.wake_lock_service.WakeLockService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Future;

public class EmbeddedApkInstallerService extends WakeLockService {

    private static final String CLASSNAME = EmbeddedApkInstallerService.class.getName();

    public static final String ACTION_EXTRACT_AND_INSTALL_APK_FILE = CLASSNAME + ".EXTRACT_AND_INSTALL_APK_FILE";
    public static final String EXTRA_RES_ID_APK_FILE = CLASSNAME + ".RES_ID_APK_FILE";
    public static final String EXTRA_NOTIFICATION_TITLE = CLASSNAME + ".NOTIFICATION_TITLE";
    public static final String ACTION_CANCEL_CURRENT_TASK = CLASSNAME + ".CANCEL_CURRENT_TASK";
    public static final String EXTRA_PROGRESS = CLASSNAME + ".PROGRESS";

    public static final Intent newIntentToExtractAndInstallApkFile(Context context,
                                                                   int resIdApkFile,
                                                                   CharSequence notificationTitle) {
        return new Intent(ACTION_EXTRACT_AND_INSTALL_APK_FILE, null, context,
                EmbeddedApkInstallerService.class)
                .putExtra(EXTRA_RES_ID_APK_FILE, resIdApkFile)
                .putExtra(EXTRA_NOTIFICATION_TITLE, notificationTitle);
    }

    public static final void startToExtractAndInstallApkFile(Context context,
                                                             int resIdApkFile,
                                                             CharSequence notificationTitle) {
        context.startService(newIntentToExtractAndInstallApkFile(context, resIdApkFile, notificationTitle));
    }

    public static final Intent newIntentToCancelCurrentTask(Context context) {
        return new Intent(ACTION_CANCEL_CURRENT_TASK, null, context, EmbeddedApkInstallerService.class);
    }

    public static final void startToCancelCurrentTask(Context context) {
        context.startService(newIntentToCancelCurrentTask(context));
    }

    /**
     * Message id for progress updates; the Bundle carries EXTRA_PROGRESS as a whole percentage of
     * mFileSize.
     */
    public static final int MSG_UPDATE_PROGRESS = 0;
    public static final String DIR_TEMP_FILES =
            "EmbeddedApkInstaller." + "7edcc0e9-d4d5-4b06-a3a8-01817f8ace91" + ".temp-files";
    public static final long TEMP_FILE_CACHE_TIME = 30 * 60 * 1000l;

    /**
     * Notification and progress updates are sent at most once per 500 ms of copying, not once per
     * buffer.
     */
    private static final long NOTIFICATIONS_MIN_PERIOD = 500l;
    private static final long MIN_FREE_SPACE = 20 * 1024 * 1024l; // 20MB
    /**
     * Tag and id together name the one notification, so each showNotification call replaces it and
     * cancel removes it.
     */
    private static final int NOTIFICATION_ID__APK_FILE_EXTRACTOR = 1;
    private static final String NOTIFICATION_TAG =
            "4c470c59-48c7-4d3b-b9a5-726baad3e29e." + CLASSNAME;

    /**
     * Set when a task is submitted and cleared by the task itself in a finally block; read by both
     * the main thread and the worker.
     */
    private Future mCurrentTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        Log.d(CLASSNAME, "onStartCommand() >> " + intent);
        if (ACTION_EXTRACT_AND_INSTALL_APK_FILE.equals(intent.getAction())) {
            // Only start a new task while the service is idle
            if (getServiceState() == -1 && mCurrentTask == null) {
                // The wrapper clears mCurrentTask however run ends, including on exceptions, so a
                // later extract request is accepted again; requests arriving while a task runs are
                // ignored.
                mCurrentTask = submitCommand(new ApkFileExtractor(intent) {
                    @Override
                    public void run() {
                        try {
                            super.run();
                        } finally {
                            mCurrentTask = null;
                        }
                    }
                });
            }
        } else if (ACTION_CANCEL_CURRENT_TASK.equals(intent.getAction())) {
            // Copied to a local first because the worker may set mCurrentTask to null between the
            // check and cancel; cancel(true) interrupts the worker, which the copy loop checks.
            Future currentTask = mCurrentTask;
            if (currentTask != null) currentTask.cancel(true);
            stopSelf();
        } else return super.onStartCommand(intent, flags, startId);
        // Both handled actions return START_NOT_STICKY, so the system does not restart the service
        // with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private class ApkFileExtractor implements Runnable {

        private final Intent mIntent;
        /**
         * Captured once so every notification update shows the same start time via setWhen.
         */
        private final long mStartTime = System.currentTimeMillis();
        private NotificationManager mNotificationManager;
        private Bitmap mLargeIcon;
        /**
         * Stays 0 until the resource's available byte count is read, which makes the first
         * notification show an indeterminate bar.
         */
        private int mFileSize = 0;
        private int mBytesWritten = 0;
        private boolean mFailed = false;
        private boolean mCancelled = false;

        public ApkFileExtractor(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            try {
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    doMainTask();
                } catch (Throwable t) {
                    Log.e(CLASSNAME, t.getMessage(), t);
                    mFailed = true;
                }
                // On failure the notification is reposted as dismissable with the retry text and
                // listeners get -3; otherwise the notification is removed and listeners get -2 if
                // the copy loop saw a cancel, else -1.
                if (mFailed) {
                    showNotification(true);
                    sendSimpleMessage(-3);
                } else {
                    mNotificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID__APK_FILE_EXTRACTOR);
                    sendSimpleMessage(mCancelled ? -2 : -1);
                }
            } finally {
                if (mLargeIcon != null) mLargeIcon.recycle();
            }
        }

        private void doMainTask() throws IOException {
            // Posted before the size is known, so it shows an indeterminate progress bar.
            showNotification(false);
            int resIdApkFile = mIntent.getIntExtra(EXTRA_RES_ID_APK_FILE, 0);
            InputStream is = getResources().openRawResource(resIdApkFile);
            try {
                // available() gives the byte count used as the 100% mark; 0 is treated as failure,
                // which also keeps the percentage divisions below from dividing by zero.
                mFileSize = is.available();

                if (mFileSize == 0) {
                    mFailed = true;
                    return;
                }

                File tempFile = null;
                // The temp file expires 30 minutes (1,800,000 ms) from now; the cleanup scheduled
                // after the install intent uses the same time plus one second.
                long expirationDate = System.currentTimeMillis() + TEMP_FILE_CACHE_TIME;
                File dirTempFiles = Files.getExternalCacheDir(getContext(), DIR_TEMP_FILES);
                if (dirTempFiles != null) tempFile = TempFileProvider.newTempFile(
                        getContext(),
                        dirTempFiles,
                        expirationDate,
                        "7edcc0e9-d4d5-4b06-a3a8-01817f8ace91");

                // Getting no external cache directory, or no file from the provider, ends the task
                // as a failure.
                if (tempFile == null) {
                    mFailed = true;
                    return;
                }

                OutputStream bufferedOS = new BufferedOutputStream(new FileOutputStream(tempFile));
                try {
                    int numBytesRead;
                    long currentTime;
                    long lastUpdateTime = System.currentTimeMillis();
                    byte[] buffer = new byte[8 * 1024];
                    while ((numBytesRead = is.read(buffer)) >= 0) {
                        // Checked after each read but before its write, so a cancel discards the
                        // last chunk and deletes the partial file; returning here runs both
                        // finally blocks, closing the streams.
                        if (Thread.currentThread().isInterrupted() || isDestroyed()) {
                            mCancelled = true;
                            tempFile.delete();
                            return;
                        }
                        bufferedOS.write(buffer, 0, numBytesRead);
                        mBytesWritten += numBytesRead;
                        currentTime = System.currentTimeMillis();
                        if (currentTime - lastUpdateTime >= NOTIFICATIONS_MIN_PERIOD) {
                            lastUpdateTime = currentTime;
                            showNotification(false);
                            Bundle msg = new Bundle();
                            // Float math keeps mBytesWritten * 100 from overflowing an int; e.g.
                            // 3,000,000 of 4,000,000 bytes gives 75.
                            msg.putInt(EXTRA_PROGRESS, (int) (mBytesWritten * 100f / mFileSize));
                            sendSimpleMessage(EmbeddedApkInstallerService.MSG_UPDATE_PROGRESS, msg);
                        }
                    }

                    // The installer runs outside this app and opens the file through a file: URI,
                    // so the file's read permission is adjusted before the intent is sent.
                    Files.setReadable(tempFile, true, false);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK is required when starting an activity from a service context;
                    // EXCLUDE_FROM_RECENTS keeps the installer screen out of the recent-apps list.
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.setDataAndType(Uri.fromFile(tempFile), Constants.MIME_TYPE_APK);
                    startActivity(intent);
                    // Cleanup is scheduled one second after the expiry time, i.e. 30 minutes and 1
                    // second after expirationDate was computed.
                    TempFilesCleanerService.scheduleToCleanupTempFiles(getContext(), 1000l + expirationDate);
                } finally {
                    bufferedOS.close();
                }
            } finally {
                is.close();
            }
        }

        private void showNotification(boolean failed) {
            CharSequence title = mIntent.getCharSequenceExtra(EXTRA_NOTIFICATION_TITLE);
            if (TextUtils.isEmpty(title))
                title = getString(R.string.nw__embedded_apk_installer__text__caching);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
            // The ticker and large icon are set up only on the first call; later calls reuse the
            // bitmap, which run recycles when the task ends.
            if (mLargeIcon == null) {
                builder.setTicker(title);
                ApplicationInfo ai = getApplicationInfo();
                Drawable icon = ai.loadIcon(
                        EmbeddedApkInstallerService.this.getPackageManager());
                // The app icon drawable is rendered at its intrinsic size into an ARGB_8888
                // bitmap, since setLargeIcon takes a Bitmap.
                mLargeIcon = Bitmap.createBitmap(
                        icon.getIntrinsicWidth(),
                        icon.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mLargeIcon);
                icon.setBounds(
                        0,
                        0,
                        mLargeIcon.getWidth(),
                        mLargeIcon.getHeight());
                icon.draw(canvas);
            }
            builder
                    .setContentTitle(title)
                    .setWhen(mStartTime)
                    .setContentIntent(PendingIntent.getService(
                            getContext(),
                            0,
                            newIntentToCancelCurrentTask(getContext()),
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setLargeIcon(mLargeIcon)
                    .setSmallIcon(R.drawable.nw__embedded_apk_installer__ic_stat_file_caching)
                    .setOngoing(!failed)
                    .setAutoCancel(true);

            // Reads the field rather than the failed argument; run passes true only after mFailed
            // is set.
            if (mFailed)
                builder.setContentText(
                        getString(R.string.nw__embedded_apk_installer__msg__failed_try_again));
            else {
                builder.setContentText(
                        getString(R.string.nw__embedded_apk_installer__msg__tap_to_cancel));
                // Once the size is known the bar is determinate, e.g. 8,192 of 16,384 bytes shows
                // 50; before that it is indeterminate.
                if (mFileSize > 0)
                    builder.setProgress(
                            100,
                            (int) (mBytesWritten * 100f / mFileSize),
                            false);
                else builder.setProgress(0, 0, true);
            }

            mNotificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID__APK_FILE_EXTRACTOR, builder.build());
        }

    }

}
