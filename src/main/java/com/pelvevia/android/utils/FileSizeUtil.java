package com.pelvevia.android.utils;

import java.io.File;

/**
 * 文件或目录大小
 */
public class FileSizeUtil {
	public static final int SIZETYPE_KB = 2;

	/**
	 * @param sizeType 2 KB, otherwise B
	 */
	public static double getFileOrFilesSize(File file, int sizeType) {
		long size = getSize(file);
		switch (sizeType) {
		case SIZETYPE_KB:
			return size / 1024.0;
		default:
			return size;
		}
	}

	private static long getSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getSize(f);
			}
		}
		return size;
	}
}
