/*
 * Reads one given characteristic on the session's gatt. The reply arrives in
 * BleGattCallback.onCharacteristicRead.
 */
package com.mivato;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

/**
 * Read characteristic from GATT
 */
final class ReadCharacteristicTask implements Runnable
{
    private BleGattSession device;
    private final BluetoothGattCharacteristic characteristic;
    private final Handler handler;

    ReadCharacteristicTask(BleGattSession _device, BluetoothGattCharacteristic _characteristic, Handler _handler)
    {
        device = _device;
        characteristic = _characteristic;
        handler = _handler;
    }

    @Override
    public final void run()
    {
        device.gatt.readCharacteristic(characteristic);
        // Drops any other pending posts of this same task on the handler, so queued duplicates do
        // not read again.
        handler.removeCallbacks(this);
    }
}
