/*
 * Static outlet helpers that forward on/off and timer writes to LightWifiData, plus the product
 * key list that refreshDevices passes to getBoundDevices.
 */
package com.tormetec.smartHome.WifiOutlet.Config;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;

import java.util.Arrays;
import java.util.List;

public class WifiOutletData {

    public static final List<String> productKey = Arrays.asList("YOUR_GIZWITS_PRODUCT_KEY");

    public static void writeOnoff(GizWifiDevice xpgWifiDevice, boolean onOff) {
        LightWifiData.writeOnoff(xpgWifiDevice, onOff);
    }

    public static void setTimer(GizWifiDevice xpgWifiDevice, List<Timer> timers) {
        LightWifiData.writeTimer(xpgWifiDevice, timers);
    }


}
