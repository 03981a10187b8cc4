/*
 * Drives the inventory widget end to end under Robolectric: widgets placed and bound through the
 * shadow AppWidgetManager, per-widget rows kept in the activities content provider, the settings
 * activity, the updater service and the manager activity. Each test places widgets with fresh ids
 * and writes or reads rows by widget id through one provider URI. It then starts the updater or an
 * activity and checks the drawn slots in the views the shadow manager holds. Setup resets and
 * initializes WorkManager before anything schedules work. It also installs two launcher activities
 * so that rows and drops carry real icon URIs. Services are run by replaying their latest recorded
 * start and polling until they are idle.
 */
package com.pririrex.libs.app_widgets.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.libs.app_db.providers.LauncherActivityProviderTest;
import com.pririrex.libs.app_widgets.inventory.activities.InventoryAppWidgetManagerActivity;
import com.pririrex.libs.app_widgets.inventory.activities.InventoryAppWidgetSettingsActivity;
import com.pririrex.libs.app_widgets.inventory.fragments.InventoryAppWidgetFragment;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.services.InventoryAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wake_lock_service.IntentExecutorService;
import bratania.android.wls.WakeLockService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InventoryAppWidgetTest {

    /**
     * Both packages get a launcher activity named pkg + ".Main" in setUp, and addRow, iconUri and
     * drop all build that same class name.
     */
    private static final String PKG_A = "org.example.alpha", PKG_B = "org.example.beta";

    private Application app;
    private AppWidgetManager awm;
    private Uri rowsUri;
    /**
     * Each placeWidget takes the next value, so widgets within one test never share an id; the
     * first call returns 40, the second 41.
     */
    private int nextAppWidgetId = 40;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears any WorkManager instance left by an earlier test so that initialize on the next
        // line starts from none.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        awm = AppWidgetManager.getInstance(app);
        // The one URI that addRow, rows and the tests' direct updates and deletes all go through.
        rowsUri = SimpleContract.getContentUri(app, InventoryAppWidgetActivitiesProvider.class,
                InventoryAppWidgetActivities.class);
        // Installed before every test so that iconUri finds a row for each package; iconUri fails
        // with a null pointer for a package not installed here.
        LauncherActivityProviderTest.install(app, PKG_A, PKG_A + ".Main", "Alpha");
        LauncherActivityProviderTest.install(app, PKG_B, PKG_B + ".Main", "Beta");
    }

    @After
    public void tearDown() {
        // Cleared again so this test's WorkManager does not reach into the next test.
        WorkManagerImpl.setDelegate(null);
    }

    /** A widget the host has placed and bound to the inventory provider. */
    private int placeWidget() {
        // Registers provider info using the four-slot row layout, then binds the next id to it, so
        // the shadow manager can inflate a view for the widget.
        final ComponentName cn = new ComponentName(app, InventoryAppWidgetProvider.class);
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = cn;
        info.initialLayout = R.layout.iaw_f26c9f3d__app_widget__row_4;
        shadowOf(awm).addInstalledProvider(info);
        final int id = nextAppWidgetId++;
        shadowOf(awm).bindAppWidgetId(id, cn);
        return id;
    }

    /**
     * Polls the condition, idling the main looper and sleeping 20 ms between tries, for at most 15
     * s (15_000_000_000 ns).
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        final long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.call()) {
            // Checked only after a false result, so a condition that never holds fails with "timed
            // out" instead of looping forever.
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after success runs work posted by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The icon URI F's provider gives the launcher activity of {@code pkg}. */
    private String iconUri(String pkg) {
        // Rows are keyed by activity class name, and element 1 of the row array is taken as the
        // icon URI.
        return LauncherActivityProviderTest.rows(app, SimpleContract.getContentUri(app,
                LauncherActivityProvider.class, LauncherActivityProvider.LauncherActivities.class))
                .get(pkg + ".Main")[1];
    }

    /**
     * Inserts one row for a widget slot; the icon URI is read at insert time from the launcher
     * activities provider.
     */
    private void addRow(int appWidgetId, int itemOrder, String pkg) {
        final ContentValues values = new ContentValues();
        values.put(InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID, appWidgetId);
        values.put(InventoryAppWidgetActivities.COLUMN_ITEM_ORDER, itemOrder);
        values.put(InventoryAppWidgetActivities.COLUMN_PACKAGE, pkg);
        values.put(InventoryAppWidgetActivities.COLUMN_CLASS, pkg + ".Main");
        values.put(InventoryAppWidgetActivities.COLUMN_ICON_URI, iconUri(pkg));
        app.getContentResolver().insert(rowsUri, values);
    }

    /** The widget's rows: slot to package. */
    private Map<Integer, String> rows(int appWidgetId) {
        final Map<Integer, String> result = new TreeMap<>();
        // The widget id is written into the selection string, and all columns are returned.
        try (Cursor c = app.getContentResolver().query(rowsUri, null,
                InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID + "=" + appWidgetId, null, null)) {
            // The TreeMap sorts by slot, so equality against an expected map does not depend on
            // cursor order; a duplicate slot would keep the row read last.
            while (c.moveToNext())
                result.put(c.getInt(c.getColumnIndex(InventoryAppWidgetActivities.COLUMN_ITEM_ORDER)),
                        c.getString(c.getColumnIndex(InventoryAppWidgetActivities.COLUMN_PACKAGE)));
        }
        return result;
    }

    /** Runs the app's latest start of the service, as Android would, until the service is idle. */
    private void runService(Class<? extends WakeLockService> serviceClass) throws Exception {
        // The loop overwrites intent on every match, so the last recorded start of the class wins.
        Intent intent = null;
        for (Intent started : shadowOf(app).getAllStartedServices())
            if (serviceClass.getName().equals(started.getComponent().getClassName())) intent = started;
        assertNotNull("no start of " + serviceClass.getSimpleName(), intent);
        // Clearing means later checks of started services, such as the wait in the configure test,
        // see only starts made after this point.
        shadowOf(app).clearStartedServices();
        // Runs create and one onStartCommand with that intent, then waits until the service
        // reports STATE_IDLE.
        final WakeLockService service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        waitFor(() -> service.getServiceState() == WakeLockService.STATE_IDLE);
    }

    private void updateWidget(int appWidgetId) throws Exception {
        // Requests an update of this single widget id, then runs the start that request recorded.
        InventoryAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(app, appWidgetId).start();
        runService(InventoryAppWidgetsUpdaterService.class);
    }

    /** Whether the widget's slot shows an icon. */
    private boolean shows(int appWidgetId, int i) {
        return shows(shadowOf(awm).getViewFor(appWidgetId), i);
    }

    private boolean shows(View root, int i) {
        // The slot view is looked up by the name "iaw_f26c9f3d__slot_" + i. It counts as showing
        // an icon when it has a drawable and, for a BitmapDrawable, a non-null bitmap; a null
        // drawable gives false.
        final Drawable d = ((ImageView) root.findViewById(app.getResources().getIdentifier(
                "iaw_f26c9f3d__slot_" + i, "id", app.getPackageName()))).getDrawable();
        return d != null && (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() != null);
    }

    private View container(View root, int i) {
        // Returns null when the layout has no container for slot i. The tests use this to tell the
        // four-slot layout from the two-slot one.
        return root.findViewById(app.getResources().getIdentifier(
                "iaw_f26c9f3d__slot_container_" + i, "id", app.getPackageName()));
    }

    /** The drop of an app (from the grid: no source slot) or of a slot's app onto a slot. */
    private void drop(View target, String pkg, Object localState) {
        // The clip carries the slot icon MIME type, with an intent whose data is the app's icon
        // URI and whose component is pkg/pkg.Main.
        final ClipData clip = new ClipData(null, new String[]{InventoryAppWidgetTheme.MIMETYPE_SLOT_ICON},
                new ClipData.Item(new Intent(null, Uri.parse(iconUri(pkg))).setClassName(pkg, pkg + ".Main")));
        final ClipDescription description = clip.getDescription();
        // DRAG_STARTED comes before DROP with the same description and local state. The local
        // state is the theme class for a drop from the grid, or the source slot index for a move.
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(description).setLocalState(localState).build());
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setClipDescription(description).setClipData(clip).setLocalState(localState).build());
        // Idles so that work the drop handler posted runs before the caller checks the slots.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configure_slotsFilledByDrops_doneSavesSlotsAndThemeAndDrawsTheWidget() throws Exception {
        final int id = placeWidget();
        final Activity activity = Robolectric.buildActivity(InventoryAppWidgetSettingsActivity.class,
                InventoryAppWidgetSettingsActivity.IntentBuilder.newAppWidgetUpdater(app, id).getIntent())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // One page per theme; both launcher-activity providers of the meta-data are offered.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.iaw_f26c9f3d__pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iaw_f26c9f3d__view_group__icon_packs).getVisibility());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.iaw_f26c9f3d__spinner__icon_packs)).getCount());
        // The grid lists the launcher activities of F's provider.
        final RecyclerView grid = activity.findViewById(R.id.iaw_f26c9f3d__recycler);
        // The grid fills asynchronously, so the test waits until both installed apps are listed.
        waitFor(() -> grid.getAdapter().getItemCount() >= 2);

        // Page 0 (four slots): Alpha onto slot 0, Beta onto slot 1, then Beta moved from slot 1 to 3.
        View page = null;
        // Picks the page whose view has a slot 3 container; the two-slot page has none.
        for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments())
            if (f instanceof InventoryAppWidgetFragment && f.getView() != null && container(f.getView(), 3) != null)
                page = f.getView();
        assertNotNull(page);
        drop(container(page, 0), PKG_A, InventoryAppWidgetTheme.class);
        drop(container(page, 1), PKG_B, InventoryAppWidgetTheme.class);
        // Local state 1 marks a move out of slot 1, which is why slot 1 is empty afterwards.
        drop(container(page, 3), PKG_B, 1);
        assertTrue(shows(page, 0));
        assertFalse(shows(page, 1));
        assertTrue(shows(page, 3));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.iaw_f26c9f3d__action__done));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Saving runs asynchronously. The test waits for both rows and for the updater start
        // queued by the save.
        waitFor(() -> rows(id).size() == 2 && !shadowOf(app).getAllStartedServices().isEmpty());
        final Map<Integer, String> expected = new TreeMap<>();
        expected.put(0, PKG_A);
        expected.put(3, PKG_B);
        assertEquals(expected, rows(id));
        // Index 0 is the four-slot page the drops were made on.
        assertEquals(0, LibSettings.InventoryAppWidgets.getThemeIndex(app, id));
        assertNotNull(LibSettings.InventoryAppWidgets.getLauncherActivityProvider(app, id));

        // The batch's pending intent starts the updater, which draws the widget.
        runService(InventoryAppWidgetsUpdaterService.class);
        assertTrue(shows(id, 0));
        assertFalse(shows(id, 1));
        assertTrue(shows(id, 3));
    }

    @Test
    public void widget_slotShowsItsAppAndTapStartsIt_emptySlotsCleared() throws Exception {
        final int id = placeWidget();
        addRow(id, 0, PKG_B);
        addRow(id, 2, PKG_A);
        // A row whose icon is gone shows no icon, not the icon of the row read before it.
        addRow(id, 1, PKG_A);
        final ContentValues noIcon = new ContentValues();
        noIcon.putNull(InventoryAppWidgetActivities.COLUMN_ICON_URI);
        // Clears the icon URI of the slot 1 row only, leaving the other two rows intact.
        app.getContentResolver().update(rowsUri, noIcon, InventoryAppWidgetActivities.COLUMN_ITEM_ORDER + "=1", null);
        updateWidget(id);
        assertTrue(shows(id, 0));
        assertFalse(shows(id, 1));
        assertTrue(shows(id, 2));

        // A tap goes through IntentExecutorService, which must run before the launched activity is
        // recorded.
        container(shadowOf(awm).getViewFor(id), 0).performClick();
        runService(IntentExecutorService.class);
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(PKG_B, PKG_B + ".Main"), started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));

        // The two-slot theme: slot 2's row lies beyond it and is not drawn; an emptied slot is cleared.
        LibSettings.InventoryAppWidgets.setThemeIndex(app, id, 1);
        app.getContentResolver().delete(rowsUri, InventoryAppWidgetActivities.COLUMN_ITEM_ORDER + "=0", null);
        updateWidget(id);
        assertFalse(shows(id, 0));
        assertFalse(shows(id, 1));
        // No slot 3 container shows that the widget was redrawn with the two-slot layout.
        assertNull(container(shadowOf(awm).getViewFor(id), 3));
    }

    @Test
    public void manager_listsEveryWidget_tapOpensItsSettings_refreshReloads() throws Exception {
        final int first = placeWidget();
        addRow(first, 0, PKG_A);
        placeWidget();
        final InventoryAppWidgetManagerActivity activity =
                Robolectric.buildActivity(InventoryAppWidgetManagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = activity.findViewById(R.id.iaw_f26c9f3d__recycler);
        // Both placed widgets are listed, including the one without rows.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.iaw_f26c9f3d__text__no_widgets).getVisibility());
        // The first widget's preview shows its app in slot 0.
        waitFor(() -> list.getChildCount() > 0 && shows(list.getChildAt(0), 0));

        // Assumes the list shows widgets in the order they were placed, since row 0 is expected to
        // open the first widget.
        list.getChildAt(0).performClick();
        final Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(InventoryAppWidgetSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(first, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Placed after the list loaded, so only the refresh below can bring the count to 3.
        placeWidget();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.iaw_f26c9f3d__action__refresh));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.iaw_f26c9f3d__refreshed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void delete_removesTheWidgetsRowsAndSettings_othersStay() throws Exception {
        // Both widgets get a row and theme index 1, so the test can show that only the deleted
        // widget's data is cleared.
        final int gone = placeWidget(), kept = placeWidget();
        addRow(gone, 0, PKG_A);
        addRow(kept, 0, PKG_B);
        LibSettings.InventoryAppWidgets.setThemeIndex(app, gone, 1);
        LibSettings.InventoryAppWidgets.setThemeIndex(app, kept, 1);

        // Sent straight to a new provider instance, and cleanup runs asynchronously.
        new InventoryAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, gone));
        // 0 is the theme index read back once the deleted widget's setting is gone.
        waitFor(() -> rows(gone).isEmpty() && LibSettings.InventoryAppWidgets.getThemeIndex(app, gone) == 0);
        assertEquals(1, rows(kept).size());
        assertEquals(1, LibSettings.InventoryAppWidgets.getThemeIndex(app, kept));
    }
}
