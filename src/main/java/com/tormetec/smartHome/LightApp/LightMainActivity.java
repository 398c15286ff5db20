/*
 * Main light-control screen that drives either Gizwits Wi-Fi lights or Telink BLE mesh lights,
 * checking Constant.getLightType() at each branch. The colour wheel, brightness and hue sliders,
 * switch and quick-colour buttons turn touches into colour indices and send them to the chosen
 * devices. Wi-Fi writes go through LightWifiData and close a write gate behind a progress dialog
 * until a device confirms or a timeout fires. BLE writes go to BLELightService, or to
 * mainController for a single Ledo light. SDK callbacks arrive on listener objects and worker
 * threads and pass database and SDK work to main-thread Handlers, while the current selection and
 * device lists live in the static Constant holder that the left drawer fills.
 */
package com.tormetec.smartHome.LightApp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.tormetec.smartHome.Controller.BlueToothMainController;
import com.tormetec.smartHome.Controller.MainController;
import com.tormetec.smartHome.LightApp.Account.ShareSave;
import com.tormetec.smartHome.LightApp.BLE.BLELightService;
import com.tormetec.smartHome.LightApp.BLE.BLETimerData;
import com.tormetec.smartHome.LightApp.Equipment.Config.BLELightDataBase;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.MyApplication;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.Util.ToolbarFactory;
import com.tormetec.smartHome.sqlite.DAO.DBEquipment;
import com.tormetec.smartHome.sqlite.DAO.DBTimer;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;
import com.tormetec.smartHome.sqlite.Model.DBTimerModel;
import com.telink.bluetooth.LeBluetooth;
import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each listener role serves one part of the screen: clicks come from the tab buttons, seek-bar
 * events from the two sliders, Telink events from MyApplication via addBLEListener, and
 * onScanFinish from the Ledo controller built in initLedoBle.
 */
public class LightMainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EventListener<String>, MainController.MainViewInterface {
    private MyApplication application;
    private ImageView btnPallet, btnNight, btnTimer, btnSwitch;
    private ImageView colorPicker;
    /**
     * Two encodings share this field. In Wi-Fi mode, 0..47 is a colour-wheel step shown as
     * color24[value / 2], and 200..209 is a white-tone step shown as hue11[value - 200]. The BLE
     * picker stores a color24 index directly.
     */
    private int currentColor = 0;
    private SeekBar skBrightness, skHue;
    /**
     * The slider maps progress p to p * 9 / 100 + 10, so 0 gives 10 and 100 gives 19. The starting
     * 100 holds until updateControls reads a device value or the slider moves.
     */
    private int currentBrightness = 100;
    /**
     * The switch button sends the opposite of this value. updateControls overwrites it from the
     * first chosen Wi-Fi device's cached OnOff status.
     */
    private boolean isOpen = false;
    /**
     * Set by the drawer in needClose. 256 stands for every Wi-Fi light and 65535 for every BLE
     * light, which is how isAll is derived there.
     */
    private int groupId = 256;
    /**
     * Holds at most one group, the item the drawer last passed, and is sent with the pallet and
     * night screens' intents.
     */
    private ArrayList<DBDeviceGroupModel> groupModels = new ArrayList<DBDeviceGroupModel>();
    private boolean isAll = true;

    /**
     * Single-thread executor created in onCreate, so discovered device lists are processed one at
     * a time and in arrival order, off the main thread.
     */
    ExecutorService pool;
    private final Context context = this;
    /**
     * 24 ARGB colours around the wheel. The BLE picker indexes it directly, and the Wi-Fi swatch
     * indexes it with the Wi-Fi value halved.
     */
    public static int[] color24 = {-65536, -40960, -24576, -8192, -256
            , -2031872, -6226176, -12517632, -16711936, -16711776, -16711744, -16711712
            , -16711681, -16728065, -16744449, -16760833, -16776961, -6291201, -4194049
            , -2096897, -65281, -65345, -65376, -65408};
    /**
     * Ten colours, used for Wi-Fi values 200 to 209.
     */
    public static int[] hue11 = {-19877, -19349, -14718, -12654, -10847
            , -9297, -7748, -6712, -4386, -1};
    /**
     * Created only in BLE mode by initLedoBle, and used only when ledoLight() returns a light,
     * which itself requires BLE mode.
     */
    MainController mainController;

