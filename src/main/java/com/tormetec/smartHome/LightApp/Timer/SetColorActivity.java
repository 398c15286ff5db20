/*
 * Lets the user set a timer's colour and brightness through a colour wheel, two seek bars and four
 * quick buttons, and returns the final pair to the caller. Each input writes the shared color or
 * brightness field. Wheel touches and quick buttons then redraw the preview block through
 * setColorBlock. The hue bar, the BLE brightness bar and BLE wheel touches also send commands
 * straight to the current lights. onCreate seeds both fields from the launching intent when extras
 * exist, and whatever they hold at the menu click becomes the result.
 */
package com.tormetec.smartHome.LightApp.Timer;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.tormetec.smartHome.LightApp.BLE.BLELightService;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.LightApp.LightMainActivity;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.ToolbarFactory;

/**
 * Picks a timer's colour and brightness and hands both back as "color" and "brightness" extras.
 * Values below 200 are colour-wheel positions read through color24, and values from 200 up are hue
 * steps read through hue11. In BLE mode values below 100 are color24 indexes and values from 100 up
 * are 100 plus the BLE hue step.
 */
public class SetColorActivity extends AppCompatActivity {
    private ImageView btnSwitch;
    ImageView btnTextView;
    private ImageView colorPicker;
    private SeekBar skBrightness;
    private SeekBar skHue;
    //初始化为最白的颜色， 当onCreate时，通过intent获得后才改变
    private int color = 205;
    private int brightness = 50;
    ImageView color_circle;
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, boolean b) {
            // Progress events are handled on the UI thread one by one, so brightness, color and
            // hueProgress and the commands follow the bar in order.
            progressChange(seekBar, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * Each pair of presets lands on the same preview entry. White is BLE 190, read as
     * hue11[(190-100)/10] = hue11[9], or Wi-Fi 209, also hue11[9]. Yellow is 5 or 10, both
     * color24[5]. Blue is 16 or 32, both color24[16]. Red is 0 in both modes. Any other id falls
     * back to 209, and a quick button sends nothing to the lights.
     */
    private View.OnClickListener mOnQuickClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.quick_color_white:
                    color = Constant.getLightType() == LightType.BLE ? 190 : 209;
                    break;
                case R.id.quick_color_yellow:
                    color = Constant.getLightType() == LightType.BLE ? 5 : 10;
                    break;
                case R.id.quick_color_red:
                    color = 0;
                    break;
                case R.id.quick_color_blue:
                    color = Constant.getLightType() == LightType.BLE ? 16 : 32;
                    break;
                default:
                    color = 209;
                    break;
            }
            setLightColor(color);
            setColorBlock();

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_color_choose);
        colorPicker = (ImageView) findViewById(R.id.color_picker);
        btnSwitch = (ImageView) findViewById(R.id.btn_light_switch);
        skBrightness = (SeekBar) findViewById(R.id.bar_brightness);
        skHue = (SeekBar) findViewById(R.id.bar_hue);
        btnTextView = (ImageView) findViewById(R.id.btn_light_switch);
        color_circle = (ImageView)findViewById(R.id.color_circle);
        btnTextView.setVisibility(View.GONE);
        ToolbarFactory.setupWithBack(this,"Color",onMenuItemClickListener);
        //触摸的变换颜色
        colorPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Wi-Fi touches only move color to a wheel position, while any other light type
                // goes through the BLE handler, which also sends the colour.
                if (Constant.getLightType() == LightType.WIFI)
                    colorPickerTouchEvent(event);
                else
                    colorPickerTouchEventBLE(event);
                setColorBlock();
                // Returning true consumes ACTION_DOWN, so the wheel keeps getting the move and up
                // events of the same gesture.
                return true;
            }
        });
        skBrightness.setOnSeekBarChangeListener(onSeekBarChangeListener);
        skHue.setOnSeekBarChangeListener(onSeekBarChangeListener);
        Bundle bundle = getIntent().getExtras();
        // When extras exist, both color and brightness must be present as ints, because each value
        // is cast straight to int.
        if (bundle!=null){
            color = (int)bundle.get("color");
            brightness= (int)bundle.get("brightness");
        }
        //设置进度条
        if (color>=200)
            skHue.setProgress((color-200)*100);
        // Both bars already have the listener, so these setProgress calls run progressChange
        // whenever they move a bar. Brightness 50 gives progress 400, which maps back to 50 and
        // sends nothing. Color 205 gives hue progress 500 if the bar reaches it; its step 5
        // differs from hueProgress 0, so in Wi-Fi mode with a device online, writeColor goes out
        // on opening.
        skBrightness.setProgress((brightness-10)*10);
        setupQuickColor();
    }


    private void setupQuickColor() {
        View btnWhite = findViewById(R.id.quick_color_white);
        View btnYellow = findViewById(R.id.quick_color_yellow);
        View btnRed = findViewById(R.id.quick_color_red);
        View btnBlue = findViewById(R.id.quick_color_blue);
        btnBlue.setOnClickListener(mOnQuickClickListener);
        btnYellow.setOnClickListener(mOnQuickClickListener);
        btnWhite.setOnClickListener(mOnQuickClickListener);
        btnRed.setOnClickListener(mOnQuickClickListener);
    }

    private void setLightColor(int color) {
        this.color = color;
    }


    /**
     * color must keep color/2 inside color24 and color-200 inside hue11. For example, color 10
     * reads color24[5] and color 205 reads hue11[5]. In BLE mode color 5 reads color24[5] and
     * color 150 reads hue11[5].
     */
    private void setColorBlock() {
        View colorBlock;
        colorBlock = findViewById(R.id.show_color);
        int descColor;
        if (Constant.getLightType() == LightType.BLE)
            descColor = color<100 ? LightMainActivity.color24[color] : LightMainActivity.hue11[(color-100)/10];
        else if (color<200)
            descColor = LightMainActivity.color24[color/2];
        else
            descColor = LightMainActivity.hue11[color-200];
        //改变圆形的颜色
        GradientDrawable myGrad = (GradientDrawable) colorBlock.getBackground();
        // show_color's background must be a GradientDrawable for the cast above to work; setColor
        // recolours it and it is set back on the view.
        myGrad.setColor(descColor);
        colorBlock.setBackgroundDrawable(myGrad);
    }

    /**
     * Maps a bar's progress into the shared fields and acts only when the mapped value changes. It
     * never calls setColorBlock, so the preview does not follow the hue bar.
     */
    public void progressChange(SeekBar seekBar, final int progress) {
        switch (seekBar.getId()) {
            case R.id.bar_brightness:
                //将seekBar的值转为10-20的值
                if (brightness != progress / 10 + 10) {
                    // Progress 0 to 9 gives 10 and 400 gives 50, so events inside the same tenth
                    // map to the same value and send nothing.
                    brightness = progress / 10 + 10;
                    if (Constant.getLightType() == LightType.WIFI) {
                        if (Constant.getCurrentDevices().size() != 0) {

                        }
                    } else if (Constant.getLightType() == LightType.BLE) {
                        BLELightService.Instance().setBrightness(Constant.getCurrentMeshAddress(), brightness);
                    }
                    Log.d("liangdu", "liangdu: " + brightness);
                }
                break;
            case R.id.bar_hue:
                Log.d("sewen", "sewen: "+(progress+200));
                if (Constant.getLightType() == LightType.WIFI) {
                    // Wi-Fi hue moves in steps of 100 progress: 350 gives step 3 and color 203,
                    // read as hue11[3], written with the current brightness to each current
                    // device. With no online device, neither hueProgress nor color changes.
                    if (Constant.getOnlineWifiDeviceList().size() != 0 && hueProgress!=progress/100) {
                        hueProgress = progress/100;
                        color = progress/100+200;
                        for (GizWifiDevice wifiDevice : Constant.getCurrentDevices()) {
                            //写色调使用和颜色的写入同样的方法
                            LightWifiData.writeColor(wifiDevice, brightness, color);
                        }
                    }
                } else if (Constant.getLightType() == LightType.BLE) {
                    // BLE hue moves in steps of 10 progress: 57 gives step 5, which is stored as
                    // color 105, and setHUE receives 5.
                    if (hueProgress!=progress/10) {
                        hueProgress = progress/10;
                        color = hueProgress + 100;
                        //蓝牙的色调使用hue的发送方式
                        BLELightService.Instance().setHUE(Constant.getCurrentMeshAddress(), progress / 10);
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Any menu item click returns color and brightness with RESULT_OK and closes the screen.
     */
    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            Log.d("", "onMenuItemClick:check color ");
            Intent intent = new Intent();
            intent.putExtra("color",color);
            intent.putExtra("brightness",brightness);
            setResult(RESULT_OK,intent);
            SetColorActivity.this.finish();
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_group_menu, menu);
        return true;
    }
    /**
     * Last hue step acted on, counted in hundreds of progress for Wi-Fi and tens for BLE. Because
     * it starts at 0, a first move to step 0 sends nothing.
     */
    int hueProgress =0;

    /**
     * Move throttle: true lets the next ACTION_MOVE through, which clears the flag and posts
     * COLOR_LOCK to reopen it 100 ms later. Wi-Fi drags are therefore sampled at most once per 100
     * ms, while down and up events always pass.
     */
    private boolean colorMoveLock = true;
    private final int COLOR_LOCK = 999;
    private Handler colorMoveLockHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            if (message.what == COLOR_LOCK)
                colorMoveLock = true;
            return false;
        }
    });
    public void colorPickerTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (colorMoveLock == false)
                return;
            else {
                colorMoveLock = false;
                colorMoveLockHandler.sendEmptyMessageDelayed(COLOR_LOCK, 100);
            }
        }
        int newColor = color;
        // The centre is half the view's size and the radius is half its height, so on a wide view,
        // touches near the left and right edges are dropped too.
        float x0 = colorPicker.getWidth()/2;
        float y0 = colorPicker.getHeight()/2;
        float x = event.getX();
        float y = event.getY();
        float lx = x-x0;
        float ly = y-y0;
        double distanceFromCenter = Math.sqrt(Math.pow(lx,2)+Math.pow(ly,2));
        if (distanceFromCenter>y0) {//过滤正方形边角区域
            return;
        }
        // The angle runs clockwise from straight up, since screen y grows downward. The quadrant
        // branches place atan(|lx|/|ly|) in 0 to 360. A touch straight right has ly 0, the
        // division gives infinity, and atan yields 90.
        float tan = Math.abs(lx)/Math.abs(ly);
        float angle = (float)Math.toDegrees(Math.atan(tan));
        if (lx>0) {
            if (ly>0) {
                angle = 180-angle;
            }
        } else {
            if (ly<0) {
                angle = 360-angle;
            } else {
                angle += 180;
            }
        }
        // Each position spans 7.5 degrees, so 90 gives 12, which setColorBlock reads as
        // color24[6]. Straight up comes out as 360, giving 48, which wraps to 0. A touch exactly
        // at the centre gives 0/0, and the NaN angle casts to 0.
        int sector = (int)(angle*48/360);
        if (sector>=48) {
            sector = 0;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN || color!=sector) {
            color = sector;
        }
    }
    /**
     * Turns a BLE wheel touch into a color24 index and sends it at once with setRGB. There is no
     * move throttle, so every event inside the wheel sends.
     */
    public void colorPickerTouchEventBLE(MotionEvent event) {
        float x0 = colorPicker.getWidth()/2;
        float y0 = colorPicker.getHeight()/2;
        float x = event.getX();
        float y = event.getY();
        float lx = x-x0;
        float ly = y-y0;
        double distanceFromCenter = Math.sqrt(Math.pow(lx,2)+Math.pow(ly,2));
        if (distanceFromCenter>y0) {//过滤正方形边角区域
            return;
        }
        float tan = Math.abs(lx)/Math.abs(ly);
        float angle = (float)Math.toDegrees(Math.atan(tan));
        if (lx>0) {
            if (ly>0) {
                angle = 180-angle;
            }
        } else {
            if (ly<0) {
                angle = 360-angle;
            } else {
                angle += 180;
            }
        }
        // Positions span 16 degrees, so 0 to 360 gives 0 to 22, and 22 wraps to 0. Then 13 to 15
        // shift up one and 5 to 6 shift down one, so 90 degrees gives 5 and ends at 4. This
        // handler never stores 6 or 13 and stays at or below 21.
        int sector = (int)(angle/16);
        if (sector>=22) {
            sector = 0;
        }
        else if (sector==13||sector==14||sector==15) {
            sector++;
        }
        else if (sector==6||sector==5) {
            sector--;
        }
        color = sector;
        BLELightService.Instance().setRGB(Constant.getCurrentMeshAddress(),LightMainActivity.color24[color]);
    }
    private void changeShowColor() {

        GradientDrawable myGrad = (GradientDrawable) color_circle.getBackground();
        int showColor;
        if (color < 24)
            showColor = LightMainActivity.color24[color];
        else showColor = -4278760;
        myGrad.setColor(showColor);
        if (Constant.getLightType() == LightType.WIFI)
            for (GizWifiDevice gizWifiDevice : Constant.getCurrentDevices())
                LightWifiData.writeColor(gizWifiDevice, brightness, color);
    }
}
