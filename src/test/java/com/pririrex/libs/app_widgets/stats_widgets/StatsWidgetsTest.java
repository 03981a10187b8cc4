/*
 * Robolectric tests for the stats widgets. Each test places a widget as a home screen host would,
 * asks for updates, runs the updater services until they are idle, and reads back the views that
 * the widget manager holds. Other tests drive the settings activities and check the provider rows
 * and settings they leave behind. The shadow widget manager supplies the host behaviour these
 * checks need. Helpers insert groups and shortcuts through AppShortcutsProvider, inflate list rows
 * through the RemoteViews factory, and wait for work that runs on other threads.
 */
package com.pririrex.libs.app_widgets.stats_widgets;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.util.Date;
import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import com.pririrex.libs.app_widgets.stats_widgets.providers.AppShortcutsProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.Fo4StatsAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.services.AppShortcutsUpdater;
import com.pririrex.libs.app_widgets.stats_widgets.services.StatsListAppWidgetsRemoteViewsService;
import com.pririrex.libs.app_widgets.stats_widgets.services.StatsListAppWidgetsUpdaterService;
import bratania.android.simpleprovider.SimpleContract;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import bratania.android.wls.WakeLockService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow replaces Robolectric's own widget manager shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatsWidgetsTest.ShadowHostAppWidgetManager.class)
public class StatsWidgetsTest {

    /**
     * This is the attribute namespace of the provider XML, used when reading initialLayout and
     * configure.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * The host's part that Robolectric leaves out: views sent from any thread are copied as the
     * binder does and applied on the host's (main) thread; a partial update merges into the views.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowHostAppWidgetManager extends ShadowAppWidgetManager {
        /**
         * Writing the views to a parcel and reading them back gives a copy that shares no objects
         * with the sender's views. A later change made by the sender therefore cannot reach what
         * the host applies.
         */
        private static RemoteViews sent(RemoteViews views) {
            Parcel parcel = Parcel.obtain();
            views.writeToParcel(parcel, 0);
            // The position is rewound before reading, because otherwise createFromParcel would
            // start reading at the end of the written data.
            parcel.setDataPosition(0);
            RemoteViews copy = RemoteViews.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return copy;
        }

