package com.mivato;

final class RfResetResultHandler implements ScanListener {
    private LedoBleSDK sdk;
    private final String mac;
    private final boolean resetFlag;

    RfResetResultHandler(LedoBleSDK ledoBleSDK, String str, boolean z) {
        this.sdk = ledoBleSDK;
        this.mac = str;
        this.resetFlag = z;
    }

    /**
     * The end of the scan is handled: 2 with the devices found, or 0 with nothing found (null).
     * Failures report "-5" and clear only the working flag, leaving tmpConnecting untouched,
     * unlike add and upgrade.
     */
    @Override
    public final void onScanChanged(int i, String str) {
        if (i != 1) {
            if (str != null) {
                BleDeviceInfo findDevice = ELBtService.findDevice(this.mac);
                if (findDevice == null) {
                    this.sdk.ledoCb.rfResetCallback(0, "-5");
                    LedoBleSDK.tryLock(false);
                    return;
                }
                this.sdk.connectRfReset(findDevice, this.resetFlag);
                return;
            }
            this.sdk.ledoCb.rfResetCallback(0, "-5");
            LedoBleSDK.tryLock(false);
        }
    }
}
