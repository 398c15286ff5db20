package com.mivato;

final class ScanSecondaryHandler implements ScanListener {
    private LedoBleSDK sdk;
    private final int mode;

    ScanSecondaryHandler(LedoBleSDK ledoBleSDK, int i) {
        this.sdk = ledoBleSDK;
        this.mode = i;
    }

    @Override
    public final void onScanChanged(int i, String str) {
        LedoBleSDK.tryLock(false);
        // In mode 1 every result is taken. In other modes codes 0 and 2 are dropped without any
        // callback.
        if (this.mode == 1 || (i != 0 && i != 2)) {
            this.sdk.scanResultName = str;
            if (this.mode == 1) {
                this.sdk.ledoCb.scanCallBack(i, "[" + this.sdk.scanResultName + "]");
            } else if (this.sdk.scanResultMac != null) {
                // The primary result goes first, in the same order ScanResultHandler uses.
                this.sdk.ledoCb.scanCallBack(i, "[" + this.sdk.scanResultMac + "," + this.sdk.scanResultName + "]");
            } else {
                this.sdk.ledoCb.scanCallBack(i, "[" + this.sdk.scanResultName + "]");
            }
        }
    }
}
