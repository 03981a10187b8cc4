/*
 * Toggles the device flashlight when the service is started with ACTION_SWITCH_FLASHLIGHT, using
 * one of three FlashlightSwitcher implementations chosen by platform level: the CameraManager
 * torch mode API from Android M, a camera2 capture session from Lollipop, and the old Camera torch
 * parameter below that. Each toggle starts CheckFlashlightWorker, flips the switcher, calls
 * sendMsg, refreshes every FlashlightAppWidgetProvider widget, and posts a check that stops the
 * service five seconds later if the light is off. One switcher instance lives in
 * mFlashlightSwitcher and is closed in onDestroy, and turning the screen off also stops the
 * service. IntentBuilder creates the intents and pending intents that start it.
 */
package com.pririrex.libs.app_widgets.flashlight.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.Surface;

import com.pririrex.libs.app_widgets.flashlight.R;
import com.pririrex.libs.app_widgets.flashlight.receivers.FlashlightAppWidgetProvider;
import com.pririrex.libs.app_widgets.flashlight.workers.CheckFlashlightWorker;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.utils.IntentUtils;

import bratania.android.res.Ids;
import bratania.android.wls.ToastsService;
import bratania.android.wls.WakeLockService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Service to switch on/off flashlight.
 */
public class FlashlightSwitcherService extends WakeLockService {

    /**
     * Built from this class's name plus a suffix. onStartCommand compares the incoming action
     * against it to decide whether to toggle.
     */
    public static final String ACTION_SWITCH_FLASHLIGHT = FlashlightSwitcherService.class.getName() +
            ".SWITCH_FLASHLIGHT";
    /**
     * Key that getBooleanValue answers with the current switcher's on state.
     */
    public static final String ID_FLASH_ON = "FLASH_ON";

    /**
     * Passed to sendMsg after every toggle in switchFlashlight.
     */
    public static final int MSG_FLASHLIGHT_STATE_CHANGED = 0;

    private static final String CLASSNAME = "com.pririrex.libs.app_widgets.flashlight.services.FlashlightSwitcherService";
    /**
     * Taken from Ids.newUid() rather than a literal, and used only with mUiHandler to schedule and
     * cancel the delayed stop check.
     */
    private static final int MSG_CHECK_FLASHLIGHT_SWITCHER_TO_STOPSELF = Ids.newUid();

    /**
     * Created lazily on the first toggle and then reused. Its internal state (open camera, open
     * device or torch flag) is what isOn reports, so replacing it would lose track of a lit torch.
     */
    private FlashlightSwitcher mFlashlightSwitcher;

