package com.pririrex.libs;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.Shadows;

/**
 * The plain application the libraries are tested in (without the app's start), on a device whose
 * battery has sent its sticky ACTION_BATTERY_CHANGED, as every device has: full (100 of 100).
 * A test sends its own to set another level. Tests read the broadcasts they send: this one is
 * not listed among them.
 */
public class DeviceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Sticky, so that a later registerReceiver with a null receiver returns this battery
        // state.
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Cleared so that a test's list of broadcasts holds only the ones it sent.
        Shadows.shadowOf(this).clearBroadcastIntents();
    }
}
