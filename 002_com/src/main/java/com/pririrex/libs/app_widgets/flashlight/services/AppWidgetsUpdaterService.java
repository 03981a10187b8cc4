/*
 * Redraws flashlight home-screen widgets from an explicit intent that carries the action
 * ACTION_UPDATE_APP_WIDGETS and a list of widget IDs; IntentBuilder is the way callers assemble
 * that intent. For each such intent, onStartCommand creates an AppWidgetsUpdater, which binds
 * FlashlightSwitcherService as soon as it is constructed and registers an event listener once
 * connected. Its run method then waits up to 30 seconds for the listener to report the flash
 * state, repaints each widget with the themed image for that state, and finally unbinds and passes
 * the intent to executePostPendingIntent.
 */
package com.pririrex.libs.app_widgets.flashlight.services;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.flashlight.R;
import com.pririrex.libs.app_widgets.flashlight.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.flashlight.utils.LibSettings;

import bratania.android.wls.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceEventListener;
import bratania.android.wls.WakeLockService;

import java.util.ArrayList;
import java.util.Collection;

public class AppWidgetsUpdaterService extends WakeLockService {
    private static final String CLASSNAME                     = AppWidgetsUpdaterService.class.getName();
    public static final  String ACTION_UPDATE_APP_WIDGETS     = CLASSNAME + ".UPDATE_APP_WIDGETS";
    public static final  String EXTRA_APP_WIDGET_IDS          = CLASSNAME + ".APP_WIDGET_IDS";

