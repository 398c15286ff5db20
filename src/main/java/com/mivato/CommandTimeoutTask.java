/*
 * Handles the expiry of a command on a BleGattSession by reporting failure for whatever the
 * session's state says is pending.
 */
package com.mivato;

final class CommandTimeoutTask implements Runnable {

    private BleGattSession gattSession;

    CommandTimeoutTask(BleGattSession gattSession0) {
        gattSession = gattSession0;
    }

    @Override
    public final void run() {
        // Each state maps to a callback code: 2 gives 0, 3 gives 2, 12 gives 9, 13 gives 10, and
        // 14 gives 11, all with status 0. State 5 reports step 15 instead, and any other state
        // reports nothing.
        if (gattSession.state == 2) {
            gattSession.sdk.dispatchCallback(gattSession.self, 0, 0, null);
        } else if (gattSession.state == 5) {
            gattSession.callbacks.onOperationStep(15);
        } else if (gattSession.state == 3) {
            gattSession.sdk.dispatchCallback(gattSession.self, 2, 0, null);
        } else if (gattSession.state == 4) {
            // For group queries, the partial response is passed through closeBracket and reported
            // with status 1.
            gattSession.netGroupResponse = BtHelper.closeBracket(gattSession.netGroupResponse);
            gattSession.sdk.dispatchCallback(gattSession.self, 4, 1, gattSession.netGroupResponse);
        } else if (gattSession.state == 8) {
            gattSession.groupResponse = BtHelper.closeBracket(gattSession.groupResponse);
            gattSession.sdk.dispatchCallback(gattSession.self, 3, 1, gattSession.groupResponse);
        } else if (gattSession.state == 11) {
            // For state 11, status 1 is reported only when a first part exists and the bridge says
            // the alarm data is complete.
            if (gattSession.firstPart == null) {
                gattSession.sdk.dispatchCallback(gattSession.self, 8, 0, null);
            } else if (!ELBtBridge.getInstance().getAlarmDataIsEnd(gattSession.getMac(), gattSession.firstPart)) {
                gattSession.sdk.dispatchCallback(gattSession.self, 8, 0, null);
            } else {
                gattSession.sdk.dispatchCallback(gattSession.self, 8, 1, null);
            }
        } else if (gattSession.state == 12) {
            gattSession.sdk.dispatchCallback(gattSession.self, 9, 0, null);
        } else if (gattSession.state == 13) {
            gattSession.sdk.dispatchCallback(gattSession.self, 10, 0, null);
        } else if (gattSession.state == 14) {
            gattSession.sdk.dispatchCallback(gattSession.self, 11, 0, null);
        }

        // Drops any further copies of this task still posted to the handler.
        gattSession.handler.removeCallbacks(this);
    }
}
