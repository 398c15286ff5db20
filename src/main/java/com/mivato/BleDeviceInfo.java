/*
 * Turns a BLE advertisement into a device record and renders it as JSON. parse prefers a mesh
 * record that starts at the third 0x11 0x02 pair and reads its fields through ELBtBridge.manuElem.
 * Without one, it falls back to the 0xFF 0x69 block found by findManufacturerIndex, which gives
 * only the used flag and a 16-bit type. When neither is present, parse returns null.
 */
package com.mivato;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

final class BleDeviceInfo {

    private BluetoothDevice device;
    private boolean isOn;
    private int type;
    private int subType;
    private int rssi;
    private int devAddr;
    private int version;
    private int meshNet;

    private BleDeviceInfo(BluetoothDevice device0, boolean isOn0, int type0, int subType0, int rssi0, int devAddr0, int version0, int meshNet0) {

        device = device0;
        isOn = isOn0;
        type = type0;
        subType = subType0;
        rssi = rssi0;
        devAddr = devAddr0;
        version = version0;
        meshNet = meshNet0;
    }

    // Finds the 0xFF manufacturer-data marker followed by 0x69; returns -1 if absent or too short
    private static int findManufacturerIndex(byte[] data) {
        int index = 0;

        while (true) {
            if (index >= data.length) {
                index = -1;
                break;
            }

            // A match needs a length byte before it, at least three bytes from the marker on, and
            // more remaining bytes than that length; e.g. length 10 with the marker at index 5
            // needs data.length above 15.
            if (data[index] == -1 && index > 0 && data.length - index > 2 && data.length - index > data[index - 1] && data[index + 1] == 105 && data[index + 1] == 105) {
                // The first match ends the search, so a length of 9 or less gives -1 instead of
                // scanning on.
                if (data[index - 1] <= 9) {
                    index = -1;
                }
                break;
            }

            ++index;
        }

        return index;
    }

    static BleDeviceInfo parse(BluetoothDevice device, byte[] data, int rssi) {
        BtHelper.logHex("LedoBleSDK", data);
        int index = -1;
        int times = 0;

        // The mesh record starts at the third 0x11 0x02 marker
        for (int i = 0; i + 1 < data.length; ++i) {
            if (data[i] == 17 && data[i + 1] == 2) {
                ++times;
                Log.e("LedoBleSDK", "times=" + times);
                if (times == 3) {
                    index = i;
                    break;
                }
            }
        }

        Log.e("LedoBleSDK", "index=" + index);
        if (index >= 0) {
            // The copy starts at the 0x11 byte, so manuElem offsets count from there.
            byte[] record = new byte[data.length - index];
            System.arraycopy(data, index, record, 0, data.length - index);
            BtHelper.logHex("LedoBleSDK", record);
            ELBtBridge bridge = ELBtBridge.getInstance();
            return new BleDeviceInfo(device, bridge.manuElem(record, 6) != 0, bridge.manuElem(record, 4), bridge.manuElem(record, 5), rssi, bridge.manuElem(record, 9), bridge.manuElem(record, 7), bridge.manuElem(record, 10));
        } else {
            int manuIndex = findManufacturerIndex(data);
            if (manuIndex != -1) {
                int length = data[manuIndex - 1];
                boolean used = false;
                // findManufacturerIndex guarantees more than length bytes from the marker, so
                // data[manuIndex + 9] and the type bytes are in range; any length other than 10
                // leaves used false.
                if (length == 10) {
                    used = data[manuIndex - 1 + length] != 0;
                }

                // Little-endian: 0x34 at manuIndex + 3 and 0x12 at manuIndex + 4 give 0x1234.
                int deviceType = (data[manuIndex + 4] & 0xff) << 8 | data[manuIndex + 3] & 0xff;
                Log.e("BtSDK", "" + String.format("%02x", Integer.valueOf(deviceType)));
                return new BleDeviceInfo(device, used, deviceType, 0, rssi, 0, 0, 0);
            } else {
                return null;
            }
        }
    }

    final String toJson() {
        // rssi is quoted as a string, used is a bare true/false, and the MAC is lower-cased.
        return String.format("{\"mac\":\"%s\",\"rssi\":\"%d\",\"used\":%s,\"type\":%d,\"stype\":%d,\"devAddr\":%d,\"version\":%d,\"MeshNet\":%d}", device.getAddress().toLowerCase(), rssi, isOn ? "true" : "false", type, subType, devAddr, version, meshNet);
    }

    final BluetoothDevice getDevice() {
        return device;
    }

    final String getMac() {
        return device.getAddress();
    }

    final int getDevAddr() {
        return devAddr;
    }

    final int getVersion() {
        return version;
    }

    final boolean isOn() {
        return isOn;
    }
}
