/*
 * Handles the scan result that goes into scanResultMac and reports it to ledoCb in brackets,
 * releasing the lock first. Mode 0 sends only this result. Other modes join it with scanResultName
 * when that is set, so "A" and "B" give "[A,B]".
 */
package com.mivato;

final class ScanResultHandler implements ScanListener {
    private LedoBleSDK sdk;
    private final int mode;

    ScanResultHandler(LedoBleSDK ledoBleSDK, int mode) {
        this.sdk = ledoBleSDK;
        this.mode = mode;
    }

    @Override
    public final void onScanChanged(int status, String deviceList) {
        LedoBleSDK.tryLock(false);
        this.sdk.scanResultMac = deviceList;
        if (this.mode == 0) {
            this.sdk.ledoCb.scanCallBack(status, "[" + this.sdk.scanResultMac + "]");
        } else if (this.sdk.scanResultName != null) {
            this.sdk.ledoCb.scanCallBack(status, "[" + this.sdk.scanResultMac + "," + this.sdk.scanResultName + "]");
        } else {
            this.sdk.ledoCb.scanCallBack(status, "[" + this.sdk.scanResultMac + "]");
        }
    }
}
