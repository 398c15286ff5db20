/*
 * Screen showing two lists: connected scales, and saved scales that are disconnected. It
 * initialises the database manager, starts DeviceScan, and fills each list once from EquipManager
 * snapshots. A Handler then restarts DeviceScan every two minutes while the screen is in front.
 * onPause pauses DeviceScan and clears the pending rescans, and onResume schedules the next one.
 */
package com.tormetec.smartHome.WeighScale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.tormetec.smartHome.LightApp.le.DeviceScan;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.sqlite.DBManager;

public class EquipmentActivity extends Activity 
{
	private ListView mEquipListView;
	private ListView mHistoryListView;
	private Context context;
	private Handler mHandler;
	/**
	 * Message code that triggers a DeviceScan restart.
	 */
	private final int BLE_START_SCAN = 2;

	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment);
		
		context = this;
		TitleBar.setTitleBar(this, "", "equip list", "remove", null);
		
		DBManager.getInstance().Init(this);
		
		mEquipListView = (ListView) findViewById(R.id.equip_listView);
		mHistoryListView= (ListView) findViewById(R.id.equip_history_listView);
		
		// Saved scales are loaded as disconnected before scanning starts; DeviceScan keeps those
		// already known, so a scale linked on the measure screen stays connected.
		DeviceScan.getInstance().onCreate(context);
		// Rows answer no taps: rename and remove are not joined.
		mEquipListView.setAdapter(new EquipItemAdapter(this, EquipManager.getInstance().copyEquipMapToEquipList(1), 1, null));
		// Both lists are snapshots taken here; nothing refreshes them when a device later connects
		// or disconnects.
		mHistoryListView.setAdapter(new EquipItemAdapter(this, EquipManager.getInstance().copyEquipMapToEquipList(0), 0, null));
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BLE_START_SCAN:
					DeviceScan.getInstance().onCreate(context);
					break;
				default:
					break;
				}
				// Each handled message queues the next one after 2*60*1000 = 120000 ms, so the
				// rescan loop keeps itself going.
				mHandler.sendEmptyMessageDelayed(BLE_START_SCAN, 2*60*1000);
			}
		};
		// The first message is handled right away, so DeviceScan.onCreate runs again soon after
		// the call above.
		mHandler.sendEmptyMessage(BLE_START_SCAN);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    DeviceScan.getInstance().onResume();
	    // A rescan comes after 120000 ms; removeMessages in onPause cancels all pending ones,
	    // whichever call queued them.
	    mHandler.sendEmptyMessageDelayed(BLE_START_SCAN, 2*60*1000);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    DeviceScan.getInstance().onPause();
	    // Without this the self-rescheduling loop would keep restarting DeviceScan while the
	    // screen is paused.
	    mHandler.removeMessages(BLE_START_SCAN);
	}

}
