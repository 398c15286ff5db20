// Stand-in for Google Play services' App Indexing: a plain local replacement, Play services can't be had here.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    private AppIndex() {
    }
}
