package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (its implementation is not served): a plain analytics service
 * that hands out trackers which only log their hits.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
