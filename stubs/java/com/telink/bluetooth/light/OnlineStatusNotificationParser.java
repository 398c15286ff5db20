// Stand-in for the Telink BLE-mesh SDK's OnlineStatusNotificationParser: a plain local replacement;
// the real SDK and lights can't be had here. Only its entry type is used; NotificationEvent.parse()
// does the parsing.
package com.telink.bluetooth.light;

public final class OnlineStatusNotificationParser {
    private OnlineStatusNotificationParser() {
    }

    /** One light in an online-status packet. */
    public static class DeviceNotificationInfo {
        public int meshAddress;
        public ConnectionStatus connectStatus;
    }
}
