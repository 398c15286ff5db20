package com.mivato;

/**
 * Reports the connection ready once notifications have been enabled
 */
final class NotifyEnableTask implements Runnable
{
    private BleGattCallback gattCallback;

    NotifyEnableTask(BleGattCallback _gattCallback)
    {
        gattCallback = _gattCallback;
    }

    @Override
    public final void run()
    {
        // Reports state 2 only if the notify characteristic is still set; a disconnect during the
        // delay clears it.
        if(gattCallback.device.notifyCharacteristic != null)
        {
            gattCallback.device.callbacks.onStateChanged(2);
        }        
        gattCallback.device.handler.removeCallbacks(this);
    }
}
