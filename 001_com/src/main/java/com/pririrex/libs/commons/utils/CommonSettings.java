package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pririrex.libs.commons.R;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.Strings;

public class CommonSettings extends SimpleSettingsProvider {

    /*
     * (non-Javadoc)
     *
     * @see bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider#getDatabaseFileName()
     */
    @Override
    protected String getDatabaseFileName() {
        // The name is the three parts joined by commas.
        return Strings.joinWith(',',
                new Object[]{"commons", "dac3b8b7-2e33-4c08-ad74-9630608c2d70", "common-settings.sqlite"});
    }// getDatabaseFileName()

    public static final int APP_THEME_LIGHT = 0;
    public static final int APP_THEME_DARK = 1;

    private static final String KEY_APP_THEME = "app_theme";

    private static final Class<? extends SimpleSettingsProvider> CLASS = CommonSettings.class;

    /**
     * Sets the theme for the application.
     *
     * @param context context. Preferable to be an instance of {@link android.app.Application}.
     * @param theme   theme, either {@link #APP_THEME_LIGHT} or {@link #APP_THEME_DARK}. Other values are ignored.
     */
    public static void setAppTheme(@NonNull final Context context, final int theme) {
        // Values other than the two themes are ignored, so the stored setting always holds a known
        // theme.
        switch (theme) {
            case APP_THEME_LIGHT:
            case APP_THEME_DARK:
                SimpleSettings.setValue(context, CLASS, KEY_APP_THEME, theme);
                break;
        }
    }// setAppTheme()

    /**
     * Gets app theme.
     *
     * @param context context. Preferable to be an instance of {@link android.app.Application}.
     * @return theme. If none was saved, it is derived from {@link R.integer#nw_commons__theme}; if that matches
     * neither the light nor the dark theme, {@link #APP_THEME_LIGHT} is returned.
     */
    public static int getAppTheme(@NonNull final Context context) {
        // -1 means no saved value and goes to the default branch.
        int theme = SimpleSettings.getInt(context, CLASS, KEY_APP_THEME, -1);

        switch (theme) {
            case APP_THEME_LIGHT:
            case APP_THEME_DARK:
                break;

            default:
                // The default theme resource is matched against the light and dark resource
                // values, not against the constants 0 and 1.
                final int defTheme = context.getResources().getInteger(R.integer.nw_commons__theme);

                if (defTheme == context.getResources().getInteger(R.integer.nw_commons__theme_light))
                    theme = APP_THEME_LIGHT;
                else if (defTheme == context.getResources().getInteger(R.integer.nw_commons__theme_dark))
                    theme = APP_THEME_DARK;
                else theme = APP_THEME_LIGHT;
                break;
        }

        return theme;
    }// getAppTheme()

}
