/*
 * Passes scan results, received on the main looper, to the ScanListener only while a scan is
 * active.
 */
package com.mivato;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class NetScanResultHandler extends Handler {
	private final ScanListener callback;

	NetScanResultHandler(Looper looper, ScanListener listener) {
		super(looper);
		this.callback = listener;

	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);

		Bundle data = msg.getData();
		int flag = data.getInt("netScanFlag");
		String scanResult = data.getString("netScanResult");

		// ScanThread's failure messages carry flag 0 and a non-null result, so they pass this
		// check while scanning is on.
		if (Net2BtClient.scanning == true && scanResult != null) {
			this.callback.onScanChanged(flag, scanResult);
		}

	}
}
