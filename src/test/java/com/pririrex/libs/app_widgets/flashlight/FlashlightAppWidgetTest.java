/*
 * Tests the flashlight widget end to end under Robolectric, with a fake camera that has a flash
 * unit. setUp restarts WorkManager, declares the flash feature, registers the camera and binds one
 * FlashlightSwitcherService instance for the whole test, so its state lasts from tap to tap.
 * placeWidget creates a widget, sendUpdate and tap feed the provider and the switcher, and
 * runStartedServices executes queued service starts. awaitImage and awaitCheck poll until the
 * widget shows a given drawable, or until CheckFlashlightWorker's unique work has finished. The
 * tests cover toggling, missing flash hardware, the settings screen's permission flow and the
 * check worker.
 */
package com.pririrex.libs.app_widgets.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.pririrex.libs.app_widgets.flashlight.receivers.FlashlightAppWidgetProvider;
import com.pririrex.libs.app_widgets.flashlight.services.AppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.flashlight.services.FlashlightSwitcherService;
import com.pririrex.libs.app_widgets.flashlight.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.flashlight.utils.LibSettings;
import com.pririrex.libs.app_widgets.flashlight.workers.CheckFlashlightWorker;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.utils.JobUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bratania.android.wls.ToastsService;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FlashlightAppWidgetTest {

    /**
     * The id of the fake camera registered in setUp; torch state is read back under this id.
     */
    private static final String CAMERA = "0";

    private Application mApp;
    private AppWidgetManager mManager;
    private ShadowAppWidgetManager mShadowManager;
    private CameraManager mCameraManager;
    /**
     * A single switcher that the system binds and runStartedServices also starts, so the torch
     * state it keeps carries across calls.
     */
    private FlashlightSwitcherService mSwitcher;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(mApp, new Configuration.Builder().build());
        mManager = AppWidgetManager.getInstance(mApp);
        mShadowManager = shadowOf(mManager);

        // The device: a camera with a flash unit.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        mCameraManager = (CameraManager) mApp.getSystemService(Context.CAMERA_SERVICE);
        final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // FLASH_INFO_AVAILABLE set to true gives this camera a flash unit.
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(mCameraManager).addCamera(CAMERA, characteristics);

        // The system binds the one running switcher.
        mSwitcher = Robolectric.buildService(FlashlightSwitcherService.class).create().get();
        // Any bindService call to the switcher's component gets this instance's binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, FlashlightSwitcherService.class), mSwitcher.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
    }

    private int placeWidget() {
        // createWidget makes the id and the view from the layout; the provider info is stored
        // separately so the widget manager can report the provider and layout for this id.
        final int id = mShadowManager.createWidget(FlashlightAppWidgetProvider.class, R.layout.nw__flashlight_appwidget__app_widget);
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(mApp, FlashlightAppWidgetProvider.class);
        info.initialLayout = R.layout.nw__flashlight_appwidget__app_widget;
        mShadowManager.putWidgetInfo(id, info);
        return id;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 15 seconds by System.nanoTime, draining the main looper between 20 ms
        // sleeps; past the deadline the assert fails with "timed out".
        final long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the services the program started: the switcher and the widgets' updater. */
    private void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until the queue of started services is empty, so starts queued by the handled ones
        // are run too.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            // A start with no component gets an empty name, which matches neither service, so it
            // is dropped.
            final String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            // Switcher starts go to the shared instance, while each updater start gets a newly
            // built service.
            if (cls.equals(FlashlightSwitcherService.class.getName()))
                mSwitcher.onStartCommand(intent, 0, 1);
            else if (cls.equals(AppWidgetsUpdaterService.class.getName()))
                Robolectric.buildService(AppWidgetsUpdaterService.class, intent).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ImageView image(int id) {
        return mShadowManager.getViewFor(id).findViewById(R.id.nw__flashlight_appwidget__image);
    }

    /** Waits until the widget shows {@code drawable}. */
    private void awaitImage(final int id, final int drawable) throws Exception {
        waitFor(() -> {
            runStartedServices();
            // (Robolectric also hands the program's explicit updates to the other widget providers,
            // which may draw over this widget until its own updater has run.)
            final ImageView image = mShadowManager.getViewFor(id) == null ? null : image(id);
            // The on and off images are told apart by the resource id their drawable was created
            // from.
            return image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() != null
                    && shadowOf(image.getDrawable()).getCreatedFromResId() == drawable;
        });
        // Once the image shows, the progress bar must be hidden.
        assertEquals(View.GONE, mShadowManager.getViewFor(id).findViewById(R.id.nw__flashlight_appwidget__progress_bar).getVisibility());
    }

    private AppWidgetTheme.ThemeData theme(int index) {
        return AppWidgetTheme.getThemes(mApp)[index].parseThemeData(mApp);
    }

    /** The host's update, to this provider only (Robolectric hands an explicit broadcast to every widget provider). */
    private void sendUpdate(int id) {
        new FlashlightAppWidgetProvider().onReceive(mApp, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(mApp, FlashlightAppWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    /** The user taps the widget: its click starts the switcher. */
    private void tap(int id) {
        image(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the start in the queue, so runStartedServices still runs it.
        final Intent started = shadowOf(mApp).peekNextStartedService();
        assertEquals(FlashlightSwitcherService.ACTION_SWITCH_FLASHLIGHT, started.getAction());
        assertEquals(FlashlightSwitcherService.class.getName(), started.getComponent().getClassName());
        runStartedServices();
    }

    private static WorkInfo.State awaitCheck(int[] ids) throws Exception {
        // Rebuilds the unique-work name of an immediate check for these ids; the recurring check
        // uses the same pieces without the trailing "now".
        final String tag = JobUtils.createTag(CheckFlashlightWorker.class.getName(), ids,
                "null" + FlashlightAppWidgetProvider.class.getName() + "now");
        waitFor(() -> {
            final List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosForUniqueWork(tag).get();
            // The work counts as done only when the list is non-empty and every entry has
            // finished.
            for (WorkInfo info : infos)
                if (!info.getState().isFinished()) return false;
            return !infos.isEmpty();
        });
        // Reports the state of the last entry that was not cancelled, or CANCELLED when every
        // entry was.
        WorkInfo.State result = WorkInfo.State.CANCELLED;
        for (WorkInfo info : WorkManager.getInstance().getWorkInfosForUniqueWork(tag).get())
            if (info.getState() != WorkInfo.State.CANCELLED) result = info.getState();
        return result;
    }

    @Test
    public void addWidget_showsTheOffImage_tapTogglesTheTorch() throws Exception {
        final int id = placeWidget();
        sendUpdate(id);
        awaitImage(id, theme(0).resAppWidgetBackgroundFlashOff);

        // Each tap flips the torch on the fake camera, and the widget moves to the matching image
        // of theme 0.
        tap(id);
        assertTrue(shadowOf(mCameraManager).getTorchMode(CAMERA));
        awaitImage(id, theme(0).resAppWidgetBackgroundFlashOn);

        tap(id);
        assertFalse(shadowOf(mCameraManager).getTorchMode(CAMERA));
        awaitImage(id, theme(0).resAppWidgetBackgroundFlashOff);
        // After the toggling, an immediate check for this widget reaches a finished state.
        awaitCheck(new int[]{id});
    }

    @Test
    public void tap_withNoFlashFeatureOrNoFlashUnit_changesNothingAndShowsNoError() throws Exception {
        // A plain switch intent, sent straight to the switcher without a widget.
        final Intent tap = FlashlightSwitcherService.IntentBuilder.newFlashlightSwitcher(mApp).build();
        // With the flash feature turned off, a switch request leaves the torch off.
        mCameraManager.setTorchMode(CAMERA, false);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        mSwitcher.onStartCommand(tap, 0, 1);
        assertFalse(shadowOf(mCameraManager).getTorchMode(CAMERA));

        // The feature is there, but no camera has a flash unit: the switcher has no camera to use.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(mCameraManager).removeCamera(CAMERA);
        // Camera 1 gets default characteristics, in which no flash unit is set.
        shadowOf(mCameraManager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        mCameraManager.setTorchMode("1", false);
        mSwitcher.onStartCommand(tap, 0, 1);
        assertFalse(shadowOf(mCameraManager).getTorchMode("1"));

        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // No start queued by the failed switches may go to ToastsService, so no error message was
        // shown.
        while ((started = shadowOf(mApp).getNextStartedService()) != null)
            assertFalse(started.getComponent().getClassName().equals(ToastsService.class.getName()));
    }

    @Test
    public void configure_deniedCameraFinishesWithItsMessage_grantedListsThemesAndSavesThePick() throws Exception {
        final int id = placeWidget();
        final Intent intent = BaseActivityAppWidgetSettings.IntentBuilder
                .newAppWidgetSettings(mApp, ActivityAppWidgetSettings.class, id).getIntent();

        Activity activity = Robolectric.buildActivity(ActivityAppWidgetSettings.class, intent).setup().get();
        // Confirms the dialog shown at start; its positive button (button1) leads to the camera
        // permission request.
        ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers with a denial, using the request code that the activity sent.
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(mApp.getString(R.string.nw_commons__msg_sorry_widget_cant_work_without_permissions),
                ShadowToast.getTextOfLatestToast());

        // With the permission granted up front, a new settings screen lists the themes instead.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(ActivityAppWidgetSettings.class, intent).setup().get();
        final RecyclerView recycler = activity.findViewById(R.id.nw__flashlight_appwidget__recycler);
        // RecyclerView creates item views only after measure and layout, so it gets a 480x800 size
        // before holders are looked up.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        assertEquals(2, recycler.getAdapter().getItemCount());
        // Picking the second theme finishes the screen with OK for this widget and saves index 1.
        recycler.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.nw__flashlight_appwidget__image_container).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(1, LibSettings.AppWidgets.getThemeIndex(mApp, id));
        // The saved theme redraws the widget with theme 1's off image.
        awaitImage(id, theme(1).resAppWidgetBackgroundFlashOff);
    }

    @Test
    public void checkWorker_updatesTheWidgets_withNoWidgetsLeftStopsEverything() throws Exception {
        // Id 100 was never placed, so the check finds no widget for it.
        final int[] none = {100};
        // Schedules the recurring check and also runs an immediate one for the same ids.
        CheckFlashlightWorker.schedule(mApp, FlashlightAppWidgetProvider.class, none);
        CheckFlashlightWorker.startNow(mApp, FlashlightAppWidgetProvider.class, none);
        // It stops every check of the widgets, itself included.
        assertNotEquals(WorkInfo.State.SUCCEEDED, awaitCheck(none));
        // The recurring check's unique-work name is the immediate one's without the trailing
        // "now".
        final String recurring = JobUtils.createTag(CheckFlashlightWorker.class.getName(), none,
                "null" + FlashlightAppWidgetProvider.class.getName());
        // get(0) requires the recurring work to exist, and it must be cancelled.
        assertEquals(WorkInfo.State.CANCELLED,
                WorkManager.getInstance().getWorkInfosForUniqueWork(recurring).get().get(0).getState());

        final int id = placeWidget();
        // With a placed widget the check succeeds and draws the widget in its off state.
        CheckFlashlightWorker.startNow(mApp, FlashlightAppWidgetProvider.class, new int[]{id});
        assertEquals(WorkInfo.State.SUCCEEDED, awaitCheck(new int[]{id}));
        awaitImage(id, theme(0).resAppWidgetBackgroundFlashOff);
    }
}
