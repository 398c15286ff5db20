// Stand-in for the Telink BLE-mesh SDK's DeviceEvent: a plain local replacement; the real SDK and
// lights can't be had here.
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.DeviceInfo;

/** Status changes of a light link; getArgs().status holds the LightAdapter.STATUS_* value. */
public class DeviceEvent extends DataEvent<DeviceInfo> {
    public DeviceEvent(Object sender, String type, DeviceInfo args) {
        super(sender, type, args);
    }
}
