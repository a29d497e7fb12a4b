/*
 * Base for the app's Application classes, each of which reports its own type through getAppType.
 */
package com.nordatra.ipctester.base;

import android.app.Application;
import android.content.Context;

/**
 * 应用基类，各版本的Application给出自己的类型
 */
public abstract class IPCTApplication extends Application {

	public abstract int getAppType();

	public static IPCTApplication instance(Context context) {
		// Precondition: the manifest must name a subclass, or this cast throws.
		return (IPCTApplication) context.getApplicationContext();
	}
}
