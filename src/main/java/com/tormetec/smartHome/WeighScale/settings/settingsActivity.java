/*
 * Settings screen that shows the current unit setting and opens the other screens. Its userModel
 * comes from the "user" intent extra through configActivity, and every navigation passes it on.
 * The four tab icons open another main screen and finish this one. The unit, goal weight and time
 * display rows are started for a result, and onActivityResult swaps in the returned model and
 * redraws the unit label. onResume refreshes the intent extra from the database by user id and
 * calls configActivity again, so the label follows the stored data after any sub-screen closes.
 */
package com.tormetec.smartHome.WeighScale.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetec.smartHome.R;
import com.tormetec.smartHome.WeighScale.Chart.chartActivity;
import com.tormetec.smartHome.WeighScale.history.historyActivity;
import com.tormetec.smartHome.WeighScale.home.homeActivity;
import com.tormetec.smartHome.WeighScale.measure.measureActivity;
import com.tormetec.smartHome.sqlite.DAO.DBUser;
import com.tormetec.smartHome.sqlite.Model.DBUserModel;

public class settingsActivity extends Activity {
    private ImageView home,measure,history,chart,settings;
    private LinearLayout user,height_weight,weight,time_display;
    private TextView unitLabel;
    private DBUserModel userModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_list);
        home = (ImageView)findViewById(R.id.tab_home);
        measure = (ImageView)findViewById(R.id.tab_measure);
        history = (ImageView)findViewById(R.id.tab_history);
        chart = (ImageView)findViewById(R.id.tab_chart);

        settings = (ImageView)findViewById(R.id.tab_set);
        height_weight = (LinearLayout)findViewById(R.id.height_weight);
        weight = (LinearLayout)findViewById(R.id.Goals_Weight);
        time_display = (LinearLayout)findViewById(R.id.TimeDisplay_TimeDisplay);
        user = (LinearLayout)findViewById(R.id.User);
        unitLabel = (TextView)findViewById(R.id.cm_kg);
        // Must run after unitLabel is looked up, since it writes the unit label; it also loads
        // userModel, which every click handler below forwards.
        configActivity();
        // The settings tab icon is switched to its pressed image to mark this as the screen being
        // shown.
        settings.setImageResource(R.mipmap.set_p);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(settingsActivity.this,homeActivity.class);
                intent.putExtra("user",userModel);
                startActivity(intent);
                // Finishing removes this screen, so the tab screens replace one another instead of
                // stacking up under each other.
                finish();
            }
        });
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(settingsActivity.this,historyActivity.class);
                intent.putExtra("user",userModel);
                startActivity(intent);
                finish();
            }
        });
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(settingsActivity.this,chartActivity.class);
                intent.putExtra("user",userModel);
                startActivity(intent);
                finish();
            }
        });

        measure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(settingsActivity.this,measureActivity.class);
                intent.putExtra("user",userModel);
                startActivity(intent);
                finish();
            }
        });

        user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(settingsActivity.this,SetUserList.class);
                intent.putExtra("user",userModel);
                // Started without a result: onResume reloads userModel and the label afterwards.
                startActivity(intent);
            }
        });

        time_display.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(settingsActivity.this,time_displayActivity.class);
                intent.putExtra("user",userModel);
                // The request codes 1, 2 and 3 are not checked in onActivityResult, which handles
                // every RESULT_OK the same way.
                startActivityForResult(intent,3);
            }
        });

        weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(settingsActivity.this,goal_weightActivity.class);
                intent.putExtra("user",userModel);
                startActivityForResult(intent,2);
            }
        });

        height_weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(settingsActivity.this,height_weightActivity.class);
                intent.putExtra("user",userModel);
                startActivityForResult(intent,1);
            }
        });
    }

    /**
     * Reads the model from the current intent and sets the label: type 0 shows "cm/kg", and any
     * other value shows "inch/lb". It is called from both onCreate and onResume.
     */
    protected void configActivity(){
        userModel = (DBUserModel)getIntent().getSerializableExtra("user");
        if(userModel.getHeightWeightType()==0){
            unitLabel.setText("cm/kg");
        }else{
            unitLabel.setText("inch/lb");
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Works on the user as stored, which the user list may have edited meanwhile.
        for (DBUserModel stored : new DBUser(this).getAllUser()) {
            // On a matching id the stored copy replaces the intent extra, so configActivity below
            // picks it up. If no id matches, the extra from the launch or the last refresh stays.
            // If several rows share the id, the last match wins.
            if (stored.getId() == userModel.getId()) getIntent().putExtra("user", stored);
        }
        configActivity();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read without a null check, so any sub-screen returning OK must
        // attach a "user" extra; cancelled results keep the old model.
        if(resultCode ==RESULT_OK){
            userModel = (DBUserModel)data.getSerializableExtra("user");
            // This uses the same mapping as configActivity, so the label changes at once from the
            // returned model, before onResume reloads it.
            if(userModel.getHeightWeightType()==0){
                unitLabel.setText("cm/kg");
            }else{
                unitLabel.setText("inch/lb");
            }
        }
    }
}
