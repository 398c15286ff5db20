/*
 * Keeps one GATT connection to the device in deviceInfo and runs that device's commands over it.
 * Each command builds its payload with ELBtBridge, records a code for itself in state, writes to
 * one of the characteristic fields and then posts delayed work on handler. That work is stateTask,
 * partsTask for commands sent in several packets, or a read task that fetches the reply. gatt
 * stays null until connect() runs, and every write returns false while gatt or its target
 * characteristic is null. A write that fails to start is reported at once through
 * sdk.dispatchCallback with a command code and status 0.
 */
package com.mivato;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;

final class BleGattSession {

    private Context context;
    private BleDeviceInfo deviceInfo;
    LedoBleSDK sdk;
    StatusCallback callbacks;
    BleGattSession self;
    /**
     * new Handler() binds to the looper of the constructing thread, so a session must be created
     * on a thread that has one, or construction throws.
     */
    Handler handler = new Handler();
    TimeoutTimer timer;
    /**
     * enqueueWrite adds to this queue only while queueStatus is zero or more.
     */
    Queue<byte[]> sendQueue;
    TimeoutTimer discoveryTimeout;
    int queueStatus;
    boolean allQueued;
    BluetoothGatt gatt = null;
    BluetoothGattCharacteristic notifyCharacteristic = null;
    BluetoothGattCharacteristic writeCharacteristic = null;
    BluetoothGattCharacteristic upgradeCharacteristic = null;
    BluetoothGattCharacteristic loginCharacteristic = null;
    BluetoothGattCharacteristic rfCharacteristic = null;
    String netGroupResponse;
    String groupResponse;
    byte[] pendingData = null;
    int pendingIndex = 0;
    int retryDelay = 0;
    /**
     * Code of the command in progress: 2 connect, 3 set group id, 4 net group, 5 login, 7 stream,
     * 8 group, 9 switch read, 10 switch write, 11 alarm read, 12 timer, 13 alarm delete, 14 sun
     * data, 15 RF reset.
     */
    int state = 0;
    int tlAddStep = 0;

    Handler retryHandler = new Handler();
    /**
     * CommandPartsTask sends these in order first, second, third, one per run, and treats a null
     * part as already sent.
     */
    byte[] firstPart = null;
    byte[] secondPart = null;
    byte[] thirdPart = null;
    /**
     * Each command posts this same instance again.
     */
    Runnable stateTask = new CommandTimeoutTask(this);
    Runnable partsTask = new CommandPartsTask(this);
    private final BluetoothGattCallback gattCallback;

    static {
        new ArrayList<>();
    }

    BleGattSession(Context context, BleDeviceInfo deviceInfo0, LedoBleSDK sdk, StatusCallback callbacks0) {
        super();
        new Handler();
        // The callback is given this session, so the GATT events of the connection come back to
        // it.
        gattCallback = new BleGattCallback(this);

        this.context = context;
        deviceInfo = deviceInfo0;
        this.sdk = sdk;
        callbacks = callbacks0;
        self = this;
    }

