/*
 * Base for device controllers: holds the Context and MainViewInterface passed in, and subclasses
 * report the DeviceInfo list from a completed scan through onScanFinish.
 */
package com.tormetec.smartHome.Controller;

import android.content.Context;

import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;

import java.util.List;

public abstract class MainController implements MainInterface {

    Context context;
    MainViewInterface mainViewInterface;
    public MainController(Context context,MainViewInterface mainViewInterface){
        this.context = context;
        this.mainViewInterface = mainViewInterface;
    }

    public interface MainViewInterface{
        public void onScanFinish(List<DeviceInfo> deviceInfoList);
    }
}
