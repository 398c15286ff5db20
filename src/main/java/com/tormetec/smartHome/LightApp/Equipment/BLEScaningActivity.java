/*
 * Scans for Telink Bluetooth lights and adds those that join the mesh to the app's saved mesh and
 * to an on-screen list of MAC addresses. onCreate registers this activity on the application's
 * event bus for six event types before starting the scan. performed dispatches each event by type:
 * it restarts the scan on timeout and passes found devices to the light service. Status changes go
 * to onDeviceStatusChanged, where status 10 updates both the mesh and the list. onDestroy
 * unregisters the listener.
 */
package com.tormetec.smartHome.LightApp.Equipment;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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

public class BLEScaningActivity extends AppCompatActivity implements EventListener<String> {
    private ListView listView;
    /**
     * MAC strings shown on screen; the adapter wraps this same list, so each add must be followed
     * by notifyDataSetChanged.
     */
    private List<String> lights = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private MyApplication application;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blescaning);
        ToolbarFactory.setupWithBack(this, getString(R.string.ble_scaning_title));
        listView = (ListView) findViewById(R.id.lv_ble_scan);
        adapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,lights);
        listView.setAdapter(adapter);
        application = (MyApplication) this.getApplication();
        // Listeners are registered before startScan below so the first scan results are not
        // missed; EVENT_CURRENT_CONNECT_CHANGED has no case in performed and is only logged.
        application.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        application.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED", this);
        application.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
        application.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        application.addEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);
        application.addEventListener("com.telink.bluetooth.light.EVENT_CURRENT_CONNECT_CHANGED", this);
        BLELightService.Instance().startScan();
        LogUtil.toast(BLEScaningActivity.this, "Scanning");
    }

    @Override
    public void performed(Event<String> event) {
        // Every event type is logged, including any without a case below.
        LogUtil.e(event.getType());
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                LogUtil.toast(BLEScaningActivity.this, "Find a equip:" + ((DeviceInfo) ((LeScanEvent) event).getArgs()).macAddress);
                // Every device reported by a scan gets the next free mesh address and is moved
                // into this mesh (updateMesh), which reports status 10 below.
                BLELightService.Instance().onLeScan((LeScanEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED":
                LogUtil.toast(BLEScaningActivity.this, "Scan completed");
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                // A timeout starts a new scan, so scanning repeats for as long as this activity
                // receives events.
                BLELightService.Instance().startScan();
                break;
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                onDeviceStatusChanged((DeviceEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_ERROR":
                // An error only shows a dialog; no new scan is started.
                new AlertDialog.Builder(BLEScaningActivity.this).setMessage("Restart the bluetooth and try again").show();
                break;

        }
    }
    /**
     * Acts on the device status carried by the event: 10 updates the mesh and the list, 12, 1 and
     * 3 are only logged, 0 is skipped, and any other status is ignored.
     */
    private void onDeviceStatusChanged(DeviceEvent event) {
        DeviceInfo deviceInfo = event.getArgs();
        LogUtil.e(deviceInfo.status + "");
        switch (deviceInfo.status) {
            case 10:
                LogUtil.e("设备更新mesh成功");
                // Wraps the Telink device info in the app's own model, whose equals decides the
                // contains check below.
                com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo deviceInfo1 = new com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo(deviceInfo);
                // Status 10 adds the device to the mesh and saves it, once: a repeated event for
                // a device already there changes nothing. The on-screen list below is
                // de-duplicated by MAC address.
                if (!application.getMesh().devices.contains(deviceInfo1)) {
                    application.getMesh().devices.add(deviceInfo1);
                    application.getMesh().saveOrUpdate();
                }
                if (!lights.contains(deviceInfo.macAddress)) {
                    lights.add(deviceInfo.macAddress);
                    adapter.notifyDataSetChanged();
                }
                break;
            case 12:
                LogUtil.e("更新mesh失败");
                break;
            case 1:
                LogUtil.e("设备已连接");
                break;
            case 0:
                // Status 0 is updateMesh connecting to the light: nothing to do (an autoConnect
                // here would end the update); the light screen reconnects on resume.
                break;
            // Last case, so no break is needed.
            case 3:
                LogUtil.e("设备已登陆");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this activity so events no longer reach it after destruction.
        application.removeEventListener(this);
    }
}
