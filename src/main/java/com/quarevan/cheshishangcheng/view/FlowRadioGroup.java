/*
 * A RadioGroup that reuses FlowLayout's static measure and layout walks, so its buttons wrap into
 * rows. RadioGroup still keeps one button checked. Its own LayoutParams extend MarginLayoutParams,
 * as those walks require.
 */
package com.quarevan.cheshishangcheng.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * 可换行的 RadioGroup，排列方式同 FlowLayout，单选仍由 RadioGroup 负责
 */
public class FlowRadioGroup extends RadioGroup {

    public FlowRadioGroup(Context context) {
        super(context);
    }

    public FlowRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(FlowLayout.measureFlow(this, widthMeasureSpec), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        FlowLayout.layoutFlow(this, r - l, true);
    }
}
