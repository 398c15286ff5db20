/*
 * Delivers upgrade progress and results on the main looper. UPGRADE_FLG 1 forwards UPGRADE_PERSENT
 * to upgradeCallBack. Any other flag, which is 2 for finished or 0 for failure from
 * UpgradeSendThread, is dispatched as code 5 with that flag.
 */
package com.mivato;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Progress handler for firmware upgrade callbacks
 */
final class UpgradeProgressHandler extends Handler
{
    private UpgradeSendThread upgradeThread;

    UpgradeProgressHandler(UpgradeSendThread _upgradeThread, Looper mainLooper)
    {
        super(mainLooper);
        upgradeThread = _upgradeThread;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        Bundle b = msg.getData();
        int upgradeFlag = b.getInt("UPGRADE_FLG");
        if (upgradeFlag == 1) // dealing with
        {
            int pressent = b.getInt("UPGRADE_PERSENT");
            upgradeThread.device.sdk.ledoCb.upgradeCallBack(1, pressent);
        } else
        {
            upgradeThread.device.sdk.dispatchCallback(upgradeThread.device.self, 5, upgradeFlag, null);
        }
    }
}
