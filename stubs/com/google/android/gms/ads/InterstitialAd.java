package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for an AdMob interstitial (AdMob is not served): a plain ad service that shows no ad.
 * No load succeeds ({@link AdRequest#ERROR_CODE_NO_FILL}), so it is never loaded and show() does
 * nothing.
 */
public class InterstitialAd {

    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        // Always fails, synchronously, unlike AdMob's asynchronous load.
        if (mAdListener != null)
            mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
