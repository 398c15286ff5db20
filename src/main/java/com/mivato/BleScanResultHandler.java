/*
 * Receives scan results posted as messages and logs them. Each device new to the shared
 * ELBtService device list, keyed by address, is added to it, and the scan listener is told while a
 * scan is running.
 */
package com.mivato;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class BleScanResultHandler extends Handler
{

	BleScanResultHandler(BtHelper btHelper, Looper looper) {
		super(looper);
	}

	@Override
	public final void handleMessage(Message msg)
	{
		Object scanned = msg.getData().getSerializable("SCAN_BLEDEV");
		if (scanned != null)
		{
			BleScanResult result = (BleScanResult) scanned;
			BluetoothDevice device = result.device;
			int rssi = result.rssi;
			byte data[] = result.data;
			String summary = (new StringBuilder(String.valueOf(device.getName()))).append("\n").append(device.getAddress()).append("\n").append(rssi).toString();
			Log.e("LedoBleSDK", summary);
			BtHelper.logHex("LedoBleSDK", data);
			// Addresses already in the list are skipped, so repeated advertisements from one
			// device add it only once.
			if (ELBtService.findDevice(device.getAddress()) == null)
			{
				BleDeviceInfo info = BleDeviceInfo.parse(device, data, rssi);
				// Records that BleDeviceInfo.parse rejects with null are dropped without notice.
				if (info != null)
				{
					ELBtService.devices.add(info);
					if (ELBtService.scanning)
					{
						ELBtService.scanListener.onScanChanged(1, ELBtService.getDevicesJson());
					}
				}
			}
		}
		super.handleMessage(msg);
	}
}
