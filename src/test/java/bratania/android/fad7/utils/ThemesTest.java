/*
 * Checks that Themes.applyActionBarTheme gives a bare Toolbar the action bar background of the
 * activity's AppCompat theme.
 */
package bratania.android.fad7.utils;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    /** The toolbar takes the action bar style of the app's theme, read through the library's resources. */
    @Test
    public void applyActionBarThemeGivesTheToolbarTheThemesActionBarBackground() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set after setup, so the call must read the theme in force when it runs.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        Toolbar toolbar = new Toolbar(activity);
        // A new Toolbar has no background, so a non-null background afterwards can only come from
        // applyActionBarTheme.
        assertNull(toolbar.getBackground());

        Themes.applyActionBarTheme(activity, toolbar);

        assertNotNull(toolbar.getBackground());
    }
}
