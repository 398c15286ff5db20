// Stand-in for the Telink BLE-mesh SDK's LeScanEvent: a plain local replacement; the real SDK and
// lights can't be had here.
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.DeviceInfo;

/** A light found by a scan; each event carries its own DeviceInfo copy. */
public class LeScanEvent extends DataEvent<DeviceInfo> {
    public LeScanEvent(Object sender, String type, DeviceInfo args) {
        super(sender, type, args);
    }
}