    private Handler syncHandler = new Handler();
    /**
     * Timeout for a Wi-Fi write awaiting confirmation. showProgressDialog posts it, and a
     * confirmed response or onDestroy removes it. It acts only while syncDialog is still shown: it
     * reopens the write gate so the next touch can send again, drops the pending unconfirmed
     * writes, then alerts the user.
     */
    private Runnable syncRunnable = new Runnable() {
        public void run() {
            if (syncDialog != null) {
                colorMoveLock = true;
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

    /**
     * Non-null exactly while a Wi-Fi write awaits confirmation, so both syncRunnable and
     * didReceiveData test it to know whether anything is pending.
     */
    ProgressDialog syncDialog;
    DrawerLayout drawer;
    private LeftMenuFragment left_menu_fragment;
    private final int LOGIN_DEVICE = 1;
    private final int RECEIVE_DEVICE_TIMERS = 5;
    private final int CONFIRM_WIFI_LIGHT_DATA = 6;
    private final int GET_TIME = 10;
    private Handler mHandler = new Handler();
    /**
     * Built with the activity on the main thread. The Wi-Fi data listener and the BLE worker
     * threads post here so timer database writes and mesh time requests run on the main thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Logs every online Wi-Fi device in with the saved uid and token.
            if (message.what == LOGIN_DEVICE) {
                List<GizWifiDevice> wifiDeviceList = Constant.getOnlineWifiDeviceList();
                for (GizWifiDevice gizWifiDevice : wifiDeviceList) {
                    gizWifiDevice.login(ShareSave.getInstance(context).getUid(),
                            ShareSave.getInstance(context).getToken());
                }
            } else if (message.what == RECEIVE_DEVICE_TIMERS) {
                Log.d("REVICE_WIFI_LIGHT_DATA", "recv id=" + message.getData().getString("equipID"));
                // A device's timer list is merged into the local database: each device timer is
                // stamped with the device id, compared with the stored timers, and the result is
                // split into rows to update and rows to insert.
                String equipID = message.getData().getString("equipID");
                DBTimer db = new DBTimer(context);
                List<Timer> localTimer = db.getUserAllTimer(equipID);
                // This is the list from LightWifiData.getTimers, serialized into the Bundle by
                // didReceiveData. Each entry gets equipID first so the comparison and the saved
                // rows belong to this device.
                ArrayList<Timer> deviceTimer = (ArrayList<Timer>) message.getData().getSerializable("list");
                for (Timer t : deviceTimer) {
                    t.setEquipID(equipID);
                }
                // A null result leaves the database untouched. Otherwise updateLIst entries
                // overwrite stored rows and newLIst entries are inserted.
                LightWifiData.RefreshDeviceList refreshDeviceList = LightWifiData.compareTimerList(deviceTimer, localTimer);
                Log.d("REVICE_WIFI_LIGHT_DATA", "timer count=" + deviceTimer.size());
                if (refreshDeviceList != null) {
                    for (Timer t : refreshDeviceList.updateLIst) {
                        db.updateTimer(new DBTimerModel(t));
                    }
                    for (Timer t : refreshDeviceList.newLIst) {
                        db.newTimer(new DBTimerModel(t));
                    }
                }

            } else if (message.what == GET_TIME) {
                // obj is the boxed mesh address posted by onOnlineStatusNotify one second after a
                // light first appears.
                int masAddress = (int) message.obj;
                BLELightService.Instance().getTime(masAddress);
            }
            return true;
        }
    });

    /**
     * True while a getBoundDevices request is outstanding. refreshDevices skips new requests until
     * didDiscovered clears it, either at once on an error or empty list, or after the pool has
     * processed the list.
     */
    boolean isGetingBound = false;
    /**
     * Scan retry counter. startScanWifiDevice schedules a retry only while it is still 1, and
     * needRefreshEquip resets it.
     */
    int count = 1;

    /**
     * Device ids whose timers have already been read. Only the first successful data report per id
     * per activity instance triggers the timer merge.
     */
    Map<String, String> reportedDids = new HashMap<>();

    /**
     * Attached to every online device in didDiscovered, and handed back to the devices through
     * Constant in onResume.
     */
    GizWifiDeviceListener xpgWifiDeviceListener = new GizWifiDeviceListener() {
        @Override
        public void didLogin(GizWifiDevice device, int result) {
            // 0: success
            if (result == 0) {
                // A successful login resets that MAC's retry counter.
                if (Constant.getLoginTries(device.getMacAddress()) > 0) {
                    Constant.clearLoginTries(device.getMacAddress());
                }
                String remark = device.getRemark();
                LogUtil.d(remark);
                // The device's remark, when not empty, is written as the local equipment name
                // keyed by MAC and device id.
                if (!remark.isEmpty()) {
                    DBEquipment.updateEquipName(context, device.getMacAddress(), device.getDid(), remark);
                }
                Constant.addDeviceTime(device.getMacAddress());
            } else {
                // Failures count up to 3 and then reset. Counts 0, 1 and 2 become 1, 2 and 3, and
                // a failure at 3 clears the counter. No new login is issued from here.
                int trytimes = Constant.getLoginTries(device.getMacAddress());
                if (trytimes < 3) {
                    trytimes++;
                    Constant.setLoginTries(device.getMacAddress(), trytimes);
                } else {
                    Constant.clearLoginTries(device.getMacAddress());
                }
            }
        }

        @Override
        public void didReceiveData(GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int result) {
            LogUtil.d("接收数据" + device.getMacAddress() + ",res=" + result);
            if (result == 0) {
                if (dataMap != null) {
                    // A true result is treated as confirmation of the pending write: the dialog
                    // closes, the gate reopens, the timeout is cancelled, the drawer's own
                    // progress dialog is hidden, and the controls are refreshed from the new data.
                    boolean retr = LightWifiData.handeResponseData(device, dataMap);
                    if (retr) {
                        if (syncDialog != null) {
                            syncDialog.dismiss();
                            syncDialog = null;
                            colorMoveLock = true;
                        }
                        syncHandler.removeCallbacks(syncRunnable);
                        left_menu_fragment.hideProgressDialog();
                        updateControls();
                    }
                }
                // Timers are read from only the first successful report per device id. The merge
                // is posted to the main-thread handler because it touches the database.
                if (reportedDids.get(device.getDid()) == null) {
                    reportedDids.put(device.getDid(), "1");
                    ArrayList<Timer> timers = LightWifiData.getTimers(dataMap);
                    Message message = new Message();
                    message.what = RECEIVE_DEVICE_TIMERS;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("list", timers);
                    bundle.putString("equipID", device.getDid());
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            } else if (result == -40) {
                // -40: device timeout
                LightWifiData.timeoutResponseData(device);
            }
        }

        @Override
        public void didDisconnected(GizWifiDevice device, int result) {
            super.didDisconnected(device, result);
        }
    };

    /**
     * True means writes may go out. setWifiColorAndBright closes it after sending and returns
     * early while it is closed.
     */
    private boolean colorMoveLock = true;
    private final int COLOR_LOCK = 999;
    /**
     * A COLOR_LOCK message reopens the write gate. Returning false also lets the Handler's own
     * handleMessage see the message.
     */
    private Handler colorMoveLockHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == COLOR_LOCK) {
                colorMoveLock = true;
            }
            return false;
        }
    });

