// Stand-in for the Gizwits cloud SDK's entry point (cloud, sign-in, device list, binding, WiFi set-up):
// a plain local replacement, the real cloud can't be reached here.
package com.gizwits.gizwifisdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gizwits.gizwifisdk.enumration.GizLogPrintLevel;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.enumration.GizWifiGAgentType;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A local cloud: it holds the devices the run adds (addStandInDevice) plus the ones made by
 * setDeviceOnboarding, each with its product key, and answers every call through the global listener
 * on the main thread.
 */
public final class GizWifiSDK {

    private static final String TAG = "GizWifiSDK(stand-in)";

    /** Error passed to didBindDevice/didUnbindDevice when no held device has the did. */
    private static final int ERROR_UNKNOWN_DEVICE = 1;

    private static final GizWifiSDK INSTANCE = new GizWifiSDK();

    private final List<GizWifiDevice> devices = new CopyOnWriteArrayList<>();
    private final AtomicInteger macCounter = new AtomicInteger();
    private volatile GizWifiSDKListener listener;
    /** The product keys of the last getBoundDevices: a device set up now is of the screen's product. */
    private volatile List<String> askedProductKeys;
    private String uid;
    private String token;

    private GizWifiSDK() {
    }

    public static GizWifiSDK sharedInstance() {
        return INSTANCE;
    }

    // ---- run entries: not part of the SDK surface the app calls ----

    /**
     * Puts a device in the cloud, unbound, with empty data points (fill them through
     * GizWifiDevice.getStandInDataPoints()). A real LAN device is online too, so pass both true for one.
     */
    public static GizWifiDevice addStandInDevice(String mac, String did, String productKey, boolean lan, boolean online) {
        GizWifiDevice device = new GizWifiDevice(mac, did, productKey, lan, online);
        INSTANCE.devices.add(device);
        return device;
    }

    /** Removes every held device, the global listener, the asked product keys and the anonymous user. */
    public static void resetStandIn() {
        INSTANCE.devices.clear();
        INSTANCE.listener = null;
        INSTANCE.askedProductKeys = null;
        synchronized (INSTANCE) {
            INSTANCE.uid = null;
            INSTANCE.token = null;
        }
    }

    // ---- SDK surface ----

    /** Only logs; it may be called any number of times. */
    public void startWithAppID(Context context, String appID, String appSecret, List<String> specialProductKeys,
                               ConcurrentHashMap<String, String> cloudServiceInfo, boolean autoSetDeviceDomain) {
        Log.d(TAG, "startWithAppID " + appID + ", cloud " + cloudServiceInfo);
    }

    public void setLogLevel(GizLogPrintLevel level) {
        Log.d(TAG, "setLogLevel " + level);
    }

    /** One global listener; the last one set gets every SDK callback. */
    public void setListener(GizWifiSDKListener listener) {
        this.listener = listener;
    }

    /** Answers didUserLogin(GIZ_SDK_SUCCESS, uid, token); the same user until resetStandIn(). */
    public void userLoginAnonymous() {
        final String newUid;
        final String newToken;
        synchronized (this) {
            if (uid == null) {
                uid = randomId(32);
                token = randomId(32);
            }
            newUid = uid;
            newToken = token;
        }
        post(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l != null) {
                    l.didUserLogin(GizWifiErrorCode.GIZ_SDK_SUCCESS, newUid, newToken);
                }
            }
        });
    }

    /**
     * Answers didDiscovered(0, a new list of the held devices whose product key is among productKeys,
     * or of all for null).
     */
    public void getBoundDevices(String uid, String token, List<String> productKeys) {
        askedProductKeys = productKeys;
        final List<GizWifiDevice> list = new ArrayList<>();
        for (GizWifiDevice device : devices) {
            if (productKeys == null || productKeys.contains(device.getProductKey())) {
                list.add(device);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l != null) {
                    l.didDiscovered(0, list);
                }
            }
        });
    }

    public void bindDevice(String uid, String token, final String did, String passCode, String remark) {
        GizWifiDevice device = findDevice(did);
        if (device != null) {
            device.bind(uid);
            device.setCustomInfo(remark, null);
        }
        final int error = device != null ? 0 : ERROR_UNKNOWN_DEVICE;
        post(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l != null) {
                    l.didBindDevice(error, error == 0 ? "" : "unknown device", did);
                }
            }
        });
    }

    public void unbindDevice(String uid, String token, final String did, String passCode) {
        GizWifiDevice device = findDevice(did);
        if (device != null) {
            device.unbind(uid);
        }
        final int error = device != null ? 0 : ERROR_UNKNOWN_DEVICE;
        post(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l != null) {
                    l.didUnbindDevice(error, error == 0 ? "" : "unknown device", did);
                }
            }
        });
    }

    /**
     * The cloud gains a new LAN, online, unbound device with a fresh mac and did (the first product key
     * of the last getBoundDevices, or ""), reported through didSetDeviceOnboarding. An empty ssid fails
     * with GIZ_SDK_FAILED.
     */
    public void setDeviceOnboarding(String ssid, String key, GizWifiConfigureMode mode, String softAPSSIDPrefix,
                                    int timeoutSec, List<GizWifiGAgentType> types) {
        final GizWifiErrorCode result;
        final GizWifiDevice device;
        if (ssid == null || ssid.isEmpty()) {
            result = GizWifiErrorCode.GIZ_SDK_FAILED;
            device = null;
        } else {
            result = GizWifiErrorCode.GIZ_SDK_SUCCESS;
            String mac = String.format("02A0%08X", macCounter.incrementAndGet());
            List<String> keys = askedProductKeys;
            device = addStandInDevice(mac, randomId(22), keys == null || keys.isEmpty() ? "" : keys.get(0), true, true);
        }
        Log.d(TAG, "setDeviceOnboarding " + ssid + " (" + mode + ") -> " + result);
        post(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l != null) {
                    if (device != null) {
                        l.didSetDeviceOnboarding(result, device.getMacAddress(), device.getDid(), device.getProductKey());
                    } else {
                        l.didSetDeviceOnboarding(result, "", "", "");
                    }
                }
            }
        });
    }

    // ---- helpers shared with GizWifiDevice ----

    /** Every callback goes through here, so it reaches the main thread from any caller thread. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static String randomId(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(UUID.randomUUID().toString().replace("-", ""));
        }
        return sb.substring(0, length);
    }

    private GizWifiDevice findDevice(String did) {
        for (GizWifiDevice device : devices) {
            if (device.getDid().equals(did)) {
                return device;
            }
        }
        return null;
    }
}
