package com.pririrex.libs.app_widgets.digital_clock.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.pririrex.libs.app_widgets.digital_clock.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider_4x4__Alt;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.DigitalClockAppWidgets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** The clock widget's jobs as the widget host calls them, and the rules of its drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DigitalClockAppWidgetTest {

    private Application app;
    private AppWidgetManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
    }

    /** Binds a widget of the provider as the host does, with the layout of the provider's xml. */
    private AppWidgetProviderInfo bind(int appWidgetId, Class<?> providerClass) {
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, providerClass);
        info.initialLayout = R.layout.nw__digital_clock_app_widget;
        shadowOf(manager).addBoundWidget(appWidgetId, info);
        return info;
    }

    /**
     * The host's broadcast to the declared provider (Robolectric would also hand an explicit
     * broadcast to the other providers of the action, so it goes to the provider itself).
     */
    private void hostSends(Class<? extends AppWidgetProvider> providerClass, Intent intent) throws Exception {
        providerClass.newInstance().onReceive(app, intent.setComponent(new ComponentName(app, providerClass)));
        idle();
    }

    /** The host's update broadcast to the provider; then the updater it starts runs. */
    private void hostUpdates(Class<? extends AppWidgetProvider> providerClass, int... appWidgetIds) throws Exception {
        hostSends(providerClass, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds));
        runNextUpdaterStart();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next start of the updater service that the app asked for, until it is idle. */
    private void runNextUpdaterStart() throws Exception {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(intent);
        } while (!DigitalClockAppWidgetsUpdaterService.class.getName().equals(intent.getComponent().getClassName()));
        final DigitalClockAppWidgetsUpdaterService service = Robolectric
                .buildService(DigitalClockAppWidgetsUpdaterService.class, intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 3000 && service.getServiceState() != DigitalClockAppWidgetsUpdaterService.STATE_IDLE; i++)
            Thread.sleep(10);
        idle();
    }

    private View viewOf(int appWidgetId, int viewId) {
        return shadowOf(manager).getViewFor(appWidgetId).findViewById(viewId);
    }

    private Bitmap drawnBitmap(int appWidgetId) {
        return ((BitmapDrawable) ((ImageView) viewOf(appWidgetId, R.id.nw__digital_clock_app_widget__image))
                .getDrawable()).getBitmap();
    }

    /** Draws as the updater does, without pushing (the updater recycles what it pushed). */
    private Bitmap draw(AppWidgetProviderInfo info, int appWidgetId, boolean alt, int themeIndex) {
        final DigitalClockAppWidgetsUpdaterService service =
                Robolectric.buildService(DigitalClockAppWidgetsUpdaterService.class).create().get();
        return service.new AppWidgetsUpdater(new int[]{appWidgetId})
                .drawDateTime(info, appWidgetId, LibSettings.AppWidgets.getThemes(app, alt)[themeIndex]);
    }

    @Test
    public void addingWidgetsDrawsThemWithTheirProvidersThemesAndSetsTheirActions() throws Exception {
        final AppWidgetProviderInfo info = bind(1, DigitalClockAppWidgetProvider.class);
        // Id 99 has no provider info: it is skipped, and widget 1 after it is drawn.
        hostUpdates(DigitalClockAppWidgetProvider.class, 99, 1);

        assertEquals(View.VISIBLE, viewOf(1, R.id.nw__digital_clock_app_widget__image).getVisibility());
        assertEquals(View.VISIBLE, viewOf(1, R.id.nw__digital_clock_app_widget__image_settings).getVisibility());
        assertEquals(View.GONE, viewOf(1, R.id.nw__digital_clock_app_widget__progress_bar).getVisibility());
        final Bitmap normal = draw(info, 1, false, 0), alternate = draw(info, 1, true, 0);
        assertNotEquals(normal.getHeight(), alternate.getHeight());
        assertEquals(normal.getHeight(), drawnBitmap(1).getHeight());
        assertEquals(normal.getWidth(), drawnBitmap(1).getWidth());

        // An __Alt widget draws with the alternate themes.
        bind(2, DigitalClockAppWidgetProvider_4x4__Alt.class);
        hostUpdates(DigitalClockAppWidgetProvider_4x4__Alt.class, 2);
        assertEquals(alternate.getHeight(), drawnBitmap(2).getHeight());
        assertEquals(alternate.getWidth(), drawnBitmap(2).getWidth());

        // The settings button opens the settings of its widget.
        viewOf(2, R.id.nw__digital_clock_app_widget__image_settings).performClick();
        final Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityAppWidgetSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(2, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void minuteTickIsScheduledWhileWidgetsExistAndRedrawsThem() throws Exception {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // No widget: no tick.
        DigitalClockAppWidgetsUpdaterService.startToUpdateAppWidgets(app, null);
        runNextUpdaterStart();
        assertNull(alarms.getNextScheduledAlarm());

        bind(3, DigitalClockAppWidgetProvider.class);
        hostUpdates(DigitalClockAppWidgetProvider.class, 3);
        final ShadowAlarmManager.ScheduledAlarm tick = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, tick.getType());
        final Calendar at = Calendar.getInstance();
        at.setTimeInMillis(tick.getTriggerAtMs());
        assertEquals(0, at.get(Calendar.SECOND));
        assertTrue(tick.getTriggerAtMs() - System.currentTimeMillis() <= 60_000);

        // The tick's command (which CommandReceiver hands on) redraws every widget.
        final PendingIntent command = PendingIntent.getService(app, 0,
                DigitalClockAppWidgetsUpdaterService.newIntentToUpdateAllAppWidgets(app), PendingIntent.FLAG_NO_CREATE);
        assertTrue(shadowOf(tick.operation).getSavedIntent().getExtras().keySet().stream()
                .anyMatch(key -> command.equals(shadowOf(tick.operation).getSavedIntent().getExtras().get(key))));
        final Bitmap before = drawnBitmap(3);
        command.send();
        runNextUpdaterStart();
        assertNotEquals(before, drawnBitmap(3));
    }

    @Test
    public void tapStartsTheStoredAppShortcutElseTheDateSettings() throws Exception {
        bind(4, DigitalClockAppWidgetProvider.class);
        hostUpdates(DigitalClockAppWidgetProvider.class, 4);
        viewOf(4, R.id.nw__digital_clock_app_widget__root).performClick();
        idle();
        runNextUpdaterStart();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        final ComponentName shortcut = new ComponentName("com.example.clock", "com.example.clock.Alarms");
        DigitalClockAppWidgets.i.setAppShortcut(app, 4, shortcut);
        hostUpdates(DigitalClockAppWidgetProvider.class, 4);
        viewOf(4, R.id.nw__digital_clock_app_widget__root).performClick();
        idle();
        runNextUpdaterStart();
        assertEquals(shortcut, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void configuringSavesTheChoicesAndRedrawsTheWidget() throws Exception {
        // An alternate widget: the screen offers the alternate themes.
        bind(5, DigitalClockAppWidgetProvider_4x4__Alt.class);
        final ActivityController<ActivityAppWidgetSettings> controller = Robolectric.buildActivity(
                ActivityAppWidgetSettings.class, ActivityAppWidgetSettings.newIntentToUpdateAppWidget(app, 5)).setup();
        final Activity activity = controller.get();
        ((Spinner) activity.findViewById(R.id.nw__digital_clock_app_widget__spinner_themes)).setSelection(1);
        idle();
        ((CompoundButton) activity.findViewById(R.id.nw__digital_clock_app_widget__checkbox_show_date)).setChecked(true);
        ((CompoundButton) activity.findViewById(R.id.nw__digital_clock_app_widget__checkbox_show_button_settings)).setChecked(false);
        activity.findViewById(R.id.nw__digital_clock_app_widget__button_ok).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        assertEquals(1, DigitalClockAppWidgets.i.getThemeIndex(app, 5));
        assertTrue(DigitalClockAppWidgets.i.isDateShown(app, 5));
        // The saving asked the widget's provider for an update: the widget redraws with the choices.
        runNextUpdaterStart();
        assertEquals(View.GONE, viewOf(5, R.id.nw__digital_clock_app_widget__image_settings).getVisibility());
        final Bitmap bmp = drawnBitmap(5);
        final Bitmap withDate = draw(manager.getAppWidgetInfo(5), 5, true, 1);
        assertEquals(withDate.getHeight(), bmp.getHeight());

        // Without a valid widget id the screen finishes with CANCELED.
        final Activity noId = Robolectric.buildActivity(ActivityAppWidgetSettings.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
        assertTrue(noId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());
    }

    @Test
    public void deletingAWidgetRemovesItsSettingsRows() throws Exception {
        DigitalClockAppWidgets.i.setThemeIndex(app, 6, 1);
        DigitalClockAppWidgets.i.setDateShown(app, 6, true);
        DigitalClockAppWidgets.i.setThemeIndex(app, 7, 1);
        hostSends(DigitalClockAppWidgetProvider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 6));
        for (int i = 0; i < 200 && DigitalClockAppWidgets.i.getThemeIndex(app, 6) != 0; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(0, DigitalClockAppWidgets.i.getThemeIndex(app, 6));
        assertFalse(DigitalClockAppWidgets.i.isDateShown(app, 6));
        assertEquals(1, DigitalClockAppWidgets.i.getThemeIndex(app, 7));
    }

    @Test
    public void drawingGivesTheAmPmPartAndTheDateTheirOwnLines() {
        final AppWidgetProviderInfo info = bind(8, DigitalClockAppWidgetProvider.class);
        final int h24 = draw(info, 8, false, 0).getHeight();
        DigitalClockAppWidgets.i.setTimeFormatIndex(app, 1);
        final int h12 = draw(info, 8, false, 0).getHeight();
        DigitalClockAppWidgets.i.setDateShown(app, 8, true);
        final int h12Date = draw(info, 8, false, 0).getHeight();
        assertTrue(h12 > h24);
        assertTrue(h12Date > h12);
    }
}

