/*
 * Runs the embedded APK installer end to end under Robolectric. A caller activity asks
 * ActivityEmbeddedApkInstaller to start; the test builds the activity from the intent it sent,
 * binds it to a service instance the test made, and passes that service its extract-and-install
 * intent by hand. The service copies the raw resource to a temp file in the background, so tests
 * poll getServiceState and the main looper until the service is idle before checking the installer
 * intent, notification and files. StreamService swaps the raw resource for a stream held in a
 * static field, which the second test sets to a stream that never ends and to an empty one.
 */
package com.pririrex.libs.embedded_apk_installer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.pririrex.libs.embedded_apk_installer.Constants;
import com.pririrex.libs.embedded_apk_installer.R;
import com.pririrex.libs.embedded_apk_installer.services.EmbeddedApkInstallerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import bratania.android.fad7.widgets.LoadingView;
import bratania.android.simpleprovider.HellFileProvider;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.tfp.TempFileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

/** The installer's jobs: the activity binds the service, which extracts the APK and starts the system installer. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEmbeddedApkInstallerTest {

    /** The service with the raw resource's stream given by the test (an empty one, or one that never ends). */
    public static class StreamService extends EmbeddedApkInstallerService {
        /**
         * Static because Robolectric, not the test, constructs the service; it must be set before
         * start and is returned for any raw resource id.
         */
        static InputStream sStream;

        @Override
        public Resources getResources() {
            final Resources res = super.getResources();
            // A Resources sharing the real assets, metrics and configuration, with only
            // openRawResource changed, so everything else the service reads stays real.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    return sStream;
                }
            };
        }
    }

    private Application app;
    private EmbeddedApkInstallerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // D's temp files are recorded through WorkManager
        WorkManagerImpl.setDelegate(null);
        // setDelegate(null) above clears the WorkManager left by an earlier test, so initializing
        // again here does not fail as already done.
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    /** Starts the activity from the intent the app sent, with the service bound to it, and hands the service its start. */
    private ActivityEmbeddedApkInstaller start(EmbeddedApkInstallerService service, int resId) {
        // Kept for waitUntilIdle, which polls this service's state.
        this.service = service;
        // Makes a bindService call for the service's component connect to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, EmbeddedApkInstallerService.class), service.onBind(null));
        // Started from a screen of the app
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is started through its static starter from another activity, and is then
        // built from exactly the intent recorded.
        ActivityEmbeddedApkInstaller.startToExtractAndInstallApkFile(caller, resId, "PipTec");
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<ActivityEmbeddedApkInstaller> controller =
                Robolectric.buildActivity(ActivityEmbeddedApkInstaller.class, intent).setup();
        // Lets binding and activity start-up finish before the service is handed its work.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not deliver the start itself, so onStartCommand is called with the
        // intent the activity sent, start id 1.
        service.onStartCommand(nextStartedService(EmbeddedApkInstallerService.ACTION_EXTRACT_AND_INSTALL_APK_FILE), 0, 1);
        return controller.get();
    }

    /** The next service intent the app started with this action (bindService's own intents are also listed). */
    private Intent nextStartedService(String action) {
        // Every intent taken that lacks the action is consumed and discarded, so a later call sees
        // only newer ones; null is returned when none matched.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    private void waitUntilIdle() throws InterruptedException {
        // Up to 500 polls 10 ms apart, about 5 seconds, then one looper drain so posted UI updates
        // apply. It does not fail on its own when time runs out; the asserts after it do.
        for (int i = 0; i < 500 && service.getServiceState() != EmbeddedApkInstallerService.STATE_IDLE; i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // null when no notification is posted, else the first one.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void extractsTheApkAndStartsTheInstaller() throws Exception {
        // Taken before starting, as the lower bound for the expected expiry.
        long before = System.currentTimeMillis();
        ActivityEmbeddedApkInstaller activity = start(
                Robolectric.buildService(EmbeddedApkInstallerService.class).create().get(),
                R.raw.nw__embedded_apk_installer__embedded_app);
        waitUntilIdle();

        // Once idle, the next activity started is the installer view intent for the APK's content
        // uri.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Constants.MIME_TYPE_APK, installer.getType());
        Uri uri = installer.getData();
        assertEquals("content", uri.getScheme());
        // Maps the content uri back to its file on disk, compared below with the temp-file record.
        File file = HellFileProvider.getFile(app, HellFileProvider.class, uri);
        // The bytes served through the uri must equal the raw resource's bytes.
        assertArrayEquals(read(app.getResources().openRawResource(R.raw.nw__embedded_apk_installer__embedded_app)),
                read(app.getContentResolver().openInputStream(uri)));

        // The temp file is D's (recorded in the background), expiring in 30 minutes.
        Uri tempFiles = SimpleContract.getContentUri(app, TempFileProvider.class, TempFileProvider.TempFiles.class);
        Cursor c = app.getContentResolver().query(tempFiles, null, null, null, null);
        // The record is written in the background, so the query is repeated up to 200 times, 10 ms
        // apart, draining the looper each time, until a row appears.
        for (int i = 0; i < 200 && !c.moveToFirst(); i++) {
            c.close();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            c = app.getContentResolver().query(tempFiles, null, null, null, null);
        }
        assertTrue(c.moveToFirst());
        assertEquals(file.getAbsolutePath(), new File(c.getString(c.getColumnIndex("file_path"))).getAbsolutePath());
        long expiry = c.getLong(c.getColumnIndex("expiration_date"));
        c.close();
        // Expiry is the time of writing plus TEMP_FILE_CACHE_TIME, so it must lie between the
        // start time and now, each plus that span.
        assertTrue(expiry >= before + EmbeddedApkInstallerService.TEMP_FILE_CACHE_TIME
                && expiry <= System.currentTimeMillis() + EmbeddedApkInstallerService.TEMP_FILE_CACHE_TIME);

        // On success no notification remains and the activity has closed itself.
        assertNull(notification());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelStopsTheCopyAndAnEmptyResourceFails() throws Exception {
        // A resource that never ends: the progress shows, then cancel stops the copy and deletes the file.
        StreamService.sStream = new InputStream() {
            @Override
            public int available() {
                return 2 * 1024 * 1024;
            }

            @Override
            public int read() {
                return 0;
            }

            // Each bulk read waits 20 ms and reports a full buffer, never -1, so the copy advances
            // slowly and never ends on its own; the buffer's bytes are left unchanged.
            @Override
            public int read(byte[] b, int off, int len) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the interrupt flag, so it is set again
                    // for the reading thread to see.
                    Thread.currentThread().interrupt();
                }
                return len;
            }
        };
        ActivityEmbeddedApkInstaller activity = start(
                Robolectric.buildService(StreamService.class).create().get(), 1);
        LoadingView loadingView = (LoadingView) activity.findViewById(R.id.fad7_f5f48ccd__widget__loading_view);
        // The progress shows in the notification; LoadingView's bar is a spinner, which shows no value.
        for (int i = 0; i < 300 && (notification() == null || shadowOf(notification()).getProgress() == 0); i++) {
            // Up to 300 rounds of 10 ms real sleep plus 100 ms of looper time, until a
            // notification shows non-zero progress.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(shadowOf(notification()).getProgress() > 0);
        assertEquals(View.VISIBLE, loadingView.getProgressBar().getVisibility());

        // Cancel closes the activity at once and sends the service a cancel intent, delivered
        // below as start id 2.
        activity.findViewById(R.id.nw__embedded_apk_installer__button__cancel).performClick();
        assertTrue(activity.isFinishing());
        service.onStartCommand(nextStartedService(EmbeddedApkInstallerService.ACTION_CANCEL_CURRENT_TASK), 0, 2);
        waitUntilIdle();
        // After cancel the service stops itself, removes its notification, starts no installer and
        // leaves the temp directory empty.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(notification());
        assertNull(shadowOf(app).getNextStartedActivity());
        File dir = app.getExternalCacheDir();
        // The partial file must be gone, leaving no entries in the temp directory under the
        // external cache.
        assertEquals(0, new File(dir, EmbeddedApkInstallerService.DIR_TEMP_FILES).list().length);

        // A resource of zero size: the failure notification, and the message on the screen.
        StreamService.sStream = new java.io.ByteArrayInputStream(new byte[0]);
        // A new service instance and activity; the empty stream makes the copy fail, and the same
        // failure text must show in the notification and in the loading view.
        activity = start(Robolectric.buildService(StreamService.class).create().get(), 1);
        waitUntilIdle();
        String failed = app.getString(R.string.nw__embedded_apk_installer__msg__failed_try_again);
        assertEquals(failed, shadowOf(notification()).getContentText().toString());
        loadingView = (LoadingView) activity.findViewById(R.id.fad7_f5f48ccd__widget__loading_view);
        assertEquals(failed, loadingView.getTextView().getText().toString());
        assertEquals(View.VISIBLE, loadingView.getTextView().getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Reads a stream to its end in 8 KiB chunks, then closes it.
     */
    private static byte[] read(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) >= 0; )
            out.write(buffer, 0, n);
        is.close();
        return out.toByteArray();
    }
}
