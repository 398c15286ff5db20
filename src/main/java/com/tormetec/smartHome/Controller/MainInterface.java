/*
 * Commands every controller accepts: colour with brightness and colour temperature, and on/off,
 * each for one device or a group id, plus a timer list for one device.
 */
package com.tormetec.smartHome.Controller;

import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;

import java.util.List;

public interface MainInterface {

    public void writeColor(DeviceInfo device,int color ,int brightness,int colortemp);

    public void writeGroupColor(int groupId,int color ,int brightness,int colortemp);

    public void writeOnoff(DeviceInfo  device,boolean open);

    public void writeGroupOnoff(int groupId,boolean open);

    public void writeTimer(DeviceInfo device, List<Timer> timers);

}
