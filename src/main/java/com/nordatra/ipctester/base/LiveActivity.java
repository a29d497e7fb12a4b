/*
 * Shows one tester device's live camera stream with pan/tilt controls and the camera's reported
 * settings. onCreate adds a FramePlayer view to content_fl and finds the MediaSupplierFragment by
 * tag, or adds it if absent. onStart then attaches unit 0 of that fragment to this activity: the
 * unit's video frame queue feeds the FramePlayer, and the unit reports back through the callback
 * methods. Live failures and disconnects go to retryConnect. Device state reports are posted to
 * LiveHandler, which fills the info views or asks for credentials. Pan/tilt moves, login and IP
 * changes are HTTP GET requests sent to UtilTool.TESTER_ADDRESS on short-lived worker threads.
 */
package com.nordatra.ipctester.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatra.ipctester.base.domain.TestorUserDate;
import com.nordatra.ipctester.base.media.FramePlayer;
import com.nordatra.ipctester.base.network.CameraStateCallbacks;
import com.nordatra.ipctester.base.network.LoginParamsHelper;
import com.nordatra.ipctester.base.storage.PictureStorage;
import com.nordatra.ipctester.base.utils.NetworkUtils;
import com.nordatra.ipctester.base.utils.ParseString;
import com.nordatra.ipctester.base.utils.UtilTool;
import com.nordatra.ipctester.base.utils.WifiConnect;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own click listener for the toolbar buttons, and as the callback target for both the
 * media fragment's live unit and the camera state reports.
 */
@SuppressLint("ClickableViewAccessibility")
public class LiveActivity extends FragmentActivity implements OnClickListener, MediaSupplierFragment.Callbacks, CameraStateCallbacks {
    /**
     * Log tag. MEDIA_SUPPLIER_FRAGMENT_TAG is the key used to find the already added fragment
     * again after the activity is recreated.
     */
    private static final String TAG = LiveActivity.class.getSimpleName();
    private static final String MEDIA_SUPPLIER_FRAGMENT_TAG = MediaSupplierFragment.class.getSimpleName();

    /**
     * These views are filled by parameterAssignment from userData.camerInfo and cleared by
     * LiveHandler when the camera port is reported off.
     */
    private TextView ipAddress, port, username, protocol, streamResolution, streamNum;
    //修改码流
    private TextView streamMore, streamEdit, ipEdit;
    /**
     * Set every time the IP edit dialog is inflated, then read by that dialog's worker thread
     * after confirm.
     */
    private EditText editIp, editMask;
    private WifiManager mWifiManager;
    private SharedPreferences sp;
    /**
     * ssid is the Wi-Fi name expected for the tester, read from preferences. currentSSID is the
     * last name read from WifiManager with quotes removed. current_stream_resolution is the
     * "width*height" text restored from saved state.
     */
    private String ssid, currentSSID, current_stream_resolution;
    private UtilTool ut;
    /**
     * When true, onLivesStopped clears it and restarts live once.
     */
    private boolean isCreateStream = false;
    private ImageButton return_back;
    /**
     * Static, so the player, the fragment reference and the latest created activity are shared
     * across instances. onCreate overwrites all three.
     */
    public static FramePlayer mFramePlayer;
    public static LiveActivity instance;
    private static MediaSupplierFragment mMSFragment;
    /**
     * Latest device report from onGetState. It is saved in onSaveInstanceState and can be null
     * until the first report arrives or state is restored.
     */
    private TestorUserDate userData;
    private Handler mHandler;
    private Bundle mLoginParams;
    /**
     * Stream index passed to the unit's start(). It defaults to 1 and is replaced by the
     * STREAM_WHICH extra when one is present.
     */
    private int streamWhich = 1;
    /**
     * hToast shows IP change results and mToast shows snapshot results. Reusing one instance of
     * each lets a new message replace the one on screen.
     */
    private Toast hToast;
    private Toast mToast;

