package com.mivato;

import android.util.Log;

import java.io.InputStream;

/**
 * Drives a firmware upgrade from connection events. Failures report upgradeCallBack(0, -2), or (0,
 * -3) after a failed login, and clear the upgrading flags.
 */
final class UpgradeStateHandler implements StatusCallback {
    /**
     * The sdk.
     */
    private LedoBleSDK sdk;

    /**
     * The upgrade info.
     */
    private final BleDeviceInfo upgradeInfo;

    /**
     * The stream.
     */
    private final InputStream stream;

    /**
     * The interval between upgrade chunks, in ms.
     */
    private final int sendIntervalMs;

    /**
     * Instantiates a new upgrade state handler.
     *
     * @param sdk        the sdk
     * @param upgradeInfo the upgrade info
     * @param stream     the stream
     * @param sendIntervalMs  the interval between upgrade chunks, in ms
     */
    UpgradeStateHandler(LedoBleSDK sdk, BleDeviceInfo upgradeInfo,
                        InputStream stream, int sendIntervalMs) {
        this.sdk = sdk;
        this.upgradeInfo = upgradeInfo;
        this.stream = stream;
        this.sendIntervalMs = sendIntervalMs;
    }

    @Override
    public final void onStateChanged(int state) {

        // State 2 is connected. A device with version 0 gets the stream at once. Otherwise it must
        // log in first, and the stream is sent from onOperationStep.
        if (state == 2) {
            if (upgradeInfo.getVersion() == 0) {
                LedoBleSDK.tmpDev.sendStream(stream, sendIntervalMs);
            } else {
                if (upgradeInfo.isOn()) {
                    LedoBleSDK.tmpDev.login("Smart Light",
                            LedoBleSDK.key);
                } else {
                    // A device that is not on is tried with the fixed password first. pendingFlag
                    // lets one failed login be retried with key.
                    LedoBleSDK.pendingFlag = true;
                    LedoBleSDK.tmpDev.login("Smart Light", "345");
                }

            }
        } else if (state == 0 || state == 6) {
            // Per the interface docs, -2 means "Not Connected".
            sdk.ledoCb.upgradeCallBack(0, -2);
            LedoBleSDK.tmpConnecting = false;
            LedoBleSDK.tryLock(false);
            Log.e("LedoBleSDK", "upGrade:" + state);
        } else if (state == 3) {
            // Failure is reported only while an upgrade is running, so a disconnect after it has
            // already been stopped reports nothing.
            if (LedoBleSDK.tmpConnecting) {
                LedoBleSDK.tryLock(false);
                Log.e("LedoBleSDK", "5:" + state);
                sdk.ledoCb.upgradeCallBack(0, -2);
                LedoBleSDK.tmpConnecting = false;
            }
        } else {
            Log.e("LedoBleSDK", "upGrade not handel");
        }
    }

    @Override
    public final void onOperationStep(int step) {
        // Steps 5 and 15 are login failures. Both flags are cleared on retry, so at most one retry
        // happens. Every other step, including a successful login, sends the stream.
        if (step == 5 || step == 15) {
            if (LedoBleSDK.pendingFlag && LedoBleSDK.upgradeFlag) {
                LedoBleSDK.tmpDev.login("Smart Light",
                        LedoBleSDK.key);
                LedoBleSDK.upgradeFlag = false;
                LedoBleSDK.pendingFlag = false;
            } else {
                LedoBleSDK.tmpDev.disconnect();
                sdk.ledoCb.upgradeCallBack(0, -3);
                LedoBleSDK.tmpConnecting = false;
                LedoBleSDK.tryLock(false);
            }
        } else {
            LedoBleSDK.tmpDev.sendStream(stream, sendIntervalMs);
        }

    }
}
