/*
 * A ListView with a pull-to-refresh header and a load-more footer. Dragging down at the top grows
 * the header by half the finger distance. Releasing past its full height calls onRefresh and holds
 * the header open until stopRefresh. Tapping the footer, or stopping the scroll at the last row,
 * calls onLoadMore through startLoadMore, which blocks repeats until stopLoadMore. The refreshing
 * flag blocks loads, so a load cannot start during a refresh.
 */
package com.quarevan.cheshishangcheng.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.TextToolUtils;

/**
 * 下拉刷新、上拉加载更多的列表。
 * 头部占第0行（平时高度为0），所以 onItemClick 的 position 比数据下标大1，id 才是数据下标
 */
public class XListView extends ListView {

    private View mHeaderContent;
    private TextView mHeaderHint;
    private int mHeaderViewHeight;//头部完全拉出的高度，与 xlistview_header 里的 60dp 一致
    private TextView mFooterHint;
    private IXListViewListener mListener;
    /**
     * Off until setPullLoadEnable(true). While off, startLoadMore does nothing and the footer hint
     * is gone.
     */
    private boolean mEnablePullLoad;
    /**
     * Set when a refresh or load starts, and cleared only by stopRefresh or stopLoadMore. Callers
     * must call those after each callback or no further request starts.
     */
    private boolean mPullRefreshing;
    private boolean mPullLoading;
    /**
     * Last raw Y of the drag. -1 means no drag is recorded, and it is reset on release so the next
     * gesture starts fresh.
     */
    private float mLastY = -1;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View header = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        mHeaderContent = header.findViewById(R.id.xlistview_header_content);
        mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint);
        mHeaderViewHeight = TextToolUtils.dip2px(context, 60);
        // Added with isSelectable false, so taps on the header row are not reported as item
        // clicks.
        addHeaderView(header, null, false);

        View footer = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
        mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint);
        mFooterHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);

        //滑动停在底部时加载更多
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the header and footer, so the last position is the footer row.
                // Coming to rest with it in view starts a load.
                if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * 设置是否支持上拉加载更多
     */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    /**
     * 停止刷新，收起头部
     */
    public void stopRefresh() {
        mPullRefreshing = false;
        setHeaderHeight(0);
        mHeaderHint.setText("下拉刷新");
    }

    /**
     * 停止加载更多
     */
    public void stopLoadMore() {
        mPullLoading = false;
        mFooterHint.setText("查看更多");
    }

    private void startLoadMore() {
        // Returns early while loading is disabled, already running, refreshing or without a
        // listener, so one request runs at a time.
        if (!mEnablePullLoad || mPullLoading || mPullRefreshing || mListener == null) {
            return;
        }
        mPullLoading = true;
        mFooterHint.setText("正在加载...");
        mListener.onLoadMore();
    }

    private int getHeaderHeight() {
        return mHeaderContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
        // Clamped at 0, so dragging back up never stores a negative height, which LayoutParams
        // would read as MATCH_PARENT or WRAP_CONTENT.
        lp.height = Math.max(height, 0);
        mHeaderContent.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Seeds mLastY when a move arrives with no recorded press.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                //在顶部往下拉时拉出头部
                if (!mPullRefreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
                    // Half the finger distance is applied, e.g. a 40px move grows the header by
                    // 20px. An upward move shrinks it.
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / 2));
                    mHeaderHint.setText(getHeaderHeight() > mHeaderViewHeight ? "松开刷新" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // Release only acts when the list is at its top and no refresh is running.
                if (!mPullRefreshing && getFirstVisiblePosition() == 0) {
                    if (getHeaderHeight() > mHeaderViewHeight && mListener != null) {
                        //松手时拉够了高度就刷新
                        mPullRefreshing = true;
                        // The header is held at full height while refreshing; stopRefresh
                        // collapses it.
                        setHeaderHeight(mHeaderViewHeight);
                        mHeaderHint.setText("正在刷新...");
                        mListener.onRefresh();
                    } else {
                        // Not pulled far enough, or no listener: the header snaps closed with no
                        // callback.
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        // The event still reaches ListView, so normal scrolling continues during a pull.
        return super.onTouchEvent(ev);
    }

    /**
     * 刷新、加载更多的回调
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
