package com.tormetec.smartHome.LightApp;

import android.net.Uri;

/**
 * One audio file from the MediaStore: its path as a Uri, title and artist.
 */
public class Song {
    private Uri uri;
    private String title;
    private String artist;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }
}
