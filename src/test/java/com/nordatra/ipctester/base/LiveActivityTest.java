/*
 * Drives LiveActivity against the TesterBox under Robolectric. Before each test, the box is reset,
 * the Wi-Fi SSID is set and external storage is marked mounted. startPlaying builds the activity
 * with a login bundle and waits until frames of the clip size play, and the After method destroys
 * whatever controller was built. Tests cover the home key, the play button, camera info fields, a
 * locked camera's login dialog, pan buttons, setting the camera IP, choosing a stream, and saving
 * snapshots.
 */
package com.nordatra.ipctester.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordatra.ipctester.base.storage.PictureStorage;

import com.nordatra.ipctester.base.network.LoginParamsHelper;
import com.nordatra.ipctester.stubs.TesterBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    /**
     * A fresh TesterBox reference is taken in each test; Box.stop followed by Box.get replaces it.
     */
    private TesterBox box;
    private ActivityController<LiveActivity> controller;
    private LiveActivity activity;

    @Before
    public void start() throws Exception {
        box = Box.get();
        Box.wifi("JUAN_Tester_01");
        // External storage is reported as mounted so the picture tests can write under
        // PictureStorage.PICTURE_PATH.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void finish() {
        // controller stays null in tests that never build the activity, such as
        // savingAPictureMakesTheSnapshotFolder.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private MediaSupplierFragment.LiveUnit unit() {
        return Box.unit(activity);
    }

    private void startPlaying() throws Exception {
        startPlaying(new Intent().putExtra(LoginParamsHelper.LOGIN_PARAMS, Box.loginParams()));
    }

    /**
     * setup runs the activity from creation through resume before the wait for playback starts.
     */
    private void startPlaying(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        activity = controller.get();
        Box.waitForPlaying(activity);
    }

    @Test
    public void playsTheBoxStream() throws Exception {
        startPlaying();
        assertEquals(TesterBox.CLIP_HEIGHT, LiveActivity.mFramePlayer.getDataHeight());
        // Box.get sets lastVenc to -1, so 1 here shows the live view asked the box for stream 1.
        assertEquals(1, box.lastVenc);
        // While frames play, the player has no background drawable; the disconnected image appears
        // only when the camera is lost.
        assertTrue(LiveActivity.mFramePlayer.getBackground() == null);

        // a unit used without callbacks starts and stops as well
        MediaSupplierFragment fragment = Box.fragment(activity);
        fragment.useUnit(1, Box.loginParams(), 0, null);
        fragment.getUnit(1).start();
        // start moves the unit straight to STATE_CONNECTING.
        assertEquals(MediaSupplierFragment.STATE_CONNECTING, fragment.getUnit(1).getState());
        fragment.getUnit(1).stop();
    }

    @Test
    public void homeKeyStopsAndPlayStartsAgain() throws Exception {
        startPlaying();
        // The system-dialog broadcast with reason "homekey" is delivered only when the main looper
        // is idled on the next line.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaSupplierFragment.STATE_IDLE, unit().getState());
        // After the home key leaves the unit idle, the play button sets it connecting again.
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(MediaSupplierFragment.STATE_CONNECTING, unit().getState());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aboutFitsAPortraitPhoneAndOpens() throws Exception {
        startPlaying();
        View about = activity.findViewById(R.id.btn_about);
        int[] at = new int[2];
        about.getLocationOnScreen(at);
        assertTrue(about.getWidth() > 0);
        // The button's right edge, its x position plus its width, must not pass the screen width.
        assertTrue(at[0] + about.getWidth() <= activity.getResources().getDisplayMetrics().widthPixels);
        about.performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no toast has been shown since the last ShadowToast.reset.
     */
    private String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private void press(int id, int action) {
        // A touch event at (0, 0) with the given action is dispatched straight to the view, which
        // is enough to trigger its press and release handling.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void cameraInfoFillsAndClears() throws Exception {
        startPlaying();
        // The size field shows width and height joined by "*".
        String size = TesterBox.CLIP_WIDTH + "*" + TesterBox.CLIP_HEIGHT;
        Box.waitFor("camera info", () -> text(R.id.edit6).equals(size));
        assertEquals("192.168.1.64", text(R.id.edit1));
        assertEquals("80", text(R.id.edit2));
        assertEquals(TesterBox.CAMERA_USER, text(R.id.edit3));
        assertEquals("ONVIF", text(R.id.edit5));
        assertEquals("2", text(R.id.edit7));

        // Once the box reports the camera gone, the fields empty and the player shows the
        // disconnected drawable.
        box.cameraConnected = false;
        Box.waitFor("fields cleared", () -> text(R.id.edit1).isEmpty());
        assertEquals("", text(R.id.edit3));
        assertEquals(R.drawable.disconnected,
                shadowOf(LiveActivity.mFramePlayer.getBackground()).getCreatedFromResId());
    }

    /**
     * The logging-in ProgressDialog is itself an AlertDialog, so it is excluded. Passing the
     * previous dialog makes the wait hold until a new login dialog appears.
     */
    private static AlertDialog waitForLoginDialog(Dialog before) throws Exception {
        Box.waitFor("login dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void lockedCameraAsksForCredentialsAndUnlocks() throws Exception {
        // The camera is locked before the activity starts, so the first camera query asks for
        // credentials.
        box.cameraLocked = true;
        startPlaying();
        AlertDialog dialog = waitForLoginDialog(null);
        // No camera info is filled in while the camera is locked.
        assertTrue(text(R.id.edit1).isEmpty());

        // the box cannot be reached: the wait ends, and the camera, still locked, asks again
        Box.stop();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the looper shows the ProgressDialog started by the positive button.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loggingIn = ShadowDialog.getLatestDialog();
        assertTrue(loggingIn instanceof ProgressDialog);
        Box.waitFor("logging in ended", () -> !loggingIn.isShowing());
        // Box.get starts a new box in its reset state, with cameraLocked false, so the lock is set
        // again.
        box = Box.get();
        box.cameraLocked = true;
        dialog = waitForLoginDialog(loggingIn);
        ((EditText) dialog.findViewById(R.id.txt_username)).setText(TesterBox.CAMERA_USER);
        ((EditText) dialog.findViewById(R.id.txt_passwd)).setText(TesterBox.CAMERA_PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Unlocking needs both the box accepting the credentials and the camera IP appearing in
        // its field.
        Box.waitFor("unlocked", () -> box.authorized && text(R.id.edit1).equals("192.168.1.64"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void panButtonsSendActionsWithTheSession() throws Exception {
        startPlaying();
        // Tapping the picture shows the pan buttons.
        LiveActivity.mFramePlayer.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_pan_up).getVisibility());

        // Pressing sends "up", and releasing sends "stop"; each wait counts the actions the box
        // has received.
        press(R.id.button_pan_up, MotionEvent.ACTION_DOWN);
        Box.waitFor("up", () -> box.ptzActions.size() == 1);
        press(R.id.button_pan_up, MotionEvent.ACTION_UP);
        Box.waitFor("stop", () -> box.ptzActions.size() == 2);
        assertEquals("[up, stop]", box.ptzActions.toString());

        // After three seconds of looper time with no touch, the pan buttons are hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_pan_up).getVisibility());
    }

    private void setIp(String ip) {
        activity.findViewById(R.id.editip).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_ipaddr)).setText(ip);
        ((EditText) dialog.findViewById(R.id.txt_mask)).setText("255.255.255.0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void cameraIpIsCheckedThenSetOnTheBox() throws Exception {
        startPlaying();
        Box.waitFor("camera info", () -> !text(R.id.edit1).isEmpty());

        // 300 is over 255, so the address is rejected on the phone and no setnetwork request
        // reaches the box.
        setIp("192.168.1.300");
        String fail = activity.getString(R.string.ip_fail);
        Box.waitFor("ip_fail", () -> fail.equals(toast()));
        for (String request : box.requests) {
            assertFalse(request, request.startsWith("/Testor/setnetwork"));
        }

        // on the tester's Wi-Fi each ip_success stops and starts the live view again
        String success = activity.getString(R.string.ip_success);
        for (String ip : new String[] {"192.168.1.77", "192.168.1.78"}) {
            // Toasts are cleared so that the previous round's success cannot satisfy this round's
            // wait.
            ShadowToast.reset();
            setIp(ip);
            Box.waitFor("ip_success", () -> success.equals(toast()));
            Box.waitFor("new ip " + ip, () -> text(R.id.edit1).equals(ip));
            Box.waitForPlaying(activity);
            // liveStreams dropping back to 1 shows the stream from before the restart was closed.
            Box.waitFor("the old stream closed", () -> box.liveStreams.get() == 1);
        }

        // the box cannot be reached: ip_fail, and the wait ends
        Box.stop();
        ShadowToast.reset();
        setIp("192.168.1.79");
        Box.waitFor("ip_fail", () -> fail.equals(toast()));
        // The waiting dialog must close even though the box could not be reached.
        Box.waitFor("the wait ended", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void streamChoiceReopensTheLiveViewWithThatStream() throws Exception {
        startPlaying();
        Box.waitFor("camera info", () -> !text(R.id.edit1).isEmpty());
        activity.findViewById(R.id.editstream).performClick();
        // Choosing item 0 starts TempActivity with an intent carrying the chosen stream.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent temp = shadowOf(activity).getNextStartedActivity();
        assertEquals(TempActivity.class.getName(), temp.getComponent().getClassName());
        // The first live view is destroyed before TempActivity runs, so only one live view is open
        // against the box.
        controller.pause().stop().destroy();
        TempActivity tempActivity = Robolectric.buildActivity(TempActivity.class, temp).setup().get();
        // 750 ms of looper time lets TempActivity start LiveActivity again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        Intent live = shadowOf(tempActivity).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());

        startPlaying(live);
        // The reopened live view asks for stream 0, the item chosen above.
        assertEquals(0, box.lastVenc);
    }

    @Test
    public void savingAPictureMakesTheSnapshotFolder() {
        // The folder is deleted first, so savePicture itself must create it.
        File dir = new File(PictureStorage.PICTURE_PATH);
        if (dir.exists()) {
            for (File old : dir.listFiles()) {
                old.delete();
            }
            dir.delete();
        }
        // A 4×3 bitmap saved under the name "first" is expected as first.jpeg.
        assertTrue(PictureStorage.savePicture(Bitmap.createBitmap(4, 3, Bitmap.Config.RGB_565), "first"));
        assertTrue(new File(dir, "first.jpeg").exists());
    }

    @Test
    public void snapshotSavesTheLastFrame() throws Exception {
        File dir = new File(PictureStorage.PICTURE_PATH);
        // mkdirs makes sure the folder exists, so listFiles returns an array and the old pictures
        // can be cleared.
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        startPlaying();
        activity.findViewById(R.id.btn_snapshot).performClick();
        // Exactly one file must appear, and it must be a JPEG.
        Box.waitFor("picture", () -> dir.list().length == 1 && dir.list()[0].endsWith(".jpeg"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image size, without decoding pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dir.listFiles()[0].getPath(), size);
        assertEquals(TesterBox.CLIP_WIDTH, size.outWidth);
        assertEquals(TesterBox.CLIP_HEIGHT, size.outHeight);
        // The snapshot also sends a picture request to the box.
        assertTrue(box.requests.contains("/PieCake/live/picture"));
        Box.waitFor("toast", () -> ShadowToast.shownToastCount() > 0);
    }
}
