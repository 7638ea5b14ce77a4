/*
 * Shows a long toast, then cancels it on the main looper after duration milliseconds, so it can
 * close sooner than the long default.
 */
package com.quarevan.cheshishangcheng.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 可以自定义显示时长的吐司
 */
public class ToastCustom {

	/**
	 * 显示吐司，duration毫秒后关闭
	 */
	public static void showToast(Context context, String message, int duration) {
		final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.show();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, duration);
	}
}
