// Stand-in for the Telink BLE-mesh SDK's DeviceInfo: a plain local replacement; the real SDK and
// lights can't be had here.
package com.telink.bluetooth.light;

/** What a scan or a link reports about one light. */
public class DeviceInfo {
    public String macAddress;
    public String deviceName;
    public String meshName;
    public String firmwareRevision;
    public int meshAddress;
    public int meshUUID;
    public int productUUID;
    public int status;
    public byte[] longTermKey = new byte[16];

    public DeviceInfo() {
    }
}
