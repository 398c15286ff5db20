/*
 * Runs a colour-cycling effect on the lights chosen elsewhere, with an on/off switch, a speed
 * popup and a button that opens LightChooseEquipActivity. Wi-Fi targets are read from
 * Constant.subWifiDeviceList. BLE targets are either the fixed address 0xFFFF when isAll is set,
 * or the sub-group mesh address the chooser stores. The chooser is opened with request code 1, and
 * the groups and isAll flag travel there and back under the same extra keys. The speed value
 * currentRate is read from the "setting" preferences at start and written back in onDestroy.
 */
package com.tormetec.smartHome.LightApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.tormetec.smartHome.LightApp.BLE.BLELightService;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.Util.ToolbarFactory;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import java.util.ArrayList;

public class ColorfulActivity extends AppCompatActivity {

    //开关
    private boolean isOpen = false;
    private ImageView colorfulSwitch;
    private View btnSitch;
    private ImageView btnEquipment;
    private ImageView btnRate;
    /**
     * Speed from the popup seekbar, 0 to 100; the start commands scale it, and it is kept across
     * launches in preferences with default 50.
     */
    private int currentRate = 50;

    /**
     * Groups picked in the chooser; isAll records that the "all" entry was chosen, which switches
     * BLE commands to the 0xFFFF address.
     */
    private ArrayList<DBDeviceGroupModel> groupModels = new ArrayList<>();
    private boolean isAll = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colorful);
        ToolbarFactory.setupWithBack(this, getString(R.string.colorful_title));
        setupUI();
    }

    private void setupUI() {
        colorfulSwitch = (ImageView) findViewById(R.id.colorful_switch);
        btnSitch = findViewById(R.id.colorful_switch_touch);
        btnEquipment = (ImageView) findViewById(R.id.btn_colorful_equipment);
        btnRate = (ImageView) findViewById(R.id.btn_colorful_rate);

        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSeekbar(v);
            }
        });
        btnEquipment.setVisibility(View.INVISIBLE);
        btnEquipment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The effect is stopped before the chooser opens, so its targets can change;
                // onActivityResult starts it again.
                endColorful();
                Intent intent = new Intent(ColorfulActivity.this, LightChooseEquipActivity.class);
                intent.putExtra("groups", groupModels);
                intent.putExtra("isAll", isAll);
                startActivityForResult(intent, 1);
            }
        });

        btnSitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image and command follow the old value of isOpen, which is flipped only
                // afterwards.
                if (ColorfulActivity.this.isOpen){
                    colorfulSwitch.setImageResource(R.drawable.colorful_switch_off);
                    endColorful();
                }else{
                    colorfulSwitch.setImageResource(R.drawable.colorful_switch_on);
                    startColorful();
                }
                isOpen = !isOpen;
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Groups and isAll from the starting intent, if any, are later passed to the chooser
            // so it can pre-tick them.
            this.groupModels = (ArrayList<DBDeviceGroupModel>) extras.get("groups");
            this.isAll = extras.getBoolean("isAll", false);
        }

        //缓存数据
        SharedPreferences sharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
        currentRate = sharedPreferences.getInt(getString(R.string.colorful_rate), 50);
    }

    private void startColorful(){
        if (Constant.getLightType() == LightType.WIFI){
            // Wi-Fi speed is currentRate / 10, capped at 9: 55 gives 5, and 100 gives 10, which is
            // capped to 9.
            int rate = currentRate / 10;
            if (rate > 9) rate = 9;
            LogUtil.e(rate + "rate!!!");
            LightWifiData.startColorful(Constant.subWifiDeviceList, rate);
        }else{
            if (this.isAll){
                // BLE speed is (currentRate + 10) / 9 in integer arithmetic: 0 gives 1, 50 gives
                // 6, 100 gives 12.
                BLELightService.Instance().startColorful(0xFFFF, (currentRate + 10) / 9);
            }else {
                BLELightService.Instance().startColorful(Constant.getSubBLEMeshAddr(), (currentRate + 10) / 9);
            }
        }
    }

    /**
     * Chooses targets the same way as startColorful, so stop reaches the devices that were
     * started.
     */
    private void endColorful(){
        if (Constant.getLightType() == LightType.WIFI){
            LightWifiData.stopColorful(Constant.subWifiDeviceList);
        }else {
            if (this.isAll){
                BLELightService.Instance().stopColorful(0xFFFF);
            }else{
                BLELightService.Instance().stopColorful(Constant.getSubBLEMeshAddr());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //缓存数据
        SharedPreferences sharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes synchronously, so the speed is stored before the activity goes away.
        editor.putInt(getString(R.string.colorful_rate), currentRate);
        editor.commit();
    }

    public void showSeekbar(View v){
        View view = LayoutInflater.from(this).inflate(R.layout.popup_seekbar_layout, null);

        AppCompatSeekBar seekBar = (AppCompatSeekBar) view.findViewById(R.id.colorful_seekbar);
        // The range 0 to 100 matches the scaling done in startColorful.
        seekBar.setMax(100);
        seekBar.setProgress(currentRate);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging only updates the stored value; no command is sent until the touch ends.
                currentRate = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The new speed is resent only while the effect is on, so moving the slider while
                // it is off does not start it.
                if (ColorfulActivity.this.isOpen) {
                    startColorful();
                }
            }
        });
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.clear));
        // The popup is placed with fixed pixel offsets from the tapped button.
        popupWindow.showAsDropDown(v, -300, -400);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK replaces groups and isAll; if the bundle is null, the
        // old values stay.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        this.groupModels = (ArrayList<DBDeviceGroupModel>) bundle.get("groups");
                        this.isAll = bundle.getBoolean("isAll", false);
                    }
                    break;
            }
        }

        // Runs after any return, whatever the result code, restarting the effect that was stopped
        // before the chooser opened.
        startColorful();
    }
}
