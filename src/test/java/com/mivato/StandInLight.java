/*
 * Simulates BLE lights for Robolectric tests and prepares the emulated phone so the app's BLE SDK
 * can run. host() resets shared static state and starts a main-looper loop that, once a second,
 * feeds each registered light's advertisement to every active LE scan. Building a light registers
 * it and installs a connection interceptor. On connect, the light puts Platform between the gatt
 * and the app's callback, so each characteristic write first passes through receive(), which
 * parses the packet and updates the public fields tests inspect. Replies reach the app either as a
 * value left on a characteristic for it to read, or as a delayed notification on ctrl.
 */
package com.mivato;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a Ledo BLE light (a device), in the packet format of the stand-in native library
 * (stubs/native/skytone-jni.c), on Robolectric's Bluetooth; and the phone's part the SDK needs under
 * Robolectric: the library loaded (Robolectric makes System.loadLibrary a no-op), a BLE adapter that
 * is on, and the services the SDK starts created (Robolectric only records startService; a bound
 * service it creates itself).
 * The light advertises every second while the phone scans, offers the GATT service BleGattCallback
 * looks for, and answers login, add and commands through the gatt callback.
 */
public final class StandInLight {
    /**
     * Shared prefix of the main service's UUID and its four characteristics; the constructor
     * appends one hex digit to each.
     */
    private static final String BASE = "00010203-0405-0607-0809-0a0b0c0d191";
    /**
     * Every light built since the last host() call; the advertising loop reads this list at each
     * tick, so lights created after host() are advertised too.
     */
    private static final List<StandInLight> LIGHTS = new ArrayList<>();
    /**
     * Static, so each SDK instance taken out in host() stays reachable for the rest of the run and
     * is never finalized.
     */
    private static final List<Object> RETIRED = new ArrayList<>();
    /**
     * Intents already turned into services, compared by identity, so startServices creates at most
     * one service per start however often it is called.
     */
    private static final Set<Intent> STARTED = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Made in host(); the advertising loop, connection reports and notifications are posted here,
     * so they run only as the test advances the main looper.
     */
    private static Handler main;

    public final String mac;
    /**
     * A 0x20 command changes it; advertisement() and every reply read it afresh.
     */
    public int devAddr;
    public String meshName = "Smart Light";
    public String password = "345";
    public String ltk;
    public boolean used;
    /**
     * Set by 0x30/0x31 (all four) and 0x90 (level only); the 0x40 reply counts the light as on
     * while level is above zero.
     */
    public int level = 100, red = 255, green = 255, blue = 255;
    public final List<Integer> groups = new ArrayList<>();
    /**
     * Keyed by the first value of each uploaded timer, holding all of that upload's values.
     */
    public final Map<Integer, int[]> timers = new HashMap<>();
    public int[] sun;
    /**
     * utc is a signed 16-bit value from 0x66; switchMode and switchConfig come from the first 0x73
     * packet.
     */
    public int utc, switchMode, switchConfig;
    public final List<String> switchTimes = new ArrayList<>();
    public byte[] firmware = new byte[0];
    public final List<byte[]> commands = new ArrayList<>();
    public int connections;

    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic ctrl, write, ota, login, rf;
    private final BluetoothGattService service, rfService;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    /**
     * Reset by each new connection; write commands and the add commit are accepted only while it
     * is true.
     */
    public boolean loggedIn;
    /**
     * Name, password and ltk of a pending add, filled by login ops 0x21 to 0x23.
     */
    private final String[] adding = new String[3];
    private final List<Integer> timerValues = new ArrayList<>();

