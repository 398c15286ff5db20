package com.mivato;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Semaphore;

/**
 * Write upgrade data to BLE in chunks with timing
 */
final class UpgradeWriteTask implements Runnable
{
    private final int totalLength;
    private final Semaphore done;
    private UpgradeSendThread upgradeThread;
    private int bytesSent;
    private int percent;
    private int lastPercent;

    UpgradeWriteTask(UpgradeSendThread _upgradeThread, int length, Semaphore finish)
    {
        upgradeThread = _upgradeThread;
        totalLength = length;
        done = finish;
        bytesSent = 0;
        percent = 0;
        lastPercent = 0;
    }

    @Override
    public final void run()
    {                
        // Same lock as onCharacteristicWrite, so queueStatus and the queue change together.
        synchronized (upgradeThread.device.sendQueue)
        {
            // queueStatus 0 is ready, 1 is a write in flight, -1 is failure and -2 is finished.
            // While 1, this tick sends nothing and polls again later.
            if(upgradeThread.device.queueStatus == 0)
            {                
                byte[] data = upgradeThread.device.sendQueue.poll();
                if (data == null)
                {                 
                    // An empty queue ends the upgrade only after the producer has set allQueued;
                    // otherwise the writer waits for more data.
                    if(upgradeThread.device.allQueued)
                        upgradeThread.device.queueStatus = -2;
                    Log.e("NovaBleSDK","queue empty!");
                } else if ((upgradeThread.device.gatt != null) && (upgradeThread.device.upgradeCharacteristic != null)) 
                {
                    upgradeThread.device.upgradeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    upgradeThread.device.upgradeCharacteristic.setValue(data);
                    upgradeThread.device.queueStatus = 1;
                    
                    if (!upgradeThread.device.gatt.writeCharacteristic(
                            upgradeThread.device.upgradeCharacteristic)) 
                    {
                        // A write that does not start stops the upgrade as failed.
                        upgradeThread.device.queueStatus = -1;                        
                    } else
                    {
                        // Each chunk is counted as 16 bytes of image data.
                        bytesSent += 16;
                        lastPercent = percent;
                        // Equivalent to bytesSent * 80 / total, so progress tops out at 80. For
                        // example, 4000 of 8000 bytes gives 5000 / 125 = 40.
                        percent = (bytesSent * 100 * 100 / totalLength) / 125;
                        // A message is sent only when the percent changes.
                        if (lastPercent != percent)
                        {
                            Bundle b = new Bundle();
                            Message msgstatus = new Message();
                            b.putInt("UPGRADE_PERSENT", percent);
                            b.putInt("UPGRADE_FLG", 1); // dealing with
                            msgstatus.setData(b);
                            upgradeThread.handler.sendMessage(msgstatus);
                        }
                    }
                }
            }
            // A negative state stops rescheduling and releases the waiting thread once.
            if (upgradeThread.device.queueStatus >= 0)
                upgradeThread.handler.postDelayed(this, upgradeThread.sendIntervalMs);
            else
                done.release();
        }
    }
}
