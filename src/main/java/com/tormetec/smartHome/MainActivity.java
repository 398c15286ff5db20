/*
 * Start screen that picks a device type. On every resume it checks the storage permissions and
 * opens PermissionsActivity if any are missing, and it closes itself when that screen returns
 * result code 1. The Wi-Fi light, Wi-Fi socket and BLE light handlers start the Gizwits SDK,
 * record the light type in Constant, open Splash and finish. The scale handler opens homeActivity
 * directly.
 */
package com.tormetec.smartHome;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizLogPrintLevel;
import com.tormetec.smartHome.LightApp.Account.Splash;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.WeighScale.home.homeActivity;
import com.tormetec.smartHome.Util.PermissionsChecker;

import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends AppCompatActivity{

    private ListView listView;
    private PermissionsChecker mPermissionsChecker; // 权限检测器
    /**
     * The same array is checked by PermissionsChecker and passed to PermissionsActivity, so any
     * permission added here is both checked and requested.
     */
    static final String[] PERMISSIONS = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    private static final int REQUEST_CODE = 0; // 请求码

    private final String WIFI_LIGHT_TITLE = "Wifi Light";
    private final String BLE_LIGHT_TITLE = "BLE Light";
    private final String SMART_WEIGHT_TITLE = "Smart Scale";
    private final String WIFI_OUTLET = "Wifi Socket";

   Button btnWifiLight;
   Button btnWifiSocket;
   Button btnBLELight;
   Button btnSmartScale;

    private final String appIdChina = "YOUR_GIZWITS_APP_ID";
    private final String appSerectChina = "YOUR_GIZWITS_APP_SECRET";

    private String[] equipTitles = {
            WIFI_LIGHT_TITLE,
            BLE_LIGHT_TITLE,
            SMART_WEIGHT_TITLE,
            WIFI_OUTLET
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        btnWifiLight = findViewById(R.id.btnWifiLight);
        btnWifiSocket = findViewById(R.id.btnWifiSocket);

        mPermissionsChecker = new PermissionsChecker(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check sits in onResume rather than onCreate, so it runs again each time this screen
        // returns to the foreground.
        if(mPermissionsChecker.lacksPermissions(PERMISSIONS)){
            startPermissionsActivity();
        }
    }

    private void startPermissionsActivity(){
        PermissionsActivity.startActivityForResult(this,REQUEST_CODE,PERMISSIONS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result code 1: permissions were denied
        if(requestCode == REQUEST_CODE && resultCode == 1){
            finish();
        }
    }

    public void onClickWifiLight(View view){
        initGiz();
        // The light type is stored before Splash starts, so the next screen can read which device
        // kind was chosen.
        Constant.setLightType(LightType.WIFI);
        startActivity(new Intent(MainActivity.this, Splash.class));
        // Finishing removes this screen from the back stack, so Back from Splash does not return
        // here.
        finish();
    }
    public void onClickWifiSocket(View view){
        initGiz();
        Constant.setLightType(LightType.OUTLET);
        startActivity(new Intent(MainActivity.this, Splash.class));
        finish();
    }
    /**
     * The scale needs no Gizwits SDK: its start screen opens directly.
     */
    public void onClickSmartScale(View view){
        startActivity(new Intent(MainActivity.this, homeActivity.class));
        finish();
    }
    public void onClickBLELight(View view){
        initGiz();
        Constant.setLightType(LightType.BLE);
        startActivity(new Intent(MainActivity.this, Splash.class));
        finish();
    }

    private void initGiz(){
        // Host names for the Gizwits open API and site services, passed to the SDK as its cloud
        // configuration.
        ConcurrentHashMap<String, String> cloudInfos = new ConcurrentHashMap<>();
        cloudInfos.put("openAPIInfo", "api.gizwits.com");
        cloudInfos.put("siteInfo", "site.gizwits.com");
        // Called on every press of the three Gizwits buttons, and the log level that follows turns
        // on all SDK logging.
        GizWifiSDK.sharedInstance().startWithAppID(getApplicationContext(), appIdChina, appSerectChina, null, cloudInfos, false);
        GizWifiSDK.sharedInstance().setLogLevel(GizLogPrintLevel.GizLogPrintAll);
    }
}
