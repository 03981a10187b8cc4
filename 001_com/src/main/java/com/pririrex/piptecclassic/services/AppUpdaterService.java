package com.pririrex.piptecclassic.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pririrex.piptecclassic.R;

import bratania.android.wls.WakeLockService;

/**
 * Helps to check new version of the application and send broadcast to show the
 * installation prompt to the user.
 */
public class AppUpdaterService extends WakeLockService {

	private static final String CLASSNAME = AppUpdaterService.class.getName();

	public static final String ACTION_CHECK_FOR_UPDATE = CLASSNAME + ".CHECK_FOR_UPDATE";

	public static final int NOTIFICATION_ID__SEND_BROADCAST_INSTALL_EMBEDDED_APK_FILE = 0;

	public static final String ACTION_SEND_BROADCAST_INSTALL_EMBEDDED_APK_FILE = CLASSNAME
			+ ".SEND_BROADCAST_INSTALL_EMBEDDED_APK_FILE";

	/**
	 * Creates new {@link Intent} to run {@link #ACTION_CHECK_FOR_UPDATE}.
	 * 
	 * @param context
	 *            the context to create new {@link Intent}.
	 * @return the {@link Intent}.
	 */
	public static final Intent newIntentToCheckForUpdate(Context context) {
		return new Intent(ACTION_CHECK_FOR_UPDATE, null, context, AppUpdaterService.class);
	}

	/**
	 * Starts this service with {@link #newIntentToCheckForUpdate(Context)}.
	 * 
	 * @param context
	 *            the context to start the service.
	 */
	public static final void startToCheckForUpdate(Context context) {
		context.startService(newIntentToCheckForUpdate(context));
	}

	/**
	 * Creates new {@link Intent} to run
	 * {@link #ACTION_SEND_BROADCAST_INSTALL_EMBEDDED_APK_FILE}.
	 * 
	 * @param context
	 *            the context to create new {@link Intent}.
	 * @return the {@link Intent}.
	 */
	public static final Intent newIntentToSendBroadcastInstallEmbeddedApkFile(Context context) {
		return new Intent(ACTION_SEND_BROADCAST_INSTALL_EMBEDDED_APK_FILE, null, context, AppUpdaterService.class);
	}

	/**
	 * Gets a {@link PendingIntent} to run
	 * {@link #ACTION_SEND_BROADCAST_INSTALL_EMBEDDED_APK_FILE}.
	 * 
	 * @param context
	 *            the context to create new {@link PendingIntent}.
	 * @return the {@link PendingIntent}.
	 */
	public static final PendingIntent newPendingIntentToSendBroadcastInstallEmbeddedApkFile(Context context) {
		Intent intent = newIntentToSendBroadcastInstallEmbeddedApkFile(context);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this action, so
		// repeated notifications do not create new ones.
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Implements {@link Runnable} to check update in background.
	 */
	private class AppUpdater implements Runnable {

		@Override
		public void run() {
			doMainJob();
		}

		/**
		 * Main background job.
		 */
		private void doMainJob() {
			Log.d(CLASSNAME, "AppUpdater >> doMainJob()");

			PackageInfo appPackageInfo;
			try {
				final int flags = 0;
				// Flags of 0 are enough here, since only versionCode is read. If the package is
				// not installed the check ends without a notification.
				appPackageInfo = getPackageManager().getPackageInfo("com.example.piptecgreen", flags);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(CLASSNAME, e.getMessage(), e);
				return;
			}

			final int currVersionCode = appPackageInfo.versionCode;
			final int embeddedVersionCode = 142;

			// A notification is posted only when the installed package reports a newer version
			// code than 142; an equal or older one posts nothing.
			if (embeddedVersionCode < currVersionCode) {
				PendingIntent contentIntent = newPendingIntentToSendBroadcastInstallEmbeddedApkFile(AppUpdaterService.this);
				String ticker = getString(R.string.ptext__new_version_available,
						getString(R.string.app_name));
				Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.theme_icon);
				Notification notification = new NotificationCompat.Builder(AppUpdaterService.this).setTicker(ticker)
						.setContentTitle(ticker).setContentText(getString(R.string.text__tap_to_install))
						.setLargeIcon(largeIcon).setSmallIcon(R.drawable.ic__stat__new_update)
						.setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).setAutoCancel(true)
						.build();
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Tag plus fixed ID means each new notification replaces the previous one instead
				// of stacking.
				notificationManager.notify(CLASSNAME, NOTIFICATION_ID__SEND_BROADCAST_INSTALL_EMBEDDED_APK_FILE,
						notification);
				// The large icon is recycled only after notify, which has already been handed the
				// notification; decodeResource may return null.
				if (largeIcon != null) {
					largeIcon.recycle();
				}
			}
		}
	}

	/**
	 * Implements behaviors upon starting this service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = START_NOT_STICKY;

		if (intent == null) {
			// A null intent, seen when the system restarts the service, is passed to the base
			// class, which decides the start mode.
			result = super.onStartCommand(intent, flags, startId);
		} else if (ACTION_CHECK_FOR_UPDATE.equals(intent.getAction())) {
			if (getServiceState() == STATE_IDLE) {
				executeCommand(new AppUpdater());
			}
		} else if (ACTION_SEND_BROADCAST_INSTALL_EMBEDDED_APK_FILE.equals(intent.getAction())) {
			// The broadcast is limited to one package so only that app receives the install
			// request.
			Intent broadcastIntent = new Intent(
					"e57845fe_6435_4bfd_a975_2101df47b204.INSTALL_EMBEDDED_APK_FILE").setPackage("com.example.piptecgreen")
					.putExtra("3f40cc5f-a2ce-49e7-9c1f-e7474e6584d7.PACKAGE_NAME", "com.example.piptecclassic");
			sendBroadcast(broadcastIntent);

			// The service stops right after the broadcast unless a command is still running, so a
			// pending update check is not cut short.
			if (getServiceState() == STATE_IDLE) {
				stopSelf();
			}
		} else {
			// Unknown actions are passed to the base class rather than ignored here.
			result = super.onStartCommand(intent, flags, startId);
		}

		return result;
	}
}
