/*
 * Checks the About screen. Its first row opens VersionActivity, its second row opens
 * SettingActivity, and the back control finishes the activity.
 */
package com.nordatra.ipctester.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void rowsOpenVersionAndSettingsAndBackFinishes() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        activity.findViewById(R.id.relativeLayout1).performClick();
        // getNextStartedActivity removes the intent it returns from the queue. The next check
        // therefore sees only the intent from the second click.
        assertEquals(VersionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.relativeLayout2).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.return_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
