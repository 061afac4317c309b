/*
 * Stand-in for Google Play services' AdRequest (an ad service, not rebuilt here): a request that
 * the app builds and the AdView stand-in takes; no ad is asked for.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