    /**
     * Reads the characteristic after 500 ms on a handler bound to the calling thread, and posts
     * stateTask at 1000 ms.
     */
    private void scheduleRead(int delayMs, BluetoothGattCharacteristic characteristic) {
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new ReadCharacteristicTask(this, characteristic, delayHandler), 500L);
        handler.postDelayed(stateTask, 1000L);
    }

    static void scheduleDeferredTask(BleGattSession session, int delayMs) {
        session.handler.postDelayed(new DiscoverServicesTask(session), 200);
    }

    static boolean queueData(BleGattSession session, byte[] data, boolean log) {
        return session.enqueueWrite(data);
    }

    /**
     * Writes with write type 2 and with logging on.
     */
    static boolean writeData(BleGattSession session, byte[] data, boolean log, int writeType, BluetoothGattCharacteristic characteristic) {
        return session.writeCharacteristic(data, true, 2, characteristic);
    }

    /**
     * Returns true only when gatt and upgradeCharacteristic are set, queueStatus is not negative
     * and offer accepts the data. The offer holds the queue's lock, so it does not interleave with
     * other code that locks the same queue.
     */
    private boolean enqueueWrite(byte[] data) {
        boolean result = false;
        if (gatt != null && upgradeCharacteristic != null) {
            synchronized (sendQueue) {
                if (queueStatus >= 0) {
                    result = sendQueue.offer(data);
                }
            }
        }
        return result;
    }

    /**
     * Write type 2 is WRITE_TYPE_DEFAULT, which expects a response, and 1 is
     * WRITE_TYPE_NO_RESPONSE. A true result means only that the write was started. The outcome
     * comes later through the GATT callback.
     */
    private boolean writeCharacteristic(byte[] data, boolean log, int writeType, BluetoothGattCharacteristic characteristic) {
        boolean result;
        if (gatt == null || characteristic == null) {
            return false;
        }
        characteristic.setWriteType(writeType);
        characteristic.setValue(data);
        result = gatt.writeCharacteristic(characteristic);
        if (log) {
            Log.e("LedoBleSDK", "Send data2:" + result);
            BtHelper.logHex("LedoBleSDK", data);
        }
        return result;
    }

    static void scheduleDefaultTimeout(BleGattSession session, int delayMs) {
        session.scheduleSwitchReplyRead(500);
    }

    static void clearSecondPart(BleGattSession session, byte[] data) {
        session.secondPart = null;
    }

    // Intentionally does nothing
    static void acceptFlag(boolean flag) {}

    /**
     * The read runs on the main looper. stateTask follows at twice the delay, so with 500 the
     * reply is read at 500 ms and stateTask runs at 1000 ms.
     */
    final void scheduleSwitchReplyRead(int delayMs) {
        final Handler timeoutHandler = new Handler(context.getMainLooper());
        timeoutHandler.postDelayed(new ReadSwitchReplyTask(this, timeoutHandler), delayMs);
        handler.postDelayed(stateTask, delayMs * 2);
    }

    /**
     * Sets state to 0 whatever value is passed.
     */
    static void resetState(BleGattSession session, int value) {
        session.state = 0;
    }

    static void clearThirdPart(BleGattSession session, byte[] data) {
        session.thirdPart = null;
    }

    static void clearPendingData(BleGattSession session, byte[] data) {
        session.pendingData = null;
    }

    static void clearRetryDelay(BleGattSession session, int value) {
        session.retryDelay = 0;
    }

    /**
     * autoConnect is false, so this makes one direct connection attempt. Every other method needs
     * the gatt this stores.
     */
    final BluetoothGatt connect() {
        gatt = deviceInfo.getDevice().connectGatt(context, false, gattCallback);
        return gatt;
    }

    /**
     * All parts are cleared first, so a part left by an earlier command cannot be sent. ELBtBridge
     * must return at least four packets. Packet 0 goes now, and packets 1 to 3 follow at 500, 1000
     * and 1500 ms, with stateTask at 2500 ms.
     */
    final void setSunRsData(double latitude, double longitude, int timezone) {
        state = 14;
        firstPart = null;
        secondPart = null;
        thirdPart = null;
        byte[][] packets = ELBtBridge.getInstance().setSunRSData(deviceInfo.getMac(), latitude, longitude, timezone, deviceInfo.getDevAddr());
        writeMain(packets[0], true, 2);
        firstPart = Arrays.copyOf(packets[1], packets[1].length);
        secondPart = Arrays.copyOf(packets[2], packets[2].length);
        thirdPart = Arrays.copyOf(packets[3], packets[3].length);
        handler.postDelayed(partsTask, 500L);
    }

    final void requestNetGroup(int groupId) {
        byte[] payload = ELBtBridge.getInstance().setSendGetNetGroupData(deviceInfo.getMac(), groupId);
        state = 4;
        // Cleared before the write, so a reply to an earlier request is not taken as this one's.
        netGroupResponse = null;
        if (writeMain(payload, true, 2)) {
            handler.postDelayed(stateTask, 1000L);
        } else {
            // On a failed write no stateTask is posted, and failure code 4 is reported.
            sdk.dispatchCallback(this, 4, 0, null);
        }
    }

    final void readSwitch(int dType, int port) {
        state = 9;
        // The result of this write is not checked. The reply is read from the write characteristic
        // 500 ms later.
        writeMain(ELBtBridge.getInstance().initSwitchRead(deviceInfo.getMac(), dType, port), true, 2);
        scheduleSwitchReplyRead(500);
    }

    final void setGroupId(int groupId, int replace, int method) {
        byte[] payload = ELBtBridge.getInstance().setSendGroupIDData(deviceInfo.getMac(), groupId, replace, method);
        state = 3;
        // A failed write reports code 2. A started write posts stateTask after only 400 ms.
        if (!writeMain(payload, true, 2)) {
            sdk.dispatchCallback(this, 2, 0, null);
        } else {
            handler.postDelayed(stateTask, 400L);
        }

    }

    final void setTimer(int timerMode, int sunEn, int begin, int stop, int r, int g, int b, int bright, int delay, int repeat, int targetAddr) {
        state = 12;
        firstPart = null;
        secondPart = null;
        byte[][] packets = ELBtBridge.getInstance().setTimer(deviceInfo.getMac(), timerMode, sunEn, begin, stop, r, g, b, bright, delay, repeat, targetAddr, deviceInfo.getDevAddr());
        // If the target is another device, all three packets go through partsTask at 400, 900 and
        // 1400 ms, with stateTask at 2400 ms. If the target is this device, packet 0 goes now and
        // packets 1 and 2 follow at 500 and 1000 ms.
        if (targetAddr != deviceInfo.getDevAddr()) {
            firstPart = Arrays.copyOf(packets[0], packets[0].length);
            secondPart = Arrays.copyOf(packets[1], packets[1].length);
            thirdPart = Arrays.copyOf(packets[2], packets[2].length);
            handler.postDelayed(partsTask, 400L);
        } else {
            writeMain(packets[0], true, 2);
            firstPart = Arrays.copyOf(packets[1], packets[1].length);
            secondPart = Arrays.copyOf(packets[2], packets[2].length);
            handler.postDelayed(partsTask, 500L);
        }

    }

    final void setTimerGradual(int timerMode, int sunEn, int begin, int stop, int r, int g, int b, int bright, int delay, int duration, int repeat, int targetAddr) {
        state = 12;
        firstPart = null;
        secondPart = null;
        byte[][] packets = ELBtBridge.getInstance().setTimerWithGradual(deviceInfo.getMac(), timerMode, sunEn, begin, stop, r, g, b, bright, delay, duration, repeat, targetAddr, deviceInfo.getDevAddr());
        // The same split as setTimer, with the gradual payload.
        if (targetAddr != deviceInfo.getDevAddr()) {
            firstPart = Arrays.copyOf(packets[0], packets[0].length);
            secondPart = Arrays.copyOf(packets[1], packets[1].length);
            thirdPart = Arrays.copyOf(packets[2], packets[2].length);
            handler.postDelayed(partsTask, 400L);
        } else {
            writeMain(packets[0], true, 2);
            firstPart = Arrays.copyOf(packets[1], packets[1].length);
            secondPart = Arrays.copyOf(packets[2], packets[2].length);
            handler.postDelayed(partsTask, 500L);
        }

    }

    final void setTimerFlick(int timerMode, int sunEn, int begin, int stop, int r, int g, int b, int bright, int delay, int onLight, int offLight, int repeat, int targetAddr) {
        state = 12;
        firstPart = null;
        secondPart = null;
        byte[][] packets = ELBtBridge.getInstance().setTimerWithFlick(deviceInfo.getMac(), timerMode, sunEn, begin, stop, r, g, b, bright, delay, onLight, offLight, repeat, targetAddr, deviceInfo.getDevAddr());
        // The same split as setTimer, with the flick payload.
        if (targetAddr != deviceInfo.getDevAddr()) {
            firstPart = Arrays.copyOf(packets[0], packets[0].length);
            secondPart = Arrays.copyOf(packets[1], packets[1].length);
            thirdPart = Arrays.copyOf(packets[2], packets[2].length);
            handler.postDelayed(partsTask, 400L);
        } else {
            writeMain(packets[0], true, 2);
            firstPart = Arrays.copyOf(packets[1], packets[1].length);
            secondPart = Arrays.copyOf(packets[2], packets[2].length);
            handler.postDelayed(partsTask, 500L);
        }

    }

    final void writeSwitch(int dType, int port, int mode, int config, String[] times) {
        state = 10;
        writeMain(ELBtBridge.getInstance().initSwitchWrite(deviceInfo.getMac(), dType, port, mode, config, times), true, 2);
        scheduleSwitchReplyRead(500);
    }

    final void sendStream(InputStream stream, int sendIntervalMs) {
        state = 7;
        // The stream is sent on its own thread, so this call returns at once.
        new UpgradeSendThread(this, stream, sendIntervalMs).start();
    }


    final void login(String user, String password) {
        byte[] payload = ELBtBridge.getInstance().setTlLoginData(user, password, deviceInfo.getMac().toLowerCase());
        state = 5;
        // The login payload goes to the login characteristic, not the write characteristic. On
        // success that characteristic is read back 500 ms later. On failure code 1 is reported.
        if (writeCharacteristic(payload, true, 2, loginCharacteristic)) {
            scheduleRead(500, loginCharacteristic);
        } else {
            sdk.dispatchCallback(this, 1, 0, null);

        }
    }

    final void startConnect(String name, String password, String ltk, int devAddr) {
        state = 2;
        // tlAddStep is reset before TlAddTask runs 500 ms later. stateTask follows at 1000 ms.
        tlAddStep = 0;
        handler.postDelayed(new TlAddTask(this, devAddr, name, password, ltk), 500L);
        handler.postDelayed(stateTask, 1000L);
    }

    final void rfReset(boolean resetFlag) {
        byte[] data = ELBtBridge.getInstance().rfReset(resetFlag);

        // Without an RF characteristic, the device reports code 12 with "-4" and state is left
        // unchanged. With one, the read is scheduled even if the write did not start.
        if (rfCharacteristic != null) {
            state = 15;
            writeCharacteristic(data, true, 2, rfCharacteristic);
            scheduleRead(500, rfCharacteristic);
        } else {
            sdk.dispatchCallback(self, 12, 0, "-4");
        }

    }

    final boolean matchesMac(String mac) {
        // The comparison ignores case, so the same MAC in upper or lower case matches.
        return deviceInfo.getMac().equalsIgnoreCase(mac);
    }

    /**
     * Path 1 picks the login characteristic, 2 the write characteristic and 3 the notify
     * characteristic. writeType 0 maps to GATT type 2 (with response) and 1 to type 1 (no
     * response). Null data and any other path or type return false without writing.
     */
    final boolean sendDataByType(byte[] data, int writeType, int path) {
        boolean result = false;
        if (data == null) {
            Log.e("LedoBleSDK", "sendData ba i i data == null");
            return result;
        }
        BluetoothGattCharacteristic target;
        switch (path) {
            case 1:
                target = loginCharacteristic;
                break;
            case 2:
                target = writeCharacteristic;
                break;
            case 3:
                target = notifyCharacteristic;
                break;
            default:
                return result;
        }

        int gattWriteType;
        switch (writeType) {
            case 0:
                gattWriteType = 2;
                break;
            case 1:
                gattWriteType = 1;
                break;
            default:
                return result;
        }

        result = writeCharacteristic(data, true, gattWriteType, target);
        return result;
    }

    /**
     * Works like writeCharacteristic but always targets the write characteristic, and logs as
     * "Send data".
     */
    final boolean writeMain(byte[] data, boolean log, int writeType) {
        boolean written = false;
        if (gatt == null || writeCharacteristic == null) {
            return false;
        }
        writeCharacteristic.setWriteType(writeType);
        writeCharacteristic.setValue(data);
        written = gatt.writeCharacteristic(writeCharacteristic);
        if (log) {
            Log.e("LedoBleSDK", "Send data:" + written);
            BtHelper.logHex("LedoBleSDK", data);
        }
        return written;
    }

    final String getMac() {
        return deviceInfo.getMac();
    }

    final void requestGroup(int query) {
        byte[] payload = ELBtBridge.getInstance().setGetGrp(deviceInfo.getMac(), query, 0);
        // Code 8 marks a group query. Its failure is reported as code 3.
        state = 8;
        groupResponse = null;
        if (writeMain(payload, true, 2)) {
            handler.postDelayed(stateTask, 1000L);
        } else {
            sdk.dispatchCallback(this, 3, 0, null);
        }
    }

    final void deleteAlarm(int targetAddr, int alarmId) {
        state = 13;
        firstPart = null;
        byte[] packet = ELBtBridge.getInstance().delAlarmData(deviceInfo.getMac(), targetAddr, alarmId, deviceInfo.getDevAddr());
        // If the target is another device, the packet goes through partsTask at 400 ms and
        // stateTask follows at 1400 ms. If the target is this device, it is written now and
        // stateTask runs at 1000 ms.
        if (targetAddr != deviceInfo.getDevAddr()) {
            firstPart = Arrays.copyOf(packet, packet.length);
            handler.postDelayed(partsTask, 400L);
        } else {
            writeMain(packet, true, 2);
            handler.postDelayed(stateTask, 1000L);
        }
    }

    final void requestAlarm(int targetAddr, int timerNum, int type) {
        state = 11;
        firstPart = null;
        byte[] packet = ELBtBridge.getInstance().getAlarmData(deviceInfo.getMac(), targetAddr, deviceInfo.getDevAddr(), timerNum, type);
        // The same split as deleteAlarm, for the alarm query.
        if (targetAddr != deviceInfo.getDevAddr()) {
            firstPart = Arrays.copyOf(packet, packet.length);
            handler.postDelayed(partsTask, 400L);
        } else {
            writeMain(packet, true, 2);
            handler.postDelayed(stateTask, 1000L);
        }
    }

    /**
     * Like login, but the read-back runs as ReadLoginTask on the main looper. stateTask is also
     * posted at 1000 ms.
     */
    final void loginAndWait(String user, String password) {
        byte[] payload = ELBtBridge.getInstance().setTlLoginData(user, password, deviceInfo.getMac().toLowerCase());
        state = 5;
        if (!writeCharacteristic(payload, true, 2, loginCharacteristic)) {
            sdk.dispatchCallback(this, 1, 0, null);
        } else {
            new Handler(context.getMainLooper()).postDelayed(new ReadLoginTask(this), 500L);
            handler.postDelayed(stateTask, 1000L);
        }
    }

    /**
     * When nothing is pending, the payload is written now without response, and DmaSendTask is
     * posted after delayMs. When data is already pending, only the payload, limit and delay are
     * replaced, and nothing is written or posted here.
     */
    final void sendWithRetry(final byte[] payload, int limit, int delayMs) {
        pendingIndex = limit;
        retryDelay = delayMs;
        if (pendingData == null) {
            pendingData = payload;
            writeMain(pendingData, true, 1);
            retryHandler.postDelayed(new DmaSendTask(this), retryDelay);
        } else {
            pendingData = payload;
        }
    }

    /**
     * With no gatt this only logs an error and does nothing else.
     */
    final void disconnect() {
        if (gatt != null) {
            Log.e("LedoBleSDK", "do disconnect !!!!");
            gatt.disconnect();
        } else {
            Log.e("LedoBleSDK", "do disconnect  error!!!!");
        }
    }


    /**
     * No null check, so this needs connect() to have run first.
     */
    final void forceDisconnect() {
        gatt.disconnect();
    }

    /**
     * Writes the single byte 1 to the notify characteristic. The write result is discarded.
     */
    final void sendWakeup() {
        writeCharacteristic(new byte[]{1}, true, 2, notifyCharacteristic);
    }
}
