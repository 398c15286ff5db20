/*
 * Backs a selectable list with two section headers, one for groups and one for equipment,
 * flattened into a single list of row wrappers. setData builds the rows from database groups,
 * Gizwits devices and mesh device infos, with an "all" row heading the groups. setChoice then
 * marks rows that match given selections, choose toggles a row on tap, and getChoice reads back
 * the data of marked rows. Selection lives only in each wrapper's isChoice flag, so setData must
 * run before setChoice: rebuilding the rows drops every flag.
 */
package com.tormetec.smartHome.LightApp.Adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.sqlite.DAO.DBEquipment;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import java.util.ArrayList;
import java.util.List;

public class EquipListAdapter extends BaseAdapter {
    /**
     * The two header rows. ChooseDataModel does not override equals, so contains on this list
     * matches only these exact objects, which is how headers are told apart from data rows.
     */
    private List<ChooseDataModel> groupTitles = new ArrayList<>();
    /**
     * Rows under the first header: index 0 is the "all" row once setData has run, followed by one
     * row per database group.
     */
    private List<ChooseDataModel> groups = new ArrayList<>();
    /**
     * Rows under the second header: Gizwits devices first, then mesh device infos.
     */
    private List<ChooseDataModel> equipments = new ArrayList<>();
    /**
     * Flattened display list read by getCount, getItem and getView, in the order header, groups,
     * header, equipment. After setData, index 1 is always the "all" row, which choose relies on.
     */
    private List<ChooseDataModel> lists = new ArrayList<>();

    private Context context;
    /**
     * Until setData is called, the list holds only the two headers, back to back.
     */
    public EquipListAdapter(Context context) {
        this.context = context;
        initSectionTitles();
        lists = new ArrayList<>();
        lists.add(groupTitles.get(0));
        lists.addAll(groups);
        lists.add(groupTitles.get(1));
    }

    private void initSectionTitles() {
        groupTitles = new ArrayList<>();
        groupTitles.add(new ChooseDataModel("Groups"));
        groupTitles.add(new ChooseDataModel("Equipments"));
    }

    /**
     * Rebuilds every row, so all earlier selections are cleared; call setChoice afterwards to
     * restore them. None of the three lists may be null, since each is iterated directly.
     */
    public void setData(List<DBDeviceGroupModel> groups, List<GizWifiDevice> equipments, List<DeviceInfo> deviceInfos) {
        this.groups = new ArrayList<>();
        // The localized "all" entry is a plain String row, recognised elsewhere by string
        // comparison.
        this.groups.add(new ChooseDataModel(context.getString(R.string.all)));
        for (DBDeviceGroupModel group : groups) {
            this.groups.add(new ChooseDataModel(group));
        }
        this.equipments = new ArrayList<>();
        for (GizWifiDevice device : equipments) {
            this.equipments.add(new ChooseDataModel(device));
        }
        for (DeviceInfo deviceInfo : deviceInfos) {
            this.equipments.add(new ChooseDataModel(deviceInfo));
        }
        // Example: two groups and three devices give 1 + 1 + 2 + 1 + 3 = 8 rows, with the headers
        // at positions 0 and 4.
        lists = new ArrayList<>();
        lists.add(groupTitles.get(0));
        lists.addAll(this.groups);
        lists.add(groupTitles.get(1));
        lists.addAll(this.equipments);
        notifyDataSetChanged();
    }

