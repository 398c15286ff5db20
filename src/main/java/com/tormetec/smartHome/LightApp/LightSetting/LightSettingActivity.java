/*
 * Settings screen with three entries that each open another screen: about, help and firmware
 * update. The update entry is shown only when the configured light type is BLE, because it leads
 * to the Bluetooth update screen.
 */
package com.tormetec.smartHome.LightApp.LightSetting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.ToolbarFactory;

public class LightSettingActivity extends AppCompatActivity{
	TextView update_tv, help_tv;
	TextView aboutus_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_light_setting);
		ToolbarFactory.setupWithBack(this, getString(R.string.setting));
		update_tv = (TextView) findViewById(R.id.update);
		help_tv = (TextView) findViewById(R.id.help);
		aboutus_tv = (TextView) findViewById(R.id.aboutus);

		// The entry is hidden with GONE, not removed, so the listener attached below still exists;
		// a GONE view simply cannot be tapped.
		if (Constant.getLightType() != LightType.BLE){
			update_tv.setVisibility(View.GONE);
		}

		aboutus_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LightSettingActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});

		help_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LightSettingActivity.this, HelpActivity.class);
				startActivity(intent);
			}
		});

		// Opens the screen that scans for lights and runs firmware updates.
		update_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LightSettingActivity.this, BLEUpdateActivity.class);
				startActivity(intent);
			}
		});
	}
}
