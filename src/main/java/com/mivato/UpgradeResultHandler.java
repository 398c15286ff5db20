package com.mivato;

import java.io.InputStream;

final class UpgradeResultHandler implements ScanListener {
    private LedoBleSDK sdk;
    private final String mac;
    private final InputStream firmwareStream;
    private final int sendIntervalMs;

    UpgradeResultHandler(LedoBleSDK ledoBleSDK, String mac, InputStream firmwareStream, int sendIntervalMs) {
        this.sdk = ledoBleSDK;
        this.mac = mac;
        this.firmwareStream = firmwareStream;
        this.sendIntervalMs = sendIntervalMs;
    }

    /**
     * The end of the scan is handled: 2 with the devices found, or 0 with nothing found (null).
     * A null result or no MAC match reports (0, -1) and clears both flags.
     */
    @Override
    public final void onScanChanged(int status, String deviceList) {
        if (status != 1) {
            if (deviceList != null) {
                BleDeviceInfo device = ELBtService.findDevice(this.mac);
                if (device == null) {
                    this.sdk.ledoCb.upgradeCallBack(0, -1);
                    LedoBleSDK.tmpConnecting = false;
                    LedoBleSDK.tryLock(false);
                    return;
                }
                // On a match the firmware stream is passed on as given. This class neither reads
                // nor closes it.
                LedoBleSDK.tmpConnecting = true;
                this.sdk.connectWithStream(device, this.firmwareStream, this.sendIntervalMs);
                return;
            }
            this.sdk.ledoCb.upgradeCallBack(0, -1);
            LedoBleSDK.tmpConnecting = false;
            LedoBleSDK.tryLock(false);
        }
    }
}
