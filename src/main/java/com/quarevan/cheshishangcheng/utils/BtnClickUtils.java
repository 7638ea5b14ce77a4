/*
 * One static timestamp is shared by all callers, so a tap on any button within 500 ms of the last
 * accepted tap is reported as fast.
 */
package com.quarevan.cheshishangcheng.utils;

/**
 * 防止按钮重复快速点击
 */
public class BtnClickUtils {

	private static long lastClickTime;

	/**
	 * 距上次点击不到500毫秒时返回true
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// A negative gap, after the clock moves back, counts as a new click.
		if (timeD >= 0 && timeD < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
