// Stand-in for the Gizwits cloud SDK's WiFi device (a light or socket reached through the cloud or LAN):
// a plain local replacement, the real cloud can't be reached here.
package com.gizwits.gizwifisdk.api;

import android.util.Log;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A device held by GizWifiSDK. It keeps its data points in a map; write() merges into it and every
 * report sends the whole map back through didReceiveData on the main thread.
 */
public class GizWifiDevice {

    private static final String TAG = "GizWifiDevice(stand-in)";

    /** Result passed to didLogin when the device is offline. */
    private static final int ERROR_OFFLINE = 1;

    private final String mac;
    private final String did;
    private final String productKey;
    private final String passcode = GizWifiSDK.randomId(10);
    private final boolean lan;
    private final boolean online;
    private final Set<String> boundUids = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, Object> dataPoints = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private volatile boolean subscribed;
    private volatile String remark = "";
    private volatile String alias = "";
    private volatile GizWifiDeviceListener listener;
    private volatile boolean answering = true;

    GizWifiDevice(String mac, String did, String productKey, boolean lan, boolean online) {
        this.mac = mac != null ? mac : "";
        this.did = did != null ? did : "";
        this.productKey = productKey != null ? productKey : "";
        this.lan = lan;
        this.online = online;
    }

    // ---- run entry: not part of the SDK surface the app calls ----

    /**
     * The device's live data points (e.g. "OnOff" -> 1). A run may fill it before the app asks;
     * it is synchronized, so lock on it when iterating.
     */
    public Map<String, Object> getStandInDataPoints() {
        return dataPoints;
    }

    /**
     * false: the device stops taking writes and sending reports, as a light whose link dropped
     * while it is still listed; true: it answers again.
     */
    public void setStandInAnswering(boolean answering) {
        this.answering = answering;
    }

    // ---- SDK surface ----

    public String getMacAddress() {
        return mac;
    }

    public String getDid() {
        return did;
    }

    public String getPasscode() {
        return passcode;
    }

    public String getRemark() {
        return remark;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isLAN() {
        return lan;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public boolean isBind(String uid) {
        return uid != null && boundUids.contains(uid);
    }

    public GizWifiDeviceNetStatus getNetStatus() {
        if (!online) {
            return GizWifiDeviceNetStatus.GizDeviceOffline;
        }
        return subscribed ? GizWifiDeviceNetStatus.GizDeviceControlled : GizWifiDeviceNetStatus.GizDeviceOnline;
    }

    /** One listener per device; each call replaces the last. */
    public void setListener(GizWifiDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * An online device becomes subscribed and controlled, answers didLogin(this, 0) and then sends
     * a status report. An offline one answers didLogin(this, non-zero).
     */
    public void login(String uid, String token) {
        if (!online) {
            GizWifiSDK.post(new Runnable() {
                @Override
                public void run() {
                    GizWifiDeviceListener l = listener;
                    if (l != null) {
                        l.didLogin(GizWifiDevice.this, ERROR_OFFLINE);
                    }
                }
            });
            return;
        }
        subscribed = true;
        GizWifiSDK.post(new Runnable() {
            @Override
            public void run() {
                GizWifiDeviceListener l = listener;
                if (l != null) {
                    l.didLogin(GizWifiDevice.this, 0);
                }
            }
        });
        report(null);
    }

    /**
     * {"cmd":1,"entity0":{k:v,...}} merges the values, as written, into the data points and
     * reports; {"cmd":2} only reports. May be called from any thread.
     */
    public void write(String json) {
        if (!answering) {
            return;
        }
        try {
            JSONObject command = new JSONObject(json != null ? json : "");
            int cmd = command.optInt("cmd");
            if (cmd == 1) {
                JSONObject entity = command.optJSONObject("entity0");
                if (entity != null) {
                    Iterator<String> keys = entity.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        dataPoints.put(key, entity.get(key));
                    }
                }
                report(null);
            } else if (cmd == 2) {
                report(null);
            } else {
                Log.d(TAG, "write: unknown command " + json);
            }
        } catch (JSONException e) {
            Log.d(TAG, "write: not JSON " + json);
        }
    }

    /** Reports the named data points, or all of them for null. */
    public void getDeviceStatus(List<String> attrs) {
        if (answering) {
            report(attrs);
        }
    }

    /** Stores the remark and alias; null leaves that one unchanged. */
    public void setCustomInfo(String remark, String alias) {
        if (remark != null) {
            this.remark = remark;
        }
        if (alias != null) {
            this.alias = alias;
        }
    }

    // ---- helpers ----

    String getProductKey() {
        return productKey;
    }

    void bind(String uid) {
        if (uid != null) {
            boundUids.add(uid);
        }
    }

    void unbind(String uid) {
        if (uid != null) {
            boundUids.remove(uid);
        }
    }

    /** Snapshots the data points now and sends them as {"data": "{\"entity0\":{...}}"}. */
    private void report(List<String> attrs) {
        final ConcurrentHashMap<String, Object> dataMap = new ConcurrentHashMap<>();
        try {
            JSONObject entity = new JSONObject();
            synchronized (dataPoints) {
                for (Map.Entry<String, Object> point : dataPoints.entrySet()) {
                    if (attrs == null || attrs.contains(point.getKey())) {
                        entity.put(point.getKey(), point.getValue());
                    }
                }
            }
            dataMap.put("data", new JSONObject().put("entity0", entity).toString());
        } catch (JSONException e) {
            Log.d(TAG, "report: bad data point " + e.getMessage());
        }
        GizWifiSDK.post(new Runnable() {
            @Override
            public void run() {
                GizWifiDeviceListener l = listener;
                if (l != null) {
                    l.didReceiveData(GizWifiDevice.this, dataMap, 0);
                }
            }
        });
    }
}
