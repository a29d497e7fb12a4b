/*
 * A fixed-size pool that hands elements from a producer to a consumer. The producer takes an
 * element with cleanElementOut, fills it and queues it with cleanElementQueueIn. The consumer
 * takes it with dirtyElementOut and returns it with dirtyRecycle. Each side may hold only one
 * element at a time, and a second take while one is held returns null. New elements come from
 * newElementInstance until the queued plus held count reaches mMaxSize. After that, elements are
 * reused from the recycle list.
 */
package com.nordatra.ipctester.base.utils;

import android.util.Log;

import java.util.LinkedList;

public abstract class RecycleQueue<E> {
    
    private LinkedList<E> mDirtyList = new LinkedList<E>();
    private LinkedList<E> mRecycleList = new LinkedList<E>();
    
    private int mMaxSize;
    
    private boolean mDirtyElementLocked;
    private E mDirtyElement;
    private boolean mCleanElementLocked;
    private E mCleanElement;
    
    private OnNewDirty mOnNewDirty;
    
    public RecycleQueue(int maxSize) {
        mMaxSize = maxSize;
    }
    
    public void setOnNewDirty(OnNewDirty onNewDirty) { 
        mOnNewDirty = onNewDirty;
    }
    
    public synchronized E dirtyElementOut(int retry) throws InterruptedException {
        // The consumer already holds an element that has not been returned through dirtyRecycle.
        if (mDirtyElementLocked) return null;
        
        // A negative retry waits indefinitely in 10 ms steps; retry 3 waits at most about 30 ms.
        boolean hasRetry = retry>=0;
        while (mDirtyList.isEmpty() && (!hasRetry || retry > 0)) {
            wait(10);
            if (hasRetry) {
                retry--;
            }
        }
        if (!mDirtyList.isEmpty()) {
            mDirtyElementLocked = true;
            return (mDirtyElement = mDirtyList.poll());
        } else {
            return null;
        }
    }
    
    public synchronized void dirtyRecycle() {
        if (mDirtyElementLocked) {
            mRecycleList.add(mDirtyElement);
            mDirtyElementLocked = false;
            notify();
        }
    }
    
    public synchronized E cleanElementOut(boolean fast) throws InterruptedException {
        if (mCleanElementLocked) return null;
        
        if (mRecycleList.isEmpty()) {
            // Counts the element the consumer holds as well as the queued ones.
            int count = mDirtyList.size() + (mDirtyElementLocked!=false ? 1 : 0);
            if (count >= mMaxSize) {
                // Drops the oldest queued elements until the count is at most mMaxSize. For
                // example, with max 3, four queued elements and none held, one is dropped.
                while (mDirtyList.size() + (mDirtyElementLocked!=false?1:0) > mMaxSize) {
                    mDirtyList.poll();
                }
                if (fast) {
                    // Fast mode reuses the oldest queued element, so its pending content is never
                    // consumed.
                    mCleanElement = mDirtyList.poll();
                } else {
                    while (mRecycleList.isEmpty()) {
                        // Blocks until dirtyRecycle or dirtyFlush adds an element and calls
                        // notify.
                        wait();
                    }
                    mCleanElement = mRecycleList.poll();
                }
            } else {
                // Queue not yet full and nothing to recycle: allocate a new element.
                mCleanElement = newElementInstance();
                Log.d("DBUG", "use newInstance ... on");
            }
        } else {
            mCleanElement = mRecycleList.poll();
        }
        mCleanElementLocked = true;
        return mCleanElement;
    }
    
    public void cleanElementQueueIn() {
        synchronized(this) {
            mDirtyList.add(mCleanElement);
            mCleanElementLocked = false;
            notify();
        }
        // The listener runs outside the monitor, after the element is already visible to
        // dirtyElementOut.
        if (mOnNewDirty != null) {
            mOnNewDirty.onNewDirty(this);
        }
    }
    
    public synchronized void dirtyFlush() {
        // Skipped while the consumer holds an element, so that element still goes back through
        // dirtyRecycle.
        if (mDirtyElementLocked) return;
        while (!mDirtyList.isEmpty()) {
            E element = mDirtyList.poll();
            mRecycleList.add(element);
        }
        // Wakes a producer blocked in cleanElementOut now that recycled elements exist.
        notify();
    }
    
    public interface OnNewDirty {
        public void onNewDirty(RecycleQueue<?> queue);
    }
    
    protected abstract E newElementInstance();
}
