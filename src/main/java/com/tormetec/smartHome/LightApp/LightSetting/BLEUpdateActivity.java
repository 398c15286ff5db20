/*
 * Lists nearby lights by MAC address and starts firmware updates through the BLE light service,
 * driven by scan and device-status events from the application. onCreate registers for four event
 * types and then starts a scan. Each scan result adds an unseen MAC to the list, a completed scan
 * triggers auto-connect, and a timeout starts a new scan. Tapping a row starts an update for that
 * MAC, while updateClicked starts one without a MAC and shows a spinner. The status code in each
 * status event decides whether the screen closes, dismisses the spinner or only logs.
 */
package com.tormetec.smartHome.LightApp.LightSetting;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tormetec.smartHome.LightApp.BLE.BLELightService;
import com.tormetec.smartHome.MyApplication;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.Util.ToolbarFactory;
import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.List;

public class BLEUpdateActivity extends AppCompatActivity implements EventListener<String> {
    ListView listView;
    ArrayAdapter<String> adapter;
    /**
     * Backing list of the adapter, kept free of duplicate MACs by the scan handler.
     */
    List<String> macList = new ArrayList<>();
    /**
     * Set only by updateClicked, so it stays null when an update is started from a list row.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bleupdate);
        ToolbarFactory.setupWithBack(this, "Update");
        listView = (ListView) findViewById(R.id.lv_update);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, macList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String mac = macList.get(position);
                BLELightService.Instance().startOTA(mac);
            }
        });
        MyApplication app = (MyApplication) getApplication();
        // Registration happens before startScan, so scan events raised right after it reach
        // performed.
        app.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        app.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED", this);
        app.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
        app.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        BLELightService.Instance().startScan();
    }

    public void updateClicked(View view) {
        BLELightService.Instance().startOTA();

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setTitle("Updating");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Please don't close the app or light while updating");
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication app = (MyApplication) getApplication();
        // Pairs with the four addEventListener calls in onCreate.
        app.removeEventListener(this);
    }

    @Override
    public void performed(Event<String> event) {
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                LeScanEvent le = (LeScanEvent) event;
                DeviceInfo deviceInfo = le.getArgs();
                String mac = deviceInfo.macAddress;
                // A light can be reported many times during a scan. The contains check keeps each
                // MAC once, and the adapter is refreshed only when the list grows.
                if (!macList.contains(mac)) {
                    macList.add(mac);
                    adapter.notifyDataSetChanged();
                }
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED":
                BLELightService.Instance().autoConnect();
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                // Starting a new scan on timeout keeps scanning going after each timeout while the
                // screen is open.
                BLELightService.Instance().startScan();
                break;
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                onBLEDeviceStatusChanged((DeviceEvent) event);
                break;
        }
    }

    /**
     * Status 50 means the update finished and closes the screen. 51 reports failure but leaves the
     * screen open for another try, 52 only logs progress, and any other code is logged as is.
     */
    public void onBLEDeviceStatusChanged(DeviceEvent event) {
        DeviceInfo deviceInfo = event.getArgs();
        switch (deviceInfo.status) {
            case 50:
                LogUtil.d("OTA 完成");
                LogUtil.toast(this, "update finish");
                // OTA started from the list has no progress dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                finish();
                break;
            case 51:
                LogUtil.d("OTA 失败");
                LogUtil.toast(this, "update failure");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            case 52:
                LogUtil.d("OTA 进行中");
                break;
            default:
                LogUtil.d("other status: " + deviceInfo.status);
        }
    }
}