    /**
     * The wake lock hook of WakeLockService is switched off for this service by returning false.
     */
    @Override
    protected boolean shouldUseWakeLock() {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action to check, so it is handed to the base class unchanged.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        if (ACTION_UPDATE_APP_WIDGETS.equals(intent.getAction())) {
            executeCommand(new AppWidgetsUpdater(intent));
            // START_NOT_STICKY keeps the system from recreating the service just to redeliver an
            // update that was cut short.
            return START_NOT_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * Acts as both the task given to executeCommand and the connection to
     * FlashlightSwitcherService, so the binding and the wait for the flash state share the fields
     * below.
     */
    private class AppWidgetsUpdater implements Runnable, ServiceConnection {

        private final Intent mIntent;
        private final AppWidgetManager mAppWidgetManager;
        /**
         * Null means the flash state is still unknown; the wait in run loops on this and on
         * mFlashlightSwitcherService.
         */
        private Boolean mFlashOn;
        private IWakeLockService mFlashlightSwitcherService;
        /**
         * Each callback re-reads ID_FLASH_ON from the bound service rather than taking the state
         * from its arguments, so a value only appears after a listener event.
         */
        private final IWakeLockServiceEventListener mFlashlightSwitcherServiceEventListener = new IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStateChanged(int newState) throws RemoteException {
                try {
                    mFlashOn = mFlashlightSwitcherService.getBooleanValue(FlashlightSwitcherService.ID_FLASH_ON);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(int msgId, Bundle extras) throws RemoteException {
                switch (msgId) {
                    // Only message id 0 triggers a re-read; every other id is ignored.
                    case 0:
                        try {
                            mFlashOn = mFlashlightSwitcherService.getBooleanValue(FlashlightSwitcherService.ID_FLASH_ON);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                }
            }
        };

        public AppWidgetsUpdater(@NonNull Intent intent) {
            mIntent = intent;
            mAppWidgetManager = AppWidgetManager.getInstance(getContext());

            // Binding starts in the constructor, before executeCommand runs this task, so the
            // connection can come up while run is still polling.
            bindService(new Intent(getContext(), FlashlightSwitcherService.class), this, BIND_AUTO_CREATE);
        }

        @Override
        public void run() {
            try {
                final ArrayList<Integer> appWidgetIds = mIntent.getIntegerArrayListExtra(EXTRA_APP_WIDGET_IDS);
                // An intent without IDs skips both the wait and the drawing, but the finally block
                // still unbinds and runs executePostPendingIntent.
                if (appWidgetIds == null || appWidgetIds.isEmpty()) return;

                // Wait up to 30 seconds for the flashlight service to report its state
                final long tick = System.currentTimeMillis();
                // The loop polls every 50 ms. If the state has not arrived after 30 000 ms, it
                // stops waiting and the widgets are drawn as if the flash were off.
                while (mFlashlightSwitcherService == null || mFlashOn == null) {
                    try {
                        Thread.sleep(50);

                        if (Thread.currentThread().isInterrupted()) return;
                        if (System.currentTimeMillis() - tick >= 30_000) break;

                    } catch (InterruptedException e) {
                        // Catching InterruptedException clears the thread's interrupt flag, so the
                        // later isInterrupted checks pass and the widgets are still updated.
                        e.printStackTrace();
                        break;
                    }
                }

                AppWidgetProviderInfo appWidgetProviderInfo;
                for (int appWidgetId : appWidgetIds) {

                    if (Thread.currentThread().isInterrupted()) return;

                    appWidgetProviderInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                    // IDs with no provider info, for example ones the AppWidgetManager does not
                    // know, are skipped and do not stop the loop.
                    if (appWidgetProviderInfo == null) continue;

                    // Each widget gets a fresh RemoteViews built on its provider's initial layout,
                    // so nothing set in an earlier update carries over.
                    RemoteViews rv = new RemoteViews(getPackageName(), appWidgetProviderInfo.initialLayout);
                    updateAppWidget(appWidgetId, rv);
                }

            } finally {
                try {
                    // Errors from unbinding are printed and swallowed so they cannot keep the post
                    // intent from running.
                    unbindService(AppWidgetsUpdater.this);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                if (!Thread.currentThread().isInterrupted()) executePostPendingIntent(mIntent);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listener is registered only here; until then no event can fill mFlashOn.
            mFlashlightSwitcherService = IWakeLockService.Stub.asInterface(service);
            try {
                mFlashlightSwitcherService.registerEventListener(mFlashlightSwitcherServiceEventListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both fields makes a run that is still waiting keep polling until the
            // service reconnects or the timeout passes.
            mFlashlightSwitcherService = null;
            mFlashOn = null;
        }

        private void updateAppWidget(int appWidgetId, @NonNull RemoteViews rv) {
            // The theme is read for each widget ID, so widgets in one batch can show different
            // image sets.
            AppWidgetTheme appWidgetTheme = LibSettings.AppWidgets.getTheme(getContext(), appWidgetId);
            final AppWidgetTheme.ThemeData themeData = appWidgetTheme.parseThemeData(getContext());

            // The field is copied to a local once, so the null check and the choice of image both
            // use the same value even if a callback changes mFlashOn meanwhile.
            final Boolean flashOn = mFlashOn;
            rv.setImageViewResource(R.id.nw__flashlight_appwidget__image, flashOn != null && flashOn
                    ? themeData.resAppWidgetBackgroundFlashOn
                    : themeData.resAppWidgetBackgroundFlashOff);

            rv.setOnClickPendingIntent(R.id.nw__flashlight_appwidget__image,
                    FlashlightSwitcherService.IntentBuilder.newFlashlightSwitcher(getContext()).buildPendingIntent());

            // Hiding the progress bar and showing the image marks the widget as loaded once this
            // update is applied.
            rv.setViewVisibility(R.id.nw__flashlight_appwidget__progress_bar, View.GONE);
            rv.setViewVisibility(R.id.nw__flashlight_appwidget__image, View.VISIBLE);
            mAppWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }// AppWidgetsUpdater

    /**
     * Builds the explicit intent for this service and edits its ID list in place; build returns
     * that same intent object each time.
     */
    public static class IntentBuilder {
        private final Context mContext;
        private final Intent mResult;

        public IntentBuilder(@NonNull Context context, @NonNull String action) {
            mContext = context;
            mResult = new Intent(action, null, context, AppWidgetsUpdaterService.class);
        }

        /** Create/get the result {@link Intent}. */
        @NonNull
        public Intent build() {return mResult;}

        /** Same as {@link #build()} but immediately start it with the saved {@link #mContext}. */
        public void start() {mContext.startService(build());}

        //---------------------------------------- UPDATE APP WIDGET ----------------------------------------

        /**
         * Add app widget IDs.
         *
         * @param appWidgetIds app widget IDs.
         * @return this object.
         */
        @NonNull
        public <T extends IntentBuilder> T addAppWidgetIds(@Nullable int... appWidgetIds) {
            // A null or empty array returns the builder unchanged. Otherwise the values are boxed
            // into a list, so addAppWidgetIds(3, 5) delegates with the list [3, 5].
            return appWidgetIds == null || appWidgetIds.length == 0
                    ? (T)this
                    : addAppWidgetIds(new ArrayList<Integer>() {{
                        for (int value : appWidgetIds) add(value);
                    }});
        }

        /**
         * Add app widget IDs.
         *
         * @param appWidgetIds app widget IDs.
         * @return this object.
         */
        @NonNull
        public <T extends IntentBuilder> T addAppWidgetIds(@NonNull Collection<Integer> appWidgetIds) {
            // New IDs are appended to any list already stored, and duplicates are kept: adding 5
            // to [3, 5] gives [3, 5, 5], and that widget is then drawn twice.
            ArrayList<Integer> temp = mResult.getIntegerArrayListExtra(EXTRA_APP_WIDGET_IDS);
            if (temp == null) temp = new ArrayList<>();
            temp.addAll(appWidgetIds);
            mResult.putIntegerArrayListExtra(EXTRA_APP_WIDGET_IDS, temp);
            return (T)this;
        }

        /**
         * This is similar to {@link #addAppWidgetIds(int...)} but remove all before adding.
         *
         * @param appWidgetIds app widget IDs.
         * @return this object.
         */
        @NonNull
        public <T extends IntentBuilder> T setAppWidgetIds(@Nullable int... appWidgetIds) {
            // Removing the extra first means passing null or an empty array leaves the intent with
            // no IDs, and the service then returns from run early.
            mResult.removeExtra(EXTRA_APP_WIDGET_IDS);
            return addAppWidgetIds(appWidgetIds);
        }

        /**
         * This is similar to {@link #addAppWidgetIds(Collection)} but remove all before adding.
         *
         * @param appWidgetIds app widget IDs.
         * @return this object.
         */
        @NonNull
        public <T extends IntentBuilder> T setAppWidgetIds(@NonNull Collection<Integer> appWidgetIds) {
            // The collection form also clears before adding, but an empty collection still stores
            // an empty list under the key.
            mResult.removeExtra(EXTRA_APP_WIDGET_IDS);
            return addAppWidgetIds(appWidgetIds);
        }

        /**
         * Create a new {@link IntentBuilder} to update app widgets.
         *
         * @param context      context.
         * @param appWidgetIds app widget IDs.
         * @return a new {@link IntentBuilder}.
         */
        @NonNull
        public static IntentBuilder newAppWidgetsUpdater(@NonNull Context context, @NonNull int... appWidgetIds) {
            // The action is fixed to ACTION_UPDATE_APP_WIDGETS, the only action onStartCommand
            // handles itself.
            return new IntentBuilder(context, ACTION_UPDATE_APP_WIDGETS).addAppWidgetIds(appWidgetIds);
        }
    }
}
