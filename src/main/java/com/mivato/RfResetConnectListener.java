/*
 * Runs an RF reset once the connection comes up: state 2 calls rfReset on tmpDev with the factory
 * flag given at construction. States 0 and 6 report rfResetCallback(0, "-3") and release the
 * working lock. Any other state is only logged.
 */
package com.mivato;

import android.util.Log;

final class RfResetConnectListener implements StatusCallback {
    private LedoBleSDK sdk;
    private final boolean factory;

    RfResetConnectListener(LedoBleSDK ledoBleSDK, boolean flag) {
        this.sdk = ledoBleSDK;
        this.factory = flag;
    }

    @Override
    public final void onStateChanged(int connectResult) {
        if (connectResult == 2) {
            LedoBleSDK.tmpDev.rfReset(this.factory);
        } else if (connectResult == 0 || connectResult == 6) {
            this.sdk.ledoCb.rfResetCallback(0, "-3");
            LedoBleSDK.tryLock(false);
            Log.e("LedoBleSDK", "upGrade:" + connectResult);
        } else {
            Log.e("LedoBleSDK", "upGrade not handel==connectResult =" + connectResult);
        }
    }

    /**
     * Operation steps are ignored during an RF reset.
     */
    @Override
    public final void onOperationStep(int stepData) {
    }
}
