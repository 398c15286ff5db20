/*
 * Opens a TCP connection and sends text over it.
 */
package com.mivato;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

final class SocketClient {

    /**
     * This field is static, so send always writes to the socket of the most recent constructor
     * call.
     */
    static Socket socket;

    SocketClient(String ip, int port) {

        // Cleared first, so a failed connect leaves no socket of an earlier peer.
        socket = null;
        try {
            // The connection always goes to port 41440.
            socket = new Socket(ip, 41440);
            Log.e("LedoBleSDK", "Client is created! site:" + ip + " port:" + 41440);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false when no socket exists or the output stream cannot be obtained. No line
     * terminator is added to the text.
     */
    static Boolean send(String json) {
        Boolean result = false;

        if (socket == null) {
            return result;
        }
        try {
            PrintWriter pw = new PrintWriter(socket.getOutputStream());
            pw.write(json);
            pw.flush();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}
