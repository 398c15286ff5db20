/*
 * Holds process-wide static state for device control. It keeps the WiFi device list and the
 * current target: all LAN devices, a group, or a single device. It also keeps per-MAC login counts
 * and first-connect timestamps, plus BLE mesh device lists and addresses. writeCurrentDevicesOnoff
 * picks its path from lightType. WIFI and OUTLET write to each device from getCurrentDevices,
 * while BLE sends to each address in currentMeshAddrs. setWifiDeviceList, setBleDeviceInfos and
 * addBleDeviceInfos notify the single registered DeviceListener after they change a list.
 */
package com.tormetec.smartHome.LightApp.Equipment.Config;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.tormetec.smartHome.LightApp.BLE.BLELightService;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide static state: device lists, the current selection, login counts and connect
 * times. Nothing here is synchronized.
 */
public class Constant {
    /**
     * Defaults to WIFI. Only writeCurrentDevicesOnoff reads it here, to choose between the WiFi
     * and mesh write paths.
     */
    private static LightType lightType = LightType.WIFI;

    /**
     * Arrays.asList returns a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public static List<String> specialProductKey = Arrays
            .asList("7e94ff3ceebe42acbf9e5f55cdc9a432");

    static public LightType getLightType() {
        return lightType;
    }

    static public void setLightType(LightType type) {
        lightType = type;
    }

    // 全部WiFi设备列表
    public static List<GizWifiDevice> wifiDeviceList = new ArrayList<GizWifiDevice>();

    public static List<GizWifiDevice> subWifiDeviceList = new ArrayList<GizWifiDevice>();

    // 是否控制所有局域网设备
    private static boolean isAll = false;

    // 当前想控制的群组是否为群组，还是单灯
    private static boolean controlingGroup = true;

    // 当前想控制的设备列表
    private static List<GizWifiDevice> currentDevices = new ArrayList<GizWifiDevice>();

    /**
     * 设备登录次数,key:mac，value:int 1 登录中, 失败后加1, -1 无记录
     */
    static private HashMap<String, Integer> loginTries = new HashMap<>();

    /**
     * 设备链入时间，key:mac，value:long 时间戳(单位ms)
     */
    static private HashMap<String, Long> timeOfDeviceConnected = new HashMap<>();

    /**
     * 设备列表监听
     */
    private static DeviceListener deviceListener = null;

    /**
     * getBleOnlineDevices returns this same list. bleClear empties it in place, so any caller
     * holding the reference sees it empty.
     */
    private static List<DeviceInfo> bleDeviceInfos = new ArrayList<>();

    private static List<DeviceInfo> subBleDeviceInfos = new ArrayList<>();

    public static int subBLEMeshAddr = 0x8011;

    /**
     * Starts null and is created on first getCurrentDeviceInfos call. setCurrentDeviceInfos can
     * set it back to null.
     */
    static private List<DeviceInfo> currentDeviceInfos;

    /**
     * 0xFFFF is both the starting value and the value bleClear restores.
     */
    private static int currentMeshAddress = 0xFFFF;

    /**
     * This is the list writeCurrentDevicesOnoff walks in BLE mode. bleClear swaps in a new list,
     * so old references keep their contents.
     */
    private static List<Integer> currentMeshAddrs = new ArrayList<>();

    /**
     * Only devices in the list at call time get the listener. A list passed later to
     * setWifiDeviceList needs this call repeated.
     */
    public static void setWifiDeviceListener(GizWifiDeviceListener deviceListener) {

        for (GizWifiDevice device : wifiDeviceList) {
            device.setListener(deviceListener);
        }
    }

    public static void setWifiDeviceList(List<GizWifiDevice> list) {
        // Stores the caller's list itself, so later changes to it show here. The listener receives
        // a freshly filtered list of LAN or online devices, not this one.
        Constant.wifiDeviceList = list;
        if (deviceListener != null) {
            deviceListener.onChangeDeviceListner(getOnlineWifiDeviceList());
        }

    }

