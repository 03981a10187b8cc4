package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker (its implementation is not served): it writes each hit
 * to the log and sends nothing anywhere.
 */
public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", mTrackingId + " " + hit);
    }
}
