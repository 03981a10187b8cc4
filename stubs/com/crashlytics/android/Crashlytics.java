package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (the Fabric SDK is not served): a plain crash-report kit whose core
 * writes the exceptions it is given to the log and sends nothing anywhere.
 */
public class Crashlytics extends Kit {

    private static final Crashlytics DETACHED = new Crashlytics();

    public final Core core = new Core();

    /** The kit Fabric was started with; before that, one that still logs. */
    public static Crashlytics getInstance() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        return kit != null ? kit : DETACHED;
    }

    public static class Core {

        public void logException(Throwable throwable) {
            // Only logs; Crashlytics records non-fatal issues.
            Log.e("Crashlytics", "logged exception", throwable);
        }
    }
}
