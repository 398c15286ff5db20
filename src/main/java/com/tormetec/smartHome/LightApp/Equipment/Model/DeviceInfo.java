/*
 * App-side record for one mesh light, built from the Bluetooth library's device info or from a
 * scan result, with a status code that online and offline switch between. commitType records which
 * path built it: it is 1 by default and 2 when getDeviceInfo creates the record.
 */
package com.tormetec.smartHome.LightApp.Equipment.Model;

import com.tormetec.smartHome.LightApp.BlurToothLight_Second.ScanResult;

import java.io.Serializable;

public class DeviceInfo implements Serializable{
    /**
     * A 16-byte buffer by default; the copying constructor replaces it with the library object's
     * own array.
     */
    public byte[] longTermKey = new byte[16];
    public int meshUUID;
    public int meshAddress;
    public String macAddress;
    public int productUUID;
    public String firmwareRevision;
    public String deviceName;
    public String meshName;
    private int commitType = 1;
    public int status;
    public DeviceInfo() {
    }

    /**
     * Copies the library fields one by one and leaves commitType at 1.
     */
    public DeviceInfo(com.telink.bluetooth.light.DeviceInfo deviceInfo) {
        this.deviceName = deviceInfo.deviceName;
        this.firmwareRevision = deviceInfo.firmwareRevision;
        this.longTermKey = deviceInfo.longTermKey;
        this.macAddress = deviceInfo.macAddress;
        this.meshAddress = deviceInfo.meshAddress;
        this.meshUUID = deviceInfo.meshUUID;
        this.productUUID = deviceInfo.productUUID;
        this.status = deviceInfo.status;
        this.meshName = deviceInfo.meshName;
    }

    /**
     * Two records match by mesh UUID, mesh address and MAC address, and name, status and key play
     * no part.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceInfo && ((DeviceInfo) o).meshUUID == this.meshUUID && ((DeviceInfo) o).meshAddress == this.meshAddress && ((DeviceInfo) o).macAddress.equals(this.macAddress);
    }

    /**
     * Status 3 is the value isOnline tests for, and offline sets 4.
     */
    public void online(){
        this.status = 3;
    }

    public void offline(){
        this.status = 4;
    }

    public boolean isOnline(){
        return this.status == 3;
    }

    public int getCommitType() {
        return commitType;
    }

    /**
     * Only the MAC and mesh address come from the scan. The record is marked online and tagged
     * with commitType 2.
     */
    public static DeviceInfo getDeviceInfo(ScanResult  scanResult) {
        DeviceInfo info = new DeviceInfo();
        info.macAddress = scanResult.getMac();
        info.meshAddress = scanResult.getDevAddr();
        info.commitType = 2;
        info.online();
        return info;
    }
}
