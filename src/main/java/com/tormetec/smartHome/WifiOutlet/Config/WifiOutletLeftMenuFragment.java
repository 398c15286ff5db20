/*
 * Shows the left-hand menu of WiFi outlets: an adapter fed with stored device groups and the
 * online WiFi device list, plus radio buttons that switch the adapter between on/off, modify and
 * delete modes. Once the fragment is attached, a self-rescheduling handler message redraws the
 * list every three seconds until it is detached. Discovery callbacks from Constant replace the
 * device list. Returning from the add-device or add-group screens reloads both groups and devices.
 * A progress dialog covers synchronisation to the devices, and a timeout runnable closes it with
 * an error unless hideProgressDialog runs first.
 */
package com.tormetec.smartHome.WifiOutlet.Config;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.tormetec.smartHome.LightApp.AddGroupActivity;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;
import com.tormetec.smartHome.LightApp.Equipment.SetWifiActivity;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.sqlite.DAO.DBOLDeviceGroup;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import java.util.ArrayList;
import java.util.List;

public class WifiOutletLeftMenuFragment extends Fragment{
    /**
     * True while an UPDATE_LIST message chain is pending. It stops onAttach from starting a second
     * chain, which would double the refresh rate, and onDetach resets it.
     */
    boolean updatingStarted = false;
    private final int UPDATE_LIST = 0; //更新设备列表的消息类型

    /**
     * This may be set before or after attach: setLeftMenuListener forwards it to an existing
     * adapter, and onAttach passes it to a newly created one.
     */
    LeftMenuListener leftMenuListener;
    WifiOutletLeftMenuAdapter adapter;
    RadioGroup left_choose;

    RadioButton powerButton;
    RadioButton modifyButton;
    RadioButton deleteButton;
    Context context;
    ImageView addButton;
    ListView listView;
    ArrayList<DBDeviceGroupModel> dbDeviceGroupModels;
    DBOLDeviceGroup deviceGroup;

    /**
     * This handler is created with the fragment, so it is bound to the looper of the thread that
     * constructs it. It runs both the sync timeout and the device list updates posted from
     * discovery callbacks.
     */
    private Handler syncHandler = new Handler();
    private Runnable syncRunnable;
    /**
     * Non-null only while the sync dialog is showing. The timeout runnable and hideProgressDialog
     * both null it, so whichever runs first closes the dialog and the other leaves it alone.
     */
    ProgressDialog syncDialog;
    public WifiOutletLeftMenuFragment() {

        syncRunnable = new Runnable() {
            @Override
            public void run() {
                // The dialog check makes a late timeout do nothing once hideProgressDialog has
                // closed the dialog. context is read when this runs, and it is set in
                // onCreateView.
                if(WifiOutletLeftMenuFragment.this.syncDialog != null){
                    syncDialog.dismiss();
                    syncDialog = null;
                    // The data held by LightWifiData is dropped through clearUnfonfirmData before
                    // the failure is reported.
                    LightWifiData.clearUnfonfirmData();
                    (new AlertDialog.Builder(context)).setTitle("Message").setMessage("Synchornizing to devices failed!").setPositiveButton("OK",null).show();
                }
            }
        };
    }

    /**
     * 左侧菜单按钮/事件的响应监听接口
     */
    public interface LeftMenuListener
    {

        void needRefreshEquip();

        void needClose(String name,int id ,DBDeviceGroupModel dbDeviceGroupModel);
    }

    /**
     * 开始定时更新设备列表
     */
    public void sendUpdateListDelay() {
        // Each call posts one more message. Calling it while a chain is pending starts a second
        // chain, which is why onAttach checks updatingStarted.
        Message updateMsg = new Message();
        updateMsg.what = UPDATE_LIST;
        mHandler.sendMessageDelayed(updateMsg, 3000); //每3秒更新一次设备列表
        updatingStarted = true;
    }

