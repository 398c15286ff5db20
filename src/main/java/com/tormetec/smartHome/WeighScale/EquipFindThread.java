package com.tormetec.smartHome.WeighScale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Background thread that repeatedly starts a BLE scan and opens a GATT connection to each device
 * not yet recorded as connecting or connected.
 */
public class EquipFindThread extends Thread
{
	private final String MATCH_NAME = "machname";
	private HashMap<String, BluetoothDevice> deviceList;
	private Context context = null;
	
	/**
	 * Must be called before start(), because context is used for the toast, the enable intent and
	 * connectGatt.
	 */
	public void SetContext(Context c){ context = c; }

	private void connect(BluetoothDevice device) throws IOException {
		// This is the standard Serial Port Profile UUID; connect() blocks until the socket
		// connects or throws IOException.
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		BluetoothSocket clientSocket = device.createRfcommSocketToServiceRecord(uuid);
		clientSocket.connect();// 连接
	}

	private boolean openBluetoothAdapter() {
		boolean hasAdapter = false;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// jduge if the device support Bluetooth
		if (mBluetoothAdapter == null) {
			// device not support Bluetooth; this thread has no Looper, so the toast is shown from the main one
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "the drive not find bluetooth", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			// device support Bluetooth
			if (!mBluetoothAdapter.isEnabled()) {
				// The adapter is switched on directly, and the intent below also asks the user,
				// with a discoverable duration of 300 seconds.
				mBluetoothAdapter.enable();// default open Bluetooth
				// request enabling Bluetooth, with a discoverable duration extra
				Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enabler.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
				context.startActivity(enabler);
			}
			// Returns true whenever an adapter exists, even while it is still being enabled.
			hasAdapter = true;
		}
		return hasAdapter;
	}

	public void run() 
	{
		Thread.currentThread().setName("FindEquipThread");
		boolean bInit = openBluetoothAdapter();
		if (bInit == false)
			return;

		BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bAdapter == null)
			return;

		// The loop never exits: startLeScan is called again with the same callback every 5
		// seconds, and an interrupt is only logged.
		while (true) {
			bAdapter.startLeScan(mLeScanCallback);
			try {
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
		}

	}

	// 蓝牙扫描到一个设备的回调
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (device != null) {
				// Created on the first scan result, so it is null until a device has been seen.
				if (deviceList == null) {
					deviceList = new HashMap<String, BluetoothDevice>();
				}
				
				String deviceName = device.getName();
				String deviceAddr = device.getAddress();

				System.out.println(device.getName());

				// Only addresses not yet marked connecting or connected get a connect attempt.
				if (!deviceList.containsKey(deviceAddr))
				{
					deviceList.put(deviceAddr, device);
					device.connectGatt(context, false, mGattCallbacks);
				}
			}
		}
	};

	// Bluetooth connect callback
	private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
			final String TAG = "BluetoothGattCallback";
			Log.v(TAG, "Connection State Changed: " + (newState == BluetoothGatt.STATE_CONNECTED ? "Connected" : "Disconnected"));
			// 2 and 0 are the values of STATE_CONNECTED and STATE_DISCONNECTED.
			if (newState == 2)// BluetoothGatt.STATE_CONNECTED
			{
				// The address, recorded at the connect attempt, makes the scan callback skip this
				// device; removing it on disconnect, and closing the client, allows a new connection later.
				deviceList.put(gatt.getDevice().getAddress(), gatt.getDevice());
				gatt.discoverServices();
			} 
			else if (newState == 0)// BluetoothGatt.STATE_DISCONNECTED
			{
				deviceList.remove(gatt.getDevice().getAddress());
				gatt.close();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
			BluetoothGattService service = gatt
					.getService(UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"));
			// Only one GATT operation may be pending, so the loop asks for one read and each completed
			// read asks for the next.
			boolean reading = false;
			for (int i = 0; i < bluetoothGattServices.size(); i++) {
				BluetoothGattService bluetoothGattService = bluetoothGattServices.get(i);
				List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
				
				for (int j = 0; j < characteristics.size(); j++)
				{
					BluetoothGattCharacteristic bluetoothGattCharacteristic = characteristics.get(j);
					// Every characteristic of every service has notifications enabled; the first
					// readable one gets the read request.
					if (!reading)
						reading = gatt.readCharacteristic(bluetoothGattCharacteristic);
					gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);// 自动返回数据
				}
				
				
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue();
			// Each completed read immediately requests the next readable characteristic, after the
			// last one the first again, so reads repeat continuously.
			List<BluetoothGattCharacteristic> all = new ArrayList<BluetoothGattCharacteristic>();
			for (BluetoothGattService service : gatt.getServices())
				all.addAll(service.getCharacteristics());
			int at = all.indexOf(characteristic);
			for (int k = 1; k <= all.size() && !gatt.readCharacteristic(all.get((at + k) % all.size())); k++);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue();
		}

	};

}
