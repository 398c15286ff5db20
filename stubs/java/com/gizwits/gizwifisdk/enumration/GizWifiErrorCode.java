// Stand-in for the Gizwits cloud SDK's result codes: a plain local replacement, the real cloud can't be reached here.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiErrorCode {
    GIZ_SDK_SUCCESS,
    GIZ_SDK_FAILED
}
