package com.mivato;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class NetScanResultHandler extends Handler {
	private final ScanListener callback;

	NetScanResultHandler(Looper arg1, ScanListener paramIScanListener) {
		super(arg1);
		this.callback = paramIScanListener;

	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);

		Bundle localBundle = msg.getData();
		int i = localBundle.getInt("netScanFlag");
		String scanResult = localBundle.getString("netScanResult");

		// Results after stopScan and messages without a result are dropped. An empty string still
		// passes; ScanThread uses it with flag 0 to report failure.
		if (Net2BtClient.scanning == true && scanResult != null) {
			this.callback.onScanChanged(i, scanResult);
		}

	}
}
