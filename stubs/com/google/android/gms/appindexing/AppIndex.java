/*
 * Stand-in for Google Play services' app indexing (not served): logs the start and end of a viewed
 * screen on a connected client; nothing is indexed.
 */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Api API = new Api("AppIndex.API");

    public static final Indexer AppIndexApi = new Indexer();

    private AppIndex() {
    }

    public static final class Indexer {
        public void start(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "start " + action + (client.isConnected() ? "" : " (not connected)"));
        }

        public void end(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "end " + action + (client.isConnected() ? "" : " (not connected)"));
        }
    }
}
