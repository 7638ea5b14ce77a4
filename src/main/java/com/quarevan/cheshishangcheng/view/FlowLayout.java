/*
 * Lays children out left to right and wraps to a new line when the next one would pass the right
 * padding edge. measureFlow measures every child, then runs layoutFlow without placing anything to
 * get the height. onLayout runs the same walk again with placing on, so both passes break lines at
 * the same children.
 */
package com.quarevan.cheshishangcheng.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局：子控件从左到右排列，一行放不下时换行。
 * 测量和摆放的方法也给 FlowRadioGroup 使用
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the spec as it is. Height is the wrapped content height, clamped by
        // resolveSize for EXACTLY or AT_MOST specs.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(measureFlow(this, widthMeasureSpec), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutFlow(this, r - l, true);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * 测量所有子控件，返回换行排列后需要的高度
     */
    static int measureFlow(ViewGroup group, int widthMeasureSpec) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // Horizontal padding and margins are subtracted from the offered width. Height is
            // unbounded, so each child picks its own.
            child.measure(getChildMeasureSpec(widthMeasureSpec,
                    group.getPaddingLeft() + group.getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height));
        }
        return layoutFlow(group, MeasureSpec.getSize(widthMeasureSpec), false);
    }

    /**
     * 按宽度 width 逐行排列子控件（layout 为 true 时真正摆放），返回总高度
     */
    static int layoutFlow(ViewGroup group, int width, boolean layout) {
        int left = group.getPaddingLeft();
        int right = width - group.getPaddingRight();
        int x = left, y = group.getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The x > left test keeps a child wider than a whole row on the current empty line,
            // with no blank line above it. Example: right 300, x 250, w 80 starts a new line at x
            // = left.
            if (x + w > right && x > left) {//放不下，换行
                x = left;
                y += lineHeight;
                lineHeight = 0;
            }
            if (layout) {
                child.layout(x + lp.leftMargin, y + lp.topMargin,
                        x + lp.leftMargin + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
            }
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
        // The last line's height is only added here, because lines add to y only when a new one
        // starts. With no visible children this is just the vertical padding.
        return y + lineHeight + group.getPaddingBottom();
    }
}
