/*
 * Shows extraction progress for EmbeddedApkInstallerService in a LoadingView while the service
 * copies an APK raw resource and opens the installer. The activity binds to the service and
 * registers an IWakeLockServiceEventListener once connected. It starts the extraction only when
 * the service first reports the idle state; a later idle report, or a completed (-1) or cancelled
 * (-2) message, closes the activity. Listener callbacks arrive on a binder thread, so view updates
 * are posted to the UI thread. The intent must carry ACTION_EXTRACT_AND_INSTALL_APK_FILE plus the
 * resource id and title extras, which the static helpers set.
 */
package com.pririrex.libs.embedded_apk_installer.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.pririrex.libs.commons.activities.BaseActivity;
import com.pririrex.libs.embedded_apk_installer.R;
import com.pririrex.libs.embedded_apk_installer.services.EmbeddedApkInstallerService;

import bratania.android.fad7.widgets.LoadingView;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.ToastsService;

/**
 * This activity cooperates with {@link EmbeddedApkInstallerService} to show the extraction progress
 * in a {@link LoadingView}.
 */
public class ActivityEmbeddedApkInstaller extends BaseActivity implements ServiceConnection {

    private static final String CLASSNAME = ActivityEmbeddedApkInstaller.class.getName();

    /**
     * Use this method for flexibility in customizing the intent.
     */
    public static final Intent newIntentToExtractAndInstallApkFile(Context context, int resIdApkFile, CharSequence title) {
        return new Intent(
                EmbeddedApkInstallerService.ACTION_EXTRACT_AND_INSTALL_APK_FILE,
                null, context, ActivityEmbeddedApkInstaller.class)
                .putExtra(EmbeddedApkInstallerService.EXTRA_RES_ID_APK_FILE, resIdApkFile)
                .putExtra(EmbeddedApkInstallerService.EXTRA_NOTIFICATION_TITLE, title);
    }//newIntentToExtractAndInstallApkFile()

    public static final void startToExtractAndInstallApkFile(Context context, int resIdApkFile, CharSequence title) {
        context.startActivity(newIntentToExtractAndInstallApkFile(context, resIdApkFile, title));
    }//startToExtractAndInstallApkFile()

    /**
     * False until this activity has asked the service to extract; it separates the first idle
     * report (start the task) from a later one (task over, close).
     */
    private boolean mStartedService = false;

    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected.
     */
    private IWakeLockService mEmbeddedApkInstallService;
    private LoadingView mLoadingView;
    private final IWakeLockServiceEventListener mEmbeddedApkInstallerServiceEventListener
            = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int state) throws RemoteException {
            // -1: the service is idle
            if (state == -1) {
                if (mStartedService) {
                    finish();
                } else {
                    mStartedService = true;
                    // A missing id extra becomes 0, which makes the service's resource lookup
                    // throw and report -3; a missing title makes the service fall back to its
                    // default caption.
                    EmbeddedApkInstallerService.startToExtractAndInstallApkFile(
                            ActivityEmbeddedApkInstaller.this,
                            getIntent().getIntExtra(EmbeddedApkInstallerService.EXTRA_RES_ID_APK_FILE, 0),
                            getIntent().getCharSequenceExtra(EmbeddedApkInstallerService.EXTRA_NOTIFICATION_TITLE));
                }
            }
        }//onStateChanged()

        @Override
        public void onMessage(Message msg) throws RemoteException {
            final Message msg2 = msg;
            switch (msg2.what) {
                // Task failed
                case -3:
                    // Keeps the activity open and replaces the progress with a retry hint instead
                    // of closing.
                    runOnUiThread(() -> mLoadingView.showTextView(R.string.nw__embedded_apk_installer__msg__failed_try_again));
                    break;//case

                // Task completed or cancelled
                case -1:
                case -2:
                    finish();
                    break;//case

                case EmbeddedApkInstallerService.MSG_UPDATE_PROGRESS:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The value is the service's 0-100 percentage; a negative value falls
                            // back to an indeterminate bar.
                            int iterator = msg2.getData().getInt(EmbeddedApkInstallerService.EXTRA_PROGRESS);
                            if (iterator >= 0)
                                mLoadingView.showProgressBar(100, iterator);
                            else
                                mLoadingView.showProgressBar();
                        }//run()
                    });
                    break;//case
            }//switch
        }//onMessage()
    };

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.nw__embedded_apk_installer__button__cancel) {
                // Sends the cancel intent and closes right away rather than waiting for the -2
                // message.
                EmbeddedApkInstallerService.startToCancelCurrentTask(ActivityEmbeddedApkInstaller.this);
                finish();
            }//if
        }//onClick()
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any other action closes the activity before it binds, which is why onDestroy guards
        // unbindService.
        if (!EmbeddedApkInstallerService.ACTION_EXTRACT_AND_INSTALL_APK_FILE.equals(getIntent().getAction())) {
            finish();
            return;
        }//if

        if (getIntent().hasExtra(EmbeddedApkInstallerService.EXTRA_NOTIFICATION_TITLE))
            setTitle(getIntent().getCharSequenceExtra(EmbeddedApkInstallerService.EXTRA_NOTIFICATION_TITLE));
        setContentView(R.layout.nw__embedded_apk_installer__activity__embedded_apk_installer);
        // BIND_AUTO_CREATE creates the service if needed; extraction itself is started from the
        // listener, not here.
        bindService(
                new Intent(this, EmbeddedApkInstallerService.class),
                this, BIND_AUTO_CREATE);

        mLoadingView = (LoadingView) findViewById(R.id.fad7_f5f48ccd__widget__loading_view);

        findViewById(R.id.nw__embedded_apk_installer__button__cancel).setOnClickListener(mButtonsOnClickListener);
    }//onCreate()

    @Override
    protected void onDestroy() {
        // unbindService throws IllegalArgumentException when the activity never bound, as on the
        // early finish in onCreate, so errors are only printed.
        try {
            unbindService(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }//try-catch

        super.onDestroy();
    }//onDestroy()

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mEmbeddedApkInstallService = IWakeLockService.Stub.asInterface(service);
        try {
            // Without this registration the activity never hears the idle state and so never
            // starts the extraction.
            mEmbeddedApkInstallService.registerEventListener(mEmbeddedApkInstallerServiceEventListener);
        } catch (RemoteException e) {
            Log.e(CLASSNAME, e.getMessage(), e);
            ToastsService.startToShowShortToast(
                    this,
                    getString(R.string.nw__embedded_apk_installer__msg__failed_try_again));
            finish();
        }//try-catch
    }//onServiceConnected()

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Losing the service mid-task is handled like a failure: a toast, then the activity
        // closes.
        mEmbeddedApkInstallService = null;
        ToastsService.startToShowShortToast(
                this,
                getString(R.string.nw__embedded_apk_installer__msg__failed_try_again));
        finish();
    }//onServiceDisconnected()

}//ActivityEmbeddedApkInstaller
