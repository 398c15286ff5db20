// Stand-in for the Telink BLE-mesh SDK's NotificationInfo: a plain local replacement; the real SDK
// and lights can't be had here.
package com.telink.bluetooth.light;

/** One packet from a light: its opcode, the sending light's mesh address and the params. */
public class NotificationInfo {
    public int opcode;
    public int src;
    public byte[] params;
}
