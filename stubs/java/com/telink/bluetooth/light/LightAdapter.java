// Stand-in for the Telink BLE-mesh SDK's LightAdapter: a plain local replacement; the real SDK and
// lights can't be had here. The mesh lights live here as plain objects (set with addStandInLight),
// and the link to them is simulated step by step on the main looper, so a Robolectric looper
// controls the timing.
package com.telink.bluetooth.light;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telink.TelinkApplication;
import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.util.Event;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Imitates the Telink mesh adapter with no Bluetooth LE radio at all. The SDK's LightAdapter scans
 * for and links to real lights over BLE; this one answers scans, logins, mesh updates, OTA and
 * commands from the in-memory lights in LIGHTS. Each request sets a mode, and a delayed step
 * posted through later() runs under the shared LOCK only if no mode change has bumped generation
 * since then, so a new request cancels the old chain. Results reach the app only through
 * TelinkApplication.dispatchEvent. If the context's application is not a TelinkApplication, every
 * event is dropped, and before start() no step is scheduled.
 */
public class LightAdapter {
    public static final int STATUS_CONNECTING = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_LOGINING = 2;
    public static final int STATUS_LOGIN = 3;
    public static final int STATUS_LOGOUT = 4;
    public static final int STATUS_UPDATE_MESH_COMPLETED = 10;
    public static final int STATUS_UPDATING_MESH = 11;
    public static final int STATUS_UPDATE_MESH_FAILURE = 12;
    public static final int STATUS_UPDATE_ALL_MESH_COMPLETED = 13;
    public static final int STATUS_OTA_COMPLETED = 50;
    public static final int STATUS_OTA_FAILURE = 51;
    public static final int STATUS_OTA_PROGRESS = 52;
    public static final int STATUS_GET_FIRMWARE_COMPLETED = 60;

    public static final int MODE_IDLE = 1;
    public static final int MODE_SCAN_MESH = 2;
    public static final int MODE_UPDATE_MESH = 4;
    public static final int MODE_AUTO_CONNECT_MESH = 8;
    public static final int MODE_OTA = 16;

    private static final String TAG = "TelinkStandIn";
    private static final String EVENT = "com.telink.bluetooth.light.";
    private static final int STEP_MS = 200;        // one connect / login / update status step
    private static final int SCAN_FIRST_MS = 300;  // first advertisement seen after startScan
    private static final int SCAN_NEXT_MS = 200;   // one more light found per this interval
    private static final int REPLY_MS = 100;       // a light answers a command
    private static final int REPLY_GAP_MS = 50;    // between several answers
    private static final int SEARCH_MS = 1000;     // auto-connect looks for a light this often
    private static final int OFFLINE_AFTER = 10;   // searches without a light before EVENT_OFFLINE
    private static final int OTA_STEP_MS = 300;    // one OTA progress step (5 steps of 20 %)

    private static final Object LOCK = new Object();
    private static final List<Light> LIGHTS = new ArrayList<>();
    private static final List<LightAdapter> RUNNING = new ArrayList<>();

    private Context context;
    private Handler handler;
    private int mode = MODE_IDLE;
    private int generation;          // bumped on every mode change: stale steps see it and stop
    private int refreshGeneration;
    private final Set<String> scanned = new HashSet<>();
    private Light link;              // light the phone is linked to (from status 1)
    private boolean loggedIn;
    private String meshName;         // mesh logged into
    private String password;
    private boolean notify;
    private final Set<Integer> reported = new TreeSet<>();
    private LeAutoConnectParameters autoParams;

    /**
     * Puts a light into the stand-in's world (replacing one with the same MAC): on, brightness
     * 100, white, no groups, timers or scenes, its clock at 2016-01-01 00:00. meshAddress 1..255.
     */
    public static void addStandInLight(String mac, String meshName, String password, int meshAddress) {
        synchronized (LOCK) {
            LIGHTS.remove(find(mac));
            LIGHTS.add(new Light(mac, meshName, password, meshAddress));
            lightsChanged();
        }
    }

    /** Removes every light; a link to one of them is lost (status 4). */
    public static void clearStandInLights() {
        synchronized (LOCK) {
            LIGHTS.clear();
            lightsChanged();
        }
    }

    public LightAdapter() {
    }

