/*
 * Runs Wi-Fi onboarding of a smart device through the Gizwits SDK and shows its progress on a
 * ring. onCreate reads the mode, SSID and password from the intent, installs the SDK listener and
 * starts onboarding in SoftAP or AirLink mode. It then starts a worker thread that posts a tick
 * every 500 ms. All UI changes go through the main-thread handler: ticks advance the ring, while
 * the SDK callbacks set isReturn to stop the worker and post success or failure. Success saves the
 * password and closes the screen a second later.
 */
package com.tormetec.smartHome.LightApp.Equipment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.enumration.GizWifiGAgentType;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.Util.ToolbarFactory;

import java.util.Arrays;
import java.util.List;

/**
 * 设备连接页面
 */
public class ConnectingActivity extends AppCompatActivity {
    /**
     * Message codes for the handler; the worker thread and SDK callbacks post these instead of
     * touching views directly.
     */
    private final static int RESULT_SUCCESS = 1;
    private final static int RESULT_FAILURE = 2;
    private final static int RESULT_CHANGEVIEW = 3;
    private final static int TOAST_MESSAGE = 4;
    private final static int FINISH = 5;
    DonutProgress progress;
    TextView textConecting;

    String passwd; //wifi密码
    String account; //wifi账号
    /**
     * Created during activity construction on the main thread, so its callback runs on the main
     * looper.
     */
    Handler handler =new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            LogUtil.e("what",msg.what+"");
            switch (msg.what){
                // Failure fills the ring in red and leaves the screen open.
                case RESULT_FAILURE:
                    progress.setProgress(100);
                    progress.setFinishedStrokeColor(Color.RED);
                    progress.setTextColor(Color.RED);
                    textConecting.setText("Equipment connected timeout");
                    break;
                case RESULT_SUCCESS:
                    LogUtil.e("succ");
                    // Drops queued ticks so a late one does not move the ring back below 100.
                    handler.removeMessages(RESULT_CHANGEVIEW);
                    progress.setProgress(100);
                    progress.setFinishedStrokeColor(Color.rgb(66,145,241));
                    progress.setTextColor(Color.rgb(66,145,241));
                    textConecting.setText("Equipment has been got ready");
                    // Closing is delayed one second so the success text is seen; onDestroy removes
                    // this message if the screen closes first.
                    handler.sendEmptyMessageDelayed(FINISH,1000);
                    saveWifiPassword();
                    break;
                case RESULT_CHANGEVIEW:
                    // time is both ring value and tick count: it is shown, then increased, so the
                    // ring reads 0 to 99. After the increment, values 3, 6, 9 and so on, one tick
                    // in three or about every 1.5 s, call autoConnectWifi.
                    progress.setProgress(time);
                    time++;
                    if (time%3==0){
                        autoConnectWifi();
                    }
                    break;
                case TOAST_MESSAGE:
                    LogUtil.toast(context,msg.obj.toString());
                    break;
                case FINISH:
                    finish();
                    break;
            }
            return true;
        }
    });

    /**
     * Defaults to TYPE_AIRLINK when the intent has no type extra.
     */
    int type=0;//配置模式：TYPE_AIRLINK或TYPE_SOFTAP
    public static final int TYPE_AIRLINK = 3; //智能设备配置模式：AirLink配置模式
    public static final int TYPE_SOFTAP = 4; //智能设备配置模式：SoftAP配置模式
    /** 连接的Xpg设备模型 */
    GizWifiDevice xpgWifiDevicedevice;
    Context context;
    boolean isReturn=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conecting);
        context =this;
        ToolbarFactory.setupWithBack(this, "Connect Device");
        progress = (DonutProgress) findViewById(R.id.pb_conecting);
        textConecting = (TextView) findViewById(R.id.text_conecting);
        //绑定监听
        GizWifiSDK.sharedInstance().setListener(wifiSDKListener);
        //处理接收数据
        type  = getIntent().getIntExtra("type",TYPE_AIRLINK);
        passwd = getIntent().getStringExtra("passwd");
        account = getIntent().getStringExtra("account");

        if (type == TYPE_SOFTAP) {// 热点配置模式
            // WIFI and other light types make the same SoftAP call, with the hotspot name prefix
            // from wifi_prefix2.
            if (Constant.getLightType() == LightType.WIFI){
                GizWifiSDK.sharedInstance().setDeviceOnboarding(account, passwd,
                        GizWifiConfigureMode.GizWifiSoftAP,
                        getString(R.string.wifi_prefix2), 50, Arrays.asList(GizWifiGAgentType.GizGAgentESP));
            }else {
                GizWifiSDK.sharedInstance().setDeviceOnboarding(account, passwd,
                        GizWifiConfigureMode.GizWifiSoftAP,
                        getString(R.string.wifi_prefix2), 50, Arrays.asList(GizWifiGAgentType.GizGAgentESP));
            }

        }else {
            // AirLink配置模式
            GizWifiSDK.sharedInstance().setDeviceOnboarding(account, passwd,
                    GizWifiConfigureMode.GizWifiAirLink, null, 50, Arrays.asList(GizWifiGAgentType.GizGAgentESP));
        }
        // The worker starts right after onboarding; with wifiManager still null, getWifiConfig
        // here only fetches the manager and leaves configuration unset.
        initProgress();
        getWifiConfig(account);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(FINISH);
    }

    int time =0;
    /**
     * The worker posts one tick per 500 ms. Since the handler raises time by one per tick, the
     * loop ends after 100 handled ticks, about 50 s, and then posts RESULT_FAILURE.
     */
    private void initProgress(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (time < 100) {
                        // A set isReturn ends the thread quietly, as the SDK callback has already
                        // posted the result.
                        if (isReturn){
                            return;
                        }
                        Message message = new Message();
                        message.what = RESULT_CHANGEVIEW;
                        handler.sendMessage(message);
                        Thread.sleep(500);
                    }
                    Message message = new Message();
                    message.what = RESULT_FAILURE;
                    handler.sendMessage(message);
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    GizWifiSDKListener wifiSDKListener = new GizWifiSDKListener() {

        @Override
        public void didSetDeviceOnboarding(GizWifiErrorCode result,String mac, String did, String productKey) {
            // Any result stops the progress thread, as in didSetDeviceWifi.
            isReturn = true;
            // Only GIZ_SDK_SUCCESS counts as success; any other code posts RESULT_FAILURE.
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                LogUtil.d("设备配置成功");
                LogUtil.d("解绑同mac地址的旧设备");
                handler.sendEmptyMessage(RESULT_SUCCESS);
                Constant.removeDeviceTime(mac);
            } else {

                LogUtil.d("配置失败:" +result.toString());
                Message message = new Message();
                message.what = RESULT_FAILURE;
                handler.sendMessage(message);
            }
        }
        @Override
        public void didSetDeviceWifi(int error,GizWifiDevice device) {
            isReturn = true;
            LogUtil.e("error"+error);
            // Error code 0 means success; the configured device is kept in xpgWifiDevicedevice.
            if (error == 0) {
                LogUtil.d("设备配置成功");
                LogUtil.d("解绑同mac地址的旧设备");
                xpgWifiDevicedevice = device;
                handler.sendEmptyMessage(RESULT_SUCCESS);
            } else {
                LogUtil.d(error + "配置失败");
                Message message = new Message();
                message.what = RESULT_FAILURE;
                handler.sendMessage(message);

            }
        }

        // Bind and unbind results are only logged; they change no state on this screen.
        @Override
        public void didBindDevice(int error, String errorMessage, String did) {
            if (error == 0) {
                LogUtil.d("绑定成功");
            } else {
                LogUtil.d(String.valueOf(error) + "绑定失败");
            }
        }

        @Override
        public void didUnbindDevice(int error, String errorMessage, String did) {
            super.didUnbindDevice(error,errorMessage,did);
            if (error == 0) {
                LogUtil.d("成功解绑" +did);
            } else {
                LogUtil.d("解绑失败：" + did);
            }
        }
    };
    WifiManager wifiManager;//wifi管理器
    WifiConfiguration configuration;//wifi配置
    /**
     * 保存wifi密码
     */
    private void saveWifiPassword(){
        // Stores the password under the SSID in the private WifiPassword preferences, replacing
        // any earlier one for that SSID; commit writes synchronously.
        SharedPreferences preferences = context.getSharedPreferences("WifiPassword",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(account,passwd);
        editor.commit();
    }

    /**
     * 获取保存的网络配置
     * @param name wifi名称
     */
    public void getWifiConfig(String name){
        // Searches saved networks only when wifiManager already exists; otherwise it only fetches
        // the manager, so a later call is needed before configuration can be set. The first saved
        // network whose SSID equals name is taken.
        if(wifiManager != null){
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            for(WifiConfiguration config : configs){
                if(config.SSID.equals(name)){
                    configuration = config;
                    break;
                }
            }
        }else {
            wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
        }
    }
    /**
     * 自动连接wifi
     */
    public void autoConnectWifi(){
        // Only in SoftAP mode, and only once both the manager and a saved configuration exist,
        // does it enable that network while Wi-Fi is disabled or disabling; passing false leaves
        // other networks enabled. A null manager is only fetched, so the attempt waits for the
        // next call.
        if (type == TYPE_SOFTAP) {
            if (wifiManager != null) {
                if (configuration != null && (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED || wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING)) {
                    wifiManager.enableNetwork(configuration.networkId, false);
                }
            } else {
                wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
            }
        }
    }
}
