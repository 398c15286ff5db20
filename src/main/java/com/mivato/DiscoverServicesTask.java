/*
 * Starts GATT service discovery for the session unless services are already cached, in which case
 * it reports state 2 at once. Before calling discoverServices it arms a 5000 ms TimeoutTimer.
 * onServicesDiscovered or a disconnect cancels it, and otherwise it disconnects and reports state
 * 6.
 */
package com.mivato;

import android.util.Log;

/**
 * Discover BLE services with timeout handling
 */
final class DiscoverServicesTask implements Runnable
{
    BleGattSession device;

    DiscoverServicesTask(BleGattSession _device)
    {
        device = _device;
    }

    @Override
    public final void run()
    {
        if(device.gatt.getServices() != null && device.gatt.getServices().size() > 0)
        {
            Log.e("NovaBleSDK"," had gatt services!!!!");
            device.callbacks.onStateChanged(2);            
        }else
        {
            Log.e("NovaBleSDK","do discoverServices!!!!"); 
            device.discoveryTimeout = new TimeoutTimer(new DiscoverTimeoutHandler(this), 5000);
            device.gatt.discoverServices();
            device.handler.removeCallbacks(this);
        }
    }
}
