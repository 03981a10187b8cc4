package com.pririrex.libs.commons.appwidgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * Common tasks for app widget providers such as starting schedules to update all existing app widgets.
 */
public class BaseAppWidgetProvider extends AppWidgetProvider {

    private static final String CLASSNAME = BaseAppWidgetProvider.class.getName();
    /**
     * Action to update all existing app widgets.
     */
    private static final String ACTION_UPDATE_ALL_APP_WIDGETS = CLASSNAME + ".UPDATE_ALL_APP_WIDGETS";
    /**
     * Action to schedule updating all existing app widgets.
     */
    private static final String ACTION_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS = CLASSNAME + ".SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS";
    /**
     * Action to cancel schedule updating all existing app widgets.
     */
    private static final String ACTION_CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS = CLASSNAME + ".CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS";
    /**
     * The update interval.
     */
    private static final String EXTRA_UPDATE_INTERVAL = CLASSNAME + ".UPDATE_INTERVAL";

    /**
     * Sends a broadcast to start the schedule to update all app widgets of the given provider, so please
     * remember to cancel the schedule somewhere! If {@code updateInterval <= 0}, nothing is scheduled.
     *
     * @param context                the context
     * @param appWidgetProviderClass the provider class that extends {@link BaseAppWidgetProvider}
     * @param updateInterval         the delay to first update, in milliseconds; be sure this is {@code > 0}, otherwise, nothing happens
     */
    public static void scheduleToUpdateAllAppWidgets(@NonNull Context context,
                                                     @NonNull Class<? extends BaseAppWidgetProvider> appWidgetProviderClass,
                                                     long updateInterval) {
        // The broadcast is explicit to the given provider class, so onReceive of that subclass
        // handles it and schedules alarms for its own component.
        final Intent scheduleToUpdateAllAppWidgetsIntent = new Intent(
                ACTION_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS, null, context,
                appWidgetProviderClass).putExtra(EXTRA_UPDATE_INTERVAL, updateInterval);
        context.sendBroadcast(scheduleToUpdateAllAppWidgetsIntent);
    }

    /**
     * Cancel schedule updating all app widgets.
     *
     * @param context                the context
     * @param appWidgetProviderClass the declaration of the provider class that extends {@link BaseAppWidgetProvider}
     * @see #scheduleToUpdateAllAppWidgets(Context, Class, long)
     */
    public static void cancelScheduleToUpdateAllAppWidgets(@NonNull Context context,
                                                           @NonNull Class<? extends BaseAppWidgetProvider> appWidgetProviderClass) {
        final Intent cancelScheduleToUpdateAllAppWidgetsIntent = new Intent(
                ACTION_CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS, null,
                context, appWidgetProviderClass);
        context.sendBroadcast(cancelScheduleToUpdateAllAppWidgetsIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Handles the alarm fire: first lets the subclass refresh, then decides whether another
        // one-shot alarm is needed.
        if (ACTION_UPDATE_ALL_APP_WIDGETS.equals(action)) {
            this.onUpdateAllAppWidgets(context);
            // Welcome to RECURSIVE technique!
            final long updateInterval = intent.getLongExtra(EXTRA_UPDATE_INTERVAL, 0);
            // Intervals of 60000 ms or more use a repeating alarm that rearms itself, so only
            // shorter intervals, which use one-shot alarms, are scheduled again here; 0 or a
            // missing extra stops the chain.
            if (updateInterval > 0 && updateInterval < 60000L)
                scheduleToUpdateAllAppWidgets(context, updateInterval);
        } else if (ACTION_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS.equals(action)) {
            // A missing interval extra reads as -1, which the scheduler ignores, so nothing is
            // scheduled.
            scheduleToUpdateAllAppWidgets(context, intent.getLongExtra(EXTRA_UPDATE_INTERVAL, -1));
        } else if (ACTION_CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS.equals(action)) {
            cancelScheduleToUpdateAllAppWidgets(context);
        } else
            super.onReceive(context, intent);
    }

    /**
     * @param context the context
     * @return the component name of the current app widget.
     */
    protected ComponentName getComponentName(@NonNull Context context) {
        return new ComponentName(context, this.getClass());
    }

    /**
     * Request code 0 and the same action and target class make every call match the same
     * PendingIntent; FLAG_UPDATE_CURRENT replaces its extras with the newest interval, and cancel
     * can find it whatever interval it passes.
     */
    private PendingIntent getPendingIntentToUpdateAllAppWidgets(Context context, long updateInterval) {
        return PendingIntent.getBroadcast(context, 0, new Intent(
                        ACTION_UPDATE_ALL_APP_WIDGETS, null, context, this.getClass()
                ).putExtra(EXTRA_UPDATE_INTERVAL, updateInterval),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * See {@link #scheduleToUpdateAllAppWidgets(Context, Class, long)}.
     *
     * @param context        the context
     * @param updateInterval the interval to first update, in milliseconds; be sure this is {@code > 0}, otherwise, nothing happens
     */
    protected void scheduleToUpdateAllAppWidgets(Context context, long updateInterval) {
        // Zero or negative intervals do nothing, not even cancel an existing alarm.
        if (updateInterval > 0) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(this.getComponentName(context));
            // With no widgets placed, any pending alarm is cancelled so no updates run for widgets
            // that no longer exist.
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                final PendingIntent pendingIntent = this.getPendingIntentToUpdateAllAppWidgets(context, updateInterval);
                // One minute is the split point: at or above it a repeating RTC alarm fires right
                // away and then every interval; below it a single alarm fires once after the
                // interval and onReceive rearms it.
                if (updateInterval >= 60000L) {
                    alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), updateInterval,
                            pendingIntent);
                } else {
                    // From KitKat, set() may be delayed by batching, so setWindow asks for
                    // delivery between now plus interval and now plus twice the interval; for
                    // example, 5000 ms gives a window from 5 to 10 seconds ahead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        alarmManager.setWindow(AlarmManager.RTC, System.currentTimeMillis() + updateInterval,
                                updateInterval, pendingIntent);
                    else
                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + updateInterval,
                                pendingIntent);
                }
            } else {
                this.cancelScheduleToUpdateAllAppWidgets(context);
            }
        }
    }

    /**
     * See {@link #cancelScheduleToUpdateAllAppWidgets(Context, Class)}.
     *
     * @param context the context
     */
    protected void cancelScheduleToUpdateAllAppWidgets(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The interval 0 passed here does not matter, since extras are not used when matching the
        // PendingIntent to cancel.
        alarmManager.cancel(this.getPendingIntentToUpdateAllAppWidgets(context, 0));
    }

    /**
     * Called on each alarm fire before rescheduling; subclasses override it to refresh their
     * widgets.
     */
    protected void onUpdateAllAppWidgets(@NonNull Context context) {
        // For child class.
    }
}
