// Stand-in for the Gizwits cloud SDK's cloud listener: a plain local replacement, the real cloud can't be reached here.
package com.gizwits.gizwifisdk.listener;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.List;

/**
 * Callbacks of GizWifiSDK. Every method does nothing, so callers override only the ones they
 * need. All of them are called on the main thread.
 */
public class GizWifiSDKListener {

    public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
    }

    public void didDiscovered(int error, List<GizWifiDevice> deviceList) {
    }

    public void didBindDevice(int error, String errorMessage, String did) {
    }

    public void didUnbindDevice(int error, String errorMessage, String did) {
    }

    public void didSetDeviceOnboarding(GizWifiErrorCode result, String mac, String did, String productKey) {
    }

    /** Never called by the stand-in; it is here for callers that override it. */
    public void didSetDeviceWifi(int error, GizWifiDevice device) {
    }
}
