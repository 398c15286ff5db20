package com.tormetec.smartHome.LightApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;
import com.tormetec.smartHome.LightApp.LightSetting.LightSettingActivity;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.sqlite.DAO.DBDeviceGroup;
import com.tormetec.smartHome.sqlite.DAO.DBEquipment;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 左侧抽屉菜单的Adapter
 * <p>
 * Lists Wi-Fi devices (GizWifiDevice) for WIFI and mesh lights (DeviceInfo) for BLE. Choosing a
 * row writes the target into Constant and calls needClose with the name and the group id the
 * light screen expects: WIFI 255 for one device, the group id, 256 for all; BLE 0 for one light,
 * the group id, 65535 for all.
 */
public class LeftMenuAdapter extends BaseAdapter {

    /**
     * Groups come right after the group title, and in STATUS_ONOFF after the "all" row.
     */
    private ArrayList<DBDeviceGroupModel> deviceGroups = new ArrayList<>();
    private List<GizWifiDevice> devices = new ArrayList<>();
    private List<DeviceInfo> bleDevices = new ArrayList<>();
    /**
     * Starts in STATUS_ONOFF. Any value other than the three constants makes getCount return 0.
     */
    private int status = 3;
    public static final int STATUS_DELETE = 1;
    public static final int STATUS_MODIFY = 2;
    public static final int STATUS_ONOFF = 3;
    private LeftMenuFragment.LeftMenuListener leftMenuListener;
    private Fragment fragment;
    /**
     * BLE lights report no on/off state, so the last state set from this menu is kept here, by
     * light MAC, "group" + group id, or "all".
     */
    Map<String, Boolean> bleIsOpen = new HashMap<>();
    /**
     * Holds the names stored in DBEquipment for the current devices, in the same order. The rename
     * dialog rejects a new name already in this list. refreshName rebuilds it.
     */
    List<String> nameList = new ArrayList<>();
    Context context;

    public LeftMenuAdapter(Context context) {

        this.context = context;
    }

    public void setLeftMenuListener(LeftMenuFragment.LeftMenuListener leftMenuListener) {
        this.leftMenuListener = leftMenuListener;
    }

    private boolean isBLE() {
        return Constant.getLightType() == LightType.BLE;
    }

    private int getDeviceCount() {
        return isBLE() ? bleDevices.size() : devices.size();
    }

    /**
     * 获取总的Item条目数目, 分组标题占一个Item + 所有的分组Item数目, 非删除模式下再加设备标题一个Item + 所有的设备Item数目,
     * 开关模式下再加"全部"一个Item
     */
    @Override
    public int getCount() {
        // With 3 groups and 4 devices: switch mode has the group title, "all", the groups, the
        // device title and the devices, 3 + 3 + 4 = 10 rows. Modify mode has no "all" row, 9
        // rows. Delete mode lists only the group title and the groups, 4 rows.
        int count = 0;
        switch (status) {
            case STATUS_MODIFY:
                count = 2 + deviceGroups.size() + getDeviceCount();
                break;
            case STATUS_ONOFF:
                count = 3 + deviceGroups.size() + getDeviceCount();
                break;
            case STATUS_DELETE:
                count = 1 + deviceGroups.size();
                break;
        }
        return count;
    }

    /**
     * Position of the first group row: after the title, and in switch mode after "all" too.
     */
    private int getGroupStart() {
        int start = 0;
        switch (status) {
            case STATUS_DELETE:
                start = 1;
                break;
            case STATUS_MODIFY:
                start = 1;
                break;
            case STATUS_ONOFF:
                start = 2;
        }
        return start;
    }

    /**
     * 获取特定位置的分组
     */
    private DBDeviceGroupModel getDeviceGroupsItem(int position) {
        return deviceGroups.get(position - getGroupStart());
    }

    /**
     * Devices fill the last rows, so the index is position - (count - number of devices).
     */
    private int getDeviceIndex(int position) {
        return position - getCount() + getDeviceCount();
    }

    /**
     * 获取特定位置的设备
     */
    private GizWifiDevice getDevicesItem(int position) {
        return devices.get(getDeviceIndex(position));
    }

