/*
 * Discovers peers over mDNS and reports those that share this mesh.
 */
package com.mivato;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

final class MdnsListener implements ServiceListener {

    private final String meshId;

    MdnsListener(ScanThread scanThread0, String meshId0) {

        meshId = meshId0;
    }

    @Override
    public final void serviceAdded(ServiceEvent event) {
        Log.e("Net2BtClient", "serviceAdded " + event.getName() + "---" + event.getType());
        String name = event.getName();
        // The name is cut at its first dot, and service info is requested for it. The answer comes
        // back through serviceResolved.
        if (name.indexOf(46) != -1) {
            name = name.split("\\.")[0];

        }
        Log.e("Net2BtClient", "name " + name);
        Net2BtClient.m_jmdns.requestServiceInfo("_Smart_Light._tcp.local.", name);
    }

    @Override
    public final void serviceRemoved(ServiceEvent event) {
        Log.e("Net2BtClient", "serviceRemoved " + event.getInfo().getName());
    }

    @Override
    public final void serviceResolved(ServiceEvent event) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        Log.e("Net2BtClient", "serviceResolved " + event.getInfo().getName());
        ServiceInfo info = event.getInfo();
        // A missing property gives null, which equals never matches, so services without it are
        // skipped.
        String hashCode = info.getPropertyString("mesh");
        String meshHash = Net2BtArg.hashMeshIdToBroadcast(meshId);
        Log.e("Net2BtClient", "get a info hashcode = " + hashCode);
        // Only report services that belong to the same mesh
        if (meshHash.equals(hashCode)) {
            // The mac field carries "ip:port" of the peer's first IPv4 address, and used is
            // written as the number 1. rssi is "0", type and stype are 238, and version is 1.
            String result = String.format("{\"mac\":\"%s:%d\",\"rssi\":\"%d\",\"used\":%d,\"type\":%d,\"stype\":%d,\"devAddr\":%d,\"version\":%d}", info.getInet4Addresses()[0].getHostAddress(), info.getPort(), 0, 1, 238, 238, 0, 1);
            Net2BtClient.foundCount = 1;
            bundle.putString("netScanResult", result);
            bundle.putInt("netScanFlag", Net2BtClient.foundCount);
            msg.setData(bundle);
            // foundCount and the JSON travel in a Bundle to Net2BtClient.scanHandler, which
            // handles the result on that handler's thread.
            Net2BtClient.scanHandler.sendMessage(msg);
        }
    }
}
