package bratania.android.wls;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A service that runs its commands one by one on a worker thread, holding a partial wake lock while
 * it works (unless {@link #shouldUseWakeLock()} says no). Bound clients get an {@link IWakeLockService}
 * to register listeners, which are told its state and the messages it posts. When it is idle, the
 * service schedules to stop itself.
 */
public class WakeLockService extends Service {

    private static final String CLASSNAME = "bratania.android.wls.WakeLockService";

    /** Action: stops the service if it is idle. */
    public static final String ACTION_STOP_SELF = CLASSNAME + ".STOP_SELF";

    /** State: no command is running. */
    public static final int STATE_IDLE = -1;
    /** State: commands are running. */
    public static final int STATE_EXECUTING = -2;
    /** State: the service is destroyed. */
    public static final int STATE_DESTROYED = -3;

    /** Delay before an idle service stops itself. */
    private static final long STOP_SELF_DELAY = 5000L;

    private final RemoteCallbackList<IInterface> mListeners = new RemoteCallbackList<>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStopSelfIfIdle = new Runnable() {
        @Override
        public void run() {
            if (getServiceState() == STATE_IDLE)
                stopSelf();
        }
    };

    private ExecutorService mExecutor;
    private PowerManager.WakeLock mWakeLock;
    private int mCommandCount;
    private volatile int mState = STATE_IDLE;

    private final IWakeLockService.Stub mBinder = new IWakeLockService.Stub() {
        @Override
        public void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException {
            register(listener);
        }

        @Override
        public void registerEventListener(bratania.android.wake_lock_service.IWakeLockServiceEventListener listener)
                throws RemoteException {
            register(listener);
        }

        @Override
        public boolean getBooleanValue(int id) {
            return WakeLockService.this.getBooleanValue(id);
        }

        @Override
        public boolean getBooleanValue(String id) {
            return WakeLockService.this.getBooleanValue(id);
        }

        private void register(IInterface listener) throws RemoteException {
            if (listener == null)
                return;
            mListeners.register(listener);
            notifyListener(listener, mState, null);
        }
    };

    //-Static helpers---------------------------------------------------------------------------------------------------

    /**
     * Acquires a partial wake lock that releases itself after {@code timeout} milliseconds.
     *
     * @param tag the tag of the wake lock.
     */
    public static void acquirePartialWakeLock(Context context, String tag, long timeout) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME + ":" + tag).acquire(timeout);
    }

    /** Acquires a partial wake lock that releases itself after {@code timeout} milliseconds. */
    public static void acquirePartialWakeLock(Context context, long timeout) {
        acquirePartialWakeLock(context, CLASSNAME, timeout);
    }

    //-Life cycle-------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        cancelScheduleToStopSelf();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (getServiceState() == STATE_IDLE)
            scheduleToStopSelf();
        return false;
    }

    /**
     * Handles {@link #ACTION_STOP_SELF}; any other intent that a subclass leaves here only schedules to stop
     * the service when it is idle.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (getServiceState() == STATE_IDLE) {
            if (intent != null && ACTION_STOP_SELF.equals(intent.getAction()))
                stopSelf();
            else
                scheduleToStopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mUiHandler.removeCallbacks(mStopSelfIfIdle);
        mExecutor.shutdownNow();
        setState(STATE_DESTROYED);
        mListeners.kill();
        releaseWakeLock();
        super.onDestroy();
    }

    //-Commands---------------------------------------------------------------------------------------------------------

    /** Runs the command on the worker thread, after the commands already given. */
    protected void executeCommand(Runnable command) {
        submitCommand(command);
    }

    /**
     * Runs the command on the worker thread, after the commands already given.
     *
     * @return its {@link Future}: cancelling it interrupts the command.
     */
    protected synchronized Future<?> submitCommand(final Runnable command) {
        cancelScheduleToStopSelf();
        if (mCommandCount++ == 0) {
            if (shouldUseWakeLock()) {
                mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME + ":" + getClass().getName());
                mWakeLock.acquire();
            }
            setState(STATE_EXECUTING);
        }
        // done() comes once the command has run, failed or been cancelled, even before it started.
        final FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } catch (Throwable t) {
                    Log.e(CLASSNAME, t.getMessage(), t);
                }
            }
        }, null) {
            @Override
            protected void done() {
                onCommandFinished();
            }
        };
        mExecutor.execute(task);
        return task;
    }

    private synchronized void onCommandFinished() {
        if (--mCommandCount > 0 || isDestroyed())
            return;
        releaseWakeLock();
        setState(STATE_IDLE);
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getServiceState() == STATE_IDLE)
                    scheduleToStopSelf();
            }
        });
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        mWakeLock = null;
    }

    /** Runs the runnable on the UI thread. */
    protected void postToUiThread(Runnable runnable) {
        mUiHandler.post(runnable);
    }

    /** Whether a partial wake lock is held while commands run. Default: {@code true}. */
    protected boolean shouldUseWakeLock() {
        return true;
    }

    /** Schedules to stop this service, as it is idle. */
    protected void scheduleToStopSelf() {
        mUiHandler.removeCallbacks(mStopSelfIfIdle);
        mUiHandler.postDelayed(mStopSelfIfIdle, STOP_SELF_DELAY);
    }

    /** Cancels {@link #scheduleToStopSelf()}. */
    protected void cancelScheduleToStopSelf() {
        mUiHandler.removeCallbacks(mStopSelfIfIdle);
    }

    //-State, values and messages---------------------------------------------------------------------------------------

    /**
     * Gets the state: {@link #STATE_IDLE}, {@link #STATE_EXECUTING} or {@link #STATE_DESTROYED}.
     */
    public int getServiceState() {
        return mState;
    }

    /** Whether {@link #onDestroy()} has been called. */
    public boolean isDestroyed() {
        return mState == STATE_DESTROYED;
    }

    /** This service, as its context. */
    protected Context getContext() {
        return this;
    }

    /** A value that bound clients ask for by string ID. Default: {@code false}. */
    protected boolean getBooleanValue(String id) {
        return false;
    }

    /** A value that bound clients ask for by integer ID. Default: {@code false}. */
    protected boolean getBooleanValue(int id) {
        return false;
    }

    private void setState(int state) {
        mState = state;
        broadcast(state, null);
    }

    /** Sends a message with this ID to the listeners. */
    protected void sendMsg(int what) {
        sendMsg(Message.obtain(null, what));
    }

    /** Sends the message to the listeners. */
    protected void sendMsg(Message msg) {
        broadcast(0, msg);
    }

    private void broadcast(int state, Message msg) {
        synchronized (mListeners) {
            for (int i = mListeners.beginBroadcast() - 1; i >= 0; i--)
                notifyListener(mListeners.getBroadcastItem(i), state, msg);
            mListeners.finishBroadcast();
        }
    }

    /** Tells the listener the message, or the state if there is no message. */
    private static void notifyListener(IInterface listener, int state, Message msg) {
        try {
            if (listener instanceof IWakeLockServiceEventListener) {
                IWakeLockServiceEventListener l = (IWakeLockServiceEventListener) listener;
                if (msg == null)
                    l.onStateChanged(state);
                else
                    l.onMessage(Message.obtain(msg));
            } else {
                bratania.android.wake_lock_service.IWakeLockServiceEventListener l =
                        (bratania.android.wake_lock_service.IWakeLockServiceEventListener) listener;
                if (msg == null)
                    l.onStateChanged(state);
                else
                    l.onMessage(msg.what, msg.getData());
            }
        } catch (Throwable t) {
            Log.e(CLASSNAME, t.getMessage(), t);
        }
    }

    //-Post pending intents---------------------------------------------------------------------------------------------

    /** Sends the intent's post pending intents. */
    protected boolean sendPostPendingIntents(Intent intent) {
        return bratania.android.res.intents.IntentBuilder.sendPostPendingIntents(intent);
    }

    /** Sends the intent's post pending intents. */
    protected boolean executePostPendingIntent(Intent intent) {
        return sendPostPendingIntents(intent);
    }

    //-Intent builder---------------------------------------------------------------------------------------------------

    /** Builds intents for a service. */
    public static class IntentBuilder extends bratania.android.res.intents.IntentBuilder {

        public IntentBuilder(Context context, Class<? extends Service> serviceClass, String action, Uri data) {
            super(context, new Intent(action, data, context, serviceClass));
        }

        /** Starts the service. */
        public ComponentName start() {
            return startService();
        }

        /** Builds a service {@link PendingIntent}. */
        public PendingIntent buildPendingIntent(int requestCode, int flags) {
            return buildServicePendingIntent(requestCode, flags);
        }
    }

}
