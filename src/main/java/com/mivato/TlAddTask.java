package com.mivato;

import android.util.Log;

/**
 * TL Add operation: sends the TL device data in steps 500 ms apart, then reads the result
 */
final class TlAddTask implements Runnable
{
    private BleGattSession device;
    private final int devAddr;
    private final String name;
    private final String password;
    private final String ltk;
    
    TlAddTask(BleGattSession _device, int _devAddr, String _name, String _password, String _ltk)
    {
        device = _device;
        devAddr = _devAddr;
        name = _name;
        password = _password;
        ltk = _ltk;
    }

    @Override
    public final void run()
    {
        // Assumes tlAddStep starts at 0. With a nonzero address the runs are: address, parts 0, 1
        // and 2, then the read, 500 ms apart. With a zero address the address step is skipped and
        // part 0 is sent in the first run.
        if (devAddr != 0 && device.tlAddStep == 0)
        {
            Log.e("NovaBleSDK", "@@@@@@@@@@@@@@@@@@@@@ devAddr:" + devAddr);
            byte[] tlData = ELBtBridge.getInstance().setTlDevAddrData(device.getMac(), devAddr);
            Log.e("NovaBleSDK", "#####################");                            
            device.writeMain(tlData, true, 2);
        } else if(device.tlAddStep == 0)
            device.tlAddStep++;
        
        // tlAddStep 1 to 3 sends part tlAddStep - 1; reaching 4 reads the login characteristic
        // and stops rescheduling.
        if (device.tlAddStep > 0 && device.tlAddStep < 4)
        {
            Log.e("NovaBleSDK", "*********");
            byte[] data = ELBtBridge.getInstance().setTlAddData(device.getMac(), device.tlAddStep - 1,name,password,ltk);
            BleGattSession.writeData(device, data, true, 2, device.loginCharacteristic);
        } else if (device.tlAddStep >= 4)
        {
            device.gatt.readCharacteristic(device.loginCharacteristic);        
            device.handler.removeCallbacks(this);
            return;
        } 
        
        device.tlAddStep++;
        device.handler.postDelayed(this, 500);
        Log.e("NovaBleSDK", "restart timer");
    }
}
