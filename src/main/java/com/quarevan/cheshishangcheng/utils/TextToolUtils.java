/*
 * Converts dp to pixels by delegating to Fragment_main.dip2px, so both use one formula.
 */
package com.quarevan.cheshishangcheng.utils;

import android.content.Context;

import com.quarevan.cheshishangcheng.fragment.Fragment_main;

/**
 * 尺寸换算工具类
 */
public class TextToolUtils {

	/**
	 * dp转px（换算沿用Fragment_main.dip2px）
	 */
	public static int dip2px(Context context, float dpValue) {
		return Fragment_main.dip2px(context, dpValue);
	}
}
