package com.pelvevia.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 桌面图标未读数角标 (发送各桌面通用的角标广播)
 */
public class BadgeUtil {
	private static BadgeUtil instance;

	private Context context;

	private BadgeUtil(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized BadgeUtil getInstance(Context context) {
		if (instance == null) {
			instance = new BadgeUtil(context);
		}
		return instance;
	}

	public void sendBadgeNumber(int number) {
		if (number < 0) {
			number = 0;
		}
		String launcherClass = getLauncherClassName();
		if (launcherClass == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", number);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClass);
		context.sendBroadcast(intent);
	}

	private String getLauncherClassName() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch == null) {
			return null;
		}
		ComponentName cn = launch.getComponent();
		return cn == null ? null : cn.getClassName();
	}
}
