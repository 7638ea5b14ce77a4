/*
 * Checks text input for blank values, mobile numbers and email addresses. The two pattern checks
 * trim first, so surrounding spaces still pass.
 */
package com.quarevan.cheshishangcheng.utils;

import java.util.regex.Pattern;

/**
 * 输入校验工具类
 */
public class ValidateUtils {

	/** 手机号：1开头的11位数字 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	/** 邮箱 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * 是否为空（null或者只有空格）
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 是否为手机号
	 */
	public static boolean isPhone(String str) {
		// For example, 13900000000 passes, but 12345678901 fails because the second digit must be
		// 3 to 9.
		return str != null && PHONE.matcher(str.trim()).matches();
	}

	/**
	 * 是否为邮箱
	 */
	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str.trim()).matches();
	}
}
