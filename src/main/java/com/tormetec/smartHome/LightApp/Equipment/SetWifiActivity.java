/*
 * Collects the Wi-Fi name and password a bulb or plug should join, and hands them with the chosen
 * pairing mode to ConnectingActivity. Two tabs switch between AirLink and SoftAP. AirLink locks
 * the network field to the phone's current SSID. SoftAP frees that field and, on confirm, first
 * checks that the phone has joined the device's own access point, offering the system Wi-Fi
 * settings if not. The instructions depend on Constant.getLightType() and the mode, a Handler
 * ticking every 100 ms swaps the picture to mimic the device's expected blinking, and each resume
 * fills in the password saved for the SSID.
 */
package com.tormetec.smartHome.LightApp.Equipment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.ToolbarFactory;

import java.util.List;

public class SetWifiActivity extends AppCompatActivity {
    private ImageView operImg;

    /**
     * Each AirLink instruction is built as part 1, then the SSID shown in the account field, then
     * part 2; see showAirLinkComment.
     */
    private final String airLinkLight1 = "Airlink mode, please make sure bulb and mobile phone are close to the “";
    private final String airLinkLight2 = "” wifi router. and make sure the bulb should flash green or slow flash white. if not, turn on/off the bulb couple time until it flash green.";
    private final String softApLight = "SoftAP mode . please make sure the bulb is flashing blue. if not flashing, please turn the device on/off a few times until it start to flash. SSID's prefix is Tikteck- ,and password is 00000000";

    private final String airLinkSocket1 = "Airlink mode , please make sure your plug and mobile phone are close to the “";
    private final String airLinkSocket2 = "” wifi router. and make sure the indicator light is fast flashing. press the button on the plug for 3-7 second to change between fast and slow flashing mode.";
    private final String softApSocket = "SoftAP mode, please make sure the indicator light is slow flashing. press the button on the plug for 3-7 second to change between fast and slow flashing mode. SSID's prefix is Tikteck- ,and password is 00000000";

    private Context context;
    private EditText etWifiAccount;
    private EditText etWifiPwd;
    private TextView AirLink,SoftAP;
    private TextView operComment;
    private Button btnOK;

    String wifiID;
    private WifiManager wifiManager;
    /**
     * Tick counter for the blink animation in showComment, which resets it to 0 at the end of each
     * cycle.
     */
    private int commentCount;

