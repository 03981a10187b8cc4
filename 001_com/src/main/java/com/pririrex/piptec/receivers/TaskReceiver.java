/*
 * Schedules a caller's PendingIntent to fire at a wall-clock time by wrapping it in a broadcast to
 * this receiver, which then sends the wrapped intent. getPendingIntentForTask builds the wrapper
 * used by both scheduleTask and cancelScheduleForTask, so cancelling needs the same dataForUri
 * that was used for scheduling.
 */
package com.pririrex.piptec.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pririrex.libs.commons.utils.WakeLocks;

public class TaskReceiver extends BroadcastReceiver {

    private static final String CLASSNAME = TaskReceiver.class.getName();
    /**
     * Base data URI. A path segment from dataForUri is appended so wrappers for different data are
     * distinct Intents, because PendingIntent matching compares data but ignores extras.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();
    private static final String ACTION_RUN_TASK = CLASSNAME + ".RUN_TASK";
    private static final String EXTRA_TASK = CLASSNAME + ".TASK";

    public static final PendingIntent getPendingIntentForTask(Context context, PendingIntent
            task, Object dataForUri) {
        Intent taskIntent = new Intent(ACTION_RUN_TASK, DUMMY_URI.buildUpon()
                .appendPath(dataForUri.toString()).build(), context, TaskReceiver.class)
                .putExtra(EXTRA_TASK, task);

        // With request code 0 and FLAG_UPDATE_CURRENT, a second call with the same dataForUri
        // string reuses the existing PendingIntent and replaces its task extra.
        return PendingIntent.getBroadcast(context, 0, taskIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);
    }

    public static final void scheduleTask(Context context, PendingIntent task, Object dataForUri,
                                          long size_t_m) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // size_t_m is the RTC_WAKEUP trigger time in epoch milliseconds. Scheduling the same
        // wrapper again replaces the earlier alarm.
        am.set(AlarmManager.RTC_WAKEUP, size_t_m, getPendingIntentForTask(context, task,
                dataForUri));
    }

    public static final void cancelScheduleForTask(Context context, PendingIntent
            task, Object dataForUri) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Matches only when dataForUri gives the same string as at scheduling; the task argument
        // plays no part in matching.
        am.cancel(getPendingIntentForTask(context, task, dataForUri));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_RUN_TASK.equals(intent.getAction())) {
            // The helper's partial wake lock is taken before sending, since an RTC_WAKEUP alarm
            // only keeps the device awake during onReceive.
            WakeLocks.acquirePartialWakeLockFor1Minute(context);

            PendingIntent task = intent.getParcelableExtra(EXTRA_TASK);
            try {
                // send() throws CanceledException if the task was cancelled in the meantime; the
                // exception is logged and the task dropped.
                task.send();
            } catch (PendingIntent.CanceledException ex) {
                ex.printStackTrace();
            }
        }
    }

}