    /** Starts this adapter; the phone has one radio, so an adapter started before is stopped. */
    public void start(Context context) {
        synchronized (LOCK) {
            for (LightAdapter other : new ArrayList<>(RUNNING)) {
                if (other != this) {
                    other.stop();
                }
            }
            this.context = context;
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            if (!RUNNING.contains(this)) {
                RUNNING.add(this);
            }
        }
    }

    void stop() {
        synchronized (LOCK) {
            generation++;
            RUNNING.remove(this);
            link = null;
            loggedIn = false;
            notify = false;
            mode = MODE_IDLE;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            context = null;
        }
    }

    int getMode() {
        synchronized (LOCK) {
            return mode;
        }
    }

    void startScan(final LeScanParameters p) {
        synchronized (LOCK) {
            setMode(MODE_SCAN_MESH);
            dropLink();
            scanned.clear();
            final int timeoutMs = Math.max(0, p.timeoutSeconds) * 1000;
            if (SCAN_FIRST_MS < timeoutMs) {
                later(SCAN_FIRST_MS, () -> scanTick(p, SCAN_FIRST_MS, timeoutMs));
            }
            later(timeoutMs, () -> {
                dispatch(new Event<>(this, EVENT + (p.singleScan ? "EVENT_LE_SCAN_TIMEOUT" : "EVENT_LE_SCAN_COMPLETED")));
                setMode(MODE_IDLE);
            });
        }
    }

    /** Reports one matching light not yet seen in this scan, then looks again. */
    private void scanTick(final LeScanParameters p, final int elapsed, final int timeoutMs) {
        for (Light l : LIGHTS) {
            if (!scanned.contains(l.mac) && (l.meshName.equals(p.meshName) || l.meshName.equals(p.outOfMeshName))) {
                scanned.add(l.mac);
                dispatch(new LeScanEvent(this, EVENT + "EVENT_LE_SCAN", l.info(0)));
                if (p.singleScan) {
                    dispatch(new Event<>(this, EVENT + "EVENT_LE_SCAN_COMPLETED"));
                    setMode(MODE_IDLE);
                    return;
                }
                break;
            }
        }
        if (elapsed + SCAN_NEXT_MS < timeoutMs) {
            later(SCAN_NEXT_MS, () -> scanTick(p, elapsed + SCAN_NEXT_MS, timeoutMs));
        }
    }

    void idleMode(boolean disconnect) {
        synchronized (LOCK) {
            setMode(MODE_IDLE);
            if (disconnect) {
                dropLink();
            }
        }
    }

    void updateMesh(final LeUpdateParameters p) {
        synchronized (LOCK) {
            setMode(MODE_UPDATE_MESH);
            dropLink();
            later(STEP_MS, () -> updateNext(p, 0));
        }
    }

    /** Moves light i of the list (if the last scan saw it) to the new mesh, then the next one. */
    private void updateNext(final LeUpdateParameters p, final int i) {
        if (i >= p.devices.length) {
            DeviceInfo done = new DeviceInfo();
            done.meshName = p.newMeshName;
            done.status = STATUS_UPDATE_ALL_MESH_COMPLETED;
            dispatch(new DeviceEvent(this, EVENT + "EVENT_UPDATE_COMPLETED", done));
            setMode(MODE_IDLE);
            return;
        }
        final DeviceInfo d = p.devices[i];
        final Light l = d == null || !scanned.contains(d.macAddress) ? null : find(d.macAddress);
        if (l == null) {
            updateNext(p, i + 1);
            return;
        }
        login(l, p.oldMeshName, p.oldPassword, () -> later(STEP_MS, () -> {
            status(l, STATUS_UPDATING_MESH);
            later(STEP_MS, () -> {
                if (p.newMeshName != null) {
                    l.meshName = p.newMeshName;
                }
                if (p.newPassword != null) {
                    l.password = p.newPassword;
                }
                if (d.meshAddress > 0) {
                    l.address = d.meshAddress & 0xFF;
                }
                status(l, STATUS_UPDATE_MESH_COMPLETED);
                later(STEP_MS, () -> {
                    dropLink();
                    later(STEP_MS, () -> updateNext(p, i + 1));
                });
            });
        }), () -> {
            status(l, STATUS_UPDATE_MESH_FAILURE);
            later(STEP_MS, () -> {
                status(l, STATUS_LOGOUT);
                later(STEP_MS, () -> updateNext(p, i + 1));
            });
        });
    }

    void autoConnect(final LeAutoConnectParameters p) {
        synchronized (LOCK) {
            if (mode == MODE_AUTO_CONNECT_MESH) {
                return;
            }
            setMode(MODE_AUTO_CONNECT_MESH);
            dropLink();
            autoParams = p;
            later(SEARCH_MS / 2, () -> search(p, 0));
        }
    }

