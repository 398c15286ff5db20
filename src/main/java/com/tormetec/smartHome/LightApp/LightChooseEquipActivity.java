/*
 * Lets the user pick which groups, single devices or the "all" entry a following screen such as
 * ColorfulActivity should act on. Rows come from the saved groups plus the online Wi-Fi or BLE
 * devices for the current light type. Rows are pre-ticked from the caller's extras and from the
 * sub-device lists kept in Constant. On confirm, the choices are expanded into sets of Wi-Fi
 * devices or BLE DeviceInfo and written back to Constant. For BLE, the chosen lights are also
 * moved into group 0x8011. The chosen groups and isAll are then returned as the activity result.
 */
package com.tormetec.smartHome.LightApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.tormetec.smartHome.LightApp.Adapter.EquipListAdapter;
import com.tormetec.smartHome.LightApp.BLE.BLELightService;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.Util.ToolbarFactory;
import com.tormetec.smartHome.sqlite.DAO.DBDeviceGroup;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LightChooseEquipActivity extends AppCompatActivity {
    private final Context context = this;
    private EquipListAdapter adapter;
    private ListView listView;

    /**
     * Data for EquipListAdapter; only one of equipments or deviceInfos is filled, depending on the
     * light type, and the other stays empty.
     */
    private List<DBDeviceGroupModel> groups = new ArrayList<>();
    private List<GizWifiDevice> equipments = new ArrayList<>();
    private List<DeviceInfo> deviceInfos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupUI();
        loadData();
    }

    private void setupUI(){
        setContentView(R.layout.activity_light_choose_equip);
        ToolbarFactory.setupWithBack(this, getString(R.string.choose_equipment), onMenuItemClickListener);

        ToolbarFactory.setOnBackListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.lv_equipment);
    }

    private void loadData(){
        DBDeviceGroup dbDeviceGroup = new DBDeviceGroup(this);
        // Groups always come from DBDeviceGroup, whatever the light type.
        groups = dbDeviceGroup.getAllGroup();

        if (Constant.getLightType() == LightType.WIFI){
            equipments  = Constant.getInLanWifiDeviceList();
        }else {
            deviceInfos = Constant.getBleOnlineDevices();
        }

        adapter = new EquipListAdapter(this);
        adapter.setData(groups, equipments, deviceInfos);
        listView.setAdapter(adapter);
        //获取上个页面穿过来的参数
        Bundle extras = getIntent().getExtras();
        // Pre-ticks rows from the caller's groups and isAll, plus the sub-device lists Constant
        // kept from the last confirm.
        if (extras != null){
            List<GizWifiDevice> devices = Constant.subWifiDeviceList;
            List<DBDeviceGroupModel> groupModels = (List<DBDeviceGroupModel>) extras.get("groups");
            boolean isAll = extras.getBoolean("isAll", false);
            adapter.setChoice(isAll, groupModels, devices, Constant.getSubBleDeviceInfos());
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap toggles the choice inside the adapter; nothing is applied until the OK
                // menu item.
                adapter.choose(position);
            }
        });
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_ok:
                    //点完成,将选中的设备加入设备组中
                    String psChoose = "您选择了：";
                    // Sets merge devices reached through several groups or picked directly, so
                    // each is held once as far as its equals allows.
                    Set<GizWifiDevice> wifiDevicesSet = new HashSet<>();
                    Set<DeviceInfo> bleDeviceInfosSet = new HashSet<>();
                    boolean isAll = false;
                    ArrayList<DBDeviceGroupModel> groupModels = new ArrayList<>();
                    for (Object object : adapter.getChoice()) {
                        // A group expands to its member devices for the active light type, and is
                        // also kept in groupModels for the result.
                        if (object instanceof DBDeviceGroupModel) {
                            psChoose += ((DBDeviceGroupModel) object).getName();
                            if (Constant.getLightType() == LightType.WIFI){
                                wifiDevicesSet.addAll(Constant.getGroupDevice((DBDeviceGroupModel) object));
                            }else{
                                bleDeviceInfosSet.addAll(Constant.getBLEGroupDeviceInfos((DBDeviceGroupModel) object));
                            }
                            groupModels.add((DBDeviceGroupModel) object);
                        } else if (object instanceof GizWifiDevice) {
                            psChoose += ((GizWifiDevice) object).getMacAddress();
                            wifiDevicesSet.add((GizWifiDevice) object);
                        } else if (object instanceof String){
                            psChoose += object.toString();
                            // Only the string equal to the "all" resource sets isAll and adds
                            // every LAN Wi-Fi device or every known BLE device; psChoose only
                            // feeds the log line.
                            if (object.equals(getString(R.string.all))){
                                isAll = true;
                                if (Constant.getLightType() == LightType.WIFI){
                                    wifiDevicesSet.addAll(Constant.getInLanWifiDeviceList());
                                }else {
                                    bleDeviceInfosSet.addAll(Constant.getBleDeviceInfos());
                                }
                            }
                        } else if (object instanceof DeviceInfo) {
                            psChoose += ((DeviceInfo) object).macAddress;
                            bleDeviceInfosSet.add((DeviceInfo) object);
                        }
                        psChoose += ";";
                    }
                    LogUtil.d("选择的设备:" + psChoose);

                    // BLE group membership is rewritten before the shared Constant lists are
                    // replaced.
                    updateBLEGroup(bleDeviceInfosSet);

                    Intent intent = new Intent();
                    // ColorfulActivity's Wi-Fi path and the next preselection read these shared
                    // lists.
                    Constant.subWifiDeviceList = new ArrayList<>(wifiDevicesSet);
                    Constant.setSubBleDeviceInfos(new ArrayList<>(bleDeviceInfosSet));
                    // These are the extra keys ColorfulActivity reads in onActivityResult.
                    intent.putExtra("groups", groupModels);
                    intent.putExtra("isAll", isAll);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
            }
            // Returns false for every menu item, including after confirming and finishing.
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_group_menu, menu);
        return true;
    }

    //移除老的子组,加入新子组
    public void updateBLEGroup(Set<DeviceInfo> deviceInfoSet){
        // Does nothing for other light types; for BLE it first removes every known device from
        // 0x8011 and then adds only the chosen ones, so unpicked lights leave the group, and it
        // stores 0x8011 as the address ColorfulActivity uses when isAll is false.
        if (Constant.getLightType() == LightType.BLE){
            for (DeviceInfo devSrc: Constant.getBleDeviceInfos()){
                BLELightService.Instance().delGroup(devSrc.meshAddress, 0x8011);
            }
            for (DeviceInfo devSrc: deviceInfoSet){
                BLELightService.Instance().addGroup(devSrc.meshAddress, 0x8011);
            }
            Constant.setSubBLEMeshAddr(0x8011);
        }
    }
}