    /**
     * Only ever sets flags to true and never clears one, so it suits freshly built rows. A null
     * group or Gizwits list just leaves those rows unmarked.
     */
    public void setChoice(boolean isAll, List<DBDeviceGroupModel> groups, List<GizWifiDevice> equipments, List<DeviceInfo> deviceInfos) {
        for (int i = 0; i < lists.size(); i++) {
            ChooseDataModel model = lists.get(i);
            if (model.data instanceof DBDeviceGroupModel) {
                if (groups != null) {
                    // Groups match through the list's contains, that is, through
                    // DBDeviceGroupModel's own equals.
                    if (groups.contains(model.data)) {
                        model.isChoice = true;
                    }
                }
            }
            else if (model.data instanceof GizWifiDevice) {
                if (equipments != null) {
                    GizWifiDevice device = (GizWifiDevice) model.data;
                    for (GizWifiDevice equipment : equipments) {
                        // Gizwits devices match on device id alone, so a different object for the
                        // same device still counts.
                        if (device.getDid().equals(equipment.getDid())) {
                            model.isChoice = true;
                            break;
                        }
                    }
                }
                else {
                    continue;
                }
            }
            else if (model.data instanceof String) {
                // The "all" row is the only String row, and it is marked only when isAll is true.
                if (model.data.equals(context.getString(R.string.all))) {
                    if (isAll) {
                        model.isChoice = true;
                    }
                }
            }
            else if (model.data instanceof DeviceInfo) {
                if (deviceInfos != null) {
                    for (DeviceInfo deviceInfo : deviceInfos) {
                        // A mesh device must agree on mesh address, mesh UUID and MAC address all
                        // together.
                        if (((DeviceInfo) model.data).meshAddress == deviceInfo.meshAddress &&
                                ((DeviceInfo) model.data).meshUUID == deviceInfo.meshUUID &&
                                deviceInfo.macAddress.equals(((DeviceInfo) model.data).macAddress)) {
                            model.isChoice = true;
                            break;
                        }
                    }
                }
                else {
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A row is data when it is not one of the two header objects; an out-of-range position throws
     * from the list.
     */
    public boolean isData(int position) {
        return !groupTitles.contains(getItem(position));
    }

    /**
     * Tapping "all" toggles it, and selecting it first clears every other row, so "all" stands
     * alone. Tapping any other row toggles it, and selecting it clears "all" at position 1.
     * Example: with "all" marked, tapping a group marks the group and unmarks "all". Taps on
     * headers do nothing.
     */
    public void choose(int position) {
        if (isData(position)) {
            ChooseDataModel item = (ChooseDataModel) getItem(position);
            // groups.get(0) is the "all" row, so this is a string comparison against it; setData
            // must have run.
            if (item.data.equals(groups.get(0).data)) {
                if (lists.get(position).isChoice) {
                    lists.get(position).isChoice = false;
                }
                else {
                    setAllFalse();
                    lists.get(position).isChoice = true;
                }
            }
            else if (item.isChoice) {
                lists.get(position).isChoice = false;
            }
            else {
                lists.get(position).isChoice = true;
                if (lists.get(1).isChoice) {
                    lists.get(1).isChoice = false;
                }
            }
            notifyDataSetChanged();
        }
    }

    private void setAllFalse() {
        for (int i = 0; i < lists.size(); i++) {
            lists.get(i).isChoice = false;
        }
    }

    /**
     * Returns the raw data of marked rows in display order: a mix of the "all" String,
     * DBDeviceGroupModel, GizWifiDevice and DeviceInfo objects, so callers must check types. The
     * list is empty when nothing is marked.
     */
    public List<Object> getChoice() {
        List<Object> datas = new ArrayList<>();
        for (ChooseDataModel data : lists) {
            if (data.isChoice) {
                datas.add(data.data);
            }
        }
        return datas;
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever setData rebuilds the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ChooseDataModel item = (ChooseDataModel) getItem(position);
        // Headers get the section layout with an icon chosen by which of the two headers it is;
        // data rows get the choose layout with a hook image.
        if (groupTitles.contains(item)) {
            v = LayoutInflater.from(context).inflate(R.layout.listview_section_title_layout, null);
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.table_section_back));
            ImageView icon = (ImageView) v.findViewById(R.id.section_icon);
            TextView title = (TextView) v.findViewById(R.id.section_title);
            title.setTextColor(ContextCompat.getColor(context, R.color.table_font));
            title.setTextSize(24);
            title.setText(item.data.toString());
            if (item.equals(groupTitles.get(0))) {
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.light_left_group_back));
            }
            else {
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.light_left_equipment_back));
            }
        }
        else {
            v = LayoutInflater.from(context).inflate(R.layout.listview_item_choose, null);
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.table_list_back));
            TextView title = (TextView) v.findViewById(R.id.lv_item_choose_title);
            title.setTextColor(ContextCompat.getColor(context, R.color.table_font));
            if (item.data instanceof DBDeviceGroupModel) {
                title.setText(((DBDeviceGroupModel) item.data).getName());
            }
            else if (item.data instanceof GizWifiDevice) {
                GizWifiDevice device = ((GizWifiDevice) item.data);
                String mac = device.getMacAddress();
                // Gizwits devices are named from the local equipment table by MAC and device id.
                title.setText(DBEquipment.getEquipName(context, mac, device.getDid()));
            }
            else if (item.data instanceof String) {
                title.setText(item.data.toString());
            }
            else if (item.data instanceof DeviceInfo) {
                DeviceInfo deviceInfo = ((DeviceInfo) item.data);
                String mac = deviceInfo.macAddress;
                title.setText(DBEquipment.getEquipName(context, mac, deviceInfo.macAddress+""));
            }
            ImageView hook = (ImageView) v.findViewById(R.id.lv_item_choose_hook);
            // The hook shows only on marked rows; GONE makes it take no space when hidden.
            if (item.isChoice) {
                hook.setVisibility(View.VISIBLE);
            } else {
                hook.setVisibility(View.GONE);
            }
        }
        return v;
    }

    /**
     * Row wrapper. data holds a header title, the "all" string, or a group or device object;
     * isChoice is the row's selection state, shared by setChoice, choose and getChoice.
     */
    class ChooseDataModel {
        public boolean isChoice = false;
        public Object data;

        public ChooseDataModel(Object data) {
            this.data = data;
        }
    }
}