    /** Looks for a light of the mesh (one with the right password first) and logs in to it. */
    private void search(final LeAutoConnectParameters p, final int misses) {
        Light found = null;
        for (Light l : LIGHTS) {
            if (l.accepts(p.meshName, p.password)) {
                found = l;
                break;
            }
            if (found == null && l.meshName.equals(p.meshName)) {
                found = l;
            }
        }
        if (found == null) {
            if ((misses + 1) % OFFLINE_AFTER == 0) {
                dispatch(new Event<>(this, EVENT + "EVENT_OFFLINE"));
            }
            later(SEARCH_MS, () -> search(p, misses + 1));
            return;
        }
        final Light l = found;
        login(l, p.meshName, p.password, () -> {
            notify = notify || p.autoEnableNotification;
            dispatch(new DeviceEvent(this, EVENT + "EVENT_CURRENT_CONNECT_CHANGED", l.info(STATUS_LOGIN)));
            later(REPLY_MS, this::report);
        }, () -> {
            status(l, STATUS_LOGOUT);
            later(SEARCH_MS, () -> search(p, 0));
        });
    }

    void enableNotification() {
        synchronized (LOCK) {
            if (loggedIn && !notify) {
                notify = true;
                later(REPLY_MS, this::report);
            }
        }
    }

    /** While auto-connected, asks the mesh for its status repeatCount + 1 times, every interval. */
    void autoRefreshNotify(boolean enable, LeRefreshNotifyParameters p) {
        synchronized (LOCK) {
            final int refresh = ++refreshGeneration;
            if (!enable || p == null || !loggedIn || mode != MODE_AUTO_CONNECT_MESH) {
                return;
            }
            for (int k = 0; k <= p.repeatCount; k++) {
                later(k * Math.max(0, p.intervalMs) + REPLY_MS, () -> {
                    if (refresh == refreshGeneration && mode == MODE_AUTO_CONNECT_MESH) {
                        report();
                    }
                });
            }
        }
    }

    /** Links (no login) to a light seen by the last scan: status 0, 1, then 60 (firmware read). */
    boolean connect(String mac, int timeoutSeconds) {
        synchronized (LOCK) {
            final Light l = scanned.contains(mac) ? find(mac) : null;
            if (l == null) {
                return false;
            }
            setMode(MODE_IDLE);
            dropLink();
            status(l, STATUS_CONNECTING);
            later(STEP_MS, () -> {
                link = l;
                status(l, STATUS_CONNECTED);
                later(STEP_MS, () -> status(l, STATUS_GET_FIRMWARE_COMPLETED));
            });
            return true;
        }
    }

    boolean sendCommand(byte opcode, int dst, byte[] params) {
        synchronized (LOCK) {
            if (!loggedIn || link == null) {
                return false;
            }
            int op = opcode & 0xFF;
            byte[] p = params == null ? new byte[10] : Arrays.copyOf(params, Math.max(10, params.length));
            int delay = REPLY_MS;
            boolean changed = false;
            for (Light l : LIGHTS) {
                if (l.accepts(meshName, password) && (dst == 0xFFFF || dst == l.address
                        || (dst & 0x8000) != 0 && l.groups.contains(dst))) {
                    delay = apply(l, op, p, delay);
                    changed = true;
                }
            }
            if (changed && (op == 0xD0 || op == 0xD2 || op == 0xEF) || op == 0xDA) {
                later(delay, this::report);
            }
            return true;
        }
    }

