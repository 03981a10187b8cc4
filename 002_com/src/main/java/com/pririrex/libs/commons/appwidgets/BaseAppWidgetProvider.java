package com.pririrex.libs.commons.appwidgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import com.pririrex.libs.commons.utils.IntentUtils;

/** This class provides some helper methods for {@link AppWidgetProvider AppWidgetProvider}. */
public class BaseAppWidgetProvider extends AppWidgetProvider {
  private static final String CLASSNAME = BaseAppWidgetProvider.class.getName();

  private static final String ACTION_UPDATE_ALL_APP_WIDGETS = CLASSNAME + ".UPDATE_ALL_APP_WIDGETS";
  private static final String ACTION_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS = CLASSNAME
      + ".SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS";
  private static final String ACTION_CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS = CLASSNAME
      + ".CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS";

  private static final String EXTRA_UPDATE_INTERVAL = CLASSNAME + ".UPDATE_INTERVAL";

  private PendingIntent getPendingIntentToUpdateAllAppWidgets(Context context,
                                                              long updateInterval) {
    // Request code 0 and the same action and component give one PendingIntent per provider class;
    // FLAG_UPDATE_CURRENT replaces its interval extra, so scheduling again swaps the old alarm
    // rather than adding a second.
    return PendingIntent.getBroadcast(context,
                                      0,
                                      new Intent(ACTION_UPDATE_ALL_APP_WIDGETS, null, context, getClass())
                                          .putExtra(EXTRA_UPDATE_INTERVAL, updateInterval),
                                      IntentUtils.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
  }

  /**
   * Sends broadcast to schedule for updating all app widgets repeatedly. If {@code updateInterval}
   * is less than or equal to {@code 0}, nothing is scheduled.
   * 
   * @param context The context.
   * @param providerClass The provider class.
   * @param updateInterval The update interval in milliseconds.
   */
  public static void scheduleToUpdateAllAppWidgets(Context context,
                                                   Class<? extends BaseAppWidgetProvider> providerClass,
                                                   long updateInterval) {
    // Scheduling goes through a broadcast so it runs in the provider's own onReceive, where
    // getClass() names the subclass.
    Intent intent = new Intent(ACTION_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS,
                               null,
                               context,
                               providerClass);
    intent.putExtra(EXTRA_UPDATE_INTERVAL, updateInterval);
    context.sendBroadcast(intent);
  }

  /**
   * Sends broadcast to cancel scheduling all app widgets.
   * 
   * @param context The context.
   * @param providerClass The provider class.
   */
  public static void cancelScheduleToUpdateAllAppWidgets(Context context,
                                                         Class<? extends BaseAppWidgetProvider> providerClass) {
    context.sendBroadcast(new Intent(ACTION_CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS,
                                     null,
                                     context,
                                     providerClass));
  }

  /**
   * Returns ComponentName of current app widget provider. By default, this method returns
   * {@code new ComponentName(context, this.getClass())}.
   * 
   * @param context The Context.
   * @return The ComponentName of current app widget provider.
   */
  protected ComponentName getComponentName(Context context) {
    return new ComponentName(context, this.getClass());
  }

  /**
   * Schedules all app widgets for updating. Intervals of at least a minute use a repeating alarm;
   * shorter ones are rescheduled after each update. Where there is no app widget, this method
   * cancels them. If {@code updateInterval} is less than or equal to {@code 0}, it does nothing.
   * 
   * @param context The context.
   * @param updateInterval The update interval in milliseconds.
   */
  protected void scheduleToUpdateAllAppWidgets(Context context,
                                               long updateInterval) {
    // Zero or negative intervals, including the -1 default used when the extra is missing,
    // schedule nothing.
    if (updateInterval <= 0) return;

    int[] allAppWidgetIds = AppWidgetManager.getInstance(context)
                                            .getAppWidgetIds(getComponentName(context));
    // With no placed widgets any earlier alarm is cancelled, so updates stop once the last widget
    // is removed.
    if (allAppWidgetIds == null || allAppWidgetIds.length <= 0) {
      cancelScheduleToUpdateAllAppWidgets(context);
      return;
    }

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pendingIntent = getPendingIntentToUpdateAllAppWidgets(context, updateInterval);
    // Intervals of one minute or more repeat by themselves, starting now; shorter ones fire once
    // and onReceive reschedules them. For example, 30000 ms gives an alarm about 30 s out, set
    // again after each update.
    if (updateInterval >= DateUtils.MINUTE_IN_MILLIS)
      alarmManager.setRepeating(AlarmManager.RTC,
                                System.currentTimeMillis(),
                                updateInterval,
                                pendingIntent);
    else
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        alarmManager.setWindow(AlarmManager.RTC,
                               System.currentTimeMillis() + updateInterval,
                               updateInterval,
                               pendingIntent);
      else
        alarmManager.set(AlarmManager.RTC,
                         System.currentTimeMillis() + updateInterval,
                         pendingIntent);
  }

  /**
   * Cancels scheduling for the app widgets.
   * 
   * @param context The context.
   */
  protected void cancelScheduleToUpdateAllAppWidgets(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The interval 0 changes only the extra, and cancel matches ignoring extras, so this finds the
    // alarm scheduled with any interval.
    alarmManager.cancel(getPendingIntentToUpdateAllAppWidgets(context, 0));
  }

  /**
   * This method is raised when this app widget provider is to update all app widgets. This method
   * does nothing by default.
   * 
   * @param context The Context.
   */
  protected void onUpdateAllAppWidgets(Context context) {
    // To be overridden.
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (ACTION_UPDATE_ALL_APP_WIDGETS.equals(action)) {
      onUpdateAllAppWidgets(context);

      // Reschedule.
      long updateInterval = intent.getLongExtra(EXTRA_UPDATE_INTERVAL, 0);
      // Only the one-shot short intervals are rescheduled here; repeating alarms would otherwise
      // be reset on every tick.
      if (updateInterval > 0 && updateInterval < DateUtils.MINUTE_IN_MILLIS)
        scheduleToUpdateAllAppWidgets(context, updateInterval);

      return;
    }

    if (ACTION_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS.equals(action)) {
      scheduleToUpdateAllAppWidgets(context, intent.getLongExtra(EXTRA_UPDATE_INTERVAL, -1));
      return;
    }

    if (ACTION_CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS.equals(action)) {
      cancelScheduleToUpdateAllAppWidgets(context);
      return;
    }

    // Standard widget actions fall through to AppWidgetProvider, which dispatches onUpdate,
    // onDeleted and the rest.
    super.onReceive(context, intent);
  }
}
