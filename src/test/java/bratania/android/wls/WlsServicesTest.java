/*
 * Robolectric tests for the WakeLockService subclasses and for the base service's state reports.
 * The tests drive the toast, clipboard and notification services, the command receiver and the job
 * dispatcher through their intent builders, then check what each one did. The app's requested
 * starts are popped from the shadow application and run by hand. Commands run on the service's
 * worker thread, so a test waits for idle before it asserts. A shadow job scheduler records
 * enqueued work so that a scheduled command can be dispatched within the test.
 */
package bratania.android.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.pririrex.piptec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The config installs the shadow for the whole class, so every enqueue in every test passes
 * through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WlsServicesTest.ShadowWorkKeepingJobScheduler.class)
public class WlsServicesTest {

    /** Keeps the work items that Robolectric's job scheduler drops, so the test can run the job. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowWorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * This list is static because Robolectric creates the shadow instances itself, so the test
         * reaches the items through the class. setUp clears the list, so items never carry over
         * from one test to the next.
         */
        static final List<JobWorkItem> WORK = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // The item is recorded and the superclass is still called, so the scheduler keeps its
            // own record and getAllPendingJobs still lists the job.
            WORK.add(work);
            return super.enqueue(job, work);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowWorkKeepingJobScheduler.WORK.clear();
    }

    /** Runs the next service start that the app asked for, as Android would. */
    @SuppressWarnings("unchecked")
    private <S extends Service> S runNextStartedService() throws Exception {
        // getNextStartedService removes the intent it returns, so repeated calls run the requested
        // starts in order. A null means the code under test started nothing.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // The class comes from the intent's component, so the caller's type parameter has to match
        // it. Because the cast is unchecked, a mismatch only shows up as a ClassCastException at
        // the caller's assignment.
        Class<S> cls = (Class<S>) Class.forName(intent.getComponent().getClassName());
        // create and startCommand(0, 1) call onCreate and onStartCommand as the system would.
        // Commands the service submits run on its own worker thread and may still be running when
        // this returns.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /**
     * The state is polled because commands run on the executor thread, which the Robolectric
     * looper does not control. The five-second bound stops a stuck command from hanging the test,
     * which then fails on its own assertions.
     */
    private static void awaitIdle(WakeLockService service) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (service.getServiceState() != WakeLockService.STATE_IDLE && System.currentTimeMillis() - start < 5000)
            Thread.sleep(10);
        // Idling the main looper runs what the service has posted there so far, such as the step
        // that schedules the idle stop. The delayed stop itself stays queued, because the clock
        // has not moved past its five-second delay.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void toastsServiceShowsTextOrStringIdAndStopsOnNullIntent() throws Exception {
        ToastsService.startToShowLongToast(app, "Copied");
        ToastsService service = runNextStartedService();
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // The service has already stopped itself by the time startCommand returns, with no looper
        // idled and no delay waited out.
        assertTrue(shadowOf(service).isStoppedBySelf());

        ToastsService.startToShowShortToast(app, R.string.app_name);
        runNextStartedService();
        assertEquals(app.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // This service is created but never started. A null intent passed to onStartCommand must
        // still make it stop itself.
        ToastsService stopped = Robolectric.buildService(ToastsService.class).create().get();
        stopped.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(stopped).isStoppedBySelf());
    }

    @Test
    public void clipboardServiceCopiesTextThenSendsPostPendingIntents() throws Exception {
        // The post pending intent is a broadcast, so sending it shows up in the shadow
        // application's list of sent broadcasts.
        Intent done = new Intent("test.CLIPBOARD_DONE");
        AmateurClipboardService.IntentBuilder builder =
                new AmateurClipboardService.IntentBuilder(app).setLabel("label").setText("some text");
        builder.addPostPendingIntents(PendingIntent.getBroadcast(app, 0, done, PendingIntent.FLAG_IMMUTABLE));
        builder.start();
        runNextStartedService();
        // The main looper is idled so that work the service posted back to the main thread has run
        // before the clipboard and broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();

        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("some text", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("label", cm.getPrimaryClip().getDescription().getLabel().toString());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, because earlier ones in the same list may have other
        // senders.
        assertEquals("test.CLIPBOARD_DONE", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void clipboardServicePrefersUriOverText() throws Exception {
        Uri uri = Uri.parse("content://some.authority/items/7");
        // Both a text and a URI are set, and the clip must hold the URI.
        new AmateurClipboardService.IntentBuilder(app).setText("text").setUri(uri).start();
        runNextStartedService();
        shadowOf(Looper.getMainLooper()).idle();

        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uri, cm.getPrimaryClip().getItemAt(0).getUri());
    }

    @Test
    public void notifServicePostsCancelsAndCancelsAll() throws Exception {
        ShadowNotificationManager nm =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification n = new Notification.Builder(app).setContentTitle("title").setSmallIcon(android.R.drawable.ic_dialog_info)
                .build();

        // One notification with a tag and one without. Each start is run and waited out in turn,
        // because the service posts from its worker thread.
        NotifService.IntentBuilder.newNotifier(app, n, "tag", 3).start();
        NotifService.IntentBuilder.newNotifier(app, n, 4).start();
        awaitIdle(runNextStartedService());
        awaitIdle(runNextStartedService());
        assertNotNull(nm.getNotification("tag", 3));
        assertNotNull(nm.getNotification(4));

        NotifService.IntentBuilder.newCanceller(app, "tag", 3).start();
        awaitIdle(runNextStartedService());
        assertNull(nm.getNotification("tag", 3));
        // After the tagged one is cancelled, only the untagged notification may remain.
        assertEquals(1, nm.size());

        NotifService.IntentBuilder.newAllCanceller(app).start();
        awaitIdle(runNextStartedService());
        assertEquals(0, nm.size());
    }

    @Test
    public void scheduledCommandIsSentWithWakeLockWhenAlarmFires() throws Exception {
        // The permission is granted so that the receiver can take the wake lock that the
        // assertions below look for.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        PendingIntent command = new ToastsService.IntentBuilder(app).setMessage("later").buildPendingIntent(0,
                PendingIntent.FLAG_IMMUTABLE);
        // The trigger is set a minute ahead. The clock never reaches it, because the alarm is only
        // inspected here and then fired by hand.
        long at = System.currentTimeMillis() + 60_000;
        CommandReceiver.scheduleCommand(app, command, "toast later", at, 2000);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at, alarm.getTriggerAtMs());

        // The alarm fires: its broadcast reaches the receiver, which hands the command to a job (API 26+).
        new CommandReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        // getLatestWakeLock returns the most recently created lock, which is the one the receiver
        // took on receiving the alarm. It must still be held while the job waits to run.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertTrue(lock.isHeld());
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(JobDispatcherService.class.getName(), js.getAllPendingJobs().get(0).getService().getClassName());

        // Nothing has been started yet, because the receiver handed the command to the job
        // scheduler instead of starting the service itself.
        assertNull(shadowOf(app).peekNextStartedService());
        JobDispatcherService job = Robolectric.buildService(JobDispatcherService.class).create().get();
        // The work item captured by the shadow carries the intent that onHandleWork expects. The
        // job is run directly, without the scheduler.
        job.onHandleWork(ShadowWorkKeepingJobScheduler.WORK.get(0).getIntent());
        runNextStartedService();
        assertEquals("later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boundServiceReportsStateAndMessagesToBothListenerForms() throws Exception {
        ServiceController<NotifService> controller = Robolectric.buildService(NotifService.class).create();
        NotifService service = controller.get();
        // For a binder in the same process, asInterface returns the stub itself, so every call
        // below runs in-process and synchronously.
        IWakeLockService binder = IWakeLockService.Stub.asInterface(service.onBind(new Intent(app, NotifService.class)));

        final List<Integer> states = new ArrayList<>();
        final List<Integer> messages = new ArrayList<>();
        // This listener has the current form, which receives whole Message objects.
        binder.registerEventListener(new IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStateChanged(int newState) {
                states.add(newState);
            }

            @Override
            public void onMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        // This listener has the older form, which receives the message ID and the message's Bundle
        // as separate arguments.
        final List<Integer> states001 = new ArrayList<>();
        final List<Integer> messages001 = new ArrayList<>();
        binder.registerEventListener(new bratania.android.wake_lock_service.IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStateChanged(int newState) {
                states001.add(newState);
            }

            @Override
            public void onMessage(int msgId, Bundle msg) {
                // Adding the ID to the bundle's "n" value lets one integer check both. ID 5 plus n
                // 10 gives 15.
                messages001.add(msgId + msg.getInt("n"));
            }
        });
        // register reports the current state to each new listener right away, so the first entry
        // is idle, before any command has run.
        assertEquals(WakeLockService.STATE_IDLE, (int) states.get(0));

        service.onStartCommand(NotifService.IntentBuilder.newAllCanceller(app).build(), 0, 1);
        awaitIdle(service);
        // The list reads idle at registration, then executing when the command count goes from 0
        // to 1, then idle again when the count returns to 0. Both listener forms must see the same
        // sequence.
        assertEquals(List.of(-1, -2, -1), states);
        assertEquals(states, states001);

        Message msg = Message.obtain(null, 5);
        msg.getData().putInt("n", 10);
        // The broadcast reaches the local stubs synchronously. The current form receives a copy of
        // the message, and the older form receives its what and its data.
        service.sendMsg(msg);
        assertEquals(List.of(5), messages);
        assertEquals(List.of(15), messages001);
        // The string ID goes through the binder to the service's getBooleanValue(String).
        assertEquals(false, binder.getBooleanValue("ANY"));

        // Idle and unbound, it stops itself after a while.
        service.onUnbind(new Intent());
        // Six seconds moves past the five-second delay that onUnbind scheduled. The delayed
        // runnable then finds the service idle and stops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** A command cancelled before the worker starts it still ends: the wake lock goes and the service is idle. */
    @Test
    public void commandCancelledBeforeItStartsStillEnds() throws Exception {
        // submitCommand is protected, and the test can call it because it is in the same package.
        NotifService service = Robolectric.buildService(NotifService.class).create().get();
        final CountDownLatch running = new CountDownLatch(1);
        // This command blocks on the latch, so the second command stays queued behind it on the
        // single worker thread.
        service.submitCommand(new Runnable() {
            @Override
            public void run() {
                try {
                    running.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Two commands have raised the count to 2. Cancelling the queued task calls its done() at
        // once, which brings the count down to 1, and the blocked first command keeps it above
        // zero.
        service.submitCommand(new Runnable() {
            @Override
            public void run() {
            }
        }).cancel(false);
        // Releasing the latch lets the first command end, which takes the count to 0.
        // onCommandFinished then releases the wake lock and sets the state back to idle.
        running.countDown();
        awaitIdle(service);
        assertEquals(WakeLockService.STATE_IDLE, service.getServiceState());
        // The latest lock is the one submitCommand created when the count first rose from 0.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
