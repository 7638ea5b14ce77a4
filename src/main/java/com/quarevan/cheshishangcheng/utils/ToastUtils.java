/*
 * Shows a message as a short toast for the given context.
 */
package com.quarevan.cheshishangcheng.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 吐司工具类
 */
public class ToastUtils {

	/**
	 * 短时间显示
	 */
	public static void showShort(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
