/*
 * Drives a night-light screen where one switch image turns the current lights on or off and a
 * popup of five swatches picks a colour code, always sent at a fixed low brightness. Each command
 * goes either to every device in Constant.subWifiDeviceList over WiFi or to the BLE mesh address
 * from Constant, depending on Constant.getLightType(). The on/off state is read once at startup
 * from the first current WiFi device. The colour code is restored from the "setting" preferences
 * at the end of setupUI and written back in onDestroy. The group selection arrives through the
 * launching intent or through the LightChooseEquipActivity result.
 */
package com.tormetec.smartHome.LightApp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.tormetec.smartHome.LightApp.BLE.BLELightService;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.ToolbarFactory;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import java.util.ArrayList;
import java.util.List;

public class NightActivity extends AppCompatActivity {
    private final Context context = this;
    private ImageView btnEquipment;
    private ImageView btnColor;
    private ImageView btnSwitch;
    private ImageView switchView;
    /**
     * Flipped only after a switch tap has sent its commands; colour taps send nothing while it is
     * false.
     */
    private boolean isOpen = false;//灯的状态

    /**
     * The groups and the isAll flag are forwarded to LightChooseEquipActivity and replaced from
     * its result; isAll makes setBLEColor address 65535 instead of the sub mesh address.
     */
    private ArrayList<DBDeviceGroupModel> groupModels = new ArrayList<>();
    private boolean isAll = false;

