// Stand-in for the Telink BLE-mesh SDK's OtaDeviceInfo: a plain local replacement; the real SDK and
// lights can't be had here.
package com.telink.bluetooth.light;

/** The light to update and the image to send; progress (0..100) is set in OTA status events. */
public class OtaDeviceInfo extends DeviceInfo {
    public byte[] firmware;
    public int progress;
}
