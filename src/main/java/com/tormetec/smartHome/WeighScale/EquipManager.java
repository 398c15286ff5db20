/*
 * Singleton registry of known scales keyed by MAC address, plus static tables from type code to
 * type name and icons. Saved devices enter through AddEquipByDB as disconnected. EquipConnected
 * and EquipDisConnected set the status and notify the registered listeners, and a first-seen
 * accepted device is also written to the database and passed to DeviceScan to connect. Device data
 * is only forwarded to the data listener. The list methods give adapters snapshot lists of the
 * registry.
 */
package com.tormetec.smartHome.WeighScale;

import com.tormetec.smartHome.LightApp.le.DeviceScan;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.sqlite.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EquipManager {
	/**
	 * Type codes, stored in Equip._equipType and used as keys of the tables below.
	 */
	public static final int ET_WEIGH = 0;
	public static final int ET_WEIGH_AT = 1;

	public static final HashMap<Integer, String> BluenameByType = new HashMap<Integer, String>() {
		{
			put(EquipManager.ET_WEIGH, "scales");
			put(EquipManager.ET_WEIGH_AT, "scales");
		}
	};

	public static final HashMap<Integer, Integer> BluenameGetImage = new HashMap<Integer, Integer>() {
		{
			put(EquipManager.ET_WEIGH, R.drawable.scales);
			put(EquipManager.ET_WEIGH_AT, R.drawable.scales);
		}
	};

	public static final HashMap<Integer, Integer> BluenameGetNoImage = new HashMap<Integer, Integer>() {
		{
			put(EquipManager.ET_WEIGH, R.drawable.scales_no);
			put(EquipManager.ET_WEIGH_AT, R.drawable.scales_no);
		}
	};

	
	/**
	 * Only hardware names listed here are accepted by EquipConnected; the lookup is an exact
	 * string match, so "ElecScalesBH" maps to ET_WEIGH_AT, whose type name is "scales".
	 */
	private static final HashMap<String, Integer> BluenameMatchType = new HashMap<String, Integer>() {
		{
			put("ElecScalesBH", EquipManager.ET_WEIGH_AT);
		}
	};

	/**
	 * Insertion order is kept, so lists show devices in the order they were first added; replacing
	 * an existing key keeps its place.
	 */
	private LinkedHashMap<String, Equip> equipMap = new LinkedHashMap<String, Equip>();

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final EquipManager instance = new EquipManager();
	
	private OnConnectListener mOnConnectListener;
	private OnDisconnectListener mOnDisconnectListener;
	private OnDataChangerListener mOnDataChangerListener;
	
	public void setOnConnectListener(OnConnectListener mOnConnectListener) {
		this.mOnConnectListener = mOnConnectListener;
	}
	
	public void setOnDisconnectListener(OnDisconnectListener mOnDisconnectListener) {
		this.mOnDisconnectListener= mOnDisconnectListener;
	}
	
	public void setOnDataChangerListener(OnDataChangerListener onDataChange){
		this.mOnDataChangerListener = onDataChange;
	}

	public void EquipConnected(String hardwareName, String equipMac){
		// A name not in BluenameMatchType is ignored entirely, with no status change and no
		// listener call.
		if (BluenameMatchType.containsKey(hardwareName))
		{
			if (equipMap.containsKey(equipMac))
			{
				Equip equip = equipMap.get(equipMac);
				// For a MAC already registered only the status changes; name and type stay, and
				// nothing is written to the database.
				equip._status = 1;
			}
			else
			{
				Equip equip = new Equip();
				equip._equipType = BluenameMatchType.get(hardwareName);
				equip._typeName = BluenameByType.get(equip._equipType);
				equip._mac = equipMac;
				// The hardware name becomes the initial display name.
				equip._name = hardwareName;
				equip._status = 1;

				equipMap.put(equipMac, equip);
				// A new device is stored in the database, then DeviceScan is asked to connect to
				// it.
				DBManager.getInstance().add(hardwareName, equip._equipType, equipMac);
				DeviceScan.getInstance().ConnectDevice(equipMac);
			}
			// The connect listener fires for both new and already known devices.
			if (mOnConnectListener != null){
				mOnConnectListener.onConnect(equipMac);
			}
		}
	}
	
	/**
	 * Expects _equipType and _mac already set; the type name is derived and the status is forced
	 * to 0, and an entry with the same MAC is replaced.
	 */
	public void AddEquipByDB(Equip equip){
		equip._typeName = BluenameByType.get(equip._equipType);
		equip._status = 0;

		equipMap.put(equip._mac, equip);
	}
	
	/**
	 * Unknown MACs are ignored, with no listener call.
	 */
	public void EquipDisConnected(String equipMac){
		if (equipMap.containsKey(equipMac))
		{
			Equip equip = equipMap.get(equipMac);
			equip._status = 0;
			
			if (mOnDisconnectListener != null){
				mOnDisconnectListener.onDisconnect(equipMac);
			}
		}
	}

	/**
	 * Only replaces an entry that already exists; an unknown MAC is not added.
	 */
	public void UpdateEquip(Equip equip){
		if (equipMap.containsKey(equip._mac))
		{
			equipMap.put(equip._mac, equip);
		}
	}
	
	public void RemoveEquip(String mac){
		if (equipMap.containsKey(mac))
		{
			equipMap.remove(mac);
		}
	}
	
	/**
	 * Forwarded whether or not the MAC is registered.
	 */
	public void onDataChange (String mac, byte[] data){
		if (mOnDataChangerListener != null){
			mOnDataChangerListener.onDataChange(mac, data);
		}
	}
	
	public void ConnectDevice(String mac){
		DeviceScan.getInstance().ConnectDevice(mac);
	}

	public static EquipManager getInstance() {
		return instance;
	}

	public List<Equip> copyEquipMapToEquipList() {
		// A new list each call, but the Equip objects are shared, so changing one changes the
		// registry's entry.
		return new ArrayList<Equip>( equipMap.values());
	}
	
	/**
	 * Keeps entries whose status equals the argument exactly, in registry order; 1 gives connected
	 * devices, 0 disconnected ones.
	 */
	public List<Equip> copyEquipMapToEquipList(int status) {
		ArrayList<Equip> equips = new ArrayList<Equip>();
		
		Iterator<Map.Entry<String, Equip>> iter = equipMap.entrySet().iterator();
		
	    while(iter.hasNext()) // goes through the mappings
	    {
	    	Map.Entry<String, Equip> entry = iter.next();
	        Equip val = entry.getValue();
	        if (val._status == status)
	        {
	        	equips.add(val);
	        }
	    }
	    
		
		return equips;
	}
	
	public interface OnConnectListener{
		void onConnect(String BleDeviceId);
	}
	
	public interface OnDisconnectListener{
		void onDisconnect(String BleDeviceId);
	}
	
	public interface OnDataChangerListener{
		public void onDataChange(String BleDeviceId, byte[] data);
	}

}
