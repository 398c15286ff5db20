// Stand-in for the Gizwits cloud SDK's device network status: a plain local replacement, the real cloud can't be reached here.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiDeviceNetStatus {
    GizDeviceOffline,
    GizDeviceOnline,
    GizDeviceControlled
}
