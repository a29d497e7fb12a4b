/*
 * Shows the about screen, with a back control and two rows that open the version screen and the
 * settings screen. One click handler serves all three views and picks the action by view id.
 */
package com.nordatra.ipctester.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 
 *本界面功能
 *进入版本信息界面和设置界面
 *返回上一个界面
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView adds content, or the
		// framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		findViewById(R.id.return_back).setOnClickListener(this);
		findViewById(R.id.relativeLayout1).setOnClickListener(this);//版本信息
		findViewById(R.id.relativeLayout2).setOnClickListener(this);//设置
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.return_back) {
			// Back only finishes this activity, returning to whatever screen started it.
			finish();
		} else if (id == R.id.relativeLayout1) {
			startActivity(new Intent(this, VersionActivity.class));
		} else if (id == R.id.relativeLayout2) {
			startActivity(new Intent(this, SettingActivity.class));
		}
	}
}
