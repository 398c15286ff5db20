/*
 * Drives the left drawer list of the outlet screen: a "group" heading, one row per stored device
 * group, then (except in delete mode) an "equipment" heading and one row per Gizwits device.
 * Positions are mapped onto the two lists by arithmetic on their sizes. The current mode decides
 * what a row looks like and what a tap does: delete a group, rename or edit, or select a target
 * and switch its power through Constant. The owner supplies groups, devices, listener and fragment
 * through the setters. setStatus redraws the list, but the two data setters do not.
 */
package com.tormetec.smartHome.WifiOutlet.Config;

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
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.LightApp.LightSetting.LightSettingActivity;
import com.tormetec.smartHome.LightApp.ModifyGroupActivity;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.sqlite.DAO.DBEquipment;
import com.tormetec.smartHome.sqlite.DAO.DBOLDeviceGroup;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 左侧抽屉菜单的Adapter
 */
public class WifiOutletLeftMenuAdapter extends BaseAdapter {

    /**
     * Groups shown at positions 1 to size. The list is kept by reference, so deleting a group here
     * also removes it from the list the caller passed to setDeviceGroups.
     */
    private ArrayList<DBDeviceGroupModel> deviceGroups = new ArrayList<>();
    /**
     * Devices shown after the equipment heading. A device's index is its position minus the group
     * count minus 2.
     */
    private List<GizWifiDevice> devices = new ArrayList<>();
    /**
     * Current mode, one of the three constants below. Any other value makes getCount return 0, so
     * the list shows nothing.
     */
    private int status = STATUS_ONOFF;
    public static final int STATUS_DELETE = 1;
    public static final int STATUS_MODIFY = 2;
    public static final int STATUS_ONOFF = 3;
    private WifiOutletLeftMenuFragment.LeftMenuListener leftMenuListener;
    private Fragment fragment;
    /**
     * Per-key on/off flags recorded by putisOPen.
     */
    Map<String,Boolean>WifiisOpen=new HashMap<>();
    /**
     * Database names of the current devices, rebuilt by refreshName. Used to reject a rename that
     * would repeat an existing name.
     */
    List<String> nameList = new ArrayList<>();
    /**
     * Used for inflating views, dialogs and starting activities. Group and device selection in
     * on/off mode cast it to WifiOutletActivity, so it must be that activity there.
     */
    Context context;
    public WifiOutletLeftMenuAdapter( Context context) {

        this.context=context;
    }

    public void setLeftMenuListener(WifiOutletLeftMenuFragment.LeftMenuListener leftMenuListener) {
        this.leftMenuListener = leftMenuListener;
    }

    /**
     * 获取总的Item条目数目, 分组标题占一个Item + 所有的分组Item数目, 非删除模式下再加设备标题一个Item + 所有的设备Item数目
     */
    @Override
    public int getCount() {
        // Example: 3 groups and 2 devices give 7 rows in on/off or modify mode (two headings plus
        // five items), but only 4 in delete mode, where the whole device section is dropped.
        int count = 0;
        switch (status) {
            case STATUS_MODIFY:
            case STATUS_ONOFF:
                count = 2 + deviceGroups.size() + devices.size();
                break;
            case STATUS_DELETE:
                count = 1 + deviceGroups.size();
                break;
        }
        return count;
    }

    /**
     * 获取特定位置的分组
     */
    private DBDeviceGroupModel getDeviceGroupsItem(int position) {

        // Every mode uses offset 1 because row 0 is the group heading, so position 1 maps to index
        // 0. The offset stays 0 only for an unknown mode.
        int start = 0;
        switch (status) {
            case STATUS_DELETE:
                start = 1;
                break;
            case STATUS_MODIFY:
                start = 1;
                break;
            case STATUS_ONOFF:
                start = 1;
        }

        // Callers must pass a position from 1 to the group count. Passing heading row 0 would
        // index -1 and throw.
        return deviceGroups.get(position - start);
    }

    /**
     * 获取特定位置的设备
     */
    private GizWifiDevice getDevicesItem(int position) {

        // Stays null in delete mode, which has no device rows.
        GizWifiDevice device = null;
        switch (status) {
            case STATUS_MODIFY:
                // position - getCount() + size reduces to position - groups - 2. With 3 groups and
                // 2 devices, positions 5 and 6 give indices 0 and 1.
                device = devices.get(position - getCount() + devices.size());
                break;
            case STATUS_ONOFF:
                device = devices.get(position - getCount() + devices.size());
                break;
        }
        return device;
    }

