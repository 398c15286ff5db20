package com.mivato;

/**
 * Sends the pending command parts one after another
 */
final class CommandPartsTask implements Runnable
{
    private BleGattSession device;

    CommandPartsTask(BleGattSession _device)
    {
        device = _device;
    }

    /**
     * Sends at most one part per run, in the order first, second, third. A null part counts as
     * already sent. When a later part is still pending, this task runs again in 500 ms; otherwise
     * the state task follows in 1000 ms.
     */
    @Override
    public final void run()
    {
        if(device.firstPart != null)
        {
            device.writeMain(device.firstPart, true, 2);
            device.firstPart = null;
            if(device.secondPart != null)
                device.handler.postDelayed(device.partsTask, 500);            
            else
                device.handler.postDelayed(device.stateTask, 1000);
        }else if(device.secondPart != null)
        {
            device.writeMain(device.secondPart, true, 2);
            BleGattSession.clearSecondPart(device, null);
            if(device.thirdPart != null)
                device.handler.postDelayed(device.partsTask, 500);            
            else
                device.handler.postDelayed(device.stateTask, 1000);
        }else if(device.thirdPart != null)
        {
            device.writeMain(device.thirdPart, true, 2);
            BleGattSession.clearThirdPart(device, null);
            device.handler.postDelayed(device.stateTask, 1000);
        }else
        {
            // With no part pending, the run reports result 9 with status 1 and no data.
            device.sdk.dispatchCallback(device.self, 9, 1, null);
        }        
    }
}
