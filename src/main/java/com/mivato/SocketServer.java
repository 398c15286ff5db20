/*
 * Holds a server socket and the listening flag that ConnectionHandler's accept loop checks;
 * beginListen starts that loop on a new thread.
 */
package com.mivato;

import java.io.IOException;
import java.net.ServerSocket;

public class SocketServer {
    boolean listening = true;
    ServerSocket serverSocket;

    public SocketServer(int portNo) {
        try {
            this.serverSocket = new ServerSocket(portNo);
        } catch (IOException e) {
            e.printStackTrace();
            // Without a server socket there is nothing to listen on.
            this.listening = false;
        }
    }

    public void beginListen() {
        new Thread(new ConnectionHandler(this)).start();
    }

    public void closeSocket() {
        try {
            // The flag is cleared before closing, so when the blocked accept fails, the loop sees
            // it and exits.
            this.listening = false;
            if (this.serverSocket != null)
                this.serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