    /**
     * 获取特定位置的蓝牙灯
     */
    private DeviceInfo getBleDevicesItem(int position) {
        return bleDevices.get(getDeviceIndex(position));
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 返回特定位置上的Item view
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View view;
        // A recycled row keeps the listeners, visibility and check state of the row it showed
        // before. Everything that differs per row is set again below.
        if (convertView != null) {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        } else {

            view = LayoutInflater.from(context).inflate(R.layout.light_drawer_item, parent, false);
            holder = new ViewHolder();

            holder.ItemName = (TextView) view.findViewById(R.id.item_text);
            holder.TipsImage = (ImageView) view.findViewById(R.id.item_tipsImage);
            holder.itemStatus = (TextView) view.findViewById(R.id.item_status);
            holder.powerImage = (CheckBox) view.findViewById(R.id.item_powerImage);
            view.setTag(holder);


        }

        view.setOnClickListener(null);
        holder.itemStatus.setVisibility(View.GONE);

        //如果是在第一个条目, 则显示"分组", 且采用组名称的样式
        if (position == 0) {

            // setTitleStatus hides powerImage, so showGroupPowerImage must run after it to show
            // the settings button on this row.
            setTitleStatus(view, holder);
            holder.TipsImage.setImageResource(R.drawable.light_left_group_back);
            holder.ItemName.setText(context.getString(R.string.group));
            showGroupPowerImage(holder);
            //开关模式下第二个条目为"全部"
        } else if (status == STATUS_ONOFF && position == 1) {

            setAllView(view, holder);
            //判断是否显示设备组名称
        } else if (status != STATUS_DELETE && position == (getCount() - getDeviceCount() - 1)) {

            setTitleStatus(view, holder);
            holder.TipsImage.setImageResource(R.drawable.light_left_equipment_back);
            holder.ItemName.setText(context.getString(R.string.equipment));

        } else if (position < deviceGroups.size() + getGroupStart()) {//每个分组的显示样式

            setGroupView(view, holder, position);
        }
        //每个设备的显示样式
        else {

            if (isBLE()) {
                setBleDeviceView(view, holder, position);
            } else {
                setWifiDeviceView(view, holder, position);
            }
        }

        return view;
    }

