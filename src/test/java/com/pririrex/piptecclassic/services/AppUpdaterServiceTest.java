/*
 * Drives AppUpdaterService's update check under Robolectric. A test registers a package
 * com.example.piptecgreen with some versionCode, or registers none, and asks for a check through
 * startToCheckForUpdate. startCommand then hands the recorded intent to the service and waits for
 * the service to go idle. With versionCode 143 one notification is posted; sending its content
 * intent runs the install action, which broadcasts to that package and stops the service. With no
 * package, or with versionCode 142, no notification is posted.
 */
package com.pririrex.piptecclassic.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.pririrex.piptecclassic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The updater's check: a newer version of the other package gives the notification whose tap asks it to install. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the service the intent the app started it with (the app's start also starts services: skipped). */
    private AppUpdaterService startCommand(AppUpdaterService service, String action) throws InterruptedException {
        // Takes the recorded start intents one at a time and drops those with another action until
        // the wanted one turns up; if none is left, intent is null and onStartCommand gets null.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null && !action.equals(intent.getAction())) ;
        // Called directly with flags 0 and start id 1, so one service instance can take several
        // commands in a test.
        service.onStartCommand(intent, 0, 1);
        // Waits at most 500 × 10 ms, about 5 s, for STATE_IDLE; a timeout fails nothing here.
        for (int i = 0; i < 500 && service.getServiceState() != AppUpdaterService.STATE_IDLE; i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newerVersionPostsTheNotificationWhoseTapBroadcastsTheInstall() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.piptecgreen";
        other.versionCode = 143;
        shadowOf(app.getPackageManager()).installPackage(other);

        AppUpdaterService service = Robolectric.buildService(AppUpdaterService.class).create().get();
        AppUpdaterService.startToCheckForUpdate(app);
        startCommand(service, AppUpdaterService.ACTION_CHECK_FOR_UPDATE);

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.ptext__new_version_available, app.getString(R.string.app_name)),
                shadowOf(notification).getContentTitle().toString());

        // Sending the content intent should record a start of the service with the install action,
        // which the next startCommand picks out.
        notification.contentIntent.send();
        startCommand(service, AppUpdaterService.ACTION_SEND_BROADCAST_INSTALL_EMBEDDED_APK_FILE);
        // The last broadcast is read, as earlier ones may have been recorded in the same test.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("e57845fe_6435_4bfd_a975_2101df47b204.INSTALL_EMBEDDED_APK_FILE", broadcast.getAction());
        assertEquals("com.example.piptecgreen", broadcast.getPackage());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sameVersionOrNoPackagePostsNothing() throws Exception {
        AppUpdaterService service = Robolectric.buildService(AppUpdaterService.class).create().get();
        AppUpdaterService.startToCheckForUpdate(app);
        startCommand(service, AppUpdaterService.ACTION_CHECK_FOR_UPDATE);
        assertTrue(notifications().isEmpty());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.piptecgreen";
        other.versionCode = 142;
        shadowOf(app.getPackageManager()).installPackage(other);
        // The same service instance takes a second check, now that versionCode 142 is installed.
        AppUpdaterService.startToCheckForUpdate(app);
        startCommand(service, AppUpdaterService.ACTION_CHECK_FOR_UPDATE);
        assertTrue(notifications().isEmpty());
    }
}
