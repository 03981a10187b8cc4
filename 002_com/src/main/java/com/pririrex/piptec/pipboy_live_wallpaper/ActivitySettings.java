/*
 * Settings activity that shows FragmentActivitySettings inside the ActivityWithFragments host,
 * with a toolbar used as action bar and horizontal padding. Its base context is passed through
 * LanguageUtils.updateLocale before anything else uses it.
 */
package com.pririrex.piptec.pipboy_live_wallpaper;

import android.content.Context;
import android.os.Bundle;

import com.pririrex.libs.commons.utils.LanguageUtils;
import com.pririrex.piptec.pipboy_live_wallpaper.fragments.FragmentActivitySettings;

import bratania.android.fad7.ActivityWithFragments;

public class ActivitySettings extends ActivityWithFragments {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context handed to the superclass is the one returned by updateLocale, so later
        // resource lookups in this activity go through it.
        super.attachBaseContext(LanguageUtils.updateLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The host is configured through assignIntentBuilder before super.onCreate is called.
        assignIntentBuilder()
                .setUseToolbarAsActionBar()
                .setPadding(Padding.HORIZONTAL)
                .setFragment(FragmentActivitySettings.class);
        super.onCreate(savedInstanceState);
    }

}