    // 3:AirLink 4:SoftAP
    int type = ConnectingActivity.TYPE_AIRLINK;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_set_wifi);
        AirLink = (TextView)findViewById(R.id.AirLink_btn);
        SoftAP = (TextView)findViewById(R.id.SoftAP_btn);
        operComment = (TextView)findViewById(R.id.setting_light_comment);
        operImg = (ImageView)findViewById(R.id.setting_light_img);


        commentCount = 0;
        ToolbarFactory.setupWithBack(this,"Add Device");

        // AirLink tab: highlights itself, dims SoftAP, and locks the account field back to the
        // SSID read in getCurrentWifi, undoing any edit made under SoftAP.
        AirLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AirLink.setTextColor(Color.parseColor("#ffffff"));
                SoftAP.setTextColor(Color.parseColor("#3669F4"));
                AirLink.setBackground(getResources().getDrawable(R.mipmap.left_blue));
                SoftAP.setBackground(getResources().getDrawable(R.mipmap.right_white));
                type = ConnectingActivity.TYPE_AIRLINK;

                // 把显示的Wifi锁死
                etWifiAccount.setEnabled(false);
                etWifiAccount.setText(wifiID);

                // 更改字符说明
                showAirLinkComment();
            }
        });

        // SoftAP tab: the account field becomes editable, since the phone must be on the device's
        // access point rather than the home network. commentCount is not reset, so the picture
        // carries on from the current tick and the new mode's thresholds apply.
        SoftAP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftAP.setTextColor(Color.parseColor("#ffffff"));
                AirLink.setTextColor(Color.parseColor("#3669F4"));
                SoftAP.setBackground(getResources().getDrawable(R.mipmap.right_blue));
                AirLink.setBackground(getResources().getDrawable(R.mipmap.left_white));
                type = ConnectingActivity.TYPE_SOFTAP;

                // 把EditTextEnable
                etWifiAccount.setEnabled(true);

                // 更改字符说明
                if (Constant.getLightType() == LightType.WIFI) {
                    operComment.setText(softApLight);
                } else {
                    operComment.setText(softApSocket);
                }
            }
        });

        // Order matters: getCurrentWifi fills wifiID, setupUI copies it into the account field,
        // and showAirLinkComment reads that field. The tab listeners above also use etWifiAccount,
        // which only exists once setupUI has run.
        getCurrentWifi();
        setupUI();

        showAirLinkComment();
        // Starts the blink loop; each tick re-posts itself 100 ms later (see handler).
        handler.sendEmptyMessage(0);
    }

    /**
     * Wraps the AirLink instructions around the trimmed account text, e.g. SSID "Home" gives part
     * 1 + "Home" + part 2. OUTLET and any other non-WIFI type get the plug wording.
     */
    private void showAirLinkComment() {
        String strComment;
        if (Constant.getLightType() == LightType.WIFI) {
            strComment = airLinkLight1 + etWifiAccount.getText().toString().trim() + airLinkLight2;
        } else {
            strComment = airLinkSocket1 + etWifiAccount.getText().toString().trim() + airLinkSocket2;
        }
        operComment.setText(strComment);
    }

    /**
     * Advances one 100 ms tick. WIFI bulbs: ticks 1–5 show green (AirLink) or blue (SoftAP), 6–11
     * gray, and tick 12 resets with no image change, a 1.2 s cycle. OUTLET AirLink: 1–2 red, 3–5
     * gray, reset at 6 (0.6 s, fast flash). OUTLET SoftAP: 1–9 red, 10–19 gray, reset at 20 (2 s,
     * slow flash). Any other type only increments the counter.
     */
    private void showComment() {
        commentCount++;
        if (Constant.getLightType() == LightType.WIFI) {
            if (commentCount < 6) {
                if (type == ConnectingActivity.TYPE_AIRLINK) {
                    operImg.setImageResource(R.drawable.light_wifi_green);
                } else {
                    operImg.setImageResource(R.drawable.light_wifi_blue);
                }
            } else if (commentCount < 12) {
                operImg.setImageResource(R.drawable.light_wifi_gray);
            } else {
                commentCount = 0;
            }
        } else if (Constant.getLightType() == LightType.OUTLET) {
            if (type == ConnectingActivity.TYPE_AIRLINK) {
                if (commentCount < 3) {
                    operImg.setImageResource(R.drawable.wifi_red);
                } else if (commentCount < 6) {
                    operImg.setImageResource(R.drawable.wifi_gray);
                } else {
                    commentCount = 0;
                }
            } else {
                if (commentCount < 10) {
                    operImg.setImageResource(R.drawable.wifi_red);
                } else if (commentCount < 20) {
                    operImg.setImageResource(R.drawable.wifi_gray);
                } else {
                    commentCount = 0;
                }
            }
        }
    }




    /**
     * Binds the credential fields and the confirm button. It must run before anything touches
     * etWifiAccount or etWifiPwd, including onResume.
     */
    private void setupUI()
    {
        etWifiPwd = (EditText) findViewById(R.id.et_wifi_pwd);// 密码
        etWifiAccount = (EditText)findViewById(R.id.et_wifi_account);// 帐号
        btnOK = (Button) findViewById(R.id.btn_wifi_ok);// 确定

        etWifiAccount.setText(wifiID);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SoftAP needs the phone to be joined to the device's access point first;
                // otherwise a dialog offers Wi-Fi settings and nothing is launched. AirLink goes
                // straight through.
                if (type == ConnectingActivity.TYPE_SOFTAP && !isConnectedAP()) {
                    showAlertDialog();
                } else {
                    // Passes the trimmed account, the trimmed password and the mode under the keys
                    // "account", "passwd" and "type", then finishes so Back does not return here.
                    Intent intent = new Intent(SetWifiActivity.this, ConnectingActivity.class);
                    intent.putExtra("account", etWifiAccount.getText().toString().trim());
                    intent.putExtra("passwd", etWifiPwd.getText().toString().trim());
                    intent.putExtra("type", type);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
    /**
     * Reads the SSID of the phone's current connection into wifiID, or "" when there is no
     * connection info. Android reports a named SSID wrapped in double quotes, so "\"Home\"" is
     * stripped to "Home"; a value without quotes at both ends is kept as it is.
     */
    public void getCurrentWifi()
    {
        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        wifiID = (info != null) ? info.getSSID() : "";
        if (wifiID.length() > 1
                && wifiID.substring(0, 1).equals("\"")
                && wifiID.substring(wifiID.length() - 1).equals("\""))
        {
            wifiID = wifiID.substring(1, wifiID.length() - 1);
        }
    }

    /**
     * Error dialog for SoftAP when the phone is not on the device's network. The positive button
     * opens system Wi-Fi settings; both buttons dismiss the dialog.
     */
    public void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.ap_not_connect_tips));
        builder.setTitle(getString(R.string.error));

        builder.setPositiveButton(getString(R.string.goto_setting),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        showSetting();

                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Re-reads the SSID on every call, so a network change made in settings since onCreate is
     * seen. It returns true when the name contains either prefix string resource. It also
     * overwrites wifiID, which onResume uses as the password key.
     */
    public boolean isConnectedAP() {
        getCurrentWifi();
        if (wifiID.contains(getString(R.string.wifi_prefix))
                || wifiID.contains(getString(R.string.wifi_prefix2))) {
            return true;
        } else {
            return false;
        }
    }

    public void showSetting() {
        Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
        startActivity(wifiSettingsIntent);
    }

    /**
     * Requests a scan and walks the scan results currently held, unquoting each SSID as
     * getCurrentWifi does and stopping at the first one that contains wifi_prefix.
     */
    public void autoConnect() {
        // 自动连接
        wifiManager.startScan();
        List<ScanResult> results = wifiManager.getScanResults();
        for (ScanResult wifi : results) {
            String wifiID = wifi.SSID;
            if (wifiID.length() > 1 && wifiID.substring(0, 1).equals("\"") && wifiID.substring(wifiID.length() - 1).equals("\"")) {
                wifiID = wifiID.substring(1, wifiID.length() - 1);
            }

            if(wifiID.contains(getString(R.string.wifi_prefix))){
                //指定对应的SSID
                WifiConfiguration wifiConfig = new WifiConfiguration();
                wifiConfig.SSID = wifiID;
                wifiConfig.BSSID = wifi.BSSID;
                break;
            }
        }
    }

    /**
     * Message 0 is one tick. Pending 0 messages are removed before the next is posted, so at most
     * one tick is queued even if 0 is sent twice. Message 1 stops the loop.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    handler.removeMessages(0);
                    showComment();
                    handler.sendEmptyMessageDelayed(0, 100);
                    break;
                case 1:
                    handler.removeMessages(0);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the blink loop with the screen.
        handler.removeMessages(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The password is saved in the "WifiPassword" preferences under the SSID as key; an SSID
        // with nothing saved leaves the field blank.
        SharedPreferences preferences = context.getSharedPreferences("WifiPassword", Context.MODE_PRIVATE);
        String passwd = preferences.getString(wifiID,"");
        etWifiPwd.setText(passwd);
    }
}
