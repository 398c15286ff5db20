package com.tormetec.smartHome.LightApp.Account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Gizwits uid and token of the logged-in user, kept in SharedPreferences so they survive a
 * restart. Both read back as "" until Splash has stored them.
 */
public class ShareSave {
    private static final String PREFS_NAME = "account";
    private static final String KEY_UID = "uid";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences preferences;

    private ShareSave(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A light wrapper over the application's preferences, which the system caches, so nothing is
     * kept here between calls. Callers include worker threads (device discovery).
     */
    public static ShareSave getInstance(Context context) {
        return new ShareSave(context);
    }

    public String getUid() {
        return preferences.getString(KEY_UID, "");
    }

    public void setUid(String uid) {
        preferences.edit().putString(KEY_UID, uid).apply();
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, "");
    }

    public void setToken(String token) {
        preferences.edit().putString(KEY_TOKEN, token).apply();
    }
}