    /**
     * The "all" row. Its switch mirrors the first LAN device for WIFI.
     */
    private void setAllView(View view, ViewHolder holder) {
        setNormalStatus(view, holder);
        holder.ItemName.setText(context.getString(R.string.all));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onAllClick();
            }
        });
        final ViewHolder itemHolder = holder;
        holder.powerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles before its click listener runs, so isChecked already holds
                // the requested state.
                selectAll();
                writeOnoff("all", itemHolder.powerImage.isChecked());
            }
        });
        if (isBLE()) {
            holder.powerImage.setChecked(isBleOpen("all"));
        } else {
            List<GizWifiDevice> list = Constant.getInLanWifiDeviceList();
            if (list.size() > 0) {
                holder.powerImage.setChecked(isWifiOpen(list.get(0)));
            }
        }
    }

    /**
     * A group row. For WIFI, a positive checkGroupTime shows the status text in place of the
     * power switch, and the row is left without a click listener.
     */
    private void setGroupView(View view, ViewHolder holder, final int position) {
        setNormalStatus(view, holder);
        final DBDeviceGroupModel group = getDeviceGroupsItem(position);
        holder.ItemName.setText(group.getName());
        if (!isBLE() && Constant.checkGroupTime(group) > 0) {
            holder.itemStatus.setVisibility(View.VISIBLE);
            holder.powerImage.setVisibility(View.GONE);
            return;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onGroupClick(position);
            }
        });
        final ViewHolder itemHolder = holder;
        holder.powerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the WIFI group cannot be selected, only the limit dialog is shown and
                // nothing is written.
                if (!selectGroup(group)) {
                    showGroupLimitDialog();
                } else {
                    writeOnoff("group" + group.getId(), itemHolder.powerImage.isChecked());
                }
            }
        });
        if (isBLE()) {
            holder.powerImage.setChecked(isBleOpen("group" + group.getId()));
        } else {
            // The switch mirrors the OnOff value of the first device in the group.
            List<GizWifiDevice> list = Constant.getGroupDevice(group);
            if (list.size() > 0) {
                holder.powerImage.setChecked(isWifiOpen(list.get(0)));
            }
        }
    }

    /**
     * A Wi-Fi device row. A positive checkDeviceTime shows the status text and hides the switch.
     */
    private void setWifiDeviceView(View view, ViewHolder holder, final int position) {
        // Set before the timer check, so a device row stays clickable even when its power switch
        // is hidden.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onDeviceClick(position);
            }
        });
        setNormalStatus(view, holder);
        final GizWifiDevice device = getDevicesItem(position);
        holder.ItemName.setText(nameList.get(getDeviceIndex(position)));
        if (Constant.checkDeviceTime(device.getMacAddress()) > 0) {
            holder.itemStatus.setVisibility(View.VISIBLE);
            holder.powerImage.setVisibility(View.GONE);
            return;
        }
        final ViewHolder itemHolder = holder;
        holder.powerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects only this device, then writes the switch's new state to it.
                Constant.setSingleDevice(device);
                writeOnoff(device.getMacAddress(), itemHolder.powerImage.isChecked());
            }
        });
        holder.powerImage.setChecked(isWifiOpen(device));
    }

    /**
     * A mesh light row.
     */
    private void setBleDeviceView(View view, ViewHolder holder, final int position) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onDeviceClick(position);
            }
        });
        setNormalStatus(view, holder);
        final DeviceInfo deviceInfo = getBleDevicesItem(position);
        holder.ItemName.setText(nameList.get(getDeviceIndex(position)));
        final ViewHolder itemHolder = holder;
        holder.powerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBleDevice(deviceInfo);
                writeOnoff(deviceInfo.macAddress, itemHolder.powerImage.isChecked());
            }
        });
        holder.powerImage.setChecked(isBleOpen(deviceInfo.macAddress));
    }

    /**
     * Only the string "1" counts as on, and a missing value counts as off.
     */
    private boolean isWifiOpen(GizWifiDevice device) {
        Object strobj = LightWifiData.getDeviceStatus(device.getMacAddress(), "OnOff");
        boolean isOpen = false;
        if (null != strobj) {
            if (strobj.toString().equals("1"))
                isOpen = true;
        }
        return isOpen;
    }

    private boolean isBleOpen(String key) {
        Boolean isOpen = bleIsOpen.get(key);
        return isOpen != null && isOpen;
    }

    /**
     * Writes on/off to the current target. For WIFI the fragment then waits for the devices to
     * confirm; BLE has no confirmation, so the state is only remembered here.
     */
    private void writeOnoff(String key, boolean isOn) {
        LightMainActivity screen = (LightMainActivity) context;
        if (screen.ledoLight() != null) {
            screen.mainController.writeOnoff(screen.ledoLight(), isOn);
        } else {
            Constant.writeCurrentDevicesOnoff(isOn);
        }
        if (isBLE()) {
            putisOPen(key, isOn);
        } else if (null != fragment) {
            ((LeftMenuFragment) fragment).showProgressDialog();
        }
    }

    /**
     * Makes every device the target: all LAN devices for WIFI, the whole mesh (0xFFFF) for BLE.
     */
    private void selectAll() {
        if (isBLE()) {
            Constant.setCurrentMeshAddress(0xFFFF);
            Constant.setCurrentMeshAddrs(Arrays.asList(0xFFFF));
            Constant.setCurrentDeviceInfos(new ArrayList<>(Constant.getBleDeviceInfos()));
        } else {
            Constant.setIsAll();
        }
    }

    /**
     * Makes the group the target. For WIFI this fails, and changes nothing, when a member is not
     * on the LAN. A BLE group is addressed as 0x8000 | id.
     */
    private boolean selectGroup(DBDeviceGroupModel group) {
        if (isBLE()) {
            Constant.setCurrentMeshAddress(group.getId() | 0x8000);
            Constant.setCurrentMeshAddrs(Constant.getBLEGroupDevice(group));
            Constant.setCurrentDeviceInfos(Constant.getBLEGroupDeviceInfos(group));
            return true;
        } else {
            return Constant.setGroupDevices(Constant.getGroupDevice(group));
        }
    }

    private void selectBleDevice(DeviceInfo deviceInfo) {
        Constant.setCurrentMeshAddress(deviceInfo.meshAddress);
        Constant.setCurrentMeshAddrs(Arrays.asList(deviceInfo.meshAddress));
        Constant.setCurrentDeviceInfos(Arrays.asList(deviceInfo));
    }

    //logicall group error
    private void showGroupLimitDialog() {

        new AlertDialog.Builder(context)
                .setTitle("Group functions limited")
                .setMessage("group feature not available when you are not in the same network with your devices!")
                .setPositiveButton("OK", null)
                .show();
    }

    //显示group修改按钮
    private void showGroupPowerImage(ViewHolder holder) {
        holder.powerImage.setVisibility(View.VISIBLE);
        // The group title row reuses powerImage as a settings button that opens
        // LightSettingActivity. setNormalStatus replaces this background when the view is recycled
        // for a normal row.
        holder.powerImage.setBackgroundResource(R.drawable.shezhi_icon);
        holder.powerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, LightSettingActivity.class);
                context.startActivity(intent);
            }
        });
    }

    /**
     * 特定位置的Item的普通样式
     */
    private void setNormalStatus(View view, ViewHolder holder) {
        view.setBackgroundColor(context.getResources().getColor(R.color.table_list_back));
        holder.ItemName.setTextColor(context.getResources().getColor(R.color.table_font));
        holder.TipsImage.setVisibility(View.INVISIBLE);
        holder.powerImage.setVisibility(View.VISIBLE);

        // Outside STATUS_ONOFF the switch is disabled and only shows the mode icon. The row click
        // then goes to onGroupClick or onDeviceClick.
        switch (status) {
            case STATUS_DELETE:
                holder.powerImage.setBackgroundResource(R.drawable.left_menu_delete_blue);
                holder.powerImage.setClickable(false);
                holder.powerImage.setEnabled(false);
                break;
            case STATUS_MODIFY:
                holder.powerImage.setBackgroundResource(R.drawable.left_menu_modify_blue);
                holder.powerImage.setClickable(false);
                holder.powerImage.setEnabled(false);
                break;
            case STATUS_ONOFF:
                holder.powerImage.setBackgroundResource(R.drawable.left_menu_onoff);
                holder.powerImage.setClickable(true);
                holder.powerImage.setEnabled(true);
                break;
        }
    }

    /**
     * 显示为title的样式
     */
    private void setTitleStatus(View view, ViewHolder holder) {
        view.setBackgroundColor(context.getResources().getColor(R.color.table_section_back));
        holder.ItemName.setTextColor(context.getResources().getColor(R.color.table_font));
        holder.TipsImage.setVisibility(View.VISIBLE);
        holder.powerImage.setVisibility(View.GONE);
    }

    /**
     * The light screen's controls and tabs follow the new target.
     */
    private void updateControls() {
        ((LightMainActivity) context).updateControls();
    }

    /**
     * "全部"被点击
     */
    private void onAllClick() {
        selectAll();
        if (null != leftMenuListener) {
            leftMenuListener.needClose(context.getString(R.string.all), isBLE() ? 65535 : 256, null);
        }
        updateControls();
    }

    /**
     * 某个分组被点击
     */
    private void onGroupClick(final int position) {
        switch (status) {
            case STATUS_DELETE://删除模式

                View view = LayoutInflater.from(context).inflate(R.layout.light_home_left_delete_alert, null);
                final AlertDialog newAlert = new AlertDialog.Builder(context)
                        .setMessage("Are you sure you want to delete this group？")
                        .setView(view)
                        .create();
                TextView cancel = (TextView) view.findViewById(R.id.Left_delete_cancel);
                TextView ok = (TextView) view.findViewById(R.id.Left_delete);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newAlert.dismiss();
                    }
                });
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The group is deleted from the database first, then from the list, and
                        // the list redraws.
                        int id = getDeviceGroupsItem(position).getId();
                        DBDeviceGroup dbDeviceGroup = new DBDeviceGroup(context);
                        dbDeviceGroup.deleteGroup(id);
                        deviceGroups.remove(position - getGroupStart());
                        notifyDataSetChanged();
                        newAlert.dismiss();
                    }
                });

                newAlert.show();
                break;
            case STATUS_MODIFY:
                DBDeviceGroupModel currentGroup = getDeviceGroupsItem(position);
                Intent intent = new Intent(context, ModifyGroupActivity.class);
                intent.putExtra("name", currentGroup.getName());
                intent.putExtra("id", currentGroup.getId());
                intent.putExtra("group", currentGroup);
                if (null != fragment) {
                    // Started from the fragment so that its onActivityResult reloads the groups.
                    fragment.startActivityForResult(intent, 5);
                }
                break;
            case STATUS_ONOFF:   //根据选择索引得到对应的分组
                DBDeviceGroupModel group = getDeviceGroupsItem(position);
                // WIFI groups with a positive checkGroupTime ignore taps.
                if (isBLE() || Constant.checkGroupTime(group) <= 0) {
                    if (!selectGroup(group)) {
                        showGroupLimitDialog();
                    } else {
                        if (null != leftMenuListener) {
                            leftMenuListener.needClose(group.getName(), group.getId(), group);
                        }
                        updateControls();
                    }
                }
                break;
        }
    }

    /**
     * 某个设备被点击
     */
    private void onDeviceClick(final int position) {
        switch (status) {
            case STATUS_MODIFY://修改名称的模式

                View view = LayoutInflater.from(context).inflate(R.layout.light_home_left_modify_alert, null);
                final EditText editText = (EditText) view.findViewById(R.id.name_EditText);
                final TextView btnOK = (TextView) view.findViewById(R.id.EditText_select);
                final TextView btnCancel = (TextView) view.findViewById(R.id.EditText_cancel);
                final android.support.v7.app.AlertDialog newAlert = new android.support.v7.app.AlertDialog.Builder(context)
                        .setMessage(R.string.rename)
                        .setView(view)
                        .create();

                newAlert.show();
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newAlert.dismiss();
                    }
                });
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blank names, whitespace-only names and names already in nameList are
                        // refused, and the dialog stays open.
                        if (editText.getText().toString().trim().equals("")) {
                            LogUtil.toast(context, "Can not be null");
                        } else if (nameList.contains(editText.getText().toString().trim())) {
                            LogUtil.toast(context, "Name cannot be repeated");
                        } else {

                            String name = editText.getText().toString();
                            if (isBLE()) {
                                // A light is stored under its MAC.
                                String mac = getBleDevicesItem(position).macAddress;
                                DBEquipment.updateEquipName(context, mac, mac, name);
                            } else {
                                GizWifiDevice device = getDevicesItem(position);
                                DBEquipment.updateEquipName(context, device.getMacAddress(), device.getDid(), name);
                                //修改设备别名
                                device.setCustomInfo(null, name);
                            }
                            refreshName();
                            notifyDataSetChanged();
                            newAlert.dismiss();
                        }
                    }
                });
                break;
            case STATUS_ONOFF://选中该单个设备

                if (isBLE()) {
                    selectBleDevice(getBleDevicesItem(position));
                    if (null != leftMenuListener) {
                        leftMenuListener.needClose(nameList.get(getDeviceIndex(position)), 0, null);
                    }
                    updateControls();
                } else {
                    final GizWifiDevice device = getDevicesItem(position);
                    // Devices with a positive checkDeviceTime ignore taps.
                    if (Constant.checkDeviceTime(device.getMacAddress()) <= 0) {
                        Constant.setSingleDevice(device);
                        if (null != leftMenuListener) {
                            leftMenuListener.needClose(DBEquipment.getEquipName(context, device.getMacAddress(), device.getDid()), 255, null);
                        }
                        updateControls();
                    }
                }
                break;
        }
    }

    /**
     * 设置分组数据
     */
    public void setDeviceGroups(ArrayList<DBDeviceGroupModel> deviceGroups) {
        // Keeps the caller's list itself, so deleting a group in delete mode also removes it from
        // that list. This call does not redraw.
        this.deviceGroups = deviceGroups;
    }

    private void refreshName() {
        nameList.clear();
        if (isBLE()) {
            for (DeviceInfo d : bleDevices) {
                nameList.add(DBEquipment.getEquipName(context, d.macAddress, d.macAddress));
            }
        } else {
            for (GizWifiDevice d : devices) {
                nameList.add(DBEquipment.getEquipName(context, d.getMacAddress(), d.getDid()));
            }
        }
    }

    /**
     * Wi-Fi devices (WIFI). Also rebuilds nameList. This call does not redraw.
     */
    public void setDevices(List<GizWifiDevice> devices) {
        this.devices = devices;
        refreshName();

    }

    /**
     * Mesh lights (BLE). Also rebuilds nameList. This call does not redraw.
     */
    public void setBleDevices(List<DeviceInfo> bleDevices) {
        this.bleDevices = bleDevices;
        refreshName();
    }

    public void setStatus(int status) {
        // Row count and layout depend on the mode, so the list redraws.
        this.status = status;
        notifyDataSetChanged();
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 保存某个状态
     */
    public void putisOPen(String key, Boolean status) {
        // Stores the flag and redraws the list.
        bleIsOpen.put(key, status);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        public TextView ItemName;
        public ImageView TipsImage;
        public TextView itemStatus;
        public CheckBox powerImage;
    }

}
