/*
 * Checks in a single Robolectric start that the application's onCreate has set up crash reporting,
 * the app analytics tracker, the icon database, the image loader and the app icon list, and has
 * started three services in a fixed order. It then checks that a theme chosen after the first
 * start survives a second onCreate, and that MainActivity, once set up, shows HomeFrag in its
 * container.
 */
package com.pririrex.piptec;

import android.app.Application;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.core.icon.IconLoad;
import com.pririrex.piptec.fragment.HomeFrag;
import com.pririrex.piptec.muzei.ArtSource;
import com.pririrex.piptec.services.RemoteWallpapersUpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bratania.android.tfp.TempFileCleanerService;
import io.fabric.sdk.android.Fabric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: every step of ThemeApp.onCreate, then MainActivity on Home. */
@RunWith(RobolectricTestRunner.class)
public class ThemeAppTest {

    @Test
    public void startRunsEveryStepAndOpensHome() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ThemeApp);

        assertNotNull(Fabric.getKit(Crashlytics.class));
        assertNotNull(AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP));
        // getNextStartedService takes the started services in the order they were started, so the
        // wallpaper updater must be first, the Muzei command second and the temp-file cleaner
        // third; the checks in between do not touch that queue.
        Intent updater = shadowOf(app).getNextStartedService();
        assertEquals(RemoteWallpapersUpdaterService.ACTION_UPDATE_WALLPAPERS, updater.getAction());
        Intent muzei = shadowOf(app).getNextStartedService();
        assertEquals(ArtSource.class.getName(), muzei.getComponent().getClassName());
        assertEquals("com.google.android.apps.muzei.api.action.HANDLE_COMMAND", muzei.getAction());
        assertEquals(1001, muzei.getIntExtra("com.google.android.apps.muzei.api.extra.COMMAND_ID", 0));
        assertTrue(ThemeApp.getIconDatabase().isOpen());
        assertTrue(ImageLoader.getInstance().isInited());
        assertFalse(IconLoad.getIconsApps().isEmpty());
        assertEquals(TempFileCleanerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The old theme setting (none: the resource's light) became the common one, once: a later
        // choice stays over the next start.
        assertEquals(0, CommonSettings.getAppTheme(app));
        CommonSettings.setAppTheme(app, CommonSettings.APP_THEME_DARK);
        app.onCreate();
        assertEquals(CommonSettings.APP_THEME_DARK, CommonSettings.getAppTheme(app));

        // setup() runs create, start and resume, so the activity's first fragment transaction has
        // run before the container is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFrag);
    }
}
