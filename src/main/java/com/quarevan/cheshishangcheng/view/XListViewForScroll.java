/*
 * An XListView measured with a huge AT_MOST height, so it expands to show every row inside a
 * ScrollView while keeping the pull header and load-more footer.
 */
package com.quarevan.cheshishangcheng.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 放在 ScrollView 里的 XListView，高度展开显示全部行
 */
public class XListViewForScroll extends XListView {

    public XListViewForScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
