// Stand-in for the Gizwits cloud SDK's device listener: a plain local replacement, the real cloud can't be reached here.
package com.gizwits.gizwifisdk.listener;

import com.gizwits.gizwifisdk.api.GizWifiDevice;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Callbacks of one GizWifiDevice. Every method does nothing, so callers override only the ones
 * they need. All of them are called on the main thread.
 */
public class GizWifiDeviceListener {

    /** result 0 means the login worked. */
    public void didLogin(GizWifiDevice device, int result) {
    }

    /** Never called by the stand-in; it is here for callers that override it. */
    public void didDisconnected(GizWifiDevice device, int result) {
    }

    /**
     * result 0 means ok. dataMap.get("data") is a String of JSON {"entity0":{...data points...}}.
     */
    public void didReceiveData(GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int result) {
    }
}
