/*
 * A ViewPager that claims touch events from its parent on press. It hands them back when the
 * finger moves more vertically than horizontally. When press and release lie within the touch
 * slop, it reports a tap to the listener.
 */
package com.quarevan.cheshishangcheng.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 轮播图用的 ViewPager：横向滑动时不让父控件抢事件，轻点时回调 OnSingleTouchListener
 */
public class ChildViewPager extends ViewPager {

    /**
     * Press position, compared against on move and on release.
     */
    private float downX, downY;
    private int touchSlop;
    private OnSingleTouchListener onSingleTouchListener;

    public ChildViewPager(Context context) {
        this(context, null);
    }

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Scaled system distance below which a movement still counts as a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Blocks the parent from intercepting until a vertical move proves the gesture is
                // not a swipe.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                //竖向滑动交给父控件（如 ScrollView）
                if (Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - downX)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                //按下和抬起几乎在同一点，算作轻点
                if (Math.abs(ev.getX() - downX) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop
                        && onSingleTouchListener != null) {
                    onSingleTouchListener.onSingleTouch();
                }
                break;
        }
        // Events always go on to ViewPager, so the tap callback fires alongside normal paging, not
        // instead of it.
        return super.dispatchTouchEvent(ev);
    }

    public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
        this.onSingleTouchListener = onSingleTouchListener;
    }

    public interface OnSingleTouchListener {
        void onSingleTouch();
    }
}
