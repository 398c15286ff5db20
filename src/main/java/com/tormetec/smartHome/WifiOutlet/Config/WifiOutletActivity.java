/*
 * Runs the screen that controls Gizwits Wi-Fi outlets. On resume it registers the SDK and device
 * listeners and starts discovery. Each discovered batch is handled on a single worker thread:
 * unbound LAN devices are bound, online devices are logged in, and status is requested. Device
 * reports update the on/off image, close the sync dialog once a pending write is confirmed, and,
 * on the first report from each did, pass that device's timers to a handler that merges them into
 * the local outlet timer table. Button taps write on/off to the current devices, add a delay timer
 * from a picker dialog, or open the timer list.
 */
package com.tormetec.smartHome.WifiOutlet.Config;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.tormetec.smartHome.LightApp.Account.ShareSave;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.LightApp.Timer_list_Activity;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.Util.ToolbarFactory;
import com.tormetec.smartHome.sqlite.DAO.DBOLTimer;
import com.tormetec.smartHome.sqlite.DAO.DBTimer;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;
import com.tormetec.smartHome.sqlite.Model.DBTimerModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own click listener for the on/off button, the delay icon and the timer icon.
 */
public class WifiOutletActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "WifiOutletActivity";

    Context context;

    private final int LOGIN_DEVICE = 1;
    /**
     * The `what` value of the message built in didReceiveData that carries one device's timer list
     * and did.
     */
    private final int RECEIVE_DEVICE_TIMERS = 5;
    /**
     * Group value given to timers when Constant.isGroup() is true. It is replaced whenever the
     * left menu's needClose callback reports a groupID; until then it keeps this initial value.
     */
    private int groupId = 0x100;

    DrawerLayout drawer;

    WifiOutletLeftMenuFragment leftMenuFragment;

    /**
     * Runs on the main looper. LOGIN_DEVICE logs every online device in with the stored uid and
     * token. RECEIVE_DEVICE_TIMERS reads the bundle that didReceiveData fills.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == LOGIN_DEVICE) {
                for (GizWifiDevice device : Constant.getOnlineWifiDeviceList()) {
                    device.login(ShareSave.getInstance(context).getUid(), ShareSave.getInstance(context).getToken());
                }
            } else if (msg.what == RECEIVE_DEVICE_TIMERS) {
                final Bundle b = msg.getData();
                // The database merge runs on a new thread so it stays off the main thread. The
                // bundle is captured as final so the runnable can read it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String equipID = b.getString("equipID");
                        DBOLTimer db = new DBOLTimer(context);
                        List<Timer> localTimer = db.getUserAllTimer(equipID);
                        ArrayList<Timer> deviceTimer = (ArrayList<Timer>) b.getSerializable("list");
                        // Compares the device's timers with the local rows for this equipID and
                        // splits them into rows to update and rows to insert.
                        LightWifiData.RefreshDeviceList refreshDeviceList = LightWifiData.compareTimerList(deviceTimer, localTimer);
                        for (Timer timer : refreshDeviceList.updateLIst) {
                            db.updateTimer(new DBTimerModel(timer));
                        }
                        for (Timer timer : refreshDeviceList.newLIst) {
                            // The did is stamped before insertion so that a later
                            // getUserAllTimer(equipID) returns these rows.
                            timer.setEquipID(equipID);
                            db.newTimer(new DBTimerModel(timer));
                        }
                    }
                }).start();
            }
            return true;
        }
    });

    private Handler syncHandler = new Handler();
    /**
     * Fires after the timeout armed by showProgressDialog. didReceiveData removes it once a write
     * is confirmed, so it only acts while a sync is still unconfirmed.
     */
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            // A non-null syncDialog means no confirmation has arrived yet. If confirmation came,
            // the dialog is already null and nothing is shown.
            if (syncDialog != null) {
                syncDialog.dismiss();
                syncDialog = null;
                LightWifiData.clearUnfonfirmData();
                new AlertDialog.Builder(context)
                        .setTitle("Message")
                        .setMessage("Synchornizing to devices failed!")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
    };


    //show progress dialog
    ProgressDialog syncDialog;

    /**
     * Shows the sync dialog if it is not already up, then arms the failure timeout. The timeout is
     * 15000 ms, or 5000 ms when the first current device is on the LAN. Each call posts
     * syncRunnable again; removeCallbacks in didReceiveData clears every pending post at once.
     */
    private void showProgressDialog() {
        if (syncDialog == null) {
            syncDialog = ProgressDialog.show(this, "Message", "Synchornizing to devices");
        }
        int timeout = 1000 * 15;
        List<GizWifiDevice> list = Constant.getCurrentDevices();
        if (list.size() > 0) {
            // Only the first device's LAN flag counts. For example, a LAN device at index 0 gives
            // 5000 ms even if later devices are remote.
            if (list.get(0).isLAN()) {
                timeout = 1000 * 5;
            }
        }
        syncHandler.postDelayed(syncRunnable, timeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init() must run before the fragment transaction and the listener setup, because it
        // creates leftMenuFragment. setupDrawer assigns the drawer used by the callbacks and by
        // onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_outlet);
        context = this;
        init();
        setupDrawer();
        // A single worker thread, so discovery batches are processed one at a time in submission
        // order.
        pool = Executors.newFixedThreadPool(1);
        getSupportFragmentManager().beginTransaction().replace(R.id.left_framelayout, leftMenuFragment).commit();

        leftMenuFragment.setLeftMenuListener(new WifiOutletLeftMenuFragment.LeftMenuListener() {
            @Override
            public void needClose(String title, int groupID, DBDeviceGroupModel groupModel) {
                drawer.closeDrawer(GravityCompat.START);
                ToolbarFactory.setTitle(WifiOutletActivity.this, title);
                groupId = groupID;
            }

            @Override
            public void needRefreshEquip() {
                // Clears the cached Wi-Fi data, then starts a fresh discovery round.
                LightWifiData.clearWifiData();
                startScanWifiDevice();
            }
        });
    }

    /**
     * Binds the views and click handlers. wifioutlet_switch gets no listener; updateImage only
     * shows or hides it.
     */
    private void init() {
        wifioutlet_ImageBtn = (ImageButton) findViewById(R.id.btn_wifioutlet_ok);
        wifioutlet_state = (TextView) findViewById(R.id.wifioutlet_state);
        wifioutlet_tip = (TextView) findViewById(R.id.wifioutlet_tip);
        wifioutlet_timerset = (ImageView) findViewById(R.id.wifioutlet_timerset);
        wifioutlet_snoone = (ImageView) findViewById(R.id.wifioutlet_snoone);
        wifioutlet_switch = (ImageView) findViewById(R.id.wifioutlet_switch);

        wifioutlet_ImageBtn.setOnClickListener(this);
        wifioutlet_snoone.setOnClickListener(this);
        wifioutlet_timerset.setOnClickListener(this);
        //left menu
        leftMenuFragment = new WifiOutletLeftMenuFragment();
    }

    /**
     * The toolbar reads "No devices" until needClose sets a title. The toggle is synced and
     * attached as the drawer listener so its icon follows the drawer state.
     */
    private void setupDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("No devices");
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        toggle.syncState();
        drawer.setDrawerListener(toggle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // The SDK listener is registered before the scan so the getBoundDevices result reaches
        // didDiscovered. When no device is selected, the drawer opens so the user can choose one.
        super.onResume();
        //set listener
        GizWifiSDK.sharedInstance().setListener(wifiSDKListener);
        startScanWifiDevice();
        Constant.setWifiDeviceListener(xpgWifiDeviceListener);
        updateImage();
        if (Constant.getCurrentDevices().size() == 0) {
            drawer.openDrawer(GravityCompat.START);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        stopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A timeout left pending would build its alert on this finished screen.
        syncHandler.removeCallbacks(syncRunnable);
    }

    //onBackPress
    @Override
    public void onBackPressed() {
        //if openDrawer,close it otherwise exit the program
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            new AlertDialog.Builder(context)
                    .setTitle("Message")
                    .setMessage("would you want to exit the program?")
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int count) {
                            //kill the process so the program fully exits
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                    })
                    .setNegativeButton("NO", null)
                    .show();
        }
    }

    /**
     * didDiscovered answers getBoundDevices. On success with at least one device, all work runs on
     * the pool and isGetingBound is cleared at the end. On an error or an empty list, the flag is
     * cleared at once.
     */
    GizWifiSDKListener wifiSDKListener = new GizWifiSDKListener() {
        /** 用于接收模组发现的回调接口 */
        @Override
		public void didDiscovered(int error, final List<GizWifiDevice> devicesList) {
            if (error == 0 && devicesList.size() > 0) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The whole list is stored in Constant before per-device handling begins.
                        Constant.setWifiDeviceList(devicesList);
                        LogUtil.e("总数：" + devicesList.size());
                        for (GizWifiDevice device : devicesList) {
							// A LAN device not bound to this uid gets bound. First, offline
							// entries with the same MAC but a different did are unbound. For
							// example, if a MAC appears as an online did A and an offline did B, B
							// is unbound and then A is bound.
							if (device.isLAN() && !device.isBind(ShareSave.getInstance(context).getUid())) {
                                LogUtil.e("绑定 mac：" + device.getMacAddress() + "; dID: " + device.getDid());
                                for (GizWifiDevice wifiDevice : devicesList) {
                                    if (!wifiDevice.isOnline() && wifiDevice.getMacAddress().equals(device.getMacAddress()) && !wifiDevice.getDid().equals(device.getDid())) {
                                        GizWifiSDK.sharedInstance().unbindDevice(ShareSave.getInstance(context).getUid(), ShareSave.getInstance(context).getToken(), wifiDevice.getDid(), wifiDevice.getPasscode());
                                        LogUtil.e("解绑 mac：" + wifiDevice.getMacAddress() + "; dID: " + wifiDevice.getDid());
                                    }
                                }

								GizWifiSDK.sharedInstance().bindDevice(ShareSave.getInstance(context).getUid(), ShareSave.getInstance(context).getToken(), device.getDid(), device.getPasscode(), device.getRemark());
                            }

                            // Online devices get the device listener. Any that are not subscribed
                            // are logged in, and their login try count is set to 1; didLogin
                            // clears that count.
                            if (device.isOnline()) {
                                device.setListener(xpgWifiDeviceListener);
                                //subscribe devices
                                if (!device.isSubscribed()) {
                                    Log.d("DeviceLogin:", device.getMacAddress() + "did=" + device.getDid());
                                    device.login(ShareSave.getInstance(context).getUid(), ShareSave.getInstance(context).getToken());
                                    Constant.setLoginTries(device.getMacAddress(), 1);
                                }
                            }

                            GizWifiDeviceNetStatus netStatus = device.getNetStatus();
                            // For a controllable device with no cached data in LightWifiData,
                            // status is requested. The reply arrives in didReceiveData.
                            if (GizWifiDeviceNetStatus.GizDeviceControlled == netStatus) {
                                if (!LightWifiData.checkWifiData(device.getMacAddress()))
                                    device.getDeviceStatus(null);
                            }
                        }
                        isGetingBound = false;
                    }
                });
                LogUtil.d("获取成功" + devicesList.size());
            } else {
                isGetingBound = false;
            }
        }
    };

    /**
     * Set in refreshDevices on the main thread. Cleared either in didDiscovered or on the pool
     * thread after a batch.
     */
    boolean isGetingBound = false;


    /**
     * 更新设备列表
     */
    public void refreshDevices() {
        // Blocks overlapping bound-device requests. The flag is cleared at the end of the pool
        // task, or at once for a failed or empty discovery.
        if (!isGetingBound) {
            isGetingBound = true;
			GizWifiSDK.sharedInstance().getBoundDevices(ShareSave.getInstance(context).getUid(), ShareSave.getInstance(context).getToken(), WifiOutletData.productKey);
        }
    }


    /**
     * Marks each did whose first data report has been handled; the value is only a marker. Entries
     * last as long as this activity, so timers are merged once per did, and didLogin skips the
     * status request for dids already seen.
     */
    Map<String, String> reportedDids = new HashMap<String, String>();


    /**
     * 用于接收设备的有关返回以及扩展款设备状态的回调接口。
     */
    GizWifiDeviceListener xpgWifiDeviceListener = new GizWifiDeviceListener() {

        /** 用于接收设备硬件状态的回调接口。 响应 xpgWifiDevice#getDeviceStatus 方法，或收到设备上报的数据时触发。 */
        @Override
        public void didReceiveData(GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int result) {
            LogUtil.d("接收数据" + result);
            // Failed, null or empty reports are ignored. When handeResponseData returns true, the
            // report counts as confirming the pending write: the dialog closes, the timeout is
            // cancelled and the menu's progress is hidden.
            if (dataMap != null && dataMap.size() != 0 && result == 0) {
                LogUtil.d("接收数据:", dataMap.toString());
                if (LightWifiData.handeResponseData(device, dataMap)) {
                    if (syncDialog != null) {
                        syncDialog.dismiss();
                        syncDialog = null;
                    }
                    syncHandler.removeCallbacks(syncRunnable);
                    leftMenuFragment.hideProgressDialog();
                }
                // Runs on every valid report, even when the report comes from a device other than
                // the first current one, which is the one updateImage reads.
                updateImage();
                // First report from this did: its timers are pulled from dataMap and sent to the
                // handler for merging.
                if (reportedDids.get(device.getDid()) == null) {
                    reportedDids.put(device.getDid(), "1");
                    ArrayList<Timer> timers = LightWifiData.getOLTimers(dataMap);
                    Message message = new Message();
                    message.what = RECEIVE_DEVICE_TIMERS;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("list", timers);
                    bundle.putString("equipID", device.getDid());
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }

        /** 用于通知用户设备连接状态变化的回调接口。 */
        @Override
        public void didDisconnected(GizWifiDevice device, int result) {
            super.didDisconnected(device, result);
        }

        /** 用于通知用户设备登录是否成功的回调接口。 */
        @Override
        public void didLogin(GizWifiDevice device, int result) {
            // On success, status is requested unless this did already reported, and Constant
            // records a time for the MAC. Any login try recorded for the MAC is cleared whatever
            // the result.
            LogUtil.d("login" + result);
            if (result == 0) {
                if (reportedDids.get(device.getDid()) == null) {
                    LightWifiData.requestDeviceStatus(device);
                }
                Constant.addDeviceTime(device.getMacAddress());
            }
            if (Constant.getLoginTries(device.getMacAddress()) > 0) {
                Constant.clearLoginTries(device.getMacAddress());
            }
        }
    };


    /**
     * Message code 99991 triggers another discovery round. startScanWifiDevice and stopScan remove
     * it by the same code.
     */
    Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 99991) {
                startScanWifiDevice();
            }
        }
    };

    /**
     * Starts at 1. The post-increment in startScanWifiDevice lets only the first call schedule a
     * retry.
     */
    int count = 1;

    /**
     * 开始扫描设备，更新设备列表
     */
    public void startScanWifiDevice() {
        // refreshDevices runs on every call, and any queued retry is cancelled. Trace: the first
        // call sees count 1, sets it to 2, and posts 99991 after 2*5000 = 10000 ms. That retry
        // sees 2 and sets 3, so no further retry is posted on this or any later call.
        LogUtil.d("update Wifi Device");
        refreshDevices();
        scanHandler.removeMessages(99991);
        if (count++<=1){
            LogUtil.e("count = " + count);
            scanHandler.sendEmptyMessageDelayed(99991, count * 5000);
        }
    }

    public void stopScan() {
        scanHandler.removeMessages(99991);
    }

    /**
     * True unless the first current device reports OnOff "1". onClick uses it to choose which
     * value to write.
     */
    private boolean isClose = true;

    /**
     * Only the first current device's OnOff decides the image. With no devices, or any value other
     * than "1", it shows off. The adapter is set again and notified so the menu redraws. The
     * labels are looked up on each call and toggled only when all three exist. In group mode the
     * switch, delay and timer controls are hidden.
     */
    public void updateImage() {
        Boolean isOpen = false;
        List<GizWifiDevice> devices = Constant.getCurrentDevices();
        if (devices.size() > 0) {
            Object strobj = LightWifiData.getDeviceStatus(devices.get(0).getMacAddress(), "OnOff");
            if (strobj != null && strobj.toString().equals("1")) {
                isOpen = true;
            }
        }
        isClose = !isOpen;
        if (isOpen) {
            wifioutlet_ImageBtn.setBackgroundResource(R.drawable.usb_on);
            wifioutlet_state.setText(getResources().getString(R.string.on));
        } else {
            wifioutlet_ImageBtn.setBackgroundResource(R.drawable.usb_off);
            wifioutlet_state.setText(this.getResources().getString(R.string.off));
        }
        WifiOutletLeftMenuAdapter adapter = leftMenuFragment.adapter;
        leftMenuFragment.listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        TextView txtSwitch = (TextView) findViewById(R.id.wifioutlet_text_switch);
        TextView txtDelay = (TextView) findViewById(R.id.wifioutlet_text_delay);
        TextView txtTimer = (TextView) findViewById(R.id.wifioutlet_text_timer);
        if (txtSwitch != null && txtDelay != null && txtTimer != null) {
            if (Constant.isGroup()) {
                txtSwitch.setVisibility(View.INVISIBLE);
                txtDelay.setVisibility(View.INVISIBLE);
                txtTimer.setVisibility(View.INVISIBLE);
                wifioutlet_switch.setVisibility(View.INVISIBLE);
                wifioutlet_snoone.setVisibility(View.INVISIBLE);
                wifioutlet_timerset.setVisibility(View.INVISIBLE);
            } else {
                txtSwitch.setVisibility(View.VISIBLE);
                txtDelay.setVisibility(View.VISIBLE);
                txtTimer.setVisibility(View.VISIBLE);
                wifioutlet_switch.setVisibility(View.VISIBLE);
                wifioutlet_snoone.setVisibility(View.VISIBLE);
                wifioutlet_timerset.setVisibility(View.VISIBLE);
            }
        }
    }

    //single-thread pool for handling discovered devices
    ExecutorService pool;

    //Monitor user interface components
    private ImageButton wifioutlet_ImageBtn;
    private TextView wifioutlet_state;
    private TextView wifioutlet_tip;
    private ImageView wifioutlet_timerset;
    private ImageView wifioutlet_snoone;
    private ImageView wifioutlet_switch;

    @Override
    public void onClick(View v) {
        //if press on off button
        if (v.getId() == R.id.btn_wifioutlet_ok) {
            // With nothing selected, an alert is shown and nothing is written.
            if (Constant.getCurrentDevices().size() == 0) {
                new android.app.AlertDialog.Builder(context)
                        .setTitle("Message")
                        .setMessage("Please select devices to control!")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }
            // Writes the opposite of the shown state to every current device, then waits for
            // confirmation through the progress dialog.
            if (isClose) {
                Constant.writeCurrentDevicesOnoff(true);
            } else {
                Constant.writeCurrentDevicesOnoff(false);
            }
            showProgressDialog();
        }

        if (v.getId() == R.id.wifioutlet_snoone) {
            // On confirm, the picked hours and minutes are added to the current time of day to
            // form the target time.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.settime));
            builder.setView(getTimerBuilderView());
            builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String s;
                    if (onoff_switch.isChecked()) {
                        s = "on";
                    } else {
                        s = "off";
                    }
                    changeText(hour.getValue(), minute.getValue(), s);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    int[] week = {0, 0, 0, 0, 0, 0, 0};
                    // Trace: at 22:50 with 1 h 20 min picked, mmin becomes 70 then 10, and mhour
                    // becomes 24 then 0, giving 0*60+10 = 10. One carry is always enough: minutes
                    // reach at most 59+59 = 118, and hours at most 23+23+1 = 47.
                    int mhour = calendar.get(Calendar.HOUR_OF_DAY) + hour.getValue();
                    int mmin = calendar.get(Calendar.MINUTE) + minute.getValue();
                    if (mmin >= 60) {
                        mmin = mmin - 60;
                        mhour = mhour + 1;
                    }
                    if (mhour >= 24) {
                        mhour = mhour - 24;
                    }
                    // The target is passed as minutes since midnight, along with the switch's
                    // on/off choice. The group value is groupId in group mode and 255 otherwise,
                    // the same as in addTimer.
                    Timer timer = new Timer(50, 0, Constant.isGroup() ? groupId : 255, onoff_switch.isChecked(), mhour * 60 + mmin, week);
                    timer.setGradent(1);
                    addTimer(timer);
                }
            });
            builder.setNeutralButton(R.string.cancel_text, null);
            builder.create().show();
        }

        if (v.getId() == R.id.wifioutlet_timerset) {
            // Passes the same group value that addTimer stamps, so the list shows matching timers.
            Intent intent = new Intent(this, Timer_list_Activity.class);
            intent.putExtra("group", Constant.isGroup() ? groupId : 255);
            startActivity(intent);
        }
    }

    /**
     * Countdown label. It shows hour:minute, then re-posts itself 60000 ms later with one minute
     * less, borrowing an hour when the minutes fall below 0. For example, 1:00 is followed by
     * 0:59. After 0:00 is shown, hour drops to -1 and the countdown stops.
     */
    Handler textHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int hour = msg.getData().getInt("hour", 0);
            int minute = msg.getData().getInt("minute", 0);
            // hourstring is set by changeText before the first message. %2d pads each number to
            // width 2 with a space.
            wifioutlet_tip.setText(String.format(hourstring, hour, minute));
            minute--;
            if (minute < 0) {
                minute = 59;
                hour--;
            }
            if (hour >= 0) {
                Message message = new Message();
                message.what = 10086;
                Bundle bundle = new Bundle();
                bundle.putInt("hour", hour);
                bundle.putInt("minute", minute);
                message.setData(bundle);
                textHandler.sendMessageDelayed(message, 1000 * 60);
            }

            return true;
        }
    });
    String hourstring;

    /**
     * Removes any queued countdown step (code 10086) before posting the new start, so only one
     * countdown runs at a time.
     */
    private void changeText(int hour, int minute, String status) {
        hourstring = "Will be " + status + " at %1$2d:%2$2d later";
        textHandler.removeMessages(10086);
        Message message = new Message();
        message.what = 10086;
        Bundle bundle = new Bundle();
        bundle.putInt("hour", hour);
        bundle.putInt("minute", minute);
        message.setData(bundle);
        textHandler.sendMessage(message);
    }

    /**
     * Inserts one row per current device, stamped with that device's did. Every insert reuses the
     * same Timer object, so its id ends up as the last row's id. With no devices, a toast is shown
     * and the loop does nothing.
     */
    public void addTimer(Timer timer) {
        timer.setGroupID(Constant.isGroup() ? groupId : 255);
        if (Constant.getCurrentDevices().size() == 0) {
            Toast.makeText(this, "Add timer error: Can not find any euipment", Toast.LENGTH_LONG).show();
        }
        for (GizWifiDevice device : Constant.getCurrentDevices()) {
            timer.setEquipID(device.getDid());
            long id = dbTimer.newTimer(new DBTimerModel(timer));
            timer.setId((int) id);
        }
        writeTimersToDevices();
    }

    /**
     * Outlet timer table used by addTimer on the main thread.
     */
    DBOLTimer dbTimer = new DBOLTimer(this);

    /**
     * On a new thread, picks the DAO from Constant.getLightType(): DBOLTimer for outlets, DBTimer
     * otherwise. For each current device it sends only the enabled timers from that device's rows.
     */
    private void writeTimersToDevices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DBTimer dbTimer;
                if (Constant.getLightType() == LightType.OUTLET) {
                    dbTimer = new DBOLTimer(context);
                } else if (Constant.getLightType() == LightType.WIFI) {
                    dbTimer = new DBTimer(context);
                } else {
                    dbTimer = new DBTimer(context);
                }
                for (GizWifiDevice device : Constant.getCurrentDevices()) {
                    List<Timer> timers = new ArrayList<>();
                    List<Timer> timerList = dbTimer.getUserAllTimer(device.getDid());
                    for (Timer timer : timerList) {
                        if (timer.isAble()) {
                            timers.add(timer);
                        }
                    }
                    LightWifiData.writeTimer(device, timers);
                }
            }
        }).start();
    }


    private NumberPicker hour;
    private NumberPicker minute;

    Switch onoff_switch;

    /**
     * Inflates a new picker view each time and rebinds hour, minute and onoff_switch, so the
     * confirm handler reads the widgets of the dialog being shown. The ranges are 0–23 and 0–59,
     * using NumberPicker's default minimum of 0.
     */
    private View getTimerBuilderView() {
        View view = View.inflate(this, R.layout.wifioutlet_time_picker, null);
        hour = (NumberPicker) view.findViewById(R.id.hourwheel);
        minute = (NumberPicker) view.findViewById(R.id.minutewheel);
        onoff_switch = (Switch) view.findViewById(R.id.onoff_switch);

        hour.setMaxValue(23);
        minute.setMaxValue(59);
        return view;
    }
}
