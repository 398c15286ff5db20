/*
 * Issues one read of the write characteristic. The reply drives the state 9 and state 10 loops in
 * onCharacteristicRead, and later posts of this task are removed.
 */
package com.mivato;

import android.os.Handler;

/**
 * Reads the write characteristic once
 */
final class ReadSwitchReplyTask implements Runnable
{
    private BleGattSession device;
    private final Handler handler;

    ReadSwitchReplyTask(BleGattSession _device, Handler _handler)
    {
        device = _device;
        handler = _handler;
    }

    @Override
    public final void run()
    {
        device.gatt.readCharacteristic(device.writeCharacteristic);
        handler.removeCallbacks(this);
    }
}
