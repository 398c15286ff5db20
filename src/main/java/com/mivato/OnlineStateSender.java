package com.mivato;

/**
 * The Class OnlineStateSender.
 */
final class OnlineStateSender implements Runnable {

    /**
     * The client.
     */
    private Net2BtClient client;

    /**
     * Instantiates a new online state sender.
     *
     * @param client 客户端
     */
    OnlineStateSender(Net2BtClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        // Finishes the collected lightState, sends it as type 4, then clears it so the next batch
        // starts empty.
        client.lightState = BtHelper.closeBracket(client.lightState);
        client.sdk.dispatchCallback(null, 4, 1, client.lightState);
        client.lightState = null;
    }
}
