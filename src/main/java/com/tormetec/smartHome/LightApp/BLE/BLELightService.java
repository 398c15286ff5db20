/*
 * Extends the Telink LightService so the app can drive a Bluetooth mesh of lights. It keeps a
 * static reference to the running instance, starts a LightAdapter on creation and hands out a
 * LocalBinder. Scanning, moving found lights into the app's mesh and auto-connecting all take the
 * name and password from the Mesh held by MyApplication. Most other methods pack a small byte
 * array and send it with an opcode to a destination address through sendCommand, covering on/off,
 * brightness, colour and white mix, groups, clock, timers, colour cycling and scenes. Firmware for
 * over-the-air updates is read from a bundled asset.
 */
package com.tormetec.smartHome.LightApp.BLE;

import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tormetec.smartHome.LightApp.Equipment.Config.BLELightDataBase;
import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.LightApp.Equipment.Model.Mesh;
import com.tormetec.smartHome.LightApp.LightMainActivity;
import com.tormetec.smartHome.MyApplication;
import com.tormetec.smartHome.Util.LogUtil;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeOtaParameters;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.LeUpdateParameters;
import com.telink.bluetooth.light.LightAdapter;
import com.telink.bluetooth.light.LightService;
import com.telink.bluetooth.light.OtaDeviceInfo;
import com.telink.bluetooth.light.Parameters;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class BLELightService extends LightService{
    // MyApplication
    private MyApplication app;

    // singleton
    private static BLELightService mThis;

    // login
    private static boolean isLogin = false;

    // any message restarts the scan
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message content is never read; startScan runs on the handler's thread.
            BLELightService.this.startScan();
        }
    };

    // firmwareName
    private final String firmwareName = "light_8266-version-20160809.bin";

    /**
     * Returns null until onCreate has run, and afterwards the most recently created instance.
     */
    public static BLELightService Instance() {
        return mThis;
    }

    public static void setIsLogin(boolean isLogin) {
        BLELightService.isLogin = isLogin;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // The LocalBinder is created on the first bind only; later binds reuse it.
        if (mBinder == null) {
            mBinder = new LocalBinder();
        }

        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so Instance() returns this service from here on.
        mThis = this;
        if(mAdapter == null){
            mAdapter = new LightAdapter();
        }
        // A new adapter is made only when none exists yet, and it is started with this service.
        mAdapter.start(BLELightService.this);

        app = (MyApplication) this.getApplication();
    }

    public class LocalBinder extends Binder {
        public BLELightService getService() {
            return BLELightService.this;
        }
    }

    @Override
    public boolean sendCommand(byte opcode, int dst, byte[] params) {
        return super.sendCommand(opcode, dst, params);
    }


    /**
     * Scans for lights under the current mesh name, with "kick" as the out-of-mesh name, a 10
     * second timeout and scan mode off. app must already be set, which onCreate does.
     */
    public void startScan() {
        Mesh mesh = app.getMesh();
        LeScanParameters params = Parameters.createScanParameters();
        params.setMeshName(mesh.name);
        params.setOutOfMeshName("kick");
        params.setTimeoutSeconds(10);
        params.setScanMode(false);
        this.startScan(params);
    }

    /**
     * Each light found is moved from the mesh's factory name and password to the app's own, under
     * a newly allotted address. A result of -1 means no address was allotted, and then only a
     * toast is shown.
     */
    public void onLeScan(LeScanEvent event) {
        Mesh mesh = app.getMesh();
        int addr = mesh.getDeviceAddress();
        if(addr == -1){  // more than 256 lights
            LogUtil.toast(BLELightService.this,"error! You has too much light that the max light number is 256.");
        }else{
            LeUpdateParameters params = Parameters.createUpdateParameters();
            params.setOldMeshName(mesh.factoryName);
            params.setOldPassword(mesh.factoryPassword);
            params.setNewMeshName(mesh.name);
            params.setNewPassword(mesh.password);
            DeviceInfo scanDevice = event.getArgs();
            // The allotted address is written into the scanned device, so the update gives the
            // light that address.
            scanDevice.meshAddress = addr;
            params.setUpdateDeviceList(scanDevice);
            this.idleMode(true);
            this.updateMesh(params);
        }
    }

    public void autoConnect(){
        // While an auto-connect is already running, nothing is started.
        if(this.getMode() == LightAdapter.MODE_AUTO_CONNECT_MESH){
        }else{
            // Connects only when an application object exists and its mesh is not empty; otherwise
            // nothing happens.
            app = (MyApplication) this.getApplication();
            if(app != null && !app.isEmptyMesh()){
                Mesh mesh = app.getMesh();
                LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
                connectParams.setMeshName(mesh.name);
                connectParams.setPassword(mesh.password);
                connectParams.autoEnableNotification(true);
                this.autoConnect(connectParams);
            }
        }
    }


    /*******************
     * Set on/off device
     *
     * @param dst
     * @param isOn
     * @return
     */
    public boolean setOnOff(int dst, boolean isOn, int slowly){
        // Payload is three bytes: 1 for on or 0 for off, then the first two bytes of
        // intToBytes(slowly). The two-argument form below passes 0 for slowly.
        byte opcode = (byte) 0xD0;
        byte[] params = new byte[3];
        if (isOn) {
            params[0] = 0x01;
        }
        byte[] tmp = BLELightDataBase.intToBytes(slowly);
        System.arraycopy(tmp, 0, params, 1, 2);
        return this.sendCommand(opcode,dst,params);
    }

    public boolean setOnOff(int dst, boolean isOn){
        return setOnOff(dst, isOn, 0);
    }
    /*******************
     * Set device brightness
     * @param dst
     * @param brightness
     * @return
     */
    public boolean setBrightness(int dst, int brightness){
        byte opcode = (byte) 0xD2;
        // Only the low 8 bits of brightness are sent, so 256 would go out as 0.
        return this.sendCommand(opcode,dst,new byte[]{(byte) brightness});
    }
    // music light start or stop
    public boolean musicStart(int dst) {
        // Reuses the brightness command with the value 0xFE; musicStop sends 0xFF the same way.
        return setBrightness(dst, 0xFE);
    }

    public boolean musicStop(int dst) {
        return setBrightness(dst, 0xFF);
    }

    /**
     * sends [4,R,G,B]
     */
    public boolean setRGB(int dst, int redColor, int greenColor, int blueColor) {
        // Each channel is cast to a byte, so only its low 8 bits are kept.
        byte[] data = new byte[]{(byte) 0x04, (byte) redColor, (byte) greenColor,
                (byte) blueColor};
        byte opcode = (byte) 0xE2;
        return sendCommand(opcode, dst, data);
    }


    // rgb：[4,R,G,B]
    // hue: [6,0,0,0,w,y]
    public boolean setRGB(int dst, int rgb){
        // Splits an ARGB int into its channels and drops alpha. Example: 0xFF102030 sends red 16,
        // green 32 and blue 48.
        return setRGB(dst, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    /**
     * Sets the two white channels from a single progress value from 0 to 100, with the three RGB
     * bytes left at 0.
     */
    public boolean setHUE(int dst, int progress) {
        byte w = wFromProgress(progress);
        byte y = yFromProgress(progress);
        byte[] data = new byte[]{6,0,0,0,w,y};
        // Both values are masked with 0xFF so the log shows them unsigned.
        LogUtil.d("hue", "w: " + (w & 0xFF) + "; y: " + (y & 0xFF));
        byte opcode = (byte) 0xE2;
        return sendCommand(opcode, dst, data);
    }

    public static byte wFromProgress(int progress) {
        // Maps progress 0..100 onto 0..255 using integer division. Example: 50 gives 2550/20 =
        // 127, and 100 gives 255, stored as byte -1.
        return (byte)(progress * 51 / 20);
    }

    public static byte yFromProgress(int progress) {
        // Mirror of wFromProgress: 0 gives 255 and 100 gives 0. For 50 it gives -127 + 255 = 128,
        // because Java division truncates toward zero.
        return (byte)(progress * (-51) / 20 + 255);
    }

    public static int progressFromW(int w) {
        // Inverse of wFromProgress for an unsigned w: 255 gives 100, while 127 gives 2540/51 = 49,
        // so a round trip can lose one step.
        return w * 20 /51;
    }

    public static int progressFromY(int y) {
        // Inverse of yFromProgress: 0 gives 100 and 255 gives 0, while 128 gives -12700 / -255 =
        // 49.
        return (y - 255) * 100 / (-255);
    }

    /**
     * Codes below 200 index the color24 palette and fill R, G and B. Codes from 200 up are white,
     * at 10 progress per step, so 205 gives progress 50, w 127 and y 128. Channels that are not
     * used stay 0.
     */
    public static byte[] rgbwyFromColor(int color) {
        byte[] bytes = new byte[5];
        if (color < 200) {
            bytes[0] = (byte)Color.red(LightMainActivity.color24[color]);
            bytes[1] = (byte)Color.green(LightMainActivity.color24[color]);
            bytes[2] = (byte)Color.blue(LightMainActivity.color24[color]);
        } else {
            int progress = 10 * (color - 200);
            bytes[3] = wFromProgress(progress);
            bytes[4] = yFromProgress(progress);
        }
        return bytes;
    }

    public boolean setCT(int dst, int ct) {
        byte opcode = (byte) 0xE2;
        byte params[] = new byte[2];
        // Payload is [5, ct], with ct cut to its low byte.
        params[0] = 5;
        params[1] = (byte) ct;
        return this.sendCommand(opcode, dst, params);
    }

    /******************
     * add devices into a group, these devices are managed by the group id
     *------------------
     * @param dst
     * @param groupAddress
     * @return
     */
    public boolean addGroup(int dst, int groupAddress){
        // Payload is 1 followed by the first two bytes of intToBytes(groupAddress).
        byte opCode = (byte) 0xD7;
        byte[] data = new byte[3];
        data[0] = (byte) 0x01;
        byte[] tmp = BLELightDataBase.intToBytes(groupAddress);
        System.arraycopy(tmp, 0, data, 1, 2);
        return this.sendCommand(opCode,dst,data);
    }

    public boolean delGroup(int dst, int groupAddress) {
        byte opCode = (byte) 0xD7;
        byte[] data = new byte[3];
        // data[0] is left at 0, which is all that separates removal from addGroup's 1.
        byte[] tmp = BLELightDataBase.intToBytes(groupAddress);
        System.arraycopy(tmp, 0, data, 1 ,2);
        return this.sendCommand(opCode,dst,data);
    }

    public boolean setTime() {
        return setTime(0xFFFF);
    }

    public boolean getTime() {
        return getTime(0x00FF);
    }

    public boolean getTime(int dst) {
        byte opCode = (byte) 0xE8;
        return sendCommand(opCode, dst, new byte[]{0xA});
    }

    public boolean setTime(int dst) {
        byte opCode = (byte) 0xE4;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so one is added.
        byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
        byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) calendar.get(Calendar.MINUTE);
        byte second = (byte) calendar.get(Calendar.SECOND);

        // The first two bytes of intToBytes(year) overwrite data[0] and data[1]. The result is
        // year, month, day, hour, minute, second.
        byte[] tmp = BLELightDataBase.intToBytes(year);
        byte[] data = new byte[7];
        data[0] = 0x00;
        data[1] = 0x00;
        data[2] = month;
        data[3] = day;
        data[4] = hour;
        data[5] = minute;
        data[6] = second;
        System.arraycopy(tmp, 0, data, 0 ,2);
        return sendCommand(opCode, dst, data);
    }

    public boolean getTimer(int dst) {
        byte opCode = (byte) 0xE6;
        return sendCommand(opCode, dst, new byte[]{0x10});
    }

    private boolean setTimer(byte operType, int dst, byte index) {
        byte opCode = (byte) 0xE5;
        // Short form used for delete, enable and disable: only the type and index are set, and the
        // other seven bytes stay 0.
        byte[] data = new byte[9];
        data[0] = operType;
        data[1] = index;
        return sendCommand(opCode,dst,data);
    }

    /*************************
     * set timer event to the light
     * @param operType
     * @param dst
     * @param enable true = 1,false = 0
     * @param week the weekdays, one int per day, 1 = on
     * @param hour the target time of the event, 0-23, 24 hour's format
     * @param minute the target time of the event, 0-59
     * @return
     */
    private boolean setTimer(byte operType, int dst, byte index, byte isOpen, byte enable, int[] week, byte hour, byte minute, byte groupID) {
        // Layout is type, index, flags, month, day or week bits, hour, minute, group id, then
        // index again. Only types 0 and 2, used by addTimer and updateTimer, fill anything past
        // the index.
        byte opCode = (byte) 0xE5;
        byte[] data = new byte[9];
        data[0] = operType;
        data[1] = index;
        if(operType == (byte)0x00 || operType == (byte)0x02){

            byte flags = 0;
            // Flag bits are 0x80 when enabled, 0x02 when isOpen is 1, and 0x10 for a weekly
            // repeat.
            if(enable == 1)flags = (byte) (flags | 0x80);

            if(isOpen==1)flags = (byte) (flags | 0x02);

            boolean isOnce = true;
            byte weekBits = 0;
            // week[i] == 1 sets bit i, and any other value counts as off. Example: {1,0,1,0,0,0,0}
            // gives 0b101 = 5.
            for (int i = 0; i < week.length; i++) {
                if (week[i] == 1) {
                    weekBits = (byte) (weekBits | (0x1 << i));
                    isOnce = false;
                }


            }
            // With no day chosen the timer fires once, at the next time hour:minute comes round:
            // today if that time is still ahead, otherwise tomorrow. Example: at 14:30 a 14:30
            // target moves to tomorrow, while a 14:31 target stays today.
            if(isOnce){
                Calendar calendar = Calendar.getInstance();
                // The next day is taken through the calendar, so the month rolls over.
                if(calendar.get(Calendar.HOUR_OF_DAY) > hour){
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }else if(calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) >= minute){
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                byte month = (byte) (calendar.get(Calendar.MONTH));
                byte day = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
                // The month is sent 1-based. For weekly timers data[3] stays 0, and data[4] holds
                // the week bits instead of the day.
                data[3] = (byte) (month +1);
                data[4] = day;
            }else{
                flags = (byte) (flags | 0x10);
                data[4] = weekBits;
            }
            data[2] = flags;
            data[5] = hour;
            data[6] = minute;
            data[7] = groupID;
            data[8] = index;
        }
        return sendCommand(opCode,dst,data);
    }

    /**
     * add the timer event
     */
    public boolean addTimer(int dstAddress, Timer timer){
        // The timer's time is split as a count of minutes: 450 gives hour 7, minute 30.
        int time = timer.getTime();
        byte hour = (byte) (time/60);
        byte minute = (byte)(time%60);
        return setTimer((byte) 0x00,dstAddress,(byte) timer.getId(),(timer.isOpenOper()?(byte)1:(byte)0),(timer.isAble()?(byte)1:(byte)0), timer.getWeek(),hour, minute, (byte) timer.getGroupID());
    }

    /**
     * delete the timer event
     */
    public boolean deleteTimer(int dstAddress,int timerId){
        // Type 1 uses the short form, sending only the index.
        return setTimer((byte) 0x01,dstAddress,(byte) timerId);
    }

    /**
     * update the timer event
     */
    public boolean updateTimer(int dstAddress, Timer timer){
        // Same packing as addTimer, but with type 2.
        int time = timer.getTime();
        byte hour = (byte) (time/60);
        byte minute = (byte)(time%60);
        return setTimer((byte) 0x02,dstAddress,(byte) timer.getId(),(timer.isOpenOper()?(byte)1:(byte)0),(timer.isAble()?(byte)1:(byte)0), timer.getWeek(),hour, minute, (byte) timer.getGroupID());
    }

    public boolean setTimerEnable(int dst, int id, boolean isEnable) {
        if (isEnable) {
            // Type 3 enables and type 4 disables the timer with this id, both in the short form.
            return setTimer((byte) 0x03, dst, (byte)id);
        } else {
            return setTimer((byte) 0X04, dst, (byte)id);
        }
    }

    public boolean startColorful(int dst, int speed) {
        byte opCode = (byte) 0xE2;
        // Payload is [8, 1, speed]; stopColorful sends [8, 0].
        byte[] data = {8,1,(byte) speed};
        return sendCommand(opCode, dst, data);
    }

    public boolean stopColorful(int dst) {
        byte opCode = (byte) 0xE2;
        byte[] data = {8, 0};
        return sendCommand(opCode, dst, data);
    }

    // add scene
    public boolean addScene(int dst, int sceneId, int r, int g, int b, int w, int y, int brightness) {
        // Payload is 1, scene id, brightness, R, G, B, W, Y, each cut to one byte; deleteScene
        // sends 0 and the id.
        byte opCode = (byte) 0xEE;
        byte[] data = new byte[8];
        data[0] = 1;
        data[1] = (byte) sceneId;
        data[2] = (byte) brightness;
        data[3] = (byte) r;
        data[4] = (byte) g;
        data[5] = (byte) b;
        data[6] = (byte) w;
        data[7] = (byte) y;
        return sendCommand(opCode, dst, data);
    }

    public boolean addScene(int dst, Timer scene) {
        // Colour codes from 100 up are white, and the code minus 100 is used directly as progress:
        // 150 gives w 127, y 128 and RGB all 0. Lower codes index the color24 palette and leave
        // both whites at 0. This differs from rgbwyFromColor, where white starts at 200 and steps
        // by 10.
        int color = scene.getColor();
        int r, g, b;
        int w = 0, y = 0;
        if (color >= 100) {
            color = color - 100;
            w = BLELightService.wFromProgress(color);
            y = BLELightService.yFromProgress(color);
            r = 0; g = 0; b = 0;
        } else {
            r = Color.red(LightMainActivity.color24[color]);
            g = Color.green(LightMainActivity.color24[color]);
            b = Color.blue(LightMainActivity.color24[color]);
        }
        return addScene(dst, scene.getId(), r, g, b, w, y, scene.getBrightness());
    }

    // delete scene
    public boolean deleteScene(int dst, int sceneId) {
        byte opCode = (byte) 0xEE;
        byte[] data = new byte[2];
        data[0] = 0;
        data[1] = (byte) sceneId;
        return sendCommand(opCode, dst, data);
    }

    // load scene
    public boolean loadScene(int dst, int sceneId) {
        byte opCode = (byte) 0xEF;
        byte[] data = new byte[1];
        data[0] = (byte) sceneId;
        return sendCommand(opCode, dst, data);
    }

    public boolean getScene(int dst) {
        byte opCode = (byte) 0xC0;
        return sendCommand(opCode, dst, new byte[]{0x10});
    }

    public void startOTA() {
        // Passes the raw firmware bytes, which are null if the asset could not be read.
        byte[] data = readFirmware(firmwareName);
        this.startOta(data);
    }

    public void startOTA(String mac) {
        // Updates a single light, chosen by MAC, logging into the mesh with the app's name and
        // password.
        Mesh mesh = app.getMesh();
        LeOtaParameters params = Parameters.createOtaParameters();
        params.setMeshName(mesh.name);
        params.setPassword(mesh.password);
        OtaDeviceInfo deviceInfo = new OtaDeviceInfo();
        deviceInfo.firmware = readFirmware(firmwareName);
        deviceInfo.macAddress = mac;
        params.setDeviceInfo(deviceInfo);
        this.startOta(params);
    }

    /**
     * Opens firmwareName from the assets and reads it into a buffer sized by available(). On
     * IOException it prints the trace and returns null.
     */
    private byte[] readFirmware(String fileName){
        int length;
        byte[] buffer = null;
        try {
            InputStream is = this.getAssets().open(firmwareName);
            length = is.available();
            buffer = new byte[length];
            is.read(buffer);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
        }
        return buffer;
    }
}
