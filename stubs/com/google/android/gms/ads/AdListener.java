package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's ad listener (AdMob is not served): the events of an ad's life.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
