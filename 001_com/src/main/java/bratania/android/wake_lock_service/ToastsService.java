package bratania.android.wake_lock_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;

/**
 * Use this class to show {@link Toast}s inside a service.
 * <p>
 * Remember to add this class to your AndroidManifest.xml.
 * </p>
 *
 */
public class ToastsService extends Service {

    private static final String CLASSNAME = ToastsService.class.getName();
    /**
     * Intent action used to show a {@link Toast}. Please use {@link #startToShowShortToast(Context, CharSequence)} or
     * {@link #startToShowLongToast(Context, CharSequence)} instead.
     */
    public static final String ACTION_SHOW_TOAST = CLASSNAME + ".SHOW_TOAST";

    /**
     * Extra used to send the toast's message in {@link #ACTION_SHOW_TOAST}. It could be a {@code CharSequence} or a
     * string resource ID. This value could be {@code null}.
     */
    public static final String EXTRA_MESSAGE = CLASSNAME + ".MESSAGE";

    /**
     * Extra used to send the toast's duration in {@link #ACTION_SHOW_TOAST}. Default value is {@code 0} (short).
     */
    public static final String EXTRA_DURATION = CLASSNAME + ".DURATION";

    /** Starts to show a short toast. */
    public static void startToShowShortToast(@NonNull Context context, @Nullable CharSequence msg) {
        new IntentBuilder(context).setMessage(msg).setDuration(Toast.LENGTH_SHORT).start();
    }/* END startToShowShortToast() */

    /** Starts to show a short toast. */
    public static void startToShowShortToast(@NonNull Context context, @StringRes int messageId) {
        new IntentBuilder(context).setMessage(messageId).setDuration(Toast.LENGTH_SHORT).start();
    }/* END startToShowShortToast() */

    /** Starts to show a long toast. */
    public static void startToShowLongToast(@NonNull Context context, @Nullable CharSequence msg) {
        new IntentBuilder(context).setMessage(msg).setDuration(Toast.LENGTH_LONG).start();
    }/* END startToShowLongToast() */

    /** Starts to show a long toast. */
    public static void startToShowLongToast(@NonNull Context context, @StringRes int messageId) {
        new IntentBuilder(context).setMessage(messageId).setDuration(Toast.LENGTH_LONG).start();
    }/* END startToShowLongToast() */

    /**
     * Returning null means this service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }/* END onBind() */

