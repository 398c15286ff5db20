/*
 * Lets the user switch the "user" extra's units between inch/lb and cm/kg. onCreate marks the
 * current choice by hiding the other option's check image. Tapping a row writes the new type to
 * the database through DBUser, returns the updated model with RESULT_OK and closes. Back closes
 * without setting a result, so the caller gets RESULT_CANCELED and keeps its own model.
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

public class height_weightActivity extends Activity {
    private TextView Back;
    private DBUserModel userModel;
    private DBUser user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.height_weight);
        user = new DBUser(this);
        // The caller must pass "user": the model is used at once without a null check, and this
        // same object is later saved and returned.
        userModel = (DBUserModel)getIntent().getSerializableExtra("user");
        // Type 1 means inch/lb, so the inch check stays and the cm check is hidden; any other
        // value, such as 0, keeps the cm check and hides the inch one.
        if(userModel.getHeightWeightType() == 1){
            ImageView cm = (ImageView)findViewById(R.id.height_weight_cm);
            cm.setVisibility(View.GONE);
        }else{
            ImageView inch = (ImageView)findViewById(R.id.height_weight_inch);
            inch.setVisibility(View.GONE);
        }
        LinearLayout inch_lb = (LinearLayout)findViewById(R.id.inch_lb);
        LinearLayout cm_kg = (LinearLayout)findViewById(R.id.cm_kg);
        inch_lb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userModel.setHeightWeightType(1);
                // The row is written before returning, so the stored row matches what
                // settingsActivity later reads back by id in onResume.
                user.updateUser(userModel);
                Intent intent = new Intent();
                intent.putExtra("user",userModel);
                // settingsActivity needs RESULT_OK before it reads "user".
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        cm_kg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userModel.setHeightWeightType(0);
                user.updateUser(userModel);
                Intent intent = new Intent();
                intent.putExtra("user",userModel);
                setResult(RESULT_OK,intent);
                finish();
            }
        });

        Back = (TextView)findViewById(R.id.Height_Weight_Back);
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
