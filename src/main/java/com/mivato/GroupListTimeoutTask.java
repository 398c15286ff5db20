package com.mivato;

/**
 * The Class GroupListTimeoutTask.
 */
final class GroupListTimeoutTask implements Runnable {

    /**
     * The client.
     */
    private Net2BtClient client;

    /**
     * Instantiates a new group list timeout task.
     *
     * @param client 客户端
     */
    GroupListTimeoutTask(Net2BtClient client) {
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
