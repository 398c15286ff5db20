/*
 * Singleton facade for controlling mesh lights through one of two routes: a BLE GATT session to a
 * nearby node (mainDev) or a network client that relays packets to such a node (net2BtClient).
 * Most public operations take the static busy lock through tryLock, start a request on whichever
 * route exists, and return at once. The result later arrives in dispatchCallback, which releases
 * the lock and forwards the result to the LedoBleSDKInterface callback. Adding, upgrading and
 * radio-resetting a device other than the connected one use a short-lived session in tmpDev, which
 * dispatchCallback closes. A local relay server can also be bound so that network clients can
 * reach this node.
 */
package com.mivato;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the callback, the context and the optional relay-server binding per instance, while
 * sessions, the lock and the mesh key are static and so are shared by every caller.
 */
public class LedoBleSDK {
    /**
     * Values for the method argument of scan, which selects BLE scanning, network scanning or
     * both.
     */
    public static final int SCAN_BT_ONLY = 0;
    public static final int SCAN_WIFI_ONLY = 1;
    public static final int SCAN_BOTH = 2;
    /**
     * Codes for scan results reported through the callback.
     */
    public static final int SCAN_TIMEOUT = 0;
    public static final int SCAN_RESULT = 1;
    public static final int SCAN_FINISH = 2;
    /**
     * Possible BLE readiness results, as returned by init.
     */
    public static final int INIT_NOT_SUPPORT = 0;
    public static final int INIT_FINISH = 1;
    public static final int INIT_BLE_ON = 2;
    public static final int INIT_BLE_NOT_READY = 3;
    public static final int EL_RESULT_FAIL = 0;
    public static final int EL_RESULT_SUCCESS = 1;
    public static final int EL_RESULT_LIMITED = 2;
    public static final int UPGRADE_ERROR = 0;
    public static final int UPGRADE_DATA = 1;
    public static final int UPGRADE_SUCCESS = 2;
    protected static final String TAG = "LedoBleSDK";
    /**
     * Connection state codes for connectCallBack; connect itself reports 0 on an immediate failure
     * and 3 when the target is already connected.
     */
    public static final int STATE_CONNECT_ERROR = 0;
    public static final int STATE_GATT_CONNECTED = 1;
    public static final int STATE_CONNECT_FINISH = 2;
    public static final int STATE_GATT_DISCONNECT = 3;
    public static final int STATE_DISCOVERED_ERROR = 6;
    public static final int STATE_BT_ERROR = 15;
    /**
     * Request kinds that dispatchNetReq forwards; any other kind is dropped.
     */
    public static final int ST_LAN2BT_ONLINESTATE = 1;
    public static final int ST_LAN2BT_GRPLIST = 2;
    public static final int ST_LAN2BT_LIGHTSTATE = 3;
    /**
     * Temporary session for add, upgrade or radio reset; dispatchCallback disconnects it and sets
     * it to null when that session reports its result.
     */
    static BleGattSession tmpDev = null;
    static BleGattSession pendingDev = null;

    /**
     * Set when a temporary add or upgrade session starts connecting, and cleared when the add or
     * upgrade callback arrives.
     */
    static boolean tmpConnecting = false;
    static boolean connectFlag = false;
    /**
     * Set to true just before an upgrade opens a temporary session.
     */
    static boolean upgradeFlag = true;
    static boolean pendingFlag = false;
    /**
     * The single-operation lock; true from a successful tryLock(true) until tryLock(false), which
     * dispatchCallback, stopScan or an early-failure branch performs.
     */
    private static boolean busy = false;
    /**
     * Set to true just before an add opens a temporary login session.
     */
    static boolean addFlag = true;
    /**
     * Mesh key stored by init or setKey; login, network scanning and startNet2BtServer read it.
     */
    static String key;
    /**
     * Device address handed to the add-login step; addDev stores it before it connects.
     */
    static int addDevAddr;
    /**
     * Set by the private constructor, so it is non-null once the two-argument getInstance has run.
     */
    private static LedoBleSDK instance=null;
    private Context context;
    protected LedoBleSDKInterface ledoCb;
    /**
     * A non-null value means the network route is active; sendPck and isNet2BtConnected check it
     * before the BLE session.
     */
    static Net2BtClient net2BtClient;
    /**
     * BLE session to the node this app talks through; a null value means no BLE route.
     */
    protected static BleGattSession mainDev;
    /**
     * Upper-cased MAC from the last BLE connect, or a fixed label for a network connect; the
     * effect packet builders use it.
     */
    protected static String connectMac;
    /**
     * Relay-server binder; the broadcast and push methods do nothing or return false while it is
     * null.
     */
    Net2BtServer.Net2BtServerBinder serverBinder=null;
    /**
     * A non-null value means startNet2BtServer has already run; it is reset to null only by
     * stopNet2BtServer.
     */
    private ServiceConnection serverConnection=null;
    /**
     * Listener on port 41440 that recConfig starts with state 1 and closes with any other state.
     */
    private SocketServer configServer;
    /**
     * Reset to null at the start of each scan.
     */
    String scanResultMac;
    String scanResultName;
    /**
     * Function codes that tell dispatchCallback which callback method receives a result.
     */
    protected static final int FUN_CB_GET_DEV = 4;
    protected static final int FUN_CB_LOGIN = 1;
    protected static final int FUN_CB_SET_GROUP = 2;
    protected static final int FUN_CB_GET_GROUP = 3;
    protected static final int FUN_CB_ADD = 0;
    protected static final int FUN_CB_UPGRADE = 5;
    protected static final int FUN_CB_SWITCHREAD = 6;
    protected static final int FUN_CB_SWITCHWRITE = 7;
    protected static final int FUN_CB_READTIMER = 8;
    protected static final int FUN_CB_SETTIMER = 9;
    protected static final int FUN_CB_DELTIMER = 10;
    protected static final int FUN_CB_SETSUN = 11;
    protected static final int FUN_CB_RFRESET = 12;
    /**
     * Login result states.
     */
    protected static final int STATE_LOGIN_SUCCESS = 4;
    protected static final int STATE_LOGIN_FAIL = 5;

