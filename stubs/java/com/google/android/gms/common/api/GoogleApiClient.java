// Stand-in for Google Play services' API client: a plain local replacement, Play services can't be had here.
package com.google.android.gms.common.api;

import android.content.Context;

/** Built and kept by the app but never used: it connects to nothing. */
public class GoogleApiClient {

    private GoogleApiClient() {
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
