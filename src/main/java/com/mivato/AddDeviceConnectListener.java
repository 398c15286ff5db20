package com.mivato;

import android.util.Log;

final class AddDeviceConnectListener implements StatusCallback {
    private LedoBleSDK sdk;
    private final String account;
    private final String secret;
    private final BleDeviceInfo device;

    AddDeviceConnectListener(LedoBleSDK ledoBleSDK, String str, String str2, BleDeviceInfo bleDeviceInfo) {
        this.sdk = ledoBleSDK;
        this.account = str;
        this.secret = str2;
        this.device = bleDeviceInfo;
    }

    /**
     * On 2, addConnected is marked before login. Result 3 fails the add only while connecting is
     * set, otherwise it is ignored.
     */
    @Override
    public final void onStateChanged(int connectResult) {
        if (connectResult == 2) {
            LedoBleSDK.addConnected = true;
            LedoBleSDK.bleConnection.login(this.account, this.secret);
        } else if (connectResult == 0 || connectResult == 6) {
            LedoBleSDK.setWorking(this.sdk, false);
            Log.e("LedoBleSDK", "4:" + connectResult);
            LedoBleSDK.setDeviceOperating(false);
            this.sdk.ledoCb.addCallBack(0);
        } else if (connectResult == 3) {
            if (LedoBleSDK.connecting) {
                LedoBleSDK.setWorking(this.sdk, false);
                Log.e("LedoBleSDK", "5:" + connectResult);
                this.sdk.ledoCb.addCallBack(0);
                LedoBleSDK.setDeviceOperating(false);
            }
        } else {
            Log.e("LedoBleSDK", "add dev connectCallBack unhandel");
        }
    }

    @Override
    public final void onOperationStep(int stepData) {
        if (stepData == 5 || stepData == 15) {
            // The first step 5 with both flags set updates the mesh and clears them. The next 5 or
            // 15 then disconnects and reports.
            if (LedoBleSDK.addingDevice && LedoBleSDK.addConnected && stepData == 5) {
                LedoBleSDK.bleConnection.updateMesh("Smart Light", LedoBleSDK.meshPassword);
                LedoBleSDK.addConnected = false;
                LedoBleSDK.addingDevice = false;
                return;
            }
            LedoBleSDK.bleConnection.disconnect();
            LedoBleSDK.setWorking(this.sdk, false);
            LedoBleSDK.setDeviceOperating(false);
            LedoBleSDK ledoBleSDK = this.sdk;
            // The step is reused as the result: 5 is reported as 2 and 15 as 0.
            if (stepData == 5) {
                stepData = 2;
            } else {
                stepData = 0;
            }
            ledoBleSDK.ledoCb.addCallBack(stepData);
            return;
        }
        // The device address is read only while deviceAddress is still 0. An address set earlier
        // is kept for every later add.
        if (LedoBleSDK.deviceAddress == 0) {
            LedoBleSDK.deviceAddress = this.device.getDevAddr();
        }
        LedoBleSDK.bleConnection.addToMesh("Smart Light", LedoBleSDK.meshPassword, "YOUR_MESH_KEY_16", LedoBleSDK.deviceAddress);
    }
}
