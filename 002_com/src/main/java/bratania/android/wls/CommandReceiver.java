package bratania.android.wls;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * {@code BroadcastReceiver} to execute commands. Commands can be {@link PendingIntent}s or foreground service intents.
 */
public class CommandReceiver extends BroadcastReceiver {

  //-Constants--------------------------------------------------------------------------------------------------------

  private static final String ID = "3f41afaa-eab3189e-c0ff4bcc-06302bd7.CommandReceiver";

  /**
   * Action for scheduling {@link PendingIntent} as command. Extras:
   *
   * <ul>
   * <li>{@link #EXTRA_COMMAND COMMAND}</li>
   * <li>{@link #EXTRA_WAKEUP_TIME WAKEUP_TIME}</li>
   * </ul>
   */
  private static final String ACTION_RUN_COMMAND = ID + ".RUN_COMMAND";
  /**
   * Action for scheduling a service to be started as foreground service. Extras:
   *
   * <ul>
   * <li>{@link #EXTRA_SERVICE SERVICE}</li>
   * <li>{@link #EXTRA_WAKEUP_TIME WAKEUP_TIME}</li>
   * </ul>
   */
  private static final String ACTION_RUN_FOREGROUND_SERVICE = ID + ".RUN_FOREGROUND_SERVICE";

  /**
   * Extra data for the {@link PendingIntent}'s command.
   *
   * <ul>
   * <li>Action: {@link #ACTION_RUN_COMMAND}</li>
   * <li>Data type: {@link PendingIntent}</li>
   * </ul>
   */
  private static final String EXTRA_COMMAND = ID + ".COMMAND";

  /**
   * Extra data for the service's {@link Intent}.
   *
   * <ul>
   * <li>Action: {@link #ACTION_RUN_FOREGROUND_SERVICE}</li>
   * <li>Data type: {@link Intent}</li>
   * </ul>
   */
  private static final String EXTRA_SERVICE = ID + ".SERVICE";

  /**
   * Wake-up time, for acquiring partial wake-lock.
   *
   * <ul>
   * <li>Actions:
   * <ul>
   * <li>{@link #ACTION_RUN_COMMAND}</li>
   * <li>{@link #ACTION_RUN_FOREGROUND_SERVICE}</li>
   * </ul>
   * </li>
   * <li>Data type: {@code long}</li>
   * </ul>
   */
  private static final String EXTRA_WAKEUP_TIME = ID + ".WAKEUP_TIME";

  /**
   * This fixed URI is the base for every scheduled intent. Distinct paths and query values make
   * the intents differ by data, so each command or service gets its own PendingIntent instead of
   * replacing another one.
   */
  private static final Uri DUMMY_URI = new Uri.Builder().authority("wake-lock-service.4c470c59-48c7-4d3b-b9a5-726baad3e29e")
                                                        .appendPath(ID)
                                                        .build();

  //-Public methods---------------------------------------------------------------------------------------------------

  /**
   * Cancels scheduling command.
   *
   * @param context
   *          the context.
   * @param command
   *          the command.
   * @param wildcard
   *          identifier for the command; its {@code toString()} is used.
   */
  public static void cancelScheduleForCommand(Context context, PendingIntent command, Object wildcard) {
    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(
        getPendingIntentForCommand(context, command, wildcard, 0));
  }// cancelScheduleForCommand()

  /**
   * Intents that share a wildcard resolve to the same broadcast PendingIntent, and
   * FLAG_UPDATE_CURRENT replaces its extras. Rescheduling with the same wildcard therefore
   * replaces the earlier command, and cancel must use the same wildcard.
   */
  public static PendingIntent getPendingIntentForCommand(Context context,
                                                         PendingIntent command,
                                                         Object wildcard,
                                                         long wakeupTime) {
    return PendingIntent.getBroadcast(context,
                                      0,
                                      new Intent(ACTION_RUN_COMMAND,
                                                 DUMMY_URI.buildUpon()
                                                          .appendPath(ACTION_RUN_COMMAND)
                                                          .appendQueryParameter(EXTRA_COMMAND,
                                                                                wildcard.toString())
                                                          .build(),
                                                 context,
                                                 CommandReceiver.class).putExtra(EXTRA_COMMAND, command)
                                                                       .putExtra(EXTRA_WAKEUP_TIME,
                                                                                 wakeupTime),
                                      PendingIntent.FLAG_UPDATE_CURRENT);
  }// getPendingIntentForCommand()

