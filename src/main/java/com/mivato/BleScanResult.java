package com.mivato;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

/**
 * One advertisement from the LE scan, handed from ScanCallback to BleScanResultHandler in a Bundle
 * within this process (so the device need not be serialized).
 */
final class BleScanResult implements Serializable {
    transient BluetoothDevice device;
    int rssi;
    byte[] data;

    BleScanResult(ELBtService service, BluetoothDevice device, int rssi, byte[] data) {
        this.device = device;
        this.rssi = rssi;
        this.data = data;
    }
}
