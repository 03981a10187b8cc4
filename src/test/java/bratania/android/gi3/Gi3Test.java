/*
 * Checks Gi3's internal broadcast path: a receiver registered through Gi3 with a filter from
 * Gi3.newIntentFilter gets an intent sent with Gi3.sendBroadcast. The delivered intent is limited
 * to this app's package. The test also pins the internal permission name to the package name
 * followed by a fixed suffix.
 */
package bratania.android.gi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Gi3Test {

    /** An internal broadcast reaches the internal receiver, within this package and under Gi3's permission. */
    @Test
    public void internalBroadcastReachesInternalReceiver() {
        final Context context = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<>();
        Gi3.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, Gi3.newIntentFilter(null, "gi3.TEST"));

        Gi3.sendBroadcast(context, new Intent("gi3.TEST"));
        // Receivers run on the main looper, so the looper is idled before the delivery is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // sendBroadcast set the app's own package on the intent, so only this app can receive it.
        assertEquals(context.getPackageName(), received.get(0).getPackage());
        assertEquals(context.getPackageName()
                             + ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST",
                     Gi3.getInternalBroadcastPermission(context));
    }
}
