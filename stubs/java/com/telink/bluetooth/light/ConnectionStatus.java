// Stand-in for the Telink BLE-mesh SDK's ConnectionStatus: a plain local replacement; the real SDK
// and lights can't be had here.
package com.telink.bluetooth.light;

public enum ConnectionStatus {
    OFF, ON, OFFLINE
}
