/*
 * Shows toasts, either directly through the static toast helpers or by starting this service with
 * an intent that carries a message and a duration. The startToShow helpers fill that intent
 * through IntentBuilder and start it. handleCommand, reached from both onStart and onStartCommand,
 * turns the message extra into text, calls the same static toast method, and then stops the
 * service. One static Toast field is shared by every path, so each new toast cancels the one still
 * showing.
 */
package bratania.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Shows {@link Toast}s.
 */
public class ToastsService extends Service {

    /**
     * The class name is {@code "bratania.android.wls.ToastsService"}. It is the same as {@link Class#getName()
     * ToastsService.class.getName()}.
     */
    private static final String CLASSNAME = "bratania.android.wls.ToastsService";

    public static final String ACTION_SHOW_TOAST = CLASSNAME.concat(".SHOW_TOAST");

    public static final String EXTRA_MESSAGE = CLASSNAME.concat(".MESSAGE");

    public static final String EXTRA_DURATION = CLASSNAME.concat(".DURATION");

    /**
     * Holds the most recent toast shown by any caller, so the next call can cancel it.
     */
    private static Toast toast;

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        public IntentBuilder(Context context) {
            super(context, ToastsService.class, ACTION_SHOW_TOAST, null);
            setAutoBuildUriForPendingIntent(true);
        }

        public <T extends IntentBuilder> T setDuration(int duration) {
            getIntent().putExtra(EXTRA_DURATION, duration);
            return (T) this;
        }

        public <T extends IntentBuilder> T setMessage(int id) {
            // An id of 0 clears the message extra instead of storing it. The service then finds no
            // message and passes null text to toast.
            if (id != 0) {
                getIntent().putExtra(EXTRA_MESSAGE, id);
            } else {
                getIntent().removeExtra(EXTRA_MESSAGE);
            }
            return (T) this;
        }

        public <T extends IntentBuilder> T setMessage(CharSequence message) {
            // A null message also removes any earlier message, whether that was an id or text,
            // because both overloads share EXTRA_MESSAGE.
            if (message != null) {
                getIntent().putExtra(EXTRA_MESSAGE, message);
            } else {
                getIntent().removeExtra(EXTRA_MESSAGE);
            }
            return (T) this;
        }
    }

    public static void startToShowLongToast(Context context, int id) {
        new IntentBuilder(context).setMessage(id).setDuration(Toast.LENGTH_LONG).start();
    }

    public static void startToShowLongToast(Context context, CharSequence message) {
        new IntentBuilder(context).setMessage(message).setDuration(Toast.LENGTH_LONG).start();
    }

    public static void startToShowShortToast(Context context, int id) {
        new IntentBuilder(context).setMessage(id).setDuration(Toast.LENGTH_SHORT).start();
    }

    public static void startToShowShortToast(Context context, CharSequence message) {
        new IntentBuilder(context).setMessage(message).setDuration(Toast.LENGTH_SHORT).start();
    }

    public static void toast(Context context, int id, boolean isShort) {
        // Resolves the string resource with the caller's context. getText returns a CharSequence,
        // so any styling in the resource is kept.
        toast(context, context.getText(id), isShort);
    }

    /**
     * Make a toast and show it.
     *
     * @param context current context, from which you can get the current {@link android.content.res.Resources}.
     * @param text    the text to be displayed.
     * @param isShort if {@code true}, duration will be {@link Toast#LENGTH_SHORT Toast.LENGTH_SHORT},
     *                {@link Toast#LENGTH_LONG Toast.LENGTH_LONG} otherwise.
     */
    public static void toast(Context context, CharSequence text, boolean isShort) {
        // Cancelling the previous toast first means rapid calls replace one another rather than
        // queueing.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.show();
    }

    public static void toastLong(Context context, int id) {
        toast(context, id, false);
    }

    public static void toastLong(Context context, CharSequence message) {
        toast(context, message, false);
    }

    public static void toastShort(Context context, int id) {
        toast(context, id, true);
    }

    public static void toastShort(Context context, CharSequence message) {
        toast(context, message, true);
    }

    protected void handleCommand(Intent intent) {
        if (intent == null) {
            stopSelf();
            return;
        }

        String action = intent.getAction();

        if (ACTION_SHOW_TOAST.equals(action)) {
            CharSequence msg = null;
            if (intent.hasExtra(EXTRA_MESSAGE)) {
                // The extra is read as an Object because, depending on which setMessage overload
                // built the intent, the key holds either an Integer or a CharSequence.
                Object extra = intent.getExtras().get(EXTRA_MESSAGE);
                // The message is either a string resource ID or the text itself
                if (extra instanceof Integer) {
                    msg = getString(((Integer) extra).intValue());
                } else {
                    msg = (CharSequence) extra;
                }
            }
            // A missing duration defaults to short. Any value other than LENGTH_SHORT gives a long
            // toast, not only LENGTH_LONG; for example, a duration of 7 shows a long toast.
            toast(this, msg, intent.getIntExtra(EXTRA_DURATION, Toast.LENGTH_SHORT) == Toast.LENGTH_SHORT);
        }

        // The service stops after every command, whatever the action, so an unknown action does
        // nothing except stop the service.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Both start entry points pass the intent to handleCommand, so the behaviour is the same
        // whichever one the system calls.
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        return START_NOT_STICKY;
    }
}
