package bratania.android.wake_lock_service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import android.support.annotation.NonNull;
import bratania.android.wls.WakeLockService;

/**
 * Executes an intent which is {@link Intent#getParcelableExtra(String) attached to}
 * {@link #ACTION_EXECUTE_INTENT this service}. The intent can be started as an activity, sent as a
 * {@link IntentType#BROADCAST broadcast} or started as a service.
 * <p>
 * <b>Note:</b> Remember to add this class to <code>AndroidManifest.xml</code>.
 * </p>
 */
public class IntentExecutorService extends WakeLockService {

    /** Types of target intents. */
    public static enum IntentType {

        /** Indicates the target intent is a {@link android.app.Activity}. */
        ACTIVITY,
        /** Indicates the target intent is a {@link Intent#getAction() broadcast intent}. */
        BROADCAST,
        /** Indicates the target intent is a {@link android.app.Service}. */
        SERVICE

    }/* END IntentType */

    private static final String CLASSNAME = IntentExecutorService.class.getName();

    /**
     * Base of the data URI built by IntentBuilder. It has only an authority, the class name, and
     * no scheme.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

    /** The intent action to execute target intent. */
    public static final String ACTION_EXECUTE_INTENT = CLASSNAME + ".EXECUTE_INTENT";

    /** Extra used to store the target intent. */
    public static final String EXTRA_TARGET_INTENT = CLASSNAME + ".TARGET_INTENT";

    /** Extra used to store (the value of) {@link IntentType}. */
    public static final String EXTRA_INTENT_TYPE = CLASSNAME + ".INTENT_TYPE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes to the superclass unchanged, and the superclass's result is returned
        // instead of START_NOT_STICKY.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        // Only ACTION_EXECUTE_INTENT is handled here; every other action is left to the
        // superclass.
        if (ACTION_EXECUTE_INTENT.equals(intent.getAction()))
            executeCommand(new IntentExecutor((Intent) intent.getParcelableExtra(EXTRA_TARGET_INTENT),
                    (IntentType) intent.getSerializableExtra(EXTRA_INTENT_TYPE)));

        else
            return super.onStartCommand(intent, flags, startId);

        return START_NOT_STICKY;
    }

    private class IntentExecutor implements Runnable {

        private final Intent mTargetIntent;
        private final IntentType mIntentType;

        public IntentExecutor(@NonNull Intent targetIntent, @NonNull IntentType intentType) {
            mTargetIntent = targetIntent;
            mIntentType = intentType;
        }

        @Override
        public void run() {
            // Any Throwable from starting the target is caught and printed, so a failed start
            // never propagates out of run().
            try {
                switch (mIntentType) {
                    case ACTIVITY:
                        // Starting an activity from a service context requires
                        // FLAG_ACTIVITY_NEW_TASK. addFlags changes the stored target intent
                        // itself, so the flag is also present on that object afterwards.
                        startActivity(mTargetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;/* END ACTIVITY */

                    case BROADCAST:
                        sendBroadcast(mTargetIntent);
                        break;/* END BROADCAST */

                    case SERVICE:
                        startService(mTargetIntent);
                        break;/* END SERVICE */
                }/* END switch */

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }/* END IntentExecutor */

    /** Makes a {@link Intent} for {@link IntentExecutorService}. */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Creates a new instance of {@link IntentBuilder}.
         *
         * @param context the context to build intent.
         * @param signature signature of who is asking for this service. Could be {@link Class}, {@link Runnable},
         *        {@link String}, {@link Uri}, etc. Its {@link Object#toString()} is appended to the intent's data
         *        URI.
         */
        public IntentBuilder(@NonNull Context context, @NonNull Object signature) {
            // The data URI is DUMMY_URI plus two path segments, the action and
            // signature.toString(). Each signature therefore gives a different URI. appendPath
            // encodes the segment, so a '/' in the signature stays inside one segment.
            super(context, IntentExecutorService.class, ACTION_EXECUTE_INTENT, DUMMY_URI.buildUpon()
                    .appendPath(ACTION_EXECUTE_INTENT).appendPath(signature.toString()).build());
        }

        /**
         * Sets the target intent to execute.
         *
         * @param targetIntent the target intent to execute.
         * @return This object.
         */
        @SuppressWarnings("unchecked")
        public @NonNull <T extends IntentBuilder> T setTargetIntent(@NonNull Intent targetIntent) {
            getIntent().putExtra(EXTRA_TARGET_INTENT, targetIntent);
            // The unchecked cast lets subclasses chain their own setters. If the caller's T is not
            // the runtime class, a ClassCastException is thrown where the result is assigned.
            return (T) this;
        }

        /**
         * Sets the intent type.
         *
         * @param intentType the intent type.
         * @return This object.
         */
        @SuppressWarnings("unchecked")
        public @NonNull <T extends IntentBuilder> T setIntentType(@NonNull IntentType intentType) {
            getIntent().putExtra(EXTRA_INTENT_TYPE, intentType);
            return (T) this;
        }

        /**
         * Convenient method for {@link #setTargetIntent(Intent)} and {@link #setIntentType(IntentType)}.
         *
         * @param targetIntent the target intent to execute.
         * @param intentType the intent type.
         * @return This object.
         */
        @SuppressWarnings("unchecked")
        public @NonNull <T extends IntentBuilder> T setTargetIntent(@NonNull Intent targetIntent,
                @NonNull IntentType intentType) {
            // The two setters write separate extras, so their order does not matter.
            return (T) setTargetIntent(targetIntent).setIntentType(intentType);
        }

    }/* END IntentBuilder */

}
