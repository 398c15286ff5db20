package com.tormetec.smartHome.LightApp.BlurToothLight_Second;

/**
 * One device of the LedoBleSDK scan result, filled by Gson from the JSON keys "mac" and
 * "devAddr". The other keys of the JSON are not read.
 */
public class ScanResult {
    private String mac;
    private int devAddr;

    public String getMac() {
        return mac;
    }

    public int getDevAddr() {
        return devAddr;
    }
}
