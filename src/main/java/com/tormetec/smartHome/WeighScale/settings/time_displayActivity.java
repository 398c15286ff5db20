/*
 * Lets the user choose 24-hour or 12-hour time display for the user in the "user" extra. The
 * current choice is marked by hiding the other option's check image. Tapping a row saves the new
 * type with DBUser, returns the model with RESULT_OK and closes. Back closes with no result, so
 * the caller keeps its model.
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
import com.tormetec.smartHome.sqlite.DAO.DBUser;
import com.tormetec.smartHome.sqlite.Model.DBUserModel;

public class time_displayActivity extends Activity {
    private TextView Back;
    private DBUserModel userModel;
    private DBUser user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_display_list);
        Back = (TextView)findViewById(R.id.TimeDisplay_Back);
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        user = new DBUser(this);
        // The caller must pass "user": the model is read without a null check, and this same
        // object is later saved and returned.
        userModel = (DBUserModel)getIntent().getSerializableExtra("user");
        // Type 1 means 24-hour, matching the hour24 handler below, so the 12-hour check is hidden;
        // any other value hides the 24-hour check instead.
        if(userModel.getTimeDisplayType() == 1){
            ImageView h12 = (ImageView)findViewById(R.id.hour_12);
            h12.setVisibility(View.GONE);
        }else{
            ImageView h24 = (ImageView)findViewById(R.id.hour_24);
            h24.setVisibility(View.GONE);
        }
        LinearLayout hour24 = (LinearLayout)findViewById(R.id.hour24);
        LinearLayout hour12 = (LinearLayout)findViewById(R.id.hour12);
        hour24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userModel.setTimeDisplayType(1);
                // Saved first, then the updated model is returned with RESULT_OK so
                // settingsActivity replaces its copy.
                user.updateUser(userModel);
                Intent intent = new Intent();
                intent.putExtra("user",userModel);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        hour12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 stands for 12-hour, the value that makes onCreate show the 12-hour check the
                // next time this screen opens.
                userModel.setTimeDisplayType(0);
                user.updateUser(userModel);
                Intent intent = new Intent();
                intent.putExtra("user",userModel);
                setResult(RESULT_OK,intent);
                finish();
            }
        });

    }
}
