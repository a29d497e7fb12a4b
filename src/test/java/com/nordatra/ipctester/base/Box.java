package com.nordatra.ipctester.base;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.nordatra.ipctester.base.utils.UtilTool;
import com.nordatra.ipctester.stubs.TesterBox;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The box stand-in shared by the tests, and waiting for what the app's threads do. */
final class Box {
    /**
     * One instance is kept across tests; get resets its fields instead of starting it again.
     */
    private static TesterBox box;

    private Box() {
    }

    /** The running box stand-in, in its first state. */
    static synchronized TesterBox get() throws Exception {
        if (box == null) {
            // It listens on UtilTool.TESTER_ADDRESS, the address the app hands the live view as
            // its IP.
            box = TesterBox.start(UtilTool.TESTER_ADDRESS);
        }
        // These resets run on every call, so a test never sees state left over from a previous
        // test.
        box.cameraConnected = true;
        box.cameraLocked = false;
        box.authorized = false;
        box.cameraIp = "192.168.1.64";
        box.announcedVersion = 1;
        box.lastVenc = -1;
        box.ptzActions.clear();
        box.requests.clear();
        return box;
    }

    /** Stops the stand-in: its servers are unreachable until the next {@link #get}. */
    static synchronized void stop() {
        if (box != null) {
            box.stop();
            // Clearing the field makes the next get start a new instance.
            box = null;
        }
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The limit is 20 s in all. Each round moves the main looper's clock 20 ms and then sleeps
        // 20 ms of real time, so the looper's time keeps pace with the app's background threads.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The login parameters MainActivity hands to the live view. */
    static Bundle loginParams() {
        Bundle params = new Bundle();
        new UtilTool().passParameter(params, "JUAN_Tester");
        return params;
    }

    /** The live view's MediaSupplierFragment. */
    static MediaSupplierFragment fragment(LiveActivity live) {
        // The fragment is looked up by its simple class name as its tag, so renaming the class
        // changes the tag.
        return (MediaSupplierFragment) live.getSupportFragmentManager()
                .findFragmentByTag(MediaSupplierFragment.class.getSimpleName());
    }

    /** The live view's unit, as its MediaSupplierFragment holds it. */
    static MediaSupplierFragment.LiveUnit unit(LiveActivity live) {
        return fragment(live).getUnit(0);
    }

    /** Waits until the live view plays frames of the clip's size. */
    static void waitForPlaying(LiveActivity live) throws Exception {
        // The frame width must match as well, so a unit that has only reached STATE_LIVEING
        // without decoding a frame of the clip does not count.
        waitFor("playing", () -> unit(live).getState() == MediaSupplierFragment.STATE_LIVEING
                && LiveActivity.mFramePlayer.getDataWidth() == TesterBox.CLIP_WIDTH);
    }

    /** Connects the phone's Wi-Fi to the given SSID. */
    static WifiManager wifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Only the connection info is set; whether Wi-Fi is enabled is left unchanged.
        shadowOf(wifi).setConnectionInfo(info);
        return wifi;
    }
}
