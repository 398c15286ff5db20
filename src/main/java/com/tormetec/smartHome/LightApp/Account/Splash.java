package com.tormetec.smartHome.LightApp.Account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.LightMainActivity;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.WifiOutlet.Config.WifiOutletActivity;
import com.tormetec.smartHome.Util.LogUtil;

/**
 * Started by MainActivity after the device type is chosen. The Wi-Fi types first log in to the
 * Gizwits cloud anonymously and keep the uid and token in ShareSave, which every cloud call reads
 * back. BLE needs no login.
 */
public class Splash extends AppCompatActivity {
    private final Context context = this;
    private ProgressBar progressBar;
    private TextView searching;

    /**
     * A failed login keeps the uid and token stored by an earlier login, and the app goes on with
     * them.
     */
    private GizWifiSDKListener gizWifiSDKListener = new GizWifiSDKListener() {
        @Override
        public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                LogUtil.d("登录成功 uid:" + uid);
                ShareSave.getInstance(context).setUid(uid);
                ShareSave.getInstance(context).setToken(token);
            } else {
                LogUtil.e("登录失败:" + result.toString());
                LogUtil.toast(context, "Login failed: " + result.toString());
            }
            startMainScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        searching = (TextView) findViewById(R.id.searching);

        if (Constant.getLightType() == LightType.BLE) {
            startMainScreen();
        } else {
            progressBar.setIndeterminate(true);
            searching.setText("Logging in...");
            GizWifiSDK.sharedInstance().setListener(gizWifiSDKListener);
            GizWifiSDK.sharedInstance().userLoginAnonymous();
        }
    }

    /**
     * Opens the light screen for WIFI and BLE, the socket screen for OUTLET, then closes this screen.
     */
    private void startMainScreen() {
        if (Constant.getLightType() == LightType.WIFI || Constant.getLightType() == LightType.BLE) {
            startActivity(new Intent(context, LightMainActivity.class));
        } else if (Constant.getLightType() == LightType.OUTLET) {
            startActivity(new Intent(context, WifiOutletActivity.class));
        }
        finish();
    }
}
