/*
 * Stand-in for Google Play services' analytics Tracker (play-services-analytics 8.4.0 is served; it
 * stands in because app indexing is not, and AppIndex.API plugs into the same 8.4.0 basement's
 * GoogleApiClient): logs each hit's fields; no analytics service is reached.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.d("Tracker", trackingId + " " + params);
    }
}
