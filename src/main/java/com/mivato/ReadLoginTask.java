/*
 * Reads the login characteristic, whose reply onCharacteristicRead handles in states 5 and 2.
 */
package com.mivato;

/**
 * Reads the login characteristic
 */
final class ReadLoginTask implements Runnable
{
    private BleGattSession device;

    ReadLoginTask(BleGattSession _device)
    {
        device = _device;
    }

    @Override
    public final void run()
    {
        device.gatt.readCharacteristic(device.loginCharacteristic);
    }
}
