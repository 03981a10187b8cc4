package com.pririrex.dashboard.util;

import android.content.Context;

/**
 * The dashboard's view helpers; BaseAdsActivity initialises them with the current activity on
 * every resume.
 */
public class VC {

    private static Context sContext;

    /**
     * Each call replaces the held context, so only the last one stays.
     */
    public static void init(Context context) {
        sContext = context;
    }
}