    /**
     * 更新设备
     *
     * @param device
     */
    public static void updateDeviceStatus(GizWifiDevice device) {

        // Resetting the login count happens even when the device is not in currentDevices.
        clearLoginTries(device.getMacAddress());

        // Replaces the first device with the same MAC at the same index to keep the order. A
        // device not already in currentDevices is not added. Its login count reads -1 until set
        // again.
        for (int i = 0; i < currentDevices.size(); i++) {
            GizWifiDevice dev = currentDevices.get(i);
            if (dev.getMacAddress().equals(device.getMacAddress())) {
                currentDevices.set(i, device);
                break;
            }
        }
    }

    /**
     * 删除设备登录次数
     *
     * @param mac
     */
    public static void clearLoginTries(String mac) {
        loginTries.remove(mac);
    }

    /**
     * 设置设备登录次数
     *
     * @param mac
     * @param value 1 登录中, 失败后加1
     */
    public static void setLoginTries(String mac, int value) {
        loginTries.put(mac, value);
    }

    /**
     * 查询设备登录次数
     *
     * @param mac
     * @return 登录次数, -1 无记录
     */
    public static int getLoginTries(String mac) {
        // No entry, including after clearLoginTries, reads as -1. A stored value is unboxed as is.
        int ret = -1;
        if (loginTries.get(mac) != null) {
            ret = loginTries.get(mac);
        }
        return ret;
    }

    /**
     * 获取全部
     *
     * @return
     */
    public static List<GizWifiDevice> getWifiDeviceList() {
        return Constant.wifiDeviceList;
    }

    /**
     * 获取当前所有局域网设备
     *
     * @return
     */
    public static List<GizWifiDevice> getInLanWifiDeviceList() {
        // Returns a new list each call, so changes to it do not affect wifiDeviceList.
        List<GizWifiDevice> onlineWifiDeviceList = new ArrayList<>();
        for (GizWifiDevice device : Constant.wifiDeviceList) {
            if (device.isLAN()) {
                onlineWifiDeviceList.add(device);
            }
        }
        return onlineWifiDeviceList;
    }

    /**
     * 获取在线设备
     *
     * @return
     */
    public static List<GizWifiDevice> getOnlineWifiDeviceList() {
        List<GizWifiDevice> onlineWifiDeviceList = new ArrayList<>();
        for (GizWifiDevice device : Constant.wifiDeviceList) {
            // A device counts as online when it is on the LAN or reported online.
            if (device.isLAN() || device.isOnline()) {
                onlineWifiDeviceList.add(device);
            }
        }
        return onlineWifiDeviceList;
    }

    public static List<GizWifiDevice> getCurrentDevices() {
        // In all-mode this builds a fresh LAN-only list each call. Otherwise it returns the stored
        // list itself, which callers can change.
        if (isAll)
            return getInLanWifiDeviceList();
        else
            return currentDevices;
    }

    /**
     * Accepts the list only when every device is on the LAN; an empty list passes. On rejection it
     * returns false and leaves all state unchanged. On success it stores the caller's list, not a
     * copy.
     */
    public static boolean setGroupDevices(List<GizWifiDevice> list) {
        boolean findRemote = false;
        for (GizWifiDevice device : list) {
            if (!device.isLAN()) {
                findRemote = true;
                break;
            }
        }
        if (!findRemote) {
            Constant.currentDevices = list;
            isAll = false;
            controlingGroup = true;
            return true;
        } else
            return false;
    }

    public static void setSingleDevice(GizWifiDevice device) {
        // The one-element list from Arrays.asList is fixed-size, so adding to currentDevices
        // afterwards throws.
        Constant.currentDevices = Arrays.asList(device);
        controlingGroup = false;
        isAll = false;
    }

    public static boolean isGroup() {
        return controlingGroup;
    }

    public static void setGroupMode(boolean b) {
        controlingGroup = b;
    }

    public static boolean isAll() {
        return isAll;
    }

    public static void setIsAll() {
        isAll = true;
        controlingGroup = true;
    }

    public static void setIsAll(boolean b) {
        // Passing false clears all-mode but leaves controlingGroup as it was. Passing true forces
        // group mode, like setIsAll().
        isAll = b;
        if (b) controlingGroup = b;
    }

