package com.mivato;

/**
 * The Class LightStateTimeoutTask.
 */
final class LightStateTimeoutTask implements Runnable {

    /**
     * The client.
     */
    private Net2BtClient client;

    /**
     * Instantiates a new light state timeout task.
     *
     * @param client 客户端
     */
    LightStateTimeoutTask(Net2BtClient client) {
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
