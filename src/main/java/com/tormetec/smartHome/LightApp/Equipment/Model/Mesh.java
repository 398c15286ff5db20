package com.tormetec.smartHome.LightApp.Equipment.Model;

import com.tormetec.smartHome.Util.FileSystem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The BLE mesh: its name and password, the factory name and password new lights still carry, the
 * light addresses handed out so far and the lights added. Stored whole by FileSystem in
 * light.meshs.
 */
public class Mesh implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String FILE_NAME = "light.meshs";

    public String name;
    public String password;
    public String factoryName;
    public String factoryPassword;
    public List<Integer> allocDeviceAddress = new ArrayList<>();
    public List<DeviceInfo> devices = new ArrayList<>();

    /**
     * Hands out the lowest light address from 1 to 255 not yet given, and records it. Returns -1
     * when all of them are taken.
     */
    public int getDeviceAddress() {
        for (int address = 1; address <= 255; address++) {
            if (!allocDeviceAddress.contains(address)) {
                allocDeviceAddress.add(address);
                return address;
            }
        }
        return -1;
    }

    /**
     * Writes the mesh to light.meshs, the file MyApplication.doInit reads.
     */
    public boolean saveOrUpdate() {
        return FileSystem.writeAsObject(FILE_NAME, this);
    }

    @Override
    public String toString() {
        return "Mesh{name=" + name
                + ", password=" + password
                + ", factoryName=" + factoryName
                + ", factoryPassword=" + factoryPassword
                + ", allocDeviceAddress=" + allocDeviceAddress
                + ", devices=" + (devices == null ? 0 : devices.size())
                + "}";
    }
}
