/*
 * Reads and writes login parameters in an Android Bundle for two modes, network name or IP
 * address, using the keys defined here. Reads through getParamString or getParamInt first validate
 * the mode entry and throw when it is absent or unknown, so a Bundle can be read only after its
 * mode is set. copyParams builds a new Bundle holding just the fields a login needs.
 */
package com.nordatra.ipctester.base.network;

import android.os.Bundle;

public class LoginParamsHelper {
	private LoginParamsHelper(){
		
	}
	
	public static final String ACTION_LOGIN = LoginParamsHelper.class.getSimpleName() + " " + "Action";
	
	public static final int LOGIN_MODE_ESSID = 1;
	public static final int LOGIN_MODE_IPADDR = 2;
	
	public static final String LOGIN_PARAMS = LoginParamsHelper.class.getSimpleName() + " " + "Params";
	public static final String KEY_LOGIN_MODE = "login mode";
	
		/**
		 * Which credential keys apply depends on the mode: the ESSID keys in LOGIN_MODE_ESSID, the
		 * IPADDR keys in LOGIN_MODE_IPADDR.
		 */
		public static final String KEY_ESSID = "essid";
		public static final String KEY_IPADDR = "ip address";
		public static final String KEY_ESSID_USER_NAME = "essid user name";
		public static final String KEY_ESSID_PASSWORD = "essid password";
		public static final String KEY_IPADDR_USER_NAME = "ip address user name";
		public static final String KEY_IPADDR_PASSWORD = "ip address password";
		
	public static final String KEY_DEVICE_NAME = "device name";
	public static final String KEY_IPADDR_PORT = "port";
	public static final String KEY_IPADDR_CHANNEL = "ip address channel";
	public static final String KEY_CHANNEL_COUNT = "channel count";
	
	/**
	 * wrap stores the Bundle as given, so setters on the helper write into the caller's Bundle.
	 */
	private Bundle bdl;
	
	public static LoginParamsHelper wrap(Bundle params){
		LoginParamsHelper res = new LoginParamsHelper();
		res.bdl = params;
		return res;
	}
		
	public Bundle getBundle(){
		return bdl;
	}
	public int getMode(){
		return getMode(bdl);
	}
	public void setMode(int mode){
		setParam(bdl, KEY_LOGIN_MODE, mode);
	}
	public void setString(String key, String value){
		setParam(bdl, key, value);
	}
	public String getString(String key){
		return getParamString(bdl, key);
	}
	public void setInt(String key, int value){
		setParam(bdl, key, value);
	}
	public int getInt(String key){
		return getParamInt(bdl, key);
	}
	
	/**
	 * A missing key reads as -1 and falls to the default branch, so any value but 1 or 2 raises
	 * IllegalArgumentException.
	 */
	public static int getMode(Bundle params){
		int mode = params.getInt(KEY_LOGIN_MODE, -1);
		switch (mode){
		case LOGIN_MODE_ESSID:
			return LOGIN_MODE_ESSID;
		case LOGIN_MODE_IPADDR:
			return LOGIN_MODE_IPADDR;
		default:
			throw new IllegalArgumentException("Invalid Bundle as login params");
		}
	}
	public static void setParam(Bundle params, String key, String value){
		params.putString(key, value);
	}
	public static void setParam(Bundle params, String key, int value){
		params.putInt(key, value);
	}
	/**
	 * A missing string comes back as an empty string, never null.
	 */
	public static String getParamString(Bundle params, String key){
		getMode(params);
		String value = params.getString(key);
		return value == null?"":value;
	}
	/**
	 * A missing int reads as 0, Bundle's default.
	 */
	public static int getParamInt(Bundle params, String key){
		getMode(params);
		return params.getInt(key);
	}
	
	/**
	 * Copies the three credential strings of the active mode, then the mode and device name; port
	 * and channel keys are not carried over. For example, IP address mode copies the address, user
	 * name, password, mode 2 and device name, with missing strings stored as empty strings.
	 */
	public static Bundle copyParams(Bundle source){
		Bundle res = new Bundle();
		final int mode = LoginParamsHelper.getParamInt(source, LoginParamsHelper.KEY_LOGIN_MODE);
		String value;
		switch(mode){
		case LOGIN_MODE_ESSID:
			value = getParamString(source, KEY_ESSID);
			setParam(res, KEY_ESSID, value);
			value = getParamString(source, KEY_ESSID_USER_NAME);
			setParam(res, KEY_ESSID_USER_NAME, value);
			value = getParamString(source, KEY_ESSID_PASSWORD);
			setParam(res, KEY_ESSID_PASSWORD, value);
			break;
		case LOGIN_MODE_IPADDR:
			value = getParamString(source, KEY_IPADDR);
			setParam(res, KEY_IPADDR, value);
			value = getParamString(source, KEY_IPADDR_USER_NAME);
			setParam(res, KEY_IPADDR_USER_NAME, value);
			value = getParamString(source, KEY_IPADDR_PASSWORD);
			setParam(res, KEY_IPADDR_PASSWORD, value);
			break;
		default:
			throw new IllegalStateException("Invalid Bundle as login params");
		}
		setParam(res, KEY_LOGIN_MODE, mode);
		String deviceName = LoginParamsHelper.getParamString(source, KEY_DEVICE_NAME);
		setParam(res, KEY_DEVICE_NAME, deviceName);
		return res;
	}
	
}
