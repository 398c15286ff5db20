/*
 * A bench screen for exercising the GizWifi SDK against one device. Registering wifiSDKListener on
 * the SDK singleton makes discovery reports fill wifiDeviceList and attach xpgWifiDeviceListener
 * to each device. The buttons then log in to, bind, or send a colour command to the first listed
 * device, using the uid and token from ShareSave. Results arrive asynchronously through the two
 * listeners, which only log or toast, except that a successful bind closes the screen.
 */
package com.tormetec.smartHome.LightApp.Equipment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.tormetec.smartHome.LightApp.Account.ShareSave;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TestActivity extends AppCompatActivity implements View.OnClickListener{
    TextView name_tv;
    Button bind_tv;
    Button login_tv;
    Button command_tv;
    Button command1_tv;
    EditText color_et;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        this.context = this;
        name_tv = (TextView)findViewById(R.id.name);
        bind_tv = (Button)findViewById(R.id.bind);
        login_tv = (Button)findViewById(R.id.login);
        command_tv = (Button)findViewById(R.id.command);
        command1_tv = (Button)findViewById(R.id.command1);
        color_et = (EditText)findViewById(R.id.color);

        bind_tv.setOnClickListener(this);
        login_tv.setOnClickListener(this);
        command_tv.setOnClickListener(this);
        command1_tv.setOnClickListener(this);

        GizWifiSDK.sharedInstance().setListener(wifiSDKListener);
    }

    @Override
    public void onClick(View v) {
        // Every button acts on wifiDeviceList.get(0), so a tap does nothing until discovery has
        // added a device. The command buttons also do nothing while temp is not an integer.
        String temp = color_et.getText().toString().trim();
        if (wifiDeviceList.isEmpty()) {
            return;
        }
        switch (v.getId()) {
            case  R.id.login:
                wifiDeviceList.get(0).login(ShareSave.getInstance(context).getUid(),ShareSave.getInstance(context).getToken());
                break;
            case R.id.bind:
                // Binding uses the device's own did, passcode and remark as reported by discovery.
                GizWifiSDK.sharedInstance().bindDevice(ShareSave.getInstance(context).getUid(), ShareSave.getInstance(context).getToken(), wifiDeviceList.get(0).getDid(), wifiDeviceList.get(0).getPasscode(), wifiDeviceList.get(0).getRemark());
                break;
            case R.id.command:
                try {
                    // The typed number goes in as the first value with 20 fixed as the second;
                    // command1 below fixes 50 first and takes the typed number second.
                    LightWifiData.writeColor(wifiDeviceList.get(0), Integer.parseInt(temp),20);
                } catch (NumberFormatException e) {
                    LogUtil.d("not a number: " + temp);
                }
                break;
            case R.id.command1:
                try {
                    LightWifiData.writeColor(wifiDeviceList.get(0), 50,Integer.parseInt(temp));
                } catch (NumberFormatException e) {
                    LogUtil.d("not a number: " + temp);
                }
        }
    }



    /**
     * Filled only by didDiscovered and never cleared, so devices from repeated reports are
     * appended after earlier ones and index 0 stays the first device ever added.
     */
    List<GizWifiDevice> wifiDeviceList = new ArrayList<>();
    GizWifiSDKListener wifiSDKListener = new GizWifiSDKListener() {
        @Override
        public void didDiscovered(int error, List<GizWifiDevice> devicesList) {
            // A non-zero error or an empty report leaves the list untouched.
            if ( error == 0 && devicesList.size() > 0) {
                for (GizWifiDevice device : devicesList) {
                    wifiDeviceList.add(device);
                    device.setListener(xpgWifiDeviceListener);
                }
                LogUtil.d("获取成功"+devicesList.size());
            }
        }

        @Override
        public void didBindDevice(int error, String errorMessage, String did) {
            // On success the screen closes; on failure the code is only logged, so the user sees
            // nothing.
            if (error == 0) {
                LogUtil.toast(context,"绑定成功");
                finish();
            } else {
                LogUtil.d(error + "绑定失败");
            }
        }
    };
    GizWifiDeviceListener xpgWifiDeviceListener = new GizWifiDeviceListener() {

        @Override
        public void didLogin(GizWifiDevice device, int result) {
            if (result == 0) {
                // 登录成功,可以开始控制设备
                LogUtil.toast(context, "设备登录成功，可进行控制");
            } else {
                LogUtil.toast(context, "登录" + result);
            }
        }

        @Override
        public void didReceiveData(GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int result) {
            // 当设备返回数据或者上报数据,会回调该方法
            LogUtil.d("接收数据" + result);
        }
    };

}
