// Stand-in for the Telink BLE-mesh SDK's LeAutoConnectParameters: a plain local replacement; the
// real SDK and lights can't be had here.
package com.telink.bluetooth.light;

public class LeAutoConnectParameters extends Parameters {
    String meshName;
    String password;
    boolean autoEnableNotification;

    LeAutoConnectParameters() {
    }

    public LeAutoConnectParameters setMeshName(String meshName) {
        this.meshName = meshName;
        return this;
    }

    public LeAutoConnectParameters setPassword(String password) {
        this.password = password;
        return this;
    }

    public LeAutoConnectParameters autoEnableNotification(boolean enable) {
        this.autoEnableNotification = enable;
        return this;
    }
}
