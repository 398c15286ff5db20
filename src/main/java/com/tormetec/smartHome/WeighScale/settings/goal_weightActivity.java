/*
 * Lets a user pick a goal weight in whole kilograms from a wheel and save it. The user arrives as
 * the "user" extra, and the wheel's selection is written straight into that model. Save stores the
 * model with DBUser.updateUser and hands it back to the caller as the "user" result extra with
 * RESULT_OK. Back closes the screen without saving or setting a result.
 */
package com.tormetec.smartHome.WeighScale.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tormetec.smartHome.R;
import com.tormetec.smartHome.sqlite.DAO.DBUser;
import com.tormetec.smartHome.sqlite.Model.DBUserModel;
import com.tormetec.smartHome.tools.WheelView;

import java.util.ArrayList;
import java.util.List;

public class goal_weightActivity extends Activity {
    private TextView Back, Goal;
    private Button save;
    private DBUser user;
    private DBUserModel userModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goal_weight);
        user = new DBUser(this);
        userModel = (DBUserModel) this.getIntent().getSerializableExtra("user");
        Back = (TextView) findViewById(R.id.Goal_Weight_Back);
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changes already made to userModel are dropped, and the caller gets the default
                // cancelled result.
                finish();
            }
        });
        Goal = (TextView) findViewById(R.id.Goal);
        Goal.setText(userModel.getGoalsWeight() + "KG");
        // The tag holds the goal number that the wheel opens at on the next tap.
        Goal.setTag(userModel.getGoalsWeight());
        Goal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> weights = new ArrayList<>();
                // Entries run from "0KG" to "199KG", so a list position equals its kilogram value.
                for (int i = 0; i < 200; i++) {
                    weights.add(String.valueOf(i) + "KG");
                }
                View outerView = LayoutInflater.from(goal_weightActivity.this).inflate(R.layout.wheel_view, null);
                WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
                wv.setOffset(2);
                wv.setItems(weights);
                // Parsing the tag's string form works with the int stored above and with the value
                // stored by the wheel listener.
                wv.setSeletion(Integer.parseInt(Goal.getTag().toString()));
                wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        Goal.setText(item);
                        Goal.setTag(selectedIndex - 2);
                        userModel.setGoalsWeight(selectedIndex - 2);
                    }
                });
                // OK has no listener because each selection is applied as the wheel moves; the
                // button only closes the dialog.
                new android.app.AlertDialog.Builder(goal_weightActivity.this)
                        .setTitle("Height")
                        .setView(outerView)
                        .setPositiveButton("OK", null)
                        .show();

            }
        });
        save = (Button) findViewById(R.id.save_Goal_Weight);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the whole model that came in, so every stored field other than the goal
                // stays as it was passed in.
                user.updateUser(userModel);
                Intent intent = new Intent();
                intent.putExtra("user", userModel);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
