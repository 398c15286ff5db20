package com.mivato;

/**
 * Java side of the native library. Names, classes and parameter types must match the native
 * exports.
 */
class ELBtBridge {
    private static ELBtBridge instance;

    static {
        // Runs once when the class is initialized. If the library cannot load, this throws
        // UnsatisfiedLinkError and the class stays unusable.
        System.loadLibrary("skytone-jni");
    }

    /**
     * Created on the first call. Later calls return the same instance.
     */
    static ELBtBridge getInstance() {
        if (instance == null) {
            instance = new ELBtBridge();
        }
        return instance;
    }

    /**
     * Renaming a native method, its class or its package, or changing a parameter or return type,
     * breaks linking at the first call with UnsatisfiedLinkError. Only parameter names can change
     * freely.
     */
    native int LastCmdRst(String mesh, byte[] cmd, int type);

    native String combineAlarmData(String mesh, byte[] multibyte, byte[] ledoject);

    native byte[] delAlarmData(String mesh, int a, int b, int c);

    native byte[] encPkt(String mesh, byte[] uuid);

    native byte[] factoryReset(String mesh, int type);

    native byte[] getAlarmData(String mesh, int type, int valType, int temp, int opt);

    native boolean getAlarmDataIsEnd(String mesh, byte[] whitelist);

    native int getFwVer(byte[] whitespace);

    native int getHouseID(String ledoName, String address, String type);

    native String getOnlineState(String mesh, byte[] macAddr);

    native int hashMeshIdToBroadcast(String meshId);

    native byte[] initSwitchRead(String mesh, int type, int number);

    native byte[] initSwitchWrite(String mesh, int type, int number, int action, int flag, String[] macAddr);

    native int manuElem(byte[] identify, int datalen);

    native byte[] net2BtGetBtPck(byte[] macData);

    native byte[] net2BtGetLoginData();

    native int net2BtGetPckType(byte[] cmd);

    native int net2BtGetPckUUID(byte[] mesh);

    native int net2BtGetReqAdd(byte[] whitelist);

    native int net2BtGetReqType(byte[] macAddr);

    native String net2BtGetRspJason(byte[] data);

    native int net2BtGetRspType(byte[] macAddr);

    native void net2BtInitHost(String key);

    native byte[] net2BtPack(byte[] data, int type, int needStatus);

    native byte[] net2BtRSPpck(int status, String data);

    native byte[] net2BtReqpck(int type, int adds);

    native int net2BtRspLoginOK(byte[] macaddr);

    native byte[] net2BtserLoginRsp(byte[] status);

    native byte[] procSwitchReadAfterResult();

    native String procSwitchReadResult(String mesh, byte[] nodeStatus);

    native byte[] procSwitchWrite(String mesh, byte[] value);

    native byte[] rfReset(boolean realResetFlag);

    native int rfResetResult(byte[] resetSuccessResult);

    native int rspTlAdd(String mesh, byte[] status);

    native int rspTlLogin(String mesh, byte[] status);

    native byte[] setDefaultState(String mesh, int flag, int setting, int toSleep, int method, int count, int action);

    native byte[] setDefindMosquito(String mesh, int type, int state, int speed);

    native byte[] setFlicker(String mesh, int color, int time, int length, int channelType, int valueType, int red, int green, int blue, int value1, int value2, int value3, int value4);

    native byte[] setGetGrp(String mesh, int opt, int value);

    native byte[] setGradient(String mesh, int startVal, int endVal, int value3, int value4, int value5, int value6, int value7);

    native byte[] setRainbow(String mesh, int time, int value2, int direction, int color, int saturationValue, int brightnessValue);

    native byte[] setRtnDevListParseData(String mesh, byte[] data, int existingCountValue);

    native byte[] setSendGetNetGroupData(String mesh, int data);

    native byte[] setSendGroupIDData(String mesh, int flag, int active, int index);

    native byte[] setSendMusicData(String mesh, int data, int paramByte, int paramByte2);

    native byte[] setState2(String mesh, int i, int status, int level, int delay, int minVoltage, int maxVoltage);

    /**
     * Returns several byte arrays, not a single packet.
     */
    native byte[][] setSunRSData(String mesh, double longitude, double offset, int successFlagParamter, int num);

    /**
     * Also returns several byte arrays. The parameter order must match the native side exactly,
     * because many arguments share the int type and a swap still compiles.
     */
    native byte[][] setTimer(String mesh, int year, int month, int day, int hour, int minute, int week, int command, int channel, int setting, int data, int index, int time);

    native byte[][] setTimerWithFlick(String mesh, int year, int month, int day, int hour, int minute, int flag, int day2, int flag2, int month2, int hour2, int index, int timer, int value, int id);

    native byte[][] setTimerWithGradual(String mesh, int year, int month, int day, int hour, int minute, int flag, int day2, int flag2, int month2, int hour2, int commandFlag, int num, int high);

    native byte[] setTlAddData(String mesh, int i, String mint, String path, String s);

    native byte[] setTlDevAddrData(String mesh, int port);

    native byte[] setTlLoginData(String mesh, String account, String psw);

    native byte[] setUTC(String mesh, int i);

    native void setUpgradeInitData(byte[] bytes, int length);

    native byte[] setUpgradeSendData(byte[] msg);
}
