/*
 * Passes a TestorUserDate with two profiles to StreamActivity as the "entry" extra and checks that
 * the list has one row per profile. Each row shows the stream name, with enc_type codes as names
 * (2 as H264, 0 as JPEG) and quant_mode codes as names (1 as CBR, 2 as VBR).
 */
package com.nordatra.ipctester.base;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatra.ipctester.base.domain.TestorUserDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamActivityTest {

    /**
     * Resolution and frame rate are the same for every profile; only the name and the two codes
     * vary between rows.
     */
    private static TestorUserDate.Profile profile(String name, String encType, String quantMode) {
        TestorUserDate.Profile p = new TestorUserDate.Profile();
        p.streamName = name;
        p.resolution = "1280x720";
        p.encType = encType;
        p.quantMode = quantMode;
        p.frameRate = "25";
        return p;
    }

    @Test
    public void showsOneRowPerProfileWithTypeNames() {
        TestorUserDate data = new TestorUserDate();
        // A new TestorUserDate must already hold camerInfo and its profiles list, since they are
        // used without being set.
        data.camerInfo.profiles.add(profile("Main", "2", "1"));
        data.camerInfo.profiles.add(profile("Sub", "0", "2"));
        Intent intent = new Intent().putExtra("entry", data);
        StreamActivity activity = Robolectric.buildActivity(StreamActivity.class, intent).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.list_stream);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are built through the adapter with no convertView, independent of list layout.
        View main = list.getAdapter().getView(0, null, list);
        View sub = list.getAdapter().getView(1, null, list);
        assertEquals("Main", ((TextView) main.findViewById(R.id.streamName)).getText().toString());
        assertEquals("H264", ((TextView) main.findViewById(R.id.encType)).getText().toString());
        assertEquals("CBR", ((TextView) main.findViewById(R.id.quantMode)).getText().toString());
        assertEquals("JPEG", ((TextView) sub.findViewById(R.id.encType)).getText().toString());
        assertEquals("VBR", ((TextView) sub.findViewById(R.id.quantMode)).getText().toString());
    }
}
