package com.pririrex.libs.manual_book.utils;

import android.content.Context;
import android.graphics.Typeface;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

/**
 * Settings provider of the manual book: whether the manual is still to be shown for first-time
 * use, and the light typeface its slides and buttons use.
 */
public class LibSettings extends SimpleSettingsProvider {

    /**
     * Static calls name this provider class to reach its settings database.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    private static final String KEY_FIRST_TIME_USE = "first_time_use";

    /**
     * Path of the font in the assets.
     */
    private static final String ASSET_ROBOTO_LIGHT = "Roboto-Light.ttf";

    /**
     * Loaded once per process from the assets.
     */
    private static Typeface sTypefaceRobotoLight;

    /**
     * A different file name gives a fresh store, where isFirstTimeUse reads its default of true
     * again.
     */
    @Override
    protected String getDatabaseFileName() {
        return "manual-book.lib-settings.sqlite";
    }

    /**
     * @return {@code true} until {@link #setFirstTimeUse(Context, boolean)} clears it.
     */
    public static boolean isFirstTimeUse(Context context) {
        return SimpleSettings.getBoolean(context, CLASS, KEY_FIRST_TIME_USE, true);
    }

    public static void setFirstTimeUse(Context context, boolean value) {
        SimpleSettings.setValue(context, CLASS, KEY_FIRST_TIME_USE, value);
    }

    /**
     * Synchronized so concurrent first calls create one typeface; later calls return the cached
     * one, whatever context they pass.
     */
    public static synchronized Typeface getTypefaceRobotoLight(Context context) {
        if (sTypefaceRobotoLight == null)
            sTypefaceRobotoLight = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    ASSET_ROBOTO_LIGHT);
        return sTypefaceRobotoLight;
    }
}
