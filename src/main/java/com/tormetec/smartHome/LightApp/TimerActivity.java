/*
 * Edits one light timer: a time of day stored as minutes since midnight, a weekday array, an
 * on/off action, a gradient type, and a colour with brightness. The timer starts at the current
 * time or is replaced by a Timer passed in the "timer" extra. The wheel dialog and the SetCycle,
 * SetColorType and SetColor screens each update one field through onActivityResult. Any toolbar
 * menu item returns the edited timer, together with the caller's "index" when extras were given,
 * and finishes. For outlet-type devices the colour row and its separators are hidden.
 */
package com.tormetec.smartHome.LightApp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.LightApp.Timer.SetColorActivity;
import com.tormetec.smartHome.LightApp.Timer.SetColorTypeActivity;
import com.tormetec.smartHome.LightApp.Timer.SetCycleActivity;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.ToolbarFactory;
import com.tormetec.smartHome.tools.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimerActivity extends AppCompatActivity {
    private LinearLayout time;
    private LinearLayout cycle;
    private LinearLayout type;
    private LinearLayout color;
    private TextView timeText;
    private TextView cycleText;
    private TextView typeText;
    private Switch aSwitch;
    ImageView color_circle;
    TextView line1;
    TextView line2;

    AlertDialog newAlert;

    private Timer timer;

    /**
     * Scratch values for the wheel dialog, copied into the timer only when OK is pressed.
     */
    private int time_hour;
    private int time_min;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        time = (LinearLayout) findViewById(R.id.timer_time);
        cycle = (LinearLayout) findViewById(R.id.timer_cycle);
        color = (LinearLayout) findViewById(R.id.timer_color);
        type = (LinearLayout) findViewById(R.id.timer_type);
        line1 = (TextView) findViewById(R.id.timer_line1);
        line2 = (TextView) findViewById(R.id.timer_line2);

        timeText = (TextView) findViewById(R.id.timer_time_textView);
        cycleText = (TextView) findViewById(R.id.timer_cycle_textView);
        typeText = (TextView) findViewById(R.id.timer_type_textView);
        aSwitch = (Switch) findViewById(R.id.timer_switch);
        // setupUI later sets the switch from the timer after the listener is attached, so a timer
        // with isOpenOper false fires the listener and hides the colour row.
        aSwitch.setChecked(true);

        // Outlets hide the colour row and both separator lines, and colorVisitableChange leaves
        // their visibility alone.
        if (Constant.getLightType() == LightType.OUTLET) {
            color.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        }

        //create timer to set initial
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Default timer at the current minute, with all seven weekday flags 0; for example, 07:30
        // gives 7*60+30 = 450.
        timer = new Timer(50, 0, 255, true, hour * 60 + minute, new int[]{0, 0, 0, 0, 0, 0, 0});

        //get timer data from last activity
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Object object = bundle.get("timer");
            if (object != null) {
                // Anything other than a Timer under "timer" is ignored, and the default stays.
                if (object instanceof Timer)
                    timer = (Timer) object;
            }
        }

        color_circle = (ImageView) findViewById(R.id.color_circle);
        // The swatch reads the timer's colour, so it has to run after the intent's timer has
        // replaced the default.
        changeShowColor();

        ToolbarFactory.setupWithBack(this, getString(R.string.timer_title), onMenuItemClickListener);

        //set type
        type.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(TimerActivity.this, SetColorTypeActivity.class);
                // Request codes 2, 3 and 4 each map to one timer field in onActivityResult.
                startActivityForResult(intent, 3);
            }
        });

        //select color
        color.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(TimerActivity.this, SetColorActivity.class);
                // The current colour and brightness are passed in, and the result returns both
                // under the same keys.
                intent.putExtra("color", timer.getColor());
                intent.putExtra("brightness", timer.getBrightness());
                startActivityForResult(intent, 4);
            }
        });

        //open and close time
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                colorVisitableChange(isChecked);
                // The flag is stored even for outlets; only the row visibility change is skipped
                // for them.
                timer.setIsOpenOper(isChecked);
            }
        });

        //select cycle
        cycle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(TimerActivity.this, SetCycleActivity.class);
                startActivityForResult(intent, 2);
            }
        });

        //select time
        time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                View usview = LayoutInflater.from(TimerActivity.this).inflate(R.layout.us_wheel_view, null);
                WheelView left = (WheelView) usview.findViewById(R.id.wheel_view_Left);

                List<String> hours = new ArrayList<>();
                for (int i=0; i<24; i++) hours.add(String.format("%02d", i));
                left.setItems(hours);
                // Minutes since midnight are split into wheel indexes, so 450 gives hour 7 and
                // minute 30. The items run 00-23 and 00-59, so each index equals its value.
                time_hour = timer.getTime() / 60;
                left.setSeletion(time_hour);
                left.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int id, String s) {
                        // The items are zero-padded numbers, so parseInt on "07" gives 7.
                        time_hour = Integer.parseInt(s);
                    }
                });

                WheelView right = (WheelView) usview.findViewById(R.id.wheel_view_Right);
                List<String> minutes = new ArrayList<>();
                for (int i=0; i<60; i++) minutes.add(String.format("%02d", i));
                right.setItems(minutes);
                time_min = timer.getTime() % 60;
                right.setSeletion(time_min);
                right.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int id, String s) {
                        time_min = Integer.parseInt(s);
                    }
                });

                new AlertDialog.Builder(TimerActivity.this).
                        setView(usview).
                        setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without any scrolling, the preselected values from the timer are
                                // saved unchanged.
                                timeText.setText(String.format("%02d", time_hour) + ":" + String.format("%02d", time_min) + " > ");
                                timer.setTime(time_hour * 60 + time_min);
                            }
                        }).show();
            }
        });

        setupUI();
    }

    private void colorVisitableChange(boolean isChecked) {
        if(Constant.getLightType() != LightType.OUTLET){
            if(isChecked) {
                color.setVisibility(View.VISIBLE);
                line2.setVisibility(View.VISIBLE);
            }
            else{
                color.setVisibility(View.GONE);
                line2.setVisibility(View.GONE);
            }
        }
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Any menu item saves: the timer goes into the result, plus the caller's "index"
            // (default -1), but only if the launching intent had extras.
            Intent intent = new Intent();
            intent.putExtra("timer", timer);
            if (getIntent().getExtras() != null)
                intent.putExtra("index", getIntent().getExtras().getInt("index", -1));
            setResult(RESULT_OK, intent);
            TimerActivity.this.finish();
            return false;
        }
    };

    private void changeShowColor() {
        // WiFi colours below 200 are stored doubled, so /2 picks the color24 entry. From 200 up
        // they index hue11, e.g. 209 gives hue11[9]. For BLE, only values below 24 index color24;
        // others show a fixed swatch.
        GradientDrawable myGrad = (GradientDrawable)color_circle.getBackground();
        int showColor;
        if (Constant.getLightType() == LightType.WIFI) {
            int color = timer.getColor();
            if(color<200)
                showColor = LightMainActivity.color24[color/2];
            else
                showColor = LightMainActivity.hue11[color-200];
        }
        else{
            if(timer.getColor()<24)
                showColor = LightMainActivity.color24[timer.getColor()];
            else
                showColor = 0xffbeb618;
        }
        myGrad.setColor(showColor);
    }

    //whether from select or add, including set colorVisitableChange(), setText()
    private void setupUI() {
        // Called once at the end of onCreate, after the listeners are set, so it shows either the
        // default timer or the one passed in.
        timeText.setText(timer.getTimeDisplay() + " > ");
        cycleText.setText(timer.getWeekDisplay() + " > ");
        aSwitch.setChecked(timer.isOpenOper());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.light_timer_menu, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Expects "type" and "time" extras; a missing time gives 360, which is 06:00.
            if (requestCode == 1) {//set type and time
                timeText.setText(data.getStringExtra("type") + " > ");
                timer.setTime(data.getIntExtra("time", 60 * 6));
                newAlert.dismiss();
            } else if (requestCode == 2) {//send week
                cycleText.setText(data.getStringExtra("cycle") + " > ");
                // The week array is stored as returned, and the text is the display string from
                // the cycle screen.
                timer.setWeek(data.getIntArrayExtra("week"));
            } else if (requestCode == 3) {//send light type
                typeText.setText(data.getStringExtra("colorType")+" > ");
                // The gradient value defaults to 0; the screen shows only the returned label, not
                // the value.
                timer.setGradent(data.getIntExtra("value",0));
            } else if (requestCode == 4) {//set Color
                // The colour is set before changeShowColor so the swatch redraws with it. The
                // default 210 gives hue11[10] on WiFi and the fixed swatch on BLE.
                timer.setColor(data.getIntExtra("color",210));
                changeShowColor();
                timer.setBrightness(data.getIntExtra("brightness",80));
            }
        }
    }
}