    /**
     * Built without a Looper argument, so it binds to the thread that constructs the service, the
     * main thread.
     */
    private final Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_CHECK_FLASHLIGHT_SWITCHER_TO_STOPSELF) {
                // A lit torch keeps the service alive so the camera or torch stays held. Only a
                // missing switcher or an unlit torch stops it.
                if (mFlashlightSwitcher == null || !mFlashlightSwitcher.isOn())
                    stopSelf();
            }
        }
    };

    /**
     * First cancels any pending stop check, so a timer from an earlier toggle cannot stop the
     * service right after this toggle turns the light on.
     */
    private synchronized void switchFlashlight() {
        mUiHandler.removeMessages(MSG_CHECK_FLASHLIGHT_SWITCHER_TO_STOPSELF);

        // The implementation is picked once per service lifetime: SDK 23 and up uses torch mode,
        // 21 and 22 use a capture session, and anything older uses the legacy Camera.
        if (mFlashlightSwitcher == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                mFlashlightSwitcher = new FlashlightSwitcherApi23();
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mFlashlightSwitcher = new FlashlightSwitcherApi21();
            else
                mFlashlightSwitcher = new FlashlightSwitcherApi7();
            // Only failures give feedback, as a short toast. The widgets are refreshed below
            // whether or not the switch succeeded.
            mFlashlightSwitcher.setEventListener(new FlashlightSwitcher.EventListener() {
                @Override
                public void onSwitchingOffFailed() {
                    ToastsService.toastShort(getContext(), R.string.nw__flashlight_appwidget__msg__error__turning_off_flashlight);
                }

                @Override
                public void onSwitchingOffSuccessfully() {
                }

                @Override
                public void onSwitchingOnFailed() {
                    ToastsService.toastShort(getContext(), R.string.nw__flashlight_appwidget__msg__error__opening_flashlight);
                }

                @Override
                public void onSwitchingOnSuccessfully() {
                }
            });
        }

        // For the Api21 and Api23 switchers the change completes later in camera callbacks, so the
        // on state they report may only change after this call returns.
        mFlashlightSwitcher.switchOnOff();

        sendMsg(MSG_FLASHLIGHT_STATE_CHANGED);
        updateAllAppWidgets();

        // Example: a toggle at time t posts the check for t plus 5000 ms. If the light is on then,
        // nothing is re-posted, and the service runs until the next toggle, screen off or destroy.
        mUiHandler.sendEmptyMessageDelayed(MSG_CHECK_FLASHLIGHT_SWITCHER_TO_STOPSELF, 5000L);
    }

    private void updateAllAppWidgets() {
        AppWidgetUtils.updateAllAppWidgets(this, FlashlightAppWidgetProvider.class);
    }

    /**
     * Rebuilds the same PendingIntent as scheduleToStopSelf (request code 0, ACTION_STOP_SELF,
     * this class). AlarmManager matches alarms by intent equality, so this cancels the alarm set
     * there.
     */
    @Override
    protected void cancelScheduleToStopSelf() {
        final PendingIntent pi = PendingIntent.getService(this, 0,
                new Intent(ACTION_STOP_SELF, null, this, getClass()),
                IntentUtils.withImmutable(PendingIntent.FLAG_CANCEL_CURRENT));
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pi);
    }

    @Override
    protected boolean getBooleanValue(String id) {
        // Other ids go to the base class.
        if (ID_FLASH_ON.equals(id))
            return mFlashlightSwitcher != null && mFlashlightSwitcher.isOn();
        return super.getBooleanValue(id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ACTION_SCREEN_OFF is only delivered to receivers registered at runtime, so it is
        // registered here and not in the manifest.
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered. The error is only logged so
        // the cleanup below still runs.
        try {
            unregisterReceiver(mScreenOffReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Drops a pending stop check so it cannot call stopSelf on a destroyed service.
        mUiHandler.removeCallbacksAndMessages(null);
        // The field is cleared before close, so code running later sees no switcher rather than
        // one being closed. Closing releases the camera or turns the torch off.
        final FlashlightSwitcher wls = mFlashlightSwitcher;
        mFlashlightSwitcher = null;
        if (wls != null) wls.close();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent reaches here when the system restarts the service. It and every action
        // other than the switch action are handed to the base class.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        if (ACTION_SWITCH_FLASHLIGHT.equals(intent.getAction())) {
            // Starts the worker for all current widget ids of the provider before the toggle
            // happens.
            CheckFlashlightWorker.startNow(this, FlashlightAppWidgetProvider.class,
                    AppWidgetUtils.getAppWidgetIdsAsArray(this, FlashlightAppWidgetProvider.class));
            this.switchFlashlight();
            // START_NOT_STICKY: if the process is killed after a toggle, the service is not
            // recreated with a null intent.
            return START_NOT_STICKY;
        } else return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void scheduleToStopSelf() {
        // Sets an RTC_WAKEUP alarm five seconds from now that sends ACTION_STOP_SELF to this
        // service. Setting an alarm with an equal PendingIntent replaces the earlier one, so
        // repeated calls keep a single pending stop.
        final PendingIntent pi = PendingIntent.getService(this, 0,
                new Intent(ACTION_STOP_SELF, null, this, getClass()),
                IntentUtils.withImmutable(PendingIntent.FLAG_CANCEL_CURRENT));
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 5000L, pi);
    }

    @Override
    protected boolean shouldUseWakeLock() {
        return false;
    }

    /**
     * An inner class, so it can call the service's getPackageManager. It holds the listener and
     * the flash feature check shared by all three switchers.
     */
    protected abstract class BaseFlashlightSwitcher implements FlashlightSwitcher {

        private EventListener mEventListener;

        @Override
        public EventListener getEventListener() {
            return mEventListener;
        }

        @Override
        public void setEventListener(EventListener listener) {
            mEventListener = listener;
        }

        /**
         * Every switchOnOff starts with this check. On a device without the camera flash feature a
         * toggle does nothing and fires no callback.
         */
        protected boolean systemHasCameraFlash() {
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }
    }

    /**
     * Helper to switching on/off flashlight.
     * <p>
     * To get notified values, use {@link EventListener}.
     */
    protected interface FlashlightSwitcher {

        /**
         * Releases whatever camera, device or torch the implementation holds. onDestroy calls it.
         */
        void close();

        EventListener getEventListener();

        /**
         * Each implementation means something different here. Api7 reads the camera's flash mode,
         * Api21 checks whether a device is held open, and Api23 uses the last torch state reported
         * by CameraManager.
         */
        boolean isOn();

        void setEventListener(EventListener listener);

        /**
         * Switch the flashlight.
         */
        void switchOnOff();

        /**
         * Callback to your component after the service finished switching on/off flashlight.
         */
        interface EventListener {

            void onSwitchingOffFailed();

            void onSwitchingOffSuccessfully();

            void onSwitchingOnFailed();

            void onSwitchingOnSuccessfully();
        }
    }

    /**
     * Turns the light on by opening the legacy Camera and setting FLASH_MODE_TORCH, and turns it
     * off by releasing the camera. The camera stays open while lit.
     */
    @Deprecated
    protected class FlashlightSwitcherApi7 extends BaseFlashlightSwitcher {

        private Camera mCamera;

        protected FlashlightSwitcherApi7() {
            // does nothing
        }

        /**
         * The field is nulled before release, so isOn and switchOnOff, which synchronize on the
         * same instance, never use a released camera.
         */
        private synchronized void releaseCamera() {
            final Camera temp = mCamera;
            mCamera = null;
            if (temp != null) temp.release();
        }

        @Override
        public void close() {
            releaseCamera();
        }

        @Override
        public synchronized boolean isOn() {
            if (mCamera == null) return false;
            // Reads the mode back from the camera, so a camera that is open but refused the torch
            // mode reports off.
            return Camera.Parameters.FLASH_MODE_TORCH.equals(mCamera.getParameters().getFlashMode());
        }

        @Override
        public synchronized void switchOnOff() {
            if (!systemHasCameraFlash())
                return;

            if (mCamera == null) {
                try {
                    // Camera.open() returns null when there is no back-facing camera, and it
                    // throws if the camera is in use. Both cases end in the null check below.
                    mCamera = Camera.open();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Covers both a thrown open and a null return. The failure callback fires and no
                // camera is kept.
                if (mCamera == null) {
                    if (getEventListener() != null)
                        getEventListener().onSwitchingOnFailed();
                    return;
                }

                final Camera.Parameters p = mCamera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                // A failure here is only logged. The camera stays open and isOn reports false, so
                // the next toggle takes the release branch.
                try {
                    mCamera.setParameters(p);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            } else releaseCamera();
        }
    }

    /**
     * Lights the torch by opening the first camera with a flash and running a repeating preview
     * request with FLASH_MODE_TORCH into a throwaway ImageReader. Closing the device turns it off.
     * Flow: switchOnOff calls openCamera, then onOpened calls createCaptureSession, then
     * onConfigured starts the repeating request.
     */
    @Deprecated
    protected class FlashlightSwitcherApi21 extends BaseFlashlightSwitcher {

        private CameraManager mCameraManager;
        private CameraDevice mCameraDevice;
        /**
         * First camera id whose characteristics report a flash, cached by
         * getCameraIdWhichHasFlash.
         */
        private String mCameraId;

        /**
         * openCamera passes a null handler, so these callbacks run on the looper of the thread
         * that called switchOnOff.
         */
        private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {

            // Built in createCaptureSession before the session is requested, and read in
            // onConfigured.
            private CaptureRequest mCaptureRequest;

            private final CameraCaptureSession.StateCallback mCameraCaptureSessionStateCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    final EventListener el = getEventListener();
                    if (el != null)
                        el.onSwitchingOnFailed();
                }

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // The repeating request keeps the torch lit for as long as the session and
                        // device stay open.
                        session.setRepeatingRequest(mCaptureRequest, null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        // The device is closed and cleared so that isOn reports off and the next
                        // toggle opens the camera again.
                        closeCameraDevice(mCameraDevice);
                        mCameraDevice = null;
                        final EventListener el = getEventListener();
                        if (el != null)
                            el.onSwitchingOnFailed();
                    }
                }
            };

            /**
             * Try to create capture session if possible, using the smallest output size from
             * {@link StreamConfigurationMap#getOutputSizes(int)} that an {@link ImageReader} accepts.
             *
             * @param cameraDevice
             * @return {@code true} if the capture session is being created, {@code false} otherwise.
             * @throws CameraAccessException
             */
            private boolean createCaptureSession(CameraDevice cameraDevice) throws CameraAccessException {
                // Collects every output size of every format and uses the smallest by area that an
                // ImageReader accepts, since the frames are only discarded.
                StreamConfigurationMap streamConfigurationMap = getCameraManager().getCameraCharacteristics(cameraDevice.getId())
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                int[] outputFormats = streamConfigurationMap.getOutputFormats();
                List<Size> supportedSizes = null;
                Map<Size, Integer> formats = null;
                Size[] tempSizes;
                // Formats without sizes are skipped. When one size appears under several formats,
                // the map keeps the format listed last. For example, 640x480 under formats A then
                // B maps to B.
                for (final int outputFormat : outputFormats) {
                    tempSizes = streamConfigurationMap.getOutputSizes(outputFormat);
                    if (tempSizes == null)
                        continue;

                    if (supportedSizes == null) supportedSizes = new ArrayList<>();
                    for (Size tempSize : tempSizes) {
                        supportedSizes.add(tempSize);
                        if (formats == null) formats = new HashMap<>();
                        formats.put(tempSize, outputFormat);
                    }
                }

                // Both stay null only when there are no formats or every format returns null
                // sizes. Then no session is created and the caller reports failure.
                if (supportedSizes == null || formats == null)
                    return false;

                // Sorts ascending by pixel area, for example 640x480 (307200) before 1280x720
                // (921600). The stable sort keeps list order for equal areas, so duplicate sizes
                // stay adjacent.
                Collections.sort(supportedSizes, new Comparator<Size>() {
                    @Override
                    public int compare(Size lhs, Size rhs) {
                        if (lhs == null && rhs == null) return 0;
                        if (lhs == null) return -1;
                        if (rhs == null) return 1;
                        return (lhs.getHeight() * lhs.getWidth()) - (rhs.getHeight() * rhs.getWidth());
                    }
                });

                ImageReader imageReader = null;
                Size size;
                Integer format;
                // Walks from the smallest size upward. A size whose ImageReader creation throws is
                // skipped, and the first one that succeeds ends the loop.
                for (Iterator<Size> i = supportedSizes.iterator(); i.hasNext(); ) {
                    size = i.next();
                    format = formats.get(size);
                    if (format == null)
                        continue;
                    try {
                        // The last argument, 2, is maxImages, the most frames the reader holds at
                        // once.
                        imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), format, 2);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        continue;
                    }
                    break;
                }

                if (imageReader == null)
                    return false;

                // Each frame is acquired and closed at once so the reader's two buffers keep being
                // freed for the repeating request. A null handler means the current thread's
                // looper.
                imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        final Image image = reader.acquireLatestImage();
                        if (image != null) image.close();
                    }
                }, null);

                List<Surface> surfaces = new ArrayList<>();
                surfaces.add(imageReader.getSurface());
                final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                // The preview request targets only the reader's surface, which is the one surface
                // given to the session.
                builder.addTarget(surfaces.get(0));
                mCaptureRequest = builder.build();
                // Stored before the session is configured, so isOn already reports on from here.
                // This also keeps onOpened's finally block from closing the camera.
                mCameraDevice = cameraDevice;
                cameraDevice.createCaptureSession(surfaces, mCameraCaptureSessionStateCallback, null);

                return true;
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                // Only the reference is dropped, so the next toggle opens the camera again.
                mCameraDevice = null;
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                closeCameraDevice(camera);
                mCameraDevice = null;
                final EventListener el = getEventListener();
                if (el != null)
                    el.onSwitchingOnFailed();
            }

            @Override
            public void onOpened(CameraDevice camera) {
                // If no session was started, mCameraDevice is still null and the finally block
                // closes the just-opened camera rather than leaking it.
                final EventListener el = getEventListener();
                try {
                    if (!createCaptureSession(camera) && el != null)
                        el.onSwitchingOnFailed();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    if (el != null)
                        el.onSwitchingOnFailed();
                } finally {
                    if (mCameraDevice == null)
                        closeCameraDevice(camera);
                }
            }
        };

        protected FlashlightSwitcherApi21() {
            // does nothing
        }

        @Override
        public void close() {
            closeCameraDevice(mCameraDevice);
            mCameraDevice = null;
        }

        /**
         * Accepts null and logs any exception from close, so callers can always clear their field
         * afterwards.
         */
        protected void closeCameraDevice(CameraDevice camera) {
            if (camera != null)
                try {
                    camera.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
        }

        /**
         * Get first camera which has flash.
         *
         * @return Camera-ID or {@code null}.
         * @throws CameraAccessException
         */
        protected String getCameraIdWhichHasFlash() throws CameraAccessException {
            // The scan repeats until a flash camera is found. If none has FLASH_INFO_AVAILABLE
            // true, mCameraId stays empty and every call scans again, returning null or the empty
            // id.
            if (TextUtils.isEmpty(mCameraId)) {
                final String[] cameraIdList = getCameraManager().getCameraIdList();
                if (cameraIdList == null)
                    return null;

                Boolean testBool;
                for (String cameraId : cameraIdList) {
                    testBool = getCameraManager().getCameraCharacteristics(cameraId)
                            .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (testBool != null && testBool) {
                        mCameraId = cameraId;
                        break;
                    }
                }
            }
            return mCameraId;
        }

        /**
         * Obtained lazily from the service's CAMERA_SERVICE and cached.
         */
        protected CameraManager getCameraManager() {
            if (mCameraManager == null)
                mCameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
            return mCameraManager;
        }

        @Override
        public boolean isOn() {
            // The torch is considered on while a camera device is held open.
            return mCameraDevice != null;
        }

        @Override
        public void switchOnOff() {
            if (!systemHasCameraFlash())
                return;

            // A failure to look up the id counts as a failed switch-off when the light is on, and
            // as a failed switch-on otherwise.
            final EventListener el = getEventListener();
            final String cameraIdWhichHasFlash;
            try {
                cameraIdWhichHasFlash = getCameraIdWhichHasFlash();
            } catch (CameraAccessException e) {
                e.printStackTrace();
                if (el != null) {
                    if (isOn())
                        el.onSwitchingOffFailed();
                    else
                        el.onSwitchingOnFailed();
                }
                return;
            }

            // With no flash camera the toggle ends silently, with no callback.
            if (TextUtils.isEmpty(cameraIdWhichHasFlash))
                return;

            // Whether a device is held decides the direction: with none it opens one
            // asynchronously, otherwise it closes the held one.
            if (mCameraDevice == null) {
                Throwable error = null;
                try {
                    // The result arrives in mCameraDeviceStateCallback. A SecurityException means
                    // the camera permission is missing.
                    getCameraManager().openCamera(cameraIdWhichHasFlash, mCameraDeviceStateCallback,
                            null);
                } catch (SecurityException | CameraAccessException e) {
                    error = e;
                } catch (Throwable e) {
                    error = e;
                }
                // Only synchronous open errors are handled here. Asynchronous failures are
                // reported by the state callbacks.
                if (error != null) {
                    error.printStackTrace();
                    if (el != null) {
                        if (isOn()) el.onSwitchingOffFailed();
                        else el.onSwitchingOnFailed();
                    }
                }
            } else {
                // Closing the device also ends its capture session, which turns off the torch.
                closeCameraDevice(mCameraDevice);
                mCameraDevice = null;
            }
        }
    }

    /**
     * Uses CameraManager.setTorchMode, so no camera device is held. The on state is tracked
     * through a TorchCallback, and the camera id lookup and manager caching come from Api21.
     */
    protected class FlashlightSwitcherApi23 extends FlashlightSwitcherApi21 {

        private final CameraManager.TorchCallback mTorchCallback = new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                super.onTorchModeChanged(cameraId, enabled);
                try {
                    // Callbacks for other cameras are ignored, so only the flash camera chosen
                    // here sets the flag.
                    if (TextUtils.equals(getCameraIdWhichHasFlash(), cameraId))
                        mTorchModeEnabled = enabled;
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        };

        /**
         * Starts false, so the first toggle asks to turn the torch on. Only the torch callback
         * changes it.
         */
        private boolean mTorchModeEnabled = false;

        protected FlashlightSwitcherApi23() {
            // does nothing
        }

        @Override
        public void close() {
            // Turns the torch off and stops listening. After this the flag is no longer updated.
            try {
                if (getCameraIdWhichHasFlash() != null)
                    getCameraManager().setTorchMode(getCameraIdWhichHasFlash(), false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            getCameraManager().unregisterTorchCallback(mTorchCallback);
        }

        @Override
        public boolean isOn() {
            return mTorchModeEnabled;
        }

        @Override
        public void switchOnOff() {
            if (!systemHasCameraFlash())
                return;

            final EventListener el = getEventListener();
            final String cameraIdWhichHasFlash;
            try {
                cameraIdWhichHasFlash = getCameraIdWhichHasFlash();
            } catch (CameraAccessException e) {
                e.printStackTrace();
                if (el != null) {
                    if (isOn()) el.onSwitchingOffFailed();
                    else el.onSwitchingOnFailed();
                }
                return;
            }

            if (TextUtils.isEmpty(cameraIdWhichHasFlash))
                return;

            // Taken from the last callback-reported state. Example: if the callback last reported
            // true, setTorchMode is called with false.
            boolean switchingOn = !isOn();

            try {
                // The callback is registered before setTorchMode so the onTorchModeChanged caused
                // by this change is observed and updates the flag.
                getCameraManager().registerTorchCallback(mTorchCallback, null);
                getCameraManager().setTorchMode(cameraIdWhichHasFlash, switchingOn);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                if (el != null) {
                    // The failure callback follows the direction attempted, not the state after
                    // the failure.
                    if (!switchingOn)
                        el.onSwitchingOffFailed();
                    else el.onSwitchingOnFailed();
                }
            }
        }
    }

    /**
     * Stops the service when the screen turns off. onDestroy then closes the switcher, which
     * releases the camera, closes the device or turns the torch off.
     */
    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
                stopSelf();
        }
    };

    /**
     * Builds explicit intents for this service, so they reach this class whatever the action.
     */
    public static class IntentBuilder {

        private final Context mContext;
        private final Intent mResult;

        public IntentBuilder(Context context, String action) {
            mContext = context;
            mResult = new Intent(action, null, context, FlashlightSwitcherService.class);
        }

        public static IntentBuilder newFlashlightSwitcher(Context context) {
            return new IntentBuilder(context, ACTION_SWITCH_FLASHLIGHT);
        }

        public Intent build() {
            return mResult;
        }

        public PendingIntent buildPendingIntent() {
            // The default uses request code 0 and FLAG_UPDATE_CURRENT, made immutable through
            // IntentUtils.
            return buildPendingIntent(IntentUtils.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
        }

        public PendingIntent buildPendingIntent(int flags) {
            return buildPendingIntent(0, flags);
        }

        /**
         * Equal intents with the same request code share one PendingIntent, so callers who need
         * separate ones must pass different request codes.
         */
        public PendingIntent buildPendingIntent(int requestCode, int flags) {
            return PendingIntent.getService(mContext, requestCode, build(), flags);
        }

        public void start() {
            // Starts the service directly with the built intent, which runs onStartCommand.
            mContext.startService(build());
        }
    }
}
