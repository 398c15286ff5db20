/*
 * A test screen for the SDK. Each button calls one SDK method, using either the first device from
 * the last scan or the fixed test values from BleSdkManager. Most results come back through the
 * callback methods below and are only logged. A scan result sets the device that add, connect,
 * device info and state use, and every connect callback logs in at once.
 */
package com.tormetec.smartHome.LightApp.BlurToothLight_Second;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.mivato.LedoBleSDK;
import com.mivato.LedoBleSDKInterface;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TestActivity  extends AppCompatActivity implements View.OnClickListener, LedoBleSDKInterface{

    Context context;
    /**
     * The SDK instance, created with this activity as the receiver of its callbacks.
     */
    LedoBleSDK ledoSDK;
    BleSdkManager blemanager;
    /**
     * The first device of the last scan that reported results. Until then it is null, and the
     * buttons that need it do nothing.
     */
    DeviceInfo info;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test2);
        context = this;
        blemanager = BleSdkManager.getInstance(context);
        ledoSDK = LedoBleSDK.getInstance(context, this);
        Handler handler = new Handler();
        // The SDK's init call is deferred 500 ms on the main thread, while the buttons are wired
        // at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ledoSDK.init("345");
            }
        }, 500);
        init();
    }

    /**
     * Points every button at onClick, which dispatches on the view id.
     */
    private void init() {
        Button mBt = (Button) findViewById(R.id.btScan);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btStopScan);
        mBt.setOnClickListener(this);


        mBt = (Button) findViewById(R.id.btAdd);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btConnect);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btDisconnect);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btLogin);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btAutoDetect);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btGetDevInfo);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btSetGroup);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btGetGroup);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btSetGState);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btSetState);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btGetVersion);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btUpgrade);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btGetSong);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btStartMusic);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btStopMusic);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btGetTimer);
        mBt.setOnClickListener(this);

        mBt = (Button) findViewById(R.id.btSetTimer);
        mBt.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        // A new Random for each click. The nextInt(250) calls below give values from 0 to 249.
        Random random = new Random();

        switch (view.getId()){
            case R.id.btScan:
                //开启扫描
                ledoSDK.scan(5,0);
                break;
            case R.id.btStopScan:
                //停止扫描
                ledoSDK.stopScan();
                break;
            case R.id.btAdd:
                //入网
                if(info != null){
                    ledoSDK.addDev(info.macAddress,0);
                }
                break;
            case R.id.btConnect:
                //连接
                if(info != null)
                    ledoSDK.connect(info.macAddress);
                break;
            case R.id.btDisconnect:
                //断开连接
                ledoSDK.disconnect();
                break;
            case R.id.btLogin:
                //登录
                ledoSDK.login();
                break;
            case R.id.btAutoDetect:
                //自动检测
                ledoSDK.autoDetect();
                break;
            case R.id.btGetDevInfo:
                //获取设备信息
                if(info != null)
                    ledoSDK.getDevInfo(info.meshAddress);
                break;
            case R.id.btSetGState:
                //设置组状态
                if(info != null)
                    ledoSDK.setGroupState(blemanager.testGroupID,random.nextInt(250),122,0,
                            40,0);
                break;
            case R.id.btSetState:
                //设置状态
                if(info != null)
                ledoSDK.setDevState(info.meshAddress,random.nextInt(250),
                        random.nextInt(250),random.nextInt(250),
                        random.nextInt(250),0);
                break;
            case R.id.btSetGroup:
                // Group calls use the fixed test group and device address, whether or not a scan
                // has run.
                ledoSDK.setGroup(blemanager.testGroupID,1,0);
                break;
            case R.id.btGetGroup:
                ledoSDK.getGroups(blemanager.testDevAddr);
                break;
            case R.id.btGetVersion:
                // getFirmware opens a new stream each time, so this read does not use up the
                // stream the upgrade will need.
                LogUtil.e("version:"+ledoSDK.getVersion(blemanager.getFirmware(context)));
                break;
            case R.id.btUpgrade:
                // Uses a fresh firmware stream, and the manager's test MAC and upgrade time, not
                // the scanned device.
                ledoSDK.upgradeFirmware(blemanager.getFirmware(context),blemanager.testMac,blemanager.upgradetime);
                break;
            case R.id.btGetTimer:
                // Timers are read from the fixed test address, and the result arrives in
                // getTimerCallback.
                ledoSDK.getTimer(blemanager.testDevAddr,1,0);
                break;
            case R.id.btGetSong:
                LogUtil.e(ledoSDK.getSongList());
                break;
            case R.id.btStartMusic:
                // Plays the demo song, or where it is missing the first song of the phone's list, then
                // logs whether the SDK returns a player on each of two calls.
                String song = blemanager.demoMusic;
                // The song list is JSON, a list of maps. Only the "url" entry of the first song is
                // used.
                List<Map<String,String>> songs = new Gson().fromJson(ledoSDK.getSongList(), new TypeToken<List<Map<String,String>>>(){}.getType());
                // The list is used only when the demo file is missing and the list has songs.
                // Otherwise the demo path is passed even if the file is missing.
                if(!new File(song).exists() && songs != null && !songs.isEmpty())
                    song = songs.get(0).get("url");
                ledoSDK.startMusic(1,10,20,song);
                MediaPlayer mp = ledoSDK.musicPlayerGet();
                if(mp == null)
                    LogUtil.e("mp is null");
                else
                    LogUtil.e("mp not null");
                if(ledoSDK.musicPlayerGet() == null)
                    LogUtil.e("222mp is null");
                else
                    LogUtil.e("222mp not null");
                break;
            case R.id.btStopMusic:
                ledoSDK.stopMusic();
                break;
            case R.id.btSetTimer:
               // Sets timer 1 of the test light from two minutes from now (minute of the day) for an
               // hour, and logs the start's hour and minute.
               Time t = new Time();
                t.setToNow();
                LogUtil.e("time:"+t.hour+","+(t.minute+2));
                // For example, at 14:30 the start is 14*60+30+2 = 872 and the end is 932, one hour
                // later. The other arguments are passed as fixed values.
                ledoSDK.setTimer(1,0,t.hour*60+t.minute+2,t.hour*60+t.minute+62,255,0,0,90,0,127,blemanager.testDevAddr);
                break;
        }
    }

    @Override
    public void scanCallBack(int flag, String list) {
        // 设备搜索结果回传
        // flag:表示搜索结果
        // list:搜索设备列表，格式：json
        LogUtil.e("scanCallBack flag:"+flag+",list:"+list);
        // A non-zero flag means the JSON list is parsed. Only the first device is kept, as the
        // target for the device buttons.
        if(flag != 0){
            Type listType = new TypeToken<List<ScanResult>>(){}.getType();
            Gson gson = new Gson();
            List<ScanResult> llist = gson.fromJson(list, listType);
            info = DeviceInfo.getDeviceInfo(llist.get(0));
        }
    }

    @Override
    public void connectCallBack(int flag) {
        // 设备连接状态回传
        // flag:表示连接结果
        LogUtil.e("connectCallBack flag:"+flag);
        // Logs in after every connect callback, whatever the flag.
        ledoSDK.login();
    }

    @Override
    public void loginCallBack(int flag) {
        // 登录状态回传
        // flag:登录结果
        LogUtil.e("loginCallBack flag:"+flag);
    }

    @Override
    public void addCallBack(int flag) {
        // 设备入网时状态回传
        // flag:表示设备入网结果
        LogUtil.e("addCallBack flag:"+flag);
    }

    @Override
    public void setGroupCallBack(int flag, String info) {
        // 设备设置组状态回传
        // flag:表示设备设置组状态结果
        LogUtil.e("setGroupCallBack flag:"+flag+",info:"+info);
    }

    @Override
    public void getDevInfoCallBack(int flag, String infos) {
        // 获取设备信息回传
        // flag:表示获取设备信息结果
        LogUtil.e("getDevInfoCallBack flag:"+flag+",infos:"+infos);
    }

    @Override
    public void upgradeCallBack(int flag, int percent) {
        //固件升级进度
        //percent：表示升级百分比
        LogUtil.e("upgradeCallBack flag:"+flag+",percent:"+percent);
        // A flag of 0 is logged as an upgrade error. Other flags only log the progress.
        if(flag == 0){
            LogUtil.e("upgrade error");
            LogUtil.e("upgrade error2");
        }
    }

    @Override
    public void detectCallback(String json) {
        // 自动检测结果
        // json:json格式
        LogUtil.e("detectCallback json:"+json);
    }

    @Override
    public void getGroupCallback(int flag, String groups) {
        // Logs the groups read for the test address requested by btGetGroup.
        LogUtil.e("getDevInfoCallBack flag:"+flag+",groups:"+groups);
    }

    /**
     * The callbacks left empty here ignore their results on this screen.
     */
    @Override
    public void revConfigCallback(int flag, String config) {
    }

    @Override
    public void musicCallback(int flag) {
        //播放音乐
        //flag:表示播放音乐结果
        LogUtil.e("musicCallback:"+flag);
    }

    @Override
    public void switchReadCallback(int flag, String config) {

    }

    @Override
    public void switchWriteCallback(int flag) {

    }

    @Override
    public void getTimerCallback(int flag, String config) {
        // Logs the result of the btGetTimer request.
        LogUtil.e("getTimerCallback:"+flag+","+config);
    }

    @Override
    public void setTimerCallback(int flag, String config) {
        // Logs the result of the btSetTimer request.
        LogUtil.e("setTimerCallback:"+flag+","+config);
    }

    @Override
    public void netReqCallback(int flag, int addr, int index) {

    }

    @Override
    public void rfResetCallback(int flag, String config) {

    }

    @Override
    public void delTimerCallback(int flag, String config) {

    }

    @Override
    public void setSunCallback(int flag) {

    }
}
