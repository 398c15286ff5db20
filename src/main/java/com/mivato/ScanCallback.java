/*
 * Wraps each BLE scan result, together with the helper's service, in a BleScanResult and posts it
 * as a message to ELBtService.callbackHandler, so the processing runs on that handler's looper.
 */
package com.mivato;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

final class ScanCallback
    implements BluetoothAdapter.LeScanCallback
{
	private BtHelper bh;
	
	ScanCallback(BtHelper btHelper)
	{
		bh = btHelper;
	}
	
    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte scanRecord[])
    {
        Log.e("LedoBleSDK", "scan");
        Message message = new Message();
        Bundle bundle = new Bundle();
        BleScanResult scanresult = new BleScanResult(bh.service, device, rssi, scanRecord);
        // BleScanResult must be Serializable to go into the Bundle.
        bundle.putSerializable("SCAN_BLEDEV", scanresult);
        message.setData(bundle);
        // The handler is read from the static field on each call; BtHelper's constructor sets that
        // field.
        ELBtService.callbackHandler.sendMessage(message);
    }

}