    /** Applies one command to one light; returns the delay for the next answer. */
    private int apply(Light l, int op, byte[] p, int delay) {
        switch (op) {
            case 0xD0: // on/off [on, delayLo, delayHi]
                l.on = p[0] != 0;
                break;
            case 0xD2: // brightness [b]; 0xFE / 0xFF start / stop music mode
                int b = p[0] & 0xFF;
                if (b == 0xFE || b == 0xFF) {
                    l.music = b == 0xFE;
                } else {
                    l.brightness = Math.min(b, 100);
                }
                break;
            case 0xE2: // colour [4,R,G,B] / [5,ct] / [6,0,0,0,w,y] / [8,on,speed]
                if (p[0] == 4) {
                    l.setColour(p[1], p[2], p[3], 0, 0);
                } else if (p[0] == 5) {
                    l.ct = p[1] & 0xFF;
                } else if (p[0] == 6) {
                    l.setColour(0, 0, 0, p[4], p[5]);
                } else if (p[0] == 8) {
                    l.colourful = p[1] == 1;
                    l.speed = p[2] & 0xFF;
                }
                break;
            case 0xD7: // group [1 add | 0 delete, grpLo, grpHi]
                int group = (p[1] & 0xFF) | (p[2] & 0xFF) << 8;
                if (p[0] == 1) {
                    l.groups.add(group);
                } else {
                    l.groups.remove(group);
                }
                break;
            case 0xE4: // set time [yearLo, yearHi, month, day, hour, min, sec]
                l.setClock((p[0] & 0xFF) | (p[1] & 0xFF) << 8, p[2], p[3], p[4], p[5], p[6]);
                break;
            case 0xE8: // get time -> 0xE9
                reply(l, 0xE9, "EVENT_GET_TIME", l.clock(), delay);
                delay += REPLY_GAP_MS;
                break;
            case 0xE5: // timer [op, id, flags, month, day|week, hour, min, group, id]
                int id = p[1] & 0xFF;
                byte[] timer = l.timers.get(id);
                if (p[0] == 0 || p[0] == 2) {
                    l.timers.put(id, Arrays.copyOfRange(p, 2, 8));
                } else if (p[0] == 1) {
                    l.timers.remove(id);
                } else if (timer != null && (p[0] == 3 || p[0] == 4)) {
                    timer[0] = (byte) (p[0] == 3 ? timer[0] | 0x80 : timer[0] & ~0x80);
                }
                break;
            case 0xE6: // get timers -> 0xE7 [0, id, flags, month, day, hour, min, group, id, total]
                if (l.timers.isEmpty()) {
                    reply(l, 0xE7, "EVENT_GET_ALARM", new byte[10], delay);
                    delay += REPLY_GAP_MS;
                }
                for (Map.Entry<Integer, byte[]> e : l.timers.entrySet()) {
                    byte[] r = new byte[10];
                    r[1] = e.getKey().byteValue();
                    System.arraycopy(e.getValue(), 0, r, 2, 6);
                    r[8] = r[1];
                    r[9] = (byte) l.timers.size();
                    reply(l, 0xE7, "EVENT_GET_ALARM", r, delay);
                    delay += REPLY_GAP_MS;
                }
                break;
            case 0xEE: // scene add [1, id, bright, r, g, b, w, y] / delete [0, id]
                if (p[0] == 1) {
                    l.scenes.put(p[1] & 0xFF, Arrays.copyOfRange(p, 2, 8));
                } else {
                    l.scenes.remove(p[1] & 0xFF);
                }
                break;
            case 0xEF: // load scene [id]
                byte[] scene = l.scenes.get(p[0] & 0xFF);
                if (scene != null) {
                    l.brightness = Math.min(scene[0] & 0xFF, 100);
                    l.setColour(scene[1], scene[2], scene[3], scene[4], scene[5]);
                }
                break;
            case 0xC0: // get scenes -> 0xC1 [id, bright, r, g, b, w, y, 0, total]
                if (l.scenes.isEmpty()) {
                    reply(l, 0xC1, "EVENT_GET_SCENE", new byte[10], delay);
                    delay += REPLY_GAP_MS;
                }
                for (Map.Entry<Integer, byte[]> e : l.scenes.entrySet()) {
                    byte[] r = new byte[10];
                    r[0] = e.getKey().byteValue();
                    System.arraycopy(e.getValue(), 0, r, 1, 6);
                    r[8] = (byte) l.scenes.size();
                    reply(l, 0xC1, "EVENT_GET_SCENE", r, delay);
                    delay += REPLY_GAP_MS;
                }
                break;
            default: // 0xDA status query and others: nothing changes on the light
                break;
        }
        Log.d(TAG, String.format("light %d <- 0x%02X: %s", l.address, op, l));
        return delay;
    }

    /** OTA on the logged-in light: 52 five times, 50, then the light restarts (status 4). */
    boolean startOta(byte[] firmware) {
        synchronized (LOCK) {
            if (!loggedIn || link == null) {
                return false;
            }
            if (firmware == null) {
                status(link, STATUS_OTA_FAILURE);
                return false;
            }
            setMode(MODE_OTA);
            otaProgress(link, firmware);
            return true;
        }
    }

