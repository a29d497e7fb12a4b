/*
 * Starts the app by turning Wi-Fi on and pinging a host on a worker thread; when the ping succeeds
 * it asks a server for a newer build and offers to download and install it. The update outcome
 * leads to doMethod, unless the user goes through with the download. doMethod picks the next
 * screen and sends a message to mHandler, which runs on the main thread and opens the guide, the
 * live view or a Wi-Fi prompt. The inner Update class owns the version check, the download thread
 * and its own progress handler. Its notice dialog reads the outer updateInfo field, so that field
 * must be set before showNoticeDialog.
 */
package com.nordatra.ipctester.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nordatra.ipctester.base.domain.UpdateInfo;
import com.nordatra.ipctester.base.network.DomService;
import com.nordatra.ipctester.base.network.LoginParamsHelper;
import com.nordatra.ipctester.base.utils.HttpUtils;
import com.nordatra.ipctester.base.utils.UtilTool;
import com.nordatra.ipctester.base.utils.WifiConnect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

@TargetApi(9)
@SuppressLint("NewApi")
public class MainActivity extends Activity{

      public static final String UPDATE_DOMAIN = "update.vendor.example";  
      /**
       * IPADDR is a placeholder: getUpdateInfoFromServer replaces it with the address
       * UPDATE_DOMAIN resolves to, so the request goes to a literal IP on port 8088.
       */
      public static final String UPDATE_URL = "http://IPADDR:8088/ipcamtester/IPCamAssistUpdate.xml";
      public static String downloadUrl = "http://p2p.vendor.example/download/IPCamAssist.php";

	/**
	 * Directory for the downloaded APK. The download runnable creates it with mkdir if it is
	 * absent, which makes only this last level.
	 */
	public static String SAVE_PATH = Environment.getExternalStorageDirectory()+File.separator+"apks"+File.separator;
	
	 /**
	  * Preferences file read by isFirstEnter; any value under KEY_GUIDE_ACTIVITY other than
	  * "false" counts as a first start.
	  */
	 private static final String SHAREDPREFERENCES_NAME = "my_shared";
     private static final String KEY_GUIDE_ACTIVITY = "guide_activity";
     /**
      * Message code for mHandler, kept apart from the SWITH_ values 1 to 3 so each case in
      * handleMessage is distinct.
      */
     private static final int SWITCH_GUIDEACTIVITY = 4;
     
     /**
      * Latest update metadata, set by myThread before showNoticeDialog, which builds its message
      * from this field rather than from Update.info.
      */
     public UpdateInfo updateInfo;
     private WifiManager mWifiManager;
  	 private WifiConnect mWifiConnect;
  	 private String ssid;
  	 private String currentSSID;
  	 
  	 private UtilTool ut;
  	 private SharedPreferences sp;
  	 private ConnectivityManager connectivityManager;
     /**
      * Both Update instances exist only when the app type is not 3: updateManager does the version
      * check and update shows the dialogs. A null updateManager makes myThread skip the update
      * path.
      */
     private Update updateManager;
     private Update update;
     
     private static final int SWITH_LIVE = 1;
	 private static final int SWITH_SEARCH = 2;
	 private static final int SWITH_TOAST = 3;
     
	 /**
	  * When true, doMethod opens GuideActivity instead of the live view.
	  */
	 private boolean mFirst;
	 
