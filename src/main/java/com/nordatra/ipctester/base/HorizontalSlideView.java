/*
 * Provides a list row that slides sideways: a horizontal container holds a primary view stretched
 * to the visible width and a secondary view to its right. On release the row snaps to whichever
 * view is more exposed instead of flinging. Callers add views through the two setters and can
 * force a position with setToItem.
 */
package com.nordatra.ipctester.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 可横向滑动的列表项：主视图与列表同宽，右侧是次视图（删除）。
 * 松手时停在露出更多的那一个上。
 */
public class HorizontalSlideView extends HorizontalScrollView {

    private LinearLayout mContainer;
    private View mPrimaryView;
    private View mSecondaryView;

    public HorizontalSlideView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mContainer);
    }

    public void setPrimaryView(View view) {
        mPrimaryView = view;
        // Index 0 keeps the primary view left of the secondary one whatever order the setters run
        // in.
        mContainer.addView(view, 0);
    }

    public void setSecondaryView(View view) {
        mSecondaryView = view;
        mContainer.addView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mPrimaryView != null) {
            // Widening the primary view to the spec size before measuring makes it fill the
            // visible width, leaving the secondary view just off screen.
            mPrimaryView.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * @param item 0 显示主视图，1 显示次视图
     */
    public void setToItem(int item) {
        // Scrolling by the full secondary width exposes all of it; anything other than 0 counts as
        // item 1.
        scrollTo(item == 0 || mSecondaryView == null ? 0 : mSecondaryView.getWidth(), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if ((action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) || mSecondaryView == null) {
            return super.onTouchEvent(ev);
        }
        // 松手时不滑动惯性，直接停到露出更多的一项
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        // The cancel copy ends the drag without the fling an up event would start; it is recycled
        // because obtain takes it from a pool.
        super.onTouchEvent(cancel);
        cancel.recycle();
        // With a 120 px secondary view, scrollX 70 gives 140 > 120 and snaps to item 1, while 50
        // gives 100 and returns to item 0.
        setToItem(getScrollX() * 2 > mSecondaryView.getWidth() ? 1 : 0);
        return true;
    }
}
