/*
 * A FrameLayout that stacks a caller's page layout under a shared overlay and switches between
 * three states by visibility. The states are loading (set on creation), failed with a reload
 * button, and content shown. The reload button only forwards clicks to the listener, which decides
 * what state comes next.
 */
package com.quarevan.cheshishangcheng.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.quarevan.cheshishangcheng.R;

/**
 * 带加载状态的布局：页面布局放在底下，上面盖着"加载中"和"加载失败"两层
 */
public class LoadingFramelayout extends FrameLayout {

    private View mContentView;
    private View mLoadingView;
    private View mFailedView;
    private OnReloadListener mOnReloadListener;

    public LoadingFramelayout(Context context, int layoutId) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false, so the page root gets FrameLayout params. It is added
        // first so it sits beneath the overlay.
        mContentView = inflater.inflate(layoutId, this, false);
        addView(mContentView);
        inflater.inflate(R.layout.loading_framelayout, this, true);
        mLoadingView = findViewById(R.id.loading_framelayout_loading);
        mFailedView = findViewById(R.id.loading_framelayout_failed);
        findViewById(R.id.loading_framelayout_reload).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReloadListener != null) {
                    mOnReloadListener.onReload();
                }
            }
        });
        startLoading();
    }

    /**
     * 显示加载动画
     */
    public void startLoading() {
        // The content is set INVISIBLE rather than GONE, so it keeps its size and layout while
        // hidden.
        mContentView.setVisibility(View.INVISIBLE);
        mFailedView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * 加载失败，显示重新加载
     */
    public void loadingFailed() {
        mContentView.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.GONE);
        mFailedView.setVisibility(View.VISIBLE);
    }

    /**
     * 加载完成，显示页面内容
     */
    public void completeLoading() {
        mLoadingView.setVisibility(View.GONE);
        mFailedView.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);
    }

    public void setOnReloadListener(OnReloadListener listener) {
        mOnReloadListener = listener;
    }

    public interface OnReloadListener {
        void onReload();
    }
}
