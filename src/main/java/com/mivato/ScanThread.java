/*
 * Runs one mDNS scan for a mesh: it creates the shared JmDNS instance if needed, listens for the
 * service type through an MdnsListener for scanDurationMs, then removes the listener. The only
 * messages sent from here are failures, as flag 0 to scanHandler: when JmDNS cannot be created, or
 * when the found count at the end is anything other than exactly 1.
 */
package com.mivato;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;

import javax.jmdns.JmDNS;

final class ScanThread extends Thread {
	private final String hostAddress;
	private final int scanDurationMs;
	private final String meshId;

	ScanThread(String hostAddress, int scanDurationMs, String meshId) {
		this.hostAddress = hostAddress;
		this.scanDurationMs = scanDurationMs;
		this.meshId = meshId;
	}

	@Override
	public final void run() {

		Message msg = new Message();
		Bundle bundle = new Bundle();

		Net2BtClient.foundCount = 0;
		try {
			if (Net2BtClient.m_jmdns == null) {
				Net2BtClient.m_jmdns = JmDNS.create(Inet4Address
						.getByName(this.hostAddress));
			}

			if (Net2BtClient.m_jmdns == null) {

				bundle.putInt("netScanFlag", 0);
				bundle.putString("netScanResult", "");
				msg.setData(bundle);

				Net2BtClient.scanHandler.sendMessage(msg);
				return;

			}

			Log.e("Net2BtClient", "scanServer ==== scan thread");

			Net2BtClient.mdnsListener = new MdnsListener(this,
					this.meshId);

			Net2BtClient.m_jmdns.addServiceListener(
					"_Smart_Light._tcp.local.", Net2BtClient.mdnsListener);

		} catch (IOException e) {
			Log.e("Net2BtClient", "create a mdns error");

			e.printStackTrace();

			bundle.putInt("netScanFlag", 0);
			bundle.putString("netScanResult", "");
			msg.setData(bundle);

			Net2BtClient.scanHandler.sendMessage(msg);
			return;
		}
		try {
			// stopScan interrupts this sleep, which ends the scan early but still runs the cleanup
			// below.
			Thread.sleep(this.scanDurationMs);
		} catch (InterruptedException e) {
		}

		Log.e("Net2BtClient", "stop scan \n");

		Net2BtClient.m_jmdns.removeServiceListener(
				"_Smart_Light._tcp.local.", Net2BtClient.mdnsListener);
		Net2BtClient.m_jmdns.unregisterAllServices();
		// No match and several matches both report flag 0.
		if (Net2BtClient.foundCount != 1) {

			bundle.putInt("netScanFlag", 0);
			bundle.putString("netScanResult", "");
			msg.setData(bundle);

			Net2BtClient.scanHandler.sendMessage(msg);

		}

	}
}
