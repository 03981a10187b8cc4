/*
 * Robolectric tests for the commons services: a job that only bulk-inserts settings rows, the
 * worker scheduler service, and the app shortcut service. The worker scheduler service is checked
 * as it runs a RecordingWorker at once, delays and repeats it, and cancels it through WorkManager.
 * Each test gets a fresh WorkManagerImpl delegate in setUp, which tearDown clears. Work runs off
 * the test thread, so the tests poll with waitFor, idling the main looper between checks. They
 * read results back from the worker's run list, from WorkInfo, and from WorkSpec rows found by the
 * unique work name the scheduler uses.
 */
package com.pririrex.libs.commons.services;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import androidx.work.impl.model.WorkSpec;

import com.pririrex.libs.commons.R;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.libs.commons.utils.JobUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.SimpleSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonsWorkTest {

    /** Records each run's string input. */
    public static class RecordingWorker extends Worker {
        /**
         * Shared by every RecordingWorker instance and emptied in setUp. Writes take its monitor
         * because WorkManager calls doWork on a background executor.
         */
        static final List<String> runs = new ArrayList<>();

        public RecordingWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            synchronized (runs) {
                // Records the "k" input, or null when the job got none, in the order the runs
                // happen.
                runs.add(getInputData().getString("k"));
            }
            return Result.success();
        }
    }

    /**
     * Robolectric's application for the current test, used as the context for providers, services
     * and WorkManager.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The list is static, so without this clear it would still hold runs from earlier tests.
        RecordingWorker.runs.clear();
        // WorkManager is a static of the sandbox, which other tests share: initialize would keep the
        // instance, and the app, of the test that made it first.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, new Configuration.Builder().build(),
                new WorkManagerTaskExecutor()));
    }

    @After
    public void tearDown() {
        // Drops the delegate so the next test's setUp starts from its own instance, not one bound
        // to this test's application.
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Checks the condition up to 1000 times, idling the main looper and sleeping 10 ms between
     * tries, about ten seconds at most. On timeout it returns without failing and leaves the
     * failure to the assertion that follows.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static WorkInfo info(String tagExtra) throws Exception {
        // The name has to match the one the scheduler gave the work, built from the class name, no
        // second part and "null" followed by tagExtra; otherwise the list is empty and this
        // returns null.
        String tag = JobUtils.createTag(RecordingWorker.class.getName(), null, "null" + tagExtra);
        List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosForUniqueWork(tag).get();
        return infos.isEmpty() ? null : infos.get(0);
    }

    private static WorkSpec spec(String tagExtra) throws Exception {
        // Room refuses the main thread.
        String id = info(tagExtra).getId().toString();
        // The read runs on a new thread while the test thread blocks on get. info must find the
        // work first, or getId throws NullPointerException.
        FutureTask<WorkSpec> read = new FutureTask<>(() -> WorkManagerImpl.getInstance().getWorkDatabase().workSpecDao().getWorkSpec(id));
        new Thread(read).start();
        return read.get();
    }

    /** A job that only bulk-inserts is run: the rows reach the provider named by its uri. */
    @Test
    public void bulkInsertOnlyJobWritesItsRows() throws Exception {
        // The settings table's uri, named by the two classes; the job writes to whatever provider
        // it resolves to.
        final Uri uri = SimpleContract.getContentUri(context, CommonSettings.class, SimpleSettings.class);
        ContentValues values = new ContentValues();
        values.put(SimpleSettings.COLUMN_KEY, "a");
        values.put(SimpleSettings.COLUMN_VALUE, "1");
        // Only a bulk insert is added before schedule, so the job has no other operation to run.
        new CPOExecutor.Builder(context).uri(uri).addBulkInsertValue(values).schedule();

        // Polls until the provider has a value for key "a", then checks that it is the inserted
        // one.
        waitFor(() -> SimpleSettings.getValue(context, CommonSettings.class, "a") != null);
        assertEquals("1", SimpleSettings.getValue(context, CommonSettings.class, "a"));
    }

    /** The service's pending intent runs the worker once with its extras; delayed and recurring jobs are enqueued as such; cancel stops each. */
    @Test
    public void workerSchedulerRunsOnceDelayedAndRecurringAndCancels() throws Exception {
        // In Robolectric, sending the pending intent only records the start request.
        new WorkerSchedulerService.Builder(context, RecordingWorker.class).addExtra("k", "now")
                .buildPendingIntent().send();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(WorkerSchedulerService.class.getName(), started.getComponent().getClassName());
        // The service is built and started by hand with the recorded intent, with flags 0 and
        // start id 1.
        Robolectric.buildService(WorkerSchedulerService.class, started).create().startCommand(0, 1);
        waitFor(() -> !RecordingWorker.runs.isEmpty());
        assertEquals("now", RecordingWorker.runs.get(0));
        // Another pending intent that differs only in its extras carries its own.
        PendingIntent other = new WorkerSchedulerService.Builder(context, RecordingWorker.class).addExtra("k", "other")
                .buildPendingIntent();
        // PendingIntent treats intents that differ only in extras as equal, so this checks that
        // the builder keeps the two apart.
        assertEquals("other", shadowOf(other).getSavedIntent().getStringExtra("k"));

        // delay takes seconds: 3600 becomes the initialDelay of 3,600,000 ms checked below, and
        // the job stays ENQUEUED because the hour never passes.
        new WorkerSchedulerService.Builder(context, RecordingWorker.class).addExtra("k", "later")
                .tagExtra("delayed").delay(3600).schedule();
        // 900 seconds is 900,000 ms, WorkManager's 15-minute minimum period for periodic work.
        new WorkerSchedulerService.Builder(context, RecordingWorker.class).addExtra("k", "again")
                .tagExtra("recurring").recurring().delay(900).schedule();
        // Each tagExtra gives its job its own unique name, so the two can be looked up apart.
        waitFor(() -> info("delayed") != null && info("recurring") != null);
        assertEquals(WorkInfo.State.ENQUEUED, info("delayed").getState());
        assertEquals(3_600_000L, spec("delayed").initialDelay);
        assertEquals(WorkInfo.State.ENQUEUED, info("recurring").getState());
        assertTrue(spec("recurring").isPeriodic());
        assertEquals(900_000L, spec("recurring").intervalDuration);

        // Cancel needs only the class and tagExtra to rebuild the same unique name; no extras are
        // given.
        new WorkerSchedulerService.Builder(context, RecordingWorker.class).tagExtra("delayed").cancel();
        new WorkerSchedulerService.Builder(context, RecordingWorker.class).tagExtra("recurring").cancel();
        waitFor(() -> info("delayed").getState() == WorkInfo.State.CANCELLED
                && info("recurring").getState() == WorkInfo.State.CANCELLED);
        assertEquals(WorkInfo.State.CANCELLED, info("delayed").getState());
        assertEquals(WorkInfo.State.CANCELLED, info("recurring").getState());
        // Only the immediate run happened; the delayed and recurring jobs were cancelled before
        // they ran.
        assertEquals(1, RecordingWorker.runs.size());
    }

    /** The shortcut service starts the app shortcut, or the date settings, in a new task and stops. */
    @Test
    public void appShortcutServiceLaunchesShortcutOrDateSettings() {
        // The component need not exist, since Robolectric records the start without resolving it.
        ComponentName shortcut = new ComponentName("com.example.app", "com.example.app.Main");
        Service service = Robolectric.buildService(AppShortcutService.class,
                AppShortcutService.newIntentToLaunchAppShortcut(context, shortcut)).create().startCommand(0, 1).get();
        Intent launched = shadowOf(context).getNextStartedActivity();
        assertEquals(shortcut, launched.getComponent());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The service stops itself once the activity has been started.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Its foreground notification's channel: a fixed id, and a name the user reads.
        assertEquals(context.getString(R.string.nw_commons__text__starting_app_notification_channel_name),
                context.getSystemService(NotificationManager.class).getNotificationChannel("app_shortcut_service").getName());

        // A second service, with start id 2, handles the date settings intent.
        Robolectric.buildService(AppShortcutService.class,
                AppShortcutService.newIntentToLaunchDateSettings(context)).create().startCommand(0, 2);
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(context).getNextStartedActivity().getAction());
    }
}