    /**
     * Toggle for the auto-pan button. A press at 1 sends "auto" and moves to 2, a press at 2 sends
     * "stop" and moves back to 1, and any other value sends "stop" and resets to 1.
     */
    private int flagAuto = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Full screen is requested only in landscape, and before any content view is set.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // requestWindowFeature has to run before setContentView, or the window rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Log.e(TAG, "Oncreate");
        instance = this;
        hToast = new Toast(this);
        mToast = new Toast(this);
        // After recreation, for example a rotation, the last device report and resolution text
        // come back from the saved bundle. They are shown further down, once the views exist.
        if (savedInstanceState != null) {
            userData = (TestorUserDate) savedInstanceState.getSerializable("userData");
            current_stream_resolution = savedInstanceState.getString("current_stream_resolution");
        }
        // mParams wraps the login bundle for typed reads such as the device name and channel
        // count. mLoginParams keeps the raw bundle so it can be forwarded to AboutActivity and
        // TempActivity.
        mParams = LoginParamsHelper.wrap(getIntent().getBundleExtra(LoginParamsHelper.LOGIN_PARAMS));
        String title = mParams.getString(LoginParamsHelper.KEY_DEVICE_NAME);
        // STREAM_WHICH is a nested bundle holding an int under the same key. This is the same
        // shape the stream selection dialog in parameterAssignment puts on its intent.
        if (getIntent().getBundleExtra("STREAM_WHICH") != null) {
            streamWhich = getIntent().getBundleExtra("STREAM_WHICH").getInt("STREAM_WHICH");
        }
        mLoginParams = getIntent().getBundleExtra(LoginParamsHelper.LOGIN_PARAMS);
        setContentView(R.layout.activity_live);
        mHandler = new LiveHandler(this);
        // The player is built in code and stretched over content_fl. Tapping it shows the pan/tilt
        // controls, which hide again after PAN_TILT_HIDE_DELAY.
        mFramePlayer = new FramePlayer(this);
        mFramePlayer.setKeepAspectRatio(true);
        mFrameLayout = (FrameLayout) findViewById(R.id.content_fl);
        mFrameLayout.addView(mFramePlayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mFramePlayer.setOnClickListener(mContentOnClickListener);
        // Channels are zero-based and grouped PARALLEL_CHANNEL_COUNT (8) to a group. With 20
        // channels, (20-1)/8 = 2, giving groups 0 to 2. With 8 channels it is 0, and with 0
        // channels Java's truncating division also gives -1/8 = 0.
        mChannel = 0;
        int nChannels = mParams.getInt(LoginParamsHelper.KEY_CHANNEL_COUNT);
        mMaximumChannelBase = (nChannels - 1) / PARALLEL_CHANNEL_COUNT;

        // Touch listeners, not click listeners, are used so that pressing a button sends a
        // direction and releasing it sends "stop".
        findViewById(R.id.button_pan_up).setOnTouchListener(mPanTiltOnTouchListener);
        findViewById(R.id.button_pan_down).setOnTouchListener(mPanTiltOnTouchListener);
        findViewById(R.id.button_pan_left).setOnTouchListener(mPanTiltOnTouchListener);
        findViewById(R.id.button_pan_right).setOnTouchListener(mPanTiltOnTouchListener);
        findViewById(R.id.button_pan_auto).setOnTouchListener(mPanTiltOnTouchListener);
        // The IP and resolution fields start hidden and only appear once parameterAssignment has
        // data for them.
        ipAddress = (TextView) findViewById(R.id.edit1);
        ipAddress.setVisibility(View.INVISIBLE);
        port = (TextView) findViewById(R.id.edit2);
        username = (TextView) findViewById(R.id.edit3);
        protocol = (TextView) findViewById(R.id.edit5);
        streamResolution = (TextView) findViewById(R.id.edit6);
        streamResolution.setVisibility(View.INVISIBLE);
        streamNum = (TextView) findViewById(R.id.edit7);
        streamEdit = (TextView) findViewById(R.id.editstream);
        streamEdit.setVisibility(View.INVISIBLE);
        ipEdit = (TextView) findViewById(R.id.editip);
        ipEdit.setVisibility(View.INVISIBLE);
        //更多码流
        streamMore = (TextView) findViewById(R.id.button_more);
        return_back = (ImageButton) findViewById(R.id.return_back);
        // Alpha 0 makes the back button's background fully transparent while its icon stays
        // visible.
        return_back.getBackground().setAlpha(0);
        return_back.setOnClickListener(this);
        // The title, channel group and toolbar buttons are wired only in portrait. In landscape
        // this block is skipped entirely.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
            titleTextView.setText(title);

            // setChannelButtonsGroup stores the base only if it lies between 0 and
            // mMaximumChannelBase. Base 0 always passes, since that maximum is never negative.
            mChannelButtonBase = 0;
            setChannelButtonsGroup(mChannelButtonBase);

            findViewById(R.id.btn_play).setOnClickListener(this);
            findViewById(R.id.btn_pause).setOnClickListener(this);
            findViewById(R.id.btn_device_find).setOnClickListener(this);
            findViewById(R.id.btn_snapshot).setOnClickListener(this);
            findViewById(R.id.btn_live_record).setOnClickListener(this);
            findViewById(R.id.btn_about).setOnClickListener(this);

            setChannelButtonsGroup(mChannelButtonBase);

            // Channel 0 is in group 0, which already equals mChannelButtonBase, so this leaves the
            // group unchanged.
            channelButtonPresentSelected(mChannel);

            // STATE_IDLE matches no case in presentState, so the player's background is left as
            // the layout set it.
            presentState(MediaSupplierFragment.STATE_IDLE);
        }
        // If the fragment is found by tag, it and its live units are reused. If not, a new one is
        // added and the screen is locked to portrait. The lock is lifted to SENSOR only when
        // LiveHandler has an IP address and port to show.
        mMSFragment = (MediaSupplierFragment) getSupportFragmentManager().findFragmentByTag(MEDIA_SUPPLIER_FRAGMENT_TAG);
        if (null == mMSFragment) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mMSFragment = MediaSupplierFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(mMSFragment, MEDIA_SUPPLIER_FRAGMENT_TAG).commit();

        }
        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        ut = new UtilTool();
        // The expected SSID comes from the private "wifi_ssid" preferences, with a built-in
        // default name when nothing is stored.
        sp = getSharedPreferences("wifi_ssid", MODE_PRIVATE);
        ssid = sp.getString("ssid", "JUAN_Tester");
        // Restored state is shown here because the text views now exist. parameterAssignment needs
        // a non-null userData.
        if (userData != null) {
            parameterAssignment();
            streamResolution.setText(current_stream_resolution);
        }
        //注册Home键广播
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeReceiver, homeFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // loadSettings must run first, since mAutoPlay below decides whether a newly created unit
        // starts streaming on its own.
        loadSettings();
        mFramePlayer.setKeepAspectRatio(true);
        // If unit 0 already exists, this activity is re-attached as its callback target, the
        // current state is shown and the existing frame queue is picked up again. Otherwise unit 0
        // is created from the login bundle for mChannel. It only starts when the network is
        // available and auto-play is on; with no network, retryConnect is tried instead.
        if (null != mMSFragment.getUnit(0)) {
            presentState(mMSFragment.getUnit(0).getState());
            Log.e(TAG, "mMSFragment.getUnit(0) != null");
            mMSFragment.getUnit(0).setCallbacks(this);
            mMSFragment.getUnit(0).setCameraCaller(this);
            mFramePlayer.setFrameQueue(mMSFragment.getUnit(0).getVideoFrameQueue());
            mFramePlayer.start();
        } else {
            mMSFragment.useUnit(0, mParams.getBundle(), mChannel, this);
            mMSFragment.getUnit(0).setCameraCaller(this);
            Log.e(TAG, "mMSFragment.getUnit(0) == null");
            mFramePlayer.setFrameQueue(mMSFragment.getUnit(0).getVideoFrameQueue());
            if (!NetworkUtils.isNetworkAvailable(this)) {
                retryConnect();
            } else {
                if (mAutoPlay) {
                    startLive();
                }
            }
        }
    }

    /**
     * 获得固件版本号
     */
    public String getFirwareVersion(String fileName) {
        // Returns the asset's text, or "" if the file cannot be opened or read.
        String Result = "";
        try (InputStreamReader inputReader = new InputStreamReader(this.getResources().getAssets().open(fileName))) {
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            // Lines are joined without separators, so a file holding "1.2" and "3" on two lines
            // yields "1.23".
            while ((line = bufReader.readLine()) != null)
                Result += line;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result;
    }

    @Override
    protected void onStop() {
        // Only rendering stops here. The fragment's unit is not stopped by this method.
        mFramePlayer.stop();
        super.onStop();
        Log.e(TAG, "onStop");
    }

    @Override
    protected void onRestart() {
        // onRestart runs before onStart. This restarts unit 0 and the player when returning from
        // ShakeActivity or AboutActivity, both of which stop the unit before launching, and it
        // does so whether or not auto-play is on.
        startLive();
        super.onRestart();
        Log.e(TAG, "OnRestart");
    }

    @Override
    protected void onDestroy() {
        if (homeReceiver != null) {
            unregisterReceiver(homeReceiver);
        }
        Log.e(TAG, "onDestroy");
        super.onDestroy();

    }

    private void loadSettings() {
        // Settings come from the default shared preferences, falling back to SettingActivity's
        // defaults when a key is absent.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mAutoPlay = preferences.getBoolean(SettingActivity.KEY_AUTO_PLAY, SettingActivity.DEFAULT_AUTO_PLAY);
        mKeepAspectRatio = preferences.getBoolean(SettingActivity.KEY_KEEP_ASPECT_RATIO, SettingActivity.DEFAULT_KEEP_ASPECT_RATIO);
    }

    private void presentState(int state) {
        switch (state) {
            case MediaSupplierFragment.STATE_CONNECTING:
                // Connecting is shown only when the current SSID contains the expected name, so a
                // longer name ending in extra characters also matches. It is also shown when the
                // SSID reads as empty. Any other network shows the network-unavailable picture
                // instead.
                WifiInfo wi = mWifiManager.getConnectionInfo();
                currentSSID = (null != wi) ? ut.removeQuotationMarks(wi.getSSID()) : "";
                if (currentSSID.contains(ssid) || currentSSID.equals("")) {
                    mFramePlayer.setBackgroundResource(R.drawable.presentation_connecting);
                } else {
                    mFramePlayer.setBackgroundResource(R.drawable.network_unavailable_remind);
                }
                break;

            case MediaSupplierFragment.STATE_LOGGING_IN:
                mFramePlayer.setBackgroundResource(R.drawable.presentation_logging_in);
                break;

            case MediaSupplierFragment.STATE_CACHING:
                mFramePlayer.setBackgroundResource(R.drawable.presentation_caching);

                break;

            case MediaSupplierFragment.STATE_LIVEING:
                // Clearing the background with 0 matters: showPanTilt only shows the controls
                // while getBackground() is null.
                mFramePlayer.setBackgroundResource(0);

                break;

            // STATE_IDLE and any other state leave the current background in place.
            default:
                break;
        }
    }

    private void presentFailed() {
        mFramePlayer.setBackgroundResource(R.drawable.network_unavailable_remind);
    }

    private void channelButtonPresentUnselected(int channel) {

    }

    private void channelButtonPresentSelected(int channel) {
        // Integer division maps a channel to its group: channel 10 gives 10/8 = 1. The group is
        // only changed when it differs from the current one.
        int base = channel / PARALLEL_CHANNEL_COUNT;
        if (base != mChannelButtonBase) {
            setChannelButtonsGroup(base);
        }
    }

    private OnClickListener mChannelButtonsOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Button labels are 1-based channel numbers, so the label "3" selects channel 2.
            int channel = Integer.valueOf(((Button) v).getText().toString()) - 1;
            MediaSupplierFragment.LiveUnit unit = mMSFragment.getUnit(0);
            // Tapping the channel already playing does nothing while it is active. Any other tap
            // stops the current stream, then rebuilds unit 0 for the new channel and points the
            // player at its new frame queue before starting.
            if (channel == mChannel && unit.getState() != MediaSupplierFragment.STATE_IDLE) return;
            if (unit.getState() != MediaSupplierFragment.STATE_IDLE) {
                stopLive();
            }
            channelButtonPresentUnselected(mChannel);
            mChannel = channel;
            channelButtonPresentSelected(mChannel);
            mMSFragment.useUnit(0, mParams.getBundle(), mChannel, LiveActivity.this);
            mFramePlayer.setFrameQueue(mMSFragment.getUnit(0).getVideoFrameQueue());
            startLive();

        }
    };

    private void setChannelButtonsGroup(int base) {
        // An out-of-range base is ignored. With a maximum of 2, base 3 or -1 leaves
        // mChannelButtonBase as it was.
        if ((base < 0) || (base > mMaximumChannelBase)) return;
        mChannelButtonBase = base;
    }

    private void startLive() {
        // Both halves must run: the unit produces frames for stream streamWhich and the player
        // renders them.
        mMSFragment.getUnit(0).start(streamWhich);
        mFramePlayer.start();
    }

    /**
     * Public and also called from homeReceiver when Home is pressed.
     */
    public void stopLive() {
        mMSFragment.getUnit(0).stop();
        mFramePlayer.stop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_device_find) {
            // The unit is stopped before leaving, and onRestart starts it again on return.
            mMSFragment.getUnit(0).stop();
            Intent intent = new Intent(this, ShakeActivity.class);
            startActivity(intent);

        } else if (id == R.id.btn_snapshot) {
            // A snapshot is attempted only while live. If the unit's snapshot returns false,
            // AsyncHandleSnapshot instead saves the player's last rendered bitmap. If it returns
            // true, the outcome arrives later through onSnapshot.
            if (mMSFragment.getUnit(0).getState() == MediaSupplierFragment.STATE_LIVEING) {
                if (!mMSFragment.getUnit(0).snapshot(null)) {
                    new AsyncHandleSnapshot().execute();
                }
            }
        } else if (id == R.id.btn_play) {
            // The play button toggles: an idle unit starts, and any other state stops.
            if (mMSFragment.getUnit(0).getState() == MediaSupplierFragment.STATE_IDLE) {
                startLive();
            } else {
                stopLive();
            }
        } else if (id == R.id.btn_about) {
            mMSFragment.getUnit(0).stop();
            Intent intent = new Intent(this, AboutActivity.class);
            // AboutActivity receives the same raw login bundle this activity was started with.
            intent.putExtra(LoginParamsHelper.LOGIN_PARAMS, mLoginParams);
            startActivity(intent);

        } else if (id == R.id.return_back) {
            finish();
        }
    }

    /**
     * act is one of "up", "down", "left", "right", "auto" or "stop", as sent by
     * mPanTiltOnTouchListener. Each call sends one GET to /PieCake/ptz with step 0 and speed 45 on
     * its own new thread.
     */
    public void controlPanTilt(final String act) {
        Log.v("act_", act);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = "http://" + UtilTool.TESTER_ADDRESS + "/PieCake/ptz?" + "-step=0&-act=" + act + "&-speed=45";
                HttpURLConnection uRLConnection = null;
                Log.v("path", path);
                try {
                    URL url = new URL(path);
                    if (null != url) {
                        uRLConnection = (HttpURLConnection) url.openConnection();
                        // The connection gets up to 5 s to connect and 20 s to read. The unit's
                        // session string goes in a "Session" header. The response code is only
                        // logged.
                        uRLConnection.setConnectTimeout(5000);
                        uRLConnection.setReadTimeout(20000);
                        uRLConnection.setRequestProperty("Session", mMSFragment.getUnit(0).getSession());
                        Log.v("code", mMSFragment.getUnit(0).getSession());
                        uRLConnection.setDoInput(true);
                        uRLConnection.connect();
                        int code = uRLConnection.getResponseCode();
                        Log.v("code", code + "");
                        if (code == HttpURLConnection.HTTP_OK) {
                            Log.v("code", code + "");
                        } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                            Log.v("code", code + "");
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();

                } finally {
                    uRLConnection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Turns an HTTP code into the IP change hint text. 200 maps to ip_success and every other code
     * to ip_fail. LiveHandler passes 200 for message 3 and 404 for message 2.
     */
    private class HintMsgAsyncTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... params) {
            int code = params[0];
            String msgHint;
            switch (code) {
                case HttpURLConnection.HTTP_OK:
                    msgHint = getResources().getString(R.string.ip_success);
                    break;

                default:
                    msgHint = getResources().getString(R.string.ip_fail);
                    break;
            }

            return msgHint;
        }

        @Override
        protected void onPostExecute(String result) {
            // The text is placed in a TextView on the system toast frame and shown through the
            // shared hToast.
            if (result != null) {
                TextView textview = new TextView(LiveActivity.this);
                textview.setText(result);
                textview.setBackgroundResource(android.R.drawable.toast_frame);
                textview.setTextColor(Color.BLACK);
                hToast.setView(textview);
                hToast.show();
            }
        }
    }


    /**
     * Hides the five pan buttons and also the IP and stream edit links, which appear together with
     * them.
     */
    private void hidePanTilt() {
        findViewById(R.id.button_pan_up).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_pan_down).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_pan_left).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_pan_right).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_pan_auto).setVisibility(View.INVISIBLE);
        ipEdit.setVisibility(View.INVISIBLE);
        streamEdit.setVisibility(View.INVISIBLE);
    }

    private void showPanTilt() {
        // A null background means presentState or LiveHandler cleared it, which happens only while
        // live or when the device is ready. The IP and stream edit links are added only outside
        // landscape.
        if (mFramePlayer.getBackground() == null) {
            findViewById(R.id.button_pan_up).setVisibility(View.VISIBLE);
            findViewById(R.id.button_pan_down).setVisibility(View.VISIBLE);
            findViewById(R.id.button_pan_left).setVisibility(View.VISIBLE);
            findViewById(R.id.button_pan_right).setVisibility(View.VISIBLE);
            findViewById(R.id.button_pan_auto).setVisibility(View.VISIBLE);
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                ipEdit.setVisibility(View.VISIBLE);
                streamEdit.setVisibility(View.VISIBLE);
            }
        }
    }

    private OnTouchListener mPanTiltOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int id = view.getId();
            int eventId = event.getAction();
            // Each direction button sends its direction on ACTION_DOWN and "stop" on ACTION_UP, so
            // the camera moves only while the button is held.
            if (id == R.id.button_pan_up && eventId == MotionEvent.ACTION_DOWN) {
                controlPanTilt("up");
            }
            if (id == R.id.button_pan_up && eventId == MotionEvent.ACTION_UP) {
                controlPanTilt("stop");

            }
            if (id == R.id.button_pan_down && eventId == MotionEvent.ACTION_DOWN) {
                controlPanTilt("down");
            }
            if (id == R.id.button_pan_down && eventId == MotionEvent.ACTION_UP) {
                controlPanTilt("stop");
            }
            if (id == R.id.button_pan_left && eventId == MotionEvent.ACTION_DOWN) {
                controlPanTilt("left");
            }
            if (id == R.id.button_pan_left && eventId == MotionEvent.ACTION_UP) {
                controlPanTilt("stop");
            }
            if (id == R.id.button_pan_right && eventId == MotionEvent.ACTION_DOWN) {
                controlPanTilt("right");
            }
            if (id == R.id.button_pan_right && eventId == MotionEvent.ACTION_UP) {
                controlPanTilt("stop");
            }
            // The auto button reacts only to ACTION_DOWN and toggles through flagAuto. Two presses
            // in a row send "auto" and then "stop".
            if (id == R.id.button_pan_auto && eventId == MotionEvent.ACTION_DOWN) {
                Log.v("flagAuto", flagAuto + "");
                switch (flagAuto) {
                    case 1:
                        controlPanTilt("auto");
                        flagAuto++;
                        break;
                    case 2:
                        controlPanTilt("stop");
                        flagAuto--;
                        break;
                    default:
                        controlPanTilt("stop");
                        flagAuto = 1;
                        break;
                }
            }
            // Returning false leaves the event unconsumed, so the view still handles it normally.
            return false;
        }
    };

    private OnClickListener mContentOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showPanTilt();

            // The pending hide is removed before being posted again. Each tap therefore restarts
            // the 3000 ms countdown instead of an earlier tap's timer hiding the controls early.
            mHandler.removeCallbacks(mHidePanTiltRunnable);
            mHandler.postDelayed(mHidePanTiltRunnable, PAN_TILT_HIDE_DELAY);
        }
    };

    private Runnable mHidePanTiltRunnable = new Runnable() {
        @Override
        public void run() {
            hidePanTilt();
        }
    };

    @Override
    public void onLive(MediaSupplierFragment.LiveUnit unit, boolean livable, int errorCode) {
        // Only a failed attempt reacts: the calling thread waits 250 ms and then retryConnect
        // runs.
        if (!livable) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            retryConnect();
        }
    }

    private void retryConnect() {
        // On a different Wi-Fi network, only the unavailable picture is shown. On the expected
        // one, the unit and player are stopped and a Wi-Fi scan is started through WifiConnect. In
        // both cases startLive runs at the end.
        currentSSID = ut.removeQuotationMarks(mWifiManager.getConnectionInfo().getSSID());
        if (!currentSSID.contains(ssid)) {
            mFramePlayer.setBackgroundResource(R.drawable.network_unavailable_remind);
        } else {
            mMSFragment.getUnit(0).stop();
            WifiConnect mWifiConnect = new WifiConnect(this);
            mWifiConnect.startScan();
            mFramePlayer.stop();
        }
        startLive();
    }

    @Override
    public void onSnapshot(int channel, boolean snapshotable, int errorCode, byte[] image, Object tag) {
        // A failed snapshot is passed on as null, and a successful one as the image bytes.
        new AsyncHandleSnapshot().execute((!snapshotable) ? null : image);
    }

    private class AsyncHandleSnapshot extends AsyncTask<byte[], Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(byte[]... params) {
            boolean ret = false;
            // File names are a 14-digit local timestamp down to the second, so two saves within
            // the same second get the same name.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Bitmap src = mFramePlayer.getLastBitmap();
            PictureStorage.getPictrueList();
            if (null != src) {
                ret = PictureStorage.savePicture(src, formatter.format(new Date()));
            }
            // The bitmap is returned only when it existed and savePicture reported success. Null
            // selects the failure toast.
            return ret ? src : null;
        }

        @SuppressLint("InlinedApi")
        @Override
        protected void onPostExecute(Bitmap result) {
            // Failure shows a plain text toast. Success shows a 200x150 thumbnail above
            // PictureStorage.PICTURE_PATH in small text, all inside mToast.
            if (null == result) {
                TextView textV = new TextView(LiveActivity.this);
                textV.setText("Can not save picture");
                textV.setBackgroundResource(android.R.drawable.toast_frame);
                mToast.setView(textV);
            } else {
                LinearLayout linearLayout = new LinearLayout(LiveActivity.this);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setBackgroundResource(android.R.drawable.toast_frame);

                FrameLayout fl = new FrameLayout(LiveActivity.this);
                ImageView imageView = new ImageView(LiveActivity.this);
                imageView.setImageBitmap(result);
                fl.addView(imageView, new ViewGroup.LayoutParams(200, 150));

                TextView text = new TextView(LiveActivity.this);
                text.setText(PictureStorage.PICTURE_PATH);
                text.setGravity(Gravity.CENTER);
                text.setTextColor(getResources().getColor(R.color.chocolate));
                text.setTextSize(8);

                linearLayout.addView(fl);
                linearLayout.addView(text);
                mToast.setView(linearLayout);
            }
            mToast.show();
        }
    }

    @Override
    public void onDisconnect(int errorCode) {
        // The failure picture is shown and the unit and player are stopped first. After a 250 ms
        // pause, retryConnect starts live again.
        presentFailed();
        mMSFragment.getUnit(0).stop();
        mFramePlayer.stop();
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        retryConnect();
    }

    @Override
    public void onStateChanged(MediaSupplierFragment.LiveUnit unit, int oldState, int state) {
        // Every state change updates the background. Leaving STATE_LIVEING locks the screen back
        // to portrait.
        presentState(state);
        if (MediaSupplierFragment.STATE_LIVEING == oldState) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onLivesStopped() {
        // One-shot: the flag is cleared before restarting, so one stop produces at most one
        // restart.
        if (isCreateStream) {
            isCreateStream = false;
            Log.v("streamWhich", streamWhich + "");
            startLive();
        }
    }

    /**
     * 接收点击Home键广播
     */
    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        // The broadcast's "reason" extra tells why system dialogs are closing. Only "homekey"
        // stops the stream, and a missing reason is ignored.
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        stopLive();
                    }
                }
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("userData", userData);
        // The resolution is saved as "width*height" from the player's decoded frame size, for
        // example "1280*720", and restored in onCreate.
        outState.putString("current_stream_resolution", mFramePlayer.getDataWidth() + "*" + mFramePlayer.getDataHeight());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onGetState(TestorUserDate cs) {
        // The report is posted to mHandler, so LiveHandler handles it on the main thread where the
        // handler was created in onCreate.
        mHandler.obtainMessage(MSG_GET_STATE, cs).sendToTarget();
        Log.e(TAG, cs.camerInfo.userName + "  " + cs.state);
    }

    @SuppressLint("HandlerLeak")
    class LiveHandler extends Handler {
        ProgressDialog pd;
        Dialog dialog;
        int code = 0;
        WeakReference<LiveActivity> mActivityRef;

        LiveHandler(LiveActivity activity) {
            mActivityRef = new WeakReference<LiveActivity>(activity);
        }

        @Override
        @SuppressLint("InflateParams")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_STATE:
                    final LiveActivity activity = mActivityRef.get();
                    if (activity != null) {
                        userData = (TestorUserDate) msg.obj;
                        Log.e(TAG, "userData state " + userData.deviceInfo.version);
                        // State is a bit set. PORT_ON clear means disconnected and clears all
                        // fields. IPCAM_LOCK set with AUTH_LOCK clear means credentials are
                        // needed. Anything else counts as ready.
                        if ((userData.state & TestorUserDate.PORT_ON) == 0)//摄像头断开
                        {
                            mFramePlayer.setBackgroundResource(R.drawable.disconnected);
                            ipAddress.setText(null);
                            port.setText(null);
                            username.setText(null);
                            protocol.setText(null);
                            streamResolution.setText(null);
                            streamNum.setText(null);
                        } else if ((userData.state & TestorUserDate.IPCAM_LOCK) > 0 && (userData.state & TestorUserDate.AUTH_LOCK) == 0)//输入密码
                        {
                            // Repeated state reports open no new prompt while the credential
                            // dialog or its login progress is still on screen.
                            if (dialog != null && dialog.isShowing()) break;
                            LayoutInflater inflater = LayoutInflater.from(activity);
                            final View view = inflater.inflate(R.layout.sub_login, null);
                            if (pd != null && pd.isShowing()) break;
                            dialog = new AlertDialog.Builder(activity).setMessage(getResources().getString(R.string.enter_user_pwd))
                                .setView(view).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirm shows a cancelable progress dialog. A worker
                                        // thread then reads the entered name and password,
                                        // URL-encodes both, and sends them to /Testor/authorize.
                                        pd = ProgressDialog.show(activity, null, activity.getResources().getString(R.string.presentation_logging_in));
                                        pd.setCancelable(true);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                EditText userNameEV = (EditText) view.findViewById(R.id.txt_username);
                                                EditText pwdEV = (EditText) view.findViewById(R.id.txt_passwd);
                                                String userName = userNameEV.getText().toString();
                                                String pwd = pwdEV.getText().toString();
                                                String path = "http://" + UtilTool.TESTER_ADDRESS + "/Testor/authorize?username=" + Uri.encode(userName) + "&password=" + Uri.encode(pwd);
                                                HttpURLConnection uRLConnection = null;
                                                try {
                                                    URL url = new URL(path);
                                                    if (null != url) {
                                                        uRLConnection = (HttpURLConnection) url.openConnection();
                                                        uRLConnection.setConnectTimeout(5000);
                                                        uRLConnection.setReadTimeout(20000);
                                                        uRLConnection.setDoOutput(true);
                                                        uRLConnection.setDoInput(true);
                                                        uRLConnection.connect();
                                                        // The code is kept in the handler's field. Both 200
                                                        // and 404 only dismiss the progress dialog here, and
                                                        // the next state report decides what is shown.
                                                        code = uRLConnection.getResponseCode();
                                                        if (code == HttpURLConnection.HTTP_OK) {
                                                            pd.dismiss();
                                                        } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                                                            pd.dismiss();
                                                        }
                                                    }
                                                } catch (final Exception e) {
                                                    e.printStackTrace();

                                                } finally {
                                                    pd.dismiss(); // 锁定仍在时下一个userData会再次询问
                                                    uRLConnection.disconnect();
                                                }
                                            }
                                        }).start();

                                    }
                                }).create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        } else {
                            // Ready: clearing the background enables the pan controls, the info
                            // fields are refilled and any credential dialog is closed. Rotation is
                            // unlocked only when both the IP and port texts are non-empty.
                            mFramePlayer.setBackgroundResource(0);
                            // 分辨率细节扩展
                            streamResolution.setText(mFramePlayer.getDataWidth() + "*" + mFramePlayer.getDataHeight());
                            parameterAssignment();
                            if (dialog != null) dialog.dismiss();
                            if (!ipAddress.getText().toString().equals("") && !port.getText().toString().equals("")) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }
                        }
                    }

                    break;
                // Message 2 comes from a failed or rejected IP change and shows the failure hint.
                case 2:
                    new HintMsgAsyncTask().execute(HttpURLConnection.HTTP_NOT_FOUND);
                    break;
                // Message 3 comes from an accepted IP change. It shows the success hint, then
                // reconnects through retryConnect.
                case 3:
                    new HintMsgAsyncTask().execute(HttpURLConnection.HTTP_OK);
                    retryConnect();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Requires a non-null userData. Each call replaces the click listeners on streamMore, ipEdit
     * and streamEdit with fresh ones that read userData when clicked.
     */
    public void parameterAssignment() {
        ipAddress.setText(userData.camerInfo.ipAddr);
        ipAddress.setVisibility(View.VISIBLE);

        port.setText(userData.camerInfo.port);
        username.setText(userData.camerInfo.userName);

        protocol.setText(userData.camerInfo.protocol);
        // The stream count shown is the number of profiles the camera reported.
        streamNum.setText(userData.camerInfo.profiles.size() + "");
        streamResolution.setVisibility(View.VISIBLE);
        streamMore.setVisibility(View.VISIBLE);
        streamMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LiveActivity.this, StreamActivity.class);
                Bundle bundle = new Bundle();
                // StreamActivity receives the whole device report, serialized under "entry".
                bundle.putSerializable("entry", userData);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        ipEdit.setOnClickListener(new OnClickListener() {
            @Override
            @SuppressLint("InflateParams")
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(LiveActivity.this);
                View view = inflater.inflate(R.layout.sub_ip_edit, null);
                // These fields are assigned on the main thread and read later by the worker thread
                // started from the confirm button.
                editIp = (EditText) view.findViewById(R.id.txt_ipaddr);
                editMask = (EditText) view.findViewById(R.id.txt_mask);
                editIp.setText(userData.camerInfo.ipAddr);
                Dialog dialog = new AlertDialog.Builder(LiveActivity.this).setMessage(getResources().getString(R.string.edit_ip)).setView(view)
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            final ProgressDialog pd = ProgressDialog.show(LiveActivity.this, null, "修改中");
                            pd.setCancelable(true);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String ipaddr = editIp.getText().toString();
                                    String netmask = editMask.getText().toString();
                                    // An IP that fails isValidIP sends message 2 without any
                                    // request. A valid one is sent with /Testor/setnetwork. A 200
                                    // reply leads to message 3, and any other code or an exception
                                    // leads to message 2.
                                    if (ParseString.isValidIP(ipaddr)) {
                                        // Only the netmask is URL-encoded. The IP address goes
                                        // into the query as typed, after passing isValidIP.
                                        String path = "http://" + UtilTool.TESTER_ADDRESS + "/Testor/setnetwork?ipaddr=" + ipaddr + "&netmask=" + Uri.encode(netmask);
                                        Log.v("path", path);
                                        HttpURLConnection uRLConnection = null;
                                        try {
                                            URL url = new URL(path);
                                            if (null != url) {
                                                uRLConnection = (HttpURLConnection) url.openConnection();
                                                uRLConnection.setConnectTimeout(5000);
                                                uRLConnection.setReadTimeout(20000);
                                                uRLConnection.setDoOutput(true);
                                                uRLConnection.setDoInput(true);
                                                uRLConnection.connect();
                                                int code = uRLConnection.getResponseCode();
                                                if (code == HttpURLConnection.HTTP_OK) {
                                                    pd.dismiss();
                                                    mHandler.obtainMessage(3).sendToTarget();
                                                } else {
                                                    pd.dismiss();
                                                    Log.v("code", "code:" + code);
                                                    mHandler.obtainMessage(2).sendToTarget();
                                                }

                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            pd.dismiss();
                                            mHandler.obtainMessage(2).sendToTarget();
                                        } finally {
                                            uRLConnection.disconnect();
                                        }
                                    } else {
                                        pd.dismiss();
                                        mHandler.obtainMessage(2).sendToTarget();
                                    }
                                }
                            }).start();

                        }
                    }).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }

        });
        streamEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String streamselects[] = null;
                String temp[] = getResources().getStringArray(R.array.streamselect);
                // Options depend on the profile count: 0 leaves the item list null, 1 offers only
                // temp[1], and 2 or more offer temp[0] and temp[1]. which is the row position, so
                // with one profile its single row, labelled temp[1], yields 0.
                switch (userData.camerInfo.profiles.size()) {
                    case 0:
                        break;
                    case 1:
                        streamselects = new String[] { temp[1] };
                        break;
                    case 2:
                        streamselects = new String[] { temp[0], temp[1] };
                        break;
                    default:
                        streamselects = new String[] { temp[0], temp[1] };
                        break;
                }
                Dialog dialog = new AlertDialog.Builder(LiveActivity.this).setTitle(getResources().getString(R.string.selecttitle))
                    .setItems(streamselects, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.v("which", which + "");
                            // The choice goes to TempActivity as a nested STREAM_WHICH bundle,
                            // alongside the login bundle. This activity then finishes itself 1000
                            // ms later through a main-thread Handler.
                            Intent intent = new Intent(LiveActivity.this, TempActivity.class);
                            intent.putExtra(LoginParamsHelper.LOGIN_PARAMS, mLoginParams);
                            Bundle bundle = new Bundle();
                            bundle.putInt("STREAM_WHICH", which);
                            intent.putExtra("STREAM_WHICH", bundle);
                            startActivity(intent);

                            Handler handler = new Handler();
                            Runnable runnable = new Runnable() {

                                @Override
                                public void run() {
                                    finish();
                                }
                            };
                            handler.postDelayed(runnable, 1000);
                        }
                    }).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
    }

    /**
     * mChannel is the zero-based channel being shown. mMaximumChannelBase is the highest group of
     * PARALLEL_CHANNEL_COUNT channels, and mChannelButtonBase is the group currently selected.
     */
    private LoginParamsHelper mParams;
    private int mChannel;
    private int mMaximumChannelBase;
    private int mChannelButtonBase;
    private FrameLayout mFrameLayout;
    private boolean mAutoPlay;
    private boolean mKeepAspectRatio;

    private static final int PARALLEL_CHANNEL_COUNT = 8;

    /**
     * Milliseconds the pan/tilt controls stay visible after the last tap on the player.
     */
    private static final long PAN_TILT_HIDE_DELAY = 3000;

    /**
     * LiveHandler message code for device state reports. Codes 2 and 3 are used as literals for IP
     * change results.
     */
    private static final int MSG_GET_STATE = 1;

    /**
     * Can return null before the first state report or a restore.
     */
    public TestorUserDate getUserData() {
        return userData;
    }

}
