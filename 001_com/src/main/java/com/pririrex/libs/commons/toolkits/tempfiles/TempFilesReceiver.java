/*
 * Turns alarms and boot completion into runs of TempFilesCleanerService.
 * scheduleToCleanUpTempFiles sets a wake-up alarm that broadcasts ACTION_CLEAN_UP_CACHE_FILES back
 * to this receiver. onReceive then takes a partial wake lock and starts the cleaner service, which
 * calls scheduleToCleanUpTempFiles again when it finishes.
 */
package com.pririrex.libs.commons.toolkits.tempfiles;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pririrex.libs.commons.utils.WakeLocks;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TempFilesReceiver extends BroadcastReceiver {

    private static final String CLASSNAME = TempFilesReceiver.class.getName();

    public static final String ACTION_CLEAN_UP_CACHE_FILES = CLASSNAME + ".CLEAN_UP_CACHE_FILES";

    // The task id is appended to this URI as a path to form the intent data. The same id yields a
    // matching PendingIntent, so its alarm is replaced, while a different id gets an alarm of its
    // own.
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

    /**
     * Schedules the next run.
     *
     * @param context  context.
     * @param taskId   it is used to build the intent data to identify the task.
     * @param runAfter run at this time.
     */
    public static final void scheduleToCleanUpTempFiles(final Context context,
                                                        final Object taskId,
                                                        final long runAfter) {
        // A time earlier than now is dropped, and no alarm is set.
        if (runAfter >= System.currentTimeMillis()) {
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_CLEAN_UP_CACHE_FILES, DUMMY_URI.buildUpon().appendPath(taskId.toString()).build(),
                            context, TempFilesReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            final AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            // RTC_WAKEUP fires at wall-clock time even when the device sleeps. set replaces any
            // existing alarm for an equal PendingIntent.
            alarmManager.set(AlarmManager.RTC_WAKEUP, runAfter, pendingIntent);
        }
    }// scheduleToCleanUpTempFiles()

    /*
     * (non-Javadoc)
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || ACTION_CLEAN_UP_CACHE_FILES.equals(action)) {
            // The wake lock is taken before the service starts, so the CPU stays awake until the
            // service runs.
            WakeLocks.acquirePartialWakeLockFor1Minute(context);
            TempFilesCleanerService.startToCleanUpTempFiles(context);
        }
    }// onReceive()

}