    /**
     * Registered in onResume. Its didDiscovered answers the getBoundDevices requests made by
     * refreshDevices.
     */
    GizWifiSDKListener wifiSDKListener = new GizWifiSDKListener() {
        @Override
        public void didDiscovered(int error, final List<GizWifiDevice> devicesList) {
            // An error or an empty list ends this request here; a list ends it on the pool below.
            if (error != 0 || devicesList.size() == 0) isGetingBound = false;
            if (error == 0) {
                if (devicesList.size() > 0) {
                    // The bind, login and status calls run on the single pool thread, not the
                    // callback thread. Only an error-free, non-empty list reaches here.
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The whole discovered list is stored, online or not, before any
                            // device is processed.
                            Constant.setWifiDeviceList(devicesList);
                            LogUtil.e("总数：" + devicesList.size());
                            for (GizWifiDevice wifiDevice1 : devicesList) {
                                // A device seen on the local network but not bound to this user is
                                // bound. First, every offline entry with the same MAC but a
                                // different device id is unbound, so one physical light is not
                                // left under two ids.
                                if (wifiDevice1.isLAN() && !wifiDevice1.isBind(ShareSave.getInstance(context).getUid())) {
                                    LogUtil.e("绑定 mac：" + wifiDevice1.getMacAddress() + "; dID: " + wifiDevice1.getDid());
                                    for (GizWifiDevice wifiDevice2 : devicesList) {
                                        if (!wifiDevice2.isOnline() && wifiDevice2.getMacAddress().equals(wifiDevice1.getMacAddress()) && !wifiDevice2.getDid().equals(wifiDevice1.getDid())) {
                                            GizWifiSDK.sharedInstance().unbindDevice(ShareSave.getInstance(context).getUid(), ShareSave.getInstance(context).getToken(), wifiDevice2.getDid(), wifiDevice2.getPasscode());
                                            LogUtil.e("解绑 mac：" + wifiDevice2.getMacAddress() + "; dID: " + wifiDevice2.getDid());
                                        }
                                    }
                                    GizWifiSDK.sharedInstance().bindDevice(ShareSave.getInstance(context).getUid(), ShareSave.getInstance(context).getToken(), wifiDevice1.getDid(), wifiDevice1.getPasscode(), wifiDevice1.getRemark());
                                }
                                // Online devices that are not yet subscribed get a login, and
                                // their retry count starts at 1. Every online device gets the data
                                // listener, subscribed or not.
                                if (wifiDevice1.isOnline()) {
                                    if (!wifiDevice1.isSubscribed()) {
                                        Log.d("DeviceLogin:", wifiDevice1.getMacAddress() + "did=" + wifiDevice1.getDid());
                                        wifiDevice1.login(ShareSave.getInstance(context).getUid(), ShareSave.getInstance(context).getToken());
                                        Constant.setLoginTries(wifiDevice1.getMacAddress(), 1);
                                    }
                                    wifiDevice1.setListener(xpgWifiDeviceListener);
                                }
                                GizWifiDeviceNetStatus netStatus = wifiDevice1.getNetStatus();
                                // A controlled device with no cached data in LightWifiData gets a
                                // status request, which returns through didReceiveData.
                                if (GizWifiDeviceNetStatus.GizDeviceControlled == netStatus && !LightWifiData.checkWifiData(wifiDevice1.getMacAddress())) {
                                    wifiDevice1.getDeviceStatus(null);
                                }
                            }
                            // Cleared only after the whole list is processed, so refreshDevices
                            // cannot start another request while this one is being handled.
                            isGetingBound = false;
                        }
                    });
                    LogUtil.d("获取成功" + devicesList.size());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_main);
        Constant.setIsAll(false);
        // The BLE pieces are created only in BLE mode. In Wi-Fi mode, application and
        // mainController stay null.
        if (Constant.getLightType() == LightType.BLE) {
            initBLE();
            initLedoBle();
        }
        pool = Executors.newFixedThreadPool(1);
        setupDrawer();
        setupUI();
        setupQuickColor();
        updateControls();
        // The drawer fragment comes from the layout. Its callbacks set the selection that every
        // control here acts on.
        left_menu_fragment = (LeftMenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_menu_fragment);
        left_menu_fragment.setLeftMenuListener(new LeftMenuFragment.LeftMenuListener() {
            @Override
            public void needClose(String name, int groupid, DBDeviceGroupModel item) {
                // The drawer closes and the toolbar takes the chosen name. groupModels is rebuilt
                // to hold only this item, or nothing when item is null.
                drawer.closeDrawer(GravityCompat.START);
                ToolbarFactory.setTitle(LightMainActivity.this, name);
                groupId = groupid;
                groupModels.clear();
                if (item != null) {
                    groupModels.add(item);
                }
                if (Constant.getLightType() == LightType.WIFI) {
                    // The "all" id differs by mode: 256 for Wi-Fi and 65535 for BLE, the same
                    // value as the default mesh address set in initBLE.
                    isAll = groupId == 256;
                } else {
                    isAll = groupId == 65535;
                }
            }

            @Override
            public void needRefreshEquip() {
                // Resetting count lets startScanWifiDevice schedule its single retry again after
                // the cached Wi-Fi data is cleared.
                count = 1;
                LightWifiData.clearWifiData();
                startScanWifiDevice();
            }
        });
    }

    private void initBLE() {
        if (!LeBluetooth.getInstance().isSupport(context)) {
            finish();
        }
        application = (MyApplication) getApplication();
        // The application object runs the BLE service setup. The listeners registered next must be
        // removed in onDestroy before doDestroy.
        application.doInit();
        addBLEListener();
        // With no mesh address chosen, 0xFFFF is used, so BLE commands address every light in the
        // mesh.
        if (Constant.getCurrentMeshAddrs().size() == 0) {
            Constant.setCurrentMeshAddrs(Arrays.asList(new Integer[]{0xFFFF}));
        }
    }

    private void addBLEListener() {
        // The status, connection, error, time, scan-completed and group events go to performed on
        // this activity. Alarm and scene events go straight to BLETimerData.
        application.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        application.addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        application.addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED", this);
        application.addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
        application.addEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);
        application.addEventListener("com.telink.bluetooth.light.EVENT_GET_TIME", this);
        application.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED", this);
        application.addEventListener("com.telink.bluetooth.light.EVENT_GET_GROUP", this);
        application.addEventListener("com.telink.bluetooth.light.EVENT_GET_ALARM", BLETimerData.getInstance());
        application.addEventListener("com.telink.bluetooth.light.EVENT_GET_SCENE", BLETimerData.getInstance());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Only Wi-Fi mode does anything here. The guard makes overlapping calls share one outstanding
     * request.
     */
    public void refreshDevices() {
        if (Constant.getLightType() == LightType.WIFI) {
            if (!isGetingBound) {
                isGetingBound = true;
                GizWifiSDK.sharedInstance().getBoundDevices(ShareSave.getInstance(context).getUid(), ShareSave.getInstance(context).getToken(), Constant.specialProductKey);
            }
        } else if (Constant.getLightType() == LightType.BLE) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Constant.getLightType() == LightType.WIFI) {
            // The SDK listener is set before scanning so the bound-device answer reaches
            // didDiscovered.
            GizWifiSDK.sharedInstance().setListener(wifiSDKListener);
            // The timer screen gives the devices its own listener; take them back.
            Constant.setWifiDeviceListener(xpgWifiDeviceListener);
            startScanWifiDevice();
        } else if (Constant.getLightType() == LightType.BLE) {
            // In BLE mode the user is asked to turn Bluetooth on if it is off, and an existing
            // service is told to reconnect.
            openBLE();
            if (BLELightService.Instance() != null) {
                BLELightService.Instance().autoConnect();
            }

        }
        updateControls();
        //没有选择灯默认开启侧边栏
        if (Constant.getCurrentDevices().size() == 0) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Constant.getLightType() == LightType.WIFI) {
            // Cancels the pending scan retry, so a retry cannot fire while the screen is in the
            // background.
            stopScan();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (Constant.getLightType() == LightType.BLE) {
            // onStop records when the screen left view. If more than 30 minutes have passed on
            // return, the BLE timers are reloaded. Either way the flag is cleared and the time
            // stamped now.
            SharedPreferences share = getSharedPreferences("setting", Context.MODE_PRIVATE);
            Boolean isSleep = share.getBoolean("isSleep", false);
            if (isSleep) {
                // A missing stamp defaults to now, so the elapsed time is 0 and no reload happens.
                Long time = share.getLong("sleepTime", new Date().getTime());
                int maxTime = 30;
                // Integer division truncates to whole minutes. 30 minutes 59 seconds gives 30,
                // which is not above 30, while 31 minutes reloads.
                if ((new Date().getTime() - time) / 1000 / 60 > maxTime) {
                    BLETimerData.getInstance().reload();
                    LogUtil.e("重新加载定时器");
                }
            }
            SharedPreferences.Editor editor = share.edit();//获取编辑器
            editor.putBoolean("isSleep", false);
            editor.putLong("sleepTime", new Date().getTime());
            editor.commit();//提交修改
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Constant.getLightType() == LightType.BLE) {
            // Marks the screen as stopped and records when, for onRestart's 30-minute check.
            SharedPreferences share = getSharedPreferences("setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = share.edit();//获取编辑器
            editor.putBoolean("isSleep", true);
            editor.putLong("sleepTime", new Date().getTime());
            editor.commit();//提交修改
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The confirmation timeouts end with this screen, whose alert they would show; the
        // writes still unconfirmed are dropped as a timeout drops them.
        syncHandler.removeCallbacks(syncRunnable);
        left_menu_fragment.hideProgressDialog();
        LightWifiData.clearUnfonfirmData();
        if (Constant.getLightType() == LightType.BLE) {
            application.removeEventListener(this);
            application.doDestroy();
            BLETimerData.getInstance().clear();
            Constant.bleClear();
            LogUtil.e("清空蓝牙数据");

            SharedPreferences share = getSharedPreferences("setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = share.edit();//获取编辑器
            // The flag is cleared so a later onRestart finds no stale stop time to measure.
            editor.putBoolean("isSleep", false);
            editor.commit();//提交修改
        }
    }

    /**
     * Wi-Fi colour wheel. The touch angle, measured clockwise from the top, is turned into one of
     * 48 steps, which is sent with the current brightness.
     */
    public void colorPickerTouchEvent(MotionEvent event) {
        // The wheel's centre. Half the height serves as the radius for the inside test below.
        float x0 = colorPicker.getWidth() / 2;
        float y0 = colorPicker.getHeight() / 2;
        float x = event.getX();
        float y = event.getY();
        float lx = x - x0;
        float ly = y - y0;
        double distance = Math.sqrt(Math.pow(lx, 2) + Math.pow(ly, 2));
        // Touches outside the circle are ignored.
        if (distance > y0) {
            return;
        }
        // With ly equal to 0 the ratio is infinite and atan gives 90 degrees. A touch at the exact
        // centre gives NaN, and the int cast later turns it into step 0.
        float tangle = Math.abs(lx) / Math.abs(ly);
        float angle = (float) Math.toDegrees(Math.atan(tangle));
        // Screen y grows downward. Upper right keeps 0 to 90, lower right becomes 90 to 180, lower
        // left 180 to 270, and upper left 270 to 360, so the angle runs clockwise from the top.
        if (lx > 0) {
            if (ly > 0) {
                angle = 180 - angle;
            }
        } else {
            if (ly < 0) {
                angle = 360 - angle;
            } else {
                angle = 180 + angle;
            }
        }
        // Each step covers 7.5 degrees. 100 degrees gives 48 * 100 / 360 = 13.3, truncated to 13,
        // which setColorBlock shows as color24[6]. Exactly 360 gives 48, which wraps to 0.
        int color = (int) (48 * angle / 360);

        if (color >= 48) {
            color = 0;
        }
        List<GizWifiDevice> devices = Constant.getCurrentDevices();
        // Finds the lowest firmware version among the chosen devices. It stays 9999 when none are
        // chosen, so no remapping happens then.
        int minVer = 9999;
        if (devices.size() > 0) {
            for (GizWifiDevice dev : devices) {
                int ver = LightWifiData.getSoftVersion(dev);
                if (ver < minVer) {
                    minVer = ver;
                }
            }
        }
        // When any chosen device reports a version below 350, step 6 becomes 5, and steps 7 and 8
        // become 9.
        if (minVer < 350) {
            if (6 == color){
                color = 5;
            }
            if (7 == color || 8 == color){
                color = 9;
            }
        }
        // A press always sends. A drag sends only when the step changes, so moving within one
        // 7.5-degree step sends nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN || currentColor != color) {
            currentColor = color;
            LogUtil.d("currenColor", "currenColor: " + color + "  angle" + angle);
            setWifiColorAndBright(currentBrightness, color);
        }
    }

    /**
     * BLE colour wheel. It uses the same clockwise angle as the Wi-Fi picker but 16-degree steps
     * indexing color24 directly. It sends on every touch event, with no step-change check.
     */
    public void colorPickerTouchEventBLE(MotionEvent event) {
        float x0 = colorPicker.getWidth() / 2;
        float y0 = colorPicker.getHeight() / 2;
        float x = event.getX();
        float y = event.getY();
        float lx = x - x0;
        float ly = y - y0;
        double distance = Math.sqrt(Math.pow(lx, 2) + Math.pow(ly, 2));
        if (distance > y0) {
            return;
        }
        float tangle = Math.abs(lx) / Math.abs(ly);
        float angle = (float) Math.toDegrees(Math.atan(tangle));
        if (lx > 0) {
            if (ly > 0) {
                angle = 180 - angle;
            }
        } else {
            if (ly < 0) {
                angle = 360 - angle;
            } else {
                angle = 180 + angle;
            }
        }
        // 360 / 16 = 22.5, so steps run from 0 to 22. For example, 100 degrees gives 6.
        int color = (int) (angle / 16);

        // Step 22, the last 8 degrees, wraps to 0. Steps 13 to 15 move up one and steps 5 and 6
        // move down one, so 100 degrees ends at color24[5] and indices 6 and 13 are never
        // produced.
        if (color >= 22) {
            color = 0;
        } else {
            if (color == 13 || color == 14 || color == 15) {
                color++;
            } else if (color == 6 || color == 5) {
                color--;
            }
        }

        currentColor = color;
        LogUtil.d("currenColor", "currenColor: " + color + "  angle" + angle);

        if (Constant.getLightType() == LightType.WIFI) {
            setWifiColorAndBright(currentBrightness, color);
        } else if (ledoLight() != null) {
            mainController.writeColor(ledoLight(), color24[color], currentBrightness, hueProgress);
        } else {
            if (Constant.getCurrentDeviceInfos().size() == 1) {
                BLELightService.Instance().setRGB(Constant.getCurrentMeshAddress(), color24[color]);
            } else {
                BLELightService.Instance().setRGB(Constant.getCurrentMeshAddress(), color24[color]);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_tab_light_pallet:
                intent = new Intent(this, ColorfulActivity.class);
                if (Constant.getLightType() == LightType.WIFI) {
                    // The next screen reads the selection from static Constant fields: the device
                    // list in Wi-Fi mode, the mesh address in BLE mode.
                    Constant.subWifiDeviceList = Constant.getCurrentDevices();
                } else {
                    Constant.subBLEMeshAddr = Constant.getCurrentMeshAddress();
                }
                intent.putExtra("groups", groupModels);
                intent.putExtra("isAll", isAll);
                break;
            case R.id.btn_tab_light_night:
                if (Constant.getLightType() == LightType.WIFI) {
                    Constant.subWifiDeviceList = Constant.getCurrentDevices();
                } else {
                    Constant.subBLEMeshAddr = Constant.getCurrentMeshAddress();
                }
                intent = new Intent(this, NightActivity.class);
                intent.putExtra("groups", groupModels);
                intent.putExtra("isAll", isAll);
                break;
            case R.id.btn_tab_light_timer:
                // In BLE mode only groupId 0 or below reaches the timer screen. Any group,
                // including the all-lights id 65535, gets the tip instead.
                if (Constant.getLightType() == LightType.BLE) {
                    if (groupId > 0) {
                        new AlertDialog.Builder(context)
                                .setTitle("Tips")
                                .setMessage("Set the timer cannot be used, please use one light timer")
                                .show();
                        return;
                    }
                }
                intent = new Intent(this, Timer_list_Activity.class);
                intent.putExtra("group", groupId);
                break;
            case R.id.btn_tab_light_music:
                intent = new Intent(this, MusicActivity.class);
                break;
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise, after confirmation, the whole process is
        // killed rather than only this activity being finished.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            new android.support.v7.app.AlertDialog.Builder(context)
                    .setTitle("Message")
                    .setMessage("would you want to exit the program?")
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                    }).setNegativeButton("NO", null)
                    .show();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Values are sent only when the finger lifts, so dragging a slider sends one command, not
        // one per step.
        progressChange(seekBar, seekBar.getProgress());
    }

    /**
     * 检查可用设备，是否选中可用设备
     *
     * @return 是否有可用设备
     */
    private boolean checkAvailableDevice() {
        // BLE mode checks the chosen mesh addresses and Wi-Fi mode the chosen devices. An empty
        // list shows the alert and returns false, and callers then send nothing.
        if ((Constant.getLightType() == LightType.BLE ? Constant.getCurrentMeshAddrs() : Constant.getCurrentDevices()).size() == 0) {
            new AlertDialog.Builder(context)
                    .setTitle("Message")
                    .setMessage("Please select devices to control!!")
                    .setPositiveButton("OK", null)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * colorMoveLock drops further writes while one is awaiting confirmation. It is closed only when
     * a write went out, and reopened by the sync timeout runnable or by a confirmed response that
     * closes the dialog.
     */
    private void setWifiColorAndBright(int bright, int color) {
        // While a write awaits confirmation, new colour or brightness writes are dropped, not
        // queued.
        if (!colorMoveLock) {
            return;
        }
        if (checkAvailableDevice()) {
            boolean setToDevice = false;
            // Only devices that LightWifiData reports as on get the write. If none are, no dialog
            // is shown and the gate stays open.
            for (GizWifiDevice gizWifiDevice : Constant.getCurrentDevices()) {
                if (LightWifiData.isOnOff(gizWifiDevice.getMacAddress())) {
                    LightWifiData.writeColor(gizWifiDevice, bright, color);
                    setToDevice = true;
                    Log.d("setColorBright", "color=[" + color + "],bright=[" + bright + "]");
                }
            }
            if (setToDevice) {
                colorMoveLock = false;
                showProgressDialog();
            }
        }
    }

    public void progressChange(SeekBar seekBar, int progress) {
        switch (seekBar.getId()) {
            case R.id.bar_brightness:
                // Progress 50 gives 50 * 9 / 100 + 10 = 14. Nothing is sent when the result equals
                // the current brightness.
                int newBright = progress * 9 / 100 + 10;
                if (currentBrightness != newBright) {
                    currentBrightness = newBright;
                    if (Constant.getLightType() == LightType.WIFI) {
                        if (Constant.getCurrentDevices().size() != 0) {
                            //颜色包含亮度，所以这里发送的是颜色
                            setWifiColorAndBright(currentBrightness, currentColor);
                        }
                    } else if (ledoLight() != null) {
                        mainController.writeColor(ledoLight(), color24[currentColor], currentBrightness, hueProgress);
                    } else if (Constant.getLightType() == LightType.BLE) {
                        BLELightService.Instance().setBrightness(Constant.getCurrentMeshAddress(), currentBrightness);
                        if (Constant.getCurrentDeviceInfos().size() == 1) {
                        }
                    }

                    Log.d("liangdu", "liangdu: " + currentBrightness);
                }
                break;
            case R.id.bar_hue:
                Log.d("sewen", "sewen: " + (progress + 200));
                if (Constant.getLightType() == LightType.WIFI) {
                    if (Constant.getCurrentDevices().size() == 0) {
                        break;
                    }
                    // Progress 500 gives (550 * 9) / 1000 + 200 = 204, a white-tone value shown as
                    // hue11[4].
                    int newColor = (progress + 50) * 9 / 1000 + 200;
                    if (hueProgress != newColor) {
                        currentColor = newColor;
                        setWifiColorAndBright(currentBrightness, currentColor);
                    }
                } else if (Constant.getLightType() == LightType.BLE) {
                    // BLE hue is progress / 10, so progress 57 sends 5. It is sent only when that
                    // value changes, and hueProgress keeps it for the Ledo colour writes.
                    if (hueProgress != (progress / 10)) {
                        hueProgress = (progress / 10);
                        BLELightService.Instance().setHUE(Constant.getCurrentMeshAddress(), (progress / 10));
                        if (Constant.getCurrentDeviceInfos().size() == 1) {
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    private void setupDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("No devices");
        setSupportActionBar(toolbar);


        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's menu button. syncState sets the icon to
        // match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        drawer.setDrawerListener(toggle);

    }

    /**
     * Finds the controls and attaches their listeners. In BLE mode it also lays a searching
     * overlay over the whole content view.
     */
    private void setupUI() {
        btnPallet = (ImageView) findViewById(R.id.btn_tab_light_pallet);
        btnNight = (ImageView) findViewById(R.id.btn_tab_light_night);
        btnTimer = (ImageView) findViewById(R.id.btn_tab_light_timer);
        colorPicker = (ImageView) findViewById(R.id.color_picker);
        btnSwitch = (ImageView) findViewById(R.id.btn_light_switch);
        skBrightness = (SeekBar) findViewById(R.id.bar_brightness);
        skHue = (SeekBar) findViewById(R.id.bar_hue);

        btnPallet.setOnClickListener(this);
        btnNight.setOnClickListener(this);
        btnTimer.setOnClickListener(this);
        findViewById(R.id.btn_tab_light_music).setOnClickListener(this);
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In Wi-Fi mode, every chosen device gets the new state and the progress dialog is
                // shown without checking the write gate. A single Ledo light goes through
                // mainController, and mesh lights through the chosen mesh address.
                if (checkAvailableDevice()) {
                    if (Constant.getLightType() == LightType.WIFI) {
                        for (GizWifiDevice gizWifiDevice : Constant.getCurrentDevices()) {
                            LightWifiData.writeOnoff(gizWifiDevice, !isOpen);
                        }
                        showProgressDialog();
                    } else if (ledoLight() != null) {
                        mainController.writeOnoff(ledoLight(), !isOpen);
                    } else if (Constant.getLightType() == LightType.BLE) {
                        BLELightService.Instance().setOnOff(Constant.getCurrentMeshAddress(), !isOpen);
                        if (Constant.getCurrentDeviceInfos().size() == 1) {
                        }
                    }
                    // Toggled locally after sending; updateControls takes it from the chosen light.
                    isOpen = !isOpen;
                }
            }
        });
        colorPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the press, so Android keeps delivering the move events
                // that drive the drag.
                if (Constant.getLightType() == LightType.WIFI) {
                    colorPickerTouchEvent(event);
                } else {
                    colorPickerTouchEventBLE(event);
                }
                return true;
            }
        });
        skBrightness.setOnSeekBarChangeListener(this);
        skHue.setOnSeekBarChangeListener(this);
        updateControls();

        if (Constant.getLightType() == LightType.BLE) {
            // The overlay starts the fake progress count in loadingHandler. It is removed on BLE
            // login or when a Ledo scan finishes.
            progressView = LayoutInflater.from(context).inflate(R.layout.splash_progress, null);
            progressBar = (ProgressBar) progressView.findViewById(R.id.progress);
            searching = (TextView) progressView.findViewById(R.id.searching);
            progressBar.setIndeterminate(false);
            ((ViewGroup) findViewById(android.R.id.content)).addView(progressView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            loadingHandler.sendEmptyMessage(PROGRESS_ADD);
        }
    }


    /**
     * Reads the first chosen Wi-Fi device's cached status into the switch state, the wheel's
     * opacity, the colour swatch and the brightness slider. Only that first device is consulted.
     */
    public void updateControls() {
        List<GizWifiDevice> list = Constant.getCurrentDevices();
        if (list.size() > 0) {
            GizWifiDevice item = list.get(0);
            Object dataObj = LightWifiData.getDeviceStatus(item.getMacAddress(), "OnOff");
            if (dataObj != null) {
                int onoff = Integer.parseInt(dataObj.toString());
                // An OnOff value of 1 means on. Any other value dims the wheel to alpha 100 of
                // 255.
                isOpen = 1 == onoff;
                if (1 == onoff) {
                    colorPicker.setImageAlpha(255);
                } else {
                    colorPicker.setImageAlpha(100);
                }
            }
            dataObj = LightWifiData.getDeviceStatus(item.getMacAddress(), "COLORVALUE");
            if (dataObj != null) {
                currentColor = Integer.parseInt(dataObj.toString());
                setColorBlock();
            }
            setColorBlock();
            dataObj = LightWifiData.getDeviceStatus(item.getMacAddress(), "COLORBRIGHT");
            if (dataObj != null) {
                int brightness = Integer.parseInt(dataObj.toString());
                currentBrightness = brightness;
                // Inverse of the slider mapping. Brightness 14 gives (14 - 10) * 100 / 9 = 44.
                skBrightness.setProgress((brightness - 10) * 100 / 9);
            }
        }
        if (Constant.getLightType() == LightType.WIFI) {
            // In Wi-Fi mode, group control hides the pallet, night and timer buttons.
            if (Constant.isGroup()) {
                btnPallet.setVisibility(View.INVISIBLE);
                btnNight.setVisibility(View.INVISIBLE);
                btnTimer.setVisibility(View.INVISIBLE);
            } else {
                btnPallet.setVisibility(View.VISIBLE);
                btnNight.setVisibility(View.VISIBLE);
                btnTimer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupQuickColor() {
        View btnWhite = findViewById(R.id.quick_color_white);
        View btnYellow = findViewById(R.id.quick_color_yellow);
        View btnRed = findViewById(R.id.quick_color_red);
        View btnBlue = findViewById(R.id.quick_color_blue);

        btnBlue.setOnClickListener(mOnQuickClickListener);
        btnYellow.setOnClickListener(mOnQuickClickListener);
        btnWhite.setOnClickListener(mOnQuickClickListener);
        btnRed.setOnClickListener(mOnQuickClickListener);
    }

    /**
     * The quick colours use the Wi-Fi encoding: 209 is hue11[9], 10 is color24[5], 0 is color24[0]
     * and 32 is color24[16]. Each goes through the write gate like a wheel touch.
     */
    private View.OnClickListener mOnQuickClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.quick_color_white:
                    currentColor = 209;
                    break;
                case R.id.quick_color_yellow:
                    currentColor = 10;
                    break;
                case R.id.quick_color_red:
                    currentColor = 0;
                    break;
                case R.id.quick_color_blue:
                    currentColor = 32;
                    break;
                default:
                    currentColor = 209;
                    break;
            }
            setWifiColorAndBright(currentBrightness, currentColor);
        }
    };

    private void showProgressDialog() {
        // An open dialog is reused, but each call posts another timeout. The wait is 5 seconds
        // when the first chosen device is on the local network and 15 seconds otherwise.
        if (syncDialog == null) {
            syncDialog = ProgressDialog.show(this, "Message", "Synchornizing to devices");
        }
        int timeout = 15000;
        List<GizWifiDevice> list = Constant.getCurrentDevices();
        if (list.size() > 0) {
            GizWifiDevice item = list.get(0);
            if (item.isLAN()) {
                timeout = 5000;
            }
        }
        syncHandler.postDelayed(syncRunnable, timeout);
    }

    private int hueProgress = 0;

    /**
     * Values below 200 are wheel steps shown at half resolution, so 13 and 12 both show
     * color24[6]. Values of 200 and above index hue11. The swatch background must be a
     * GradientDrawable for the cast.
     */
    private void setColorBlock() {
        View colorBlock = findViewById(R.id.show_color);
        int descColor;
        if (currentColor < 200) {
            descColor = color24[currentColor / 2];
        } else {
            descColor = hue11[currentColor - 200];
        }
        android.graphics.drawable.GradientDrawable myGrad = (android.graphics.drawable.GradientDrawable) colorBlock.getBackground();
        myGrad.setColor(descColor);
        colorBlock.setBackgroundDrawable(myGrad);
    }

    /**
     * Requests the bound device list and schedules at most one retry. On the first call, count
     * goes from 1 to 2 and a retry is queued for 2 * 5000 = 10 seconds. The retry finds count at
     * 2, moves it to 3 and queues nothing more, until needRefreshEquip resets it.
     */
    public void startScanWifiDevice() {
        if (Constant.getLightType() == LightType.WIFI) {
            LogUtil.d("update Wifi Device");

            refreshDevices();
            // Removing any queued retry first keeps at most one pending.
            scanHandler.removeMessages(99991);
            if (count++ <= 1) {
                LogUtil.e("count = " + count);
                scanHandler.sendEmptyMessageDelayed(99991, count * 5000);
            }
        }
    }

    /**
     * 暂停搜索从设备
     */
    public void stopScan() {
        scanHandler.removeMessages(99991);
    }

    /**
     * Re-runs the Wi-Fi scan when its delayed retry message arrives. Created on the main thread,
     * so the retry runs there.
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
     * Reacts to BLE connection status. On logout it empties the light list and marks the service
     * logged out. On login it turns on notifications, asks for status refreshes 5 times at 1000 ms
     * intervals, marks the service logged in and removes the searching overlay.
     */
    public void onBLEDeviceStatusChanged(DeviceEvent event) {
        DeviceInfo deviceInfo = event.getArgs();
        switch (deviceInfo.status) {
            case 0: // connecting
                LogUtil.toast(LightMainActivity.this, "connecting");
                LogUtil.d("设备连接中");
                break;
            case 4: // logout
                LogUtil.toast(LightMainActivity.this, "disconnect");
                LogUtil.d("设备失去连接");
                Constant.setBleDeviceInfos(new ArrayList<>());
                BLELightService.Instance().setIsLogin(false);
                break;
            case 3: // login
                LogUtil.d("设备登陆成功");
                LogUtil.toast(LightMainActivity.this, "login success");

                BLELightService.Instance().enableNotification();
                LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();
                refreshNotifyParams.setRefreshRepeatCount(5);
                refreshNotifyParams.setRefreshInterval(1000);
                BLELightService.Instance().autoRefreshNotify(true, refreshNotifyParams);

                BLELightService.Instance().setIsLogin(true);

                // progressView exists only in BLE mode, which is the only mode that registers for
                // these events.
                if (progressView.getVisibility() == View.VISIBLE)
                    loadingHandler.sendEmptyMessage(PROGRESS_REMOVE);
                break;
            case 50:
                LogUtil.d("OTA 完成");
                break;
            case 51:
                LogUtil.d("OTA 失败");
                break;
            case 52:
                LogUtil.d("OTA 进行中");
                break;
            default:
                LogUtil.d("其他设备状态" + deviceInfo.status);
                break;
        }
    }

    /**
     * Merges the lights reported in one online-status notification into the shared BLE list on its
     * own thread. Offline lights are removed, known lights are replaced in place, and new lights
     * are appended, get a time check a second later and are registered with BLETimerData.
     */
    public void onOnlineStatusNotify(NotificationEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One notification at a time: two parsed together would both add a new light.
                synchronized (LightMainActivity.this) {
                    List<OnlineStatusNotificationParser.DeviceNotificationInfo> notificationInfoList = (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) event.parse();
                    if (notificationInfoList == null || notificationInfoList.size() <= 0) {
                        return;
                    }
                    LogUtil.d(notificationInfoList.size() + " Count");
                    boolean isUpdate = false;
                    List<com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo> deviceInfoList = Constant.getBleDeviceInfos();
                    for (OnlineStatusNotificationParser.DeviceNotificationInfo notificationInfo : notificationInfoList) {
                        LogUtil.d("meshAddress: " + notificationInfo.meshAddress);
                        com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo deviceInfo = new com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo();
                        // Only the low byte of the mesh address is kept. Address 0x0103 becomes 3
                        // and is keyed "Light3" below.
                        deviceInfo.meshAddress = (notificationInfo.meshAddress & 0xFF);
                        deviceInfo.online();
                        deviceInfo.macAddress = "Light" + deviceInfo.meshAddress;
                        LogUtil.d("connectStatus" + notificationInfo.connectStatus);
                        // An offline light removes the first list entry with the same address and
                        // is not added back.
                        if (notificationInfo.connectStatus == ConnectionStatus.OFFLINE) {
                            for (int i = 0;i < deviceInfoList.size();i++){
                                if (deviceInfoList.get(i).meshAddress == deviceInfo.meshAddress) {
                                    deviceInfoList.remove(i);
                                    break;
                                }
                            }
                            continue;
                        }
                        boolean isSava = false;
                        for (int i = 0;i < deviceInfoList.size();i++){
                            if (deviceInfo.macAddress.equals(deviceInfoList.get(i).macAddress)) {
                                isSava = true;
                                deviceInfoList.set(i, deviceInfo);
                                break;
                            }
                        }
                        // A new light triggers the one-second-delayed time check on the main
                        // handler. The list is written back through Constant only when a light was
                        // added.
                        if (!isSava) {
                            deviceInfoList.add(deviceInfo);
                            Message message = new Message();
                            message.what = GET_TIME;
                            message.obj = deviceInfo.meshAddress;
                            handler.sendMessageDelayed(message, 1000);
                            BLETimerData.getInstance().add(deviceInfo.meshAddress);
                            isUpdate = true;
                        }
                    }
                    if (isUpdate) {
                        Constant.setBleDeviceInfos(deviceInfoList);
                    }
                }
            }
        }).start();

    }

    ProgressBar progressBar;
    TextView searching;
    View progressView;

    /**
     * Percentage shown on the BLE searching overlay.
     */
    private int loadingProgress = 0;
    private final int PROGRESS_ADD = 2001;
    private final int PROGRESS_REMOVE = 2002;

    Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PROGRESS_ADD:
                    // Adds 1% every 500 ms and stops at 99, about 49.5 seconds, unless a login or
                    // finished scan jumps it to 100.
                    if (loadingProgress < 99) {
                        loadingProgress += 1;
                        progressBar.setProgress(loadingProgress);
                        searching.setText("Searching Device " + loadingProgress + "%");
                        loadingHandler.sendEmptyMessageDelayed(PROGRESS_ADD, 500);
                    }
                    break;
                case PROGRESS_REMOVE:
                    // Shows 100%, then hides the overlay half a second later through the
                    // PROGRESS_REMOVE + 1 message.
                    loadingProgress = 100;
                    progressBar.setProgress(loadingProgress);
                    searching.setText("Searching Device " + loadingProgress + "%");
                    loadingHandler.sendEmptyMessageDelayed(PROGRESS_REMOVE + 1, 500);
                    break;
                case PROGRESS_REMOVE + 1:
                    progressView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void performed(final Event<String> event) {
        LogUtil.e("收到蓝牙事件" + event.getType());
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (event.getType()) {
                    case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                        onOnlineStatusNotify((NotificationEvent) event);
                        LogUtil.e("1");
                        break;
                    case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                        onBLEDeviceStatusChanged((DeviceEvent) event);
                        LogUtil.e("设备状态改变");
                        break;
                    case "com.telink.bluetooth.light.EVENT_OFFLINE":
                        LogUtil.e("Mesh offline");
                        // Losing the mesh starts reconnection straight away.
                        BLELightService.Instance().autoConnect();
                        break;
                    case "com.telink.bluetooth.light.EVENT_ERROR":
                        LogUtil.e("4");
                        break;
                    case "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED":
                        BLELightService.Instance().autoConnect();
                        LogUtil.toast(context, "Scanning");
                        LogUtil.e("服务已连接");
                        break;
                    case "com.telink.bluetooth.light.EVENT_SERVICE_DISCONNECTED":
                        LogUtil.e("服务中断");
                        break;
                    case "com.telink.bluetooth.light.EVENT_GET_TIME":
                        onGetTime((NotificationEvent) event);
                        break;
                    case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                        BLELightService.Instance().idleMode(true);
                        // A found light is connected directly with a timeout of 10, after
                        // switching the service to idle mode.
                        BLELightService.Instance().connect(((DeviceInfo) ((LeScanEvent) event).getArgs()).macAddress, 10);
                        BLELightService.Instance().autoConnect();
                        break;
                    case "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED":
                        LogUtil.e("LE_SCAN_COMPLETED");
                        break;
                    case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                        BLELightService.Instance().startScan();
                        break;
                    case "com.telink.bluetooth.light.EVENT_GET_GROUP":
                        LogUtil.d("get group: " + ((NotificationInfo) ((NotificationEvent) event).getArgs()).params.toString());
                        break;
                }
            }
        }).start();
    }

    /**
     * Compares a light's reported clock with the phone's and sends the phone's time to the
     * reporting light when they differ to the minute.
     */
    private void onGetTime(final NotificationEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] params = ((NotificationInfo) event.getArgs()).params;
                byte[] yearBytes = {params[0], params[1]};
                // The first two bytes form the year. The month arrives as 1 to 12 and is shifted
                // to Calendar's 0 to 11, so 3 becomes 2, which is March.
                int year = BLELightDataBase.bytesToInt(yearBytes);
                int month = params[2] - 1;
                int day = params[3];
                int hour = params[4];
                int minute = params[5];
                LogUtil.d(params.toString());

                Calendar calendar = Calendar.getInstance();
                // Seconds are not compared, so a light that is off by seconds within the same
                // minute is left alone.
                if (!(year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH)
                        && day == calendar.get(Calendar.DAY_OF_MONTH) && hour == calendar.get(Calendar.HOUR_OF_DAY)
                        && minute == calendar.get(Calendar.MINUTE))) {
                    // The time goes back to the light that reported it, the notification's src
                    // address.
                    BLELightService.Instance().setTime(((NotificationInfo) event.getArgs()).src);
                }
            }
        }).start();
    }

    public void openBLE() {
        // Only prompts the user. The answer arrives in onActivityResult under BLE_REQUSET_ENABLE.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 判断手机是否支持蓝牙
        if (mBluetoothAdapter == null) {
            LogUtil.toast(context, "Can not find the bluetooth.");
        } else if (!mBluetoothAdapter.isEnabled()) {// 判断蓝牙是否开启
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, BLE_REQUSET_ENABLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BLE_REQUSET_ENABLE) {
            if (resultCode == RESULT_OK) {
                LogUtil.toast(context, "Bluetooth has been opened");
            } else {
                LogUtil.toast(context, "Bluetooth can not open");
                // Refusing to turn Bluetooth on closes this screen.
                finish();
            }
        }
    }

    private void initLedoBle() {
        // The controller gets this activity both as context and as the view that receives
        // onScanFinish.
        mainController = new BlueToothMainController(this, this);
    }

    /**
     * The chosen light when it is one Ledo light (found by mainController), else null: its on/off and
     * colour go through mainController, the mesh lights' through BLELightService.
     */
    com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo ledoLight() {
        List<com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo> chosen = Constant.getCurrentDeviceInfos();
        return Constant.getLightType() == LightType.BLE && chosen.size() == 1 && chosen.get(0).getCommitType() == 2 ? chosen.get(0) : null;
    }

    private final int BLE_REQUSET_ENABLE = 10;

    @Override
    public void onScanFinish(List<com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo> devices) {
        LogUtil.d(devices.toString());
        // Added beside the mesh lights already listed: replacing the list dropped them from the drawer.
        // A scan reports its lights while found and again at its end: each is listed once.
        Constant.getBleDeviceInfos().removeAll(devices);
        Constant.addBleDeviceInfos(devices);
        // A finished Ledo scan also ends the searching overlay, as a mesh login does.
        loadingHandler.sendEmptyMessage(PROGRESS_REMOVE);
    }

}
