/*
 * Launches MainActivity against the TesterBox with the Wi-Fi SSID set, and follows the screens it
 * starts. Tests cover the first-run guide, the update check against UPDATE_XML, the update notice
 * and its download, Wi-Fi being off at start, and an unreachable update server. Every test calls
 * launch, because the After method destroys the controller unconditionally.
 */
package com.nordatra.ipctester.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ProgressBar;

import com.nordatra.ipctester.base.network.LoginParamsHelper;
import com.nordatra.ipctester.base.utils.UtilTool;
import com.nordatra.ipctester.stubs.TesterBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the request path the update check must send to the box.
     */
    private static final String UPDATE_XML = "/ipcamtester/IPCamAssistUpdate.xml";
    private TesterBox box;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        box = Box.get();
        Box.wifi("JUAN_Tester_01");
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    /**
     * Writes the same key and value that GuideActivity.setGuided writes, so MainActivity does not
     * start the guide.
     */
    private static void guideSeen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("my_shared", Context.MODE_PRIVATE)
                .edit().putString("guide_activity", "false").commit();
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private Intent waitForStart() throws Exception {
        // peekNextStartedActivity leaves the intent queued, and getNextStartedActivity then
        // removes it for the caller.
        Box.waitFor("a start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent waitForScreen(Class<?> screen) throws Exception {
        Intent intent = waitForStart();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private AlertDialog waitForDialog() throws Exception {
        // Any alert dialog ends the wait, whether it is the update notice or the Wi-Fi prompt.
        Box.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startWithWifiOnChecksForUpdateAndGoesLive() throws Exception {
        guideSeen();
        launch();
        Intent live = waitForScreen(LiveActivity.class);
        assertTrue(box.requests.contains(UPDATE_XML));
        // The live view is started with the tester address in its login bundle.
        assertEquals(UtilTool.TESTER_ADDRESS,
                live.getBundleExtra(LoginParamsHelper.LOGIN_PARAMS).getString(LoginParamsHelper.KEY_IPADDR));
    }

    @Test
    public void startWithWifiOffAsksToOpenItThenRetryGoesLive() throws Exception {
        guideSeen();
        // The saved SSID IPC_Tester_02 differs from the connected JUAN_Tester_01, which lets the
        // last check show which one was used.
        RuntimeEnvironment.getApplication().getSharedPreferences("wifi_ssid", Context.MODE_PRIVATE)
                .edit().putString("ssid", "IPC_Tester_02").commit();
        WifiManager wifi = Box.wifi("JUAN_Tester_01");
        wifi.setWifiEnabled(false);
        launch();
        // MainActivity turns Wi-Fi on after starting with it off.
        Box.waitFor("wifi opened", wifi::isWifiEnabled);
        // Wi-Fi is switched off again. The test then expects the open_wifi dialog, whose positive
        // button leads to the live view.
        wifi.setWifiEnabled(false);
        AlertDialog dialog = waitForDialog();
        assertEquals(activity.getString(R.string.open_wifi), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(LiveActivity.class);
        assertEquals("\"IPC_Tester_02\"", wifi.getConfiguredNetworks().get(0).SSID); // the saved tester, not the current one
    }

    @Test
    public void firstStartShowsTheGuideUntilItsLastPageIsTapped() throws Exception {
        launch();
        // No guide preference has been written, so a first start opens GuideActivity.
        Intent guide = waitForScreen(GuideActivity.class);
        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        ViewPager pages = (ViewPager) guideActivity.findViewById(R.id.guidePages);
        assertEquals(9, pages.getAdapter().getCount());
        // Jumps to index 8, the last of nine pages, without animation.
        pages.setCurrentItem(8, false);
        // Idling lets the pager create its pages.
        shadowOf(Looper.getMainLooper()).idle();
        // Neighbouring pages are children too, so only the view with a listener, the last page, is
        // clicked.
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).hasOnClickListeners()) {
                pages.getChildAt(i).performClick();
            }
        }
        assertEquals(MainActivity.class.getName(),
                shadowOf(guideActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guideActivity.isFinishing());

        controller.pause().stop().destroy();
        // A second launch reads the saved flag and goes straight to the live view.
        launch();
        waitForScreen(LiveActivity.class);
    }

    @Test
    public void newerVersionShowsNoticeAndLaterGoesOn() throws Exception {
        guideSeen();
        // Box.get announces version 1, so announcing 2 triggers the update notice.
        box.announcedVersion = 2;
        box.announcedName = "1.1";
        launch();
        AlertDialog notice = waitForDialog();
        // The message is the please_update text with "new" replaced by the announced name 1.1.
        assertEquals(activity.getString(R.string.please_update).replace("new", "1.1"),
                shadowOf(notice).getMessage().toString());
        // The negative button skips the update, and startup continues to the live view.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForScreen(LiveActivity.class);
    }

    @Test
    public void updateDownloadsAndInstallsTheApk() throws Exception {
        guideSeen();
        box.announcedVersion = 2;
        // The download folder's parent is created so the APK can be written under SAVE_PATH.
        new File(MainActivity.SAVE_PATH).getParentFile().mkdirs();
        launch();
        waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = waitForStart();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(MainActivity.SAVE_PATH + "IPCamAssist.apk");
        assertEquals("file://" + apk, install.getData().toString());
        // The saved file must match the box's APK byte for byte.
        assertArrayEquals(box.getApk(), Files.readAllBytes(apk.toPath()));
        ProgressBar progress = (ProgressBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progress);
        // The progress bar reaches 100 once the download completes.
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void unreachableUpdateServerToastsAndGoesOn() throws Exception {
        guideSeen();
        // With the box stopped, the update check fails; a wifi_cannot_onliine toast appears and
        // startup still reaches the live view.
        Box.stop();
        launch();
        waitForScreen(LiveActivity.class);
        assertEquals(activity.getString(R.string.wifi_cannot_onliine), ShadowToast.getTextOfLatestToast());
    }
}
