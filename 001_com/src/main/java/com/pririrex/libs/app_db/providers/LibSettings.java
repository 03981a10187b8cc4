package com.pririrex.libs.app_db.providers;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

/**
 * The settings provider of this library.
 */
public class LibSettings
        extends SimpleSettingsProvider
{
    /**
     * The settings key for the device language. When the current device language differs from
     * the saved one, the launcher activity database is cleared.
     */
    private static final String KEY_DEVICE_LANGUAGE = "device_language";

	/**
	 * Identifies this settings provider in every SimpleSettings call below.
	 */
	private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    /**
     * Convenient method to get the default settings {@link #KEY_DEVICE_LANGUAGE}.
     *
     * @return the device language previously saved, {@code null} if none.
     */
    @Nullable
    public static String getDeviceLanguage(@NonNull Context context) {
        return SimpleSettings.getValue(context, CLASS, KEY_DEVICE_LANGUAGE);
    }

    /**
     * Convenient method to let this provider automatically update the settings {@link
     * #KEY_DEVICE_LANGUAGE}.
     */
    public static void updateDeviceLanguage(@NonNull Context context) {
        Configuration c = context.getResources().getConfiguration();
        // Only the language code is stored, e.g. "en". A switch from en-US to en-GB therefore does
        // not clear the launcher activity table.
        SimpleSettings.setValue(context, CLASS, KEY_DEVICE_LANGUAGE, c.locale.getLanguage());
    }

    @Override
    protected String getDatabaseFileName() {
        return "app-db.5b81ef21-4cdd-433a-a649-3637e938013f.lib-settings.sqlite";
    }
}