        @Implementation
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            RemoteViews copy = sent(views);
            // Because of this post, an update shows only after the main looper is idled. That is
            // why the helpers idle the looper before reading any view.
            new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(appWidgetId, copy));
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            RemoteViews copy = sent(views);
            new Handler(Looper.getMainLooper()).post(() -> {
                // A widget not drawn yet ignores partial updates.
                View view = getViewFor(appWidgetId);
                // reapply runs the partial update's actions on the view the widget already has,
                // instead of inflating a new one. Earlier full updates are kept in that view.
                if (view != null) copy.reapply(RuntimeEnvironment.getApplication(), view);
            });
        }
    }

    private Application app;
    private AppWidgetManager awm;
    /**
     * IDs start at 100 and rise with each placed widget, so no two widgets in one test share an
     * ID.
     */
    private int nextAppWidgetId = 100;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        awm = AppWidgetManager.getInstance(app);
        // The views of a full update are applied afresh, as to the host's widget view.
        shadowOf(awm).setAlwaysRecreateViewsDuringUpdate(true);
        // Clearing the delegate lets WorkManager.initialize run again in each test, since
        // initialize refuses to run when an instance already exists.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    @After
    public void tearDown() {
        // The delegate is cleared again after each test, so the next setUp can initialize a fresh
        // WorkManager.
        WorkManagerImpl.setDelegate(null);
    }

    /** Places a widget of the provider as the host does, from the receiver's appwidget-provider meta-data. */
    private int placeWidget(Class<?> provider) throws Exception {
        ComponentName cn = new ComponentName(app, provider);
        // GET_META_DATA is needed so that loadXmlMetaData can find the receiver's
        // appwidget-provider resource.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = cn;
        try (XmlResourceParser p = receiver.loadXmlMetaData(app.getPackageManager(),
                AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
            while (p.next() != XmlPullParser.START_TAG) ;
            // The loop above skips to the root element, and both attributes are read from it. A
            // missing initialLayout reads as 0.
            info.initialLayout = p.getAttributeResourceValue(ANDROID_NS, "initialLayout", 0);
            // Every provider placed here must declare a configure activity, because ComponentName
            // does not accept a null class name.
            info.configure = new ComponentName(app, p.getAttributeValue(ANDROID_NS, "configure"));
        }
        shadowOf(awm).addInstalledProvider(info);
        int appWidgetId = nextAppWidgetId++;
        // Binding ties the ID to the provider, so that updates and getViewFor for this ID are
        // accepted.
        shadowOf(awm).bindAppWidgetId(appWidgetId, cn);
        return appWidgetId;
    }

    /** The host asks the provider to update the widget. */
    private void requestUpdate(Class<?> provider, int appWidgetId) {
        // The broadcast is addressed to the provider class alone and carries a single widget ID,
        // as the host sends it. Idling then delivers it and runs what onReceive posts.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's next start of the service (starts of other services are passed over). */
    private Intent nextStart(Class<?> serviceClass) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            // The assertion fails the test if the queue runs out before a start of the wanted
            // class turns up.
            assertNotNull("no start of " + serviceClass.getSimpleName(), intent);
        } while (!serviceClass.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Runs the app's next start of the service, as Android would, until the service is idle again. */
    private void runService(Class<? extends WakeLockService> serviceClass) throws Exception {
        Intent intent = nextStart(serviceClass);
        // (Robolectric hands the host's update to every widget provider: their starts are dropped.)
        shadowOf(app).clearStartedServices();
        // As in the system, onCreate and then onStartCommand run. Any commands they submit go on
        // to run on the service's worker thread.
        WakeLockService service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        long start = System.currentTimeMillis();
        // Ten seconds bounds the wait for the worker thread. The assertion after the loop fails
        // the test if the service is still executing.
        while (service.getServiceState() != WakeLockService.STATE_IDLE && System.currentTimeMillis() - start < 10_000)
            Thread.sleep(10);
        assertEquals(WakeLockService.STATE_IDLE, service.getServiceState());
        // Idling applies the widget updates that the shadow posted, before the test reads any
        // view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int appWidgetId, int viewId) {
        TextView view = shadowOf(awm).getViewFor(appWidgetId).findViewById(viewId);
        // A text view that is not visible gives null, so tests can assert that a field is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }


    /**
     * The group row is inserted straight through the content resolver, bypassing the settings
     * screens. The provider URI is built from the provider class and the table class.
     */
    private void addGroup(int appWidgetId, int groupId, String title) {
        ContentValues values = new ContentValues();
        values.put(AppShortcutsProvider.AppShortcutGroups.COLUMN_APP_WIDGET_ID, appWidgetId);
        values.put(AppShortcutsProvider.AppShortcutGroups.COLUMN_GROUP_ID, groupId);
        values.put(AppShortcutsProvider.AppShortcutGroups.COLUMN_GROUP_TITLE, title);
        app.getContentResolver().insert(SimpleContract.getContentUri(app, AppShortcutsProvider.class,
                AppShortcutsProvider.AppShortcutGroups.class), values);
    }

    /** An installed app's activity, as a shortcut of the widget's group. */
    private ComponentName addShortcut(int appWidgetId, int groupId, String packageName, String name) {
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        // The activity is registered with the shadow package manager as an installed app's would
        // be. It is returned so tests can compare it with a started activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        ContentValues values = new ContentValues();
        values.put(AppShortcutsProvider.AppShortcuts.COLUMN_APP_WIDGET_ID, appWidgetId);
        values.put(AppShortcutsProvider.AppShortcuts.COLUMN_GROUP_ID, groupId);
        values.put(AppShortcutsProvider.AppShortcuts.COLUMN_PACKAGE_NAME, packageName);
        values.put(AppShortcutsProvider.AppShortcuts.COLUMN_ACTIVITY_CLASS_NAME, activity.getClassName());
        values.put(AppShortcutsProvider.AppShortcuts.COLUMN_DISPLAY_NAME, name);
        app.getContentResolver().insert(SimpleContract.getContentUri(app, AppShortcutsProvider.class,
                AppShortcutsProvider.AppShortcuts.class), values);
        return activity;
    }

    /** The rows the host shows in the widget's list: the factory of the adapter intent the widget set. */
    private List<View> rows(int appWidgetId) throws Exception {
        ListView list = shadowOf(awm).getViewFor(appWidgetId).findViewById(R.id.nw__stats_widgets__list);
        // The list view exposes no getter for the intent that setRemoteAdapter gave it, so the
        // intent is read from the adapter's private mIntent field.
        Field field = list.getAdapter().getClass().getDeclaredField("mIntent");
        field.setAccessible(true);
        // setupService creates and starts the RemoteViewsService, so its factory is built from the
        // same intent the host would pass.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(
                StatsListAppWidgetsRemoteViewsService.class).onGetViewFactory((Intent) field.get(list.getAdapter()));
        // The factory is driven as the host drives it. onCreate runs first, then onDataSetChanged
        // loads the rows, and only then are the count and rows asked for.
        factory.onCreate();
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        // The host marks the rows as collection items, which lets their fill-in intents apply.
        Method addFlags = RemoteViews.class.getDeclaredMethod("addFlags", int.class);
        // addFlags is not public, so it is called through reflection on each row before inflating
        // it.
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            addFlags.invoke(row, RemoteViews.class.getField("FLAG_WIDGET_IS_COLLECTION_CHILD").getInt(null));
            // Each row is inflated with the list as its parent, which gives a real view whose
            // texts and tags can be read.
            rows.add(row.apply(app, list));
        }
        // The factory is destroyed after use, as the host does when the list goes away.
        factory.onDestroy();
        return rows;
    }

    private static List<String> names(List<View> rows) {
        List<String> result = new ArrayList<>();
        for (View row : rows) result.add(name(row));
        return result;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.nw__stats_widgets__text_name)).getText().toString();
    }

    @Test
    public void statsBoxShowsDateTimeAndBatteryAndRedrawsEachMinute() throws Exception {
        // A sticky battery broadcast with level 45 out of scale 50 means 90 percent, which the
        // assertions below expect.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        int id = placeWidget(StatsBoxAppWidgetProvider.class);
        long start = System.currentTimeMillis();
        requestUpdate(StatsBoxAppWidgetProvider.class, id);
        // The update request led the provider to ask for a start of the updater service, which is
        // run here until it is idle.
        runService(StatsBoxAppWidgetsUpdaterService.class);

        long now = System.currentTimeMillis();
        assertEquals(CommonRes.DateFormat.MM_DD.format(now), text(id, R.id.nw__stats_widgets__text_date));
        // The minute may turn while the service draws.
        String time = text(id, R.id.nw__stats_widgets__text_time);
        // The drawn time may match the minute at the start of the run or the minute at the end, so
        // either one is accepted.
        assertTrue(time, time.equals(CommonRes.TimeFormat.HH12_MM.format(now))
                || time.equals(CommonRes.TimeFormat.HH12_MM.format(start)));
        assertEquals("BATTERY", text(id, R.id.nw__stats_widgets__text_title_battery_statistics));
        // 45 / 50 × 100 = 90, shown as "90%".
        assertEquals("90%", text(id, R.id.nw__stats_widgets__text_battery_statistics));
        ImageView bar = shadowOf(awm).getViewFor(id).findViewById(R.id.nw__stats_widgets__image_battery_percent);
        int full = app.getResources().getDimensionPixelSize(
                R.dimen.nw__stats_widgets__stats_box_app_widget__battery_symbol_width);
        // The bar's bitmap width is the full symbol width scaled by the percentage, (int) (full /
        // 100f * 90). A full width of 50 pixels would give 45.
        assertEquals((int) (full / 100f * 90), ((BitmapDrawable) bar.getDrawable()).getBitmap().getWidth());

        // The next partial update is set for the start of the next minute.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The trigger time in whole seconds modulo 60 is 0, which means the alarm lands on a
        // minute boundary. The next line requires that boundary to fall within 61 seconds after
        // now.
        assertEquals(0, alarm.getTriggerAtMs() / 1000 % 60);
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 61_000);

        // When it comes, date and time are drawn again (here in a format changed meanwhile).
        LibSettings.StatsAppWidgets.i.setTimeFormat(app, CommonRes.TimeFormat.HH24_MM);
        // (CommandReceiver hands the alarm's command to a job on this SDK; it is sent here as the job does.)
        Bundle fired = shadowOf(alarm.operation).getSavedIntent().getExtras();
        for (String key : fired.keySet())
            if (fired.get(key) instanceof PendingIntent) ((PendingIntent) fired.get(key)).send();
        // Idling delivers what the sent commands started. The start of the updater service is then
        // taken and run below.
        shadowOf(Looper.getMainLooper()).idle();
        // The new 24-hour setting is expected to draw the time in this pattern. The test reads the
        // current minute before and after the run to compare with it.
        java.text.SimpleDateFormat hhmm = new java.text.SimpleDateFormat("HH:mm");
        String before = hhmm.format(new Date());
        runService(StatsBoxAppWidgetsUpdaterService.class);
        String drawn = text(id, R.id.nw__stats_widgets__text_time);
        // The minute may turn while the service draws.
        assertTrue(drawn, drawn.equals(before) || drawn.equals(hhmm.format(new Date())));
    }

    @Test
    public void fo4ListShowsActiveGroupsShortcutsStartsTappedAppAndSwitchesGroups() throws Exception {
        int id = placeWidget(Fo4StatsAppWidgetProvider.class);
        // The widget gets two groups with IDs 0 and 1, and each group has one shortcut.
        addGroup(id, 0, "Status");
        addGroup(id, 1, "Special");
        ComponentName notes = addShortcut(id, 0, "com.example.notes", "Notes");
        addShortcut(id, 1, "com.example.maps", "Maps");
        LibSettings.StatsListAppWidgets.i.setTitle(app, id, "Vault");
        requestUpdate(Fo4StatsAppWidgetProvider.class, id);
        runService(StatsListAppWidgetsUpdaterService.class);

        View widget = shadowOf(awm).getViewFor(id);
        // The title text "Vault" is set, and the test only checks that the title image received a
        // drawable.
        assertNotNull(((ImageView) widget.findViewById(R.id.nw__stats_widgets__image_title)).getDrawable());
        List<View> rows = rows(id);
        // Only one row is shown. Group 0 is the active group, and the Maps shortcut belongs to
        // group 1.
        assertEquals(1, rows.size());
        assertEquals("Notes", name(rows.get(0)));

        // A tap: the row's fill-in intent merged into the list's template, as the host sends it.
        Object response = rows.get(0).findViewById(R.id.nw__stats_widgets__text_name)
                .getTag(Resources.getSystem().getIdentifier("fillInIntent", "id", "android"));
        // The tap response keeps the row's fill-in intent in a private mFillIntent field, so it is
        // read through reflection.
        Field fillInField = response.getClass().getDeclaredField("mFillIntent");
        fillInField.setAccessible(true);
        Intent fillIn = (Intent) fillInField.get(response);
        Intent tap = new Intent(StatsListAppWidgetsUpdaterService.ACTION_APP_WIDGET_LIST_CLICK, null, app,
                StatsListAppWidgetsUpdaterService.class);
        // With flags 0, fillIn copies only the fields the template leaves empty, plus the extras.
        // The template's action and component stay, as when the host merges a row into the list's
        // template.
        tap.fillIn(fillIn, 0);
        // The service is run directly with the merged intent. The activity it starts must be the
        // tapped shortcut's.
        Robolectric.buildService(StatsListAppWidgetsUpdaterService.class, tap).create().startCommand(0, 1);
        assertEquals(notes, shadowOf(app).getNextStartedActivity().getComponent());

        // A tap on the second group's title makes it the active one: the list shows its shortcuts.
        widget.findViewById(R.id.nw__stats_widgets__image_title_middle_group).performClick();
        // The click's pending intent asks for a start of the updater service, and idling lets that
        // request go through.
        shadowOf(Looper.getMainLooper()).idle();
        runService(StatsListAppWidgetsUpdaterService.class);
        // runService clears the start queue each time, so this second start was requested while
        // the first run was working.
        runService(StatsListAppWidgetsUpdaterService.class);
        // The click made group 1 the active group, and after the redraw the list shows that
        // group's shortcut only.
        assertEquals(1, LibSettings.StatsListAppWidgets.i.getActiveGroupId(app, id));
        assertEquals(List.of("Maps"), names(rows(id)));
    }

    @Test
    public void removedPackageLosesItsShortcutsAndItsWidgetsAreRedrawn() throws Exception {
        int id = placeWidget(StatsListAppWidgetProvider.class);
        addShortcut(id, 0, "com.example.notes", "Notes");
        addShortcut(id, 0, "com.example.maps", "Maps");
        requestUpdate(StatsListAppWidgetProvider.class, id);
        runService(StatsListAppWidgetsUpdaterService.class);
        // Both shortcuts of group 0 are shown, in the order they were inserted.
        assertEquals(List.of("Notes", "Maps"), names(rows(id)));

        // (Robolectric matches a manifest receiver's first intent filter only: the system's broadcast is handed over.)
        new StatsListAppWidgetProvider().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.notes")));
        // The receiver asked for a start of AppShortcutsUpdater. That start is run, and then the
        // main looper is idled.
        Robolectric.buildService(AppShortcutsUpdater.class, nextStart(AppShortcutsUpdater.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The notification channel must exist after the updater has run, and it is checked by its
        // name.
        assertEquals(app.getString(R.string.nw__stats_widgets__app_shortcuts_notification_channel_name),
                app.getSystemService(NotificationManager.class).getNotificationChannel("stats_app_shortcut_service").getName());

        // Handling the removal led to another start of the list updater, and the redraw drops the
        // removed package's shortcut.
        runService(StatsListAppWidgetsUpdaterService.class);
        assertEquals(List.of("Maps"), names(rows(id)));
    }

    @Test
    public void configuringStatsBoxSavesItsRowsAndRedrawsTheWidget() throws Exception {
        int id = placeWidget(StatsBoxAppWidgetProvider.class);
        // newIntentToUpdateAppWidget opens the settings for a widget that is already placed. setup
        // runs the activity through create, start and resume.
        ActivityStatsBoxAppWidgetSettings activity = Robolectric.buildActivity(ActivityStatsBoxAppWidgetSettings.class,
                ActivityStatsBoxAppWidgetSettings.newIntentToUpdateAppWidget(app, id)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The theme choices are shown, the time switch is on by default and the battery title
        // reads "BATTERY".
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nw__stats_widgets__view_group__themes).getVisibility());
        assertTrue(((CompoundButton) activity.findViewById(R.id.nw__stats_widgets__switch_time)).isChecked());
        assertEquals("BATTERY", ((TextView) activity.findViewById(R.id.nw__stats_widgets__text__battery_text)).getText().toString());

        ((Spinner) activity.findViewById(R.id.nw__stats_widgets__spinner_themes)).setSelection(1);
        ((CompoundButton) activity.findViewById(R.id.nw__stats_widgets__switch_time)).setChecked(false);
        ((CompoundButton) activity.findViewById(R.id.nw__stats_widgets__switch_statistics_battery)).setChecked(false);
        // OK saves the choices, finishes with RESULT_OK and asks for a redraw, which runService
        // takes below.
        activity.findViewById(R.id.nw__stats_widgets__button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Spinner position 1 is saved as theme index 1.
        assertEquals(1, LibSettings.StatsBoxAppWidgets.i.getThemeIndex(app, id));
        assertFalse(LibSettings.StatsAppWidgets.i.isTimeShown(app, id));
        runService(StatsBoxAppWidgetsUpdaterService.class);
        // With the time switched off, the time text is not visible, so the helper gives null.
        assertNull(text(id, R.id.nw__stats_widgets__text_time));
        assertEquals(View.GONE, shadowOf(awm).getViewFor(id)
                .findViewById(R.id.nw__stats_widgets__view_group_battery_statistics).getVisibility());
        // The text colour of the date shows which theme was applied, and theme 1 draws it in
        // amber.
        assertEquals(app.getColor(R.color.nw__stats_widgets__amber),
                ((TextView) shadowOf(awm).getViewFor(id).findViewById(R.id.nw__stats_widgets__text_date)).getCurrentTextColor());
    }

    private int count(Class<?> table, int appWidgetId) {
        // The widget ID is an int, so it is joined straight into the selection text.
        // Try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, AppShortcutsProvider.class,
                (Class) table), null, "app_widget_id=" + appWidgetId, null, null)) {
            return c.getCount();
        }
    }

    /** Lets the main looper and WorkManager's threads run until the widget's table holds the rows. */
    private void awaitRows(Class<?> table, int appWidgetId, int rows) throws Exception {
        // The loop makes up to 300 rounds of 10 ms, about three seconds. The main looper is idled
        // on each round, because the background work posts its results back to it.
        for (int i = 0; i < 300 && count(table, appWidgetId) != rows; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(rows, count(table, appWidgetId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<ActivityFo4StatsAppWidgetSettings> configureNewFo4(int appWidgetId) {
        // ACTION_APPWIDGET_CONFIGURE with the widget ID is what the host sends when a new widget
        // is placed.
        return Robolectric.buildActivity(ActivityFo4StatsAppWidgetSettings.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ActivityFo4StatsAppWidgetSettings.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup();
    }

    @Test
    public void configuringNewFo4WidgetMakesItsGroupsAddsPickedAppAndSavesOrDeletesOnCancel() throws Exception {
        int id = placeWidget(Fo4StatsAppWidgetProvider.class);
        ActivityController<ActivityFo4StatsAppWidgetSettings> controller = configureNewFo4(id);
        // Opening the settings for the new widget creates three groups for it.
        awaitRows(AppShortcutsProvider.AppShortcutGroups.class, id, 3);
        // The screen turns: the activity is made again and makes no groups again (counted at the end).
        ActivityFo4StatsAppWidgetSettings activity = controller.recreate().get();
        // The recreated activity shows the default title "STAT" and two tabs.
        assertEquals("STAT", ((TextView) activity.findViewById(R.id.nw__stats_widgets__text_title)).getText().toString());
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.nw__stats_widgets__tab_layout)).getTabCount());

        // Shortcuts tab: add an app through the activity picker.
        ((ViewPager) activity.findViewById(R.id.nw__stats_widgets__pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The shortcut page has one tab for each of the widget's three groups.
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.nw__stats_widgets__tab_layout__app_shortcut_groups)).getTabCount());
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(activity).clickMenuItem(R.id.nw__stats_widgets__action_add);
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        // Receiving the picked activity as the result adds it as a shortcut, and the next line
        // waits for its row.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setComponent(notes));
        shadowOf(Looper.getMainLooper()).idle();
        awaitRows(AppShortcutsProvider.AppShortcuts.class, id, 1);

        activity.findViewById(R.id.nw__stats_widgets__button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // OK saved the title shown on the screen.
        assertEquals("STAT", LibSettings.StatsListAppWidgets.i.getTitle(app, id));
        shadowOf(Looper.getMainLooper()).idle();
        runService(StatsListAppWidgetsUpdaterService.class);
        // After the redraw, the widget shows its group bar.
        assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(id)
                .findViewById(R.id.nw__stats_widgets__view_group__app_shortcut_groups).getVisibility());

        // A new widget whose configuration is cancelled leaves nothing behind.
        int cancelled = placeWidget(Fo4StatsAppWidgetProvider.class);
        activity = configureNewFo4(cancelled).get();
        // The second new widget also gets its three groups before it is cancelled.
        awaitRows(AppShortcutsProvider.AppShortcutGroups.class, cancelled, 3);
        activity.findViewById(R.id.nw__stats_widgets__button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        awaitRows(AppShortcutsProvider.AppShortcutGroups.class, cancelled, 0);
        // With nothing saved, getTitle gives "STATS" for the cancelled widget, unlike the "STAT"
        // saved for the first widget.
        assertEquals("STATS", LibSettings.StatsListAppWidgets.i.getTitle(app, cancelled));
        // The first widget still has exactly three groups, so recreating its activity added none.
        assertEquals(3, count(AppShortcutsProvider.AppShortcutGroups.class, id));
    }

    @Test
    public void cancelledOrRemovedStatsListWidgetLeavesNoShortcutsOrGroups() throws Exception {
        // This widget is a control: its rows must survive both the cancel and the removal below.
        int other = placeWidget(StatsListAppWidgetProvider.class);
        addGroup(other, 0, "Other");
        addShortcut(other, 0, "com.example.maps", "Maps");

        // Cancel on a new widget's settings, after a shortcut was added through the picker.
        int cancelled = placeWidget(StatsListAppWidgetProvider.class);
        addGroup(cancelled, 0, "Status");
        ActivityStatsListAppWidgetSettings activity = Robolectric.buildActivity(ActivityStatsListAppWidgetSettings.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ActivityStatsListAppWidgetSettings.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, cancelled)).setup().get();
        ((ViewPager) activity.findViewById(R.id.nw__stats_widgets__pager)).setCurrentItem(1);
        // Page 1 holds the shortcuts and its add action.
        shadowOf(Looper.getMainLooper()).idle();
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(activity).clickMenuItem(R.id.nw__stats_widgets__action_add);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setComponent(notes));
        awaitRows(AppShortcutsProvider.AppShortcuts.class, cancelled, 1);
        activity.findViewById(R.id.nw__stats_widgets__button_cancel).performClick();
        // Cancel deletes the shortcut added through the picker and also the group that was
        // inserted directly.
        awaitRows(AppShortcutsProvider.AppShortcuts.class, cancelled, 0);
        awaitRows(AppShortcutsProvider.AppShortcutGroups.class, cancelled, 0);

        // A widget removed from the home screen.
        int removed = placeWidget(StatsListAppWidgetProvider.class);
        addGroup(removed, 0, "Status");
        addShortcut(removed, 0, "com.example.notes", "Notes");
        // The delete broadcast is handed straight to onReceive with the removed widget's ID.
        new StatsListAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));
        awaitRows(AppShortcutsProvider.AppShortcuts.class, removed, 0);
        awaitRows(AppShortcutsProvider.AppShortcutGroups.class, removed, 0);

        // The control widget still has its one shortcut and its one group.
        assertEquals(1, count(AppShortcutsProvider.AppShortcuts.class, other));
        assertEquals(1, count(AppShortcutsProvider.AppShortcutGroups.class, other));
    }

    /** Clear, confirmed, removes the shortcuts of the group shown, which its check looked at, and no others. */
    @Test
    public void clearingShortcutsRemovesThoseOfTheShownGroupOnly() throws Exception {
        int id = placeWidget(StatsListAppWidgetProvider.class);
        addGroup(id, 0, "Status");
        addGroup(id, 1, "Games");
        addShortcut(id, 0, "com.example.notes", "Notes");
        addShortcut(id, 1, "com.example.chess", "Chess");
        ActivityStatsListAppWidgetSettings activity = Robolectric.buildActivity(ActivityStatsListAppWidgetSettings.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ActivityStatsListAppWidgetSettings.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ((ViewPager) activity.findViewById(R.id.nw__stats_widgets__pager)).setCurrentItem(1);
        RecyclerView list = activity.findViewById(R.id.nw__stats_widgets__recycler);
        // The list fills in only after its rows have loaded, so the loop idles and sleeps until
        // the adapter has items, for up to about three seconds.
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(activity).clickMenuItem(R.id.nw__stats_widgets__action_clear);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the confirmed clear posts.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the Chess shortcut of group 1 is left, because clearing removed the shown group's
        // Notes shortcut.
        awaitRows(AppShortcutsProvider.AppShortcuts.class, id, 1);
    }
}