    /**
     * Colour code used by every command. Values under 200 are doubled before writeColor and index
     * color24 for BLE, while 209 is the white swatch. The initializer is overwritten from
     * preferences at the end of setupUI.
     */
    private int currentColor = 209;
    /**
     * Fixed brightness for every command; nothing on this screen changes it, and white on WiFi
     * sends it halved (20/2 = 10).
     */
    private int brightness = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupUI();
    }

    private void setupUI() {
        setContentView(R.layout.activity_night_activity);
        ToolbarFactory.setupWithBack(this, getString(R.string.night_title));
        switchView = (ImageView) findViewById(R.id.btn_night_switch);
        btnSwitch = (ImageView) findViewById(R.id.btn_night_switch_touch);
        btnEquipment = (ImageView) findViewById(R.id.btn_night_equipment);
        btnColor = (ImageView) findViewById(R.id.btn_night_color);
        // The equipment chooser stays hidden, although its listener is still set below.
        btnEquipment.setVisibility(View.INVISIBLE);

        //get data,set switch
        List<GizWifiDevice> list = Constant.getCurrentDevices();
        // With no current devices the switch keeps its layout image and isOpen stays false.
        if (list.size() > 0) {
            GizWifiDevice device = list.get(0);
            Object strOpen = LightWifiData.getDeviceStatus(device.getMacAddress(), "OnOff");
            // Only a status whose string form is "1" counts as on; null or any other value shows
            // the off image.
            if (strOpen != null && strOpen.toString().equals("1")) {
                isOpen = true;
                switchView.setImageResource(R.drawable.light_night_switch_on);

            } else {
                isOpen = false;
                switchView.setImageResource(R.drawable.light_night_switch_off);
            }
        }

        //choose color
        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker(view);
            }
        });
        //open or close light
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image is swapped before the commands are sent, and isOpen is flipped after
                // either branch.
                if (isOpen) {
                    switchView.setImageResource(R.drawable.light_night_switch_off);
                    // Turning off on WiFi writes OnOff false to each sub device; otherwise a
                    // single off goes to the sub mesh address, whatever isAll holds.
                    if (Constant.getLightType() == LightType.WIFI)
                        for (GizWifiDevice device : Constant.subWifiDeviceList)
                            LightWifiData.writeOnoff(device, false);
                    else
                        BLELightService.Instance().setOnOff(Constant.getSubBLEMeshAddr(), false);
                } else {
                    switchView.setImageResource(R.drawable.light_night_switch_on);
                    if (Constant.getLightType() == LightType.WIFI)
                        for (GizWifiDevice device : Constant.subWifiDeviceList) {
                            // Codes below 200 are sent doubled, so blue 16 becomes 32; 200 and up,
                            // such as white 209, go unchanged at half brightness.
                            if(currentColor<200)
                                LightWifiData.writeColor(device, brightness, currentColor * 2);
                            else
                                LightWifiData.writeColor(device, brightness/2, currentColor);
                        }
                    else {
                        // Turning on over BLE sends on, then brightness, then either an RGB value
                        // or, for codes of 100 and above, setHUE(50) followed by brightness again.
                        BLELightService.Instance().setOnOff(Constant.getSubBLEMeshAddr(), true);
                        BLELightService.Instance().setBrightness(Constant.getSubBLEMeshAddr(), brightness);

                        // Codes under 100 index color24 directly, so the swatch codes 3, 10, 16
                        // and 20 pick those entries, while white 209 takes the hue path.
                        if (currentColor < 100)
                            BLELightService.Instance().setRGB(Constant.getSubBLEMeshAddr(), LightMainActivity.color24[currentColor]);
                        else {
                            BLELightService.Instance().setHUE(Constant.getSubBLEMeshAddr(), 50);
                            BLELightService.Instance().setBrightness(Constant.getSubBLEMeshAddr(), brightness);
                        }
                    }
                }
                isOpen = !isOpen;
            }
        });
        //choose group or device
        btnEquipment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 is the one onActivityResult handles; the current groups and isAll
                // are passed along to the chooser.
                Intent intent = new Intent(NightActivity.this, LightChooseEquipActivity.class);
                intent.putExtra("groups", groupModels);
                intent.putExtra("isAll", isAll);
                startActivityForResult(intent, 1);
            }
        });

        //get data from intent
        Bundle extras = getIntent().getExtras();
        // Extras from the launching intent replace the defaults, and a missing "isAll" key leaves
        // it false.
        if (extras != null) {
            groupModels = (ArrayList<DBDeviceGroupModel>) extras.get("groups");
            isAll = extras.getBoolean("isAll", false);
        }

        //get color from preference
        SharedPreferences sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
        // Read after the switch state is set, so the saved colour is what the next turn-on sends;
        // the key is the light_color string resource, with 209 (white) as the default.
        currentColor = sharedPreferences.getInt(getString(R.string.light_color), 209);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //store data to preference
        SharedPreferences sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
        // commit() writes synchronously, so the value setupUI reads on the next launch is the last
        // swatch chosen.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(getString(R.string.light_color), currentColor);
        editor.commit();
    }

    //popup color window
    public void showColorPicker(View view) {
        // Inflated fresh on every tap. All five swatches share mOnClickListener, which sets
        // currentColor and sends it only while the light is on.
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.popup_night_color_layout, null);

        View btnBlue = contentView.findViewById(R.id.night_color_blue);
        View btnYellow = contentView.findViewById(R.id.night_color_yellow);
        View btnWhite = contentView.findViewById(R.id.night_color_white);
        View btnMauve = contentView.findViewById(R.id.night_color_mauve);
        View btnAzure = contentView.findViewById(R.id.night_color_azure);
        btnBlue.setOnClickListener(mOnClickListener);
        btnYellow.setOnClickListener(mOnClickListener);
        btnWhite.setOnClickListener(mOnClickListener);
        btnMauve.setOnClickListener(mOnClickListener);
        btnAzure.setOnClickListener(mOnClickListener);

        // The final true makes the popup focusable, and the background drawable lets a touch
        // outside it dismiss it.
        PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.clear));

        // The offsets are in pixels and place the popup to the left of and above the colour
        // button.
        popupWindow.showAsDropDown(view, -300, -400);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each case sets a colour code and sends it only if isOpen: WiFi writes the doubled
            // code at full brightness to each sub device, and BLE goes through setBLEColor with
            // the color24 entry. White differs: WiFi gets 209 unchanged at half brightness, and
            // BLE gets 0, which setBLEColor turns into setHUE(50).
            switch (view.getId()) {
                case R.id.night_color_blue:
                    currentColor = 16;
                    if (isOpen)
                        if (Constant.getLightType() == LightType.WIFI)
                            for (GizWifiDevice device : Constant.subWifiDeviceList) {
                                LightWifiData.writeColor(device, brightness, currentColor * 2);
                            }
                        else
                            setBLEColor(LightMainActivity.color24[currentColor]);
                    break;
                case R.id.night_color_yellow:
                    currentColor = 3;
                    if (isOpen)
                        if (Constant.getLightType() == LightType.WIFI)
                            for (GizWifiDevice device : Constant.subWifiDeviceList) {
                                LightWifiData.writeColor(device, brightness, currentColor * 2);
                            }
                        else
                            setBLEColor(LightMainActivity.color24[currentColor]);
                    break;
                case R.id.night_color_white:
                    currentColor = 209;
                    if (isOpen)
                        if (Constant.getLightType() == LightType.WIFI)
                            for (GizWifiDevice device : Constant.subWifiDeviceList) {
                                LightWifiData.writeColor(device, brightness / 2, currentColor);
                            }
                        else
                            setBLEColor(0);
                    break;
                case R.id.night_color_mauve:
                    currentColor = 20;//紫色
                    if (isOpen)
                        if (Constant.getLightType() == LightType.WIFI)
                            for (GizWifiDevice device : Constant.subWifiDeviceList) {
                                LightWifiData.writeColor(device, brightness, currentColor * 2);
                            }
                        else
                            setBLEColor(LightMainActivity.color24[currentColor]);
                    break;
                case R.id.night_color_azure:
                    currentColor = 10;//蓝紫
                    if (isOpen) {
                        if (Constant.getLightType() == LightType.WIFI)
                            for (GizWifiDevice device : Constant.subWifiDeviceList) {
                                LightWifiData.writeColor(device, brightness, currentColor * 2);
                            }
                        else
                            setBLEColor(LightMainActivity.color24[currentColor]);
                    }
                    break;
            }
        }
    };

    /**
     * With isAll set, brightness and the colour go to mesh address 65535. Otherwise brightness is
     * sent after the colour. Either way a colour of 0 (white) selects setHUE(50).
     */
    private void setBLEColor(int color) {
        if (isAll) {
            BLELightService.Instance().setBrightness(65535, brightness);
            if(color!=0) BLELightService.Instance().setRGB(65535, color);
            else BLELightService.Instance().setHUE(65535, 50);
        } else {
            if(color!=0) BLELightService.Instance().setRGB(Constant.getSubBLEMeshAddr(), color);
            else BLELightService.Instance().setHUE(Constant.getSubBLEMeshAddr(), 50);
            BLELightService.Instance().setBrightness(Constant.getSubBLEMeshAddr(), brightness);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, from the equipment chooser, is handled; a result without extras
        // leaves the current selection.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        groupModels = (ArrayList<DBDeviceGroupModel>) bundle.get("groups");//Transfer selected groups
                        isAll = bundle.getBoolean("isAll", false);
                    }
                    break;
            }
        }
    }
}
