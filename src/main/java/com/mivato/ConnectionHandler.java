/*
 * Accepts one TCP client at a time while the owning SocketServer is listening. Each UTF-8 line it
 * receives goes to revConfigCallback with code 2.
 */
package com.mivato;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

final class ConnectionHandler implements Runnable {

    private SocketServer server;

    ConnectionHandler(SocketServer server0) {

        server = server0;
    }

    @Override
    public final void run() {
        while (server.listening) {
            try {
                Socket socket = server.serverSocket.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                while (!socket.isClosed()) {
                    String acceptStr = in.readLine();
                    Log.e("LedoBleSDK", "acceptStr=======" + acceptStr);
                    // End of stream or an "end" line closes this client and returns to accept.
                    if (acceptStr == null || acceptStr.equals("end")) {
                        break;
                    }

                    LedoBleSDK.getInstance().ledoCb.revConfigCallback(2, acceptStr);
                }
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