    // Takes (true) or releases (false) the single-operation lock; fails if already taken.
    static boolean tryLock(boolean busyNow) {
        boolean rv = true;
        // Only taking the lock can fail, and releasing always succeeds, even when the lock was not
        // held. Example: with busy true, tryLock(true) returns false and busy stays true;
        // tryLock(false) then sets busy false and returns true.
        if (busyNow && busy) {
            Log.e(TAG, "busy now!");
            rv = false;
        } else {
            busy = busyNow;
        }
        return rv;
    }


    /**
     * Starts the BLE and music services, then registers itself as the singleton. Callers reach it
     * through getInstance(context, cb).
     */
    private LedoBleSDK(Context context, LedoBleSDKInterface cb){
        this.context=context;
        ledoCb=cb;
        Log.e(TAG, "LedoBleSDK create start");
        this.context.startService(new Intent(this.context, ELBtService.class));
        this.context.startService(new Intent(this.context, MusicService.class));
        instance=this;
        Log.e(TAG, "LedoBleSDK create end");
    }
    
    /**
     * Returns null until the two-argument overload has created the instance.
     */
    public static LedoBleSDK getInstance()
    {
    	if(LedoBleSDK.instance==null){
    		return null;
    	}
    	else
        {
    		return LedoBleSDK.instance;
    	}
    }
    
    /**
     * Only the first call creates the instance. Later calls ignore their context and callback and
     * return the existing object.
     */
    public static LedoBleSDK getInstance(Context context,LedoBleSDKInterface cb)
    {
    	if(LedoBleSDK.instance==null){
    		new LedoBleSDK(context,cb);
    	}
    	return LedoBleSDK.getInstance();
    }


    /**
     * Opens a temporary session whose listener streams the firmware from is, with sendIntervalMs
     * between writes.
     */
    void connectWithStream(BleDeviceInfo bleInfo, InputStream is, int sendIntervalMs){
        UpgradeStateHandler upgradeStateHandler=new UpgradeStateHandler(this,bleInfo,is,sendIntervalMs);
        Log.e(TAG, "tmpDev connect:" + bleInfo.getMac());
        tmpDev = new BleGattSession(context, bleInfo,this,upgradeStateHandler);
        tmpConnecting = true;
        tmpDev.connect();
    }
    /**
     * Opens a temporary session whose listener logs in with uName and passwd for the add flow.
     */
    void connectWithLogin(BleDeviceInfo bleInfo,String uName, String passwd){
        Log.e(TAG, "uName:" + uName);
        tmpDev = new BleGattSession(context, bleInfo, this,new AddDeviceConnectListener(this,uName,passwd,bleInfo));
        tmpConnecting = true;
        tmpDev.connect();
    }

    /**
     * Opens a temporary session whose listener sends a radio reset; factory is passed through to
     * that listener.
     */
    final void connectRfReset(final BleDeviceInfo bleInfo,boolean factory){
        tmpDev = new BleGattSession(context, bleInfo, this, new RfResetConnectListener(this,factory));
        tmpDev.connect();
    }
    
