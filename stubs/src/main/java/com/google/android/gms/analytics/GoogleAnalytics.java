package com.google.android.gms.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Stand-in for Google Analytics' entry point: the registry here serves play-services-analytics only
 * as a shell whose classes live in play-services-analytics-impl, which is not served. Trackers keep
 * the hits they are sent instead of uploading them.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    @NonNull
    public static synchronized GoogleAnalytics getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** A tracker for a property's tracking id. */
    @NonNull
    public Tracker newTracker(@NonNull String trackingId) {
        return new Tracker(trackingId);
    }
}
