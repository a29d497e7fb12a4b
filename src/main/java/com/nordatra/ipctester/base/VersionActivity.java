/*
 * Shows the app's version name, the connected Wi-Fi SSID and the tester device's model, version
 * and build. onCreate first calls init to create helpers and find views, then reads the current
 * SSID. It fetches XML from PATH only when the SSID matches a tester network, and DomService
 * parses that XML into a Testor whose fields fill the text boxes. All of this, the HTTP request
 * included, runs on the main thread inside onCreate.
 */
package com.nordatra.ipctester.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.nordatra.ipctester.base.domain.Testor;
import com.nordatra.ipctester.base.network.DomService;
import com.nordatra.ipctester.base.utils.HttpUtils;
import com.nordatra.ipctester.base.utils.UtilTool;
import com.nordatra.ipctester.base.utils.WifiConnect;

/**
 * 
 *本界面功能
 *获取本地版本
 *获取相机硬件参数
 *获取WIFI SSID
 *返回前一个界面
 */
public class VersionActivity extends Activity {
	private String ssid;
	/**
	 * Built once at class load from UtilTool.TESTER_ADDRESS.
	 */
	private static final String PATH = "http://" + UtilTool.TESTER_ADDRESS + "/Testor/version";  //获取版本的地址
	private SharedPreferences sp;
	private WifiManager mWifiManager;
	private DomService domService;//域服务，解析数据
	private UtilTool ut;//工具类
	private EditText wifi_ssid;//SSID
	private EditText testor_model;//相机型号
	private EditText testor_version;//相机版本号
	private EditText testor_build;//被系统识别
	private EditText vision_num;//本地版本号
	private Testor testor;//testor实体
	private WifiConnect mWifiConnect;
	private ImageButton return_back;//返回上一个界面
	
	@Override	
	protected void onCreate(Bundle bdl) {
		super.onCreate(bdl);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	//不显示系统ICO 和标题栏
		// permitAll lifts StrictMode's checks, including the ban on network access on the main
		// thread, for the HTTP request made later in onCreate.
		if (Build.VERSION.SDK_INT > 9) {//大于9则把线程策略设为宽松的，允许主线程访问网络
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		setContentView(R.layout.activity_vision);
		init();
		mWifiConnect.startScan();
		
		// Replaces the ssid that init loaded from preferences with the name of the network the
		// device is connected to now.
		ssid = ut.removeQuotationMarks(mWifiManager.getConnectionInfo()//getSSID获得WIFI名字
				.getSSID());
		// If the package lookup throws, the error is printed and the version box keeps its layout
		// text.
		try {//获得当前版本
			vision_num.setText(getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The SSID must contain "JUAN_Tester" or start with "IPC_Tester". Otherwise only a toast
		// is shown and the device fields stay untouched.
		if (!ssid.contains("JUAN_Tester") && !ssid.startsWith("IPC_Tester")) {
			Toast.makeText(this,
					getResources().getString(R.string.network_unavailable_remind),
					Toast.LENGTH_LONG).show();
		} else if (HttpUtils.getXML(PATH) == null) {//获取xml文件
			// Reached when no XML came back: the SSID is shown and the three device fields are
			// cleared.
			wifi_ssid.setText(ssid);//SSID
			testor_model.setText(null);//相机型号
			testor_version.setText(null);//相机版本号
			testor_build.setText(null);//被系统识别
		} else {
			// getXML is called again here for the parse. If parsing throws, testor stays null and
			// only the SSID is filled in.
			try {
				testor = domService.getTestor(HttpUtils.getXML(PATH));//获取到的数据交给解析器解析
			} catch (Exception e) {
				e.printStackTrace();
			}
			wifi_ssid.setText(ssid);
			if (testor != null) {//解析失败时不显示相机信息
				testor_model.setText(testor.getModel());
				testor_version.setText(testor.getVersion());
				testor_build.setText(testor.getBuild());
			}
		}
		return_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {//返回上一个Activity
				finish();
			}
		});
	}

	/**
	 *初始化
	 *sp用于存储SSID
	 *ut工具类
	 *wifi_ssid 接收WIFI_SSID的EditText
	 *testor_model  接收相机型号EditText
	 *testor_version接收相机版本自EditText
	 *testor_build接收被类系统识别的EditText
	 *vision_num接收本地版本的EditText
	 *return_back返回上一层Activity的
	 */
	public void init() {
		// init looks up views, so it must run after setContentView; onCreate also relies on it
		// before using any of these fields.
		ut = new UtilTool();
		mWifiConnect = new WifiConnect(this);
		sp = getSharedPreferences("Wifi_ssid", Activity.MODE_PRIVATE);
		// Falls back to "JUAN_Tester" when nothing is saved; onCreate overwrites this value with
		// the live SSID.
		ssid = sp.getString("ssid", "JUAN_Tester");
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		domService = new DomService();
		wifi_ssid = (EditText) findViewById(R.id.wifi_ssid);
		testor_model = (EditText) findViewById(R.id.testor_model);
		testor_version = (EditText) findViewById(R.id.testor_version);
		testor_build = (EditText) findViewById(R.id.testor_build);
		vision_num = (EditText) findViewById(R.id.vision_num);
		return_back = (ImageButton) findViewById(R.id.return_back);
		return_back.getBackground().setAlpha(0);

	}

	/**
	 * @return 版本名称
	 * @throws Exception
	 */
	public String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是你当前类的包名，0代表的是获取版本信息
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		// versionName is the name declared for this app's own package; flag 0 asks for no extra
		// package details.
		String version = packInfo.versionName;
		return version;
	}

}