    private static boolean isNet2BtConnected() {
        return net2BtClient != null;
    }
    /**
     * When both routes exist, the network route wins. pckNum and interval apply only to the BLE
     * send, and the network send uses fixed arguments.
     */
    public static void sendPck(byte[] pck, int pckNum, int interval) {
        if (isNet2BtConnected()) {
            net2BtClient.sendNetPack(pck, true, 1, 2);
        }
        else if (mainDev != null) {
            mainDev.sendWithRetry(pck,pckNum,interval);
        }

    }
    final void dispatchNetReq(int reqType, int req, int result) {
        if (req == ST_LAN2BT_GRPLIST || req == ST_LAN2BT_LIGHTSTATE || req == ST_LAN2BT_ONLINESTATE) {
            ledoCb.netReqCallback(reqType,req,result);
        }
    }
    /**
     * Ends every locked operation, because the lock is released before anything else. If the
     * result comes from the temporary session, that session is disconnected and cleared before the
     * application callback runs.
     */
    final void dispatchCallback(BleGattSession dev, int func, int state, String result) {
        tryLock(false);
        int per=0;
        if ((dev != null) && dev.equals(tmpDev)) {
            tmpDev.forceDisconnect();
            tmpDev = null;
        }
        switch (func) {
            case FUN_CB_ADD:
                tmpConnecting=false;

                this.ledoCb.addCallBack(state);
                break;
            case FUN_CB_LOGIN:
                ledoCb.loginCallBack(state);
                break;
            case FUN_CB_GET_DEV:
                ledoCb.getDevInfoCallBack(state,result);
                break;
            case FUN_CB_GET_GROUP:
                ledoCb.getGroupCallback(state,result);
                break;
            case FUN_CB_SET_GROUP:
                ledoCb.setGroupCallBack(state,result);
                break;
            // An upgrade result with state 2 (UPGRADE_SUCCESS) is reported as 100 percent, and any
            // other state as 0.
            case FUN_CB_UPGRADE:
                tmpConnecting=false;
                if(state ==2){
                    per=100;
                }
                this.ledoCb.upgradeCallBack(state,per);
                break;
            case FUN_CB_SWITCHREAD:
                ledoCb.switchReadCallback(state,result);
                break;
            case FUN_CB_SWITCHWRITE:
                ledoCb.switchWriteCallback(state);
                break;
            case FUN_CB_READTIMER:
                ledoCb.getTimerCallback(state,result);
                break;
            case FUN_CB_SETTIMER:
                ledoCb.setTimerCallback(state,result);
                break;
            case FUN_CB_DELTIMER:
                ledoCb.delTimerCallback(state,result);
                break;
            case FUN_CB_SETSUN:
                ledoCb.setSunCallback(state);
                break;
            case FUN_CB_RFRESET:
                ledoCb.rfResetCallback(state,result);
                break;
            default:
                break;
        }

        
    }
    /**
     * Returns false only when the lock is taken. A network-only connection reports add failure 0
     * at once without taking the lock. If the target is the connected BLE node, it logs in on that
     * session. If an earlier scan already found the device, a temporary login session opens.
     * Otherwise a 3-second scan runs and its handler carries on the add.
     */
    public boolean addDev(String mac,int devAddr){
        Log.e(TAG, "come  in addDev====>>>>>>========" + busy);
        boolean rv = true;
        if(mainDev==null&&net2BtClient!=null)
        {
        	this.ledoCb.addCallBack(0);
        }
        else
        {
	        if (!tryLock(true)) {
	            rv = false;
	        } else {
	            // Upper-cased so that the device lookup and matchesMac see the same form that
	            // connect and rfReset use.
	            mac = mac.toUpperCase();
	            LedoBleSDK.addDevAddr=devAddr;
	            if ((mainDev != null) && mainDev.matchesMac(mac)) {
	                mainDev.startConnect("Smart Light", "345", "PLACEHOLDER_PASS",addDevAddr);
	            } else {
	                BleDeviceInfo bleInfo;
	                if (((bleInfo = ELBtService.findDevice(mac)) == null)) {
	                    ELBtService.startScan(3000,new AddDeviceResultHandler(this,mac));
	                } else {
	                    addFlag=true;
	                    this.connectWithLogin(bleInfo,"Smart Light","345");
	                }
	            }
	        }
        }
        return rv;
    }

