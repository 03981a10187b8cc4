/*
 * Posts or cancels status-bar notifications in response to intents delivered to this service.
 * onStartCommand reads the intent's action. It wraps the intent in a Notifier for a post, or in a
 * Canceller for a single or full cancel, and passes that handler to executeCommand. Each handler
 * reads the tag, id and notification from the extras, calls NotificationManager, and then calls
 * sendPostPendingIntents. IntentBuilder is the sending side: it writes the same extra keys the
 * handlers read back, so both sides must stay in step.
 */
package bratania.android.wls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class NotifService extends WakeLockService {

    /**
     * The class name is {@code "bratania.android.wls.NotifService"}. It is the same as {@link Class#getName()
     * NotifService.class.getName()}.
     */
    private static final String CLASSNAME = "bratania.android.wls.NotifService";

    public static final String ACTION_NOTIFY = CLASSNAME.concat(".NOTIFY");

    public static final String ACTION_CANCEL = CLASSNAME.concat(".CANCEL");

    public static final String ACTION_CANCEL_ALL = CLASSNAME.concat(".CANCEL_ALL");

    public static final String EXTRA_NOTIFICATION = CLASSNAME.concat(".NOTIFICATION");

    public static final String EXTRA_TAG = CLASSNAME.concat(".TAG");

    /**
     * This key is private, so the id can only be set through IntentBuilder.setId. If the id is
     * missing, both handlers read it as 0.
     */
    private static final String EXTRA_ID = CLASSNAME.concat(".ID");

    private class Canceller extends CommandHandler {

        /**
         * This field shadows the outer CLASSNAME, so the log message below names the nested class
         * rather than the service.
         */
        private final String CLASSNAME = Canceller.class.getName();

        public Canceller(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                NotificationManager notifMgr = (NotificationManager) NotifService.this
                        .getSystemService(NOTIFICATION_SERVICE);

                String action = getIntent().getAction();

                if (ACTION_CANCEL.equals(action)) {
                    String tag = getIntent().getStringExtra(EXTRA_TAG);
                    int id = getIntent().getIntExtra(EXTRA_ID, 0);
                    // An absent or empty tag selects the untagged overload. A notification posted
                    // with tag "" is therefore cancelled the same way as one posted with no tag.
                    if (TextUtils.isEmpty(tag)) {
                        notifMgr.cancel(id);
                    } else {
                        notifMgr.cancel(tag, id);
                    }
                } else if (ACTION_CANCEL_ALL.equals(action)) {
                    notifMgr.cancelAll();
                } else {
                    Log.e("WLS::AA65E7A2::12.16.0", CLASSNAME + "#run() >> unknown action: " + action);
                    // Returning here skips sendPostPendingIntents, so an unrecognised action
                    // triggers no follow-up intents.
                    return;
                }

                sendPostPendingIntents();
            } catch (Throwable t) {
                Log.e("WLS::AA65E7A2::12.16.0", t.getMessage(), t);
            }
        }
    }

    private class Notifier extends CommandHandler {

        public Notifier(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                Notification notif = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);

                String tag = getIntent().getStringExtra(EXTRA_TAG);
                int id = getIntent().getIntExtra(EXTRA_ID, 0);

                NotificationManager notifMgr = (NotificationManager) NotifService.this
                        .getSystemService(NOTIFICATION_SERVICE);
                // This follows the same tag rule as cancelling. A notification posted here with
                // tag "a" and id 5 is removed only by a cancel that also carries "a" and 5.
                if (TextUtils.isEmpty(tag)) {
                    notifMgr.notify(id, notif);
                } else {
                    notifMgr.notify(tag, id, notif);
                }

                sendPostPendingIntents();
            } catch (Throwable t) {
                Log.e("WLS::AA65E7A2::12.16.0", t.getMessage(), t);
            }
        }
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        private IntentBuilder(Context context, String action) {
            super(context, NotifService.class, action, null);
            setAutoBuildUriForPendingIntent(true);
        }

        public static IntentBuilder newAllCanceller(Context context) {
            return new IntentBuilder(context, ACTION_CANCEL_ALL);
        }

        public static IntentBuilder newCanceller(Context context, int id) {
            // Passes a null tag, which both handlers treat as untagged.
            return newCanceller(context, null, id);
        }

        public static IntentBuilder newCanceller(Context context, String tag, int id) {
            return new IntentBuilder(context, ACTION_CANCEL).setTag(tag).setId(id);
        }

        public static IntentBuilder newNotifier(Context context, Notification notif, int id) {
            return newNotifier(context, notif, null, id);
        }

        public static IntentBuilder newNotifier(Context context, Notification notif, String tag, int id) {
            return new IntentBuilder(context, ACTION_NOTIFY).setNotif(notif).setTag(tag).setId(id);
        }

        /**
         * Returns this builder cast to the caller's expected subtype, so calls can be chained in
         * any order.
         */
        public <T extends IntentBuilder> T setId(int id) {
            getIntent().putExtra(EXTRA_ID, id);
            return (T) this;
        }

        public <T extends IntentBuilder> T setNotif(Notification notif) {
            getIntent().putExtra(EXTRA_NOTIFICATION, notif);
            return (T) this;
        }

        public <T extends IntentBuilder> T setTag(String tag) {
            getIntent().putExtra(EXTRA_TAG, tag);
            return (T) this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action to dispatch on, so the superclass handles it.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        String action = intent.getAction();

        if (ACTION_NOTIFY.equals(action)) {
            executeCommand(new Notifier(intent, flags, startId));
            // With START_NOT_STICKY, the system does not restart the service to redeliver this
            // command if the process is killed.
            return START_NOT_STICKY;
        } else if (ACTION_CANCEL.equals(action) || ACTION_CANCEL_ALL.equals(action)) {
            executeCommand(new Canceller(intent, flags, startId));
            return START_NOT_STICKY;
        }

        // Actions other than the three handled here fall through to the superclass.
        return super.onStartCommand(intent, flags, startId);
    }
}
