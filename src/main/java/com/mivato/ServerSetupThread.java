/*
 * Starts the network side of Net2BtServer on its own thread and then polls it.
 */
package com.mivato;

import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

final class ServerSetupThread extends Thread {

    private Net2BtServer server;

    ServerSetupThread(Net2BtServer server0) {
        server = server0;
    }

    @Override
    public final void run() {
        try {
            // The channel is non-blocking and registered for accept events (interest 16 is
            // OP_ACCEPT). It is bound to port 6666 before the service is advertised, so peers that
            // resolve the service find the port open.
            server.m_sel = Selector.open();
            server.m_ssc = ServerSocketChannel.open();
            server.m_ssc.configureBlocking(false);
            server.m_ssc.socket().setReuseAddress(true);
            server.m_ssc.socket().bind(new InetSocketAddress(6666));
            server.m_ssc.register(server.m_sel, 16);
            Log.e("Net2BtServer", "Ip:" + server.localIp);
            server.m_jmdns = JmDNS.create(Inet4Address.getByName(server.localIp));
            HashMap values = new HashMap();
            String hashCode = Net2BtArg.hashMeshIdToBroadcast(server.meshId);
            Log.e("Net2BtServer", "hash code" + hashCode);
            // The mesh hash goes into the service's "mesh" property, which MdnsListener compares
            // with its own hash.
            values.put("mesh", hashCode);
            server.serviceInfo = ServiceInfo.create("_Smart_Light._tcp.local.", "Smart_Light", 6666, 0, 0, values);
            server.m_jmdns.registerService(server.serviceInfo);
            try {
                while (true) {
                    try {
                        // A failing poll is only printed. Any other exception, including an
                        // interrupt during the sleep, ends the loop.
                        Net2BtServer.procServer(server);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Thread.sleep(50);
                }
            } catch (Exception e2) {
                Log.e("Net2BtServer", "catch a interruption thread exit");
                e2.printStackTrace();
            }
        } catch (IOException e3) {
            e3.printStackTrace();
            LedoBleSDK.getInstance().stopNet2BtServer();
            Log.e("Net2BtServer", "catch a IOException thread exit");
        }
    }
}
