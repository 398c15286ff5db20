package com.tormetec.smartHome.LightApp;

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
import com.tormetec.smartHome.LightApp.Equipment.BLEScaningActivity;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;
import com.tormetec.smartHome.LightApp.Equipment.SetWifiActivity;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.sqlite.DAO.DBDeviceGroup;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The light screen's drawer: groups, "all" and devices (Wi-Fi devices for WIFI, mesh lights for
 * BLE), with switch, modify and delete modes, adding devices and groups, rescanning and the
 * settings.
 */
public class LeftMenuFragment extends Fragment {
    boolean updatingStarted = false;
    private final int UPDATE_LIST = 0; //更新设备列表的消息类型

    LeftMenuListener leftMenuListener;
    LeftMenuAdapter adapter;
    RadioGroup left_choose;

    RadioButton powerButton;
    RadioButton modifyButton;
    RadioButton deleteButton;
    Context context;
    ImageView addButton;
    ListView listView;
    ArrayList<DBDeviceGroupModel> dbDeviceGroupModels;
    DBDeviceGroup deviceGroup;

    private Handler syncHandler = new Handler();
    private Runnable syncRunnable;
    ProgressDialog syncDialog;

    public LeftMenuFragment() {

        syncRunnable = new Runnable() {
            @Override
            public void run() {
                // Fires only if the dialog is still showing, so a hideProgressDialog that came
                // first makes the timeout a no-op. On timeout, the unconfirmed data is cleared
                // before the failure alert appears.
                if (LeftMenuFragment.this.syncDialog != null) {
                    syncDialog.dismiss();
                    syncDialog = null;
                    LightWifiData.clearUnfonfirmData();
                    (new AlertDialog.Builder(context)).setTitle("Message").setMessage("Synchornizing to devices failed!").setPositiveButton("OK", null).show();
                }
            }
        };
    }

    /**
     * 左侧菜单按钮/事件的响应监听接口
     */
    public interface LeftMenuListener {

        /**
         * A target was chosen.
         *
         * @param name    the name to show
         * @param groupid WIFI: 255 one device, 256 all, else the group id; BLE: 0 one light,
         *                65535 all, else the group id
         * @param item    the group, or null
         */
        void needClose(String name, int groupid, DBDeviceGroupModel item);

        void needRefreshEquip();
    }

    /**
     * 开始定时更新设备列表
     */
    public void sendUpdateListDelay() {
        Message updateMsg = new Message();
        updateMsg.what = UPDATE_LIST;
        mHandler.sendMessageDelayed(updateMsg, 3000); //每3秒更新一次设备列表
        updatingStarted = true;
    }

    /**
     * 显示“正在配置数据”框
     */
    public void showProgressDialog() {
        // The dialog is reused if it is already open. The context is assigned in onCreateView, so
        // this needs the view to have been created.
        if (syncDialog == null) {
            syncDialog = ProgressDialog.show(context, "Message", "Synchornizing to devices");
        }
        // The timeout is 5000 ms when the first current device is on the LAN. It is 15000 ms
        // otherwise, including when the device list is empty.
        int timeoutValue = 15000;
        List<GizWifiDevice> currentDeviceList = Constant.getCurrentDevices();
        if (currentDeviceList.size() > 0) {
            GizWifiDevice Device = currentDeviceList.get(0);
            if (Device.isLAN()) {
                timeoutValue = 5000;
            }
        }
        syncHandler.postDelayed(syncRunnable, timeoutValue);//局域网5秒、否则15秒后超时
    }


