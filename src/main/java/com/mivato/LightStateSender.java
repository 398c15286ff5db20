package com.mivato;

/**
 * The Class LightStateSender.
 */
final class LightStateSender implements Runnable {

    /**
     * The client.
     */
    private Net2BtClient client;

    /**
     * Instantiates a new light state sender.
     *
     * @param client 客户端
     */
    LightStateSender(Net2BtClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        // Finishes the collected grpList, sends it as type 3, then clears it so the next batch
        // starts empty.
        client.grpList = BtHelper.closeBracket(client.grpList);
        client.sdk.dispatchCallback(null, 3, 1, client.grpList);
        client.grpList = null;
    }
}
