/*
 * Checks that resuming a BaseAdsActivity subclass stores that activity as the context held by
 * Config and VC. It reads each class's private static sContext field by reflection.
 */
package com.pririrex.dashboard.ui.base;

import com.pririrex.dashboard.config.Config;
import com.pririrex.dashboard.util.VC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class BaseAdsActivityTest {

    /**
     * Robolectric needs a concrete, public, static activity class to build.
     */
    public static class DashboardActivity extends BaseAdsActivity {
    }

    private static Object heldContext(Class<?> helper) throws Exception {
        final Field field = helper.getDeclaredField("sContext");
        // The field is private, so setAccessible lifts the access check; get(null) works because
        // the field is static.
        field.setAccessible(true);
        return field.get(null);
    }

    /** On resume the dashboard hands itself to Config and VC. */
    @Test
    public void resumedActivityInitialisesConfigAndVc() throws Exception {
        final DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        assertSame(activity, heldContext(Config.class));
        assertSame(activity, heldContext(VC.class));
    }
}
