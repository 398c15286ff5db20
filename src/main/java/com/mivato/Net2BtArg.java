package com.mivato;

/**
 * Constants for the LAN-to-Bluetooth bridge. SER_TYPE uses the DNS-SD "_name._tcp.local." form.
 * Client states 0..4 mark progress and negative values mark failures; ClientStateHandler maps them
 * to callback codes, with both disconnect states reported the same way. The write types, UUID
 * types and data types are plain ints, and each group may reuse values from another group, such as
 * 0xFF, so a value only has meaning in its own group.
 */
public class Net2BtArg {

    //service information
    /**
     * The Constant SER_TYPE.
     */
    public static final String SER_TYPE = "_Smart_Light._tcp.local.";

    /**
     * The Constant SER_NAME.
     */
    public static final String SER_NAME = "Smart_Light";

    /**
     * The Constant SER_PORT.
     */
    public static final int SER_PORT = 6666;

    //mDNS配置信息
    /**
     * The Constant SCAN_TYPE.
     */
    public static final int SCAN_TYPE = 0xEE;

    /**
     * The Constant SCAN_STYPE.
     */
    public static final int SCAN_STYPE = 0xEE;

    /**
     * The Constant MESH_ID_NAME.
     */
    public static final String MESH_ID_NAME = "mesh_id";

    /**
     * The Constant LOCAL_IP_NAME.
     */
    public static final String LOCAL_IP_NAME = "LOCAL_IP";

    /**
     * The Constant FAKE_MAC.
     */
    public static final String FAKE_MAC = "Lumaco";

    /**
     * The Constant BUFF_MAX.
     */
    public static final int BUFF_MAX = 1500;

    /**
     * The Constant MAX_ZERO_TIMES.
     */
    public static final int MAX_ZERO_TIMES = 5;

    /**
     * The Constant VERSION.
     */
    public static final int VERSION = 0x01;

    /**
     * The Constant LOGIN_TIMEOUT.
     */
    public static final int LOGIN_TIMEOUT = 1000;

    /**
     * The Constant SELECT_TIMEOUT.
     */
    public static final int SELECT_TIMEOUT = 200;

    //发送数据给单片机的数据类型
    /**
     * The Constant ST_LAN2BT_WRITE_TYPE_DEFAULT.
     */
    public static final int ST_LAN2BT_WRITE_TYPE_DEFAULT = 0x00;

    /**
     * The Constant ST_LAN2BT_WRITE_TYPE_NO_RESPOND.
     */
    public static final int ST_LAN2BT_WRITE_TYPE_NO_RESPOND = 0x01;

    /**
     * The Constant ST_LAN2BT_WRITE_TYPE_SIGNED.
     */
    public static final int ST_LAN2BT_WRITE_TYPE_SIGNED = 0x02;

    /**
     * The Constant ST_LAN2BT_WRITE_TYPE_DONWRITE.
     */
    public static final int ST_LAN2BT_WRITE_TYPE_DONWRITE = 0xFF;

    //发送数据给单片机使用的UUID类型
    /**
     * The Constant ST_LAN2BT_UUID_PAIR.
     */
    public static final int ST_LAN2BT_UUID_PAIR = 0x01;

    /**
     * The Constant ST_LAN2BT_UUID_CMD.
     */
    public static final int ST_LAN2BT_UUID_CMD = 0x02;

    /**
     * The Constant ST_LAN2BT_UUID_NOTIFY.
     */
    public static final int ST_LAN2BT_UUID_NOTIFY = 0x03;

    /**
     * The Constant ST_LAN2BT_UUID_NET.
     */
    public static final int ST_LAN2BT_UUID_NET = 0xFF;

    //数据类型
    /**
     * The Constant ST_LAN2BT_ONLINESTATE.
     */
    public static final int ST_LAN2BT_ONLINESTATE = 1;

    /**
     * The Constant ST_LAN2BT_GRPLIST.
     */
    public static final int ST_LAN2BT_GRPLIST = 2;

    /**
     * The Constant ST_LAN2BT_LIGHTSTATE.
     */
    public static final int ST_LAN2BT_LIGHTSTATE = 3;

    /**
     * The Constant ST_LAN2BT_REQUEST.
     */
    public static final int ST_LAN2BT_REQUEST = 0xfe;

    /**
     * The Constant ST_LEN2BT_RSP_JASON.
     */
    public static final int ST_LEN2BT_RSP_JASON = 0xfd;

    //客户端状态
    /**
     * The Constant CLIENT_STATE_INIT.
     */
    public static final int CLIENT_STATE_INIT = 0;
    /**
     * The Constant CLIENT_STATE_CONNECTING.
     */
    public static final int CLIENT_STATE_CONNECTING = 1;
    /**
     * The Constant CLIENT_STATE_CONNECTED.
     */
    public static final int CLIENT_STATE_CONNECTED = 2;
    /**
     * The Constant CLIENT_STATE_LOGINING.
     */
    public static final int CLIENT_STATE_LOGINING = 3;
    /**
     * The Constant CLIENT_STATE_LOGINED.
     */
    public static final int CLIENT_STATE_LOGINED = 4;
    /**
     * The Constant CLIENT_STATE_LOGIN_FAIL.
     */
    public static final int CLIENT_STATE_LOGIN_FAIL = -1;
    /**
     * The Constant CLIENT_STATE_SERVER_DISCONNET.
     */
    public static final int CLIENT_STATE_SERVER_DISCONNET = -2;
    /**
     * The Constant CLIENT_STATE_DISCONNECT.
     */
    public static final int CLIENT_STATE_DISCONNECT = -3;
    /**
     * The Constant CLIENT_STATE_ERROR.
     */
    public static final int CLIENT_STATE_ERROR = -4;

    /**
     * Broadcast set hashMeshId.
     *
     * @param meshId the mesh id to hash
     * @return the string
     */
    public static String hashMeshIdToBroadcast(String meshId) {

        // Concatenating with "" turns the bridge's result into a String whatever its type.
        return ELBtBridge.getInstance().hashMeshIdToBroadcast(meshId)
                + "";
    }

    /**
     * Checks if is bluetooth type.
     *
     * @param deviceType 设备类型 The deviceType
     * @return true, if is bluetooth type
     */
    public static boolean isBtType(int deviceType) {
        // Only types 0, 1 and 2 count as Bluetooth. Any other value, including a negative one,
        // returns false.
        return (deviceType == 0) || (deviceType == 1) || (deviceType == 2);
    }
}
