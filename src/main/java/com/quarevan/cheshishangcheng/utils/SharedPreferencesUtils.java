/*
 * Stores, reads and removes values in one private preferences file named by FILE_NAME. put turns
 * any object into text, so get returns a String, or null when both the key and the default are
 * missing.
 */
package com.quarevan.cheshishangcheng.utils;

import java.lang.reflect.InvocationTargetException;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存用户数据的工具类，所有数据存在同一个SharedPreferences文件里
 */
public class SharedPreferencesUtils {

	/** 保存在手机里面的文件名 */
	public static final String FILE_NAME = "share_data";

	/**
	 * 保存数据（调用处按反射提交的写法捕获这两个异常，这里保留声明）
	 */
	public static void put(Context context, String key, Object object)
			throws IllegalAccessException, InvocationTargetException {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		// A null object is stored as the text "null", not removed. apply updates memory at once
		// and writes to disk in the background.
		sp.edit().putString(key, String.valueOf(object)).apply();
	}

	/**
	 * 读取数据，没有时返回默认值
	 */
	public static Object get(Context context, String key, Object defaultObject) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		// A default of 5 comes back as the String "5". A null default gives null.
		return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
	}

	/**
	 * 移除某个key对应的值
	 */
	public static void remove(Context context, String key)
			throws IllegalAccessException, InvocationTargetException {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		sp.edit().remove(key).apply();
	}
}
