package com.mivato;

final class AddDeviceResultHandler implements ScanListener {
    private LedoBleSDK sdk;
    private final String mac;

    AddDeviceResultHandler(LedoBleSDK ledoBleSDK, String mac) {
        this.sdk = ledoBleSDK;
        this.mac = mac;
    }

    /**
     * The end of the scan is handled: 2 with the devices found, or 0 with nothing found (null).
     * Progress (1) leaves the flags untouched. A null result or no MAC match reports 0 and clears
     * both flags.
     */
    @Override
    public final void onScanChanged(int status, String deviceList) {
        if (status != 1) {
            if (deviceList != null) {
                BleDeviceInfo device = ELBtService.findDevice(this.mac);
                if (device == null) {
                    this.sdk.ledoCb.addCallBack(0);
                    LedoBleSDK.tmpConnecting = false;
                    LedoBleSDK.tryLock(false);
                    return;
                }
                // Must be set before connectWithLogin, because the connect listener reads it on step 5 to
                // choose mesh update over disconnect.
                LedoBleSDK.addFlag = true;
                this.sdk.connectWithLogin(device, "Smart Light", "345");
                return;
            }
            this.sdk.ledoCb.addCallBack(0);
            LedoBleSDK.tmpConnecting = false;
            LedoBleSDK.tryLock(false);
        }
    }
}
