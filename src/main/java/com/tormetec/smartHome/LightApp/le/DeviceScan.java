package com.tormetec.smartHome.LightApp.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.WeighScale.Equip;
import com.tormetec.smartHome.WeighScale.EquipManager;
import com.tormetec.smartHome.sqlite.DBManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The scale's BLE link. onCreate starts a scan of SCAN_PERIOD; every named device it sees goes to
 * EquipManager.EquipConnected, which keeps only scales and asks for ConnectDevice. A link finds
 * the scale's service, switches on the notifications of its characteristics and hands each data
 * frame to EquipManager.onDataChange; a lost link goes to EquipDisConnected. Links stay up across
 * screens: onPause only stops the scan.
 */
public class DeviceScan {
	/** The scale's service, as EquipFindThread names it, and the notification switch of a characteristic. */
	private static final UUID SCALE_SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final long SCAN_PERIOD = 10 * 1000;

	private static DeviceScan instance;

	private Context context;
	private BluetoothAdapter adapter;
	private boolean scanning = false;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** MACs reported in the running scan: each report fires EquipManager's connect listener. */
	private final Set<String> reported = new HashSet<String>();
	/** Links being set up or up, by MAC, so a scale is never connected twice. */
	private final Map<String, BluetoothGatt> links = new HashMap<String, BluetoothGatt>();
	/** Notification switches still to write, by MAC: GATT takes one write at a time. */
	private final Map<String, LinkedList<BluetoothGattDescriptor>> switches = new HashMap<String, LinkedList<BluetoothGattDescriptor>>();

	public static synchronized DeviceScan getInstance() {
		if (instance == null) {
			instance = new DeviceScan();
		}
		return instance;
	}

	/**
	 * Called again and again by the scale screens, so a running scan is left alone. The first call
	 * loads the saved scales into EquipManager, so a scale seen again is not saved twice.
	 */
	public synchronized void onCreate(Context context) {
		if (this.context == null) {
			this.context = context.getApplicationContext();
			DBManager.getInstance().Init(this.context);
			List<Equip> known = EquipManager.getInstance().copyEquipMapToEquipList();
			for (Equip saved : DBManager.getInstance().searchAllData()) {
				if (!contains(known, saved._mac)) {
					EquipManager.getInstance().AddEquipByDB(saved);
				}
			}
			adapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (adapter == null) {
			LogUtil.toast(context, "the drive not find bluetooth");
			return;
		}
		if (!adapter.isEnabled()) {
			// Switched on directly, as EquipFindThread does; a scan that fails meanwhile is retried by the next call.
			adapter.enable();
		}
		startScan();
	}

	public synchronized void onResume() {
		if (adapter != null) {
			startScan();
		}
	}

	public synchronized void onPause() {
		if (scanning) {
			handler.removeCallbacks(stopScan);
			adapter.stopLeScan(scanCallback);
			scanning = false;
		}
	}

	/**
	 * Skipped while the scale is connected or being connected.
	 */
	public void ConnectDevice(String mac) {
		synchronized (this) {
			if (adapter == null || links.containsKey(mac)) {
				return;
			}
			BluetoothDevice device = adapter.getRemoteDevice(mac);
			BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);
			if (gatt != null) {
				links.put(mac, gatt);
			}
		}
	}

	private void startScan() {
		if (!scanning) {
			reported.clear();
			scanning = adapter.startLeScan(scanCallback);
			if (scanning) {
				handler.postDelayed(stopScan, SCAN_PERIOD);
			}
		}
	}

	private final Runnable stopScan = new Runnable() {
		@Override
		public void run() {
			onPause();
		}
	};

	private static boolean contains(List<Equip> equips, String mac) {
		for (Equip equip : equips) {
			if (equip._mac.equals(mac)) {
				return true;
			}
		}
		return false;
	}

	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String name = device.getName();
			boolean first;
			synchronized (DeviceScan.this) {
				first = name != null && reported.add(device.getAddress());
			}
			if (first) {
				EquipManager.getInstance().EquipConnected(name, device.getAddress());
			}
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String mac = gatt.getDevice().getAddress();
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				synchronized (DeviceScan.this) {
					links.remove(mac);
					switches.remove(mac);
				}
				gatt.close();
				EquipManager.getInstance().EquipDisConnected(mac);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SCALE_SERVICE);
			if (service == null) {
				LogUtil.d("DeviceScan", "no scale service on " + gatt.getDevice().getAddress());
				return;
			}
			LinkedList<BluetoothGattDescriptor> pending = new LinkedList<BluetoothGattDescriptor>();
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
				if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
						&& config != null && gatt.setCharacteristicNotification(characteristic, true)) {
					config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					pending.add(config);
				}
			}
			synchronized (DeviceScan.this) {
				switches.put(gatt.getDevice().getAddress(), pending);
			}
			writeNextSwitch(gatt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			writeNextSwitch(gatt);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			EquipManager.getInstance().onDataChange(gatt.getDevice().getAddress(), characteristic.getValue());
		}
	};

	private void writeNextSwitch(BluetoothGatt gatt) {
		BluetoothGattDescriptor next = null;
		synchronized (this) {
			LinkedList<BluetoothGattDescriptor> pending = switches.get(gatt.getDevice().getAddress());
			if (pending != null) {
				next = pending.poll();
			}
		}
		if (next != null) {
			gatt.writeDescriptor(next);
		}
	}
}
