/*
 * Checks logins by ESEE id against the TesterBox. The correct password leads to playback that
 * resumes after the screen is stopped and restarted. A wrong password makes the login fail.
 */
package com.nordatra.ipctester.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;

import com.nordatra.ipctester.base.network.LoginParamsHelper;
import com.nordatra.ipctester.stubs.TesterBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EseeLiveTest {

    /**
     * Builds a login bundle in ESEE-id mode, with only the password varying between tests.
     */
    private static Bundle eseeLogin(String password) {
        Bundle params = new Bundle();
        LoginParamsHelper.setParam(params, LoginParamsHelper.KEY_LOGIN_MODE, LoginParamsHelper.LOGIN_MODE_ESSID);
        LoginParamsHelper.setParam(params, LoginParamsHelper.KEY_DEVICE_NAME, "Door");
        LoginParamsHelper.setParam(params, LoginParamsHelper.KEY_ESSID, TesterBox.ESEE_ID);
        LoginParamsHelper.setParam(params, LoginParamsHelper.KEY_ESSID_USER_NAME, TesterBox.ESEE_USER);
        LoginParamsHelper.setParam(params, LoginParamsHelper.KEY_ESSID_PASSWORD, password);
        return params;
    }

    @Test
    public void liveByEseeIdPlaysTheClip() throws Exception {
        // Box.get resets the shared TesterBox to its starting state before each test.
        Box.get();
        Box.wifi("JUAN_Tester_01");
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class,
                new Intent().putExtra(LoginParamsHelper.LOGIN_PARAMS, eseeLogin(TesterBox.ESEE_PASSWORD))).setup();
        // Waits until the unit is live and frames of the clip's width are playing.
        Box.waitForPlaying(controller.get());
        assertEquals(TesterBox.CLIP_HEIGHT, LiveActivity.mFramePlayer.getDataHeight());
        // back from another screen, the live view takes its unit up again
        controller.pause().stop().restart().resume();
        // Playback must reach the clip size again after the restart, not just reconnect.
        Box.waitForPlaying(controller.get());
        // The activity is destroyed so the unit stops before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void wrongEseePasswordFailsTheLogin() throws Exception {
        Box.get();
        // NetworkTest.login reports false for a login the box rejects.
        assertFalse(NetworkTest.login(eseeLogin("wrong")));
    }
}
