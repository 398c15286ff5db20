/*
 * Runs the weighing screen: it shows a rotating dial and a detail panel for one body-composition
 * record, fed by a Bluetooth scale. Connection, disconnection and data callbacks from EquipManager
 * are turned into messages on mHandler, which decodes each packet into recordModel, redraws the
 * panel and turns the dial. A self-rescheduling scan message keeps calling DeviceScan until the
 * first data packet marks the scale as connected. The user arrives as the "user" extra, is needed
 * to build the record and compute BMI, and is handed on to whichever tab is opened next.
 */
package com.tormetec.smartHome.WeighScale.measure;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tormetec.smartHome.LightApp.le.DeviceScan;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.WeighScale.Chart.chartActivity;
import com.tormetec.smartHome.WeighScale.EquipManager;
import com.tormetec.smartHome.WeighScale.EquipmentActivity;
import com.tormetec.smartHome.WeighScale.history.historyActivity;
import com.tormetec.smartHome.WeighScale.home.homeActivity;
import com.tormetec.smartHome.WeighScale.settings.settingsActivity;
import com.tormetec.smartHome.sqlite.DAO.DBRecord;
import com.tormetec.smartHome.sqlite.Model.DBRecordModel;
import com.tormetec.smartHome.sqlite.Model.DBUserModel;

import java.util.Date;

public class measureActivity extends Activity {

    /**
     * Detail panel that shows recordModel and offers the save and clear buttons.
     */
    WeightDetailPage weight_detail;

    private ImageView home, measure, history, chart, settings, ivMeasure, ivMeasurePoint;
    private FloatingActionButton btnMeasureBluetooth;

    private ObjectAnimator animator;
    private DBUserModel userModel;
    private DBRecordModel recordModel;
    private Context context;
    private float height = 175;
    /**
     * Last weight in kilograms sent to the dial; setMeasureWeight skips redrawing when the same
     * value comes again.
     */
    private float weight = 0;
    /**
     * Set true only when a data packet arrives and cleared by the disconnect callback; while
     * false, each scan tick starts a new device scan.
     */
    private boolean isConnected = false;