    /**
     * 显示“正在配置数据”框
     */
    public void showProgressDialog()
    {
        // An open dialog is reused instead of stacking a second one, but the timeout below is
        // still posted on every call.
        if (syncDialog == null){
            syncDialog = ProgressDialog.show(context, "Message","Synchornizing to devices");
        }
        // Example: if the first current device reports isLAN(), the timeout is 5000 ms. An empty
        // list or a first device that is not on the LAN keeps 15000 ms. Only the first device is
        // checked.
        int timeoutValue = 15000;
        List<GizWifiDevice> currentDeviceList = Constant.getCurrentDevices();
        if(currentDeviceList.size() > 0){
            if (currentDeviceList.get(0).isLAN()){
                timeoutValue = 5000;
            }
        }
        // Each call adds another pending copy of syncRunnable. removeCallbacks in
        // hideProgressDialog and onDetach removes every pending copy.
        syncHandler.postDelayed(syncRunnable, timeoutValue);//局域网5秒、否则15秒后超时
    }


    /**
     * 隐藏“正在配置数据”框
     */
    public void hideProgressDialog()
    {
        if (syncDialog != null)
        {
            syncDialog.dismiss();
            syncDialog = null;
        }

        syncHandler.removeCallbacks(syncRunnable);//取消超时回调
    }

