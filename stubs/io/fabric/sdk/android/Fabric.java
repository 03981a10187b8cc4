package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (the Fabric SDK is not served): a plain crash-report service that keeps the
 * kits it is given and sends nothing anywhere.
 */
public class Fabric {

    private static Fabric sInstance;

    private final Kit[] mKits;
    private final boolean mDebuggable;

    private Fabric(Kit[] kits, boolean debuggable) {
        mKits = kits;
        mDebuggable = debuggable;
    }

    public static Fabric with(Fabric fabric) {
        // Replaces any earlier one; Fabric keeps the first.
        sInstance = fabric;
        Log.i("Fabric", "started with " + fabric.mKits.length + " kit(s), debuggable " + fabric.mDebuggable);
        return fabric;
    }

    /** The kit of the given type that Fabric was started with, or null. */
    public static <T extends Kit> T getKit(Class<T> type) {
        // Null before with(); Fabric throws.
        if (sInstance != null) {
            for (Kit kit : sInstance.mKits)
                if (type.isInstance(kit))
                    return type.cast(kit);
        }
        return null;
    }

    public static class Builder {

        private Kit[] mKits = new Kit[0];
        private boolean mDebuggable;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            mKits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            mDebuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(mKits, mDebuggable);
        }
    }
}
