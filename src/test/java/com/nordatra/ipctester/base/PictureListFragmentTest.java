/*
 * Drives PictureListFragment over a picture folder seeded with two empty JPEG files. The tests
 * check that the list sorts them so the name ending in 001 comes first, even though it is created
 * second. A tap on a row's main part must start an ACTION_VIEW intent for that file, and Delete
 * must remove both the file and the row. A horizontal swipe on a row must settle either fully open
 * on its delete area or back at 0. Rows are built straight from the list's adapter, and the swipe
 * test measures and lays one out by hand.
 */
package com.nordatra.ipctester.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordatra.ipctester.base.storage.PictureStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PictureListFragmentTest {
    private FragmentActivity activity;
    private ListView list;

    @Before
    public void start() throws Exception {
        // External storage is marked mounted before the fragment reads PICTURE_PATH.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Thumbnails decode in getView itself: Robolectric opens the file read-write, so a decode
        // still running in the background after Delete would create the file again.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // The loop below needs mkdirs to leave a directory in place, because listFiles gives null
        // for a path that is not a directory. Old files are deleted so the list holds only the two
        // created next.
        File dir = new File(PictureStorage.PICTURE_PATH);
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        // Created in descending name order, so the ascending order asserted later must come from
        // the fragment itself.
        for (String name : new String[] { "20261211120002.jpeg", "20261211120001.jpeg" }) {
            new FileOutputStream(new File(dir, name)).close();
        }
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PictureListFragment fragment = PictureListFragment.newInstance();
        // commit() only schedules the transaction; idling the main looper runs it, so getView()
        // below is not null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) ((ViewGroup) fragment.getView().findViewById(R.id.content_fl)).getChildAt(0);
    }

    /**
     * Builds a fresh row through the adapter with no convertView instead of reading a child of the
     * list.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsPicturesAndOpensOrDeletesThem() {
        assertEquals(2, list.getCount());
        assertEquals("20261211120001.jpeg", list.getItemAtPosition(0));

        // Position 1 is the name ending in 002 because of the sort.
        row(1).findViewById(R.id.picture_primary_item_rl).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // PICTURE_PATH is joined to the name with no separator, so it must already end with one.
        assertEquals(Uri.fromFile(new File(PictureStorage.PICTURE_PATH + "20261211120002.jpeg")), view.getData());

        // The inline executor set up in start() finishes the row's thumbnail decode before this
        // delete. Otherwise a decode still running could create the file again after it is
        // removed.
        row(0).findViewById(R.id.delete_ll).performClick();
        assertFalse(new File(PictureStorage.PICTURE_PATH + "20261211120001.jpeg").exists());
        assertEquals(1, list.getCount());
        assertEquals("20261211120002.jpeg", list.getItemAtPosition(0));
    }

    /**
     * Sends a down at y 10, then ten moves 10 ms apart stepping evenly from from to to, then an up
     * at 200 ms. For example, a drag from 300 to 220 moves 8 pixels per step.
     */
    private static void drag(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 10, 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to, 10, 0));
    }

    @Test
    public void swipeSettlesOnTheSideThatShowsMore() {
        HorizontalSlideView row = (HorizontalSlideView) row(0);
        // Rows from the adapter are never attached, so the row is measured at exactly 400 wide and
        // laid out to give its children real widths.
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 400, row.getMeasuredHeight());
        int delete = row.findViewById(R.id.delete_ll).getWidth();
        // The main part fills the whole row, so the delete area lies past the right edge and is
        // shown by scrolling.
        assertEquals(400, row.findViewById(R.id.picture_primary_item_rl).getWidth());

        // A left drag of the full delete width leaves the row scrolled fully open. A right drag of
        // the same amount closes it. A left drag of a quarter width snaps back to 0.
        drag(row, 300, 300 - delete);
        assertEquals(delete, row.getScrollX());
        drag(row, 100, 100 + delete);
        assertEquals(0, row.getScrollX());
        drag(row, 300, 300 - delete / 4);
        assertEquals(0, row.getScrollX());
    }
}
