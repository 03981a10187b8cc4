package bratania.android.wls;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

/**
 * Sends commands ({@link PendingIntent}s) from a job, where the app may start its services on API 26+.
 */
public class JobDispatcherService extends JobIntentService {

    private static final String CLASSNAME = "bratania.android.wls.JobDispatcherService";

    private static final String EXTRA_COMMAND = CLASSNAME + ".COMMAND";

    /** The job ID that every command is enqueued under. */
    private static final int JOB_ID = 0x3f41afaa;

    /** Enqueues the command to be sent from a job. */
    public static void dispatchJob(Context context, PendingIntent command) {
        // Every command shares one job ID, so they queue in one job and are sent one after
        // another.
        enqueueWork(context, JobDispatcherService.class, JOB_ID, new Intent().putExtra(EXTRA_COMMAND, command));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final PendingIntent command = intent.getParcelableExtra(EXTRA_COMMAND);
        try {
            // A cancelled PendingIntent, or a missing extra, throws here; it is only logged, so
            // later commands still run.
            command.send();
        } catch (Throwable t) {
            Log.e(CLASSNAME, t.getMessage(), t);
        }
    }

}
