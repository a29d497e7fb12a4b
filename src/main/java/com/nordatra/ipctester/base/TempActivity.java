/*
 * Waits 750 ms, then opens LiveActivity. The login-parameter bundle and the "STREAM_WHICH" bundle
 * are forwarded from this screen's own intent unchanged, and this screen then finishes.
 */
package com.nordatra.ipctester.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.nordatra.ipctester.base.network.LoginParamsHelper;

/**
 * 
 *本界面功能
 *基本上界面没有任何操作，在等待时间的时候后，跳转到LiveActivity
 */
public class TempActivity extends Activity 
{	
	private Bundle bundleLive;//包含loginName（IP地址）、passWord（密码）、port（端口）、protocol（协议）
	private Bundle bundleWhich;//包含stream选择哪个播放，url播放路径
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);		
		// Runs before any setContentView call, as Android requires; this screen never sets a
		// content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//不显示系统ICO 和标题栏
				
		/**
		 *handler延迟跳转到LiveActivity 
		 *传过来bundleLive、bundleWhich到LiveActivity 
		 */
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()//在主线程中执行
			{
				bundleLive = getIntent()//获取传过来的值
						.getBundleExtra(LoginParamsHelper.LOGIN_PARAMS);
				bundleWhich = getIntent()//获取传过来的值
						.getBundleExtra("STREAM_WHICH");

				Intent intent = new Intent(TempActivity.this, LiveActivity.class);
				intent.putExtra(LoginParamsHelper.LOGIN_PARAMS, bundleLive);//压入用户数据
				intent.putExtra("STREAM_WHICH", bundleWhich);	
				startActivity(intent);
				finish();//结束本界面
			}
		}, 750);//延时的毫秒数
	}
}
