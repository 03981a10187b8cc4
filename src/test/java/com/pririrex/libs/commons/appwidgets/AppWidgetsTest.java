/*
 * Tests the shared widget base classes under Robolectric: BaseAppWidgetProvider2 drawing on update
 * and scheduling through UpdateAllWidgetsWorker, BaseAppWidgetProvider scheduling by alarm, and
 * the settings activity's result. The nested subclasses record what the base classes call in
 * static fields, which setUp resets before each test. Scheduling requests arrive as broadcasts or
 * pending intents that the tests deliver by hand and then inspect through the shadow AlarmManager,
 * the recorded broadcasts or WorkManager's unique work.
 */
package com.pririrex.libs.commons.appwidgets;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;
import com.pririrex.libs.commons.services.WorkerSchedulerService;
import com.pririrex.libs.commons.utils.JobUtils;
import com.pririrex.libs.commons.workers.UpdateAllWidgetsWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetsTest {

    /** Records the ids each update draws. */
    public static class Widgets extends BaseAppWidgetProvider2 {
        /**
         * Shared by every instance, because each onReceive in the tests uses a new provider
         * object; each entry is the id array one drawing ran with.
         */
        static final List<int[]> drawn = new ArrayList<>();

        @Override
        protected Runnable newAppWidgetsUpdater(Context context, int[] appWidgetIds) {
            // Records only when the runnable runs, so the list shows actual draws rather than
            // created updaters.
            return () -> drawn.add(appWidgetIds);
        }

        /**
         * Left empty so the tests do not depend on any stored settings.
         */
        @Override
        protected void deleteAppWidgetsSettings(Context context, int[] appWidgetIds) {
        }
    }

    /** A provider with no widgets placed. */
    public static class NoWidgets extends Widgets {
    }

    /** Counts the updates of all its widgets. */
    public static class Clock extends BaseAppWidgetProvider {
        /**
         * Static for the same reason as drawn: every received broadcast gets a new Clock.
         */
        static int updates;

        @Override
        protected void onUpdateAllAppWidgets(Context context) {
            updates++;
        }
    }

    public static class Settings extends BaseActivityAppWidgetSettings {
        /**
         * Exposes finishWithResultOk to the test.
         */
        void done() {
            finishWithResultOk();
        }
    }

    private Application context;
    private AppWidgetManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(context);
        Widgets.drawn.clear();
        Clock.updates = 0;
        // WorkManager is a static of the sandbox, which other tests share: initialize would keep the
        // instance, and the app, of the test that made it first.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, new Configuration.Builder().build(),
                new WorkManagerTaskExecutor()));
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 tries 10 ms apart, about ten seconds; unlike the weather test it does not
        // fail on timeout, so the asserts that follow report the failure.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static WorkInfo.State updates(Class<?> provider) throws Exception {
        // The unique work name of the periodic update for this provider; the state returned is
        // that of the first request, or null when none was ever enqueued.
        String tag = JobUtils.createTag(UpdateAllWidgetsWorker.class.getName(), null, "null" + provider.getName());
        List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosForUniqueWork(tag).get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    private List<Intent> updateBroadcasts(Class<?> provider) {
        List<Intent> result = new ArrayList<>();
        // Keeps only update broadcasts sent explicitly to this provider, out of every broadcast
        // the shadow application recorded.
        for (Intent intent : shadowOf(context).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                    && new ComponentName(context, provider).equals(intent.getComponent()))
                result.add(intent);
        return result;
    }

    /** The host's update broadcast draws the given widgets, or all of the provider's, and schedules the next update. */
    @Test
    public void provider2DrawsOnUpdateAndSchedulesTheNextOne() throws Exception {
        // Two widgets are bound so an update with no ids can be told apart from one carrying {9}.
        shadowOf(manager).bindAppWidgetId(4, new ComponentName(context, Widgets.class));
        shadowOf(manager).bindAppWidgetId(9, new ComponentName(context, Widgets.class));

        new Widgets().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{9}));
        new Widgets().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));

        assertEquals(2, Widgets.drawn.size());
        assertArrayEquals(new int[]{9}, Widgets.drawn.get(0));
        // Cloned before sorting so the recorded array is left as the provider passed it.
        int[] all = Widgets.drawn.get(1).clone();
        Arrays.sort(all);
        assertArrayEquals(new int[]{4, 9}, all);
        waitFor(() -> updates(Widgets.class) != null);
        // Drawing must also leave the next update enqueued in WorkManager.
        assertEquals(WorkInfo.State.ENQUEUED, updates(Widgets.class));
    }

    /** The worker broadcasts an update to each widget of its provider; with none it stops its job. */
    @Test
    public void updateAllWidgetsWorkerUpdatesOrStops() throws Exception {
        shadowOf(manager).bindAppWidgetId(5, new ComponentName(context, Widgets.class));
        // Sending the pending update starts WorkerSchedulerService, which the shadow records but
        // does not run, so the test starts it itself with that same intent.
        UpdateAllWidgetsWorker.buildPendingUpdate(context, Widgets.class).send();
        Robolectric.buildService(WorkerSchedulerService.class, shadowOf(context).getNextStartedService())
                .create().startCommand(0, 1);
        waitFor(() -> !updateBroadcasts(Widgets.class).isEmpty());
        // The worker's broadcast must name the provider's only widget, id 5.
        assertArrayEquals(new int[]{5},
                updateBroadcasts(Widgets.class).get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        UpdateAllWidgetsWorker.schedule(context, NoWidgets.class);
        waitFor(() -> updates(NoWidgets.class) != null);
        assertEquals(WorkInfo.State.ENQUEUED, updates(NoWidgets.class));
        // A one-time run (the pending update above stands for every provider: one request code).
        new WorkerSchedulerService.Builder(context, UpdateAllWidgetsWorker.class)
                .addExtra(UpdateAllWidgetsWorker.class.getName() + ".CLASS_NAME", NoWidgets.class.getName())
                .schedule();
        // With no widgets left, the worker must cancel the provider's own periodic work, send no
        // update, and updateAllAppWidgets must report false.
        waitFor(() -> updates(NoWidgets.class) == WorkInfo.State.CANCELLED);
        assertEquals(WorkInfo.State.CANCELLED, updates(NoWidgets.class));
        assertTrue(updateBroadcasts(NoWidgets.class).isEmpty());
        assertFalse(AppWidgetUtils.updateAllAppWidgets(context, NoWidgets.class));
    }

    /** The alarms of the Clock provider (WorkManager sets its own). */
    private List<ShadowAlarmManager.ScheduledAlarm> clockAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> result = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (alarm.operation != null && new ComponentName(context, Clock.class)
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent()))
                result.add(alarm);
        return result;
    }

    /** Scheduling sets an alarm while widgets exist; short intervals fire once and are set again; none left cancels it. */
    @Test
    public void providerSchedulesItsUpdatesByAlarm() {
        // Scheduling goes through a broadcast rather than setting the alarm at once, so the test
        // delivers broadcast 0 to a Clock itself.
        BaseAppWidgetProvider.scheduleToUpdateAllAppWidgets(context, Clock.class, 30_000);
        Intent schedule = shadowOf(context).getBroadcastIntents().get(0);
        new Clock().onReceive(context, schedule);
        // With no widget bound, no alarm may be set.
        assertTrue("no widget, no alarm", clockAlarms().isEmpty());

        shadowOf(manager).bindAppWidgetId(6, new ComponentName(context, Clock.class));
        new Clock().onReceive(context, schedule);
        assertEquals(1, clockAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = clockAlarms().get(0);
        // An interval of 0 means the 30 s request is set as a one-shot alarm.
        assertEquals(0, alarm.getIntervalMs());
        // Firing it by hand must update once and set the one-shot alarm again, which leaves
        // exactly one alarm.
        new Clock().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(1, Clock.updates);
        assertEquals(1, clockAlarms().size());

        BaseAppWidgetProvider.scheduleToUpdateAllAppWidgets(context, Clock.class, 60_000);
        // Broadcasts 1 and 2 come from the 60 s schedule and from the cancel; the longer interval
        // must become a repeating alarm of 60_000 ms.
        new Clock().onReceive(context, shadowOf(context).getBroadcastIntents().get(1));
        assertEquals(60_000, clockAlarms().get(0).getIntervalMs());
        BaseAppWidgetProvider.cancelScheduleToUpdateAllAppWidgets(context, Clock.class);
        new Clock().onReceive(context, shadowOf(context).getBroadcastIntents().get(2));
        assertTrue(clockAlarms().isEmpty());
    }

    /** The settings screen opens only for a configure intent with a widget id, and returns that id with RESULT_OK. */
    @Test
    public void widgetSettingsNeedAValidIdAndReturnIt() {
        // A configure intent for widget 7; the activity must stay open until done() is called and
        // must then return 7 with RESULT_OK.
        Intent intent = BaseActivityAppWidgetSettings.IntentBuilder.newAppWidgetSettings(context, Settings.class, 7).build();
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        assertFalse(settings.isFinishing());
        settings.done();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(7, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // Without the id extra, the activity must finish during setup with RESULT_CANCELED.
        intent.removeExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);
        settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }
}
