package com.tormetec.smartHome.WeighScale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the smart scale, a BLE body scale, on Robolectric's Bluetooth (ShadowBluetoothAdapter,
 * ShadowBluetoothDevice, ShadowBluetoothGatt). While switched on and not linked it advertises as
 * "ElecScalesBH" with its service once a second to every LE scan; it accepts a GATT link, serves the
 * service with one notify characteristic and, once the app has written that characteristic's
 * notification switch, sends measurement frames as notifications: byte 0 = 0xCE for a full body frame
 * (0xCA for a weight-only one), weight x10 in bytes 4-5, fat x10 in 6-7, bone x10 in 8, muscle x10 in
 * 9-10, water x10 in 12-13, BMR in 14-15, big-endian.
 */
public class StandInScale {
    public static final String NAME = "ElecScalesBH";
    private static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID DATA = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String mac;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private final Handler air = new Handler(Looper.getMainLooper());
    private boolean on;
    private BluetoothGatt link;
    private BluetoothGattCharacteristic data;

    public StandInScale(String mac, String name) {
        this.mac = mac;
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public void switchOn() {
        on = true;
        air.post(advertise);
    }

    /** The link drops as the scale goes quiet. */
    public void switchOff() {
        on = false;
        air.removeCallbacks(advertise);
        if (linked()) {
            gatt().notifyDisconnection(mac);
        }
        link = null;
    }

    public boolean isLinked() {
        return linked();
    }

    /** A weight-only frame, as the scale sends while the reading settles. False if not sent. */
    public boolean weigh(float kg) {
        return send(frame(0xCA, kg, 0, 0, 0, 0, 0));
    }

    /** A full body frame. False if not sent. */
    public boolean measure(float kg, float fat, float bone, float muscle, float water, int bmr) {
        return send(frame(0xCE, kg, fat, bone, muscle, water, bmr));
    }

    /** Any frame as it is, e.g. a short one. */
    public boolean send(byte[] frame) {
        BluetoothGattDescriptor config = data == null ? null : data.getDescriptor(CLIENT_CONFIG);
        // A BLE peripheral notifies only a client that switched the characteristic's notifications on.
        if (!linked() || !Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        data.setValue(frame);
        gatt().getGattCallback().onCharacteristicChanged(link, data, frame);
        return true;
    }

    static byte[] frame(int head, float kg, float fat, float bone, float muscle, float water, int bmr) {
        byte[] frame = new byte[16];
        frame[0] = (byte) head;
        put(frame, 4, Math.round(kg * 10));
        put(frame, 6, Math.round(fat * 10));
        frame[8] = (byte) Math.round(bone * 10);
        put(frame, 9, Math.round(muscle * 10));
        put(frame, 12, Math.round(water * 10));
        put(frame, 14, bmr);
        return frame;
    }

    private static void put(byte[] frame, int at, int value) {
        frame[at] = (byte) (value >> 8);
        frame[at + 1] = (byte) value;
    }

    private boolean linked() {
        return link != null && !gatt().isClosed();
    }

    private ShadowBluetoothGatt gatt() {
        return Shadow.extract(link);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!linked()) {
                // Flags, then the 128-bit service UUID (little-endian) and the complete local name.
                byte[] name = device.getName().getBytes();
                byte[] record = new byte[3 + 18 + 2 + name.length];
                record[0] = 2; record[1] = 0x01; record[2] = 0x06;
                record[3] = 17; record[4] = 0x07;
                long[] halves = {SERVICE.getLeastSignificantBits(), SERVICE.getMostSignificantBits()};
                for (int i = 0; i < 16; i++) {
                    record[5 + i] = (byte) (halves[i / 8] >> (8 * (i % 8)));
                }
                record[21] = (byte) (name.length + 1); record[22] = 0x09;
                System.arraycopy(name, 0, record, 23, name.length);
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(device, -60, record);
                }
            }
            air.postDelayed(this, 1000);
        }
    };

    /** The app called connectGatt: a switched-on scale answers a moment later, as over the air. */
    private void accept(BluetoothGatt gatt) {
        if (!on) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        link = gatt;
        gatt().addDiscoverableService(service);
        gatt().allowCharacteristicNotification(data);
        air.post(() -> gatt().notifyConnection(mac));
    }
}
