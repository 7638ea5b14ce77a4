/*
 * A ViewPager whose height follows a single page. Callers register each page's root view by
 * position, then call resetHeight. resetHeight makes onMeasure measure that page with unbounded
 * height and fix the pager's height to the result.
 */
package com.quarevan.cheshishangcheng.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * 自定义包含多个View的ViewPager：高度随当前页的内容高度变化
 */
public class CustomPager extends ViewPager {

    /**
     * Maps position to page root. While the current position has no entry, onMeasure keeps
     * ViewPager's usual height.
     */
    private HashMap<Integer, View> mChildrenViews = new HashMap<Integer, View>();
    private int mCurrent;

    public CustomPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 记录每一页的根视图
     */
    public void setObjectForPosition(View view, int position) {
        mChildrenViews.put(position, view);
    }

    /**
     * 按第 position 页内容的高度重新设置自身高度
     */
    public void resetHeight(int position) {
        mCurrent = position;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = mChildrenViews.get(mCurrent);
        if (child != null) {
            // UNSPECIFIED lets the page report its full content height, e.g. 800px even if the
            // parent offered only 500px. That value then becomes an EXACTLY spec.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