    /**
     * 向当前设备组(群组或全控)中的所有设备写onoff
     *
     * @param isOn
     */
    public static void writeCurrentDevicesOnoff(boolean isOn) {

        // OUTLET shares the WiFi path. Only BLE reaches the else branch, which uses
        // currentMeshAddrs and ignores currentDevices.
        if (Constant.getLightType() == LightType.WIFI || Constant.getLightType() == LightType.OUTLET) {
            for (GizWifiDevice device : getCurrentDevices()) {
                LightWifiData.writeOnoff(device, isOn);
            }
        } else {
            for (int meshAddr : Constant.getCurrentMeshAddrs()) {
                BLELightService.Instance().setOnOff(meshAddr, isOn);
            }
        }
    }

    /**
     * Keeps the first timestamp. Repeat calls do not restart the clock until removeDeviceTime
     * drops the entry.
     */
    public static void addDeviceTime(String mac) {
        Long now = System.currentTimeMillis();
        if (timeOfDeviceConnected.get(mac) == null) {
            timeOfDeviceConnected.put(mac, now);
        }
    }

    public static void removeDeviceTime(String mac) {
        timeOfDeviceConnected.remove(mac);
    }

    /**
     * Returns the whole seconds left in a 20-second wait window, or 60 seconds for a known device
     * not on the LAN. An unknown MAC keeps 20. Example: a LAN device stamped 5000 ms ago gives
     * (20000 - 5000) / 1000 = 15. There is no stamp, or the window has passed, so the result is 0.
     */
    public static int checkDeviceTime(String mac) {
        int needWait = 20;
        GizWifiDevice device = Constant.getDevice(mac);
        if (device != null) {
            if (!device.isLAN()) {
                needWait = 60;
            }
        }
        long now = System.currentTimeMillis();
        long retrl = 0;
        if (timeOfDeviceConnected.get(mac) != null) {
            long saved = timeOfDeviceConnected.get(mac);
            retrl = (needWait * 1000 + saved - now) / 1000;
            if (retrl < 0) retrl = 0;
        }
        return (int) retrl;
    }

    public static int checkGroupTime(DBDeviceGroupModel groupModel) {
        // The group's wait is its slowest member's remaining seconds. It is 0 when no group device
        // is in wifiDeviceList.
        int maxTime = 0;
        List<GizWifiDevice> devList = getGroupDevice(groupModel);
        for (GizWifiDevice device : devList) {
            if (Constant.checkDeviceTime(device.getMacAddress()) > maxTime) {
                maxTime = Constant.checkDeviceTime(device.getMacAddress());
            }
        }
        return maxTime;
    }

    /**
     * Returns the first device whose MAC equals mac, or null. checkDeviceTime relies on that null
     * to keep the default wait.
     */
    public static GizWifiDevice getDevice(String mac) {
        for (GizWifiDevice device : wifiDeviceList) {
            if (device.getMacAddress().equals(mac)) {
                return device;
            }
        }
        return null;
    }

    public static GizWifiDevice getDeviceByID(String dID) {
        for (GizWifiDevice device : wifiDeviceList) {
            if (device.getDid().equals(dID)) {
                return device;
            }
        }
        return null;
    }

    /**
     * 根据群组设备ID获取可控制设备
     *
     * @param group
     * @return
     */
    public static List<GizWifiDevice> getGroupDevice(DBDeviceGroupModel group) {

        // The group stores comma-separated device IDs, matched exactly with no trimming, so " id"
        // with a space will not match. Results follow the string's order, unknown IDs are skipped,
        // and a repeated ID adds the device again.
        String deviceID = group.getDeviceList();
        String[] dIDs = deviceID.split(",");
        List<GizWifiDevice> deviceList = new ArrayList<>();

        for (String id : dIDs) {
            for (GizWifiDevice device : Constant.wifiDeviceList) {
                if (device.getDid().equals(id)) {
                    deviceList.add(device);
                }
            }
        }

        return deviceList;
    }


    /**
     * Callback for list changes. The WiFi callback gets the filtered online list, and the BLE
     * callback gets whatever list was just set or added.
     */
    public interface DeviceListener {
        public void onChangeDeviceListner(List<GizWifiDevice> devices);

        public void onChangeBLEDevice(List<DeviceInfo> devices);
    }

    /**
     * Only one listener is held; a new one replaces the old, and null turns notifications off.
     */
    public static void setDeviceListener(DeviceListener listener) {
        deviceListener = listener;
    }




