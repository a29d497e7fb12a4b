/*
 * Drives ShakeActivity through Robolectric's sensor and Wi-Fi shadows. An accelerometer reading
 * counted as a shake makes it list some of the scanned SSIDs and drop others. Tapping a listed
 * SSID stores it in the wifi_ssid preferences, adds it as a configured network and finishes the
 * activity. A shake with no SSID kept shows the no_device_find toast.
 */
package com.nordatra.ipctester.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShakeActivityTest {
    private WifiManager wifi;
    private ShakeActivity activity;
    private ListView list;

    @Before
    public void start() {
        // Box.wifi returns the WifiManager whose scan results shakeWith sets.
        wifi = Box.wifi("Home");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must be registered before the activity is built so it can find the
        // sensor; shakeWith looks it up again by type.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        activity = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.listView);
    }

    /** The access points in range, then a shake of the phone. */
    private void shakeWith(String... ssids) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        // Scan results are set before any sensor event, so the scan triggered by a shake sees
        // them.
        shadowOf(wifi).setScanResults(results);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 0, 9.8, 0 is a phone at rest under gravity alone. The list must still be empty after it,
        // so resting does not count as a shake.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.8f, 0 }).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no scan without a shake", 0, list.getCount());
        // Adding 20 and 3 on the other axes must count as a shake; idling the main looper then
        // lets the list fill.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] { 20, 9.8f, 3 }).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shakeListsTestersAndATapConnectsToOne() {
        shakeWith("IPC_Tester_01", "Home", "My JUAN_Tester");
        // The two kept SSIDs appear in scan order, and Home is dropped.
        assertEquals(2, list.getCount());
        assertEquals("IPC_Tester_01", list.getItemAtPosition(0));
        assertEquals("My JUAN_Tester", list.getItemAtPosition(1));

        list.performItemClick(null, 1, 1);
        // The preference stores the bare SSID, while the configured network's SSID carries
        // surrounding quotes, as WifiConfiguration expects for a text SSID.
        assertEquals("My JUAN_Tester", activity.getSharedPreferences("wifi_ssid", Context.MODE_PRIVATE)
                .getString("ssid", null));
        assertEquals("\"My JUAN_Tester\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noTesterInRangeToasts() {
        // Office_IPC_Tester contains IPC_Tester yet must not be listed, so merely containing that
        // text is not enough.
        shakeWith("Home", "Office_IPC_Tester");
        assertEquals(0, list.getCount());
        assertEquals(activity.getString(R.string.no_device_find), ShadowToast.getTextOfLatestToast());
    }
}
