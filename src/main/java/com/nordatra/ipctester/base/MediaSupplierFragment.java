/*
 * Keeps up to four live camera views running across activity recreation; each slot holds a
 * LiveUnit that pairs a MediaSupplier session for one channel with an H.264 decoder. Callers fill
 * a slot with useUnit, fetch it with getUnit and call start. The supplier reports login, live
 * start, snapshots and disconnects through callbacks, and the unit reposts each report onto the
 * fragment's Handler before notifying the weakly held Callbacks. A unit moves through IDLE,
 * CONNECTING, LOGGING_IN and CACHING, reaches LIVEING at the first decoded frame, and falls back
 * to IDLE on stop, failure or disconnect. All suppliers share one thread pool.
 */
package com.nordatra.ipctester.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.nordatra.ipctester.base.media.DataPacket;
import com.nordatra.ipctester.base.media.FFH264Decoder;
import com.nordatra.ipctester.base.media.FramePlayer;
import com.nordatra.ipctester.base.network.CameraStateCallbacks;
import com.nordatra.ipctester.base.network.MediaSupplier;
import com.nordatra.ipctester.base.utils.RecycleQueue;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaSupplierFragment extends Fragment
{
    /**
     * Number of slots; positions 0 to 3 are valid for useUnit.
     */
    public static final int MAX_UNITS_COUNT = 4;
    private static final String TAG = MediaSupplierFragment.class.getSimpleName();

    private LiveUnit[] mUnits;
    /**
     * Bound to the thread that constructs the fragment, normally the main thread, so the posted
     * callbacks run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Unit states, listed in the order a successful start passes through them.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_LOGGING_IN = 3;
    public static final int STATE_CACHING = 4;
    public static final int STATE_LIVEING = 5;
    private ExecutorService mThreadPool;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUnits = new LiveUnit[MAX_UNITS_COUNT];
        // No core threads, no upper bound and a SynchronousQueue: each task is handed to an idle
        // thread or a new one and never waits in a queue. Idle threads end after 5 ms.
        mThreadPool = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                5L, TimeUnit.MILLISECONDS,
                new SynchronousQueue<Runnable>());
    }

    @Override
    public void onDestroy() {
        // Slots never filled are null and skipped.
        for (LiveUnit unit : mUnits) {
            if (unit != null) {
                unit.stop();
            }
        }
        super.onDestroy();
    }

    /**
     * Any existing unit in the slot is stopped before being replaced. The new unit starts IDLE and
     * does nothing until start is called. Out-of-range positions are logged and ignored.
     */
    public void useUnit(int position, Bundle paramsBundle, int channel, MediaSupplierFragment.Callbacks callbacks) {
    	if (position < 0 || position >= MAX_UNITS_COUNT) {
    		Log.e(TAG,
    				MediaSupplierFragment.this.getClass().getSimpleName() +
    				".useUnit : Invalid position");
    		return;
    	}

    	LiveUnit unit = mUnits[position];
    	if (unit != null) {
    		unit.stop();
    	}

    	unit = new LiveUnit(position, paramsBundle, channel, callbacks);
    	mUnits[position] = unit;
    }

    public LiveUnit getUnit(int position) {
        // Null for a slot useUnit never filled. There is no range check here, so an index outside
        // 0 to 3 throws ArrayIndexOutOfBoundsException.
        return mUnits[position];
    }
    
    public static MediaSupplierFragment newInstance() {
        MediaSupplierFragment msf = new MediaSupplierFragment();
        // Retained so the fragment, its units and their sessions survive configuration changes of
        // the host activity.
        msf.setRetainInstance(true);
        return msf;
    }

    public interface Callbacks { //定义了回调函数
        void onStateChanged(LiveUnit unit, int oldState, int newState);

        void onLive(LiveUnit unit, boolean successful, int error);

        void onSnapshot(int channel, boolean successful, int error, byte[] img, Object tag);

        void onLivesStopped();

        void onDisconnect(int error);
    }

    /**
     * One channel's live session: it receives the supplier's callbacks and the decoder's new-frame
     * notice, and owns the unit's state.
     */
    public class LiveUnit implements
            MediaSupplier.LoginCallBacks,
            MediaSupplier.LiveCallBacks,
            MediaSupplier.SnapshotCallBacks,
            MediaSupplier.PanTiltCallBacks,
            RecycleQueue.OnNewDirty
    {
        MediaSupplier mMediaSupplier;
        private int mChannel;
        private int mState;
        /**
         * Held weakly, so the unit does not keep the callbacks object reachable; once that object
         * is collected, notifications are dropped until setCallbacks supplies another.
         */
        private WeakReference<Callbacks> mCallbacksRef;
        private FFH264Decoder mVideoDecoder;
        private int mId;
        private int streamWhich;

        public LiveUnit(int id, Bundle paramsBundle, int channel, Callbacks callbacks) {
            mId = id;
            mChannel = channel;
            mState = STATE_IDLE;
            // The decoder doubles as the frame queue returned by getVideoFrameQueue; registering
            // this unit makes onNewDirty fire as frames arrive in it.
            mVideoDecoder = new FFH264Decoder(3);
            mVideoDecoder.setOnNewDirty(this);

            // Built on the fragment's shared pool; the supplier reports login, live, snapshot and
            // pan-tilt results back to this unit.
            mMediaSupplier = new MediaSupplier(
            		paramsBundle,
                    mThreadPool
            );
            mMediaSupplier.setLoginCallBacks(this);
            mMediaSupplier.setLiveCallBacks(this);
            mMediaSupplier.setSnapshotCallBacks(this);
            mMediaSupplier.setPanTiltCallBacks(this);

            mCallbacksRef = new WeakReference<Callbacks>(callbacks); // get() gives null when there are none
        }

        public void setCameraCaller (CameraStateCallbacks caller) {
            mMediaSupplier.setCameraStateCallbacks(caller);
        }

        /**
         * Notifies only on a real change, so repeated posts of the same state stay silent. It runs
         * on the calling thread, which is the handler's thread for the posted variants.
         */
        private void changeState(final int newState) {
            if (mState != newState) {
                int oldState = mState;
                mState = newState;
                Callbacks c = mCallbacksRef.get();
                if (c != null) {
                    c.onStateChanged(this, oldState, mState);
                }
            }
        }

        /**
         * Supplier callbacks may arrive off the main thread, so state changes are queued onto
         * mHandler instead of being applied directly.
         */
        private void postChangeState(final int state) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    changeState(state);
                }
            });
        }

        private void postTellStartFailed(final int errorCode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Callbacks c = mCallbacksRef.get();
                    if (c != null) {
                        c.onLive(LiveUnit.this, false, errorCode);
                    }
                }
            });
        }

        private void postTellDisconnect(final int errorCode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Callbacks c = mCallbacksRef.get();
                    if (c != null) {
                        c.onDisconnect(errorCode);
                    }
                }
            });
        }

        private void postOnLivesStopped() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Callbacks c = mCallbacksRef.get();
                    if (c != null) {
                        c.onLivesStopped();
                    }
                }
            });
        }

        @Override
        public void onLoginFinished(MediaSupplier supplier, boolean successful, int error) { //登陆完成后
            if (successful) {
            	
                postChangeState(STATE_LOGGING_IN);
                
                mMediaSupplier.startLive(mChannel);
                		
            } else {
                postChangeState(STATE_IDLE);
                postTellStartFailed(error);
                mVideoDecoder.stop();
            }
        }

        @Override
        public void onLogout(MediaSupplier supplier) {
            // Reported to Callbacks as all lives stopped; the unit's own state is not changed
            // here.
            postOnLivesStopped();
        }

        @Override
        public void onUnexpectedDisconnect(MediaSupplier supplier, int error) {
            // The decoder stops at once on the calling thread, while the IDLE state and
            // onDisconnect reach the callbacks later through the handler.
            mVideoDecoder.stop();
            postChangeState(STATE_IDLE);
            postTellDisconnect(error);
        }

        @Override
        public void onLiveStart(MediaSupplier supplier, int channel, boolean successful, int error) { //开始播放的回调
            if (successful) {
                postChangeState(STATE_CACHING);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Callbacks c = mCallbacksRef.get();
                        if (c != null) {
                            c.onLive(LiveUnit.this, true, 0);
                        }
                    }
                });
            } else {
                postChangeState(STATE_IDLE);
                postTellStartFailed(error);
                mVideoDecoder.stop();
            }
        }

        @Override
        public boolean onSnapshotFinshed(MediaSupplier supplier, final int channel, final boolean successful, final int error, final byte[] img, final Object tag) {
            // Forwards every snapshot result, successful or not, to Callbacks.onSnapshot on the
            // handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Callbacks c = mCallbacksRef.get();
                    if (c != null) {
                        c.onSnapshot(channel, successful, error, img, tag);
                    }
                }
            });
            return true;
        }

        @Override
        public boolean onPanTiltFinished(MediaSupplier supplier, int channel,
                int panTiltType, boolean successful, int error, Object tag) {
            // Pan-tilt results are not forwarded to Callbacks.
            return false;
        }

        public void setCallbacks(Callbacks c) {
            mCallbacksRef = new WeakReference<Callbacks>(c);
        }

        public String getSession() {
            return mMediaSupplier.getSession();
        }
        
        public void start() {
        	// Defaults to stream 1.
        	start(1);
        }
        
        public void start(int stream) {
        	// streamWhich is recorded even when the unit is not IDLE and the start is ignored.
        	streamWhich = stream;
            if (mState == STATE_IDLE) {
                changeState(STATE_CONNECTING);

                // Wires the decoder to this channel's video queue before login, so packets from
                // the live stream reach it.
                mVideoDecoder.setVideoPacketQueue(mMediaSupplier.getMediaQueues(mChannel).videoQueue);

                //先帐号登陆，登陆成功再打开直播
                mMediaSupplier.login(streamWhich);
                mVideoDecoder.start();
            }
        }
        
        public void stop() {
            // The state goes to IDLE before logout, so a later onNewDirty cannot promote the unit
            // to LIVEING, and another start is accepted.
            if (mState != STATE_IDLE) {
                changeState(STATE_IDLE);
            	
                mMediaSupplier.logout();
    
                mVideoDecoder.stop();
            }
        }
        
        public int getState() {
            return mState;
        }
        
        public boolean snapshot(Object tag) {
            return mMediaSupplier.snapshot(mChannel, tag);
        }
        
        public int getId() {
            return mId;
        }
        
        public RecycleQueue<DataPacket> getAudioQueue() {
            return mMediaSupplier.getMediaQueues(mChannel).audioQueue;
        }
        
        public RecycleQueue<FramePlayer.Frame> getVideoFrameQueue() {
            // The decoder itself is the queue of decoded frames.
            return mVideoDecoder;
        }

        @Override
        public void onNewDirty(RecycleQueue<?> recycleQueue) {
            // A new frame posts LIVEING only while the unit is CACHING; repeated posts before the
            // first one lands are absorbed by changeState's no-change check.
            if (mState == STATE_CACHING) {
                postChangeState(STATE_LIVEING);
            }
        }
    }
}
