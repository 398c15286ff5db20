// Stand-in for the Telink BLE-mesh SDK's LeBluetooth: a plain local replacement; the real SDK and
// lights can't be had here.
package com.telink.bluetooth;

import android.content.Context;

public class LeBluetooth {
    private static final LeBluetooth INSTANCE = new LeBluetooth();

    public static LeBluetooth getInstance() {
        return INSTANCE;
    }

    /** The stand-in's lights need no radio, so BLE counts as supported everywhere. */
    public boolean isSupport(Context context) {
        return true;
    }
}
