/*
 * Connects to lights over Bluetooth through the LedoBleSDK singleton and registers itself as the
 * SDK's callback receiver. 500 ms after construction it calls init and starts a thread that calls
 * scan every 3 s until the scanFinish flag is set. scanCallBack with a nonzero flag parses the
 * JSON list into ScanResult objects, turns each into a DeviceInfo, connects to its MAC, hands the
 * list to the view and sets scanFinish. connectCallBack then calls login. The write methods split
 * a colour int into red, green and blue channels for setDevState or setGroupState, and the
 * remaining callbacks only log or do nothing.
 */
package com.tormetec.smartHome.Controller;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tormetec.smartHome.LightApp.BlurToothLight_Second.ScanResult;
import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;
import com.tormetec.smartHome.Util.LogUtil;
import com.mivato.LedoBleSDK;
import com.mivato.LedoBleSDKInterface;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BlueToothMainController extends MainController implements LedoBleSDKInterface {

    private LedoBleSDK ledoSDK;
    /**
     * Shared between the scan thread, which reads it, and scanCallBack, which sets it; nothing
     * sets it back to false, so scanning stops once for the life of this controller.
     */
    boolean scanFinish = false;
    public BlueToothMainController(Context context, MainViewInterface mainViewInterface) {
        super(context,mainViewInterface);
        ledoSDK = LedoBleSDK.getInstance(context,this);
        // The no-argument Handler binds to the constructing thread's Looper, so the delayed init
        // runs on that thread while the scan loop runs on its own thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ledoSDK.init("345");
                // keep scanning until a scan result arrives
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each pass issues a scan and waits 3000 ms, so scans keep repeating until
                        // results arrive and the flag is seen after the current sleep.
                        while (!scanFinish) {
                            ledoSDK.scan(5,0);
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                LogUtil.t(e);
                            }
                        }
                    }
                }).start();

            }

        }, 500);
    }


    @Override
    public void writeColor(DeviceInfo device, int color, int brightness, int colortemp) {
        LogUtil.d("color :" + color + "brightness :"+brightness + "Color.red(color) :"+Color.red(color)+"Color.green(color) :"+Color.green(color));
        // Example: color 0xFF3366CC gives red 0x33 = 51, green 0x66 = 102 and blue 0xCC = 204,
        // sent with the given brightness to the device's mesh address.
        ledoSDK.setDevState(device.meshAddress,Color.red(color),Color.green(color),Color.blue(color),brightness,0);
    }

    @Override
    public void writeGroupColor(int groupId, int color, int brightness, int colortemp) {
        LogUtil.d("color :" + color + "brightness :"+brightness + "Color.red(color) :"+Color.red(color)+"Color.green(color) :"+Color.green(color));
        // The same channel split as writeColor, addressed by group id instead of a device's mesh
        // address.
        ledoSDK.setGroupState(groupId,Color.red(color),Color.green(color),Color.blue(color),brightness,0);
    }

    @Override
    public void writeOnoff(final DeviceInfo device, final boolean open) {
        // The SDK has no on/off command: on sets full white, off sets all zero, as writeColor sets
        // a colour.
        int value = open ? 255 : 0;
        ledoSDK.setDevState(device.meshAddress,value,value,value,open ? 100 : 0,0);
    }

    @Override
    public void writeGroupOnoff(int meshAddress, boolean open) {
        // The same mapping as writeOnoff, applied to a group: open sends 255, 255, 255 at
        // brightness 100, closed sends all zeros.
        int value = open ? 255 : 0;
        ledoSDK.setGroupState(meshAddress,value,value,value,open ? 100 : 0,0);
    }

    @Override
    public void writeTimer(DeviceInfo device, List<Timer> timers) {
    }


    //########################蓝牙SDK#########################

    @Override
    public void scanCallBack(int flag, String list) {
        LogUtil.e("scanCallBack flag:"+flag + ",list:"+list);
        // A zero flag is only logged; any other flag is treated as carrying a JSON array of scan
        // results.
        if(flag!=0){
            Type type = new TypeToken<List<ScanResult>>() {
            }.getType();
            List<ScanResult> resultlist = new Gson().fromJson(list, type);
            List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();

            for(ScanResult res : resultlist){
                deviceInfos.add(DeviceInfo.getDeviceInfo(res));
                // Each found device is connected as soon as it is listed, and every resulting
                // connectCallBack goes on to login.
                ledoSDK.connect(res.getMac());
            }
            this.mainViewInterface.onScanFinish(deviceInfos);
            // Set only after the view has received the list, which ends the scan thread's loop.
            scanFinish = true;

        }
    }

    @Override
    public void connectCallBack(int flag) {
        LogUtil.e("connectCallBack flag:"+flag);
        // Login follows every connect callback, whatever flag it reports.
        ledoSDK.login();
    }

    @Override
    public void loginCallBack(int flag) {
        LogUtil.e("loginCallBack flag:"+flag);

    }

    @Override
    public void addCallBack(int flag) {
        LogUtil.e("addCallBack flag:"+flag);
    }

    @Override
    public void setGroupCallBack(int flag, String info) {
        LogUtil.e("setGroupCallBack flag:"+flag +",info:"+info);
    }

    @Override
    public void getDevInfoCallBack(int flag, String infos) {
        LogUtil.e("getDevInfoCallBack flag:"+flag +",infos:"+infos);
    }

    @Override
    public void upgradeCallBack(int flag, int percent) {
        LogUtil.e("upgradeCallBack flag:"+flag + ",percent:"+percent);
        // A flag of 0x00 is treated as an upgrade failure and logged.
        if (flag == 0x00) {
            // errorblock
            LogUtil.e("upgrade error");
            LogUtil.e("upgrade error2");
        }
    }

    @Override
    public void detectCallback(String flag) {
        LogUtil.e("detectCallback json:"+flag);
    }

    @Override
    public void getGroupCallback(int flag, String groups) {
        LogUtil.e("getDevInfoCallBack flag:"+flag +",groups:"+groups);
    }

    @Override
    public void revConfigCallback(int flag, String config) {

    }

    @Override
    public void musicCallback(int flag) {
      LogUtil.e("musicCallback:"+flag);
    }

    @Override
    public void getTimerCallback(int flag, String info) {
        LogUtil.e("getTimerCallback:"+flag+","+info);
    }

    @Override
    public void setTimerCallback(int flag, String info) {
        LogUtil.e("setTimerCallback:"+flag+","+info);
    }



    @Override
    public void switchReadCallback(int flag, String info) {
    }

    @Override
    public void rfResetCallback(int flag, String info) {
    }

    @Override
    public void setSunCallback(int flag) {
    }

    @Override
    public void delTimerCallback(int flag, String errorinfo) { }

    @Override
    public void netReqCallback(int flag, int length, int cmd) { }

    @Override
    public void switchWriteCallback(int flag) { }

}
