/*
 * Calls Net2BtClient.procClient every 50 ms on its own thread until the thread is interrupted.
 */
package com.mivato;

import android.util.Log;

import java.io.IOException;

final class ClientPollThread extends Thread {

    private Net2BtClient client;

    ClientPollThread(Net2BtClient client0) {
        client = client0;
    }

    @Override
    public final void run() {
        try {
            while (true) {
                try {
                    client.procClient();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("Net2BtClient", "client Thread======== err");
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException e2) {
            Log.e("Net2BtClient", "client Thread interrupt");
        }
    }
}
