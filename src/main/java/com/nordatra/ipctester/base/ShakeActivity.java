/*
 * Lets the user shake the phone to scan for tester WiFi networks, lists the matching names and
 * joins the one tapped. Accelerometer readings start scans, a broadcast receiver rebuilds the list
 * when results arrive, and a tap saves the name, joins it as an open network and closes the
 * screen. The sensor listener and receiver are registered only between onResume and onPause, so
 * scan results that arrive while the screen is hidden are not listed.
 */
package com.nordatra.ipctester.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.nordatra.ipctester.base.utils.WifiConnect;

/**
 * 
 *本界面功能
 *摇一摇搜索测试仪的WiFi，列出搜到的测试仪
 *点击其中一个，保存并连接，回到LiveActivity
 */
public class ShakeActivity extends Activity implements SensorEventListener, AdapterView.OnItemClickListener {

	/**
	 * Compared with the absolute value on each axis; at rest one axis carries gravity of about
	 * 9.8, so holding still stays below it.
	 */
	private static final float SHAKE_THRESHOLD = 15;//任一方向加速度超过此值即为摇动

	private SensorManager mSensorManager;
	private WifiManager mWifiManager;
	private WifiConnect mWifiConnect;
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shake);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		mWifiConnect = new WifiConnect(this);

		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(this);
		unregisterReceiver(mScanReceiver);
		super.onPause();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		// For example values (2, 16.5, 9.8) exceed the threshold on y and start a scan; every
		// reading above it starts another scan while the shake lasts.
		if (Math.abs(values[0]) > SHAKE_THRESHOLD || Math.abs(values[1]) > SHAKE_THRESHOLD
				|| Math.abs(values[2]) > SHAKE_THRESHOLD) {
			mWifiConnect.startScan();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * 扫描结果到达，列出测试仪
	 */
	private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cleared first so the list shows only names from the latest scan.
			mAdapter.clear();
			for (ScanResult result : mWifiManager.getScanResults()) {
				// Keeps only networks matching one of the two tester name patterns.
				if (result.SSID.contains("JUAN_Tester") || result.SSID.startsWith("IPC_Tester")) {
					mAdapter.add(result.SSID);
				}
			}
			if (mAdapter.isEmpty()) {
				Toast.makeText(ShakeActivity.this, R.string.no_device_find, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String ssid = mAdapter.getItem(position);
		// The chosen name is stored under key ssid in the wifi_ssid preferences; commit writes it
		// synchronously before connecting.
		getSharedPreferences("wifi_ssid", MODE_PRIVATE).edit().putString("ssid", ssid).commit();

		// The current network is disabled before the open configuration for the chosen name is
		// added and enabled.
		mWifiManager.disableNetwork(mWifiManager.getConnectionInfo().getNetworkId());
		mWifiConnect.addNetwork(mWifiConnect.CreateWifiInfo(ssid, null, WifiConnect.WifiCipherType.WIFICIPHER_NOPASS));
		finish();
	}
}
