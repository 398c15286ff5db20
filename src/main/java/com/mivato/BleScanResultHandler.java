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
		// This runs on the main looper, so the device list is changed only on that thread.
		Object obj = msg.getData().getSerializable("SCAN_BLEDEV");
		if (obj != null)
		{
			BleScanResult result = (BleScanResult) obj;
			BluetoothDevice bluetoothdevice1 = result.device;
			int i = result.rssi;
			byte abyte0[] = result.data;
			String obj1 = (new StringBuilder(String.valueOf(bluetoothdevice1.getName()))).append("\n").append(bluetoothdevice1.getAddress()).append("\n").append(i).toString();
			Log.e("LedoBleSDK", obj1);
			BtHelper.logHex("LedoBleSDK", abyte0);
			// Devices are deduplicated by address. One that fails to parse is not stored, so it is
			// parsed again on every advertisement.
			if (ELBtService.findDevice(bluetoothdevice1.getAddress()) == null)
			{
				BleDeviceInfo info = BleDeviceInfo.parse(bluetoothdevice1, abyte0, i);
				if (info != null)
				{
					ELBtService.devices.add(info);
					// Results that arrive after the scan stops are still stored, but they are not
					// reported.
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
