/*
 * Fronts one camera connection: it builds a login incident from a parameter Bundle, creates live
 * streams and snapshots that depend on it, and forwards their outcomes to the registered callback
 * interfaces. The login type is chosen once from the Bundle's mode, and that choice decides which
 * live and snapshot classes are built. Per-channel queues and live objects are created on first
 * use and then reused, so repeated startLive calls on a channel restart the same live. The
 * incidents do their work on the shared executor.
 */
package com.nordatra.ipctester.base.network;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.nordatra.ipctester.base.media.DataPacket;
import com.nordatra.ipctester.base.utils.RecycleQueue;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class MediaSupplier {
	protected static final boolean DEBUG = true;
	protected static final String TAG = MediaSupplier.class.getSimpleName();
	
	private Bundle mParamsBundle;
	private ExecutorService mExecutorService;
	private Incidents.BaseLogin mLogin;
	
	private SparseArray<MediaQueues> mMediaQueues;
	private List<MediaQueues> mRecycleMediaQueues;
	private SparseArray<OneLive> mLives;
	
	protected LoginCallBacks mLoginCallBacks;
	protected LiveCallBacks mLiveCallBacks;
	protected SnapshotCallBacks mSnapshotCallBacks;
	protected PanTiltCallBacks mPanTiltCallBacks;
	private CameraStateCallbacks mStateCallbacks;
	
	/**
	 * The login is created at once, so a Bundle without a valid mode throws here.
	 */
	public MediaSupplier(Bundle loginParams, ExecutorService executorService){
		mExecutorService = executorService;
		mParamsBundle = loginParams;
		mMediaQueues = new SparseArray<MediaSupplier.MediaQueues>(64);
		mRecycleMediaQueues = new LinkedList<MediaSupplier.MediaQueues>();
		mLives = new SparseArray<OneLive>(64);
		mLogin = newLogin();
	}

	/**
	 * Pushes the callbacks into lives that already exist; newLive copies the field into lives made
	 * later.
	 */
	public void setCameraStateCallbacks(CameraStateCallbacks stateCallbacks){
		this.mStateCallbacks = stateCallbacks;
		for (int i = 0; i < mLives.size(); i++) {
			OneLive theLive = mLives.valueAt(i);
			if (theLive != null && theLive.live instanceof PieCake.Live) {
				((PieCake.Live) theLive.live).mStateCallbacks = stateCallbacks;
			}
		}
	}
	
	public void setLoginCallBacks(LoginCallBacks callbacks){
		mLoginCallBacks = callbacks;
	}
	public void setLiveCallBacks(LiveCallBacks callbacks){
		mLiveCallBacks = callbacks;
	}
	public void setSnapshotCallBacks(SnapshotCallBacks callbacks) {
		mSnapshotCallBacks = callbacks;
	}
	public void setPanTiltCallBacks(PanTiltCallBacks callbacks) {
		mPanTiltCallBacks = callbacks;
	}
	
	/**
	 * Reuses a parked pair from the recycle list first, otherwise builds two queues constructed
	 * with 3 that produce DataPacket elements; the pair then stays bound to the channel.
	 */
	public MediaQueues getMediaQueues(int channel){
		MediaQueues queues = mMediaQueues.get(channel);
		if(queues == null){
			synchronized(mRecycleMediaQueues){
				if(mRecycleMediaQueues.size() > 0){
					queues = mRecycleMediaQueues.get(0);
					mRecycleMediaQueues.remove(0);
				}
			}
			if(queues == null){
				queues = new MediaQueues();
				queues.audioQueue = new RecycleQueue<DataPacket>(3){

					@Override
					protected DataPacket newElementInstance() {
						return new DataPacket();
					}
					
				};
				queues.videoQueue = new RecycleQueue<DataPacket>(3){

					@Override
					protected DataPacket newElementInstance() {
						return new DataPacket();
					}
					
				};
			}
			mMediaQueues.put(channel, queues);
		}
		return queues;
	}
	
	/**
	 * Only an IP-address-mode login offers a session; any other login type throws.
	 */
	public String getSession() {
		if (!(mLogin instanceof PieCake.Login)) {
			throw new UnsupportedOperationException();
		}
		PieCake.Login login = (PieCake.Login)mLogin;
		return login.getSession();
	}
	
	public void logout(){
		mLogin.logout();
	}
	/**
	 * Recorded by login and read only when a channel's live is first created, so a channel that
	 * already has a live keeps the stream it was built with.
	 */
	private int streamWhich;
	public void login(int stream) {
		this.streamWhich = stream;
		mLogin.login();
	}
	/**
	 * The live is looked up or created under the mLives monitor, but start runs outside it;
	 * perform ignores start on a live that is already pending or running.
	 */
	public void startLive(int channel){
		Log.v("startlive", "" + streamWhich);
		OneLive oneLive;
		synchronized(mLives){
			oneLive = mLives.get(channel);
			if (oneLive == null) {
				oneLive = new OneLive();
				oneLive.channel = channel;
				oneLive.liveEventQueue = new LinkedList<LiveEvent>();
				oneLive.live = newLive(mLogin, channel,streamWhich);
				mLives.put(channel, oneLive);
			}
		}
		oneLive.live.start();
	}
	/**
	 * Does nothing for a channel never started; the OneLive stays mapped, so a later startLive
	 * reuses it.
	 */
	public void stopLive(int channel){
		synchronized(mLives){
			OneLive oneLive = mLives.get(channel);
			if (oneLive != null) {
				oneLive.live.stop();
			}
		}
	}
	/**
	 * Builds a new snapshot incident per call. It returns false when the login type has no
	 * snapshot support; true only means the snapshot was started, and the result arrives through
	 * SnapshotCallBacks.
	 */
	public boolean snapshot(int channel, Object tag){
		Incidents.BaseSnapshot snapshot = newSnapshot(mLogin, channel, tag);
		if (snapshot == null) {
			return false;
		}else{
			snapshot.snapshot();
		}
		return true;
	}
	
	public static interface LoginCallBacks{
		public void onLoginFinished(MediaSupplier currentMediaSupply, boolean loginRes, int loginCode);
		public void onLogout(MediaSupplier supplier);
		public void onUnexpectedDisconnect(MediaSupplier supplier, int code);
	}
	public static interface LiveCallBacks{
		public void onLiveStart(MediaSupplier currentMediaSupply, int channel, boolean res, int code);
	}
	
	public static interface SnapshotCallBacks{
		public boolean onSnapshotFinshed(MediaSupplier currentSupplier, int channel, boolean res, int code, byte[] buffer, Object tag);
	}
	
	public static interface PanTiltCallBacks{
		boolean onPanTiltFinished(MediaSupplier supplier, int channel, int action, boolean res, int code, Object tag);
	}
	
	private class LiveEvent{
		int channel;
		boolean doStart;
	}
	public class OneLive{
		int channel;
		public Incidents.BaseLive live;
		LinkedList<LiveEvent> liveEventQueue;
	}
	
	public class MediaQueues{
		public RecycleQueue<DataPacket> audioQueue;
		public RecycleQueue<DataPacket> videoQueue;
	}
	
	/**
	 * ESSID mode yields an Esee login that reports only login results. IP-address mode yields a
	 * PieCake login that also reports logout after a completed termination, and unexpected
	 * disconnects with the recorded error code.
	 */
	private Incidents.BaseLogin newLogin(){
		Incidents.BaseLogin res;
		LoginParamsHelper paramsHelper = LoginParamsHelper.wrap(mParamsBundle);
		switch(paramsHelper.getMode()){
		case LoginParamsHelper.LOGIN_MODE_ESSID:
			res = new Esee.Login(mExecutorService, mParamsBundle){

				@Override
				protected void onLoginDone(boolean res){
					if(mLoginCallBacks != null){
						mLoginCallBacks.onLoginFinished(MediaSupplier.this, res, this.getErrorCode());
					}
				}
				
			};
			break;
		case LoginParamsHelper.LOGIN_MODE_IPADDR:
			res = new PieCake.Login(mExecutorService, mParamsBundle){
				
				@Override
				protected void onLoginDone(boolean res){
					if(mLoginCallBacks != null){
						mLoginCallBacks.onLoginFinished(MediaSupplier.this, res, this.getErrorCode());
					}
				}
				

				@Override
				protected void onTerminateDone(Incidents.IncidentData data) {
					super.onTerminateDone(data);
					if(mLoginCallBacks != null){
						mLoginCallBacks.onLogout(MediaSupplier.this);
					}
				}

				@Override
				protected void onAbnormity() {
					if(mLoginCallBacks != null){
						mLoginCallBacks.onUnexpectedDisconnect(MediaSupplier.this, this.getErrorCode());
					}
				}
				
			};
			break;
		default: throw new IllegalArgumentException("unknown login mode");
		}
		return res;
	}
	/**
	 * Both live types share the channel's queues from getMediaQueues. The Esee live is also
	 * registered with its login, while the PieCake one receives the stream choice and the current
	 * state callbacks; any other login type gives null.
	 */
	private Incidents.BaseLive newLive(Incidents.BaseLogin login, int channel,int stream){
		Incidents.BaseLive live = null; 
		MediaQueues queues = getMediaQueues(channel);
		if(login instanceof Esee.Login){
			live = new Esee.Live(mExecutorService, (Esee.Login)login, channel, queues.audioQueue, queues.videoQueue){

				@Override
				protected void onLiveDone(boolean res) {
					if(mLiveCallBacks != null){
						mLiveCallBacks.onLiveStart(MediaSupplier.this, this.getChannel(), res, this.getErrorCode());
					}
				}
				
			};
			((Esee.Login)login).addLive(channel, (Esee.Live) live);
		}else if (login instanceof PieCake.Login) {
			live = new PieCake.Live(mExecutorService,
					((PieCake.Login) login), channel, stream,
					queues.audioQueue, queues.videoQueue) {
				@Override
				protected void onLiveDone(boolean res)
				{
					if(mLiveCallBacks != null){
						mLiveCallBacks.onLiveStart(MediaSupplier.this, this.getChannel(), res, this.getErrorCode());
					}
				}
			};
			((PieCake.Live) live).mStateCallbacks = mStateCallbacks;
		}
		return live;
	}
	private Incidents.BaseSnapshot newSnapshot(Incidents.BaseLogin login, int channel, final Object tag){
		Incidents.BaseSnapshot snapshot = null;
		if(login instanceof PieCake.Login){
			snapshot = new PieCake.Snapshot(mExecutorService, (PieCake.Login)login, channel, tag){

				// super runs first, so BaseSnapshot's terminate is requested before the callback
				// receives the result, buffer and tag.
				@Override
				protected void onPerformDone(Incidents.IncidentData data, boolean res) {
					super.onPerformDone(data, res);
					if (mSnapshotCallBacks != null && mSnapshotCallBacks.onSnapshotFinshed(MediaSupplier.this, this.getChannel(), res, this.getErrorCode(), this.getBuffer(), this.getTag())) {
						
					}
				}
				
			};
		}
		return snapshot;
	}
}
