package com.mivato;

/**
 * Reads the login characteristic
 */
final class ReadCharTask implements Runnable
{
    private BleGattSession device;

    ReadCharTask(BleGattSession _device)
    {
        device = _device;
    }

    @Override
    public final void run()
    {
        // The reply arrives in onCharacteristicRead and is handled by state under the login
        // characteristic branch.
        device.gatt.readCharacteristic(device.loginCharacteristic);
    }
}
