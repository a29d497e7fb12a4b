/*
 * Runs connection-style tasks on a shared executor as a small state machine: an incident is
 * performed, held, and later terminated, and each step's work is submitted as a runnable. A login
 * keeps a list of dependent incidents (live streams, snapshots) that attach only while the login
 * is up. When the login is torn down it asks every dependent to collapse and blocks until each has
 * detached. State and the current runnable are guarded by each incident's lock, while the
 * dependent list uses its own monitor. Subclasses supply the real work through the abstract hooks.
 */
package com.nordatra.ipctester.base.network;

import android.os.Bundle;
import android.util.Log;

import com.nordatra.ipctester.base.media.DataPacket;
import com.nordatra.ipctester.base.utils.RecycleQueue;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class Incidents {

	private Incidents(){
		
	}
	
	/**
	 * Transitions: perform moves BEFORE or RECEDING to PENDING; a successful perform ends in AFTER
	 * and a failed one in BEFORE; terminate moves PENDING or AFTER to RECEDING; a finished
	 * termination returns to BEFORE.
	 */
	public static final int STATE_BEFORE = 0;
	public static final int STATE_PENDING = 1;
	public static final int STATE_AFTER = 2;
	public static final int STATE_RECEDING = 3;
	
	private static final boolean DEBUG = true;
	private static final String TAG = Incidents.class.getSimpleName();
	
	public interface IncidentData{
		
	}
	
	/**
	 * Carries the data of one perform or terminate pass; abandon is set when a newer perform
	 * supersedes this pass, so its tail skips state changes and only cleans up.
	 */
	abstract static class PerformRunnable implements Runnable{
		protected AtomicBoolean abandon;
		protected IncidentData data;
		public PerformRunnable(IncidentData data){
			abandon = new AtomicBoolean(false);
			this.data = data;
		}
	}
	
	abstract static class Incident {
		private ExecutorService mExecutorService;
		
		private Future<?> mCurrentFuture;
		protected PerformRunnable mPerformRunnable;
		private int mErrorCode;
		
		protected int mState;
		protected Lock mLock;
		
		public Incident(ExecutorService executorService){
			mExecutorService = executorService;
			mErrorCode = 0;
			mState = STATE_BEFORE;
			
			mLock = new ReentrantLock();
		}
		
		protected Future<?> getCurrentFuture(){
			return mCurrentFuture;
		}
		public void lockState(){
			mLock.lock();
		}
		public void unlockState(){
			mLock.unlock();
		}
		public int getState(){
			return mState;
		}
		public int getErrorCode(){
			return mErrorCode;
		}
		protected void setErrorCode(int code){
			mErrorCode = code;
		}
		public IncidentData getCurrentData(){
			return mPerformRunnable == null ? null : mPerformRunnable.data;
		}
		
		/**
		 * Ignored while PENDING or AFTER. From RECEDING the in-flight pass is marked abandoned and
		 * a fresh pass starts. onPrePerformSync runs under the lock and can veto the start,
		 * leaving the state untouched.
		 */
		protected void perform(){
			mLock.lock();
			
			if(mState == STATE_PENDING || mState == STATE_AFTER){
				mLock.unlock();
				return;
			}else if(mState == STATE_RECEDING){
				mPerformRunnable.abandon.set(true);
			}
			
			final IncidentData data = getData();
			if(!onPrePerformSync(data)){
				mLock.unlock();
				return;
			}
			
			mState = STATE_PENDING;
			mPerformRunnable = new PerformRunnable(data){

				@Override
				public void run() {
					// onPerform runs without the lock. abandon is read once unlocked and again
					// under the lock, because perform may abandon this pass between the two reads;
					// an abandoned pass that succeeded still undoes its work with onTerminate.
					final boolean res = onPerform(data);
					if(abandon.get()){
						if(res){
							onTerminate(data);
						}
						onIncidentGone(data);
					}else{
						mLock.lock();
						if(abandon.get()){
							mLock.unlock();
							if(res){
								onTerminate(data);
							}
							onIncidentGone(data);
						}else{
							// Normal finish: the state becomes AFTER or BEFORE and onPerformDone
							// runs while the lock is still held, so hooks there can call perform
							// or terminate on the same reentrant lock.
							if(mState == STATE_PENDING){
								mState = res?STATE_AFTER:STATE_BEFORE;
								onPerformDone(data, res);
								mLock.unlock();
								if(!res){
									onIncidentGone(data);
								}
							}else if(mState == STATE_RECEDING){
								if(!res){
									mState = STATE_BEFORE;
								}
								mLock.unlock();
								if(res){
									onTerminate(data);
									endTerminate(this);
								}
								onIncidentGone(data);
							}else{
								throw new IllegalStateException("state : " + mState);
							}
						}
					}
				}
				
			};
			mCurrentFuture = mExecutorService.submit(mPerformRunnable);
			mLock.unlock();
			
		}
		
		/**
		 * From PENDING this only marks RECEDING and leaves the running perform pass to undo
		 * itself; from AFTER it submits a pass that calls onTerminate; in BEFORE or RECEDING
		 * nothing changes.
		 */
		protected void terminate(){
			mLock.lock();
			
			if(!onPreTerminateSync()){
				mLock.unlock();
				return;
			}
			
			if(mState == STATE_PENDING){
				mState = STATE_RECEDING;
			}else if(mState == STATE_AFTER){
				mState = STATE_RECEDING;
				// Reuses the data of the successful perform so onTerminate sees the same object;
				// replacing mPerformRunnable lets a later perform abandon this pass.
				mPerformRunnable = new PerformRunnable(mPerformRunnable.data){

					@Override
					public void run() {
						onTerminate(data);
						if(abandon.get()){
							onIncidentGone(data);
						}else{
							endTerminate(this);
							onIncidentGone(data);
						}
					}
					
				};
				mCurrentFuture = mExecutorService.submit(mPerformRunnable);
			}
			
			mLock.unlock();
		}
		
		/**
		 * Rechecks abandon under the lock, so a terminate pass superseded by a new perform neither
		 * resets the state to BEFORE nor reports onTerminateDone.
		 */
		private void endTerminate(PerformRunnable runnable){
			mLock.lock();
			if(!runnable.abandon.get()){
				mState = STATE_BEFORE;
				onTerminateDone(runnable.data);
			}
			mLock.unlock();
		}
		
		protected boolean onPrePerformSync(IncidentData data){
			return true;
		}
		protected abstract IncidentData getData();
		protected abstract boolean onPerform(IncidentData data);
		protected void onPerformDone(IncidentData data, boolean res){
			
		}
		protected boolean onPreTerminateSync(){
			return true;
		}
		protected abstract void onTerminate(IncidentData data);
		protected void onTerminateDone(IncidentData data){
			
		}
		protected void onIncidentGone(IncidentData data){
			
		}
	}
	
	public static abstract class BaseLogin extends Incident {

		private LoginParamsHelper mParamsHelper;
		public BaseLogin(ExecutorService executorService, Bundle params) {
			super(executorService);
			mParamsHelper = LoginParamsHelper.wrap(params);
		}
		protected LoginParamsHelper getParamsHelper(){
			return mParamsHelper;
		}
		
		public void login(){
			perform();
		}
		
		public void logout(){
			terminate();
		}
		
		/**
		 * The error code is stored before onAbnormity so the hook can read it; logout then
		 * collapses every depender.
		 */
		public void notifyAbnormity(int error){
			setErrorCode(error);
			onAbnormity();
			logout();
		}
		
		public class Data implements IncidentData{
			private LinkedList<Depender> dependers;
		}
		/**
		 * Succeeds only in AFTER, adding the depender to the current session's list; a null result
		 * tells the depender to give up its start.
		 */
		public Data raise(Depender depender){
			final Data data;
			mLock.lock();
			if(mState == STATE_AFTER){
				data = (Data)mPerformRunnable.data;
				synchronized(data.dependers){
					data.dependers.add(depender);
				}
			}else{
				data = null;
			}
			mLock.unlock();
			return data;
		}
		/**
		 * Wakes the waiting onTerminate once the last depender has left.
		 */
		public void reduce(Data data, Depender depender){
			synchronized(data.dependers){
				data.dependers.remove(depender);
				if(data.dependers.size() == 0){
					data.dependers.notify();
				}
			}
		}
		
		@Override
		protected void onTerminate(IncidentData data) {
			LinkedList<Depender> dependers = ((Data)data).dependers;
			synchronized(dependers){
				if(!dependers.isEmpty()){
					for(Depender d : dependers){
						d.onCollapse();
					}
				}
				while(!dependers.isEmpty()){
					try {
						dependers.wait();
						if(DEBUG){
							Log.d(TAG, "terminate waked up ");
						}
					} catch (InterruptedException e) {
						
					}
				}
			}
		}
		
		
		@Override
		protected IncidentData getData() {
			Data data = getLoginData();
			data.dependers = new LinkedList<Depender>();
			return data;
		}
		protected Data getLoginData(){
			return new Data();
		}
		
		@Override
		protected void onPerformDone(IncidentData data, boolean res) {
			onLoginDone(res);
		}
		protected void onLoginDone(boolean res){
			
		}
		protected void onAbnormity(){
			
		}
		
	}
	
	/**
	 * Can start only on top of an established login: it attaches to the login's session data when
	 * performing and detaches when its pass is gone.
	 */
	public static abstract class Depender extends Incident{
		public Depender(ExecutorService executorService, BaseLogin login) {
			super(executorService);
			mLogin = login;
		}
		private BaseLogin mLogin;
		protected BaseLogin getLogin(){
			return mLogin;
		}
		
		public static class Data implements IncidentData{
			private BaseLogin.Data loginData;
		}

		@Override
		protected boolean onPrePerformSync(IncidentData data){
			Data d = (Data)data;
			d.loginData = mLogin.raise(this);
			if(DEBUG){
				Log.d(TAG, "raise result : " + (d.loginData != null));
			}
			return d.loginData != null;
		}
		
		@Override
		protected void onIncidentGone(IncidentData data) {
			Data d = (Data)data;
			if(d.loginData != null){
				mLogin.reduce(d.loginData, this);
				d.loginData = null;
			}
		}
		
		protected abstract void onCollapse();
		@Override
		protected IncidentData getData() {
			return getDependerData();
		}
		protected Data getDependerData(){
			return new Data();
		}
	}
	
	public static abstract class BaseLive extends Depender {
		private int mChannel;
		private RecycleQueue<DataPacket> mAudioQueue;
		private RecycleQueue<DataPacket> mVideoQueue;
		private Condition mCondition;
		/**
		 * True from the start of onPerform until onIncidentGone, guarded by mLock through
		 * mCondition; a new start waits here until the previous pass has stopped and flushed its
		 * queues.
		 */
		private boolean mBusy;
		private boolean mUnexpected;
		
		public BaseLive(ExecutorService executorService, BaseLogin login, int channel, RecycleQueue<DataPacket> audioQueue, RecycleQueue<DataPacket> videoQueue){
			super(executorService, login);
			mAudioQueue = audioQueue;
			mVideoQueue = videoQueue;
			mChannel = channel;
			mCondition = mLock.newCondition();
			mBusy = false;
			mUnexpected = false;
		}
		
		public void start(){
			perform();
		}
		
		public void stop(){
			terminate();
		}
		
		/**
		 * The flag is set before the login is notified, so the collapse this triggers skips
		 * onDoStop for a stream that has already failed; onTerminate clears the flag again.
		 */
		protected void unexpected(int code){
			mUnexpected = true;
			getLogin().notifyAbnormity(code);
		}
		
		protected abstract boolean onDoStart(IncidentData data);
		protected abstract void onDoStop(IncidentData data);
		
		protected RecycleQueue<DataPacket> getAudioQueue(){
			return mAudioQueue;
		}
		protected RecycleQueue<DataPacket> getVideoQueue(){
			return mVideoQueue;
		}
		
		public int getChannel(){
			return mChannel;
		}
		@Override
		protected void onCollapse() {
			stop();
		}
		@Override
		protected Data getDependerData(){
			return new Data();
		}
		
		@Override
		protected boolean onPerform(IncidentData data) {
			mLock.lock();
			while (mBusy) {
				try {
					mCondition.await();
				} catch (InterruptedException e) {
				}
			}
			mBusy = true;
			mLock.unlock();
			return onDoStart(data);
		}
		@Override
		protected void onPerformDone(IncidentData data, boolean res){
			onLiveDone(res);
		}
		protected void onLiveDone(boolean res){
			
		}
		@Override
		protected void onTerminate(IncidentData data) {
			if(!mUnexpected){
				onDoStop(data);
			}else{
				mUnexpected = false;
			}
		}
		@Override
		protected void onIncidentGone(IncidentData data) {
			super.onIncidentGone(data);
			// Queues are flushed before mBusy is cleared, so the next start begins with empty
			// queues.
			mVideoQueue.dirtyFlush();
			mAudioQueue.dirtyFlush();
			mLock.lock();
			mBusy = false;
			mCondition.signal();
			mLock.unlock();
		}
		
	}
	
	
	/**
	 * One-shot incident: onPerformDone calls terminate at once, which after a success submits a
	 * terminate pass and after a failure finds BEFORE and does nothing; this call happens under
	 * mLock, which is allowed because the lock is reentrant.
	 */
	public static abstract class BaseSnapshot extends Depender{

		public BaseSnapshot(ExecutorService executorService, BaseLogin login) {
			super(executorService, login);
		}
		
		public void snapshot(){
			perform();
		}
		
		@Override
		protected void onCollapse() {
			
		}
		@Override
		protected boolean onPerform(IncidentData data) {
			return false;
		}
		@Override
		protected void onTerminate(IncidentData data) {
			
		}
		@Override
		protected void onPerformDone(IncidentData data, boolean res){
			terminate();
		}
		
	}
	

}
