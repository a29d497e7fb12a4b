/*
 * Decodes video packets on a background thread through the native ffmpegh264 library and hands
 * pictures out as recycled Frame objects. The class is itself a RecycleQueue of frames. Its thread
 * takes packets from a separately supplied queue and feeds each packet's bytes to decode until
 * they are used up. Each finished picture is copied into a frame's RGB_565 bitmap. start launches
 * the thread, and stop clears the running flag and joins it.
 */
package com.nordatra.ipctester.base.media;

import android.graphics.Bitmap;
import android.util.Log;

import com.nordatra.ipctester.base.utils.NativeException;
import com.nordatra.ipctester.base.utils.RecycleQueue;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class FFH264Decoder extends RecycleQueue<FramePlayer.Frame> {

	private static final String TAG = FFH264Decoder.class.getSimpleName();
	private static final int BUFFER = 1920 * 1080;
	public static final int DEFAULT_MAX_FRAMES_CACHED = 5;

	private Thread mDecodeThread;
	private AtomicBoolean mDecodeThreadRunning;
	private AtomicBoolean mThreadExitDone;
	private int mContextId;
	private RecycleQueue<DataPacket> mVideoPacketQueue;

	private Runnable decodeRunnable = new Runnable() {

		@Override
		public void run() {
			DataPacket dp = null;
			byte[] pic = new byte[1920 * 1080 * 2];
			ByteBuffer picBuffer = ByteBuffer.wrap(pic);
			int[] gotPic = new int[5];

			Log.d("DBUG", "Decode thread start ");
			
			try {
				mContextId = init(131072, 1920 * 1080 * 2);
				Log.d(TAG, "return context id is " + mContextId);
			} catch (NativeException e) {
				e.printStackTrace();
				mDecodeThreadRunning.set(false);
				return;
			}
			// A zero context id counts as failure. The thread clears its running flag, marks
			// itself exited and calls start, which passes its guard and launches a fresh thread
			// that tries init again.
			if(mContextId == 0){
				Log.d("DBUG", "initialize error");
				mDecodeThreadRunning.set(false);
				mThreadExitDone.set(true);
				FFH264Decoder.this.start();
				return;
			}

			while (mDecodeThreadRunning.get()) {

				try {
					dp = mVideoPacketQueue.dirtyElementOut(1);
				} catch (InterruptedException e) {
				}
				if (dp != null) {
					int data_start = 0, data_length;
					data_length = dp.dataLength;		
					int len;
					// decode returns the input bytes consumed, so one packet may take several
					// calls. For example, a dataLength of 5000 with returns of 3000 then 2000 ends
					// after two calls. A NativeException counts as consuming the rest, and a
					// negative return drops the remainder.
					while (mDecodeThreadRunning.get() && data_length > 0) {
						try {
							len = decode(mContextId, pic, gotPic, dp.content, data_start, data_length);
							Log.d(TAG, "" + len);

						} catch (NativeException e) {
							// skip the rest of this packet
							len = data_length;
							Log.d(TAG, "NativeException:>>>" + len);

						}

						if (len < 0) {
							Log.e(TAG, "Error while decode    Java");
							break;
						}

						data_start += len;
						data_length -= len;
						Log.d(TAG, "len:>>>" + len + ", data_length:>>>" + data_length);

						// gotPic: [0] got picture, [1] width, [2] height, [3..4] time stamp
						if (gotPic[0] > 0 && gotPic[1] > 0 && gotPic[2] > 0) {
							FramePlayer.Frame frame = null;

							try {
								frame = cleanElementOut(true);
							} catch (InterruptedException e) {
							}

							frame.clean();

							if (frame.bitmap == null
									|| frame.bitmap.getWidth() != gotPic[1]
									|| frame.bitmap.getHeight() != gotPic[2]) {
								frame.bitmap = Bitmap.createBitmap(gotPic[1],
										gotPic[2], Bitmap.Config.RGB_565);
							}

							((Buffer) picBuffer).position(0);
							frame.bitmap.copyPixelsFromBuffer(picBuffer);
							// Masking the low half stops sign extension: a high int of 1 and a low
							// int of -1 give 0x1FFFFFFFF rather than -1.
							frame.timeStamp = (long) gotPic[3] << 32 | (gotPic[4] & 0xFFFFFFFFL);
							FFH264Decoder.this.cleanElementQueueIn();
						}

					}
					mVideoPacketQueue.dirtyRecycle();
					dp = null;
				}

			}

			release(mContextId);
			mThreadExitDone.set(true);
			Log.d("DBUG", "Decode thread exit ");
		}
	};

	public FFH264Decoder() {
		super(DEFAULT_MAX_FRAMES_CACHED);
		this.initialize();
	}

	public FFH264Decoder(int maxFramesCached) {
		super(maxFramesCached);
		this.initialize();
	}

	public FFH264Decoder(int maxFramesCached,
			RecycleQueue<DataPacket> packetQueue) {
		super(maxFramesCached);
		this.initialize();
		this.mVideoPacketQueue = packetQueue;
	}

	private void initialize() {
		mDecodeThreadRunning = new AtomicBoolean();
		mThreadExitDone = new AtomicBoolean(true);
	}

	/**
	 * Must be set before start when a constructor without a queue was used, since the decode
	 * thread reads from it.
	 */
	public void setVideoPacketQueue(RecycleQueue<DataPacket> packetQueue) {
		this.mVideoPacketQueue = packetQueue;
	}

	/**
	 * The guard stops a second thread from starting while one runs. dirtyFlush on this frame queue
	 * runs before the new thread begins.
	 */
	public void start() {
		if (!this.mDecodeThreadRunning.get() && this.mThreadExitDone.get()) {
			this.dirtyFlush();
			this.mDecodeThreadRunning.set(true);
			this.mDecodeThread = new Thread(this.decodeRunnable);
			this.mDecodeThread.setName("H264 Decode Thread");
			this.mDecodeThread.start();
		}
	}

	public void stop() {
		mDecodeThreadRunning.set(false);
		// wait until the decode thread has released its context, so a new start does not run beside it
		try {
			if (mDecodeThread != null) {
				mDecodeThread.join();
			}
		} catch (InterruptedException e) {
		}
	}

	@Override
	protected FramePlayer.Frame newElementInstance() {
		return new FramePlayer.Frame();
	}

	private native int init(int input_size, int output_size)
			throws NativeException;

	private native void release(int contextId);

	private native int decode(int contextId, byte[] out, int[] gotData,
			byte[] data, int data_start, int data_length) throws NativeException;

	static {
		System.loadLibrary("ffmpegh264");
	}

}
