package com.pririrex.piptec.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TaskReceiver schedules a task's PendingIntent and sends it when the alarm reaches it. */
@RunWith(RobolectricTestRunner.class)
public class TaskReceiverTest {

    @Test
    public void scheduledTaskIsSentWhenItsAlarmFires() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // FLAG_IMMUTABLE is needed, since recent Android versions refuse a PendingIntent without a
        // mutability flag.
        PendingIntent task = PendingIntent.getBroadcast(app, 0, new Intent("task.RUN"), PendingIntent.FLAG_IMMUTABLE);

        // 7 is the data that identifies this schedule; 123456 is a wall-clock time in milliseconds
        // for an RTC_WAKEUP alarm.
        TaskReceiver.scheduleTask(app, task, 7, 123456L);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(123456L, alarm.getTriggerAtMs());

        // The alarm's broadcast goes to the declared receiver, which sends the task.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TaskReceiver.class.getName(), fired.getComponent().getClassName());
        // Robolectric does not fire alarms, so the receiver is handed the alarm's intent directly.
        new TaskReceiver().onReceive(app, fired);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "task.RUN".equals(i.getAction())));

        // A task is cancelled by the same data it was scheduled with; other data keeps its own alarm.
        TaskReceiver.scheduleTask(app, task, 8, 123457L);
        // Cancelling with 7 removes only that alarm; the one scheduled with 8 remains next.
        TaskReceiver.cancelScheduleForTask(app, task, 7);
        assertEquals(123457L, alarms.getNextScheduledAlarm().getTriggerAtMs());
        TaskReceiver.cancelScheduleForTask(app, task, 8);
        assertNull(alarms.getNextScheduledAlarm());
    }
}
