// Stand-in for the Telink BLE-mesh SDK's LeBluetooth: a plain local replacement; the real SDK and
// lights can't be had here.
package com.telink.bluetooth;

import android.content.Context;
import android.content.pm.PackageManager;

public class LeBluetooth {
    private static final LeBluetooth INSTANCE = new LeBluetooth();

    public static LeBluetooth getInstance() {
        return INSTANCE;
    }

    /** As the SDK: true when the phone has Bluetooth LE. */
    public boolean isSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
