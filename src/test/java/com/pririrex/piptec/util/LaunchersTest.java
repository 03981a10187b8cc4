/*
 * Checks the Launchers helper under Robolectric: the title-to-package lookup built on parallel
 * string and icon arrays, the installed or not-installed string read from the package manager, and
 * the two ways applyTheme reaches a launcher. Robolectric records started activities, broadcasts
 * and toasts instead of delivering them, and the tests assert on those records.
 */
package com.pririrex.piptec.util;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.pririrex.piptec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchersTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** LauncherFrag and LauncherAdapter read these arrays side by side, by index. */
    @Test
    public void launcherArraysRunInParallel() {
        String[] titles = app.getResources().getStringArray(R.array.launcher_titles);
        // Unequal lengths would leave a title without a package or an icon at its index.
        assertEquals(titles.length, app.getResources().getStringArray(R.array.launcher_packages).length);
        assertEquals(titles.length, app.getResources().obtainTypedArray(R.array.launcher_card_icons).length());
        assertEquals("com.teslacoilsw.launcher", Launchers.getPackage(app, app.getString(R.string.launcher_nova)));
        // A title that is not in launcher_titles gives null.
        assertNull(Launchers.getPackage(app, "No such launcher"));
    }

    @Test
    public void isInstalledAnswersWithTheInstalledStringOnlyForAnInstalledPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.anddoes.launcher";
        // Only this package is registered with Robolectric's package manager; the other package
        // asked about below is not.
        shadowOf(app.getPackageManager()).installPackage(info);

        assertEquals(app.getString(R.string.installed), Launchers.isInstalled(app, "com.anddoes.launcher"));
        assertEquals(app.getString(R.string.not_installed), Launchers.isInstalled(app, "com.teslacoilsw.launcher"));
    }

    /** Themer opens from its launch intent; when the package has none, nothing is sent and a toast tells. */
    @Test
    public void aLauncherWithoutItsActivityIsToldInAToast() {
        Launchers.applyTheme(app, app.getString(R.string.launcher_themer));

        assertNull(shadowOf(app).getNextStartedActivity());
        // The toast text is launcher_apply_failed formatted with the launcher's title.
        assertEquals(app.getString(R.string.launcher_apply_failed, app.getString(R.string.launcher_themer)),
                ShadowToast.getTextOfLatestToast());
    }

    /** GO takes the theme by broadcast, then is brought to the front. */
    @Test
    public void goTakesThePackByBroadcast() {
        Launchers.applyTheme(app, app.getString(R.string.launcher_go));

        // The first broadcast recorded in this test; its pkgname extra carries this app's own
        // package name.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.gau.go.launcherex.MyThemes.mythemeaction", broadcast.getAction());
        assertEquals("com.gau.go.launcherex", broadcast.getPackage());
        assertEquals(app.getPackageName(), broadcast.getStringExtra("pkgname"));
    }
}
