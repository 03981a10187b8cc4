package com.pririrex.libs.app_widgets.stats_widgets;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.services.StatsBoxAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.utils.CommonRes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.Date;

import bratania.android.wls.WakeLockService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatsWidgetsTest.ShadowHostAppWidgetManager.class)
public class StatsWidgetsTest {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * The host's part that Robolectric leaves out: views sent from any thread are copied as the
     * binder does and applied on the host's (main) thread; a partial update merges into the views.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowHostAppWidgetManager extends ShadowAppWidgetManager {
        private static RemoteViews sent(RemoteViews views) {
            Parcel parcel = Parcel.obtain();
            views.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            RemoteViews copy = RemoteViews.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return copy;
        }

        @Implementation
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            RemoteViews copy = sent(views);
            new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(appWidgetId, copy));
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            RemoteViews copy = sent(views);
            new Handler(Looper.getMainLooper()).post(() -> {
                // A widget not drawn yet ignores partial updates.
                View view = getViewFor(appWidgetId);
                if (view != null) copy.reapply(RuntimeEnvironment.getApplication(), view);
            });
        }
    }

    private Application app;
    private AppWidgetManager awm;
    private int nextAppWidgetId = 100;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        awm = AppWidgetManager.getInstance(app);
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
    }

    /** Places a widget of the provider as the host does, from the receiver's appwidget-provider meta-data. */
    private int placeWidget(Class<?> provider) throws Exception {
        ComponentName cn = new ComponentName(app, provider);
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = cn;
        try (XmlResourceParser p = receiver.loadXmlMetaData(app.getPackageManager(),
                AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
            while (p.next() != XmlPullParser.START_TAG) ;
            info.initialLayout = p.getAttributeResourceValue(ANDROID_NS, "initialLayout", 0);
            info.configure = new ComponentName(app, p.getAttributeValue(ANDROID_NS, "configure"));
        }
        shadowOf(awm).addInstalledProvider(info);
        int appWidgetId = nextAppWidgetId++;
        shadowOf(awm).bindAppWidgetId(appWidgetId, cn);
        return appWidgetId;
    }

    /** The host asks the provider to update the widget. */
    private void requestUpdate(Class<?> provider, int appWidgetId) {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app's next start of the service, as Android would, until the service is idle again. */
    private void runService(Class<? extends WakeLockService> serviceClass) throws Exception {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no start of " + serviceClass.getSimpleName(), intent);
        } while (!serviceClass.getName().equals(intent.getComponent().getClassName()));
        WakeLockService service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        long start = System.currentTimeMillis();
        while (service.getServiceState() != WakeLockService.STATE_IDLE && System.currentTimeMillis() - start < 10_000)
            Thread.sleep(10);
        assertEquals(WakeLockService.STATE_IDLE, service.getServiceState());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int appWidgetId, int viewId) {
        TextView view = shadowOf(awm).getViewFor(appWidgetId).findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void statsBoxShowsDateTimeAndBatteryAndRedrawsEachMinute() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        int id = placeWidget(StatsBoxAppWidgetProvider.class);
        requestUpdate(StatsBoxAppWidgetProvider.class, id);
        runService(StatsBoxAppWidgetsUpdaterService.class);

        long now = System.currentTimeMillis();
        assertEquals(CommonRes.DateFormat.MM_DD.format(now), text(id, R.id.nw__stats_widgets__text_date));
        assertEquals(CommonRes.TimeFormat.HH12_MM.format(now), text(id, R.id.nw__stats_widgets__text_time));
        assertEquals("BATTERY", text(id, R.id.nw__stats_widgets__text_title_battery_statistics));
        assertEquals("90%", text(id, R.id.nw__stats_widgets__text_battery_statistics));
        ImageView bar = shadowOf(awm).getViewFor(id).findViewById(R.id.nw__stats_widgets__image_battery_percent);
        int full = app.getResources().getDimensionPixelSize(
                R.dimen.nw__stats_widgets__stats_box_app_widget__battery_symbol_width);
        assertEquals((int) (full / 100f * 90), ((BitmapDrawable) bar.getDrawable()).getBitmap().getWidth());

        // The next partial update is set for the start of the next minute.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(0, alarm.getTriggerAtMs() / 1000 % 60);
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 61_000);

        // When it comes, date and time are drawn again (here in a format changed meanwhile).
        LibSettings.StatsAppWidgets.i.setTimeFormat(app, CommonRes.TimeFormat.HH24_MM);
        // (CommandReceiver hands the alarm's command to a job on this SDK; it is sent here as the job does.)
        Bundle fired = shadowOf(alarm.operation).getSavedIntent().getExtras();
        for (String key : fired.keySet())
            if (fired.get(key) instanceof PendingIntent) ((PendingIntent) fired.get(key)).send();
        shadowOf(Looper.getMainLooper()).idle();
        runService(StatsBoxAppWidgetsUpdaterService.class);
        assertEquals(new java.text.SimpleDateFormat("HH:mm").format(new Date()),
                text(id, R.id.nw__stats_widgets__text_time));
    }
}
