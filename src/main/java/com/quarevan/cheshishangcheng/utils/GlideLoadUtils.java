package com.quarevan.cheshishangcheng.utils;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Glide加载图片，页面已销毁时不再加载
 */
public class GlideLoadUtils {

	/**
	 * 加载网络图片
	 * @param activity 所在页面
	 * @param url 图片地址
	 * @param imageView 显示的控件
	 * @param default_image 占位图和加载失败时的图片
	 */
	public void glideLoad(Activity activity, String url, ImageView imageView, int default_image) {
		if (activity.isFinishing() || activity.isDestroyed()) {
			return;
		}
		Glide.with(activity).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.placeholder(default_image).error(default_image).into(imageView);
	}
}
