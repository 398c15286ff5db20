// Stand-in for the Gizwits cloud SDK's WiFi module type: a plain local replacement, the real cloud can't be reached here.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiGAgentType {
    GizGAgentESP
}
