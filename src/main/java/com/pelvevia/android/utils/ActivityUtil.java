package com.pelvevia.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 界面跳转, 带切换动画
 */
public class ActivityUtil {

	private static final int DEFAULT_ENTER = android.R.anim.fade_in;
	private static final int DEFAULT_EXIT = android.R.anim.fade_out;

	public static void next(Activity curr, Class<?> next) {
		next(curr, next, null, -1, DEFAULT_ENTER, DEFAULT_EXIT);
	}

	public static void next(Activity curr, Class<?> next, int enterAnim, int exitAnim) {
		next(curr, next, null, -1, enterAnim, exitAnim);
	}

	/**
	 * @param requestCode -1 时直接启动, 否则 startActivityForResult
	 */
	public static void next(Activity curr, Class<?> next, Bundle extras, int requestCode) {
		next(curr, next, extras, requestCode, DEFAULT_ENTER, DEFAULT_EXIT);
	}

	public static void next(Activity curr, Class<?> next, Bundle extras, int requestCode,
			int enterAnim, int exitAnim) {
		Intent intent = new Intent(curr, next);
		if (extras != null) {
			intent.putExtras(extras);
		}
		if (requestCode == -1) {
			curr.startActivity(intent);
		} else {
			curr.startActivityForResult(intent, requestCode);
		}
		curr.overridePendingTransition(enterAnim, exitAnim);
	}

	public static void goBack(Activity curr) {
		goBack(curr, DEFAULT_ENTER, DEFAULT_EXIT);
	}

	public static void goBack(Activity curr, int enterAnim, int exitAnim) {
		curr.finish();
		curr.overridePendingTransition(enterAnim, exitAnim);
	}

	public static void goBackWithResult(Activity curr, int resultCode, Bundle extras) {
		Intent intent = new Intent();
		if (extras != null) {
			intent.putExtras(extras);
		}
		curr.setResult(resultCode, intent);
		goBack(curr);
	}
}
