/*
 * Writes debug and error messages to the Android log under one fixed tag; a null message is logged
 * as the text "null".
 */
package com.pelvevia.android.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {
	private static final String TAG = "pelvevia";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
