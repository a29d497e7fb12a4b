/*
 * Turns decoded frames from a RecycleQueue into pictures on a SurfaceView, scaling and centring
 * each one on a dedicated HandlerThread. start() creates that thread and posts run(), which
 * reposts itself: every 100 ms until a queue is set, every MIN_REFRESH_INTERVAL ms while no bitmap
 * is available, and right after a 50 ms sleep once a frame is drawn. The surface callbacks, run()
 * and stop() all lock the SurfaceHolder, so size changes, teardown and drawing never overlap.
 * After drawing, the frame's bitmap is swapped with a cached one kept for getLastBitmap(), and the
 * element goes back to the queue. onNewDirty() interrupts the render thread so a new frame cuts
 * its sleep short.
 */
package com.nordatra.ipctester.base.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.nordatra.ipctester.base.utils.RecycleQueue;

import java.util.concurrent.atomic.AtomicBoolean;

public class FramePlayer
        extends SurfaceView
        implements SurfaceHolder.Callback, RecycleQueue.OnNewDirty, Runnable
{
    private static final String TAG = FramePlayer.class.getSimpleName();
    private static final boolean DEBUG = true;
    
    /**
     * Milliseconds slept between drawn frames, and also the retry delay when no bitmap is ready.
     */
    private static final int MIN_REFRESH_INTERVAL = 50;
    
    /**
     * Static, so one flag is shared by every FramePlayer; when set, run() falls back to the cached
     * bitmap if the queue has no frame.
     */
    private static boolean mForceRefresh;
    /**
     * Starts false, so by default the frame is stretched to fill the surface in both directions.
     */
    private boolean mKeepAspectRatio;
    
    public static class Frame
    {
        public Bitmap bitmap;
        public long timeStamp;
        public int frameRate;
        
        public Frame()
        {
            bitmap = null;
            clean();
        }
        
        public void clean()
        {
            timeStamp = -1;
            frameRate = -1;
        }
        
        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
    
    /**
     * Bitmap of the most recently drawn frame, guarded by this; run() swaps it with queue frames
     * and getLastBitmap() copies it.
     */
    private Bitmap mCacheBitmap;
    
    private SurfaceHolder   mHolder;
    private Canvas          canvas;
    private Matrix          mMatrix;
    
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private boolean mThreadRunning;
    
    private RecycleQueue<Frame> mFrameRecycleQueue;

    /**
     * Written by the surface callbacks and read by the render thread before it locks a canvas.
     */
    private AtomicBoolean mSurfaceCreated;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Start at 1 so that the first real frame differs in size, which makes run() compute the scale
     * matrix.
     */
    private int mDataWidth;
    private int mDataHeight;
    /**
     * Size of the scaled image on the surface, used to centre it with a translate.
     */
    private int mScaleToWidht;
    private int mScaleToHeight;
    /**
     * Set when the surface size or aspect mode changes; run() clears it after recomputing the
     * matrix.
     */
    private boolean mSurfaceChanged;
    
    public void initialize()
    {
        setFocusable(true);
        mHolder = this.getHolder();
        mHolder.addCallback(this);
        
        mSurfaceChanged = false;
        mDataWidth = 1;
        mDataHeight = 1;
        
        mMatrix = new Matrix();
        
        mForceRefresh = false;
        mCacheBitmap = null;
        
        mSurfaceCreated = new AtomicBoolean();
        
        canvas = mHolder.lockCanvas();
    }
    
    /**
     * The context must be an Activity, because of the cast used to set the keep-screen-on flag;
     * the other two constructors do not set that flag.
     */
    public FramePlayer(Context context)
    {
        super(context);
        ((Activity) context).getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initialize();
    }
    
    public FramePlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }
    
    public FramePlayer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }
    
    public void setFrameQueue(RecycleQueue<Frame> q)
    {
        mFrameRecycleQueue = q;
    }
    
    /**
     * Copies under the same lock run() holds while swapping buffers, so the caller gets a mutable
     * RGB_565 bitmap that later frames will not overwrite.
     */
    public Bitmap getLastBitmap()
    {
        synchronized (this) {
            return mCacheBitmap.copy(Bitmap.Config.RGB_565, true);
        }
    }
    
    /**
     * mThreadRunning guards against repeat calls creating more threads; after stop(), a new call
     * builds a fresh thread and handler.
     */
    public void start()
    {
        if (!mThreadRunning) {
            mThreadRunning = true;
            mHandlerThread = new HandlerThread("Renderer Thread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
            mHandler.post(this);
        }
    }
    
    /**
     * The flag is cleared inside the holder lock, so a draw already in progress finishes before
     * the surface is cleared and run() will not repost; pending runs are then removed and the
     * looper quits.
     */
    public void stop()
    {
        if (mThreadRunning) {
            if (mHolder != null) {
                synchronized (mHolder) {
                    mThreadRunning = false;
                    canvas = mHolder.lockCanvas();
                    if (canvas != null) {
                        canvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
                        mHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
            mHandler.removeCallbacks(this);
            mHandlerThread.getLooper().quit();
        }
    }
    
    /**
     * Only a real change marks the surface changed, which forces the next frame to recompute the
     * matrix.
     */
    public void setKeepAspectRatio(boolean keep) {
        if (keep != mKeepAspectRatio) {
            mKeepAspectRatio = keep;
            mSurfaceChanged = true;
        }
    }
    
    @Override
    public void run()
    {
        Frame f = null;
        Bitmap b = null;
        
        boolean dataFrameSizeChanged = false;
        
        // No queue yet: poll again in 100 ms rather than stopping the loop.
        if (mFrameRecycleQueue == null) {
            if (mThreadRunning) {
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 100);
            }
            
        } else {
            
            try {
                // A null result means no filled frame is available right now.
                f = mFrameRecycleQueue.dirtyElementOut(0);
            } catch (InterruptedException e) {
            }
            
            if (f == null) {
                if (mForceRefresh)
                {
                    b = getLastBitmap();
                }
            } else {
                b = f.getBitmap();
            }
            if (b == null) {
                if (mThreadRunning) {
                    mHandler.removeCallbacks(this);
                    mHandler.postDelayed(this, MIN_REFRESH_INTERVAL);
                }
                
            } else {
                // A frame of a new size triggers a new scale, the same as a surface change.
                if ((b.getWidth() != mDataWidth) 
                        || (b.getHeight() != mDataHeight)) 
                {
                    mDataWidth = b.getWidth();
                    mDataHeight = b.getHeight();
                    dataFrameSizeChanged = true;
                }
                
                if (dataFrameSizeChanged || mSurfaceChanged) {
                    
                    Log.d(TAG, "data frame : "+ mDataWidth +" "+ mDataHeight);
                    
                    mSurfaceChanged = false;
                    
                    // Example: a 1080x1920 surface and 1280x720 data give wr 0.84375, hr1 about
                    // 2.667 and hr2 0.84375; with aspect kept the image is 1080x607, otherwise
                    // 1080x1920.
                    float wr = (float)(mSurfaceWidth) / (float)(mDataWidth);
                    float hr1 = (float)(mSurfaceHeight) / (float)(mDataHeight);
                    float hr2 = Math.min(wr, hr1);
                    if (mKeepAspectRatio) {
                        mScaleToWidht = (int)(mDataWidth * hr2);
                        mScaleToHeight = (int)(mDataHeight * hr2);
                        mMatrix.reset();
                        mMatrix.postScale(hr2, hr2);
                    } else {
                        mScaleToWidht = (int)(mDataWidth * wr);
                        mScaleToHeight = (int)(mDataHeight * hr1);
                        mMatrix.reset();
                        mMatrix.postScale(wr, hr1);
                    }
                }
                
                // Holding the holder lock keeps surfaceDestroyed() and stop() from running while
                // the canvas is locked.
                synchronized (mHolder)
                {
                    if (mThreadRunning) 
                    {
                        if (mSurfaceCreated.get()) {
                            
                            canvas = mHolder.lockCanvas();
                            if (canvas != null) {
                                canvas.save();
                                // Clearing first keeps old pixels out of the bars left around an
                                // image drawn with its aspect ratio kept.
                                canvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
                                // Integer centring: for the 1080x607 example the offset is (0,
                                // 656), so the bars are equal above and below.
                                canvas.translate(
                                        (mSurfaceWidth - mScaleToWidht) / 2, 
                                        (mSurfaceHeight - mScaleToHeight) / 2);
                                canvas.drawBitmap(f.getBitmap(), mMatrix, null);
                                canvas.restore();
                                mHolder.unlockCanvasAndPost(canvas);
                            }
                        }
                    }
                }
                
                // On the first drawn frame the cache takes a copy and the frame keeps its own
                // bitmap; only later frames swap buffers.
                if (f != null) {
                    synchronized (this) {
                        if (mCacheBitmap == null) {
                            mCacheBitmap = b.copy(Bitmap.Config.RGB_565, true);
                        } else {
                            // Swap buffers: the frame takes the old cached bitmap for reuse
                            f.setBitmap(mCacheBitmap);
                            mCacheBitmap = b;
                        }
                    }
                }
                
                // Hands the element back to the queue after its bitmap has been swapped, so the
                // queue can refill it.
                mFrameRecycleQueue.dirtyRecycle();
                
                try {
                    // An interrupt from onNewDirty() ends this sleep early, and the loop is then
                    // reposted at once.
                    Thread.sleep(MIN_REFRESH_INTERVAL);
                } catch (InterruptedException e) {
                }
                if (mThreadRunning) {
                    mHandler.removeCallbacks(this);
                    mHandler.post(this);
                }
            }
        }
    }
    
    @Override
    public void onNewDirty(RecycleQueue<?> queue) {
        // Read into a local so the null check and the use see the same handler.
        Handler h = mHandler;
        if (h != null) {
            h.getLooper().getThread().interrupt();
        }
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Locked so the size never changes while run() is drawing with the old size.
        synchronized (holder) {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            mSurfaceChanged = true;
        }
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        mSurfaceCreated.set(true);
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Waits for any draw in progress to finish before marking the surface gone, so run() will
        // not lock a canvas afterwards.
        synchronized (holder) {
            mSurfaceCreated.set(false);
        }
    }
    
    /**
     * Stays 1 until the first frame has been drawn.
     */
    public int getDataWidth()
    {
        return mDataWidth;
    }
    
    public int getDataHeight()
    {
        return mDataHeight;
    }
}
