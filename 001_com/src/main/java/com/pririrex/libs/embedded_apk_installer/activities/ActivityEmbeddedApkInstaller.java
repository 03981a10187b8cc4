/*
 * Shows a progress screen while EmbeddedApkInstallerService extracts and installs an APK held as a
 * raw resource. onCreate checks the launch action, then binds to the service. Once bound, a
 * listener is registered, and the first idle state report starts the service task with the
 * resource id and title carried by this activity's intent. Progress and result messages from the
 * service then drive the LoadingView or close the screen, and the cancel button asks the service
 * to stop before finishing.
 */
package com.pririrex.libs.embedded_apk_installer.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.pririrex.libs.commons.activities.BaseActivity;
import com.pririrex.libs.embedded_apk_installer.R;
import com.pririrex.libs.embedded_apk_installer.services.EmbeddedApkInstallerService;

import bratania.android.fad7.widgets.LoadingView;
import bratania.android.wake_lock_service.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceEventListener;
import bratania.android.wake_lock_service.ToastsService;

public class ActivityEmbeddedApkInstaller extends BaseActivity implements ServiceConnection {

    private static final String CLASSNAME = ActivityEmbeddedApkInstaller.class.getName();

    /**
     * The intent targets this activity but uses the service's action constant, which onCreate
     * requires; both extras are read back later and forwarded unchanged to the service.
     */
    public static final Intent newIntentToExtractAndInstallApkFile(Context context, int resIdApkFile,
                                                                   CharSequence notificationTitle) {
        return new Intent(EmbeddedApkInstallerService.ACTION_EXTRACT_AND_INSTALL_APK_FILE, null, context,
                ActivityEmbeddedApkInstaller.class)
                .putExtra(EmbeddedApkInstallerService.EXTRA_RES_ID_APK_FILE, resIdApkFile)
                .putExtra(EmbeddedApkInstallerService.EXTRA_NOTIFICATION_TITLE, notificationTitle);
    }

    public static final void startToExtractAndInstallApkFile(Context context, int resIdApkFile, CharSequence notificationTitle) {
        context.startActivity(newIntentToExtractAndInstallApkFile(context, resIdApkFile, notificationTitle));
    }

    private IWakeLockService mEmbeddedApkInstallService;
    /**
     * False until this activity has asked the service to start a task, so a later idle report can
     * be read as the task being over.
     */
    private boolean mStartedService = false;

    /**
     * Receives state and message callbacks from the bound service; these may arrive off the main
     * thread, so both view changes below are posted with runOnUiThread.
     */
    private final IWakeLockServiceEventListener mEmbeddedApkInstallerServiceEventListener = new IWakeLockServiceEventListener.Stub() {

        @Override
        public void onStateChanged(int newState) throws RemoteException {
            switch (newState) {
                // Service is idle: start the task once, finish after it has run
                case -1:
                    if (mStartedService) finish();
                    else {
                        mStartedService = true;
                        EmbeddedApkInstallerService.startToExtractAndInstallApkFile(ActivityEmbeddedApkInstaller.this,
                                getIntent().getIntExtra(EmbeddedApkInstallerService.EXTRA_RES_ID_APK_FILE, 0),
                                getIntent().getCharSequenceExtra(EmbeddedApkInstallerService.EXTRA_NOTIFICATION_TITLE));
                    }
            }
        }

        @Override
        public void onMessage(int msgId, final Bundle msg) throws RemoteException {
            switch (msgId) {
                // The service sends -1 after a successful run and -2 after a cancelled one; both
                // close the screen.
                case -1:
                case -2:
                    finish();
                    break;
                case EmbeddedApkInstallerService.MSG_UPDATE_PROGRESS:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int progress = msg.getInt(EmbeddedApkInstallerService.EXTRA_PROGRESS);
                            // A non-negative percentage, e.g. 25 for 1 MB of a 4 MB file, fills a
                            // bar out of 100; a negative one switches to an indeterminate bar.
                            if (progress >= 0) mLoadingView.showProgressBar(100, progress);
                            else mLoadingView.showProgressBar();
                        }
                    });
                    break;
                // The service sends -3 when the run failed; the screen stays open and shows the
                // retry text.
                case -3:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingView.showTextView(R.string.nw__embedded_apk_installer__msg__failed_try_again);
                        }
                    });
                    break;
            }
        }

    };

    private LoadingView mLoadingView;

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.nw__embedded_apk_installer__button__cancel) {
                // The cancel request goes through startService, so it reaches the service even
                // though this activity finishes straight away.
                EmbeddedApkInstallerService.startToCancelCurrentTask(ActivityEmbeddedApkInstaller.this);
                finish();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launched without the expected action, the activity has no work and closes before any
        // layout or binding is set up.
        if (!EmbeddedApkInstallerService.ACTION_EXTRACT_AND_INSTALL_APK_FILE.equals(getIntent().getAction())) {
            finish();
            return;
        }

        if (getIntent().hasExtra(EmbeddedApkInstallerService.EXTRA_NOTIFICATION_TITLE)) {
            setTitle(getIntent().getCharSequenceExtra(EmbeddedApkInstallerService.EXTRA_NOTIFICATION_TITLE));
        }

        setContentView(R.layout.nw__embedded_apk_installer__activity__embedded_apk_installer);
        bindService(new Intent(this, EmbeddedApkInstallerService.class), this, Context.BIND_AUTO_CREATE);

        mLoadingView = (LoadingView) findViewById(R.id.fad7_f5f48ccd__widget__loading_view);
        findViewById(R.id.nw__embedded_apk_installer__button__cancel).setOnClickListener(mButtonsOnClickListener);
    }

    @Override
    protected void onDestroy() {
        // onCreate may finish before bindService is reached, and unbinding a connection that was
        // never bound throws, so the error is only logged here.
        try {
            unbindService(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mEmbeddedApkInstallService = IWakeLockService.Stub.asInterface(service);
        try {
            mEmbeddedApkInstallService.registerEventListener(mEmbeddedApkInstallerServiceEventListener);
        } catch (RemoteException e) {
            // Without a registered listener no progress or result would ever arrive, so the screen
            // reports failure and closes.
            Log.e(CLASSNAME, e.getMessage(), e);
            ToastsService.startToShowShortToast(this, getString(R.string.nw__embedded_apk_installer__msg__failed_try_again));
            finish();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Losing the service connection mid-task leaves nothing to report progress, so the
        // reference is dropped and the screen closes with the failure toast.
        mEmbeddedApkInstallService = null;
        ToastsService.startToShowShortToast(this, getString(R.string.nw__embedded_apk_installer__msg__failed_try_again));
        finish();
    }

}
