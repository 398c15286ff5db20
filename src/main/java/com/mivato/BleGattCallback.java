/*
 * Receives the Android GATT callbacks for one BleGattSession and turns them into SDK callbacks,
 * broadcasts and follow-up tasks. Connecting schedules the session's deferred task, and service
 * discovery fills the session's characteristic fields. It then enables notifications and reports
 * state 2 through NotifyEnableTask 300 ms later. Notifications and reads are routed by the integer
 * device.state at the moment they arrive, so a caller must set that state before sending a
 * command. Many branches cancel device.stateTask once a reply comes in. Upgrade writes only update
 * queueStatus, under the sendQueue lock shared with UpgradeWriteTask.
 */
package com.mivato;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * BLE GATT callback - handles connection, service discovery, and data
 */
final class BleGattCallback extends BluetoothGattCallback
{
    /**
     * Session whose state, characteristics, handler and sdk every callback reads and changes; it
     * is not replaced after construction.
     */
    BleGattSession device;

    BleGattCallback(BleGattSession _device)
    {
        device = _device;
    }
    
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        
        Log.e("NovaBleSDK", "**********onCharacteristicChanged:");            
        // Only notifications from the notify characteristic are handled. The reply is routed by
        // the session state at the moment it arrives.
        if (characteristic.equals(device.notifyCharacteristic)) {

            byte[] data = characteristic.getValue();
            if (data != null) {
                BtHelper.logHex("NovaBleSDK", data);
                String rtnMac =  gatt.getDevice().getAddress();
                Log.e("NovaBleSDK", "onCharacteristicChanged rtnDataMac===========" + rtnMac);
                // A non-null online-state string wins over every state branch, so such a
                // notification is never parsed as a command reply.
                String strOnline = ELBtBridge.getInstance().getOnlineState(rtnMac, data);
                if(strOnline != null)
                {
                    device.sdk.ledoCb.detectCallback(strOnline);
                    device.sdk.broadcastOnlinetState(strOnline);
                }else                 
                if (device.state == 4)
                {                
                    byte[] parseData = ELBtBridge.getInstance().setRtnDevListParseData(rtnMac, data, data.length);
                    // A notification the bridge cannot parse is no light state, so it is skipped.
                    if (parseData == null)
                        return;
                    String dev = new String(parseData) ;
                    device.sdk.broadcastLightState(dev);
                    // Light-state strings pile up comma-joined in netGroupResponse across
                    // notifications; nothing here clears it.
                    device.netGroupResponse = BtHelper.joinWithComma(device.netGroupResponse,dev);     
                    
                    // Removing and reposting makes stateTask run 400 ms after the last
                    // notification. For example, notifications at 0, 300 and 600 ms let it run
                    // once, at 1000 ms.
                    device.handler.removeCallbacks(device.stateTask);
                    device.handler.postDelayed(device.stateTask, 400);
                    
                }else if (device.state == 3) {
                    
                    byte[] parseData = ELBtBridge.getInstance().setRtnDevListParseData(rtnMac, data, data.length);
                    if(parseData != null)
                    {
                        String dev = new String(parseData) ;
                        // A parse failure still dispatches code 2 with flag 1, but with a null
                        // payload.
                        device.sdk.dispatchCallback(device.self, 2, 1, dev);  
                    }else                
                        device.sdk.dispatchCallback(device.self, 2, 1, null);

                    // The first reply in state 3 completes the request, so the pending state task
                    // is dropped.
                    device.handler.removeCallbacks(device.stateTask);
                } else if (device.state == 8) {
                    
                    byte[] parseData = ELBtBridge.getInstance().setRtnDevListParseData(rtnMac, data, data.length);
                    if (parseData == null)
                        return;
                    String grpList = new String(parseData) ;
                    device.sdk.broadcastGrpList(grpList);
                    // Group lists accumulate comma-joined in groupResponse; unlike state 4, no
                    // state task is restarted here.
                    device.groupResponse = BtHelper.joinWithComma(device.groupResponse,grpList);
                } else if (device.state == 11) {
                    // State 11 replies come in two notifications. The first is kept in firstPart,
                    // and the second is combined with it and dispatched.
                    if(device.firstPart == null) {
                        // Keeps its own copy of the first part rather than the array returned by
                        // getValue.
                        device.firstPart = Arrays.copyOf(data, data.length);
                    }
                    else {
                        String alarmParam = ELBtBridge.getInstance().combineAlarmData(rtnMac, device.firstPart, data);
                        device.handler.removeCallbacks(device.stateTask);
                        device.sdk.dispatchCallback(device.self, 8, 1, alarmParam);
                    }
                }else if(device.state == 12)
                {
                    device.handler.removeCallbacks(device.stateTask);
                    // The third argument differs by state (12, 14, 16). A result of zero or more
                    // dispatches flag 1 and anything negative flag 0, with the number as text for
                    // codes 9 and 10.
                    int rtn = ELBtBridge.getInstance().LastCmdRst(rtnMac, data,12);
                    if(rtn >= 0)
                        device.sdk.dispatchCallback(device.self, 9, 1, String.valueOf(rtn));           
                    else
                        device.sdk.dispatchCallback(device.self, 9, 0, String.valueOf(rtn));    
                }else if(device.state == 13)
                {
                    device.handler.removeCallbacks(device.stateTask);
                    int rtn = ELBtBridge.getInstance().LastCmdRst(rtnMac, data,14);
                    if(rtn >= 0)
                        device.sdk.dispatchCallback(device.self, 10, 1, String.valueOf(rtn));           
                    else
                        device.sdk.dispatchCallback(device.self, 10, 0, String.valueOf(rtn));    
                }else if(device.state == 14)
                {
                    device.handler.removeCallbacks(device.stateTask);
                    int rtn = ELBtBridge.getInstance().LastCmdRst(rtnMac, data,16);
                    if(rtn >= 0)
                        device.sdk.dispatchCallback(device.self, 11, 1, null);           
                    else
                        device.sdk.dispatchCallback(device.self, 11, 0, null);    
                }
            }
        } else {
            Log.e("NovaBleSDK", "program come in onCharacteristicChanged,but no equals notifyChar");
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {

        Log.e("NovaBleSDK", "*************onCharacteristicRead:" + status);
        
        UUID readCharUuid = characteristic.getUuid();
        
        Log.e("NovaBleSDK", "UUID:" + readCharUuid.toString());
        BtHelper.logHex("NovaBleSDK", characteristic.getValue());
        // A read that ends with status 133 disconnects the session and reports failure in the way
        // the current state expects. States other than 2, 5, 3 and 7 are only logged.
        if(status == 133)
        {
            device.disconnect();
            
            if (device.state == 2)
            {
                // State 2 also disconnects through device.self before reporting code 0 with flag
                // 0.
                device.self.disconnect();
                device.sdk.dispatchCallback(device.self, 0, 0, null);
            } else if (device.state == 5)
                device.callbacks.onOperationStep(15);
            else if(device.state == 3)
                device.sdk.dispatchCallback(device.self, 2, 0, null);
            else if(device.state == 7)
                device.sdk.dispatchCallback(device.self, 5, 0, null);
            else            
                Log.e("NovaBleSDK", "status == 133");

            // Runs for every 133 outcome, so no state timeout fires after the failure was already
            // reported.
            device.handler.removeCallbacks(device.stateTask);
        }else
        {
            String rtnMac =  gatt.getDevice().getAddress();
            Log.e("NovaBleSDK", "onCharacteristicRead rtnMac===============" + rtnMac);
            int result;
            byte[] retData = characteristic.getValue();
            // The login characteristic carries replies for states 5 and 2. In any other state the
            // read only cancels stateTask.
            if (characteristic.equals(device.loginCharacteristic)) {
                if (device.state == 5) {
                    result = ELBtBridge.getInstance().rspTlLogin(rtnMac, retData);
                    // A bridge result of 0 gives step 5 and any other result gives step 4.
                    if (result == 0 )
                        device.callbacks.onOperationStep(5);
                    else
                        device.callbacks.onOperationStep(4);
                } else if (device.state == 2) {
                    result = ELBtBridge.getInstance().rspTlAdd(rtnMac, retData);
                    // Here a result of 0 dispatches flag 0 and anything else flag 1.
                    device.sdk.dispatchCallback(device.self, 0, (result == 0 ? 0 : 1), null);
                }
                device.handler.removeCallbacks(device.stateTask);
            } else if(characteristic.equals(device.writeCharacteristic)) {
                // Replies on the write characteristic are handled only in states 9 and 10; other
                // states ignore them.
                if (device.state == 9) {
                    ELBtBridge bridge =  ELBtBridge.getInstance();
                    String state = bridge.procSwitchReadResult(device.self.getMac(), retData);
                    // Null means the switch read is not finished. The follow-up data is written
                    // and another read is scheduled 500 ms later, so this branch repeats until the
                    // bridge returns a state string.
                    if (state == null)
                    {
                        byte[] afterData = bridge.procSwitchReadAfterResult();
                        device.writeMain(afterData, true, 2);
                        device.scheduleSwitchReplyRead(500);
                    }else {
                        device.sdk.dispatchCallback(device.self, 6, 1, state);
                    }
                }else if(device.state == 10)
                {
                    // Same loop for state 10: the loop continues while procSwitchWrite returns
                    // data, and a null result dispatches code 7 with flag 1.
                    byte[] swConfirm = ELBtBridge.getInstance().procSwitchWrite(device.self.getMac(), retData);
                    if(swConfirm != null) {
                        device.writeMain(swConfirm, true, 2);
                        device.scheduleSwitchReplyRead(500);
                    } else
                        device.sdk.dispatchCallback(device.self, 7, 1, null);
                }
                    
            }else if(device.state == 15 && characteristic.equals(device.rfCharacteristic))
            {
                ELBtBridge bridge =  ELBtBridge.getInstance();
                // The session state is reset to 0 before the result is parsed, so the outcome no
                // longer depends on state 15.
                BleGattSession.resetState(device.self, 0);
                int rtnCode = bridge.rfResetResult(retData);
                // Only a positive code counts as success; 0 or a negative code is passed back as
                // text with flag 0.
                if(rtnCode > 0)
                    device.sdk.dispatchCallback(device.self, 12, 1, null);
                else
                    device.sdk.dispatchCallback(device.self, 12, 0, String.valueOf(rtnCode));
            }else {
                Log.e("NovaBleSDK", "**********onCharacteristicRead unhandel@@@@@@");
            }
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        // Only writes to the upgrade characteristic, used by the upgrade queue, are tracked. The
        // lock is the same one UpgradeWriteTask holds while reading queueStatus.
        if (characteristic.equals(device.upgradeCharacteristic)) 
        {
            synchronized (device.sendQueue) 
            {
                // Any non-success status sets -1, and UpgradeWriteTask's next tick then releases
                // the upgrade thread's semaphore.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    device.queueStatus = -1;
                    Log.e("NovaBleSDK","upgrade onCharacteristicWrite "+ status); 
                } else {
                    device.queueStatus = 0;
                }
            }
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status,
            int newState) 
    {
        // Reports state 1 and leaves the next step to the deferred task scheduled 200 ms later.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.e("NovaBleSDK", "onConnectionStateChange:STATE_CONNECTED");
            device.callbacks.onStateChanged(1);
            
            BleGattSession.scheduleDeferredTask(device, 200);
            
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
        {
            Log.e("NovaBleSDK", "onConnectionStateChange:STATE_DISCONNECTED");
            Log.e("NovaBleSDK", "!!!!!!!!!!!!!!!!!removeCallbacks");
            // Stops the discovery timeout so it cannot disconnect and report state 6 after this
            // disconnect.
            if(device.discoveryTimeout != null)
                device.discoveryTimeout.timer.cancel();
            // Only a disconnect while in state 7 calls acceptFlag(true).
            if(device.state == 7)
                BleGattSession.acceptFlag(true);
            // After close the gatt is not reused. Clearing the notify characteristic keeps
            // NotifyEnableTask from reporting ready.
            gatt.close();
            
            device.notifyCharacteristic = null;
            device.callbacks.onStateChanged(3);
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor, int status) {
        Log.e("NovaBleSDK", "onDescriptorWrite" + status);
    }

    // look up the vendor service by its known UUIDs and take its characteristics
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // discoveryTimeout is set by DiscoverServicesTask just before discoverServices is called.
        Log.e("NovaBleSDK", "onServicesDiscovered:" + status);
        // Cancelled first in every outcome. This relies on discoveryTimeout having been set before
        // discovery began.
        device.discoveryTimeout.timer.cancel();
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            // Three service UUIDs are tried in this order, and the first one present is used.
            BluetoothGattService BleService = gatt.getService(UUID.fromString("19100d0c-0b0a-0908-0706-050403020100"));
            if(BleService == null)
            {
                BleService = gatt.getService(UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1910"));
                if(BleService == null)
                    BleService = gatt.getService(UUID.fromString("00001910-0000-1000-8000-00805f9b34fb"));
            }
            if (BleService != null) 
            {
                List<BluetoothGattCharacteristic> characteristics = BleService.getCharacteristics();
                for (BluetoothGattCharacteristic read : characteristics)
                {                    
                    Log.e("NovaBleSDK", "GattCharacteristi:" + read.getUuid().toString());
                    Log.e("NovaBleSDK", "GattCharacteristi getProperties:" + read.getProperties());
                    Log.e("NovaBleSDK", "GattCharacteristi getPermissions:" + read.getPermissions());
                }
                
                // Notify, write and upgrade characteristics are required below; login and rf are
                // not checked.
                device.notifyCharacteristic = BtHelper.findOrAddCharacteristic(BleService, 26, 0);                
                // Each lookup uses the same found service; the numeric arguments are passed
                // through to BtHelper.findOrAddCharacteristic unchanged.
                device.writeCharacteristic = BtHelper.findOrAddCharacteristic(BleService, 14, 0);
                device.upgradeCharacteristic = BtHelper.findOrAddCharacteristic(BleService, 6, 0); 
                device.loginCharacteristic = BtHelper.findOrAddCharacteristic(BleService, 5, 0); 
                
                // The rf service is optional, and its absence does not fail the connection.
                BluetoothGattService rfService = gatt.getService(UUID.fromString("19200d0c-0b0a-0908-0706-050403020100"));
                if (rfService == null)
                {
                    device.rfCharacteristic = null;
                } else
                {
                    List<BluetoothGattCharacteristic> rfCharacteristics = rfService.getCharacteristics();
                    for (BluetoothGattCharacteristic read : rfCharacteristics)
                    {                    
                        Log.e("NovaBleSDK", "GattCharacteristi:" + read.getUuid().toString());
                        Log.e("NovaBleSDK", "GattCharacteristi getProperties:" + read.getProperties());
                        Log.e("NovaBleSDK", "GattCharacteristi getPermissions:" + read.getPermissions());
                    }
                    final UUID rfCharUUID = UUID.fromString("19210d0c-0b0a-0908-0706-050403020100");
                    // getCharacteristic returns null if the service lacks this UUID, which also
                    // leaves rf reads unhandled.
                    device.rfCharacteristic = rfService.getCharacteristic(rfCharUUID);
                }
            }else
            {
                Log.e("NovaBleSDK", "Can not find brightwave gatt");
                
                // When no known service is found, every discovered service UUID is logged, and the
                // required-characteristic check below then decides the outcome.
                List<BluetoothGattService> gattServices = gatt.getServices();
                for (int i=0; i<gattServices.size(); i++)
                {
                    BluetoothGattService gattService = gattServices.get(i);
                    Log.e("NovaBleSDK", "UUID("+ i +"):"+gattService.getUuid().toString());
                }
            }            
           
            // Without all three required characteristics the link is dropped and state 0 is
            // reported, so state 2 is never signalled.
            if ((device.notifyCharacteristic == null)  || (device.writeCharacteristic == null) ||
                    (device.upgradeCharacteristic == null)) {
                gatt.disconnect();
                device.callbacks.onStateChanged(0);
            } else {
                gatt.setCharacteristicNotification(device.notifyCharacteristic, true); // 使能characteristic变化通知

                // The ready report is delayed 300 ms after notifications are enabled.
                device.handler.postDelayed(new NotifyEnableTask(this), 300);
            }
        } else { // service discovery failed
            // A failed discovery reports state 6, the same state the discovery timeout reports.
            gatt.disconnect();
            device.callbacks.onStateChanged(6);
        }
    }
    
}