  /**
   * Schedules the command in this {@code BroadcastReceiver} to be executed at trigger time.
   *
   * @param context
   *          the context.
   * @param command
   *          the command.
   * @param wildcard
   *          identifier for the command; its {@code toString()} is used.
   * @param triggerAtMillis
   *          trigger time in UTC.
   * @param wakeupTime
   *          duration of the partial wake-lock acquired when the command is received. If {@code 0} or
   *          smaller, no wake-lock is acquired; if negative, the alarm does not wake up the device.
   */
  public static void scheduleCommand(Context context, PendingIntent command, Object wildcard,
                                     long triggerAtMillis, long wakeupTime) {
    // A wakeup time of 0 still uses RTC_WAKEUP, which wakes the device, but no wake lock is taken.
    // Only negative values use plain RTC.
    final int type = (wakeupTime >= 0 ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC);
    final PendingIntent commandBroadcast =
        getPendingIntentForCommand(context, command, wildcard, wakeupTime);
    final AlarmManager a = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    // From API 19 set() may be deferred, so setExact is used to keep the trigger time.
    if (Build.VERSION.SDK_INT >= 19)
      a.setExact(type, triggerAtMillis, commandBroadcast);
    else
      a.set(type, triggerAtMillis, commandBroadcast);
  }// scheduleCommand()

  /**
   * Schedules the foreground service in this {@code BroadcastReceiver} to be started at trigger time.
   *
   * @param context
   *          the context.
   * @param service
   *          the service intent to start.
   * @param id
   *          an identifier for the foreground service.
   * @param triggerAtMillis
   *          the trigger time in UTC.
   * @param wakeupTime
   *          duration of the partial wake-lock acquired when the service is started. If {@code 0} or
   *          smaller, no wake-lock is acquired; if negative, the alarm does not wake up the device.
   */
  public static void scheduleForegroundService(Context context, Intent service, String id,
                                               long triggerAtMillis, long wakeupTime) {
    final int type = (wakeupTime >= 0 ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC);
    // The id is a path segment, so each distinct id is a separate alarm, and reusing an id
    // replaces the earlier schedule.
    final PendingIntent serviceBroadcast = PendingIntent.getBroadcast(context,
                                                                      0,
                                                                      new Intent(ACTION_RUN_FOREGROUND_SERVICE,
                                                                                 DUMMY_URI.buildUpon()
                                                                                          .appendPath(ACTION_RUN_FOREGROUND_SERVICE)
                                                                                          .appendPath(id)
                                                                                          .build(),
                                                                                 context,
                                                                                 CommandReceiver.class).putExtra(EXTRA_SERVICE,
                                                                                                                 service)
                                                                                                       .putExtra(EXTRA_WAKEUP_TIME,
                                                                                                                 wakeupTime),
                                                                      PendingIntent.FLAG_UPDATE_CURRENT);
    final AlarmManager a = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    if (Build.VERSION.SDK_INT >= 19)
      a.setExact(type, triggerAtMillis, serviceBroadcast);
    else
      a.set(type, triggerAtMillis, serviceBroadcast);
  }// scheduleForegroundService()

  @Override
  public void onReceive(final Context context, Intent intent) {
    // All failures, including a null extra or a failed send, are logged and swallowed, so the
    // receiver never crashes.
    try {
      final String action = intent.getAction();
      final boolean hasWakeLockPermission =
          (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED);

      if (ACTION_RUN_COMMAND.equals(action)) {
        final PendingIntent command = intent.getParcelableExtra(EXTRA_COMMAND);
        // The wake lock is taken only with the WAKE_LOCK permission and a positive duration.
        // Without the permission, the command still runs, only without a wake lock.
        if (hasWakeLockPermission) {
          final long wakeupTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0);
          if (wakeupTime > 0) {
            // The wildcard is read back from the URI query, so it must survive URI encoding. The
            // lock is acquired before dispatch so the device stays awake while the command starts.
            final String wildcard =
                intent.getData().getQueryParameter(EXTRA_COMMAND).trim();
            Log.i("WLS::AA65E7A2::12.16.0",
                ID + "#onReceive() >> acquiring partial wake lock in " + wakeupTime + "ms, for " + wildcard);
            WakeLockService.acquirePartialWakeLock(context, wildcard, wakeupTime);
          }// if
        }// if
        // On API 26 and up the command is handed to a job instead of being sent directly.
        if (Build.VERSION.SDK_INT >= 26) {
          JobDispatcherService.dispatchJob(context, command);
        } else {
          command.send();
        }
      } else if (ACTION_RUN_FOREGROUND_SERVICE.equals(action)) {
        final Intent service = intent.getParcelableExtra(EXTRA_SERVICE);
        if (hasWakeLockPermission) {
          final long wakeupTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0);
          if (wakeupTime > 0) {
            // For services the wildcard is the id path segment, the last segment of the URI.
            final String wildcard = intent.getData().getLastPathSegment().trim();
            Log.i("WLS::AA65E7A2::12.16.0",
                ID + "#onReceive() >> acquiring partial wake lock in " + wakeupTime + "ms, for " + wildcard);
            WakeLockService.acquirePartialWakeLock(context, wildcard, wakeupTime);
          }// if
        }// if
        // On API 26 and up, startForegroundService requires the started service to call
        // startForeground soon after.
        if (Build.VERSION.SDK_INT >= 26) {
          context.startForegroundService(service);
        } else {
          context.startService(service);
        }
      }
    } catch (Throwable t) {
      Log.e("WLS::AA65E7A2::12.16.0", t.getMessage(), t);
    }// try-catch
  }// onReceive()

}// CommandReceiver
