/*
 * Small instance helpers: a one-second sleep, removal of quote or dot characters, and filling a
 * login Bundle that targets the tester address.
 */
package com.nordatra.ipctester.base.utils;

import android.os.Bundle;

import com.nordatra.ipctester.base.network.LoginParamsHelper;

public class UtilTool {
    /** 测试仪地址 host[:port]，可由系统属性 ipctester.address 指定 */
    public static final String TESTER_ADDRESS = System.getProperty("ipctester.address", "192.168.169.1");

    public void spandTimeMethod() {

        try {
            // Blocks the calling thread for one second.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    
    /**
     * For example, "\"Cam\"" becomes "Cam". Null input returns null.
     */
    public String removeQuotationMarks(String ip) {

        String coord = null;

        if (ip != null) {

            coord = ip.replace("\"", "");
            return coord;
        } else {
            ip = null;
        }
        return ip;

    }
    public String removePoint(String ip) {

        String coord = null;

        if (ip != null) {

            coord = ip.replace(".", "");
            return coord;
        } else {
            ip = null;
        }
        return ip;

    }
    /**
     * Fills the bundle for IP-address login: the device name comes from deviceAp, the address is
     * TESTER_ADDRESS, and the user name and password are fixed.
     */
    public void passParameter(Bundle bdl, String deviceAp) {
        LoginParamsHelper.setParam(bdl, LoginParamsHelper.KEY_LOGIN_MODE, LoginParamsHelper.LOGIN_MODE_IPADDR);
        LoginParamsHelper.setParam(bdl, LoginParamsHelper.KEY_DEVICE_NAME, deviceAp);
        LoginParamsHelper.setParam(bdl, LoginParamsHelper.KEY_IPADDR, TESTER_ADDRESS);
        LoginParamsHelper.setParam(bdl, LoginParamsHelper.KEY_IPADDR_USER_NAME, "admin");
        LoginParamsHelper.setParam(bdl, LoginParamsHelper.KEY_IPADDR_PASSWORD, "");
    }
}
