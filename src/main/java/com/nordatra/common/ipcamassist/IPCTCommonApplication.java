/*
 * Application subclass whose only change is reporting app type 2; final prevents overriding.
 */
package com.nordatra.common.ipcamassist;

import com.nordatra.ipctester.base.IPCTApplication;

public class IPCTCommonApplication extends IPCTApplication {

	@Override
	public final int getAppType() {
		return 2;
	}
}