	 InetAddress DOMAIN_TO_IP =null;
	 /**
	  * Written on the myThread worker once it prepares its Looper and read on the main thread in
	  * onDestroy, hence volatile. Quitting it lets Looper.loop return so that thread can end.
	  */
	 private volatile Looper mUpdateLooper;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Permits all operations on the main thread under StrictMode, so disk and network calls
		// made there are not flagged.
		if (Build.VERSION.SDK_INT > 9) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		mWifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE); 
		connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		mWifiConnect = new WifiConnect(this);
		ut = new UtilTool();
		
		
		if (IPCTApplication.instance(this).getAppType() != 3) {
			
			updateManager = new Update(this);
			update = new Update(this);
		}
		
        Thread myThread = new Thread(new myThread());//创建子线程 
        myThread.start();                           //启动线程 
        
        mFirst = isFirstEnter(this, this.getClass().getName());

		
	}

	@Override
	protected void onDestroy() {
		// Null when the update check never ran, for example because the ping failed or the app
		// type is 3.
		if (mUpdateLooper != null) {
			mUpdateLooper.quit(); //结束更新检查线程的消息循环
		}
		super.onDestroy();
	}
	
	@SuppressLint("WorldReadableFiles")
	private  boolean isFirstEnter(Context context, String className) {
        // A missing context or class name reports not-first. className is used only for this
        // check, so every caller shares the single flag.
        if (context == null || className == null || "".equalsIgnoreCase(className)) 
            return false;
        @SuppressWarnings("deprecation")
		String mResultStr = context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_WORLD_READABLE).getString(KEY_GUIDE_ACTIVITY, "");
        // The key defaults to the empty string, so a fresh install reads as a first start; any
        // stored value other than "false", compared case-insensitively, does too.
        if (mResultStr.equalsIgnoreCase("false"))
            return false;
        else 
            return true;
    }
	
	/**
	 * Chooses the next screen on a new thread and hands the choice to mHandler, because the
	 * resulting UI action must run on the main thread.
	 */
	public void doMethod(){
		new Thread(new Runnable() { //子线程
			public void run() {
				sp = getSharedPreferences("wifi_ssid",0);
				// Preferred SSID, defaulting to IPC_Tester; it is passed to LiveActivity through
				// init and to connect on retry.
				ssid = sp.getString("ssid", "IPC_Tester");
				WifiInfo info = mWifiManager.getConnectionInfo();
				// getSSID can return the name wrapped in double quotes, hence removeQuotationMarks
				// before comparing.
				currentSSID = (info != null)?info.getSSID():""; //获取当前连接的WiFi信息

				if (mFirst) {
					mHandler.sendEmptyMessage(SWITCH_GUIDEACTIVITY);
				}else{
					
					// With Wi-Fi on the live view opens; with Wi-Fi off, SWITH_TOAST shows a retry
					// dialog instead.
					if(mWifiManager.isWifiEnabled()){
						if (ut.removeQuotationMarks(currentSSID).equals(ssid)) {
							
							mHandler.sendEmptyMessage(SWITH_LIVE);
						}else{
							
							mHandler.sendEmptyMessage(SWITH_LIVE);
						}
					}else {
						mHandler.sendEmptyMessage(SWITH_TOAST);
					}
				} 
			}
		}).start();
	
	}

	/**
	 * Disables the current network and adds an open, passwordless configuration for strSSID. Then,
	 * on a new thread, it runs ut.spandTimeMethod before opening the live view and finishing.
	 */
	private void connect(String strSSID){
		@SuppressWarnings("deprecation")
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		mWifiManager.disableNetwork(mWifiInfo.getNetworkId());
		mWifiConnect.addNetwork(mWifiConnect.CreateWifiInfo(strSSID, null, WifiConnect.WifiCipherType.WIFICIPHER_NOPASS));
		
		
		new Thread(new Runnable(){
			public void run(){
				ut.spandTimeMethod();
				init();
				finish();
				
			}
		}).start();
		
	}

	/**
	 * 跳转到LiveActivity
	 */
	public void init() {
		// Wraps the SSID into a Bundle with ut.passParameter and attaches it under the
		// LoginParamsHelper.LOGIN_PARAMS key.
		Bundle bdl = new Bundle();
		ut.passParameter(bdl, ssid); //包装一下参数，返回一个bundle
		Intent intent = new Intent(this, LiveActivity.class);
		intent.putExtra(LoginParamsHelper.LOGIN_PARAMS, bdl);
		startActivity(intent);
	}
	
	
	@SuppressLint("HandlerLeak") 
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SWITH_LIVE:
				 
				init();
				finish();
				break;
			case SWITH_SEARCH:
				Intent intent = new Intent(MainActivity.this, ShakeActivity.class);
				startActivity(intent);
				finish();
				break;
			case SWITH_TOAST:
			   
				// Cannot be dismissed by touching outside; its only button retries by connecting
				// to the stored ssid.
				AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setTitle(getResources().getString(R.string.title));
				alertDialog.setMessage(getResources().getString(R.string.open_wifi));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.retry),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								connect(ssid);
								dialog.dismiss();
							}
						});
				alertDialog.show();
				break;
			
			case SWITCH_GUIDEACTIVITY:
				Intent guider = new Intent(MainActivity.this, GuideActivity.class);
				startActivity(guider);
				finish();
				
				break;
				
			
			default:
				break;
				
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Self-update: fetches version info over HTTP and compares it with an installed version code.
	 * On consent it downloads the APK while showing progress, then launches the installer.
	 */
	class Update { 

		/**
		 * These codes go to Update's own mHandler, not the activity's, so sharing values with
		 * SWITH_LIVE and SWITH_SEARCH does not clash.
		 */
		private static final int DOWN_UPDATE = 1; 
		private static final int DOWN_OVER = 2; 
		public int versionCode =0; //版本号 

		private Thread downloadThread; //下载线程 
		/**
		 * Set by the download dialog's cancel button; the download loop checks it after each
		 * written chunk and stops.
		 */
		private boolean interceptFlag = false; //中断标志 
		
		private ProgressBar mProgressBar; //进度条
		private Context mContext; 
		private int progress = 0; 
		public UpdateInfo info = null; //更新信息
		private DomService domService = new DomService();

		public Update(Context context) { 
			this.mContext = context; 
		}  
		/**
		 * True only when the server version is strictly greater: installed 5 and server 6 gives
		 * true, while 6 and 6 gives false. Network, parse and package lookup failures propagate as
		 * exceptions.
		 */
		public boolean checkUpdate() throws Exception { 
			//从服务器获取版本信息
			info = getUpdateInfoFromServer(); 

			//获取当前软件版本
			versionCode = getVersionCode(); 

			if (versionCode < info.getVersion()) {
				//版本推荐升级
				return true; 
			}else{
				return false; 
			}
		}
		

		/**
		 * 提示用户是否要升级
		 */
		public void showNoticeDialog() { 

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
			builder.setTitle(getResources().getString(R.string.title)); 
			// Every occurrence of "new" in the please_update string is replaced with the name in
			// the outer updateInfo.
			builder.setMessage(getResources().getString(R.string.please_update).replace("new", updateInfo.getName())); 

			builder.setPositiveButton(getResources().getString(R.string.update), 
					new DialogInterface.OnClickListener() {

						@Override 
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss(); 
							showDownloadDialog();  
						} 
					}); 

			// Later continues the normal startup flow through doMethod.
			builder.setNegativeButton(getResources().getString(R.string.later), 
					new DialogInterface.OnClickListener() { 
						@Override 
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss(); 
							doMethod();
						} 
					}); 

			Dialog noticeDialog = builder.create(); 
			noticeDialog.setCanceledOnTouchOutside(false);
			noticeDialog.show();
		} 


		/**
		 *  下载更新对话框
		 */
		public void showDownloadDialog() { 
			// The bar is kept in mProgressBar so the handler can move it on each DOWN_UPDATE
			// message.
			LayoutInflater inflater = LayoutInflater.from(mContext); 
			View v = inflater.inflate(R.layout.progress, null); 
			mProgressBar = (ProgressBar) v.findViewById(R.id.progress); 

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
			builder.setTitle(getResources().getString(R.string.title)); 
			builder.setView(v); 
			builder.setNegativeButton(getResources().getString(R.string.cancel), 
					new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) { 
					doMethod();
					dialog.dismiss(); 
					interceptFlag = true;
				} 
			}); 
			Dialog downloadDialog = builder.create(); 
			downloadDialog.setCanceledOnTouchOutside(false);
			downloadDialog.show();
			// The download starts as soon as the dialog shows; cancel sets interceptFlag and
			// resumes startup through doMethod.
			downloadApk();
		} 

		private Runnable mdownApkRunnable = new Runnable() { 
			@Override 
			public void run() { 
				try { 
					// Uses downloadUrl directly, not the address resolved for the update check.
					URL url = new URL(downloadUrl);  //通过新建一个URL对象打开连接
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// Divisor for progress: with a length of 2048 and a first read of 1024 bytes,
					// progress becomes 50.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();

					File file = new File(SAVE_PATH); //如果报错 在onCreate方法中加入判断相应权限的代码

					if(!file.exists()){ 
						file.mkdir();   //不存在 创建文件夹
					}
					String apkFile = SAVE_PATH+ "IPCamAssist.apk";
					File ApkFile = new File(apkFile); 
					FileOutputStream fos = new FileOutputStream(ApkFile); //输出流 

					int count = 0;
					byte buf[] = new byte[1024];

					// Each pass reads up to 1024 bytes and posts progress. A read of -1 or 0 posts
					// DOWN_OVER and ends the loop; otherwise the chunk is written and the loop
					// stops if interceptFlag is set.
					do{ 
						int numread = is.read(buf);
						count += Math.max(numread, 0); //读完时numread为-1，不计入
						//计算进度条位置 
						progress = (int) (((float) count / length) * 100);
						//更新进度 
						mHandler.sendEmptyMessage(DOWN_UPDATE); 
						if(numread <= 0){
							//下载完成通知安装
							mHandler.sendEmptyMessage(DOWN_OVER); 
							break; 
						}
						fos.write(buf,0,numread); //把读到的字节写入文件
					}while(!interceptFlag); //点击取消就停止下载

					fos.close(); 
					is.close(); 
				} catch (MalformedURLException e) { 
					e.printStackTrace(); 
				} catch(IOException e){ 
					e.printStackTrace(); 
				} 
			} 
		}; 

		/**
		 * Runs the download on a fresh thread, leaving the UI thread free to show progress.
		 */
		private void downloadApk(){ 
			downloadThread = new Thread(mdownApkRunnable);
			downloadThread.start(); 
		} 

		/**
		 * 从服务器上读取升级所需参数
		 */
		public UpdateInfo getUpdateInfoFromServer() throws Exception{
			
			// An unresolvable domain throws here; myThread catches that, shows the offline toast
			// and continues with doMethod.
			DOMAIN_TO_IP = InetAddress.getByName(UPDATE_DOMAIN);
			
			String realPath = UPDATE_URL .replace("IPADDR", DOMAIN_TO_IP.getHostAddress()) ;
			
			InputStream xml = HttpUtils.getXML(realPath);
			
			// DomService parses the XML stream into the UpdateInfo whose name and version the rest
			// of the class reads.
			return domService.getUpdateInfo(xml);
		} 

		/**
		 *获取当前程序的版本号
		 */
		public int getVersionCode() throws PackageManager.NameNotFoundException{
			//获取软件版本号，对应AndroidManifest.xml下android:versionCode
			return mContext.getPackageManager().getPackageInfo("com.nordatra.ipcamassist", 0).versionCode;
		} 

		@SuppressLint("HandlerLeak")
		private Handler mHandler = new Handler() { 
			public void handleMessage(Message msg) { 
				switch (msg.what) { 
				//正在下载
				case DOWN_UPDATE: 
					mProgressBar.setProgress(progress);
					break;
					//下载结束
				case DOWN_OVER: 
					installApk();
					break; 
				default: 
					break; 
				} 
			}; 
		}; 

		/**
		 * 安装新版本
		 */
		private void installApk(){ 
			String apkFile = SAVE_PATH+ "IPCamAssist.apk";
			File apkfile = new File(apkFile); 
			// Does nothing if the file is missing; otherwise hands it to the system installer
			// through ACTION_VIEW with the APK MIME type.
			if (apkfile.exists()) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
				mContext.startActivity(i);
			}
			 
		} 
	}
	/**
	 * Startup worker that enables Wi-Fi, waits, and tests connectivity with a ping. It then runs
	 * the update check on its own Looper or goes straight to doMethod.
	 */
	class myThread implements Runnable {  
        public void run() {  

            if(!mWifiManager.isWifiEnabled()){
            	mWifiConnect.openWifi();
            }
            try {
        		// Gives Wi-Fi time to come up before the ping.
        		Thread.sleep(4000);//休眠4秒 
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        	String result = "";
        	try {
        		//直接传百度IP地址
				Process process = Runtime.getRuntime().exec(System.getProperty("ipctester.ping", "/system/bin/ping -c 1 -w 10 61.135.169.125"));
				int status = process.waitFor();

				if(status == 0){
					result = "success";
				}else{
					result = "faild";
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
        	if (result.equals("success") && updateManager != null)
            {
                // Looper.prepare lets this worker thread create the Toast and dialogs below;
                // Looper.loop then keeps the thread serving them until onDestroy quits
                // mUpdateLooper.
                Looper.prepare();
                mUpdateLooper = Looper.myLooper();
                try
                {

                   if (updateManager.checkUpdate()) {
                	   sp = getSharedPreferences("shareVersion", MODE_PRIVATE);      
                	   // Fetched again into the outer field because showNoticeDialog reads
                	   // updateInfo. The name and version are then saved to the shareVersion
                	   // preferences.
                	   updateInfo =updateManager.getUpdateInfoFromServer();
                	   update.showNoticeDialog();
                	   sp.edit().putString("AppName", updateInfo.getName()).commit();
                	   sp.edit().putInt("version", updateInfo.getVersion()).commit();
                   } else {
                	   doMethod();
                   }
                }
                catch (Exception e)
                {
                    // Any failure in the check (DNS, HTTP, parsing or package lookup) shows the
                    // offline toast and continues startup.
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.wifi_cannot_onliine), Toast.LENGTH_LONG).show();
                    doMethod();
                }
                Looper.loop();
            }
            else
            { 
            	// Reached when the ping failed or was interrupted, or when the app type left
            	// updateManager null.
            	doMethod();
            } 
	      }     
	}

}
