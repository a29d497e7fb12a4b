package com.nordatra.common.ipcamassist;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
