package com.mivato;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 * Firmware upgrade thread - sends firmware data in chunks over BLE
 */
final class UpgradeSendThread extends Thread
{
    int sendIntervalMs;
    Handler handler;
    BleGattSession device;
    private InputStream inputStream;

    UpgradeSendThread(BleGattSession _device, InputStream is, int _sendIntervalMs)
    {
        device = _device;
        inputStream = is;
        sendIntervalMs = _sendIntervalMs;
        // Sending is never faster than one chunk per 55 ms.
        if (sendIntervalMs < 55)
            sendIntervalMs = 55;
    }

    @Override
    public final void run()
    {
        int byteLen;
        byte[] initData;
        byte[] sendData;
        // Reset so that a -1 or -2 left from an earlier upgrade does not stop the writer
        // immediately.
        device.queueStatus = 0;
        Semaphore finish = new Semaphore(0);
        try
        {
            // The available() length is taken as the image length and becomes the progress total.
            byteLen = inputStream.available();
            initData = new byte[byteLen];
            try
            {
                // One read may return fewer bytes than available() gave, so the image is read
                // until the buffer is full.
                new DataInputStream(inputStream).readFully(initData);
                ELBtBridge.getInstance().setUpgradeInitData(initData, byteLen);

            } catch (IOException e)
            {
                e.printStackTrace();
            } finally
            {
                try
                    {
                        inputStream.close();
                    } catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
            }
            
            // One 20-byte buffer is reused by the bridge for every chunk.
            sendData = new byte[20];
            initData = ELBtBridge.getInstance().setUpgradeSendData(sendData);
            handler = new UpgradeProgressHandler(this, Looper.getMainLooper());
            device.sendQueue = new LinkedList<byte[]>();
            
            boolean ret = BleGattSession.queueData(device, initData, true);
            // allQueued false means more data may still be queued; the writer only finishes once
            // allQueued is true and the queue is empty.
            device.allQueued = false;            
            
            // The writer runs on the main looper, while this thread keeps filling the queue.
            handler.postDelayed(new UpgradeWriteTask(this, byteLen, finish), sendIntervalMs);
            while (ret)
            {
                byte[] nextData = ELBtBridge.getInstance().setUpgradeSendData(sendData);
                // Null from the bridge means every chunk is queued; allQueued lets the writer mark
                // completion when the queue drains.
                if (nextData == null)
                {
                    device.allQueued = true;
                    break;
                }
                ret = BleGattSession.queueData(device, nextData, true);
                if (!ret)
                {
                    break;
                }
                try
                    {
                        // Sleeping 5 ms less than the send interval keeps the producer slightly
                        // ahead of the writer.
                        Thread.sleep(sendIntervalMs - 5);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
            }

            try
                {
                    // Released by the writer once queueStatus turns negative.
                    finish.acquire();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

            Bundle b = new Bundle();
            Message msgstatus = new Message();
            // -2 reports status 2; anything else, including -1, reports status 0.
            if (device.queueStatus == -2)
            {// all data has been sent
                b.putInt("UPGRADE_FLG", 2);
                msgstatus.setData(b);
                handler.sendMessage(msgstatus);
            } else
            {// a write failed
                b.putInt("UPGRADE_FLG", 0);
                msgstatus.setData(b);
                handler.sendMessage(msgstatus);
            }

        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
