/*
 * Turns client-state messages queued on a looper into calls on the client's callback, made on that
 * looper's thread. The callback is read when each message is handled, so clearing it silences
 * messages already queued.
 */
package com.mivato;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ClientStateHandler extends Handler {
    /**
     * The client.
     */
    private Net2BtClient client;

    /**
     * Instantiates a new client state handler.
     *
     * @param client 客户端
     * @param looper the looper
     */
    ClientStateHandler(Net2BtClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // A bundle without client_state gives 0, the init state, which no case matches.
        int state = msg.getData().getInt("client_state");
        if (client.callback != null) {
            // The init, connecting and logging-in states have no case and produce no callback.
            switch (state) {
                case Net2BtArg.CLIENT_STATE_CONNECTED:
                    client.callback.onStateChanged(2);
                    break;
                case Net2BtArg.CLIENT_STATE_DISCONNECT:
                case Net2BtArg.CLIENT_STATE_SERVER_DISCONNET:
                    client.callback.onStateChanged(3);
                    break;
                // Login results go to onOperationStep rather than onStateChanged: logged in as
                // step 4, failure as step 5.
                case Net2BtArg.CLIENT_STATE_LOGINED:
                    client.callback.onOperationStep(4);
                    break;
                case Net2BtArg.CLIENT_STATE_ERROR:
                    client.callback.onStateChanged(15);
                    break;
                case Net2BtArg.CLIENT_STATE_LOGIN_FAIL:
                    client.callback.onOperationStep(5);
                default:
                    break;
            }
        }
    }
}
