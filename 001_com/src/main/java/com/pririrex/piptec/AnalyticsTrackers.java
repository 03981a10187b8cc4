package com.pririrex.piptec;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics trackers, one per {@link Target}, made on first use. The application sets
 * them up once with {@link #initialize(Context)}; screens reach them through {@link #getInstance()}.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    private final Context mContext;
    private final Map<Target, Tracker> mTrackers = new HashMap<>();

    private AnalyticsTrackers(Context context) {
        // The application context, because the singleton outlives any activity that initialized
        // it.
        mContext = context.getApplicationContext();
    }

    /** Later calls keep the trackers of the first one. */
    public static synchronized void initialize(@NonNull Context context) {
        if (sInstance == null)
            sInstance = new AnalyticsTrackers(context);
    }

    /**
     * Throws until initialize has run; activities call initialize themselves for a start that
     * skips the application.
     */
    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null)
            throw new IllegalStateException("AnalyticsTrackers.initialize() was not called");
        return sInstance;
    }

    /**
     * Synchronized so two first calls for one target never make two trackers. Every target is
     * built with the same tracking id from the resources.
     */
    public synchronized Tracker get(@NonNull Target target) {
        Tracker tracker = mTrackers.get(target);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(mContext)
                    .newTracker(mContext.getString(R.string.google_analytics__tracking_id));
            mTrackers.put(target, tracker);
        }
        return tracker;
    }
}
