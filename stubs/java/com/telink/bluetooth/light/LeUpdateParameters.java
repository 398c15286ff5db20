// Stand-in for the Telink BLE-mesh SDK's LeUpdateParameters: a plain local replacement; the real
// SDK and lights can't be had here.
package com.telink.bluetooth.light;

public class LeUpdateParameters extends Parameters {
    String oldMeshName;
    String oldPassword;
    String newMeshName;
    String newPassword;
    DeviceInfo[] devices = new DeviceInfo[0];

    LeUpdateParameters() {
    }

    public LeUpdateParameters setOldMeshName(String oldMeshName) {
        this.oldMeshName = oldMeshName;
        return this;
    }

    public LeUpdateParameters setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
        return this;
    }

    public LeUpdateParameters setNewMeshName(String newMeshName) {
        this.newMeshName = newMeshName;
        return this;
    }

    public LeUpdateParameters setNewPassword(String newPassword) {
        this.newPassword = newPassword;
        return this;
    }

    /** The lights to move; each one's meshAddress is the address it takes. */
    public LeUpdateParameters setUpdateDeviceList(DeviceInfo... devices) {
        this.devices = devices == null ? new DeviceInfo[0] : devices;
        return this;
    }
}
