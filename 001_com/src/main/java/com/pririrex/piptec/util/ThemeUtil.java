package com.pririrex.piptec.util;

import android.app.Activity;
import android.content.Intent;

public class ThemeUtil {

    /** The theme last applied: 0 light, 1 dark (see {@link ApplyTheme}). */
    public static int sTheme;

    private ThemeUtil() {
    }

    /**
     * Records the theme and starts the activity again, so it is created anew and takes the theme
     * from the settings.
     */
    public static void changeToTheme(Activity activity, int theme) {
        sTheme = theme;
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }
}
