/*
 * Sets a light AppCompat theme on a Robolectric activity, then checks two attribute lookups: the
 * accent colour attribute must give a non-zero resource id whose colour equals the colour lookup,
 * and an attribute the theme does not define must return the passed default.
 */
package bratania.android.res;

import android.app.Activity;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class RuTest {

    /** A theme attribute resolves to its resource; an attribute the theme lacks gives the default. */
    @Test
    public void attributeLookupsResolveThroughTheThemeOrFallBack() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any lookup, so that the accent attribute has a value in the activity's theme.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);

        final int colorRes = Ru.resolveResourceId(activity, android.support.v7.appcompat.R.attr.colorAccent);
        assertNotEquals(0, colorRes);
        assertEquals(activity.getResources().getColor(colorRes),
                     Ru.getAttrColor(activity, android.support.v7.appcompat.R.attr.colorAccent, Color.RED));
        // Red here is only a value to recognise: an attribute missing from the theme must return
        // exactly the passed default.
        assertEquals(Color.RED, Ru.getAttrColor(activity, R.attr.res_f869b0ab__uri, Color.RED));
    }
}
