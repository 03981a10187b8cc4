/*
 * Stores per-widget settings, a theme index and a flash-on flag, in a SimpleSettingsProvider whose
 * keys embed the app widget ID. It also builds a delete operation that removes all of one widget's
 * keys in a single step. getTheme maps the stored index onto the list from
 * AppWidgetTheme.getThemes.
 */
package com.pririrex.libs.app_widgets.flashlight.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

/**
 * Lib's settings.
 *
 */
@SuppressWarnings("unused")
public class LibSettings extends SimpleSettingsProvider {

    @Override
    protected String getDatabaseFileName() {
        // The UUID suffix makes the settings database file name flashlight-app-widget.settings.
        // followed by the UUID.
        return "flashlight-app-widget" + ".settings." + UUID;
    }

    public static final class AppWidgets {
        private AppWidgets() {}

        public static int getThemeIndex(Context context, int appWidgetId) {
            // An index that was never stored reads as 0, which is the first theme.
            return SimpleSettings.getInt(context, CLASS, THEME_INDEX_KEY(appWidgetId), 0);
        }

        public static boolean isFlashlightOn(Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, FLASHLIGHT_ON_KEY(appWidgetId), false);
        }

        public static void setThemeIndex(Context context, int appWidgetId, int index) {
            SimpleSettings.setValue(context, CLASS, THEME_INDEX_KEY(appWidgetId), index);
        }

        public static AppWidgetTheme getTheme(Context context, int appWidgetId) {
            AppWidgetTheme[] themes = AppWidgetTheme.getThemes(context);
            int themeIndex = getThemeIndex(context, appWidgetId);
            // A stored index outside the current theme list falls back to theme 0; for example, 5
            // with only three themes gives theme 0.
            if (themeIndex < 0 || themeIndex >= themes.length)
                themeIndex = 0;

            return themes[themeIndex];
        }

        public static void setFlashlightOn(Context context, int appWidgetId, boolean on) {
            SimpleSettings.setValue(context, CLASS, FLASHLIGHT_ON_KEY(appWidgetId), on);
        }

        /**
         * Builds operation to delete settings.
         *
         * @param appWidgetId the app widget's ID.
         * @return a {@link ContentProviderOperation}.
         */
        public static ContentProviderOperation getCpoToDeleteSettings(Context context, int appWidgetId) {
            Uri uri = SimpleContract.getContentUri(context, CLASS, SimpleSettings.class);
            // The LIKE pattern ends in the widget ID and a dot, so for widget 7 it is
            // 'appwidgets..7.%'. This covers both keys of widget 7 but not those of widget 70.
            return ContentProviderOperation.newDelete(uri)
                    .withSelection("key LIKE '" + KEY_PREFIX + "." + appWidgetId + ".%'", null)
                    .build();
        }

        private static String THEME_INDEX_KEY(int appWidgetId) {
            // For widget 7 this yields appwidgets..7.appwidgets.theme_index, because KEY_PREFIX
            // already ends in a dot.
            return KEY_PREFIX + "." + appWidgetId + "." + KEY_THEME_INDEX;
        }

        private static String FLASHLIGHT_ON_KEY(int appWidgetId) {
            return KEY_PREFIX + "." + appWidgetId + "." + KEY_FLASHLIGHT_ON;
        }

        private static final String KEY_PREFIX = "appwidgets.";
        private static final String KEY_THEME_INDEX = "appwidgets.theme_index";
        private static final String KEY_FLASHLIGHT_ON = "flashlight_on";
    }

    public static final String UUID = "017b70f9-753a-45cc-8f18-d4cb995bedf7";
    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;
}
