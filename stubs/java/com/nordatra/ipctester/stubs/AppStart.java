package com.nordatra.ipctester.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.nordatra.ipctester.base.LiveActivity;
import com.nordatra.ipctester.base.MediaSupplierFragment;
import com.nordatra.ipctester.base.R;
import com.nordatra.ipctester.base.utils.UtilTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

/**
 * The start command's host: Robolectric stands in for the phone. It starts the tester box
 * stand-in, puts the phone on the box's Wi-Fi, launches the app's launcher activity and follows
 * each screen the app opens, printing it; on the guide it taps the last page as a user would,
 * and on the live view it prints what the view shows once it plays.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TesterBox box = TesterBox.start(UtilTool.TESTER_ADDRESS);
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("JUAN_Tester_01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo main = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Intent intent = launcher.setClassName(app, main.activityInfo.name);
        try {
            while (true) {
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("screen: " + screen.getSimpleName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
                Activity activity = controller.get();
                if (activity instanceof LiveActivity) {
                    showLive((LiveActivity) activity);
                    controller.pause().stop().destroy();
                    Thread.sleep(500); // the app logs out on its own threads
                    return;
                }
                if (activity.findViewById(R.id.guidePages) != null) {
                    tapLastPage((ViewPager) activity.findViewById(R.id.guidePages));
                }
                intent = nextStarted(app);
            }
        } finally {
            box.stop();
        }
    }

    private static Intent nextStarted(Application app) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("the app opened no further screen");
    }

    private static void tapLastPage(ViewPager pages) {
        System.out.println("  tapping the last of " + pages.getAdapter().getCount() + " guide pages");
        pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).hasOnClickListeners()) {
                pages.getChildAt(i).performClick();
            }
        }
    }

    private static void showLive(LiveActivity live) throws InterruptedException {
        MediaSupplierFragment fragment = (MediaSupplierFragment) live.getSupportFragmentManager()
                .findFragmentByTag(MediaSupplierFragment.class.getSimpleName());
        String[] states = { "", "idle", "connecting", "logging in", "caching", "playing" };
        int shown = 0;
        for (int i = 0; i < 500 && !(shown == MediaSupplierFragment.STATE_LIVEING && !text(live, R.id.edit1).isEmpty()
                && !text(live, R.id.edit6).startsWith("1*")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            int state = fragment.getUnit(0).getState();
            if (state != shown) {
                System.out.println("  state: " + states[state]);
                shown = state;
            }
            Thread.sleep(20);
        }
        System.out.println("  resolution: " + text(live, R.id.edit6));
        System.out.println("  camera IP: " + text(live, R.id.edit1) + ", port: " + text(live, R.id.edit2)
                + ", user: " + text(live, R.id.edit3) + ", protocol: " + text(live, R.id.edit5)
                + ", streams: " + text(live, R.id.edit7));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
