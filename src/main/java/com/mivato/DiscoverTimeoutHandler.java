/*
 * Runs when service discovery times out. It logs whether the notify characteristic is still
 * missing, disconnects the session's gatt, and reports state 6, as a failed discovery does.
 */
package com.mivato;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Timeout handler for service discovery
 */
final class DiscoverTimeoutHandler extends Handler
{
    private DiscoverServicesTask discoverTask;

    DiscoverTimeoutHandler(DiscoverServicesTask _task)
    {
        discoverTask = _task;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        Log.e("NovaBleSDK",
                new StringBuilder("discoverServices Timeout 2!!!! notifyChar=")
                        .append(discoverTask.device.notifyCharacteristic == null).toString());
        discoverTask.device.gatt.disconnect();
        discoverTask.device.callbacks.onStateChanged(6);
        super.handleMessage(msg);
    }
}
