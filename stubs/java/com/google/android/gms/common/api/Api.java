// Stand-in for Google Play services' API token: a plain local replacement, Play services can't be had here.
package com.google.android.gms.common.api;

/** Names one Play services API that a GoogleApiClient may be built with. */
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