    /**
     * 更新设备列表适配器的Handler，每3秒调用一次
     */
    Handler mHandler = new Handler() {
        // Each UPDATE_LIST message schedules the next one, so a single chain refreshes the list
        // every 3000 ms.
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case UPDATE_LIST:
                    // The adapter is created in onAttach before that method starts this chain, so
                    // it exists whenever a message arrives.
                    adapter.notifyDataSetChanged();
                    sendUpdateListDelay();
                    break;

                default:
                    break;
            }

        };
    };

    /**
     * 在由activity绑定fragment时调用的回调
     * @param context
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A fresh adapter is built on each attach. It is given the current listener here because
        // setLeftMenuListener may have run before any adapter existed.
        adapter = new WifiOutletLeftMenuAdapter(context);//创建一个设备列表适配器
        adapter.setFragment(this);
        adapter.setLeftMenuListener(leftMenuListener);
        if (!updatingStarted)//如果还没有开始更新列表
        {
            sendUpdateListDelay();//开始更新设备列表
        }
    }

    /**
     * Ends the refresh chain and the pending sync timeout with the fragment; a later attach starts
     * the chain again.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        mHandler.removeMessages(UPDATE_LIST);
        updatingStarted = false;
        syncHandler.removeCallbacks(syncRunnable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Groups are loaded once here and handed to the adapter in onActivityCreated.
        // onActivityResult reloads them.
        deviceGroup = new DBOLDeviceGroup(getActivity());
        dbDeviceGroupModels = deviceGroup.getAllGroup();
    }
    /**
     * 当fragment需要加载自己的UI界面的时候会回调此方法
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // context is set here rather than in onAttach. The dialogs and the sync timeout use it
        // later, so showProgressDialog must not run before the view is created.
        context=getActivity();
        View view = inflater.inflate(R.layout.fragment_left_menu, container, false);

        left_choose = (RadioGroup) view.findViewById(R.id.left_choose);
        powerButton = (RadioButton) view.findViewById(R.id.left_power);
        modifyButton = (RadioButton) view.findViewById(R.id.left_modify);
        deleteButton = (RadioButton) view.findViewById(R.id.left_delete);
        addButton = (ImageView) view.findViewById(R.id.left_add);
        // scanButton is kept as a plain View because only its click is used.
        scanButton = view.findViewById(R.id.left_head_button);
        listView = (ListView) view.findViewById(R.id.left_listView);
        listView.setAdapter(adapter);
        // Registers a listener held by Constant that refers to this fragment's adapter and
        // handler. BLE device changes are ignored here.
        Constant.setDeviceListener(new Constant.DeviceListener() {
            @Override
            public void onChangeDeviceListner(List<GizWifiDevice> list) {
                // Called from the discovery thread: the list the adapter shows changes on the main thread.
                syncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The online list is read from Constant again; the callback's list
                        // argument is not used.
                        adapter.setDevices(Constant.getOnlineWifiDeviceList());
                    }
                });
                LogUtil.d("设备列表更新");
            }

            @Override
            public void onChangeBLEDevice(List<DeviceInfo> list) {

            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The groups loaded in onCreate reach the adapter only here, after the view and list
        // exist.
        adapter.setDeviceGroups(dbDeviceGroupModels);

        adapter.setDevices(Constant.getOnlineWifiDeviceList());
        /**
         * 开关模式
         */
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each mode button only switches the adapter's status; how the rows behave in each
                // mode is left to the adapter.
                adapter.setStatus(WifiOutletLeftMenuAdapter.STATUS_ONOFF);
            }
        });
        /**
         * 修改模式
         */
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setStatus(WifiOutletLeftMenuAdapter.STATUS_MODIFY);
            }
        });
        /**
         * 删除模式
         */
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setStatus(WifiOutletLeftMenuAdapter.STATUS_DELETE);
            }
        });
        /**
         * 增加分组/设备
         */
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View mView = LayoutInflater.from(context).inflate(R.layout.light_home_left_add_alert,null);
                TextView equipment = (TextView) mView.findViewById(R.id.Left_add_alert_equipment);
                TextView group = (TextView) mView.findViewById(R.id.Left_add_alert_group);
                TextView cancel = (TextView) mView.findViewById(R.id.Left_add_alert_cancel);
                // The dialog handle is final so that the three option listeners can dismiss it.
                final AlertDialog newAlert = new AlertDialog.Builder(context).setMessage("Please select add device or group？").setView(mView).show();

                cancel.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  newAlert.dismiss();
                                              }
                });
                equipment.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(getActivity(), SetWifiActivity.class);
                                                        // Request code 6 marks the add-device screen.
                                                        // onActivityResult does not check codes, so it
                                                        // refreshes after either screen.
                                                        startActivityForResult(intent, 6);
                                                        newAlert.dismiss();
                                                    }
                });
                group.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The count is read fresh from the database when the
                                                    // option is clicked, not from the cached
                                                    // dbDeviceGroupModels list.
                                                    DBOLDeviceGroup dbDeviceGroup = new DBOLDeviceGroup(context);
                                                    // The add-group screen opens unless more than 60
                                                    // groups are already stored. Otherwise the menu
                                                    // closes and a toast is shown.
                                                    if (dbDeviceGroup.getAllGroup().size() > 60){
                                                        newAlert.dismiss();
                                                        LogUtil.toast(context, "You can make as much as 60.");
                                                    }else{
                                                        Intent intent = new Intent(getActivity(), AddGroupActivity.class);
                                                        startActivityForResult(intent, 5);
                                                        newAlert.dismiss();
                                                    }

                                                }
                });
            }
        });
        /**
         * 搜索设备
         */
        scanButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                // The null check covers a host that never set a listener. needRefreshEquip is how
                // the scan button asks the host to search again.
                if (leftMenuListener != null){
                    leftMenuListener.needRefreshEquip();
                }
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);

        // Groups and devices are reloaded for any request or result code, including a cancelled
        // screen. The list is then redrawn at once instead of waiting for the next 3-second tick.
        deviceGroup = new DBOLDeviceGroup(getActivity());
        dbDeviceGroupModels = deviceGroup.getAllGroup();

        adapter.setDeviceGroups(dbDeviceGroupModels);

        adapter.setDevices(Constant.getOnlineWifiDeviceList());

        adapter.notifyDataSetChanged();
    }

    View scanButton;

    public void setLeftMenuListener(LeftMenuListener listener){
        leftMenuListener = listener;
        // Before attach there is no adapter; onAttach passes on the stored listener instead.
        if (adapter != null){
            adapter.setLeftMenuListener(listener);
        }
    }


}
