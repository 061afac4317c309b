/*
 * Stand-in for Google Play services' GoogleApiClient (play-services-basement 8.4.0 is served; it
 * stands in because app indexing is not, and its AppIndex.API has to plug into this same client):
 * keeps its connected state; no Google service is reached.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

public class GoogleApiClient {
    private boolean connected;

    private GoogleApiClient() {
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            Log.d("GoogleApiClient", "addApi " + api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
