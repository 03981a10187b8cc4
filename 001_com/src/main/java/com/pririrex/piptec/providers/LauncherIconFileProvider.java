/*
 * A HellFileProvider whose attachInfo prints and swallows any Throwable from the superclass
 * instead of propagating it.
 */
package com.pririrex.piptec.providers;

import android.content.Context;
import android.content.pm.ProviderInfo;

import bratania.android.simpleprovider.HellFileProvider;

public class LauncherIconFileProvider extends HellFileProvider {
    @Override
    public void attachInfo(final Context context, final ProviderInfo info) {
        try {
            super.attachInfo(context, info);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
