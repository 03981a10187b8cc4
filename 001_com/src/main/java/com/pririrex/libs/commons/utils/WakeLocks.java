package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Helper methods for wake locks.
 */
public class WakeLocks {

    private static final String CLASSNAME = WakeLocks.class.getName();

    private WakeLocks() {}

    public static void acquirePartialWakeLock(final Context context, long timeout) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Each call creates a new lock tagged with this class's name.
        PowerManager.WakeLock cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
        // The timed acquire releases the lock by itself after the given number of milliseconds.
        cpuWakeLock.acquire(timeout);
    }

    /**
     * Acquires partial wake lock for 1 minute.
     * <p>
     * This method does the same thing as
     * {@code WakeLocks.acquirePartialWakeLock(context, 60000L)}
     * 
     * @param context
     */
    public static void acquirePartialWakeLockFor1Minute(final Context context) {
        acquirePartialWakeLock(context, 60000L);
    }

}
