package com.tormetec.smartHome.LightApp.LightSetting;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.Util.ToolbarFactory;

/**
 * Static page with the app name and version. It reuses the help page's layout.
 */
public class AboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		ToolbarFactory.setupWithBack(this, "About us");
		((TextView) findViewById(R.id.link)).setText(getString(R.string.app_name) + "\nVersion " + getVersionName());
	}

	/**
	 * The versionName from the manifest, or "" if the package info cannot be read.
	 */
	private String getVersionName() {
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			return versionName == null ? "" : versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.t(e);
			return "";
		}
	}
}
