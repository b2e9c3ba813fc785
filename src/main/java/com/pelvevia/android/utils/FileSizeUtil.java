package com.pelvevia.android.utils;

import java.io.File;

/**
 * 文件或目录大小
 */
public class FileSizeUtil {
	public static final int SIZETYPE_B = 1;
	public static final int SIZETYPE_KB = 2;
	public static final int SIZETYPE_MB = 3;
	public static final int SIZETYPE_GB = 4;

	/**
	 * @param sizeType 1 B, 2 KB, 3 MB, 4 GB
	 */
	public static double getFileOrFilesSize(File file, int sizeType) {
		long size = getSize(file);
		switch (sizeType) {
		case SIZETYPE_KB:
			return size / 1024.0;
		case SIZETYPE_MB:
			return size / (1024.0 * 1024);
		case SIZETYPE_GB:
			return size / (1024.0 * 1024 * 1024);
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