    /**
     * Prefers the BLE session and falls back to the network client. With neither route it does
     * nothing.
     */
    public void autoDetect(){
        if(mainDev!=null){
            mainDev.sendWakeup();
        }
        else if(net2BtClient!=null){
            net2BtClient.autoDetect();
        }
    }
    /**
     * Relays to connected network clients only while the relay server is bound.
     */
    public void broadcastGrpList(String JSONdata){
        if(serverBinder!=null){
            serverBinder.broadcastGrpList(JSONdata);
        }
    }
    public void broadcastLightState(String JSONdata){
        if(serverBinder!=null){
            serverBinder.broadcastLightState(JSONdata);
        }
    }
    public void broadcastOnlinetState(String JSONdata){
        if(serverBinder!=null){
            serverBinder.broadcastOnlineState(JSONdata);
        }
    }
    public boolean connect(String info){
        Log.e(TAG, "come  in connect====>>>>>>========" + info);
        boolean rv = false;
        if(tryLock(true)){
           // If info names the current target and a route exists, the call releases the lock and
           // reports state 3 without opening a new session.
           if(connectMac!=null && connectMac.equalsIgnoreCase(info)){
               if(isConnected()) {
                   // The live session is kept: no second GATT session replaces it.
                   tryLock(false);
                   this.ledoCb.connectCallBack(3);
                   return true;
               }
            }
            // The local relay server is stopped before any new connection starts.
            stopNet2BtServer();
            ConnectLoginListener cb;
            cb = new ConnectLoginListener(this);

            BleDeviceInfo bleInfo = null;
            boolean net2bt;
            net2bt=false;
            if ((info.indexOf('.') != -1)) {
                net2bt=true;
            }
            if(net2bt){
                Log.e(TAG, "net2bt connect to devMac");
                // The port after the colon must parse as an integer, or parseInt throws.
                String infos[] = info.split(":");
                connectMac = "Brightway";
                net2BtClient = new Net2BtClient(cb,this);
                if (!net2BtClient.connect(infos[0], Integer.parseInt(infos[1]))){
                    this.ledoCb.connectCallBack(0);
                    tryLock(false);
                    net2BtClient=null;
                }
            }
            else{
                connectMac=info.toUpperCase();
                bleInfo = ELBtService.findDevice(connectMac);
                // Only devices already known from an earlier scan can be reached over BLE; an
                // unknown MAC fails at once.
                if (bleInfo==null) {
                    tryLock(false);
                    this.ledoCb.connectCallBack(0);
                }
                else {
                    mainDev = new BleGattSession(context, bleInfo, this, cb);
                    mainDev.connect();
                }
            }
            rv = true;
        }
        return rv;
    }



    /**
     * The same guard order appears in every timer, sun and switch method. A network-only route
     * reports failure without taking the lock. Otherwise the lock is taken and the request goes to
     * mainDev. With no route at all, the lock is released and failure is reported.
     */
    public boolean delTimer(int mode,int id) {
        boolean rv = true;
        if (isNet2BtConnected()) {
            this.ledoCb.delTimerCallback(0,null);
        } else if (!tryLock(true)) {
            rv = false;
        } else if (isConnected()) {
            mainDev.deleteAlarm(mode,id);
        } else {
            tryLock(false);
            this.ledoCb.delTimerCallback(0, null);
        }
        return rv;
    }

    /**
     * Closes the BLE session if there is one, otherwise the network client; connectMac is left
     * unchanged.
     */
    public void disconnect(){
        Log.e(TAG, "come  in disconnect====>>>>>>========");
        if(mainDev!=null){
           mainDev.disconnect();
           mainDev=null;
        }
        else if(net2BtClient!=null){
            net2BtClient.disconnect();
            net2BtClient=null;
        }
    }
    /**
     * Closes both sessions and the relay server, then kills the app's own process, so nothing
     * after this call runs.
     */
    public void exitSDK() {
        if (mainDev != null) 
        {
            mainDev.forceDisconnect();
        }
        if (tmpDev != null)
        {
            tmpDev.forceDisconnect();
        } 
        this.stopNet2BtServer();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Sends only over BLE, and always returns true whether or not a packet went out.
     */
    public boolean factoryReset(int keepMember) {

        if(isConnected()&&!isNet2BtConnected()){
            byte pck[] = ELBtBridge.getInstance().factoryReset(mainDev.getMac(),keepMember);
            mainDev.writeMain(pck, true, 2);
        }
        return true;
    }

    @Override
    protected void finalize() {
        exitSDK();
    }
    /**
     * Returns true whenever the lock was taken. The lock stays held until the group reply reaches
     * dispatchCallback, except on the no-route branch.
     */
    public boolean getDevInfo(int groupId){
        Log.e(TAG, "come  in getDevList====>>>>>>========" + busy);
        boolean rv = false;
        if (tryLock(true)) {
            if(mainDev!=null){
                mainDev.requestNetGroup(groupId);
            }
            else if(net2BtClient!=null){
            	net2BtClient.getLightState(groupId);
            }
            else{
                tryLock(false);
                this.ledoCb.getDevInfoCallBack(0,null);
            }
            rv = true;
        }
        return rv;
    }

    public boolean getGroups(int id){
        boolean rv = true;
        if (!tryLock(true)) {
            rv = false;
        } else {
            if (mainDev != null) {
                mainDev.requestGroup(id);
            } else if (net2BtClient != null) {
                net2BtClient.getGrpList(id);
            } else {
                tryLock(false);
                this.ledoCb.getGroupCallback(0, null);
            }
        }
        return rv;
    }

    protected int getHouseID() {
        int rv = 0;
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo ci = wifiMan.getConnectionInfo();
        DhcpInfo d = wifiMan.getDhcpInfo();
        if (ci != null && d != null && ci.getBSSID() != null) {
            int gateway;
            int[] gw = new int[4];
            gateway = d.gateway;
            gw[0] = (gateway >> 24) & 0xFF;
            gw[1] = (gateway >> 16) & 0xFF;
            gw[2] = (gateway >> 8) & 0xFF;
            gw[3] = gateway & 0xFF;
            String ipV4;
            ipV4 = Integer.toString(gw[3]) + "." +
                    Integer.toString(gw[2]) + "." +
                    Integer.toString(gw[1]) + "." + Integer.toString(gw[0]);
            rv = ELBtBridge.getInstance().getHouseID(ipV4, ci.getSSID(), ci.getBSSID().toLowerCase().substring(0, 15));
        }
        return rv;
    }

    public String getSongList(){
        ContentResolver contentResolver;
        contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            String rv= MusicService.getSongList(contentResolver);
            if(rv != null) {
                return rv;
            }
        }
        return null;
    }

