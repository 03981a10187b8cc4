package com.pririrex.piptec.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small preferences of the app screens, in the same preference file as {@link ApplyTheme}.
 */
public class PrefHelper {

    private static final String PREFERENCE_NAME = "my_prefs";
    private static final String KEY_LICENSE = "license";
    private static final String KEY_COLUMNS = "columns";

    /** Three columns unless the user chose another count. */
    public static final int COLUMNS_DEFAULT = 3;

    private PrefHelper() {
    }

    /** Whether a licence check has allowed the app. */
    public static boolean getConfigLicense(Context context) {
        return getPreferences(context).getBoolean(KEY_LICENSE, false);
    }

    public static void setConfigLicense(Context context, boolean licensed) {
        getPreferences(context).edit().putBoolean(KEY_LICENSE, licensed).apply();
    }

    public static int getConfigColumns(Context context) {
        return getPreferences(context).getInt(KEY_COLUMNS, COLUMNS_DEFAULT);
    }

    public static void setConfigColumns(Context context, int columns) {
        getPreferences(context).edit().putInt(KEY_COLUMNS, columns).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
