/*
 * Edits an existing device group. The screen lists the devices currently online, pre-ticks the
 * ones already in the group, and on the toolbar menu action saves the new name and the ticked
 * devices. onCreate copies the device list for the current light type, then builds selectStyle in
 * the same order with one 0 or 1 flag per device. The row adapter reads and flips those flags. The
 * menu listener turns ticked indices back into devices, saves the group through the DAO for the
 * light type and, for BLE, re-sends group membership to the mesh before closing.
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

public class ModifyGroupActivity extends AppCompatActivity {

    EditText editText;
    Context context;
    ListView listView;
    DBDeviceGroupModel dbDeviceGroupModel;
    /**
     * Devices ticked at save time, filled only in the menu listener and handed to the group model
     * as its device list.
     */
    List<Object> list = new ArrayList<Object>();
    /**
     * One flag per entry of devices, at the same index: 1 means ticked and 0 means not. onCreate
     * adds exactly one flag per device, so the two lists stay the same length.
     */
    List<Integer> selectStyle = new ArrayList<>();
    /**
     * A copy of the online list taken in onCreate, so indices stay fixed while the screen is open.
     * Entries are GizWifiDevice for WIFI and OUTLET, and DeviceInfo for every other type.
     */
    List<Object> devices = new ArrayList<>();
    Adapter adapter;
    private Toolbar.OnMenuItemClickListener onMenuItemClickListener =
            new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // A blank or whitespace-only name is refused, but the name saved below is the
                    // untrimmed text.
                    if(editText.getText().toString().trim().equals("")){
                        new AlertDialog.Builder(ModifyGroupActivity.this).setMessage("Group name not null").show();
                        return false;
                    }
                    // Turn ticked flags back into devices, e.g. flags [1,0,1] select devices 0 and
                    // 2.
                    for(int i=0;i<selectStyle.size();i++){
                        if(selectStyle.get(i)==1){
                            list.add(devices.get(i));
                        }
                    }
                    if(list.size()<1){
                        new AlertDialog.Builder(ModifyGroupActivity.this).setMessage("Select at least one device").show();
                        return false;
                    }

                    Log.d("selectStyle","selectStyle: "+selectStyle);
                    DBDeviceGroup deviceGroup = null;
                    // OUTLET groups are written through DBOLDeviceGroup and every other type
                    // through DBDeviceGroup, both through the same updeviceGroup call.
                    if (Constant.getLightType() != LightType.OUTLET){
                        deviceGroup = new DBDeviceGroup(ModifyGroupActivity.this);
                    }else {
                        deviceGroup = new DBOLDeviceGroup(ModifyGroupActivity.this);
                    }
                    dbDeviceGroupModel.setName(editText.getText().toString());
                    dbDeviceGroupModel.setDeviceList(list);
                    deviceGroup.updeviceGroup(dbDeviceGroupModel);
                    // For BLE the mesh gets the new membership: the group is first removed from
                    // every listed device, then added to each ticked one. The group address sets
                    // bit 15 on the database id, e.g. id 3 gives 0x8003.
                    if (Constant.getLightType() == LightType.BLE) {
                        for(int i=0;i<devices.size();i++){
                            BLELightService.Instance().delGroup(((DeviceInfo)devices.get(i)).meshAddress,(dbDeviceGroupModel.getId() | 0x8000));
                        }
                        for (int i = 0; i < list.size(); i++) {
                            BLELightService.Instance().addGroup(((DeviceInfo)list.get(i)).meshAddress,(dbDeviceGroupModel.getId() | 0x8000));
                        }
                    }
                    finish();
                    return false;
                }
            };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.left_add_group);
        // WIFI and OUTLET list the Gizwits devices found on the LAN, and every other type lists
        // the online BLE devices.
        if (Constant.getLightType() == LightType.WIFI || Constant.getLightType() == LightType.OUTLET) {
            devices = new ArrayList<>(Constant.getInLanWifiDeviceList());
        } else {
            devices = new ArrayList<>(Constant.getBleOnlineDevices());
        }
        editText = (EditText) this.findViewById(R.id.addGroup_editText);
        // Prefills the name the caller passed as the string extra "name".
        editText.setText(this.getIntent().getStringExtra("name"));
        context = this;
         listView = (ListView) this.findViewById(R.id.add_group_list);
        ToolbarFactory.setupWithBack(
                this,
                getString(R.string.edit_group_title),
                onMenuItemClickListener);
        // The group being edited arrives as the extra "group". This same object is updated and
        // saved, so its id is kept.
        dbDeviceGroupModel = (DBDeviceGroupModel) this.getIntent().getExtras().get("group");
        adapter = new Adapter();
        listView.setAdapter(adapter);
        // A device is ticked when its identifier appears in the group's stored list: the MAC
        // address for BLE-style types, or the Gizwits did for WIFI and OUTLET. The break stops at
        // the first match, so each device adds exactly one flag.
        for(Object device:devices){
            boolean isSave = false;
            for(String mac:dbDeviceGroupModel.getDeviceLists()){
                if(Constant.getLightType()!=LightType.WIFI&&Constant.getLightType()!=LightType.OUTLET){
                    if(String.valueOf(((DeviceInfo)device).macAddress).equals(mac)){
                        selectStyle.add(1);
                        isSave = true;
                        break;
                    }
                }else{
                    if(((GizWifiDevice)device).getDid().equals(mac)){
                        selectStyle.add(1);
                        isSave = true;
                        break;
                    }
                }
            }
            if(!isSave){
                selectStyle.add(0);
            }

        }
    }

    /**
     * One row per device, with the tick state kept in selectStyle rather than in the views.
     */
    public class Adapter extends BaseAdapter {
        int backColor = Color.argb(255, 233, 233, 233);

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored, so each click
            // listener is bound to its own index i.
            View itemview = LayoutInflater.from(context).inflate(R.layout.light_drawer_item, viewGroup, false);
            final TextView ItemName = (TextView) itemview.findViewById(R.id.item_text);
            ImageView tipsImage = (ImageView) itemview.findViewById(R.id.item_tipsImage);
            TextView ItemStatus = (TextView) itemview.findViewById(R.id.item_status);
            ItemStatus.setVisibility(View.GONE);
            final CheckBox PowerImage = (CheckBox) itemview.findViewById(R.id.item_powerImage);
            String title = "";
            // The title is the stored equipment name. For BLE the MAC is passed as both lookup
            // keys, and for Gizwits devices the MAC and the did are passed.
            if(Constant.getLightType()!=LightType.WIFI&&Constant.getLightType()!=LightType.OUTLET){
                title = ((DeviceInfo) devices.get(i)).macAddress;
                title = DBEquipment.getEquipName(context, title, title);
            }else{
                GizWifiDevice dev = (GizWifiDevice) devices.get(i);
                title = DBEquipment.getEquipName(context, dev.getMacAddress(), dev.getDid());
            }
            ItemName.setText(title);
            PowerImage.setBackgroundResource(R.drawable.hook);
            PowerImage.setVisibility(View.GONE);
            itemview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The check box is only an indicator: its visibility is the tick, and each
                    // click flips it and the matching flag together.
                    if (PowerImage.getVisibility() == View.GONE) {
                        PowerImage.setVisibility(View.VISIBLE);
                        selectStyle.set(i,1);
                    } else {
                        PowerImage.setVisibility(View.GONE);
                        selectStyle.set(i,0);
                    }
                }
            });
            // The tick is rebuilt from selectStyle because rows are recreated on scroll and lose
            // any earlier visibility.
            if (selectStyle.get(i) == 1) {
                PowerImage.setVisibility(View.VISIBLE);
            } else {
                PowerImage.setVisibility(View.GONE);
            }
            return itemview;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.modify_group_menu, menu);
        return true;
    }
}
