/*
 * Stand-in for Google Play services' analytics entry point (play-services-analytics 8.4.0 is served;
 * it stands in because app indexing is not, and AppIndex.API plugs into the same 8.4.0 basement's
 * GoogleApiClient): hands out Trackers that log their hits instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
