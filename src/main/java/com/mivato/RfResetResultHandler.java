package com.mivato;

final class RfResetResultHandler implements ScanListener {
    private LedoBleSDK sdk;
    private final String mac;
    private final boolean resetFlag;

    RfResetResultHandler(LedoBleSDK ledoBleSDK, String mac, boolean resetFlag) {
        this.sdk = ledoBleSDK;
        this.mac = mac;
        this.resetFlag = resetFlag;
    }

    /**
     * The end of the scan is handled: 2 with the devices found, or 0 with nothing found (null).
     * Failures report "-5" and clear only the working flag, leaving tmpConnecting untouched,
     * unlike add and upgrade.
     */
    @Override
    public final void onScanChanged(int status, String deviceList) {
        if (status != 1) {
            if (deviceList != null) {
                BleDeviceInfo device = ELBtService.findDevice(this.mac);
                if (device == null) {
                    this.sdk.ledoCb.rfResetCallback(0, "-5");
                    LedoBleSDK.tryLock(false);
                    return;
                }
                this.sdk.connectRfReset(device, this.resetFlag);
                return;
            }
            this.sdk.ledoCb.rfResetCallback(0, "-5");
            LedoBleSDK.tryLock(false);
        }
    }
}
