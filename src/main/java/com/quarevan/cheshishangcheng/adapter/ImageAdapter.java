/*
 * Carousel pager adapter whose pages are prebuilt RelativeLayouts; the object handed back to the
 * pager for each page is the view itself, which is why isViewFromObject compares by identity.
 */
package com.quarevan.cheshishangcheng.adapter;

import java.util.List;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * 轮播图的适配器，每页是一个已经建好的布局
 */
public class ImageAdapter extends PagerAdapter {

	private List<RelativeLayout> viewlist;

	public ImageAdapter(List<RelativeLayout> viewlist) {
		this.viewlist = viewlist;
	}

	@Override
	public int getCount() {
		return viewlist.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = viewlist.get(position);
		// A View can have only one parent; if this page is still attached somewhere it is detached
		// first, since addView would otherwise throw.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
