package bratania.android.wake_lock_service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import android.support.annotation.NonNull;

/**
 * Receives commands from {@link AlarmManager} and executes it.
 */
public class CommandReceiver extends BroadcastReceiver {

  private static final String CLASSNAME = CommandReceiver.class.getName();

  /**
   * The URI has an authority and no scheme. Each command id is appended as a path segment, so each
   * id gives a distinct data URI.
   */
  private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

  /**
   * Action: send command to this receiver.<br>
   * The {@code Intent} extras will hold scheduled {@code PendingIntent} command,
   * and {@code long} wake-up time at the key {@link #EXTRA_WAKEUP_TIME} (if
   * any).
   */
  private static final String ACTION_RUN_COMMAND = CLASSNAME + ".RUN_COMMAND";

  /**
   * Extra key: {@code PendingIntent}.
   */
  private static final String EXTRA_COMMAND = CLASSNAME + ".COMMAND";

  /**
   * Extra key: {@code long} wake-up time.
   */
  private static final String EXTRA_WAKEUP_TIME = CLASSNAME + ".WAKEUP_TIME";

  /**
   * Gets a {@code PendingIntent} scheduled with the specified {@code commandId}
   * .
   * 
   * @param context
   *          the calling context.
   * @param command
   *          the command to schedule.
   * @param commandId
   *          a unique ID for the scheduled command.
   * @param wakeupTime
   *          the amount of the wake-up time in milliseconds. Use positive value
   *          to hold a wake lock for a specific duration. No wake lock will be
   *          acquired if the specified value is 0 or negative.
   * @return a {@code PendingIntent}.
   */
  @NonNull
  public static PendingIntent getPendingIntentForCommand(@NonNull Context context,
      @NonNull PendingIntent command, @NonNull Object commandId, long wakeupTime) {
    // Intent matching ignores extras but compares data, so the id in the URI is what separates
    // commands. Reusing an id replaces the earlier PendingIntent's extras through
    // FLAG_UPDATE_CURRENT.
    final Intent intent =
      new Intent(ACTION_RUN_COMMAND, DUMMY_URI.buildUpon().appendPath(commandId.toString()).build(),
          context, CommandReceiver.class).putExtra(EXTRA_COMMAND, command).putExtra(EXTRA_WAKEUP_TIME,
          wakeupTime);
    return PendingIntent.getBroadcast(context, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
  }//getPendingIntentForCommand()

  /**
   * Schedules a command.
   * 
   * @param context
   *          the calling context.
   * @param command
   *          the command to schedule.
   * @param commandId
   *          a unique ID for the scheduled command.
   * @param when
   *          the time (in milliseconds, using the
   *          {@code System.currentTimeMillis()} clock; it must be non-negative)
   *          when the command should be executed.
   * @param wakeupTime
   *          the amount of the wake-up time in milliseconds. Use positive value
   *          to hold a wake lock for a specific duration. If the specified
   *          value is negative, the alarm will not wake up the device.
   */
  public static void scheduleCommand(@NonNull Context context, @NonNull PendingIntent command,
      @NonNull Object commandId, long when, long wakeupTime) {
    final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // From KitKat, set() may be deferred or batched, so setExact keeps the requested time. A
      // negative wake-up time uses RTC and does not wake the device. Zero still uses RTC_WAKEUP
      // but acquires no lock.
      am.setExact(wakeupTime < 0 ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP, when,
          getPendingIntentForCommand(context, command, commandId, wakeupTime));
    } else {
      am.set(wakeupTime < 0 ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP, when,
          getPendingIntentForCommand(context, command, commandId, wakeupTime));
    }
  }//scheduleCommand()

  /**
   * Cancels scheduled command.
   * 
   * @param context
   *          the calling context.
   * @param command
   *          the command to schedule.
   * @param commandId
   *          the unique ID for the scheduled command.
   */
  public static void cancelScheduleForCommand(@NonNull Context context, @NonNull PendingIntent command,
      @NonNull Object commandId) {
    final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Cancelling matches on action, data and component only. The 0L wake-up time and the command
    // extra do not affect which alarm is found.
    am.cancel(getPendingIntentForCommand(context, command, commandId, 0L));
  }//cancelScheduleForCommand()

  @Override
  public void onReceive(Context context, Intent intent) {
    if (ACTION_RUN_COMMAND.equals(intent.getAction())) {
      // Without the WAKE_LOCK permission the command still runs, just without a lock.
      if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) ==
        PackageManager.PERMISSION_GRANTED) {
        // A missing extra reads as 0, which acquires no lock.
        final long wakeupTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0);
        if (wakeupTime > 0) {
          WakeLockService.acquirePartialWakeLock(context, wakeupTime);
        }
      }

      final PendingIntent command = intent.getParcelableExtra(EXTRA_COMMAND);
      try {
        command.send();
      } catch (CanceledException e) {
        e.printStackTrace();
      }
    }
  }//onReceive()

}
