/*
 * Turns the display density and the screen size configuration into bucket names such as "xhdpi" or
 * "large".
 */
package com.pririrex.piptec.util;

import android.content.Context;
import android.content.res.Configuration;

public class GetDeviceInfo {

    public static String getDensityName(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Checks run from the highest threshold down, so each bucket covers values from its
        // threshold up to the next one. For example, density 2.625 returns "xhdpi" and 0.75
        // returns "ldpi".
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    public static String getSizeName(Context context) {
        String str = "undefined";
        // Masking keeps only the size bits. An undefined size, or any value not listed below,
        // leaves the result as "undefined".
        int screenLayout = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                str = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                str = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                str = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                str = "xlarge";
                break;
        }
        return str;
    }
}
