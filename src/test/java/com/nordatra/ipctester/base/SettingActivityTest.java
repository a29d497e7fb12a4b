/*
 * Checks that SettingActivity starts with auto play on and keep aspect off, and that changing the
 * check boxes writes nothing to the default SharedPreferences until Save is pressed. Save must
 * store both values and show the settings_saved toast. LiveActivity, started afterwards, must read
 * the saved auto play value and stay idle.
 */
package com.nordatra.ipctester.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.nordatra.ipctester.base.network.LoginParamsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void writesOnlyOnSaveUnderTheKeysLiveViewReads() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        CheckBox autoPlay = (CheckBox) activity.findViewById(R.id.auto_check_box);
        CheckBox keepAspect = (CheckBox) activity.findViewById(R.id.keep_aspect_check_box);
        assertTrue(autoPlay.isChecked());
        assertFalse(keepAspect.isChecked());

        autoPlay.setChecked(false);
        keepAspect.setChecked(true);
        // Still empty after both check boxes change, so only Save may write.
        assertTrue(preferences.getAll().isEmpty());

        activity.findViewById(R.id.button_save).performClick();
        // The keys are matched exactly as written. Each default is the opposite of the saved
        // value, so a missing key would fail the assert.
        assertFalse(preferences.getBoolean("auto paly", true));
        assertTrue(preferences.getBoolean("keep aspect ratio", false));
        assertEquals(activity.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());

        // the live view reads it: no auto play, so it stays idle
        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class,
                new Intent().putExtra(LoginParamsHelper.LOGIN_PARAMS, Box.loginParams())).setup();
        // The unit that Box.unit returns must report STATE_IDLE after setup, which shows the saved
        // auto play off was read.
        assertEquals(MediaSupplierFragment.STATE_IDLE, Box.unit(live.get()).getState());
        live.pause().stop().destroy();
    }
}
