/*
 * Builds three IntentExecutorService intents, each wrapping a target intent of a different type
 * (activity, service, broadcast). It delivers all three to one service instance with start ids 1
 * to 3, waits up to 5 s for the service to become idle, idles the main looper, and then checks
 * that the activity was started with FLAG_ACTIVITY_NEW_TASK, that the service was started and that
 * the broadcast was sent.
 */
package bratania.android.wake_lock_service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import bratania.android.wake_lock_service.IntentExecutorService.IntentType;
import bratania.android.wls.ToastsService;
import bratania.android.wls.WakeLockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentExecutorServiceTest {

    @Test
    public void startsTheTargetAsActivityServiceOrBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent activity = new Intent(Intent.ACTION_VIEW);
        Intent service = new Intent(app, ToastsService.class);
        Intent broadcast = new Intent("test.EXECUTED");
        IntentExecutorService.IntentBuilder activityBuilder = new IntentExecutorService.IntentBuilder(app, "a");
        activityBuilder.setTargetIntent(activity, IntentType.ACTIVITY);
        IntentExecutorService.IntentBuilder serviceBuilder = new IntentExecutorService.IntentBuilder(app, "s");
        serviceBuilder.setTargetIntent(service, IntentType.SERVICE);
        IntentExecutorService.IntentBuilder broadcastBuilder = new IntentExecutorService.IntentBuilder(app, "b");
        broadcastBuilder.setTargetIntent(broadcast, IntentType.BROADCAST);

        // One instance takes all three starts, so its state is idle only after the last one has
        // finished.
        IntentExecutorService executor = Robolectric.buildService(IntentExecutorService.class).create().get();
        executor.onStartCommand(activityBuilder.build(), 0, 1);
        executor.onStartCommand(serviceBuilder.build(), 0, 2);
        executor.onStartCommand(broadcastBuilder.build(), 0, 3);
        // The targets are started off the test thread, so this polls every 10 ms until the service
        // reports idle or 5 s pass.
        long start = System.currentTimeMillis();
        while (executor.getServiceState() != WakeLockService.STATE_IDLE && System.currentTimeMillis() - start < 5000)
            Thread.sleep(10);
        // Delivers anything posted to the main looper before the recorded starts and broadcasts
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // An activity started from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(ToastsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the last recorded broadcast is checked against the target action.
        assertEquals("test.EXECUTED", broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
