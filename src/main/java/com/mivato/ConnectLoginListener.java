/*
 * Reports the outcome of a connect with login to ledoCb, releasing the working lock on every
 * callback. Results 6 and 3 clear mainDev and pendingDev, and stop the net-to-BT server first when
 * mainDev was set. Step 5 reports login 2, step 15 reports 0, and any other step reports 1.
 */
package com.mivato;

final class ConnectLoginListener implements StatusCallback {
    private LedoBleSDK sdk;

    ConnectLoginListener(LedoBleSDK ledoBleSDK) {
        this.sdk = ledoBleSDK;
    }

    @Override
    public final void onStateChanged(int connectResult) {
        LedoBleSDK.tryLock(false);
        if (connectResult == 6 || connectResult == 3) {
            if (LedoBleSDK.mainDev != null) {
                this.sdk.stopNet2BtServer();
            }
            LedoBleSDK.pendingDev = null;
            LedoBleSDK.mainDev = null;
        }
        this.sdk.ledoCb.connectCallBack(connectResult);
    }

    @Override
    public final void onOperationStep(int stepData) {
        if (stepData == 5) {
            this.sdk.ledoCb.loginCallBack(2);
            this.sdk.stopNet2BtServer();
        } else if (stepData == 15) {
            this.sdk.ledoCb.loginCallBack(0);
            this.sdk.stopNet2BtServer();
        } else {
            this.sdk.ledoCb.loginCallBack(1);
        }
        LedoBleSDK.tryLock(false);
    }
}
