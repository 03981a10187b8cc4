package com.pririrex.dashboard.config;

import android.content.Context;

/**
 * The dashboard's configuration holder; BaseAdsActivity hands it the current activity on every
 * resume.
 */
public class Config {

    private static Context sContext;

    /**
     * Each call replaces the held context, so only the last one stays.
     */
    public static void setContext(Context context) {
        sContext = context;
    }
}