    /**
     * Message codes for mHandler, one per kind of scale event plus the periodic scan tick.
     */
    private final int BLE_GET_DATA = 0;
    private final int BLE_STATE_CHANGE = 1;
    private final int BLE_START_SCAN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_measure);

        context = this;
        weight_detail = (WeightDetailPage) findViewById(R.id.weight_detail);

        //Buttons
        home = (ImageView) findViewById(R.id.tab_home);
        measure = (ImageView) findViewById(R.id.tab_measure);
        history = (ImageView) findViewById(R.id.tab_history);
        chart = (ImageView) findViewById(R.id.tab_chart);
        settings = (ImageView) findViewById(R.id.tab_set);
        ivMeasure = (ImageView) findViewById(R.id.measure_dial);
        ivMeasurePoint = (ImageView) findViewById(R.id.measure_point);
        btnMeasureBluetooth = (FloatingActionButton) findViewById(R.id.measure_bluetooth);
        btnMeasureBluetooth.setBackgroundTintList(getResources().getColorStateList(R.color.bluetooth_icon_color_off));
        setMeasureDialView();

        measure.setImageResource(R.mipmap.measure_p);

        // Each tab passes the same user on and finishes this screen, so back does not return to
        // it.
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(measureActivity.this, homeActivity.class);
                intent.putExtra("user", userModel);
                startActivity(intent);
                finish();
            }
        });
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(measureActivity.this, historyActivity.class);
                intent.putExtra("user", userModel);
                startActivity(intent);
                finish();
            }
        });
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(measureActivity.this, chartActivity.class);
                intent.putExtra("user", userModel);
                startActivity(intent);
                finish();
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(measureActivity.this, settingsActivity.class);
                intent.putExtra("user", userModel);
                startActivity(intent);
                finish();
            }
        });
        btnMeasureBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scale list opens over this screen; back returns here.
                startActivity(new Intent(measureActivity.this, EquipmentActivity.class));
            }
        });

        //Intent user
        userModel = (DBUserModel) getIntent().getSerializableExtra("user");
        // Without a user there is no id for the record and no height for BMI, so the screen closes
        // before any listener or scan is set up.
        if(userModel == null) {
            measureActivity.this.finish();
            Toast.makeText(this, "Please login first.", Toast.LENGTH_SHORT).show();
            return;
        }

        //set detail say is measure page
        recordModel = new DBRecordModel(userModel.getId(), new Date(),0, 0);
        weight_detail.setMode(WeightDetailPage.HOME_MODE);
        weight_detail.setUserModel(userModel);
        weight_detail.setModel(recordModel);
        weight_detail.setSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWeight();
            }
        });
        weight_detail.setClearListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //delete weight
                clearWeight();
                weight_detail.setBodyShow(false);
            }
        });
        // The manager reports events through these listeners, and each one posts a message to
        // mHandler, so all view changes happen in handleMessage.
        EquipManager.getInstance().setOnDataChangerListener(mOnDataChangerListener);
        EquipManager.getInstance().setOnDisconnectListener(mOnDisconnectListener);
        EquipManager.getInstance().setOnConnectListener(mOnConnectListener);
        DeviceScan.getInstance().onCreate(context);
        // The first scan tick runs at once; each tick then schedules the next one.
        mHandler.sendEmptyMessage(BLE_START_SCAN);
    }

    @Override
    protected void onResume() {
        super.onResume();

        DeviceScan.getInstance().onResume();
        // Adds a scan tick two minutes out; onPause removes every pending tick, so leaving the
        // screen stops the scan loop.
        mHandler.sendEmptyMessageDelayed(BLE_START_SCAN, 120000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DeviceScan.getInstance().onPause();
        mHandler.removeMessages(BLE_START_SCAN);
    }

    public void saveWeight() {
        DBRecord dbRecord = new DBRecord(this);
        // The record is stamped with the save time, not the time it was first created or measured.
        recordModel.setDatetime(new Date());
        dbRecord.newRecord(recordModel);
        // The toast is shown after newRecord returns and does not check any result from it.
        Toast.makeText(this.context, "save success", Toast.LENGTH_SHORT).show();
    }

    public void clearWeight() {
        // Turns the dial back to zero and replaces the record with an empty one for the same user,
        // so a later save stores zeros unless new data arrives.
        setMeasureWeight(0);
        recordModel = new DBRecordModel(userModel.getId(), new Date(), 0, 0);
        weight_detail.setModel(recordModel);
    }

    /**
     * Runs on the thread that created the activity, so the listener callbacks can hand it data
     * from any thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BLE_GET_DATA: {
                    byte[] _data = msg.getData().getByteArray("data");

                    // Two-byte values are big-endian with one decimal place, for example bytes
                    // 0x02 and 0xBC give 2*256+188 = 700, so the weight is 70.0.
                    float weight = (_data[4] & 0xFF) * 256 + (_data[5] & 0xFF);
                    weight = (float) (weight / 10.0);

                    //get Fat value
                    float fat = (_data[6] & 0xFF) * 256 + (_data[7] & 0xFF);
                    fat = (float) (fat / 10.0);
                    recordModel.setFat(fat);

                    //get bone
                    float bone = (_data[8] & 0xFF);
                    bone = (float) (bone / 10.0);
                    recordModel.setBone(bone);

                    //肌肉值
                    float muscle = (_data[9] & 0xFF) * 256 + (_data[10] & 0xFF);
                    muscle = (float) (muscle / 10.0);
                    recordModel.setMuscle(muscle);

                    //水分值
                    float water = (_data[12] & 0xFF) * 256 + (_data[13] & 0xFF);
                    water = (float) (water / 10.0);
                    recordModel.setWater(water);

                    //基础代谢
                    float bmr = (_data[14] & 0xFF) * 256 + (_data[15] & 0xFF);
                    recordModel.setBmr(bmr);

                    //calculate BMI
                    float BMI = 0;
                    // Height is stored in centimetres, so for 175 cm and 70.0 kg this gives 1.75 m
                    // and a BMI of 70 / 3.0625 ≈ 22.86.
                    float height = userModel.getHeight() / (float)100.0;
                    BMI = weight/(height*height);
                    LogUtil.d("height " + height + "weight" + weight + "bmi" + BMI);
                    recordModel.setWeight(weight);
                    recordModel.setBmi(BMI);

                    weight_detail.setModel(recordModel);

                    setMeasureWeight(weight);
                    // The body-composition part of the panel is shown only when the first byte is
                    // -50 and a nonzero fat value came in; otherwise the panel keeps its current
                    // visibility.
                    if (_data[0] == -50 && fat != 0) {
                        weight_detail.setBodyShow(true);
                    }

                    // The first data packet after a disconnect marks the scale as connected and
                    // lights the Bluetooth button, which stops further scans.
                    if (!isConnected) {
                        isConnected = true;
                        setBlueToothIsOpen(true);
                    }
                }
                break;
                case BLE_STATE_CHANGE: {
                    Bundle bundle = msg.getData();
                    boolean _state = bundle.getBoolean("state");
                    setBlueToothIsOpen(_state);
                }
                break;
                case BLE_START_SCAN: {
                    // The next tick is scheduled even when connected, so the loop keeps running
                    // until onPause removes it.
                    if (!isConnected) {//判断是否连接设备，有连接设备则不进行扫描
                        DeviceScan.getInstance().onCreate(context);
                        Toast.makeText(context, "start scan",Toast.LENGTH_SHORT).show();
                    }
                    mHandler.sendEmptyMessageDelayed(BLE_START_SCAN, 20000);
                }
                break;
            }
        }
    };

    private EquipManager.OnConnectListener mOnConnectListener = new EquipManager.OnConnectListener() {
        @Override
        public void onConnect(String mac) {

            // The connection request is made before the button turns on, but isConnected stays
            // false until data arrives.
            EquipManager.getInstance().ConnectDevice(mac);
            Message message = new Message();
            message.what = BLE_STATE_CHANGE;
            Bundle bundle = new Bundle();
            bundle.putBoolean("state", true);
            message.setData(bundle);
            mHandler.sendMessage(message);

        }
    };

    private EquipManager.OnDisconnectListener mOnDisconnectListener = new EquipManager.OnDisconnectListener() {
        @Override
        public void onDisconnect(String mac) {
            // Cleared here, off the handler, so the next scan tick starts scanning again right
            // away.
            isConnected = false;
            Message message = new Message();
            message.what = BLE_STATE_CHANGE;
            Bundle bundle = new Bundle();
            bundle.putBoolean("state", false);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    };

    private EquipManager.OnDataChangerListener mOnDataChangerListener = new EquipManager.OnDataChangerListener() {
        @Override
        public void onDataChange(String mac, byte[] data) {
            Message message = new Message();
            message.what = BLE_GET_DATA;
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    };


    /**
     * Only changes the button's tint between the on and off colours.
     */
    public void setBlueToothIsOpen(boolean isOpen) {
        if (isOpen) {
            btnMeasureBluetooth.setBackgroundTintList(getResources().getColorStateList(R.color.bluetooth_icon_color_on));
        } else {
            btnMeasureBluetooth.setBackgroundTintList(getResources().getColorStateList(R.color.bluetooth_icon_color_off));
        }
    }

    /**
     * Maps a weight to a dial angle: the first 20 units take 10 degrees and 20 to 150 take the
     * remaining 260 degrees, at 2 degrees per unit.
     */
    public void setMeasureWeight(float weightKG) {

        //check if need refresh
        if(weightKG == weight) {
            return;
        }

        weight = weightKG;

        // In pound mode the value is converted before clamping, for example 70 kg becomes about
        // 154.3 lb, is clamped to 150 and gives the full 270 degrees.
        if(userModel.getHeightWeightType() == 1) {//if is pound set weight
            weightKG = (float)(weightKG * 2.2046226);
        }

        //keep between 0 - 150
        if(weightKG > 150) weightKG = 150;
        else if(weightKG < 0) weightKG = 0;

        float degrees;
        float dialDegreeStart = 10;
        if (weightKG < 20) {
            degrees = dialDegreeStart * (weightKG / 20.0F);
        } else {
            // For 70 kg in kilogram mode this is 10 + 260 / 130 * 50 = 110 degrees, and 10 kg on
            // the lower branch gives 5 degrees.
            degrees = (float) (dialDegreeStart + (270.0 - dialDegreeStart) / 130 * (weightKG - 20));
        }

        // The angle is negated so the dial turns counter-clockwise as the weight rises.
        setMeasureDialAngle(-degrees);
    }

    public void setMeasureDialAngle(float degree) {
        if (animator != null) {
            animator.cancel();
        }

        // Any running animation is cancelled first, and the new one starts from the dial's current
        // angle, both reduced modulo 360, so a new reading turns the dial from wherever it stopped
        // over one second.
        animator = ObjectAnimator.ofFloat(ivMeasure, "rotation", ivMeasure.getRotation() % 360, degree % 360).setDuration(1000);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Sizes the dial wider than the screen and lets half of it hang below the layout, so only its
     * top arc shows.
     */
    public void setMeasureDialView() {
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // On a 1080-pixel-wide screen the margin is 216, the dial is 1512 square, and its bottom
        // margin of -756 pushes its lower half out of view.
        int dialMargin = screenWidth / 5;

        RelativeLayout.LayoutParams dialParams = (RelativeLayout.LayoutParams) ivMeasure.getLayoutParams();
        dialParams.width = dialMargin * 2 + screenWidth;
        dialParams.height = dialParams.width;
        dialParams.setMargins(-dialMargin, 0, -dialMargin, -dialParams.height / 2);
        ivMeasure.setLayoutParams(dialParams);

        RelativeLayout.LayoutParams pointparam = (RelativeLayout.LayoutParams) ivMeasurePoint.getLayoutParams();
        // The pointer sits a fifth of the screen width above the bottom and is a third of the
        // width tall, for example 216 and 356 pixels on a 1080-pixel screen.
        pointparam.setMargins(0, 0, 0, (int) (screenWidth * 0.20));
        pointparam.height = (int) (screenWidth * 0.33);
        ivMeasurePoint.setLayoutParams(pointparam);

    }
}
