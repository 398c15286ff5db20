// Stand-in for Tencent Bugly's crash reporter: a plain local replacement, its servers can't be reached here.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/** Reports nothing; it only logs that it was asked to start. */
public final class CrashReport {

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.d("CrashReport(stand-in)", "initCrashReport " + appId + " (crash reports stay local)");
    }
}
