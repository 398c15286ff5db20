package com.mivato;

import android.util.Log;

final class UpgradeConnectListener implements StatusCallback {
    private LedoBleSDK sdk;
    private final boolean upgradeFlag;

    UpgradeConnectListener(LedoBleSDK ledoBleSDK, boolean flag) {
        this.sdk = ledoBleSDK;
        this.upgradeFlag = flag;
    }

    /**
     * Only result 2 starts the RF reset. Results 0 and 6 report "-3" and clear the working flag.
     * Any other result is only logged and leaves the working flag set.
     */
    @Override
    public final void onStateChanged(int connectResult) {
        if (connectResult == 2) {
            LedoBleSDK.tmpDev.rfReset2(this.upgradeFlag);
        } else if (connectResult == 0 || connectResult == 6) {
            this.sdk.ledoCb.rfResetCallback(0, "-3");
            LedoBleSDK.tryLock(false);
            Log.e("LedoBleSDK", "upGrade:" + connectResult);
        } else {
            Log.e("LedoBleSDK", "upGrade not handel==connectResult =" + connectResult);
        }
    }

    /**
     * Operation steps are ignored during an upgrade.
     */
    @Override
    public final void onOperationStep(int stepData) {
    }
}