    /**
     * Here network-only means the network client exists while no BLE session does; that case fails
     * without taking the lock.
     */
    public boolean getTimer(int mode,int timerNum, int type){
        boolean rv = true;
        if ((net2BtClient != null) && (mainDev == null)) {
            this.ledoCb.getTimerCallback(0,null);
        } else if (!tryLock(true)) {
            rv = false;
        } else if (isConnected()) {
            mainDev.requestAlarm(mode,timerNum, type);
        } else {
            tryLock(false);
            this.ledoCb.getTimerCallback(0, null);
        }
        return rv;
    }

    /**
     * Reads at most 10 bytes, and the header is parsed even if fewer arrive. Returns -1 when the
     * stream is already at its end or reading throws.
     */
    public int getVersion(InputStream is) {
    	 byte[] bdata = new byte[10];
        try {
            if (is.read(bdata) != -1) {
                int version = ELBtBridge.getInstance().getFwVer(bdata);
                Log.e(TAG,"new version:"+version);
                return version;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Stores the mesh key for later login and scan calls, and returns the BLE service's readiness
     * code.
     */
    public int init(String mesh){
        key=mesh;
        return ELBtService.getInstance().isBLE();
    }
    /**
     * Reports only whether a route object exists, not whether its link is still alive.
     */
    public boolean isConnected(){
        return (net2BtClient != null) || (mainDev != null)?true:false;
    }
    /**
     * Returns true whenever the lock was taken; the outcome arrives through loginCallBack.
     */
    public boolean login(){
        boolean rv = false;
        if (!tryLock(true)) {
        	Log.e(TAG, "login is lock====>>>>>>========");
        }else {
            if (mainDev != null) {
            	Log.e(TAG, "login "+"=skName=======["+"Smart Light"+"]");
                mainDev.login("Smart Light", key);
            } else if (net2BtClient != null) {
                net2BtClient.login(key);
            } else {
            	Log.e(TAG, "device not connect!");
                tryLock(false);
                this.ledoCb.loginCallBack(0);
            }
            rv = true;
        }
        return rv;
    }
    public  MediaPlayer musicPlayerGet(){
        return MusicService.mp;
    }

    public boolean pusOnlineStateToNetClient(int id,String json){
        boolean rv=false;
        if(serverBinder!=null)
            rv=serverBinder.pushOnlineSateToClient(id,json);
        return rv;
    }
    public boolean pushGrpListToClient(int id,String json){
        boolean rv=false;
        if(serverBinder!=null)
            rv=serverBinder.pushGrpList(id,json);
        return rv;
    }
    public boolean pushLightStateToNetClient(int id,String json){
        boolean rv=false;
        if(serverBinder!=null)
            rv=serverBinder.pushLightStateToClient(id,json);
        return rv;
    }
    /**
     * State 1 notifies the callback and starts the listener once; any other state closes it if it
     * is open.
     */
    protected void recConfig(int state){
        if(state==1){
            ledoCb.revConfigCallback(1,null);
            if(configServer==null){
                configServer = new SocketServer(41440);
                configServer.beginListen();
            }
        }else{
            if(configServer!=null){
                configServer.closeSocket();
                configServer=null;
            }
        }
    }

    /**
     * Same routing as addDev: the connected node is reset directly, a device already found by a
     * scan gets a temporary session, and otherwise a 3-second scan runs first.
     */
    public boolean rfReset(String mac,boolean factory) {
        boolean rv = true;
        if (!tryLock(true)) {
            rv = false;
        } else {
            mac = mac.toUpperCase();
            Log.e(TAG, "rfReset mac:" + mac);
            if ((mainDev != null) && mainDev.matchesMac(mac)) {
                mainDev.rfReset(factory);
            } else {
                BleDeviceInfo bleInfo;
                if (((bleInfo = ELBtService.findDevice(mac)) == null)) {
                    ELBtService.startScan(3000,new RfResetResultHandler(this,mac,factory));
                } else {
                    this.connectRfReset(bleInfo,factory);
                }
            }
        }
        return rv;
    }

    /**
     * timeout is in seconds. The BLE scan gets the full time, and the network scan is started with
     * 2 seconds less. Example: timeout 5 gives a BLE scan of 5000 ms and a network scan of 3 s,
     * which scanNet2Bt turns into 3000 ms. The lock taken here is released by stopScan.
     */
    public boolean scan(int timeout,int method){
        Log.e(TAG, "come  in scan====>>>>>>========");
        boolean rv = true;
        if (!tryLock(true)) {
            rv = false;
        } else {
            scanResultMac = null;
            scanResultName = null;
            if(method!=SCAN_WIFI_ONLY)
                ELBtService.startScan(timeout*1000,new ScanResultHandler(this,method));
            if (method!=SCAN_BT_ONLY)
                this.scanNet2Bt(timeout-2,method);
        }
        return rv;
    }
    
    /**
     * Looks for relay servers on the local network that use the current mesh key.
     */
    public void scanNet2Bt(int timeout,int method){        
        String ipAddress = BtHelper.getLocalIpAddress(this.context);
        Net2BtClient.scanServer(key, ipAddress, new ScanSecondaryHandler(this,method),timeout*1000);
    }

    /**
     * Returns false when there is no BLE session. With crypt true, the packet is encrypted for the
     * connected node's MAC before it is sent.
     */
    public boolean sendBtpackByMainDev(byte[] pck,boolean crypt,int pckNum,int interval){
        boolean rv = false;
        if (mainDev == null) {
        
        } else {
            byte btpck[];
            if (crypt) {
                btpck = ELBtBridge.getInstance().encPkt(mainDev.getMac(), pck);
            } else {
                btpck = pck;
            }
            rv = mainDev.sendDataByType(btpck,interval,pckNum);
        }
        return rv;
    }
    
    /**
     * Sends one command to port 41440 at ip and then closes the shared client socket; returns 1 if
     * send succeeded, else 0.
     */
    protected int sendConfig(String ip,String cmd){
        boolean rv=false;
        new SocketClient(ip,41440);
        rv=SocketClient.send(cmd);
        try {
            if (SocketClient.socket != null)
                SocketClient.socket.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return rv?1:0;
    }

    public boolean sendJasonToClient(int clientID,int packSN,String json){
        boolean rv=false;
        if(serverBinder!=null)
            rv= serverBinder.pushJasonToClient(clientID,packSN,json);
        return rv;
    }

    /**
     * Like the other effect builders, this targets connectMac, skips sending when the builder
     * returns null, and sends 3 copies at 200 ms intervals through sendPck.
     */
    protected void setDefindMosquito(int delay,int onTime,int offTime) {
        byte pck[] = ELBtBridge.getInstance().setDefindMosquito(connectMac,delay,onTime,offTime);
        if (pck != null) {
            sendPck(pck, 3, 200);
        }
    }



    /**
     * Addresses a single device: 0xffff goes in the group slot and devAddr in the device slot. A
     * non-zero isDefault builds a default-state packet instead of a live-state packet. Over BLE
     * the packet is sent 3 times at 200 ms intervals.
     */
    public void setDevState(int devAddr,int red,int green,int blue,int priLevel,int isDefault){
        Log.e(TAG, "setDevState isDefault========" + isDefault);
        Log.e(TAG, "setDevState devAddr========" + devAddr);
        String mac=null;
        if(mainDev!=null){
            mac=mainDev.getMac();
        }
        else if(net2BtClient!=null){
            mac="Brightway";
        }
        if(mac==null){
            Log.e(TAG, "setDevState == no dev can send");
        }
        else{
            byte pck[] ;
            if(isDefault==0){
                pck = ELBtBridge.getInstance().setState2(mac,0xffff,devAddr, priLevel, red, green, blue);
            }
            else{
                pck = ELBtBridge.getInstance().setDefaultState(mac,0xffff,devAddr,priLevel,red,green,blue);
            }
            if(mainDev!=null){
                mainDev.sendWithRetry(pck, 3, 200);
            }
            else if(net2BtClient!=null){
                net2BtClient.sendNetPack(pck,true,1,2);
            }
        }
    }
    protected void setFlicker(int onLight,int offLight,int ledMode,int onPeriod,int offPeriod,int r1,int g1,int b1,int r2,int g2,int b2,int cycleNum){
        byte pck[] = ELBtBridge.getInstance().setFlicker(connectMac,onLight,offLight,ledMode,onPeriod,offPeriod,r1,g1,b1,r2,g2,b2,cycleNum);
        if (pck != null) {                                   
            sendPck(pck, 3, 200);
        }
    }
    
    
    protected void setGradient(int speed,int d1,int initDelay,int grad,int morse,int effect,int flash){
        byte pck[] = ELBtBridge.getInstance().setGradient(connectMac,speed,d1,initDelay,grad,morse,effect,flash);
        if (pck != null) {
            sendPck(pck, 3, 200);
        }
    }

    /**
     * Group assignment works only over BLE; a network-only route reports failure without taking
     * the lock.
     */
    public boolean setGroup(int id,int method,int replace){
        boolean rv = true;
        Log.e(TAG, "come  in setDevGroup====>>>>>>========" + busy);
        if ((mainDev == null) && (net2BtClient != null)) {
            this.ledoCb.setGroupCallBack(0,null);
        }
        else if (!tryLock(true)) {
            rv = false;
        } else if (mainDev!= null) {
            mainDev.setGroupId(id,replace,method);
        } else {
            tryLock(false);
            this.ledoCb.setGroupCallBack(0, null);
        }
        return rv;
    }
    
    /**
     * Addresses a whole group: groupId goes in the group slot and 0 in the device slot. Unlike
     * setDevState, the network send passes false as its second argument.
     */
    public void setGroupState(int groupId,int red,int green,int blue,int priLevel,int isDefault){
        String mac=null;
        if(mainDev!=null){
            mac=mainDev.getMac();
        }
        else if(net2BtClient!=null){
            mac="Brightway";
        }
        if(mac==null){
            Log.e(TAG, "setGroupState == no dev can send");
        }
        else{
            byte pck[] ;
            if(isDefault==0){
                pck = ELBtBridge.getInstance().setState2(mac,groupId,0, priLevel, red, green, blue);
            }
            else{
                pck = ELBtBridge.getInstance().setDefaultState(mac,groupId,0,priLevel,red,green,blue);
            }
            if(mainDev!=null){
                mainDev.sendWithRetry(pck, 3, 200);
            }
            else if(net2BtClient!=null){
                net2BtClient.sendNetPack(pck,false,1,2);
            }
        }
    }

    public void setKey(String k){
        key=k;
    }
    protected void setRainbow(int d1,int grad,int morse,int effect,int total,int pipin){
        byte pck[] = ELBtBridge.getInstance().setRainbow(connectMac,d1,grad,morse,effect,total,pipin);
        if (pck != null) {                                   
            sendPck(pck, 3, 200);
        }
    }

    public boolean setSun(int mode,double d1,double d2){
        boolean rv = true;
        if (isNet2BtConnected()) {
            this.ledoCb.setSunCallback(0);
        } else if (!tryLock(true)) {
            rv = false;
        } else if (isConnected()) {
            mainDev.setSunRsData(d1,d2,mode);
        } else {
            tryLock(false);
            this.ledoCb.setSunCallback(0);
        }
        return rv;
    }

    /**
     * The three timer setters share the guard order of delTimer and differ only in the session
     * method they call: a plain timer, a flicker with on and off light, or a gradual change over
     * duration.
     */
    public boolean setTimer(int timerMode, int sunEn, int begin, int stop, int r, int g, int b, int bright, int delay, int repeat, int id){
        boolean rv = true;
        if (isNet2BtConnected()) {
            this.ledoCb.setTimerCallback(0,null);
        } else if (!tryLock(true)) {
            rv = false;
        } else if (isConnected()) {
            mainDev.setTimer(timerMode,sunEn,begin,stop, r, g, b, bright, delay, repeat, id);
        } else {
            tryLock(false);
            this.ledoCb.setTimerCallback(0, null);
        }
        return rv;
    }
    public boolean setTimerWithFlick(int timerMode, int sunEn, int begin, int stop, int r1, int g1, int b1, int bright, int delay,int onLight,int offLight,int repeat, int id){
        boolean rv = true;
        if (isNet2BtConnected()) {
            this.ledoCb.setTimerCallback(0, null);
        } else if (!tryLock(true)) {
            rv = false;
        } else if (isConnected()) {
            mainDev.setTimerFlick(timerMode,sunEn,begin,stop, r1, g1, b1, bright, delay,onLight,offLight, repeat, id);

        } else {
            tryLock(false);
            this.ledoCb.setTimerCallback(0,null);
        }
        return rv;
    }
    public boolean setTimerWithGradual(int timerMode, int sunEn, int begin, int stop, int r1, int g1, int b1, int bright, int delay,int duration,int repeat, int id){
        boolean rv = true;
        if (isNet2BtConnected()) {
            this.ledoCb.setTimerCallback(0,null);
        } else if (!tryLock(true)) {
            rv = false;
        } else if (isConnected()) {
            mainDev.setTimerGradual(timerMode,sunEn,begin,stop, r1, g1, b1, bright, delay,duration, repeat, id);
        } else {
            tryLock(false);
            this.ledoCb.setTimerCallback(0,null);
        }
        return rv;
    }
    /**
     * Sends only over BLE, and always returns true.
     */
    public boolean setUtc(int timeZone){
        if(isConnected()&&!isNet2BtConnected()) {
            byte pck[] = ELBtBridge.getInstance().setUTC(mainDev.getMac(), timeZone);
            mainDev.writeMain(pck, true, 2);
        }

        return true;
    }
    /**
     * The static fields must be set before the broadcast, because the music service reads them
     * when it starts playback.
     */
    public void startMusic(int type,int area,int effect,String name){
        MusicService.mode=type;
        MusicService.leftParam=area;
        MusicService.rightParam=effect;
        MusicService.musicPath=name;
        Log.e(TAG, "startMusic:"+name);
        context.sendBroadcast(new Intent("music_init_and_play"));
    }

    /**
     * Returns true when the server was already started, and false only when no local IP is
     * available. A failed bind is only logged, and serverConnection stays set, so later calls do
     * not try again.
     */
    public boolean startNet2BtServer(){
        boolean rv=true;
        if (serverConnection==null){
            Log.e(TAG,"startNet2BtServer====>>>>>>========");
            Intent startServerIntent = new Intent();
            startServerIntent.putExtra("mesh_id",key);
            String ipAddress = BtHelper.getLocalIpAddress(this.context);
            if (ipAddress==null){
                Log.e(TAG,"get ip error");
                rv=false;
            }else {
                serverConnection=new BinderConnection(this);
                Log.e(TAG, "ip" + ipAddress);
                startServerIntent.putExtra("LOCAL_IP", ipAddress);
                startServerIntent.setClass(context, Net2BtServer.class);
                context.startService(startServerIntent);
                if (!context.bindService(startServerIntent,serverConnection,Context.BIND_AUTO_CREATE)){
                    Log.e(TAG, "startNet2BtServer bind error");
                }
            }

        }
        return rv;
    }
    public void stopMusic(){
        context.sendBroadcast(new Intent("music_pause"));
    }
    /**
     * Unbinds before stopping the service, and clears serverConnection so that startNet2BtServer
     * can run again.
     */
    public void stopNet2BtServer(){
        Intent startServerIntent;
        if (serverConnection!=null){
            startServerIntent= new Intent();
            startServerIntent.setClass(context,Net2BtServer.class);
            context.unbindService(serverConnection);
            Log.e(TAG,"stopNet2BtServer========");
            serverConnection=null;
            context.stopService(startServerIntent);
        }
    }
    
    /**
     * Releases the lock even when no scan is running, then stops both the BLE and the network
     * scan.
     */
    public void stopScan(){
        tryLock(false);
        ELBtService.stopScan();
        Net2BtClient.stopScan();
    }
    
    public boolean switchRead(int dType,int port){
        boolean rv=true;
        if ((net2BtClient != null) && (mainDev == null)) {
            this.ledoCb.switchReadCallback(0,null);
        } else if (!tryLock(true)) {
            rv = false;
        } else if (isConnected()) {
            mainDev.readSwitch(dType,port);
        } else {
            tryLock(false);
            this.ledoCb.switchReadCallback(0, null);
        }
        return rv;
    }
    
    /**
     * Returns false only when the lock is busy; a network-only route reports failure and still
     * returns true.
     */
    public boolean switchWrite(int dType,int port,int mode,int config,String[] times){
        boolean rv = false;
        if ((net2BtClient != null) && (mainDev == null)) {
            this.ledoCb.switchWriteCallback(0);
            rv=true;
        } else if (!tryLock(true)) {
           
        } else {
            rv=true;
            if (isConnected()) {
                mainDev.writeSwitch(dType,port,mode,config,times);
            } else {
                tryLock(false);
                this.ledoCb.switchWriteCallback(0);
            }
        }
        return rv;
    }

    /**
     * A network-only route reports failure with progress -3 and does not take the lock. Otherwise
     * the connected node is upgraded directly, a device already found by a scan gets a temporary
     * streaming session, and an unknown device triggers a 3-second scan first.
     */
    public boolean upgradeFirmware(InputStream is, String nwk, int sendIntervalMs){
        boolean rv = true;
        if((net2BtClient!=null)&&(mainDev==null)){
            this.ledoCb.upgradeCallBack(0, -3);
        }
        else if(!tryLock(true)){
            rv=false;
        }
        else{
            nwk=nwk.toUpperCase();
            Log.e(TAG, "upgrade mac:" + nwk);
            if ((mainDev != null) && mainDev.matchesMac(nwk)){
                mainDev.sendStream(is,sendIntervalMs);
            }
            else{
                BleDeviceInfo bleInfo;
                if (((bleInfo = ELBtService.findDevice(nwk)) == null)) {
                    ELBtService.startScan(3000,new UpgradeResultHandler(this,nwk,is,sendIntervalMs));
                }
                else {
                	upgradeFlag=true;
                    this.connectWithStream(bleInfo,is,sendIntervalMs);
                }
            }
        }
        return rv;
    }
    
    
}
