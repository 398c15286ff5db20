/*
 * Lets the user build a named group from the devices currently online: GizWifiDevice objects for
 * the Wi-Fi and outlet light types, DeviceInfo objects for BLE, chosen by Constant.getLightType.
 * Each list row toggles a 0/1 flag in selectStyle, which runs parallel to devices. Tapping the
 * toolbar menu item checks the name, collects the flagged devices into list and saves them as a
 * DBDeviceGroupModel. Outlet groups go to the outlet group table and other groups to the common
 * one. For BLE, the new group id is also written to each chosen light before the screen closes.
 */
package com.tormetec.smartHome.LightApp;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.tormetec.smartHome.LightApp.BLE.BLELightService;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.ToolbarFactory;
import com.tormetec.smartHome.sqlite.DAO.DBDeviceGroup;
import com.tormetec.smartHome.sqlite.DAO.DBEquipment;
import com.tormetec.smartHome.sqlite.DAO.DBOLDeviceGroup;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import java.util.ArrayList;
import java.util.List;

public class AddGroupActivity extends AppCompatActivity {

    //组名
    EditText editText;
    ListView listView;
    /**
     * Devices chosen for the new group; the menu handler fills it from devices in index order,
     * taking each index whose flag in selectStyle is 1.
     */
    List<Object> list = new ArrayList<>();
    /**
     * One flag per entry of devices at the same index: 1 means ticked, 0 means not; getView reads
     * it by position, so it must be as long as devices before any row is drawn.
     */
    List<Integer> selectStyle = new ArrayList<>();
    /**
     * The element type depends on the light type, and the adapter casts with the same type test,
     * so both places must stay in step.
     */
    List<Object> devices = new ArrayList<>();

    Adapter adapter;
    Context context;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.left_add_group);

        // The copy fixes this screen's indexes, so changes to the Constant lists while the screen
        // is open do not shift selectStyle against devices.
        if (Constant.getLightType() == LightType.WIFI || Constant.getLightType() == LightType.OUTLET){
            devices = new ArrayList<>(Constant.getInLanWifiDeviceList());
        }else {
            devices = new ArrayList<>(Constant.getBleOnlineDevices());
        }

        editText = (EditText) findViewById(R.id.addGroup_editText);
        context = this;
        listView = (ListView) findViewById(R.id.add_group_list);
        ToolbarFactory.setupWithBack(this, getString(R.string.add_group_title), onMenuItemClickListener);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        // Every device starts unselected; this runs in onCreate, before the list lays out its
        // rows, so getView always finds a flag at its position.
        for (Object object: devices ){
            selectStyle.add(0);
        }
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Trimming makes a whitespace-only name count as empty; the handler returns false and
            // the screen stays open.
            if (editText.getText().toString().trim().equals("")){
                new AlertDialog.Builder(AddGroupActivity.this).setMessage("Group name not null").show();
                return false;
            }

            // Duplicate names are rejected only for outlets, and only against the outlet group
            // table; other light types may reuse a name.
            if (LightType.OUTLET == Constant.getLightType()){
                DBOLDeviceGroup dbOLDeviceGroup = new DBOLDeviceGroup(context);
                List<DBDeviceGroupModel> lists = dbOLDeviceGroup.getAllGroup();
                for (DBDeviceGroupModel model: lists){
                    if (editText.getText().toString().trim().equals(model.getName())){
                        new AlertDialog.Builder(AddGroupActivity.this).setMessage("Name cannot be repeated").show();
                        return false;
                    }
                }
            }

            // Example: with selectStyle [0, 1, 1], the devices at indexes 1 and 2 are appended in
            // that order.
            for (int i = 0; i < selectStyle.size(); i++){
                if (selectStyle.get(i) == 1){
                    list.add(devices.get(i));
                }
            }
            if (list.size() < 1){
                new AlertDialog.Builder(AddGroupActivity.this).setMessage("Select at least one device").show();
                return false;
            }

            Log.d("selectStyle", "selectStyle: " + selectStyle);

            // The untrimmed text is stored, although the checks above compared the trimmed text.
            DBDeviceGroupModel dbDeviceGroupModel = new DBDeviceGroupModel(editText.getText().toString(), list);
            DBDeviceGroup dbDeviceGroup;
            // DBOLDeviceGroup can be held in a DBDeviceGroup variable, so the one newGroup call
            // below writes to whichever table matches the light type.
            if (Constant.getLightType() != LightType.OUTLET){
                dbDeviceGroup = new DBDeviceGroup(AddGroupActivity.this);
            }else {
                dbDeviceGroup = new DBOLDeviceGroup(AddGroupActivity.this);
            }

            int groupID = dbDeviceGroup.newGroup(dbDeviceGroupModel);

            // Only BLE writes the group to the lights themselves, and in that case list holds
            // DeviceInfo, so the cast holds; the OR sets bit 0x8000, so group id 5 is sent as
            // 0x8005.
            if (Constant.getLightType() == LightType.BLE) {
                for (int i = 0; i < list.size(); i++){
                    DeviceInfo info = (DeviceInfo) list.get(i);
                    BLELightService.Instance().addGroup(info.meshAddress, groupID | 0x8000);
                }
            }

            AddGroupActivity.this.finish();
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_group_menu, menu);
        return true;
    }

    /**
     * Draws one row per entry of devices, with a tick that mirrors selectStyle; getItem returns
     * null and item ids are positions.
     */
    public class Adapter extends BaseAdapter {

        //背景色
        int backColor = Color.argb(255, 233, 233, 233);

        @Override
        public int getCount() {
            return devices.size();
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
         * Each call inflates a fresh row instead of reusing convertView, so the click listener and
         * tick are always bound to this position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            //加载每项的布局
            View itemview = LayoutInflater.from(context).inflate(R.layout.light_drawer_item, parent, false);
            //获取控件对象
            TextView ItemName = (TextView) itemview.findViewById(R.id.item_text);

            ImageView itemTipsImage = (ImageView) itemview.findViewById(R.id.item_tipsImage);
            TextView ItemStatus = (TextView) itemview.findViewById(R.id.item_status);
            ItemStatus.setVisibility(View.GONE);
            final CheckBox PowerImage = (CheckBox) itemview.findViewById(R.id.item_powerImage);

            // The label is the name DBEquipment returns for the MAC; Wi-Fi devices also pass their
            // did, while BLE passes the MAC as both arguments.
            String mac = "";
            if (Constant.getLightType() == LightType.WIFI || Constant.getLightType() == LightType.OUTLET){
                GizWifiDevice dev = (GizWifiDevice)devices.get(position);
                mac = dev.getMacAddress();
                mac = DBEquipment.getEquipName(context, mac, dev.getDid());
            }else{
                DeviceInfo deviceInfo = (DeviceInfo) devices.get(position);
                mac = deviceInfo.macAddress;
                mac = DBEquipment.getEquipName(context, mac, mac);
            }
            ItemName.setText(mac);
            PowerImage.setBackgroundResource(R.drawable.hook);
            // A redrawn row shows the flag kept in selectStyle.
            PowerImage.setVisibility(selectStyle.get(position) == 1 ? View.VISIBLE : View.GONE);
            itemview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tick's visibility is the toggle state, and the flag is set to match so
                    // the save handler and redrawn rows see the same choice.
                    if (PowerImage.getVisibility() == View.GONE) {
                        PowerImage.setVisibility(View.VISIBLE);
                        selectStyle.set(position, 1);
                    }else {
                        PowerImage.setVisibility(View.GONE);
                        selectStyle.set(position, 0);
                    }
                }
            });
            return itemview;
        }
    }

}
