/*
 * Drives the steps of adding a device, reacting to the connection results and operation steps
 * reported through StatusCallback. It shares static state on LedoBleSDK. connectFlag and addFlag
 * decide what a step 5 does, tmpConnecting marks an add in progress, and tryLock(false) releases
 * the working lock whenever the add ends. Connected (2) logs in on tmpDev, and a step 5 with both
 * flags set then calls loginAndWait. Other endings report a code through ledoCb.addCallBack.
 */
package com.mivato;

import android.util.Log;

final class AddDeviceConnectListener implements StatusCallback {
    private LedoBleSDK sdk;
    private final String account;
    private final String secret;
    private final BleDeviceInfo device;

    AddDeviceConnectListener(LedoBleSDK ledoBleSDK, String account, String secret, BleDeviceInfo bleDeviceInfo) {
        this.sdk = ledoBleSDK;
        this.account = account;
        this.secret = secret;
        this.device = bleDeviceInfo;
    }

    /**
     * On 2, connectFlag is marked before login. Result 3 fails the add only while tmpConnecting is
     * set, otherwise it is ignored.
     */
    @Override
    public final void onStateChanged(int connectResult) {
        if (connectResult == 2) {
            // Set before login so that the step 5 that follows login passes the connectFlag check
            // in onOperationStep.
            LedoBleSDK.connectFlag = true;
            LedoBleSDK.tmpDev.login(this.account, this.secret);
        } else if (connectResult == 0 || connectResult == 6) {
            // Results 0 and 6 end the add in every case: the lock is released, tmpConnecting is
            // cleared and 0 is reported.
            LedoBleSDK.tryLock(false);
            Log.e("LedoBleSDK", "4:" + connectResult);
            LedoBleSDK.tmpConnecting = false;
            this.sdk.ledoCb.addCallBack(0);
        } else if (connectResult == 3) {
            if (LedoBleSDK.tmpConnecting) {
                LedoBleSDK.tryLock(false);
                Log.e("LedoBleSDK", "5:" + connectResult);
                this.sdk.ledoCb.addCallBack(0);
                LedoBleSDK.tmpConnecting = false;
            }
        } else {
            Log.e("LedoBleSDK", "add dev connectCallBack unhandel");
        }
    }

    @Override
    public final void onOperationStep(int stepData) {
        if (stepData == 5 || stepData == 15) {
            // Only a step 5 with both flags set goes on to loginAndWait. Both flags are cleared
            // afterwards, so the next step 5 falls through to the disconnect below.
            if (LedoBleSDK.addFlag && LedoBleSDK.connectFlag && stepData == 5) {
                LedoBleSDK.tmpDev.loginAndWait("Smart Light", LedoBleSDK.key);
                LedoBleSDK.connectFlag = false;
                LedoBleSDK.addFlag = false;
                return;
            }
            LedoBleSDK.tmpDev.disconnect();
            LedoBleSDK.tryLock(false);
            LedoBleSDK.tmpConnecting = false;
            LedoBleSDK ledoBleSDK = this.sdk;
            // Step 5 maps to 2 and step 15 to 0. For example, a step 5 after the flags were
            // cleared ends with addCallBack(2).
            if (stepData == 5) {
                stepData = 2;
            } else {
                stepData = 0;
            }
            ledoBleSDK.ledoCb.addCallBack(stepData);
            return;
        }
        // The device address is read only while addDevAddr is still 0. An address set earlier
        // is kept for every later add.
        if (LedoBleSDK.addDevAddr == 0) {
            LedoBleSDK.addDevAddr = this.device.getDevAddr();
        }
        // Any step other than 5 or 15 starts the connect, using addDevAddr as the device address.
        LedoBleSDK.tmpDev.startConnect("Smart Light", LedoBleSDK.key, "YOUR_MESH_KEY_16", LedoBleSDK.addDevAddr);
    }
}