    /** Sets the phone up (see the class comment) and forgets earlier lights and SDK state. */
    public static void host(Application application) {
        // The library is found by its platform file name on java.library.path and loaded by full
        // path.
        File lib = new File(System.getProperty("java.library.path"), System.mapLibraryName("skytone-jni"));
        try {
            System.load(lib.getAbsolutePath());
        } catch (UnsatisfiedLinkError alreadyInThisLoader) {
            // loaded once per class loader
        }
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Lights and handled intents of an earlier test are forgotten.
        LIGHTS.clear();
        STARTED.clear();
        try { // the SDK is a process singleton: a new test gets a new one, the old one is kept
            Field instance = LedoBleSDK.class.getDeclaredField("instance"); // (its finalize() ends the SDK)
            instance.setAccessible(true);
            // Keeping the old instance reachable stops its finalize() from ending the SDK
            // mid-test, and clearing the field leaves no instance for this test to reuse.
            RETIRED.add(instance.get(null));
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Static state of the SDK and its services outlives a test, so each field is put back to
        // its empty value before any screen starts.
        LedoBleSDK.tryLock(false);
        LedoBleSDK.mainDev = null;
        LedoBleSDK.tmpDev = null;
        LedoBleSDK.net2BtClient = null;
        LedoBleSDK.connectMac = null;
        LedoBleSDK.tmpConnecting = false;
        SocketClient.socket = null;
        ELBtService.scanning = false;
        MusicService.mp = null;
        MusicService.playing = false;
        ELBtService.devices.clear();
        // A new handler per host() call; the first tick comes one second in and repeats each
        // second, reaching whatever scans are registered at that moment, or none.
        main = new Handler(Looper.getMainLooper());
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (StandInLight light : LIGHTS) {
                    light.advertise();
                }
                main.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Ends the scan loops of the BLE light screens' controllers (the SDK's listener and those of the
     * screens given), which scan on a thread until a light answers, so that no stray thread scans on
     * into the next test.
     */
    public static void endScanLoop(Object... screens) throws Exception {
        List<Object> controllers = new ArrayList<>();
        // The SDK's listener is included only if an SDK instance exists; a screen without a
        // mainController field makes getDeclaredField throw.
        if (LedoBleSDK.getInstance() != null) {
            controllers.add(LedoBleSDK.getInstance().ledoCb);
        }
        for (Object screen : screens) {
            Field controller = screen.getClass().getDeclaredField("mainController");
            controller.setAccessible(true);
            controllers.add(controller.get(screen));
        }
        for (Object controller : controllers) {
            // A null controller (getClass() throws NullPointerException) or one without scanFinish
            // is passed over.
            try {
                Field finish = controller.getClass().getDeclaredField("scanFinish");
                finish.setAccessible(true);
                finish.setBoolean(controller, true);
            } catch (NullPointerException | NoSuchFieldException noScanLoop) {
                // a listener of another kind, or a screen in WiFi mode
            }
        }
        // Interrupting breaks any sleep so the loop can see scanFinish; each such thread is then
        // joined for up to five seconds.
        for (Thread loop : Thread.getAllStackTraces().keySet()) {
            if (Arrays.toString(loop.getStackTrace()).contains("BlueToothMainController")) {
                loop.interrupt();
                loop.join(5000);
            }
        }
    }

    /** Creates the SDK's services that were started since the last call, as Android would; returns them. */
    @SuppressWarnings("unchecked")
    public static List<Service> startServices(Application application) throws ClassNotFoundException {
        List<Service> services = new ArrayList<>();
        for (Intent intent : shadowOf(application).getAllStartedServices()) {
            String name = intent.getComponent().getClassName();
            // Net2BtServer is also bound, and Robolectric creates a bound service itself
            if (name.startsWith("com.mivato.") && !name.endsWith(".Net2BtServer") && STARTED.add(intent)) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                services.add(Robolectric.buildService(cls, intent).create().startCommand(0, STARTED.size()).get());
            }
        }
        return services;
    }

