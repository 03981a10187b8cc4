package com.pririrex.piptec.core.wallpaper;

import android.content.Context;

import com.pririrex.libs.commons.utils.Networks;

/**
 * Network checks of the wallpaper screens.
 */
public class NetworkUtil {

    /**
     * Whether a network that reaches the Internet is connected (the commons' check).
     */
    public static boolean getNetworkState(Context context) {
        // Reports reachability at the moment of the call; a later download may still fail.
        return Networks.isInternetAvailable(context);
    }
}