    @Override
    public Object getItem(int position) {
        // Always returns null. Rows reach their models through the private getters instead.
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
        // Recycled rows keep their ViewHolder in the view tag, so the lookups below run only for
        // new rows.
        if (convertView != null) {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        } else {

            view = LayoutInflater.from(context).inflate(R.layout.light_drawer_item, parent, false);
            holder = new ViewHolder();

            holder.ItemName = (TextView) view.findViewById(R.id.item_text);
            holder.TipsImage = (ImageView) view.findViewById(R.id.item_tipsImage);
            holder.itemStatus = (TextView) view.findViewById(R.id.item_status);
            holder.powerImage=(CheckBox)view.findViewById(R.id.item_powerImage);
            view.setTag(holder);


        }

        // Clears the row listener and the status label, because a recycled view may still carry
        // them from a different kind of row.
        view.setOnClickListener(null);
        holder.itemStatus.setVisibility(View.GONE);

        //如果是在第一个条目, 则显示"分组", 且采用组名称的样式
        if (position == 0) {

            setTitleStatus(view, holder);
            holder.TipsImage.setImageResource(R.drawable.light_left_group_back);
            holder.ItemName.setText(context.getString(R.string.group));
            showGroupPowerImage(holder);
            //判断是否显示设备组名称
        } else if (status != STATUS_DELETE && position == (getCount() - devices.size() - 1)) {

            // Reached at position groups + 1, for example 4 with 3 groups. It is never reached in
            // delete mode, whose count ends before that position.
            setTitleStatus(view, holder);
            holder.TipsImage.setImageResource(R.drawable.light_left_equipment_back);
            holder.ItemName.setText(context.getString(R.string.equipment));

        } else if(position < deviceGroups.size()+1){//每个分组的显示样式

            // Group rows occupy positions 1 to the group count.
            setNormalStatus(view, holder);
            holder.ItemName.setText(getDeviceGroupsItem(position).getName());
            // A positive time check marks the group as busy. The row then shows the status label
            // instead of the power box and gets no click listener, so taps do nothing.
            if (Constant.checkGroupTime(getDeviceGroupsItem(position))>0){
                holder.itemStatus.setVisibility(View.VISIBLE);
                holder.powerImage.setVisibility(View.GONE);
            } else {

                // The row tap is dispatched by the current mode in onGroupClick.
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

                        // A CheckBox has already toggled when onClick runs, so isChecked is the
                        // requested new state. The group's devices are made current first; if
                        // Constant refuses them, the limit dialog appears and nothing is written.
                        if (!Constant.setGroupDevices(
                                Constant.getGroupDevice(getDeviceGroupsItem(position)))) {
                            showGroupLimitDialog();
                        } else {
                            Constant.writeCurrentDevicesOnoff(itemHolder.powerImage.isChecked());
                            if (null != fragment) {
                                ((WifiOutletLeftMenuFragment)fragment).showProgressDialog();
                            }

                        }
                    }
                });
                // The box mirrors only the first device of the group: it is checked when that
                // device's cached "OnOff" value reads "1". An empty group leaves the box as it
                // was.
                List<GizWifiDevice> list=Constant.getGroupDevice(getDeviceGroupsItem(position));
                if (list.size()>0) {
                    Object strobj = LightWifiData.getDeviceStatus(list.get(0).getMacAddress(), "OnOff");
                    Boolean isOpen = false;
                    if (null != strobj) {
                        if (strobj.toString().equals("1"))
                            isOpen = true;
                    }
                    holder.powerImage.setChecked(isOpen);
                }
            }

        }
        //每个设备的显示样式
        else{

            // Device rows always get a tap listener, even when the power box is hidden below.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onDeviceClick(position);
                }
            });
            setNormalStatus(view, holder);
            if (getDevicesItem(position) != null) {
                // Falls back to the MAC address when the device has no alias.
                if (getDevicesItem(position).getAlias().isEmpty()) {
                    holder.ItemName.setText(getDevicesItem(position).getMacAddress());
                } else {
                    holder.ItemName.setText(getDevicesItem(position).getAlias());
                }

                // A busy device shows the status label and hides the power box, and returns before
                // any power listener is attached.
                if (Constant.checkDeviceTime(getDevicesItem(position).getMacAddress())>0){
                    holder.itemStatus.setVisibility(View.VISIBLE);
                    holder.powerImage.setVisibility(View.GONE);
                    return view;
                }
            }
            final ViewHolder itemHolder = holder;
            holder.powerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Makes this device the only current target, then writes the box's new checked
                    // state to it.
                    Constant.setSingleDevice(getDevicesItem(position));
                    Constant.writeCurrentDevicesOnoff(itemHolder.powerImage.isChecked());

                    if (null != fragment) {
                        ((WifiOutletLeftMenuFragment)fragment).showProgressDialog();
                    }
                }
            });

            if (getDevicesItem(position) != null) {
                // Same rule as for groups: checked only when the cached "OnOff" value is "1".
                Object strobj = LightWifiData.getDeviceStatus(getDevicesItem(position).getMacAddress(), "OnOff");
                Boolean isOpen = false;
                if (null != strobj) {
                    if (strobj.toString().equals("1"))
                        isOpen = true;
                }
                holder.powerImage.setChecked(isOpen);
            }
        }

        return view;
    }

    //logicall group error
    private void showGroupLimitDialog() {

        // Shown whenever Constant.setGroupDevices rejects the devices of a group, either from a
        // power tap or a group selection.
        new AlertDialog.Builder(context)
                .setTitle("Group functions limited")
                .setMessage("group feature not available when you are not in the same network with your devices!")
                .setPositiveButton("OK", null)
                .show();
    }

    //显示group修改按钮
    private void showGroupPowerImage(ViewHolder holder) {
        // On the group heading row, the power box is reused as a settings button that opens
        // LightSettingActivity.
        holder.powerImage.setVisibility(View.VISIBLE);
        holder.powerImage.setBackgroundResource(R.drawable.shezhi_icon);
        holder.powerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(context,LightSettingActivity.class);
                context.startActivity(intent);
            }
        });
    }

    /**
     * 特定位置的Item的普通样式
     */
    private void setNormalStatus(View view, ViewHolder holder) {
        // Shared style for group and device rows. It hides the section icon and shows the power
        // box, which title rows hide.
        view.setBackgroundColor(context.getResources().getColor(R.color.table_list_back));
        holder.ItemName.setTextColor(context.getResources().getColor(R.color.table_font));
        holder.TipsImage.setVisibility(View.INVISIBLE);
        holder.powerImage.setVisibility(View.VISIBLE);

        // Only on/off mode leaves the box enabled. Delete and modify modes show their mode icon
        // and disable it, so taps reach the row click instead.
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
        // Heading rows show their section icon and hide the power box entirely.
        view.setBackgroundColor(context.getResources().getColor(R.color.table_section_back));
        holder.ItemName.setTextColor(context.getResources().getColor(R.color.table_font));
        holder.TipsImage.setVisibility(View.VISIBLE);
        holder.powerImage.setVisibility(View.GONE);
    }

    /**
     * 某个分组被点击
     */
    private void onGroupClick(final int position) {
        switch (status) {
            case STATUS_DELETE://删除模式

                    // Asks for confirmation through a custom layout whose own cancel and delete
                    // buttons close the dialog.
                    View view = LayoutInflater.from(context).inflate(R.layout.light_home_left_delete_alert,null);
                    final AlertDialog newAlert=new AlertDialog.Builder(context)
                            .setMessage("Are you sure you want to delete this group？")
                            .setView(view)
                            .create();
                    TextView cancel = (TextView)view.findViewById(R.id.Left_delete_cancel);
                    TextView ok = (TextView)view.findViewById(R.id.Left_delete);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            newAlert.dismiss();
                        }
                    });
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes the group by its database id, then removes list index
                            // position - 1 (the same offset getDeviceGroupsItem uses) and redraws.
                            int id = getDeviceGroupsItem(position).getId();
                            DBOLDeviceGroup dbDeviceGroup = new DBOLDeviceGroup(context);
                            dbDeviceGroup.deleteGroup(id);
                            deviceGroups.remove(position - 1);
                            notifyDataSetChanged();
                            newAlert.dismiss();
                        }
                    });

                newAlert.show();
                break;
            case STATUS_MODIFY:
                // Starts the group editor with request code 5 through the fragment, so the result
                // returns to the fragment. Nothing happens if no fragment was set.
                DBDeviceGroupModel currentGroup = getDeviceGroupsItem(position);
                Intent intent = new Intent(context,ModifyGroupActivity.class);
                intent.putExtra("name", getDeviceGroupsItem(position).getName());
                intent.putExtra("id", currentGroup.getId());
                intent.putExtra("group", currentGroup);
                    if (null != fragment) {
                        fragment.startActivityForResult(intent, 5);
                    }
                break;
            case STATUS_ONOFF:   //根据选择索引得到对应的分组
                // Busy groups ignore selection. On success, the listener receives the group's
                // name, id and model, and the activity redraws its image whether or not a listener
                // is set.
                if(Constant.checkGroupTime(getDeviceGroupsItem(position))<=0){
                    if (!Constant.setGroupDevices(
                            Constant.getGroupDevice(getDeviceGroupsItem(position)))) {
                        showGroupLimitDialog();
                    } else {
                        if (null != leftMenuListener) {
                            leftMenuListener.needClose(getDeviceGroupsItem(position).getName(), getDeviceGroupsItem(position).getId(),getDeviceGroupsItem(position));
                        }
                        ((WifiOutletActivity) context).updateImage();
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

                // Rename dialog for a device, built from a custom layout with its own confirm and
                // cancel buttons.
                View view = LayoutInflater.from(context).inflate(R.layout.light_home_left_modify_alert,null);
               final EditText editText = (EditText)view.findViewById(R.id.name_EditText);
                final TextView btnOK = (TextView)view.findViewById(R.id.EditText_select);
                final TextView btnCancel = (TextView)view.findViewById(R.id.EditText_cancel);
                final  android.support.v7.app.AlertDialog newAlert=new android.support.v7.app.AlertDialog.Builder(context)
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
                        // The trimmed input must be non-blank and must not equal any name
                        // currently in nameList. The text saved is the raw input as typed.
                        if (editText.getText().toString().trim().equals("")){
                            LogUtil.toast(context,"Can not be null");
                        }else if (nameList.contains(editText.getText().toString().trim())){
                            LogUtil.toast(context,"Name cannot be repeated");
                        }else {

                            // The new name goes to both the database and the device's alias. The
                            // list is then redrawn and nameList rebuilt, so the next rename checks
                            // against the new name.
                            DBEquipment.updateEquipName(context, getDevicesItem(position).getMacAddress(), getDevicesItem(position).getDid(), editText.getText().toString());
                            //修改设备别名
                            getDevicesItem(position).setCustomInfo(null, editText.getText().toString());
                            notifyDataSetChanged();
                            refreshName();
                            newAlert.dismiss();
                        }
                    }
                });
                break;
            case STATUS_ONOFF://选中该单个设备

                // Busy devices ignore selection. Otherwise the device becomes the single target,
                // and the listener receives its database name with id 255 and no group model.
                final GizWifiDevice device = getDevicesItem(position);
                if(Constant.checkDeviceTime(device.getMacAddress())<=0) {
                    Constant.setSingleDevice(getDevicesItem(position));
                    if (null != leftMenuListener) {
                        leftMenuListener.needClose(DBEquipment.getEquipName(context, device.getMacAddress(), device.getDid()), 255, null);
                    }
                   ((WifiOutletActivity) context).updateImage();
                }
                break;
        }
    }

    /**
     * 设置分组数据
     */
    public void setDeviceGroups(ArrayList<DBDeviceGroupModel> deviceGroups) {
        // Does not redraw. The caller must call notifyDataSetChanged or setStatus afterwards.
        this.deviceGroups = deviceGroups;
    }

    /**
     * Rebuilds nameList from the names stored in the database, one per current device, not from
     * the aliases shown in the rows.
     */
    private void refreshName(){
        nameList.clear();
        for (GizWifiDevice d:devices){
            String name = DBEquipment.getEquipName(context,d.getMacAddress(),d.getDid());
            nameList.add(name);
        }
    }

    /**
     * Keeps the caller's list by reference and rebuilds nameList immediately, but leaves the
     * redraw to the caller.
     */
    public void setDevices(List<GizWifiDevice> devices) {
        this.devices = devices;
        refreshName();

    }

    /**
     * Changing the mode changes both the row count and the position mapping, so the list is
     * redrawn at once.
     */
    public void setStatus(int status) {
        this.status = status;
        notifyDataSetChanged();
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 保存某个状态
     */
    public  void putisOPen(String key,Boolean status){
        // Records the flag under its key and redraws the list.
        WifiisOpen.put(key, status);
        notifyDataSetChanged();
    }
    /**
     * Child views of one drawer row, cached in the view tag for reuse.
     */
    private class ViewHolder {
        public TextView ItemName;
        public ImageView TipsImage;
        public TextView itemStatus;
        public CheckBox powerImage;
    }

}