    void startOta(final LeOtaParameters p) {
        synchronized (LOCK) {
            setMode(MODE_OTA);
            dropLink();
            final OtaDeviceInfo d = p.deviceInfo;
            final Light l = d == null || !scanned.contains(d.macAddress) ? null : find(d.macAddress);
            if (l == null || d.firmware == null) {
                later(STEP_MS, () -> {
                    DeviceInfo info = l != null ? l.info(STATUS_OTA_FAILURE) : new DeviceInfo();
                    info.macAddress = d == null ? null : d.macAddress;
                    info.status = STATUS_OTA_FAILURE;
                    dispatch(new DeviceEvent(this, EVENT + "EVENT_STATUS_CHANGED", info));
                    setMode(MODE_IDLE);
                });
                return;
            }
            login(l, p.meshName, p.password, () -> later(STEP_MS, () -> otaProgress(l, d.firmware)), () -> {
                status(l, STATUS_OTA_FAILURE);
                setMode(MODE_IDLE);
            });
        }
    }

    private void otaProgress(final Light l, final byte[] firmware) {
        for (int k = 1; k <= 5; k++) {
            final int progress = k * 20;
            later(k * OTA_STEP_MS, () -> {
                OtaDeviceInfo info = new OtaDeviceInfo();
                l.fill(info, STATUS_OTA_PROGRESS);
                info.progress = progress;
                dispatch(new DeviceEvent(this, EVENT + "EVENT_STATUS_CHANGED", info));
            });
        }
        later(6 * OTA_STEP_MS, () -> {
            l.firmware = "ota-" + Integer.toHexString(Arrays.hashCode(firmware));
            status(l, STATUS_OTA_COMPLETED);
            later(STEP_MS, () -> {
                dropLink();
                setMode(MODE_IDLE);
            });
        });
    }

    /** Status 0, 1, 2, then 3 and onLogin if the light takes name and password, else onFail. */
    private void login(final Light l, final String name, final String pass, final Runnable onLogin,
                       final Runnable onFail) {
        status(l, STATUS_CONNECTING);
        later(STEP_MS, () -> {
            link = l;
            status(l, STATUS_CONNECTED);
            later(STEP_MS, () -> {
                status(l, STATUS_LOGINING);
                later(STEP_MS, () -> {
                    if (LIGHTS.contains(l) && l.accepts(name, pass)) {
                        loggedIn = true;
                        meshName = name;
                        password = pass;
                        reported.clear();
                        status(l, STATUS_LOGIN);
                        onLogin.run();
                    } else {
                        link = null;
                        onFail.run();
                    }
                });
            });
        });
    }

    /** Ends the link, if any, with status 4. */
    private void dropLink() {
        if (link == null) {
            return;
        }
        Light l = link;
        link = null;
        loggedIn = false;
        notify = false;
        reported.clear();
        status(l, STATUS_LOGOUT);
    }

    /** After lights were added or removed: a lost link ends (and auto-connect searches again). */
    private void checkLink() {
        synchronized (LOCK) {
            if (link != null && !LIGHTS.contains(link)) {
                Light lost = link;
                int lostMode = mode;
                dropLink();
                setMode(lostMode == MODE_AUTO_CONNECT_MESH ? lostMode : MODE_IDLE);
                if (lostMode == MODE_OTA) {
                    status(lost, STATUS_OTA_FAILURE);
                } else if (lostMode == MODE_AUTO_CONNECT_MESH && autoParams != null) {
                    later(SEARCH_MS, () -> search(autoParams, 0));
                }
            } else if (loggedIn) {
                later(REPLY_MS, this::report);
            }
        }
    }

    private static void lightsChanged() {
        for (final LightAdapter adapter : RUNNING) {
            adapter.handler.post(adapter::checkLink);
        }
    }

