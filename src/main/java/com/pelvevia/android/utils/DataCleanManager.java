/*
 * Measures and empties the app's internal cache directory and, when external storage is mounted,
 * the external cache directory as well. getFolderSize walks each tree recursively and sums file
 * lengths, and getFormatSize turns the byte total into a two-decimal string in KB, MB or GB.
 * Clearing recurses through deleteFilesByDirectory, which empties both cache roots but keeps the
 * roots themselves.
 */
package com.pelvevia.android.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * 本地缓存: 计算大小与清除
 */
public class DataCleanManager {

	/**
	 * 内部与外部缓存目录的总大小, 如 "1.25MB"
	 */
	public static String getTotalCacheSize(Context context) throws Exception {
		long size = getFolderSize(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// getFolderSize returns 0 for a null or missing directory, so an absent external cache
			// adds nothing to the total.
			size += getFolderSize(context.getExternalCacheDir());
		}
		return getFormatSize(size);
	}

	/**
	 * 清除内部与外部缓存目录
	 */
	public static void clearAllCache(Context context) {
		deleteFilesByDirectory(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteFilesByDirectory(context.getExternalCacheDir());
		}
	}

	/**
	 * 删除目录下的文件与子目录, 目录本身保留
	 */
	public static void deleteFilesByDirectory(File directory) {
		if (directory == null || !directory.exists() || !directory.isDirectory()) {
			return;
		}
		File[] files = directory.listFiles();
		// listFiles returns null when the directory cannot be read, and such a directory is
		// skipped.
		if (files == null) {
			return;
		}
		for (File item : files) {
			if (item.isDirectory()) {
				// Subdirectories are emptied first because File.delete only removes a directory
				// once it is empty. A failed delete is ignored.
				deleteFilesByDirectory(item);
			}
			item.delete();
		}
	}

	private static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		// A plain file contributes its own length, and the recursion stops at it.
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFolderSize(f);
			}
		}
		return size;
	}

	private static String getFormatSize(double size) {
		double kb = size / 1024;
		// Anything under 1024 bytes is reported as "0K", for example 1000 bytes.
		if (kb < 1) {
			return "0K";
		}
		double mb = kb / 1024;
		if (mb < 1) {
			// Rounded half-up to two places. For example, 1536 bytes gives kb 1.5, which is
			// returned as "1.50KB".
			return new BigDecimal(kb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
		}
		double gb = mb / 1024;
		if (gb < 1) {
			return new BigDecimal(mb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
		}
		return new BigDecimal(gb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
	}
}
