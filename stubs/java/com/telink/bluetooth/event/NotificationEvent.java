// Stand-in for the Telink BLE-mesh SDK's NotificationEvent: a plain local replacement; the real SDK
// and lights can't be had here.
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.bluetooth.light.OnlineStatusNotificationParser.DeviceNotificationInfo;

import java.util.ArrayList;
import java.util.List;

/** A notification packet sent by a light (opcode, source address, params). */
public class NotificationEvent extends DataEvent<NotificationInfo> {
    private static final int ONLINE_STATUS = 0xDC;

    public NotificationEvent(Object sender, String type, NotificationInfo args) {
        super(sender, type, args);
    }

    /**
     * For an online-status packet (0xDC) returns a List of DeviceNotificationInfo, never null:
     * params hold 4-byte entries [meshAddress, online (0 = gone), brightness (0 = off), 0]; an
     * address of 0 is padding. Other packets have no parser here and give null.
     */
    public Object parse() {
        NotificationInfo info = getArgs();
        if (info == null || (info.opcode & 0xFF) != ONLINE_STATUS) {
            return null;
        }
        List<DeviceNotificationInfo> list = new ArrayList<>();
        byte[] p = info.params == null ? new byte[0] : info.params;
        for (int i = 0; i + 3 < p.length; i += 4) {
            int address = p[i] & 0xFF;
            if (address == 0) {
                continue;
            }
            DeviceNotificationInfo entry = new DeviceNotificationInfo();
            entry.meshAddress = address;
            if (p[i + 1] == 0) {
                entry.connectStatus = ConnectionStatus.OFFLINE;
            } else {
                entry.connectStatus = p[i + 2] == 0 ? ConnectionStatus.OFF : ConnectionStatus.ON;
            }
            list.add(entry);
        }
        return list;
    }
}