    /** ONLINE_STATUS listing every light of the mesh; lights reported before and gone are OFFLINE. */
    private void report() {
        if (!loggedIn || !notify || link == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Set<Integer> seen = new TreeSet<>();
        for (Light l : LIGHTS) {
            if (l.accepts(meshName, password)) {
                out.write(l.address);
                out.write(1);
                out.write(l.on ? Math.max(1, l.brightness) : 0);
                out.write(0);
                seen.add(l.address);
            }
        }
        for (int address : reported) {
            if (!seen.contains(address)) {
                out.write(address);
                out.write(new byte[3], 0, 3);
            }
        }
        reported.clear();
        reported.addAll(seen);
        byte[] params = Arrays.copyOf(out.toByteArray(), Math.max(10, out.size()));
        notification(link, 0xDC, "EVENT_ONLINE_STATUS", params);
    }

    private void reply(final Light l, final int opcode, final String name, final byte[] params, int delay) {
        later(delay, () -> {
            if (loggedIn && notify) {
                notification(l, opcode, name, params);
            }
        });
    }

    private void notification(Light l, int opcode, String name, byte[] params) {
        NotificationInfo info = new NotificationInfo();
        info.opcode = opcode;
        info.src = l.address;
        info.params = params;
        dispatch(new NotificationEvent(this, EVENT + name, info));
    }

    private void status(Light l, int status) {
        dispatch(new DeviceEvent(this, EVENT + "EVENT_STATUS_CHANGED", l.info(status)));
    }

    private void dispatch(Event<String> event) {
        Context app = context == null ? null : context.getApplicationContext();
        if (app instanceof TelinkApplication) {
            ((TelinkApplication) app).dispatchEvent(event);
        }
    }

    private void setMode(int newMode) {
        mode = newMode;
        generation++;
    }

    /** Runs step after delayMs on the main looper, unless the mode changed in between. */
    private void later(int delayMs, final Runnable step) {
        if (handler == null) {
            return;
        }
        final int gen = generation;
        handler.postDelayed(() -> {
            synchronized (LOCK) {
                if (gen == generation) {
                    step.run();
                }
            }
        }, delayMs);
    }

    private static Light find(String mac) {
        for (Light l : LIGHTS) {
            if (l.mac.equals(mac)) {
                return l;
            }
        }
        return null;
    }

    /** One mesh light and everything it stores. */
    private static final class Light {
        final String mac;
        String meshName;
        String password;
        int address;
        String firmware = "V1.0";
        boolean on = true;
        int brightness = 100;
        int red = 255;
        int green = 255;
        int blue = 255;
        int w;
        int y;
        int ct;
        boolean colourful;
        int speed;
        boolean music;
        final Set<Integer> groups = new TreeSet<>();
        final Map<Integer, byte[]> timers = new TreeMap<>();  // id -> [flags, month, day|week, hour, min, group]
        final Map<Integer, byte[]> scenes = new TreeMap<>();  // id -> [bright, r, g, b, w, y]
        long clockBase;   // the light's clock read clockBase at system time clockSetAt
        long clockSetAt;

        Light(String mac, String meshName, String password, int address) {
            this.mac = mac;
            this.meshName = meshName;
            this.password = password;
            this.address = address & 0xFF;
            Calendar start = Calendar.getInstance();
            start.clear();
            start.set(2016, Calendar.JANUARY, 1, 0, 0, 0);
            clockBase = start.getTimeInMillis();
            clockSetAt = System.currentTimeMillis();
        }

        boolean accepts(String name, String pass) {
            return meshName.equals(name) && password.equals(pass);
        }

        void setColour(int r, int g, int b, int w, int y) {
            red = r & 0xFF;
            green = g & 0xFF;
            blue = b & 0xFF;
            this.w = w & 0xFF;
            this.y = y & 0xFF;
            colourful = false;
        }

        void setClock(int year, int month, int day, int hour, int minute, int second) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            clockBase = c.getTimeInMillis();
            clockSetAt = System.currentTimeMillis();
        }

        /** The clock in the 0xE4 layout [yearLo, yearHi, month 1-12, day, hour, min, sec, 0, 0, 0]. */
        byte[] clock() {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(clockBase + System.currentTimeMillis() - clockSetAt);
            int year = c.get(Calendar.YEAR);
            return new byte[]{(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                    (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                    (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND), 0, 0, 0};
        }

        DeviceInfo info(int status) {
            DeviceInfo info = new DeviceInfo();
            fill(info, status);
            return info;
        }

        void fill(DeviceInfo info, int status) {
            info.macAddress = mac;
            info.deviceName = meshName;
            info.meshName = meshName;
            info.meshAddress = address;
            info.firmwareRevision = firmware;
            info.status = status;
        }

        @Override
        public String toString() {
            return String.format("%s mesh=%s on=%b bright=%d rgb=%d,%d,%d w=%d y=%d ct=%d colourful=%b music=%b groups=%s timers=%s scenes=%s",
                    mac, meshName, on, brightness, red, green, blue, w, y, ct, colourful, music, groups,
                    timers.keySet(), scenes.keySet());
        }
    }
}
