/*
 * Reads and writes app settings through SimpleSettings: the last wallpaper update time, the last
 * time an interstitial ad was shown, and a one-time move of the old app theme value into
 * CommonSettings. The deprecated theme key is read only during that move, which records a flag so
 * the move runs once.
 */
package com.pririrex.piptec.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.R;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.SimpleSettings;

public class AppSettings {

    @Deprecated
    private static final String KEY_APP_THEME = "app_theme";
    @Deprecated
    private static final int APP_THEME_LIGHT = 0;
    @Deprecated
    private static final int APP_THEME_DARK = 1;

    private static final String KEY_WALLPAPERS_LAST_UPDATE = "wallpapers_last_update";
    private static final String KEY_MIGRATED_THEME_SETTINGS_TO_COMMON_SETTINGS =
            "migrated_theme_settings_to_common_settings";

    private static final String KEY_INTERSTITIAL_ADS_LAST_SHOWN =
            "interstitial_ads.last_shown";

    private AppSettings() {
    }

    /**
     * Falls back in two steps. A stored 0 or 1 wins; otherwise, including the -1 default for a
     * missing key, the R.integer.themetype resource decides, and any other resource value gives
     * light. For example, with nothing stored and themetype 1 the result is dark, and with
     * themetype 7 it is light.
     */
    @Deprecated
    private static int getAppTheme(@NonNull Context context) {
        int ret = SimpleSettings.getInt(context, SimpleSettingsProvider.class, KEY_APP_THEME, -1);
        switch (ret) {
            case APP_THEME_LIGHT:
                return APP_THEME_LIGHT;
            case APP_THEME_DARK:
                return APP_THEME_DARK;
            default:
                ret = context.getResources().getInteger(R.integer.themetype);
                switch (ret) {
                    case APP_THEME_LIGHT:
                        return APP_THEME_LIGHT;
                    case APP_THEME_DARK:
                        return APP_THEME_DARK;
                    default:
                        // forcibly use light theme
                        return APP_THEME_LIGHT;
                }
        }
    }

    public static void migrateThemeSettingsToCommonSettings(@NonNull Context context) {
        // Runs only while the flag is false. The flag is set after the new value is written, so
        // the old key is never read again.
        if (!SimpleSettings.getBoolean(context, KEY_MIGRATED_THEME_SETTINGS_TO_COMMON_SETTINGS,
                false)) {
            int appTheme = getAppTheme(context);
            // Dark maps to 1 and every other result maps to 0 in CommonSettings.
            CommonSettings.setAppTheme(context, appTheme == APP_THEME_DARK
                    ? 1 : 0);

            SimpleSettings.setValue(context, KEY_MIGRATED_THEME_SETTINGS_TO_COMMON_SETTINGS,
                    true);
        }
    }

    public static long getWallpapersLastUpdate(@NonNull Context context) {
        // Epoch milliseconds of the last wallpaper refresh. The default of 0 when never set makes
        // a refresh due at once.
        return SimpleSettings.getLong(context, KEY_WALLPAPERS_LAST_UPDATE, 0);
    }

    public static void setWallpapersLastUpdate(@NonNull Context context, long timeInMillis) {
        SimpleSettings.setValue(context, KEY_WALLPAPERS_LAST_UPDATE, timeInMillis);
    }

    public static long getInterstitialAdsLastShown(@NonNull Context context) {
        // Returns 0 when never set.
        return SimpleSettings.getLong(context, KEY_INTERSTITIAL_ADS_LAST_SHOWN, 0);
    }

    public static void setInterstitialAdsLastShown(@NonNull Context context, long timeInMillis) {
        SimpleSettings.setValue(context, KEY_INTERSTITIAL_ADS_LAST_SHOWN, timeInMillis);
    }
}
