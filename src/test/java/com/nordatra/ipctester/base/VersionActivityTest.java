/*
 * Checks VersionActivity on a Wi-Fi named like a tester: it must show the app version, the SSID,
 * and the model, version and build that TesterBox returns from /Testor/version. On any other Wi-Fi
 * it must show the network reminder toast, leave the model empty and send no request to the box.
 */
package com.nordatra.ipctester.base;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.nordatra.ipctester.stubs.TesterBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VersionActivityTest {

    private static String text(VersionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTesterVersionOnATesterWifi() throws Exception {
        Box.get();
        Box.wifi("IPC_Tester_01");
        VersionActivity activity = Robolectric.buildActivity(VersionActivity.class).setup().get();
        assertEquals("1.0", text(activity, R.id.vision_num));
        assertEquals("IPC_Tester_01", text(activity, R.id.wifi_ssid));
        // These are the model, version and build strings in TesterBox.deviceInfo().
        assertEquals("IPC-TESTER-T1", text(activity, R.id.testor_model));
        assertEquals("1.2.0", text(activity, R.id.testor_version));
        assertEquals("20140728", text(activity, R.id.testor_build));
    }

    @Test
    public void otherWifiRemindsAndAsksNothing() throws Exception {
        TesterBox box = Box.get();
        Box.wifi("Home");
        VersionActivity activity = Robolectric.buildActivity(VersionActivity.class).setup().get();
        assertEquals(activity.getString(R.string.network_unavailable_remind), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.testor_model));
        // TesterBox records every request, so zero means the activity made no HTTP call at all.
        assertEquals(0, box.requests.size());
    }
}
