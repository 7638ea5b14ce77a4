/*
 * Reads the screen width in pixels from the context's display metrics.
 */
package com.quarevan.cheshishangcheng.utils;

import android.content.Context;

/**
 * 屏幕尺寸工具类
 */
public class ScreenUtils {

	/**
	 * 获取屏幕宽度（像素）
	 */
	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