    /**
     * 隐藏“正在配置数据”框
     */
    public void hideProgressDialog() {
        if (syncDialog != null) {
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
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_LIST:
                    // The BLE list also loses lights that go offline in place, without a call to
                    // the device listener, so it is read again here.
                    if (Constant.getLightType() == LightType.BLE) {
                        adapter.setBleDevices(new ArrayList<>(Constant.getBleDeviceInfos()));
                    }
                    adapter.notifyDataSetChanged();
                    sendUpdateListDelay();
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Gives the adapter the devices of the current light type. This call does not redraw.
     */
    private void loadDevices() {
        if (Constant.getLightType() == LightType.BLE) {
            adapter.setBleDevices(new ArrayList<>(Constant.getBleDeviceInfos()));
        } else {
            adapter.setDevices(Constant.getOnlineWifiDeviceList());
        }
    }

    /**
     * 在由activity绑定fragment时调用的回调
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // leftMenuListener may still be null; setLeftMenuListener forwards it later if so.
        adapter = new LeftMenuAdapter(context);//创建一个设备列表适配器
        adapter.setFragment(this);
        adapter.setLeftMenuListener(leftMenuListener);
        if (!updatingStarted)//如果还没有开始更新列表
        {
            sendUpdateListDelay();//开始更新设备列表
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceGroup = new DBDeviceGroup(getActivity());
        dbDeviceGroupModels = deviceGroup.getAllGroup();
    }

    /**
     * 当fragment需要加载自己的UI界面的时候会回调此方法
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_left_menu, container, false);

        left_choose = (RadioGroup) view.findViewById(R.id.left_choose);
        powerButton = (RadioButton) view.findViewById(R.id.left_power);
        modifyButton = (RadioButton) view.findViewById(R.id.left_modify);
        deleteButton = (RadioButton) view.findViewById(R.id.left_delete);
        addButton = (ImageView) view.findViewById(R.id.left_add);
        scanButton = view.findViewById(R.id.left_head_button);
        listView = (ListView) view.findViewById(R.id.left_listView);
        listView.setAdapter(adapter);
        // The listener is called from worker threads (Wi-Fi discovery, BLE notifications). The
        // new list is taken there and handed to the adapter on the main thread, where the list
        // redraws. The callbacks' list arguments are not used: the Wi-Fi one is the online list
        // again, and the BLE one may hold only the lights just added.
        Constant.setDeviceListener(new Constant.DeviceListener() {
            @Override
            public void onChangeDeviceListner(List<GizWifiDevice> list) {
                final List<GizWifiDevice> devices = Constant.getOnlineWifiDeviceList();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setDevices(devices);
                        adapter.notifyDataSetChanged();
                    }
                });
                LogUtil.d("设备列表更新");
            }

            @Override
            public void onChangeBLEDevice(List<DeviceInfo> list) {
                final List<DeviceInfo> devices = new ArrayList<>(Constant.getBleDeviceInfos());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setBleDevices(devices);
                        adapter.notifyDataSetChanged();
                    }
                });
                LogUtil.d("蓝牙设备列表更新");
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Groups come from onCreate and devices from Constant. Both are pushed only after the view
        // and adapter exist.
        adapter.setDeviceGroups(dbDeviceGroupModels);

        loadDevices();
        /**
         * 开关模式
         */
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adapter modes set by the radio buttons: 3 is switch, 2 is modify, 1 is delete.
                adapter.setStatus(LeftMenuAdapter.STATUS_ONOFF);
            }
        });
        /**
         * 修改模式
         */
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setStatus(LeftMenuAdapter.STATUS_MODIFY);
            }
        });
        /**
         * 删除模式
         */
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setStatus(LeftMenuAdapter.STATUS_DELETE);
            }
        });
        /**
         * 增加分组/设备
         */
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View mView = LayoutInflater.from(context).inflate(R.layout.light_home_left_add_alert, null);
                TextView equipment = (TextView) mView.findViewById(R.id.Left_add_alert_equipment);
                TextView group = (TextView) mView.findViewById(R.id.Left_add_alert_group);
                TextView cancel = (TextView) mView.findViewById(R.id.Left_add_alert_cancel);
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
                        // Wi-Fi devices are set up with SetWifiActivity, mesh lights are found
                        // and added by BLEScaningActivity.
                        Intent intent;
                        if (Constant.getLightType() == LightType.BLE) {
                            intent = new Intent(getActivity(), BLEScaningActivity.class);
                        } else {
                            intent = new Intent(getActivity(), SetWifiActivity.class);
                        }
                        // Request code 6 is for devices and 5 for groups. onActivityResult treats
                        // both the same way.
                        startActivityForResult(intent, 6);
                        newAlert.dismiss();
                    }
                });
                group.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DBDeviceGroup dbDeviceGroup = new DBDeviceGroup(context);
                        // The add-group screen opens only while fewer than 60 groups are stored,
                        // as a BLE group id is free only then. Otherwise the dialog closes with a toast.
                        if (dbDeviceGroup.getAllGroup().size() >= 60) {
                            newAlert.dismiss();
                            LogUtil.toast(context, "You can make as much as 60.");
                        } else {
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
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftMenuListener != null) {
                    leftMenuListener.needRefreshEquip();
                }
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Groups and devices are reloaded for every request and result code, including a cancelled
        // screen, so the list always matches the database.
        super.onActivityResult(requestCode, resultCode, data);

        deviceGroup = new DBDeviceGroup(getActivity());
        dbDeviceGroupModels = deviceGroup.getAllGroup();

        adapter.setDeviceGroups(dbDeviceGroupModels);

        loadDevices();

        adapter.notifyDataSetChanged();
    }

    View scanButton;

    /**
     * Works both before and after onAttach. If the adapter does not exist yet, onAttach passes the
     * stored listener to it.
     */
    public void setLeftMenuListener(LeftMenuListener listener) {
        leftMenuListener = listener;
        if (adapter != null) {
            adapter.setLeftMenuListener(listener);
        }
    }


}
