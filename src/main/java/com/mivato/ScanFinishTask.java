/*
 * Ends a scan when run: if a scan is still active, it reports status 2 with the device JSON, or 0
 * with null when no device was found, and then stops scanning.
 */
package com.mivato;

import android.util.Log;

final class ScanFinishTask implements Runnable
{

    @Override
    public final void run()
    {
        if (!ELBtService.scanning)
        {
            ELBtService.mainHandler.removeCallbacks(this);
        } else
        {
            Log.e("LedoBleSDK", (new StringBuilder("scan finish!Count:")).append(ELBtService.devices.size()).toString());
            if (ELBtService.devices.size() > 0)
            {
                ELBtService.scanListener.onScanChanged(2, ELBtService.getDevicesJson());
            } else
            {
            	ELBtService.scanListener.onScanChanged(0,null);
            }
            ELBtService.stopScan();
            // Removes any further pending posts of this task from mainHandler.
            ELBtService.mainHandler.removeCallbacks(this);
        }
    }

}
