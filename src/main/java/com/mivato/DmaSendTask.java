/*
 * Resends pendingData on retryHandler every retryDelay ms, counting pendingIndex down. Starting
 * from 3 gives writes at 2, 1 and 0. The fourth run reaches -1, then clears the data and resets
 * the index and delay to 0.
 */
package com.mivato;

import android.util.Log;

/**
 * DMA send task - resends pending data on a timer
 */
final class DmaSendTask implements Runnable
{
    private BleGattSession device;

    DmaSendTask(BleGattSession _device)
    {
        device = _device;
    }

    @Override
    public final void run()
    {
        device.pendingIndex--;
        if(device.pendingIndex < 0)
        {
            device.retryHandler.removeCallbacks(this);
            BleGattSession.clearPendingData(device, null);
            device.pendingIndex = 0;
            BleGattSession.clearRetryDelay(device, 0);
            Log.e("NovaBleSDK","DMA Send finish!");
        }else
        {
            device.writeMain(device.pendingData, false, 1);
            device.retryHandler.postDelayed(this, device.retryDelay);
        }
    }
}
