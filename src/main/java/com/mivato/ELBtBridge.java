/*
 * Lazily created singleton over native methods in the skytone-jni library, which is loaded once
 * when the class is initialised. The methods take a device MAC and parameters, such as light
 * states, timers, alarms, groups, resets, login and add steps, and return packets as byte arrays.
 * Other methods turn reply bytes back into ints or strings, or pack and unpack frames for the
 * net2Bt methods. All the work is done natively, and the class holds no state beyond its instance.
 */
package com.mivato;

class ELBtBridge {
    private static ELBtBridge instance;

    static {
        // If the library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError during
        // class initialisation, and none of the methods here can be reached.
        System.loadLibrary("skytone-jni");
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    static ELBtBridge getInstance() {
        if (instance == null) {
            instance = new ELBtBridge();
        }
        return instance;
    }

    native int LastCmdRst(String mac, byte[] reply, int type);

    native String combineAlarmData(String mac, byte[] first, byte[] second);

    native byte[] delAlarmData(String mac, int targetAddr, int alarmId, int ownAddr);

    native byte[] encPkt(String mac, byte[] packet);

    native byte[] factoryReset(String mac, int keepMember);

    native byte[] getAlarmData(String mac, int targetAddr, int ownAddr, int timerNum, int type);

    native boolean getAlarmDataIsEnd(String mac, byte[] first);

    native int getFwVer(byte[] header);

    native int getHouseID(String gatewayIp, String ssid, String bssid);

    native String getOnlineState(String mac, byte[] data);

    native int hashMeshIdToBroadcast(String meshId);

    native byte[] initSwitchRead(String mac, int dType, int port);

    native byte[] initSwitchWrite(String mac, int dType, int port, int mode, int config, String[] times);

    native int manuElem(byte[] record, int index);

    native byte[] net2BtGetBtPck(byte[] frame);

    native byte[] net2BtGetLoginData();

    native int net2BtGetPckType(byte[] frame);

    native int net2BtGetPckUUID(byte[] frame);

    native int net2BtGetReqAdd(byte[] frame);

    native int net2BtGetReqType(byte[] frame);

    native String net2BtGetRspJason(byte[] frame);

    native int net2BtGetRspType(byte[] frame);

    native void net2BtInitHost(String key);

    native byte[] net2BtPack(byte[] data, int uuid, int type);

    native byte[] net2BtRSPpck(int type, String json);

    native byte[] net2BtReqpck(int type, int addr);

    native int net2BtRspLoginOK(byte[] reply);

    native byte[] net2BtserLoginRsp(byte[] frame);

    native byte[] procSwitchReadAfterResult();

    native String procSwitchReadResult(String mac, byte[] reply);

    native byte[] procSwitchWrite(String mac, byte[] reply);

    native byte[] rfReset(boolean factory);

    native int rfResetResult(byte[] reply);

    native int rspTlAdd(String mac, byte[] reply);

    native int rspTlLogin(String mac, byte[] reply);

    /**
     * setDefaultState and setState2 take the same parameters: a group, an address, a level and an
     * RGB triple.
     */
    native byte[] setDefaultState(String mac, int group, int addr, int level, int r, int g, int b);

    native byte[] setDefindMosquito(String mac, int delay, int onTime, int offTime);

    /**
     * Two colours are passed as separate r, g and b ints, followed by a cycle count.
     */
    native byte[] setFlicker(String mac, int onLight, int offLight, int ledMode, int onPeriod, int offPeriod, int r1, int g1, int b1, int r2, int g2, int b2, int cycleNum);

    native byte[] setGetGrp(String mac, int addr, int reserved);

    native byte[] setGradient(String mac, int speed, int d1, int initDelay, int grad, int morse, int effect, int flash);

    native byte[] setRainbow(String mac, int d1, int grad, int morse, int effect, int total, int pipin);

    native byte[] setRtnDevListParseData(String mac, byte[] data, int length);

    native byte[] setSendGetNetGroupData(String mac, int groupId);

    native byte[] setSendGroupIDData(String mac, int groupId, int replace, int method);

    native byte[] setSendMusicData(String mac, int left, int right, int level);

    native byte[] setState2(String mac, int group, int addr, int level, int r, int g, int b);

    /**
     * This method and the three setTimer variants below return byte[][] rather than one byte[], so
     * the result can hold more than one packet.
     */
    native byte[][] setSunRSData(String mac, double latitude, double longitude, int timezone, int ownAddr);

    /**
     * The flicker and gradual variants below add their own parameters after delay. The repeat,
     * targetAddr and ownAddr parameters stay last in all three.
     */
    native byte[][] setTimer(String mac, int timerMode, int sunEn, int begin, int stop, int r, int g, int b, int bright, int delay, int repeat, int targetAddr, int ownAddr);

    native byte[][] setTimerWithFlick(String mac, int timerMode, int sunEn, int begin, int stop, int r, int g, int b, int bright, int delay, int onLight, int offLight, int repeat, int targetAddr, int ownAddr);

    native byte[][] setTimerWithGradual(String mac, int timerMode, int sunEn, int begin, int stop, int r, int g, int b, int bright, int delay, int duration, int repeat, int targetAddr, int ownAddr);

    native byte[] setTlAddData(String mac, int step, String name, String password, String ltk);

    native byte[] setTlDevAddrData(String mac, int devAddr);

    /**
     * Unlike most builders here, the MAC comes last rather than first.
     */
    native byte[] setTlLoginData(String name, String password, String mac);

    native byte[] setUTC(String mac, int timeZone);

    /**
     * Takes the byte array together with a separate length, and returns nothing.
     */
    native void setUpgradeInitData(byte[] bytes, int length);

    native byte[] setUpgradeSendData(byte[] buffer);
}
