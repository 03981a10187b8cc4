/*
 * Checks the settings screen reached through MainActivity's drawer: the version and size
 * summaries, clearing the cache and the wallpaper folder, hiding the app icon, picking the theme
 * and the changelog page. open builds a fresh MainActivity, selects the drawer's settings item and
 * finds SettingsFrag by its tag; preference and click work on that fragment, so each test calls
 * open first. Each click idles the main looper, so the preference's handlers and dialogs have run
 * before the checks.
 */
package com.pririrex.piptec.fragment;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.BuildConfig;
import com.pririrex.piptec.LicenseActivity;
import com.pririrex.piptec.MainActivity;
import com.pririrex.piptec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import bratania.android.fad7.Fad7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from MainActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private SettingsFrag settings;

    /** Opens the settings from the drawer of a new main screen. */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationItemSelected(((android.support.design.widget.NavigationView) activity
                .findViewById(R.id.navigation_view)).getMenu().findItem(R.id.drawer_item_settings));
        // 300 ms of looper time lets the settings fragment's transaction commit before the tag
        // lookup.
        idle(300);
        // The settings fragment is in the framework FragmentManager, not the support one that
        // holds HomeFrag.
        settings = (SettingsFrag) activity.getFragmentManager().findFragmentByTag(SettingsFrag.FRAG_TAG);
    }

    @Test
    public void versionAndClearingTheCacheAndTheWallpaperFolder() throws Exception {
        // 2048 bytes show as 2.0 KB and the 10-byte wallpaper as 10 B, fixing the unit and the one
        // decimal of the summaries; both files exist before open, so the first display already
        // counts them.
        write(new File(app.getCacheDir(), "image"), 2048);
        File walls = new File(Environment.getExternalStorageDirectory(), "Pririrex/PipTecGreen/wallpapers");
        write(new File(walls, "wall.jpg"), 10);
        open();
        assertEquals("Settings", activity.mActionBar.getTitle());
        assertEquals(BuildConfig.VERSION_NAME, preference(R.string.pkey__app_info__version).getSummary());
        assertEquals("Delete the cached images (2.0 KB)", preference(R.string.pkey__general__clear_cache).getSummary());
        assertEquals("Delete the saved wallpapers (10 B)", preference(R.string.pkey__general__clear_app_dir).getSummary());

        click(R.string.pkey__general__clear_cache);
        assertFalse(new File(app.getCacheDir(), "image").exists());
        assertEquals("Delete the cached images (0 B)", preference(R.string.pkey__general__clear_cache).getSummary());
        // findText looks for the cache-cleared message anywhere in the window's views.
        assertTrue(findText(activity.getWindow().getDecorView(), app.getString(R.string.text__cache_cleared)));

        click(R.string.pkey__general__clear_app_dir);
        // The folder itself goes, not only its file.
        assertFalse(walls.exists());
        assertEquals("Delete the saved wallpapers (0 B)", preference(R.string.pkey__general__clear_app_dir).getSummary());
    }

    @Test
    public void hidingTheIconDisablesTheLauncherActivityAndChoosingTheThemeRestarts() {
        open();
        click(R.string.pkey__app_options__hide_app_icon);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick(null, 1, 1) picks the second choice of the dialog's list; the positive
        // button then confirms it.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Hiding the icon shows as LicenseActivity disabled, and the activity starts a new
        // MainActivity and finishes itself.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LicenseActivity.class)));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A new open is needed, since the first activity is finishing.
        open();
        click(R.string.pkey__app_options__theme);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // The second theme choice is dark.
        assertEquals(CommonSettings.APP_THEME_DARK, CommonSettings.getAppTheme(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changelogShowsThePageOfTheTheme() throws Exception {
        open();
        click(R.string.pkey__app_info__changelog);
        WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        // With the theme left at its default, the light page loads from assets; the dark page is
        // only checked to exist.
        assertEquals("file:///android_asset/changelog_light.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(app.getAssets().open("changelog_dark.html"));
    }

    private Preference preference(int key) {
        return settings.findPreference(app.getString(key));
    }

    /**
     * Finds the preference's row in the ListView by identity and clicks it as a user would; a key
     * not on the list clicks nothing and fails only at the later checks.
     */
    private void click(int key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference(key))
                list.performItemClick(null, i, i);
        idle(0);
    }

    private static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the length matters, for the size summaries.
            out.write(new byte[size]);
        }
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given one exactly.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (findText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static void idle(long millis) {
        // idle(0) runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
