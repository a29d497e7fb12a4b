/*
 * Wraps the system WiFi manager to switch WiFi on, start scans and join networks. Callers build a
 * configuration with CreateWifiInfo and pass it to addNetwork, which registers it and connects.
 */
package com.nordatra.ipctester.base.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * WiFi的打开、扫描和连接
 */
public class WifiConnect {

    public enum WifiCipherType {
        WIFICIPHER_NOPASS
    }

    private WifiManager mWifiManager;

    public WifiConnect(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean openWifi() {
        // Only asks to enable WiFi when it is off; returns true at once if it is already on.
        return mWifiManager.isWifiEnabled() || mWifiManager.setWifiEnabled(true);
    }

    public boolean startScan() {
        return mWifiManager.startScan();
    }

    /**
     * 添加网络并连接
     */
    public boolean addNetwork(WifiConfiguration config) {
        int netId = mWifiManager.addNetwork(config);
        // Passing true asks the system to disable other networks so this one is joined.
        return mWifiManager.enableNetwork(netId, true);
    }

    public WifiConfiguration CreateWifiInfo(String SSID, String password, WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        // Quotes are stripped and then re-added because the configuration expects the name in
        // double quotes; IPC_Tester_1 becomes "IPC_Tester_1".
        config.SSID = "\"" + SSID.replace("\"", "") + "\"";
        if (type == WifiCipherType.WIFICIPHER_NOPASS) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }
}
