/*
 * Shows and edits the on/off timers of the current Wi-Fi light, Wi-Fi outlet, single BLE light or
 * BLE group, with add, edit, delete and enable actions. Wi-Fi and outlet timers live in a local
 * database; after each change, writeTimersToDevices pushes every enabled timer to each current
 * device and waits for a confirming reply. If no reply comes before the timeout,
 * failedForSyncTimers undoes the change, using what was recorded in operType, operPosition and
 * operTimer. BLE timers come from the BLETimerData cache in groupsTimer, keyed by mesh address,
 * and changes go straight to the lights through BLELightService. For a group, every change
 * rebuilds that group's timers on each light of the group.
 */
package com.tormetec.smartHome.LightApp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.tormetec.smartHome.LightApp.BLE.BLELightService;
import com.tormetec.smartHome.LightApp.BLE.BLETimerData;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;
import com.tormetec.smartHome.MyApplication;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.Util.ToolbarFactory;
import com.tormetec.smartHome.sqlite.DAO.DBOLTimer;
import com.tormetec.smartHome.sqlite.DAO.DBTimer;
import com.tormetec.smartHome.sqlite.Model.DBTimerModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Timer_list_Activity extends AppCompatActivity {
    private final int BLE_TIMEOUNT_TIME = 20000;
    /**
     * Request codes for TimerActivity; onActivityResult uses them to tell a newly created timer
     * from an edited one.
     */
    private final int NEW_TIMER = 0;
    private final int EDIT_TIMER = 1;
    private final Context context = this;
    ListView listView;
    private ImageView btnAdd,btnEdit, btnDelete;

    /**
     * Decides what a tap on a row does: Edit opens the editor, Delete asks to remove the timer.
     * The toolbar edit and delete buttons switch it.
     */
    private DisplayType displayType = DisplayType.Edit;
    private ProgressDialog progressDialog;
    private ProgressDialog syncDialog;

    /**
     * Chosen once in onCreate from the light type and the group extra, then read by load, add,
     * edit and delete to choose their path.
     */
    private TimerListType timerListType = TimerListType.One;

    /**
     * 0 for a single BLE light, the group number for a BLE group, or the raw extra (255 when
     * absent) for Wi-Fi and outlets.
     */
    private int groupID;
    /**
     * Mesh addresses of the BLE lights being edited; only filled on the BLE path, where index 0 is
     * the light used in single-light mode.
     */
    private List<Integer> addressList = new ArrayList<>();
    List<Timer> timerModelList = new ArrayList<>();
    private int currentAddress = 0;
    /**
     * Timers per mesh address from the BLE cache; single-light and group edits keep it in step
     * with the commands sent to the lights.
     */
    private Map<Integer, List<Timer>> groupsTimer = new HashMap<>();
    private Map<Integer, List<Timer>> filterTimer = new HashMap<>();
    /**
     * Runs syncRunnable when a Wi-Fi sync times out. A confirming device reply removes the posted
     * runnable, so the rollback runs only when no confirmation arrived.
     */
    private Handler syncHandler =  new Handler();
    private Runnable syncRunnable = new Runnable() {
        public void run() {
            // The dialog is cleared to null on success, so a late run that finds no dialog does
            // nothing.
            if(syncDialog!=null){
                syncDialog.dismiss();
                syncDialog = null;
                LightWifiData.clearUnfonfirmData();
                failedForSyncTimers();
                // A screen already left is rolled back but shows no alert.
                if(isDestroyed()) return;
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Message")
                        .setMessage("Synchornizing to devices failed!")
                        .setPositiveButton("OK",null)
                        .show();
            }
        }};
    private int count = 0;
    timerAdapter adapter;
    MyApplication application;

    //action type
    private int operType = 6;
    /**
     * Together with operType, these record the last change so failedForSyncTimers can undo it.
     * operType is 0 for add, 1 for edit, 2 for delete, 3 for the enable switch and 6 for nothing
     * pending; operTimer is a copy taken before the change.
     */
    private int operPosition;
    private Timer operTimer;
    //DB
    DBTimer dbTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_list);

        // Outlets keep timers in the DBOLTimer store and every other type uses DBTimer; the same
        // choice is repeated wherever a local store is built.
        if(Constant.getLightType()== LightType.OUTLET){
            dbTimer = new DBOLTimer(this);
        }else if(Constant.getLightType()==LightType.WIFI){
            dbTimer = new DBTimer(this);
        }else{
            dbTimer = new DBTimer(this);
        }

        ToolbarFactory.setupWithBack(this, getString(R.string.timer_title));
        listView = (ListView) findViewById(R.id.timer_list);

        btnAdd = (ImageView) findViewById(R.id.btn_timer_add);
        btnEdit = (ImageView) findViewById(R.id.btn_timer_edit);
        btnDelete = (ImageView) findViewById(R.id.btn_timer_delete);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only gates opening the editor. The type-specific limits of 8 and 16 are
                // enforced again in add once the editor returns.
                if(timerModelList.size()>16){
                    LogUtil.toast(context, "The device has the maximum number of timer!");
                }else {
                    Intent intent = new Intent(Timer_list_Activity.this,TimerActivity.class);
                    startActivityForResult(intent, NEW_TIMER);

                }
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switching mode only changes the row icon and the meaning of a tap, so the list
                // is just redrawn.
                displayType = DisplayType.Edit;
                btnEdit.setImageDrawable(context.getResources().getDrawable(R.drawable.title_edit_red));
                btnDelete.setImageDrawable(context.getResources().getDrawable(R.drawable.title_delete_gray));
                adapter.notifyDataSetChanged();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayType = DisplayType.Delete;
                btnEdit.setImageDrawable(context.getResources().getDrawable(R.drawable.title_edit_gray));
                btnDelete.setImageDrawable(context.getResources().getDrawable(R.drawable.title_delete_red));
                adapter.notifyDataSetChanged();
            }
        });

        // 255 is the value when the caller passes no group; loadWifiData then loads by the first
        // current device's id instead of by group.
        groupID = getIntent().getIntExtra("group", 255);

        if (Constant.getLightType()==LightType.WIFI){
            timerListType = TimerListType.WIFI;
        }else if(Constant.getLightType()==LightType.OUTLET){
            timerListType = TimerListType.WIFISOCKET;
        }else{

            // BLE only: 0 or below means one light (the current mesh address), 1 to 59 a group
            // whose members are already in the current mesh addresses, and anything above 59
            // becomes group 1 with every known BLE light as a member.
            if (groupID <= 0) {
                groupID = 0;
                timerListType = TimerListType.One;
                currentAddress = Constant.getCurrentMeshAddress();
            } else {
                if (groupID > 59) { //group all
                    groupID = 1;
                    List<Integer> address = new ArrayList<>();
                    for (DeviceInfo deviceInfo : Constant.getBleDeviceInfos()) {
                        address.add(deviceInfo.meshAddress);
                    }
                    Constant.setCurrentMeshAddrs(address);
                }
                timerListType = TimerListType.Group;
            }
            // Read after the all-lights branch above, so it picks up the full address list just
            // set.
            addressList = Constant.getCurrentMeshAddrs();
        }

        // The adapter must exist before loadData, because both load paths call
        // notifyDataSetChanged on it.
        adapter = new timerAdapter();

        listView.setAdapter(adapter);

        loadData();
    }


    /**
     * The BLE loader's listener is removed so it cannot call back into a finished activity. The
     * sync dialog closes with the screen; a pending sync timeout still rolls back.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(Constant.getLightType()==LightType.BLE){
            BLETimerData.getInstance().removeListener();
        }
        if(syncDialog!=null){
            syncDialog.dismiss();
        }
    }

    /**
     * Wi-Fi lights and outlets read from the database; every other type reads the BLE cache.
     */
    public void loadData() {
        if(Constant.getLightType()==LightType.WIFI || Constant.getLightType()==LightType.OUTLET){
            loadWifiData();
        }else{
            loadBLEData();
        }
    }

    public void loadWifiData(){
        DBTimer dbTimer;
        if(Constant.getLightType()==LightType.OUTLET){
            dbTimer = new DBOLTimer(this);
        }else if(Constant.getLightType()==LightType.WIFI){
            dbTimer = new DBTimer(this);
        }else{
            dbTimer = new DBTimer(this);
        }
        // A timer list for a group is read by group id; with no group, it is read by the id of the
        // first current device, which must then exist.
        if(groupID!=255){
            timerModelList = dbTimer.getUserTimer(groupID);
        }else if(groupID==255){
            timerModelList = dbTimer.getUserTimer(Constant.getCurrentDevices().get(0).getDid());
        }
        Iterator<Timer> itc =  timerModelList.iterator();
        while(itc.hasNext()){
            Timer tl = itc.next();
            // Outlets do not show timers whose gradient flag is 1; removing them through the
            // iterator keeps the loop valid.
            if(tl.getGradent()==1 && Constant.getLightType()==LightType.OUTLET){
                itc.remove();
                continue;
            }
            // A one-shot timer whose stored date is at or before the current minute is shown
            // disabled. Only day of month, hour and minute are compared: with now on day 10 at
            // 14:30, a timer at day 10, 14:30 is disabled and one at 14:31 stays as stored.
            if(tl.isOnce()){
                Calendar calendar = Calendar.getInstance();
                int cDay = calendar.get(Calendar.DAY_OF_MONTH);
                int cHour = calendar.get(Calendar.HOUR_OF_DAY);
                int cMinute = calendar.get(Calendar.MINUTE);
                calendar.setTime(tl.getUpdateDate());
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                if(day<cDay){
                    tl.setAble(false);
                }else if(day==cDay){
                    if(hour<cHour){
                        tl.setAble(false);
                    }else if(hour==cHour){
                        if(minute<=cMinute){
                            tl.setAble(false);
                        }
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }


    public void loadBLEData(){
        // If the BLE loader is still busy, a progress dialog shows and this method runs again when
        // it finishes. The code below still fills the list from whatever the cache holds now.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading Timer. Please wait.");
        if(BLETimerData.getInstance().isLoading()){
            progressDialog.show();
            BLETimerData.getInstance().setListener(new BLETimerData.BLETimerDataListener() {
                @Override
                public void didFinish() {
                    progressDialog.dismiss();
                    loadBLEData();
                }
            });
        }
        // This holds the map BLETimerData returns, so edits to its lists below act on that cache
        // object.
        this.groupsTimer = BLETimerData.getBleTimerMap();

        if(timerListType == TimerListType.One){

            // Timers with group id 0 belong to the light itself; group timers on the same light
            // are left out.
            List<Timer> timers = groupsTimer.get(Constant.getCurrentMeshAddress());
            if(timers != null){
                timerModelList.clear();
                for(Timer t : timers){
                    if(t.getGroupID() == 0){
                        timerModelList.add(t);
                    }
                }
            }

            adapter.notifyDataSetChanged();
        }else if(timerListType == TimerListType.Group){
            // Each light's list is copied before filtering, so the cache keeps its other timers.
            // Only timers of this group remain.
            Map<Integer, List<Timer>> timersMap = new HashMap<>();
            for(int meshAddress : addressList){
                if(groupsTimer.get(meshAddress) != null){
                    List<Timer> timerList = new ArrayList<>(groupsTimer.get(meshAddress));
                    Iterator<Timer> timerIter = timerList.iterator();
                    while(timerIter.hasNext()){
                        if(timerIter.next().getGroupID() != groupID){
                            timerIter.remove();
                        }
                    }
                    timersMap.put(meshAddress, timerList);
                }
            }

            // All lights of a group should hold the same group timers, but a light with no free id
            // holds fewer, so the longest copy is shown. Its timers carry that light's own ids.
            timerModelList.clear();
            for(List<Timer> timerList : timersMap.values()){
                if(timerList.size() > timerModelList.size()){
                    timerModelList = new ArrayList<>(timerList);
                }
            }
            adapter.notifyDataSetChanged();
        }

        // check time out
        for(int i = 0; i < timerModelList.size(); i++){
            Timer timer = timerModelList.get(i);
            if(timer.isOnce()){

                if(timer.getUpdateDate().getTime() < new Date().getTime()){
                    timer.setAble(false);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The editor returns the timer as the serializable extra "timer"; updateDeadDate runs
            // on it before it is stored or sent.
            Timer timer = (Timer) data.getExtras().get("timer");
            timer.updateDeadDate();
            if (requestCode == this.NEW_TIMER) {
                // A refused timer is neither stored nor sent.
                if (!add(timer)) {
                    return;
                }
                // Recorded only after add succeeds, so a timeout rolls back only a timer that was
                // actually added.
                operType = 0;
            } else if (requestCode == this.EDIT_TIMER) {
                // The row index the editor was opened for; -1 when missing, which edit ignores for
                // Wi-Fi and outlets.
                int p = data.getIntExtra("index", -1);
                edit(timer,p);
                operType = 1;
            }
            writeTimersToDevices();
        }

    }

    private void failedForSyncTimers(){
        // The undo for each recorded change. An added timer was appended, so it is the last row:
        // with 3 rows after the add, delete(2) runs. An edit is undone by writing back the copy
        // taken before editing. A delete is undone by adding the copy again, which creates new
        // database rows.
        int position = timerModelList.size();
        switch (operType){
            case 0: //add
                delete(position-1);
                break;
            case 1: //edit
                edit(operTimer,operPosition);
                break;
            case 2: //delete
                add(operTimer);
                break;
            case 3: //enable
                 timerModelList.set(operPosition, operTimer);
                 dbTimer.updateTimer(new DBTimerModel(operTimer));
                 adapter.notifyDataSetChanged();
                break;
        }
        // delete sets operType to 2 while undoing an add, so it is reset here to leave nothing
        // pending.
        operType = 6;
    }

    private void writeTimersToDevices(){
        // BLE lights got their commands already and confirm nothing: no sync, no timeout rollback.
        if(Constant.getLightType()==LightType.BLE) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker builds its own store instance for the database reads on this thread.
                DBTimer dbTimer;
                if(Constant.getLightType()==LightType.OUTLET){
                    dbTimer = new DBOLTimer(context);
                }else if(Constant.getLightType()==LightType.WIFI){
                    dbTimer = new DBTimer(context);
                }else{
                    dbTimer = new DBTimer(context);
                }
                for (GizWifiDevice device:Constant.getCurrentDevices()){
                    List<Timer> timers = new ArrayList<>();
                    // Each device gets the full list of enabled timers stored under its own id,
                    // not just the changed one. Disabled timers are held back.
                    List<Timer> timerList = dbTimer.getUserAllTimer(device.getDid());
                    for(Timer timer: timerList){
                        if(timer.isAble()){
                            timers.add(timer);
                        }
                    }
                    // The listener is attached before writing so the device's reply reaches
                    // didReceiveData and can end the sync.
                    device.setListener(wifiDeviceListener);
                    LightWifiData.writeTimer(device,timers);
                }
            }
        }).start();
        // Runs on the UI thread right after the worker starts, so the dialog and timeout begin
        // while the writes are in flight.
        showProgressDialog();
    }

    private void showProgressDialog(){
        // An already open sync dialog is reused rather than stacked.
        if(syncDialog==null){
            syncDialog = ProgressDialog.show(this, "Message", "Synchornizing to devices");
        }
        // Devices reached over the local network get 5 seconds to confirm, and all others 15
        // seconds; only the first current device is checked.
        int timeout = 15000;
        List<GizWifiDevice> list = Constant.getCurrentDevices();
        if(list.size()>0){
            GizWifiDevice item = list.get(0);
            if (item.isLAN()){
                timeout = 5000;
            }
        }
        syncHandler.postDelayed(syncRunnable,timeout);
    }

    GizWifiDeviceListener wifiDeviceListener = new GizWifiDeviceListener() {

        @Override
        public void didReceiveData(GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int result) {
            super.didReceiveData(device, dataMap, result);
            if (dataMap != null) {
                // A reply counts as confirmation when LightWifiData.handeResponseData returns
                // true. The dialog then closes and the pending timeout is cancelled, so no
                // rollback follows.
                if(LightWifiData.handeResponseData(device, dataMap)){
                    if(syncDialog!=null){
                        syncDialog.dismiss();
                        syncDialog = null;
                    }
                    syncHandler.removeCallbacks(syncRunnable);
                }
            }
        }
    };

    public void test(View view) {
        // Attaches the sync listener to every current device and asks each for its status.
        for(GizWifiDevice device: Constant.getCurrentDevices()){
            device.setListener(wifiDeviceListener);
            LightWifiData.requestDeviceStatus(device);
        }
    }

    /**
     * Click add button
     * @param timer
     * @return false when a Wi-Fi or outlet timer is refused by the limit of 8, or a single BLE
     * light has no timer id left
     */
    private boolean add(Timer timer) {
        // For Wi-Fi and outlets, the timer takes this screen's group id and is saved once per
        // current device. The same object's equipment id and row id are overwritten on each pass,
        // so the listed timer ends with the last device's values.
        if(Constant.getLightType()==LightType.WIFI || Constant.getLightType()==LightType.OUTLET){
            timer.setGroupID(groupID);
            // The list holds at most 8 Wi-Fi or outlet timers; the limit is checked before storing.
            if (timerModelList.size() > 7) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("You can make as much as 8.");
                builder.setTitle("Error");
                builder.setPositiveButton("OK", null);
                builder.create().show();
                return false;
            }
            // With no devices only a toast is shown; the timer is still listed but no row is
            // saved.
            if(Constant.getCurrentDevices().size()==0){
                Toast.makeText(this,"Add timer error: Can not find any euipment", Toast.LENGTH_LONG).show();
            }
            for(GizWifiDevice device :Constant.getCurrentDevices()){
                timer.setEquipID(device.getDid());
                long id =  dbTimer.newTimer(new DBTimerModel(timer));
                timer.setId((int)id);
            }
            timerModelList.add(timer);
            adapter.notifyDataSetChanged();
        }else{
            if (timerModelList.size() > 15) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("You can make as much as 16.");
                builder.setTitle("Error");
                builder.setPositiveButton("OK", null);
                builder.create().show();
            } else {
                // A one-shot BLE timer is given its next occurrence as its deadline.
                if (timer.isOnce()) {
                    timer.setUpdateDate(getDeadTime(timer));
                }
                if (timerListType == TimerListType.One) {
                    // newTimeID sorts this light's cached list, which is made here if the light
                    // has none yet.
                    if(groupsTimer.get(addressList.get(0)) == null){
                        groupsTimer.put(addressList.get(0), new ArrayList<Timer>());
                    }
                    timer.setId(newTimeID(groupsTimer.get(addressList.get(0))));
                    // Group timers count toward the light's 16 too: with no id left nothing is
                    // sent.
                    if (timer.getId() < 0) {
                        LogUtil.toast(context, "The device has the maximum number of timer!");
                        return false;
                    }
                    // Group id 0 marks the timer as the light's own. The scene is sent before the
                    // timer, and the same object goes into both the list and the light's cached
                    // list.
                    timer.setGroupID(0);
                    BLELightService.Instance().addScene(addressList.get(0),timer);
                    BLELightService.Instance().addTimer(addressList.get(0), timer);
                    timerModelList.add(timer);
                    groupsTimer.get(addressList.get(0)).add(timer);
                } else {
                    timerModelList.add(timer);
                    // add timer to group
                    updateGroupsTimers();
                }
                adapter.notifyDataSetChanged();
            }
        }
        return true;
    }

    public Date getDeadTime(Timer timer) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The timer's time is minutes since midnight: 450 gives hour 7, minute 30.
        int hour = timer.getTime() / 60;
        int minute = timer.getTime() % 60;

        // A time already past today moves to tomorrow. At 08:00, 07:30 becomes tomorrow 07:30; at
        // 07:30 itself, the same minute stays today.
        if (hour < calendar.get(Calendar.HOUR_OF_DAY)) {
            day += 1;
        } else if (hour == calendar.get(Calendar.HOUR_OF_DAY)) {
            if (minute < calendar.get(Calendar.MINUTE)) {
                day += 1;
            }
        }

        // The deprecated Date constructor takes year minus 1900 and a 0-based month, as Calendar
        // returns it. It rolls a day past month end into the next month, so January 31 plus one
        // day gives February 1.
        return new Date(calendar.get(Calendar.YEAR) - 1900, calendar.get(Calendar.MONTH), day, hour, minute);
    }

    /**
     * Finds a free timer id from 1 to 16 for one light. A list with 16 timers gets -1, and an
     * empty list gets 1. Otherwise the next id is one above the highest: ids 1, 2, 5 give 6.
     */
    public int newTimeID(List<Timer> timerList) {
        int count = timerList.size();
        if (count > 15) {
            return -1;
        }
        if (count == 0) {
            return 1;
        }
        //sort array
        Collections.sort(timerList, new Comparator<Timer>() {
            @Override
            public int compare(Timer arg0, Timer arg1) {
                Integer id0 = arg0.getId();
                Integer id1 = arg1.getId();
                // 升序
                return id0.compareTo(id1);
            }
        });
        int lastNumber = timerList.get(count - 1).getId();
        // With 16 taken, the first gap is reused: ids 2, 3, 16 give 1, and ids 1, 3, 16 give 2.
        if (lastNumber == 16) {
            // highest id taken: reuse the first gap
            for (int i = 0; i < count; i++) {
                if (timerList.get(i).getId() > i + 1) {
                    return i != 0 ? timerList.get(i - 1).getId() + 1 : 1;
                }
            }
            return -1;
        } else {
            lastNumber += 1;
        }
        return lastNumber;
    }

    /**
     *    Update timer
     * @param timer
     * @param postion
     */
    private void edit(Timer timer,int postion)
    {
        if(Constant.getLightType()==LightType.WIFI || Constant.getLightType()==LightType.OUTLET){
            // -1 means the editor returned no index, so nothing is changed.
            if(postion != -1){
                timerModelList.set(postion, timer);
                dbTimer.updateTimer(new DBTimerModel(timer));
                adapter.notifyDataSetChanged();
            }
        }else{
            // Saving an edit always re-enables a BLE timer.
            timer.setAble(true);
            if (timer.isOnce()) {
                timer.setUpdateDate(getDeadTime(timer));
            }

            if (timerListType == TimerListType.One) {
                // The old scene for this id is removed before the new one is added. The timer then
                // replaces its old copy both in the list and, by id, in the light's cached list.
                BLELightService.Instance().deleteScene(addressList.get(0), timer.getId());
                BLELightService.Instance().addScene(addressList.get(0),timer);
                BLELightService.Instance().updateTimer(addressList.get(0), timer);
                timerModelList.set(postion, timer);
                List<Timer> timers = groupsTimer.get(Constant.getCurrentMeshAddress());
                for(int i = 0; i<timers.size(); i++){
                    if((timers.get(i).getId() == timer.getId())){
                        timers.set(i,timer);
                        break;
                    }
                }
            } else {
                timerModelList.set(postion, timer);
                // add timer to group
                updateGroupsTimers();
            }
            adapter.notifyDataSetChanged();
        }

    }

    /**
     *    delete timer
     * @param position
     */
    private void delete(int position) {
        if(Constant.getLightType()==LightType.WIFI || Constant.getLightType()==LightType.OUTLET){
            DBTimer dbTimer;
            if(Constant.getLightType()==LightType.OUTLET){
                dbTimer = new DBOLTimer(context);
            }else if(Constant.getLightType()==LightType.WIFI){
                dbTimer = new DBTimer(context);
            }else{
                dbTimer = new DBTimer(context);
            }
            // The copy and operType 2 let a failed sync re-add the timer. They must be taken
            // before the row is deleted and removed from the list.
            operTimer = new Timer(timerModelList.get(position));
            operType = 2;
            dbTimer.deleteRecord(timerModelList.get(position));
            timerModelList.remove(position);
            adapter.notifyDataSetChanged();
        }else{
            if (timerListType == TimerListType.One) {
                // The id is read from the list before the row is removed, since the same id also
                // finds the cached copy below.
                BLELightService.Instance().deleteScene(addressList.get(0), timerModelList.get(position).getId());
                BLELightService.Instance().deleteTimer(addressList.get(0), timerModelList.get(position).getId());

                List<Timer> timers = groupsTimer.get(currentAddress);
                if(timers == null){
                    timers = new ArrayList<>();
                    groupsTimer.put(currentAddress,timers);
                }

                for(int i= 0;i<timers.size();i++){
                    if(timers.get(i).getId() == timerModelList.get(position).getId()){
                        timers.remove(i);
                        break;
                    }
                }
                timerModelList.remove(position);
            } else if (timerListType == TimerListType.Group){
                // Group deletion needs no per-light id: the whole group is rebuilt from the
                // shortened list.
                timerModelList.remove(position);
                // delete timer to group
                updateGroupsTimers();
            }
            adapter.notifyDataSetChanged();
        }

    }

    //clear group timer
    private void clearTimer(){
        // For a group, this sends delete commands for this group's timers on every cached light
        // and keeps each light's other timers. The cache then holds no timers of this group until
        // addGroupTimer puts them back.
        if (timerListType == TimerListType.Group){

            for(int address : groupsTimer.keySet()){

                List<Timer> timerList = groupsTimer.get(address);
                List<Timer> newTimerList = new ArrayList<>();
                for(int i = 0; i < timerList.size(); i++){
                    if(timerList.get(i).getGroupID() == groupID){
                        //delete all timer
                        BLELightService.Instance().deleteTimer(address, timerList.get(i).getId());
                        BLELightService.Instance().deleteScene(address, timerList.get(i).getId());
                    }else{
                        newTimerList.add(timerList.get(i));
                    }
                }
                groupsTimer.put(address,newTimerList);
            }
        }
    }

    // add group timer filter
    private String addGroupTimer(List<Timer> addTimerList){
        // Adds each timer to every light of the group except address 0, as a copy with that
        // light's own free id. A light with no id left is skipped and named in the result once per
        // timer that did not fit. An empty result means every timer was placed.
        String errorMsg = "";
        for (Timer timer : addTimerList) {
            for(int address : addressList){
                if(address != 0){
                    List<Timer> timerList = groupsTimer.get(address);
                    if(timerList == null){
                        timerList = new ArrayList<>();
                    }
                    // A light without a cached list starts with an empty one, which is stored
                    // after its first timer is added.
                    int id = newTimeID(timerList);
                    if(id < 0){
                        errorMsg += "Light" + address+", ";
                        continue;
                    }
                    Timer t = new Timer (timer);
                    t.setId(id);
                    t.setGroupID(groupID);
                    timerList.add(t);
                    BLELightService.Instance().addScene(address, t);
                    BLELightService.Instance().addTimer(address, t);

                    groupsTimer.put(address,timerList);
                }
            }
        }
        return errorMsg;
    }

    // update group timer
    private void updateGroupsTimers(){
        // clear group timer and filter data
        clearTimer();
        // add timer
        String errorMsg = addGroupTimer(timerModelList);

        // show result
        if(!errorMsg.equals("")){
            // Lists every light that ran out of ids, for example "The lights: Light3, Light5,
            // timer amount over limit".
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Error");
            builder.setMessage("The lights: " + errorMsg  + "timer amount over limit");
            builder.show();
        }
    }

    /************************************************* Adapter ***************************************************************/
    public class timerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return timerModelList.size();
        }

        @Override
        public Object getItem(int position) {
            return timerModelList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(Timer_list_Activity.this);
            // A new row is inflated on every call and convertView is never reused, so each row
            // gets fresh listeners.
            convertView = inflater.inflate(R.layout.timer_item, parent, false);
            TextView time = (TextView) convertView.findViewById(R.id.timer_item_time);
            TextView cycle = (TextView) convertView.findViewById(R.id.timer_item_cycle);
            Switch openSwitch = (Switch) convertView.findViewById(R.id.timer_item_switch);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.icon_timer_list_left);
            final Timer t = timerModelList.get(index);
            time.setTextColor(ContextCompat.getColor(context, R.color.table_font));
            cycle.setTextColor(ContextCompat.getColor(context, R.color.table_font));
            if(displayType == DisplayType.Edit){
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.left_menu_modify_blue));
            }else{
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.left_menu_delete_blue));
            }

            // The action (On or Off) comes first, then the formatted time; the second line shows
            // the weekdays.
            time.setText((t.isOpenOper()?"On":"Off") +"  "+t.getTimeDisplay());
            cycle.setText(t.getWeekDisplay());

            // The check state is set before the listener is attached, so drawing a row never fires
            // the enable logic.
            openSwitch.setChecked(t.isAble());


            openSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // A copy of the timer before the switch change, for a Wi-Fi rollback; the
                    // switch then changes the listed object itself.
                    operTimer = new Timer(t);
                    operPosition = index;
                    operType = 3;
                    t.setAble(isChecked);

                    if(Constant.getLightType()==LightType.WIFI || Constant.getLightType()==LightType.OUTLET){
                        // Wi-Fi and outlets save first, because writeTimersToDevices reads from the
                        // database.
                        dbTimer.updateTimer(new DBTimerModel(t));
                        writeTimersToDevices();
                    }else{
                        timerModelList.get(index).setAble(isChecked);
                        if (timerListType == TimerListType.One) {
                            // A single BLE light gets both the enable command and a full update of
                            // the timer; a group is rebuilt on every light.
                            BLELightService.Instance().setTimerEnable(addressList.get(0),timerModelList.get(index).getId(),isChecked);
                            BLELightService.Instance().updateTimer(addressList.get(0), timerModelList.get(index));
                        } else if (timerListType == TimerListType.Group){
                            // update timer
                            updateGroupsTimers();
                        }
                    }

                }
            });

            final int position = index;
            LinearLayout item = (LinearLayout) convertView.findViewById(R.id.timer_list_item);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In edit mode the current timer and its position are saved before opening the
                    // editor, so a failed sync can restore them.
                    if(displayType == DisplayType.Edit){
                        operType = 1;
                        operTimer = new Timer(timerModelList.get(position));
                        operPosition = position;
                        Intent intent = new Intent(Timer_list_Activity.this,TimerActivity.class);

                        intent.putExtra("timer", timerModelList.get(position));
                        intent.putExtra("index", position);
                        startActivityForResult(intent, EDIT_TIMER);
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Are you sure delete this timer?")
                                .setTitle(getString(R.string.warning))
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                delete(position);
                                                // Deletion is pushed to Wi-Fi devices at once. On
                                                // BLE, writeTimersToDevices returns at once, because
                                                // delete has already sent the commands.
                                                writeTimersToDevices();
                                            }
                                        }
                                )
                                .setNegativeButton(getString(R.string.cancel), null)
                                .create().show();
                    }
                }
            });

            // A long press asks to delete in either display mode.
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Are you sure delete this timer?")
                            .setTitle(getString(R.string.warning))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            delete(position);
                                            writeTimersToDevices();
                                        }
                                    }
                            )
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create().show();

                    return true;
                }
            });
            return convertView;
        }

    }

    /**
     * Opens the editor for a new timer; returning false leaves the menu click unconsumed.
     */
    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            Intent intent = new Intent(Timer_list_Activity.this,TimerActivity.class);

            startActivityForResult(intent, NEW_TIMER);
            return false;
        }
    };

    /**
     * Edit rows open the editor when tapped, and Delete rows ask for confirmation before removing.
     */
    enum DisplayType{
        Edit, Delete
    }

    // define timer type
    enum TimerListType{
        /**
         * One is a single BLE light and Group a BLE group, while WIFI is a Wi-Fi light and
         * WIFISOCKET a Wi-Fi outlet; onCreate picks one from the light type.
         */
        One, Group,WIFI,WIFISOCKET
    }

}
