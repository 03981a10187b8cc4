/*
 * Checks the launcher path into the app. The manifest's single launcher entry is LicenseActivity,
 * the licence check refuses, and the two buttons of NotLicensedActivity behave as expected. The
 * activity is built from the resolved launcher intent, and the main looper is idled so the check's
 * answer is delivered. The refusal intent it starts is then used to build NotLicensedActivity
 * twice, once for each button.
 */
package com.pririrex.piptec;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.pririrex.piptec.util.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start from the launcher: the licence check, which the stand-in licence server refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    @Test
    public void launcherStartIsRefusedAndShowsNotLicensedScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals(LicenseActivity.class.getName(), found.get(0).activityInfo.name);

        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class,
                launcher.setClassName(app, found.get(0).activityInfo.name)).setup().get();
        // idle runs every task queued on the main looper, including the check's answer that starts
        // the next activity.
        shadowOf(Looper.getMainLooper()).idle();

        // Refused: the not-licensed screen starts as the task's only activity; nothing is stored as licensed.
        Intent refused = shadowOf(license).getNextStartedActivity();
        assertEquals(NotLicensedActivity.class.getName(), refused.getComponent().getClassName());
        // The bit test passes whatever other flags are set; only FLAG_ACTIVITY_CLEAR_TASK is
        // required.
        assertTrue((refused.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(PrefHelper.getConfigLicense(app));

        // Buy opens the store page of the app and closes the screen.
        NotLicensedActivity notLicensed = Robolectric.buildActivity(NotLicensedActivity.class, refused).setup().get();
        notLicensed.findViewById(R.id.button_buy).performClick();
        // getNextStartedActivity takes the activities started by this instance; the buy click must
        // have started a VIEW intent for this package's store page.
        Intent store = shadowOf(notLicensed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(notLicensed.isFinishing());

        // Cancel just closes it.
        notLicensed = Robolectric.buildActivity(NotLicensedActivity.class, refused).setup().get();
        notLicensed.findViewById(R.id.button_cancel).performClick();
        // Null here means the cancel click started no activity at all.
        assertNull(shadowOf(notLicensed).getNextStartedActivity());
        assertTrue(notLicensed.isFinishing());
    }
}
