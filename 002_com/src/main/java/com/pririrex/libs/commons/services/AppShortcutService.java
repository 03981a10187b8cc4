/*
 * Opens another app's activity, or the system date settings, from a started (never bound) service,
 * using intents that its own static factories build. onStartCommand reads the action, starts the
 * target activity in a new task, logs any failure and stops itself for that start id. On Android O
 * and later the service goes to the foreground in onCreate with a silent, low-importance
 * notification and removes it in onDestroy. Unknown actions, or a shortcut intent without a
 * component, fall through to the default Service return value without stopping the service.
 */
package com.pririrex.libs.commons.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.pririrex.libs.commons.R;

public class AppShortcutService extends Service {
  private static final String CLASSNAME = AppShortcutService.class.getName();

  /**
   * Actions and the extra key carry the class name as a prefix, so they cannot collide with other
   * apps' strings.
   */
  public static final String ACTION_LAUNCH_APP_SHORTCUT = AppShortcutService.class.getName() + ".LAUNCH_APP_SHORTCUT";

  public static final String ACTION_LAUNCH_DATE_SETTINGS = AppShortcutService.class.getName() + ".LAUNCH_DATE_SETTINGS";

  public static final String EXTRA_APP_SHORTCUT = AppShortcutService.class.getName() + ".APP_SHORTCUT";

  /**
   * Returns null when no NotificationManager is available; in that case no channel is created.
   */
  private Notification buildNotification(
    final @NonNull Context context) {

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) {
      return null;
    }

    String title = context.getString(R.string.nw_commons__text__starting_app);
    // The title becomes the notification text, and the description becomes the channel name shown
    // in system settings.
    String description = context.getString(R.string.nw_commons__text__starting_app_notification_channel_name);

    NotificationCompat.Builder builder;
    // Notification channels exist only from O onward; older versions use the channel-less builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String notificationChannelName = "app_shortcut_service";

      // The fixed name is the channel id and the localized description its visible name, so the
      // id stays the same whatever the app's language.
      NotificationChannel channel = new NotificationChannel(
        notificationChannelName,
        description,
        NotificationManager.IMPORTANCE_LOW);
      // Lights, vibration and sound are all turned off at channel level, because on O and later
      // the channel settings decide these, not the builder.
      channel.enableLights(false);
      channel.enableVibration(false);
      channel.setSound(null, null);
      manager.createNotificationChannel(channel);

      builder = new NotificationCompat.Builder(context, channel.getId());
    } else {
      builder = new NotificationCompat.Builder(context);
    }

    builder.setContentTitle(title);
    // Builder sound, category and minimum priority govern pre-O devices, where no channel exists.
    builder.setSound(null);
    builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
    builder.setPriority(NotificationCompat.PRIORITY_MIN);

    return builder.build();
  }

  private void moveToForeground(
    final @NonNull Context context) {

    Notification notification = buildNotification(context);

    // startForeground's first argument is the notification id; onDestroy removes this notification
    // through stopForeground.
    startForeground(
      42,
      notification);
  }

  public static @NonNull Intent newIntentToLaunchAppShortcut(
    final @NonNull Context context,
    final @NonNull ComponentName name) {

    Intent intent = new Intent(
      ACTION_LAUNCH_APP_SHORTCUT,
      null,
      context,
      AppShortcutService.class);

    // The target component is stored as a parcelable extra and read back with getParcelableExtra
    // in onStartCommand.
    intent.putExtra(
      EXTRA_APP_SHORTCUT,
      name);

    // Unique data keeps pending intents with different extras apart
    intent.setData(
      Uri.parse(
        intent.toUri(
          Intent.URI_INTENT_SCHEME)));

    return intent;
  }

  public static @NonNull Intent newIntentToLaunchDateSettings(
    final @NonNull Context context) {

    Intent intent = new Intent(
      ACTION_LAUNCH_DATE_SETTINGS,
      null,
      context,
      AppShortcutService.class);

    // No extras are set, so the data string differs from the shortcut intents only by action.
    intent.setData(
      Uri.parse(
        intent.toUri(
          Intent.URI_INTENT_SCHEME)));

    return intent;
  }

  @Override
  public @Nullable IBinder onBind(
    final @NonNull Intent intent) {

    // Returning null means clients cannot bind; the service is used only through
    // startService-style starts.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Foreground promotion happens only on O and later, matching the check in onDestroy.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      moveToForeground(this);
    }
  }

  @Override
  public void onDestroy() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Passing true also removes the notification.
      stopForeground(true);
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(
    final @NonNull Intent intent,
    final int flags,
    final int startId) {

    if (ACTION_LAUNCH_APP_SHORTCUT.equals(intent.getAction())) {
      ComponentName componentName = intent.getParcelableExtra(EXTRA_APP_SHORTCUT);
      // With no component the service returns without stopSelf and keeps running.
      if (componentName == null) {
        return super.onStartCommand(intent, flags, startId);
      }

      Intent startIntent = new Intent().setComponent(componentName);
      // NEW_TASK is required to start an activity from a non-activity context such as a service.
      startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      try {
        startActivity(startIntent);
      } catch (Throwable e) {
        // A failed launch, for example a component that no longer exists, is only logged; the
        // service still stops below.
        Log.e(CLASSNAME, e.getMessage(), e);
      }

      // stopSelf with this start id stops the service only if no newer start request has arrived
      // since.
      stopSelf(startId);

      // If the process dies before this start is finished, the system restarts the service and
      // redelivers the same intent.
      return START_REDELIVER_INTENT;
    } else if (ACTION_LAUNCH_DATE_SETTINGS.equals(intent.getAction())) {
      Intent startIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
      startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      try {
        startActivity(startIntent);
      } catch (Throwable e) {
        Log.e(CLASSNAME, e.getMessage(), e);
      }

      stopSelf(startId);

      return START_REDELIVER_INTENT;
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
