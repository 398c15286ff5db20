/*
 * Stores its result in scanResultName. In mode 1 it reports "[name]" for every status. In other
 * modes it reports only statuses other than 0 and 2, putting scanResultMac first when set. For
 * statuses 0 and 2 in those modes it releases the lock but stores and reports nothing.
 */
package com.mivato;

final class ScanSecondaryHandler implements ScanListener {
    private LedoBleSDK sdk;
    private final int mode;

    ScanSecondaryHandler(LedoBleSDK ledoBleSDK, int mode) {
        this.sdk = ledoBleSDK;
        this.mode = mode;
    }

    @Override
    public final void onScanChanged(int status, String deviceList) {
        LedoBleSDK.tryLock(false);
        if (this.mode == 1 || (status != 0 && status != 2)) {
            this.sdk.scanResultName = deviceList;
            if (this.mode == 1) {
                this.sdk.ledoCb.scanCallBack(status, "[" + this.sdk.scanResultName + "]");
            } else if (this.sdk.scanResultMac != null) {
                this.sdk.ledoCb.scanCallBack(status, "[" + this.sdk.scanResultMac + "," + this.sdk.scanResultName + "]");
            } else {
                this.sdk.ledoCb.scanCallBack(status, "[" + this.sdk.scanResultName + "]");
            }
        }
    }
}