    /** Waits (real time) until the phone scans, for callers that scan on a thread of their own. */
    public static void awaitScan() throws InterruptedException {
        // Polls every 10 ms and gives up after five seconds without an error, so callers must
        // still check the outcome.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    public StandInLight(String mac, int devAddr) {
        this.mac = mac;
        this.devAddr = devAddr;
        // Needs host() first: it uses the default adapter and adds itself to LIGHTS; the
        // interceptor routes every connectGatt to this device into onConnect.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        service = new BluetoothGattService(UUID.fromString(BASE + "0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ctrl = characteristic(service, BASE + "1", 0x1A);
        write = characteristic(service, BASE + "2", 0x0E);
        ota = characteristic(service, BASE + "3", 0x0C);
        login = characteristic(service, BASE + "4", 0x0A);
        // A second service whose one characteristic, rf, carries the factory-reset exchange.
        rfService = new BluetoothGattService(UUID.fromString("19200d0c-0b0a-0908-0706-050403020100"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rf = characteristic(rfService, "19210d0c-0b0a-0908-0706-050403020100", 0x0A);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        LIGHTS.add(this);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService s, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0x11);
        s.addCharacteristic(c);
        return c;
    }

    /** The advertisement: the mesh record follows the third 0x11 0x02 marker. */
    public byte[] advertisement() {
        // Rebuilt on each call, so a change to used or devAddr shows in the next advertisement;
        // only devAddr's low byte is carried.
        return new byte[]{2, 1, 6, 0x11, 2, 0x10, 0x19, 0x11, 2, 0x11, 0x19, 0x11, 2, 0, 0,
                (byte) 0xFB, 1, (byte) (used ? 1 : 0), 3, 0, (byte) devAddr, 1};
    }

    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // Fixed RSSI of -60; with no scan registered nothing is delivered.
            scan.onLeScan(device, -60, advertisement());
        }
    }

    private void onConnect(BluetoothGatt newGatt) {
        // The app's callback is kept in app and replaced by Platform; the services become
        // discoverable and the connection is reported 100 ms later on the main looper.
        gatt = newGatt;
        loggedIn = false;
        connections++;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Platform());
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(rfService);
        main.postDelayed(() -> shadow.notifyConnection(mac), 100);
    }

    /**
     * Android's part between the gatt and the app: a change of the link is reported later (not from
     * within disconnect()), and since API 33 a read reaches both callback forms.
     */
    private final class Platform extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            // Posted rather than called, so the app hears of a change only after the call that
            // caused it has returned.
            main.post(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // receive() runs before the app learns the write finished, so a reply it leaves on a
            // characteristic is already there when the app reads.
            receive(c, c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            // The app then reads the characteristic's own value, which receive() may have set.
            app.onCharacteristicRead(g, c, status);
        }
    }

    /** A notification from the light to the app. */
    void notifyApp(byte... value) {
        // The value is set on ctrl only at delivery, so two notifications posted back to back each
        // arrive with their own bytes, in order.
        main.postDelayed(() -> {
            ctrl.setValue(value);
            app.onCharacteristicChanged(gatt, ctrl);
        }, 20);
    }

    private static int u16(byte[] v, int i) {
        // Big-endian: bytes 0x01, 0x02 give 258.
        return ((v[i] & 0xff) << 8) | (v[i + 1] & 0xff);
    }

    private static String text(byte[] v, int from) {
        // Stops at the first zero byte or the array's end; text(v, 1) of {0x0C, 'a', 'b', 0} is
        // "ab".
        int end = from;
        while (end < v.length && v[end] != 0) end++;
        return new String(v, from, end - from, StandardCharsets.UTF_8);
    }

    private void receive(BluetoothGattCharacteristic c, byte[] v) {
        // The first byte and the characteristic written pick the action; anything matching no
        // branch is ignored, as is any write packet before login.
        int op = v[0] & 0xff;
        if (c == login && op == 0x0C) {
            // Fields are zero-terminated: name, password, mac; for name "ab" the password starts
            // at 2 + 2 = 4. The reply 0x0D (match) or 0x0E stays on login for the app to read.
            String name = text(v, 1), pass = text(v, 2 + name.length());
            String to = text(v, 3 + name.length() + pass.length());
            loggedIn = name.equals(meshName) && pass.equals(password) && to.equalsIgnoreCase(mac);
            login.setValue(new byte[]{(byte) (loggedIn ? 0x0D : 0x0E)});
        } else if (c == login && op >= 0x21 && op <= 0x23) {
            // Ops 0x21, 0x22 and 0x23 fill slots 0, 1 and 2; a slot not written keeps its earlier
            // value.
            adding[op - 0x21] = text(v, 1);
            if (op == 0x23) {
                if (loggedIn) {
                    meshName = adding[0];
                    password = adding[1];
                    ltk = adding[2];
                    used = true;
                }
                login.setValue(new byte[]{(byte) (loggedIn ? 0x07 : 0x08)});
            }
        } else if (c == ctrl && op == 1) {
            notifyApp((byte) 0x50, (byte) (devAddr >> 8), (byte) devAddr, (byte) 1);
        } else if (c == ota && v.length == 20) {
            // A 20-byte packet: big-endian chunk index, 16 data bytes, then a checksum equal to
            // the sum of the first 18 bytes modulo 65536. Other lengths and bad checksums are
            // dropped without reply.
            int sum = 0;
            for (int i = 0; i < 18; i++) sum += v[i] & 0xff;
            if ((sum & 0xffff) == u16(v, 18)) {
                int at = u16(v, 0) * 16;
                // Index 2 writes bytes 32 to 47; the image grows to fit and any gap is
                // zero-filled.
                firmware = Arrays.copyOf(firmware, Math.max(firmware.length, at + 16));
                System.arraycopy(v, 2, firmware, at, 16);
            }
        } else if (c == rf && op == 0x80) {
            // A non-zero second byte resets fully; the 0x81 reply is set either way.
            if (v[1] != 0) factoryReset(false);
            rf.setValue(new byte[]{(byte) 0x81, 1});
        } else if (c == write && loggedIn) {
            // Logged before it is applied, so tests see commands that change nothing too.
            commands.add(v);
            command(op, v);
        }
    }

    private boolean forMe(int group, int addr) {
        // A non-zero address matches this light or 0xffff; address 0 means a group, matching
        // 0xffff or any group held, e.g. 0x8001 when groups contains 0x8001.
        return addr != 0 ? addr == devAddr || addr == 0xffff : group == 0xffff || groups.contains(group);
    }

    private void command(int op, byte[] v) {
        switch (op) {
            // No reply; the next advertisement carries the new address.
            case 0x20: devAddr = u16(v, 1); break;
            case 0x30: case 0x31:
                // Group in bytes 1-2, address in bytes 3-4, then level, red, green, blue.
                if (forMe(u16(v, 1), u16(v, 3))) {
                    level = v[5] & 0xff; red = v[6] & 0xff; green = v[7] & 0xff; blue = v[8] & 0xff;
                }
                break;
            case 0x40:
                if (forMe(0, u16(v, 1))) notifyApp((byte) 0x41, (byte) (devAddr >> 8), (byte) devAddr,
                        (byte) (level > 0 ? 1 : 0), (byte) level, (byte) red, (byte) green, (byte) blue);
                break;
            case 0x42: if (forMe(0, u16(v, 1))) notifyApp(groupList(0x43)); break;
            case 0x44:
                // Byte 4 non-zero adds the id, first emptying the list if byte 3 is non-zero; an
                // id already present is not added again. The 0x45 reply is sent either way, with
                // no address check.
                int id = u16(v, 1);
                if (v[4] != 0) {
                    if (v[3] != 0) groups.clear();
                    if (!groups.contains(id)) groups.add(id);
                } else {
                    groups.remove(Integer.valueOf(id));
                }
                notifyApp(groupList(0x45));
                break;
            case 0x60: timer(v[5] & 0xff); break;
            case 0x63: case 0x68: case 0x69:
                // Byte 1 is the packet's place in an upload: 0 starts a new list with values from
                // byte 6, others continue from byte 2, and 2 stores the list and confirms. A
                // 10-byte first packet adds the values at 6 and 8.
                if (v[1] == 0) timerValues.clear();
                for (int i = v[1] == 0 ? 6 : 2; i + 1 < v.length; i += 2) timerValues.add(u16(v, i));
                if (v[1] == 2) {
                    int[] t = new int[timerValues.size()];
                    for (int i = 0; i < t.length; i++) t[i] = timerValues.get(i);
                    timers.put(t[0], t);
                    notifyApp((byte) 0x6F, (byte) 12, (byte) 0);
                }
                break;
            // The status byte is 0 if a timer was removed, else -1 (0xFF).
            case 0x64: notifyApp((byte) 0x6F, (byte) 14, (byte) (timers.remove(v[3] & 0xff) != null ? 0 : -1)); break;
            case 0x65:
                // Byte 1 indexes four parts, each bytes 2-5 read big-endian; part 0 starts a fresh
                // array and part 3 confirms.
                if (v[1] == 0) sun = new int[4];
                sun[v[1]] = ((v[2] & 0xff) << 24) | ((v[3] & 0xff) << 16) | u16(v, 4);
                if (v[1] == 3) notifyApp((byte) 0x6F, (byte) 16, (byte) 0);
                break;
            // Signed: 0xFFC4 gives -60.
            case 0x66: utc = (short) u16(v, 1); break;
            case 0x67: factoryReset(u16(v, 1) != 0); break;
            case 0x70: case 0x72:
                // Round 0 returns mode and config; any other round returns each stored time as
                // hour and minute bytes, "7:30" giving 7, 30. The reply stays on write for the app
                // to read.
                int round = op == 0x70 ? 0 : v[3];
                byte[] data = new byte[round == 0 ? 2 : 2 * switchTimes.size()];
                if (round == 0) {
                    data[0] = (byte) switchMode;
                    data[1] = (byte) switchConfig;
                } else {
                    for (int i = 0; i < switchTimes.size(); i++) {
                        String[] hm = switchTimes.get(i).split(":");
                        data[2 * i] = (byte) Integer.parseInt(hm[0]);
                        data[2 * i + 1] = (byte) Integer.parseInt(hm[1]);
                    }
                }
                byte[] reply = Arrays.copyOf(new byte[]{0x71, v[1], v[2], (byte) round, 2}, 5 + data.length);
                System.arraycopy(data, 0, reply, 5, data.length);
                write.setValue(reply);
                break;
            case 0x73:
                // Packet 0 sets mode and config and drops old times; each later packet adds one
                // time read from byte 2.
                if (v[1] == 0) {
                    switchMode = v[4];
                    switchConfig = v[5];
                    switchTimes.clear();
                } else {
                    switchTimes.add(text(v, 2));
                }
                write.setValue(new byte[]{0x74, v[1]});
                break;
            case 0x90: level = v[3] & 0xff; break;
            default: break;
        }
    }

    private byte[] groupList(int op) {
        // Groups [0x8001] on address 2 with op 0x43 give 0x43, 0, 2, 1, 0x80, 0x01.
        byte[] b = new byte[4 + 2 * groups.size()];
        b[0] = (byte) op; b[1] = (byte) (devAddr >> 8); b[2] = (byte) devAddr; b[3] = (byte) groups.size();
        for (int i = 0; i < groups.size(); i++) {
            b[4 + 2 * i] = (byte) (groups.get(i) >> 8);
            b[5 + 2 * i] = (byte) (int) groups.get(i);
        }
        return b;
    }

    private void timer(int num) {
        // An unknown number gets 0x61, num, 1. Otherwise 5 values give half 3: a 10-byte 0x61
        // packet (num, 0, 3, three values) and a 6-byte 0x62 packet (2, two values).
        int[] t = timers.get(num);
        if (t == null) {
            notifyApp((byte) 0x61, (byte) num, (byte) 1);
            return;
        }
        int half = (t.length + 1) / 2;
        byte[] first = new byte[4 + 2 * half], second = new byte[2 + 2 * (t.length - half)];
        first[0] = 0x61; first[1] = (byte) num; first[3] = (byte) half;
        second[0] = 0x62; second[1] = (byte) (t.length - half);
        for (int i = 0; i < t.length; i++) {
            byte[] to = i < half ? first : second;
            int at = i < half ? 4 + 2 * i : 2 + 2 * (i - half);
            to[at] = (byte) (t[i] >> 8);
            to[at + 1] = (byte) t[i];
        }
        notifyApp(first);
        notifyApp(second);
    }

    private void factoryReset(boolean keepMember) {
        // keepMember keeps name, password and used; address, colour, ltk, sun and switch settings
        // are untouched either way.
        groups.clear();
        timers.clear();
        if (!keepMember) {
            meshName = "Smart Light";
            password = "345";
            used = false;
        }
    }
}
