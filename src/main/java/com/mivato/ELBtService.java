/*
 * Android Service that holds the Bluetooth adapter and runs timed BLE scans, keeping most of its
 * state in static fields that the SDK classes share. startScan clears the device list, posts a
 * ScanFinishTask after the timeout and starts an LE scan with scanCallback. stopScan stops the
 * scan and cancels pending handler work. isBLE has to run before scanning because it sets
 * bluetoothAdapter, and getInstance returns null until onCreate has run.
 */
package com.mivato;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class ELBtService extends Service {
    private static BluetoothAdapter bluetoothAdapter;
    private static BluetoothManager bluetoothManager;
    private static ELBtService instance;
    /**
     * Raw list of BleDeviceInfo. findDevice and getDevicesJson cast each element to that type.
     */
    static ArrayList devices = new ArrayList();
    static BluetoothAdapter.LeScanCallback scanCallback = null;
    static boolean scanning = false;
    static ScanListener scanListener = null;
    static Handler callbackHandler = null;
    /**
     * Created when the class is initialised, so it binds to the looper of the thread that first
     * uses the class.
     */
    static Handler mainHandler = new Handler();

    static ELBtService getInstance() {
        return instance;
    }

    static BleDeviceInfo findDevice(String mac) {
        // Compares mac against each device's MAC, ignoring case, and returns the first match or null.
        for (int i = 0; i < devices.size(); i++) {
            BleDeviceInfo deviceInfo = (BleDeviceInfo) devices.get(i);
            if (deviceInfo.getMac().equalsIgnoreCase(mac)) {
                return deviceInfo;
            }
        }
        return null;
    }

    //开始扫描，timeout 毫秒后执行 ScanFinishTask
    static boolean startScan(final int timeout, ScanListener listener) {

        //如果已经在开启扫描之中，那就返回false，不再次开启扫描
        if (scanning) {
            return false;
        }

        scanListener = listener;
        //清空devices列表，用于保存新扫描到的设备
        devices.clear();

        // The timeout is posted before the scan starts. stopScan removes it, so it cannot end a
        // later scan.
        mainHandler.postDelayed(new ScanFinishTask(), timeout);

        //如果没有处于扫描之中，那就将标记赋值为true ，标示现在开始执行扫描
        scanning = true;
        // scanning is already true here, so a second startScan made before the scan stops returns
        // false.
        bluetoothAdapter.startLeScan(scanCallback);
        Log.e("LedoBleSDK", "start scan");
        return true;
    }

    static void stopScan() {
        Log.e("LedoBleSDK", "stopScan:" + scanning);
        if (scanning) {
            bluetoothAdapter.stopLeScan(scanCallback);
            scanning = false;
            // Passing null removes every callback and message on mainHandler, not only the
            // ScanFinishTask.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    //用逗号拼接所有已扫描到的设备
    static String getDevicesJson() {
        // The result has no brackets: two devices give "A,B", where A and B are their toJson
        // strings. An empty list gives an empty string. ScanResultHandler adds the brackets.
        String result = "";
        for (int i = 0; i < devices.size(); i++) {
            if (i != 0) {
                result = result + ",";
            }
            result = result + ((BleDeviceInfo) devices.get(i)).toJson();
        }
        return result;
    }

    //没有蓝牙适配器返回0,蓝牙处于开启状态返回1,蓝牙未开启则尝试开启并返回2
    private static int enableBluetooth() {
        if (bluetoothAdapter == null) {
            return 0;
        } else if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            return 2;
        } else {
            return 1;
        }
    }

    public int isBLE() {
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                return 0;
            new BtHelper(this);
            bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            //如果已经在支持蓝牙的手机上开启蓝牙了，那就返回1，如果没开启返回2，不支持返回0
            int i = enableBluetooth();
            if (i == 2) {
                // enable() only requests the switch, so the calling thread waits two seconds
                // before checking again.
                Thread.sleep(2000L);
                Log.e("LedoBleSDK", "sleep finish=============");
                //等待蓝牙打开后再次检查，仍未开启则返回3
                if (enableBluetooth() != 1) {
                    i = 3;
                }
            } else {
                Log.e("LedoBleSDK", "isReady == OPENBLE else=============" + i);
            }
            return i;
        } catch (Exception e) {
            return 0;
        }
    }

    //下面这一段是系统操作Service的流程
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes the running service for getInstance.
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
