/*
 * Serializable group record holding an id, a name and the member device ids as one comma-joined
 * string. combineArray builds that string from a mixed list of GizWifiDevice and DeviceInfo
 * objects, and splitString turns it back into a list. Equality is by id only.
 */
package com.tormetec.smartHome.sqlite.Model;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * 传入名称和包含 GizWifiDevice 或者 DeviceInfo 的一个列表，
 * 系统会自动把列表中的设备id拼接成String
 * 获取可以直接调getId getName getDeviceList
 * 如果想获取列表 调用 getDeviceLists就可以
 * 设置已经拼接好的则直接调用 setDeviceList
 */
public class DBDeviceGroupModel implements Serializable {

    private int id;
    //名称
    private String name = "";
    /**
     * Stored already joined, for example "a,b". getDeviceLists splits it each time it is called.
     */
    private String DeviceList = "";

    public DBDeviceGroupModel() {

    }

    public DBDeviceGroupModel(String name, List<Object> wifiDeviceList) {
        this.name = name;
        this.DeviceList = combineArray(wifiDeviceList);
    }

    /**
     * Compares ids only, so two groups that were never given an id (both 0) are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DBDeviceGroupModel) {
            DBDeviceGroupModel groupModel = (DBDeviceGroupModel) obj;
            if (this.id == groupModel.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 拼接字符串数组
     */
    public String combineArray(List<Object> wifiDeviceList) {
        String content = "";
        StringBuilder sb = new StringBuilder();
        if (wifiDeviceList == null || wifiDeviceList.size() == 0)
            return content;

        for (Object device : wifiDeviceList) {
            // Elements of any other type add nothing but still get a comma: [device a, "x", device
            // b] gives "a,,b".
            if (device instanceof GizWifiDevice)
                sb.append(((GizWifiDevice) device).getDid());
            else if (device instanceof DeviceInfo)
                sb.append(String.valueOf(((DeviceInfo) device).macAddress));
            sb.append(",");
        }
        // Drops the trailing comma. The list is non-empty here, so at least one comma was
        // appended.
        if (sb.length() > 0)
            sb.delete(sb.length() - 1, sb.length());
        content = sb.toString();

        return content;
    }

    /**
     * 分割字符串列表
     */
    public List<String> splitString(String content) {
        // An empty stored string gives a one-element list holding "", not an empty list.
        // Arrays.asList returns a fixed-size list, so add and remove throw.
        return Arrays.asList(content.split(","));
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Takes a string that is already joined, with no check of its format.
     */
    public void setDeviceList(String deviceList) {
        DeviceList = deviceList;
    }

    public void setDeviceList(List<Object> wifiDeviceList) {
        this.DeviceList = combineArray(wifiDeviceList);
    }

    public String getDeviceList() {
        return DeviceList;
    }

    public List<String> getDeviceLists() {
        return splitString(this.DeviceList);
    }
}