    /**
     * Kept for platforms that call onStart instead of onStartCommand. onStartCommand below does
     * not call super, so handleCommand runs once per start on newer platforms.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }/* END onStart() */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // If the process is killed, the service is not recreated just to repeat this toast.
        return START_NOT_STICKY;
    }/* END onStartCommand() */

    protected void handleCommand(@Nullable Intent intent) {
        if (intent == null)
            stopSelf();

        else {
            if (ACTION_SHOW_TOAST.equals(intent.getAction())) {
                CharSequence msg = null;
                // EXTRA_MESSAGE holds either an Integer resource ID from setMessage(int) or a
                // CharSequence. If the extra is absent, the toast gets a null message.
                if (intent.hasExtra(EXTRA_MESSAGE)) {
                    Object obj = intent.getExtras().get(EXTRA_MESSAGE);
                    if (obj instanceof Integer)
                        msg = getString((Integer) obj);
                    else
                        msg = (CharSequence) obj;
                }/* END if */

                // A missing duration means short. Any value other than Toast.LENGTH_SHORT is shown
                // as long; for example, 5 gives a long toast.
                int duration = intent.getIntExtra(EXTRA_DURATION, Toast.LENGTH_SHORT);

                toast(this, msg, duration == Toast.LENGTH_SHORT ? true : false);
            }/* END if */

            stopSelf();
        }/* END if */
    }/* END handleCommand() */

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Toasts' stuff. All methods must be called in UI thread!!! /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static Toast mToast;

    /**
     * Shows a toast with specified message.
     *
     * @param context context.
     * @param msg the message to show.
     * @param shortDuration {@code true} means {@link Toast#LENGTH_SHORT short duration}, otherwise {@link
     *            Toast#LENGTH_LONG long duration}.
     */
    @UiThread
    public static void toast(@NonNull Context context, @Nullable CharSequence msg, boolean shortDuration) {
        // mToast is a single static field shared by all callers and is not synchronized, which is
        // why every call must be on the UI thread. Cancelling the previous toast makes a new call
        // replace it immediately instead of queueing behind it.
        if (mToast != null)
            mToast.cancel();
        mToast = Toast.makeText(context, msg, shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        mToast.show();
    }/* END toast() */

    /**
     * Shows a toast with specified message.
     *
     * @param context context.
     * @param msgId the ID of the text resource.
     * @param shortDuration {@code true} means {@link Toast#LENGTH_SHORT short duration}, otherwise {@link
     *            Toast#LENGTH_LONG long duration}.
     */
    @UiThread
    public static void toast(@NonNull Context context, @StringRes int msgId, boolean shortDuration) {
        // getText keeps any styling in the resource, unlike getString.
        toast(context, context.getText(msgId), shortDuration);
    }/* END toast() */

    /**
     * Shows a toast in short duration with specified message.
     *
     * @param context context.
     * @param msg the message to show.
     */
    @UiThread
    public static void toastShort(@NonNull Context context, @Nullable CharSequence msg) {
        toast(context, msg, true);
    }/* END toastShort() */

    /**
     * Shows a toast in short duration with specified message.
     *
     * @param context context.
     * @param msgId the message ID (from {@code R.string.*}).
     */
    @UiThread
    public static void toastShort(@NonNull Context context, @StringRes int msgId) {
        toast(context, msgId, true);
    }/* END toastShort() */

    /**
     * Shows a toast in long duration with specified message.
     *
     * @param context context
     * @param msg the message to show.
     */
    @UiThread
    public static void toastLong(@NonNull Context context, @Nullable CharSequence msg) {
        toast(context, msg, false);
    }/* END toastLong() */

    /**
     * Shows a toast in long duration with specified message.
     *
     * @param context context
     * @param msgId The resource id of string resource to use. Can be formatted text.
     */
    @UiThread
    public static void toastLong(@NonNull Context context, @StringRes int msgId) {
        toast(context, msgId, false);
    }/* END toastLong() */

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        public IntentBuilder(@NonNull Context context) {
            super(context, ToastsService.class, ACTION_SHOW_TOAST, null);
        }

        @SuppressWarnings("unchecked")
        public @NonNull <T extends IntentBuilder> T setMessage(@Nullable CharSequence msg) {
            // setMessage(CharSequence) and setMessage(int) share EXTRA_MESSAGE, so the last call
            // wins. Passing null clears any earlier text or ID.
            if (msg != null)
                getIntent().putExtra(ToastsService.EXTRA_MESSAGE, msg);
            else
                getIntent().removeExtra(ToastsService.EXTRA_MESSAGE);
            return (T) this;
        }/* END setMessage() */

        @SuppressWarnings("unchecked")
        public @NonNull <T extends IntentBuilder> T setMessage(@StringRes int messageId) {
            // An ID of 0 is treated as "no message" and clears the extra, because 0 is never a
            // valid resource ID.
            if (messageId != 0)
                getIntent().putExtra(ToastsService.EXTRA_MESSAGE, messageId);
            else
                getIntent().removeExtra(ToastsService.EXTRA_MESSAGE);
            return (T) this;
        }/* END setMessage() */

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setDuration(int duration) {
            // The duration is not range-checked; handleCommand maps anything except
            // Toast.LENGTH_SHORT to long.
            getIntent().putExtra(ToastsService.EXTRA_DURATION, duration);
            return (T) this;
        }/* END setDuration() */

    }/* END IntentBuilder */

}