    public static int getSubBLEMeshAddr() {
        return subBLEMeshAddr;
    }

    public static void setSubBLEMeshAddr(int subBLEMeshAddr) {
        Constant.subBLEMeshAddr = subBLEMeshAddr;
    }


    public static List<DeviceInfo> getSubBleDeviceInfos() {
        return subBleDeviceInfos;
    }

    public static void setSubBleDeviceInfos(List<DeviceInfo> subBleDeviceInfos) {
        Constant.subBleDeviceInfos = subBleDeviceInfos;
    }

    public static List<DeviceInfo> getBleDeviceInfos() {
        return bleDeviceInfos;
    }

    public static void setBleDeviceInfos(List<DeviceInfo> bleDeviceInfos) {
        // Stores the caller's list itself and passes that same list to the listener.
        Constant.bleDeviceInfos = bleDeviceInfos;
        if (deviceListener != null) {
            deviceListener.onChangeBLEDevice(bleDeviceInfos);
        }
    }

    public static void addBleDeviceInfos(List<DeviceInfo> bleDeviceInfos) {
        // Recreates the list if it was nulled, then appends. The listener gets only the newly
        // added items, not the full list.
        if (Constant.bleDeviceInfos == null) {
            Constant.bleDeviceInfos = new ArrayList<>();
        }
        Constant.bleDeviceInfos.addAll(bleDeviceInfos);
        if (deviceListener != null) {
            deviceListener.onChangeBLEDevice(bleDeviceInfos);
        }
    }

    public static List<DeviceInfo> getBleOnlineDevices() {
        return bleDeviceInfos;
    }

    public static List<DeviceInfo> getCurrentDeviceInfos() {
        // Lazy creation means this getter never returns null, and callers can add to the stored
        // list through it.
        if (currentDeviceInfos == null) {
            currentDeviceInfos = new ArrayList<DeviceInfo>();
        }
        return currentDeviceInfos;
    }

    public static void setCurrentDeviceInfos(List<DeviceInfo> currentDeviceInfos) {
        Constant.currentDeviceInfos = currentDeviceInfos;
    }

    public static int getCurrentMeshAddress() {
        return currentMeshAddress;
    }

    public static void setCurrentMeshAddress(int currentMeshAddress) {
        Constant.currentMeshAddress = currentMeshAddress;
    }


    public static List<Integer> getCurrentMeshAddrs() {
        return currentMeshAddrs;
    }

    public static void setCurrentMeshAddrs(List<Integer> currentMeshAddrs) {
        Constant.currentMeshAddrs = currentMeshAddrs;
    }

    /**
     * Maps a group's comma-separated MACs to mesh addresses via exact match against
     * bleDeviceInfos. A MAC with no match is skipped, and duplicates repeat.
     */
    public static List<Integer> getBLEGroupDevice(DBDeviceGroupModel group) {

        String deviceID = group.getDeviceList();
        String[] macs = deviceID.split(",");
        List<Integer> deviceList = new ArrayList<>();

        for (String mac : macs) {
            for (DeviceInfo device : bleDeviceInfos) {
                if (device.macAddress.equals(mac)) {
                    deviceList.add(device.meshAddress);
                }
            }
        }

        return deviceList;
    }


    /**
     * Same matching as getBLEGroupDevice, but returns the DeviceInfo objects instead of their mesh
     * addresses.
     */
    public static List<DeviceInfo> getBLEGroupDeviceInfos(DBDeviceGroupModel groupModel) {

        String deviceID = groupModel.getDeviceList();
        String[] macs = deviceID.split(",");
        List<DeviceInfo> deviceList = new ArrayList<>();

        for (String mac : macs) {
            for (DeviceInfo device : bleDeviceInfos) {
                if (device.macAddress.equals(mac)) {
                    deviceList.add(device);
                }
            }
        }

        return deviceList;
    }

    /**
     * Resets only the current BLE selection and device list. subBleDeviceInfos, currentDeviceInfos
     * and subBLEMeshAddr are left as they are.
     */
    public static void bleClear() {
        currentMeshAddress = 0xFFFF;
        bleDeviceInfos.clear();
        currentMeshAddrs = new ArrayList<>();
    }


}
