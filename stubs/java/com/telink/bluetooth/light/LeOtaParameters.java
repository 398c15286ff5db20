// Stand-in for the Telink BLE-mesh SDK's LeOtaParameters: a plain local replacement; the real SDK
// and lights can't be had here.
package com.telink.bluetooth.light;

public class LeOtaParameters extends Parameters {
    String meshName;
    String password;
    OtaDeviceInfo deviceInfo;

    LeOtaParameters() {
    }

    public LeOtaParameters setMeshName(String meshName) {
        this.meshName = meshName;
        return this;
    }

    public LeOtaParameters setPassword(String password) {
        this.password = password;
        return this;
    }

    public LeOtaParameters setDeviceInfo(OtaDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }
}
