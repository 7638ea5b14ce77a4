/*
 * Measures and clears the app's internal and external cache directories. Size is summed
 * recursively over all files and formatted in steps of 1024; clearing deletes the contents but
 * keeps the cache directories themselves.
 */
package com.quarevan.cheshishangcheng.utils;

import java.io.File;
import java.math.BigDecimal;

import android.content.Context;

/**
 * 缓存大小的计算和清除
 */
public class DataCleanManager {

	/**
	 * 缓存总大小（内部和外部缓存目录）
	 */
	public static String getTotalCacheSize(Context context) throws Exception {
		long cacheSize = getFolderSize(context.getCacheDir());
		// getExternalCacheDir can be null when external storage is unavailable; getFolderSize
		// returns 0 for null.
		cacheSize += getFolderSize(context.getExternalCacheDir());
		return getFormatSize(cacheSize);
	}

	/**
	 * 清除内部和外部缓存目录里的文件
	 */
	public static void clearAllCache(Context context) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
	}

	private static void deleteContents(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				// Children are deleted first because File.delete fails on a non-empty directory.
				deleteContents(file);
			}
			file.delete();
		}
	}

	/**
	 * 文件夹大小（字节）
	 */
	public static long getFolderSize(File file) throws Exception {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		for (File child : file.listFiles()) {
			size += getFolderSize(child);
		}
		return size;
	}

	/**
	 * 格式化大小，如1.25MB
	 */
	public static String getFormatSize(double size) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		int i = 0;
		// Example: 1310720 bytes divides twice by 1024 to 1.25, giving 1.25MB; under 1024 bytes
		// the whole number is shown, e.g. 512B.
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		if (i == 0) {
			return (long) size + units[0];
		}
		return new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[i];
	}
}
