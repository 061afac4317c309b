/*
 * Stand-in for Google Play services' Api token (play-services-basement 8.4.0 is served; it stands in
 * because app indexing is not, and its AppIndex.API has to be an Api of this same package): names an
 * API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
