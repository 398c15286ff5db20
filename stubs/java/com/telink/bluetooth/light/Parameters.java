// Stand-in for the Telink BLE-mesh SDK's Parameters: a plain local replacement; the real SDK and
// lights can't be had here.
package com.telink.bluetooth.light;

/** Base of the parameter sets handed to LightService; the values are read by LightAdapter. */
public class Parameters {
    Parameters() {
    }

    public static LeScanParameters createScanParameters() {
        return new LeScanParameters();
    }

    public static LeUpdateParameters createUpdateParameters() {
        return new LeUpdateParameters();
    }

    public static LeAutoConnectParameters createAutoConnectParameters() {
        return new LeAutoConnectParameters();
    }

    public static LeOtaParameters createOtaParameters() {
        return new LeOtaParameters();
    }

    public static LeRefreshNotifyParameters createRefreshNotifyParameters() {
        return new LeRefreshNotifyParameters();
    }
}
