/*
 * Handles push-service callbacks for the app. Pass-through text messages whose custom JSON has
 * key1 equal to "getSingleMsg" either go out as an in-app broadcast carrying key2, while the home
 * page flag is set, or become a local notification scheduled at the current minute. Notification
 * clicks clear local notifications and, when the custom JSON has "daren" true, send a separate
 * broadcast. A private helper builds a launcher notification directly through NotificationManager,
 * and the remaining callbacks do nothing.
 */
package com.pelvevia.android.xg.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.index.InitActivity;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgReceiver extends XGPushBaseReceiver {

	/**
	 * Shared static flags; homePageRunning, true while MainActivity runs, decides between
	 * broadcasting and notifying.
	 */
	public static boolean pushIsRunning = false;
	/**
	 * Static, so the value outlives each receiver instance. It is only read in this class, by
	 * onTextMessage, and never written here.
	 */
	public static boolean homePageRunning = false;

	@Override
	public void onDeleteTagResult(Context context, int errCode, String tagName) {

	}

	@Override
	// 通知被点击事件,弹出到通知栏的Notification被点击回调。
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		// Runs before the action type is checked, so local notifications are cleared on both
		// clicks and deletions.
		XGPushManager.clearLocalNotifications(context);
		// 获取自定义key-value
		if (message.getActionType() == XGPushClickedResult.NOTIFACTION_CLICKED_TYPE) {
			// 通知在通知栏被点击启动
			String msg = message.getCustomContent();
			// 如果消息内容不为空
			if (msg != null && msg.length() != 0) {

				try {
					JSONObject json = new JSONObject(msg);
					// A missing "daren" key yields false, so no broadcast is sent.
					if (json.optBoolean("daren")) {
						Intent intent = new Intent(
								CbbConstants.handleOnClickNotification);
						context.sendBroadcast(intent);
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}

			}

		} else if (message.getActionType() == XGPushClickedResult.NOTIFACTION_DELETED_TYPE) {
			// 通知被清除
		}

	}

	@Override
	public void onRegisterResult(Context context, int errCode,
			XGPushRegisterResult message) {

	}

	@Override
	public void onSetTagResult(Context context, int errCode, String tagName) {

	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {

	}

	@Override
	// 消息透传
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// The message itself is not null-checked. Only its custom content is.
		String custom = message.getCustomContent();
		// 如果消息内容不为空
		if (custom != null && custom.length() != 0) {

			Intent updateMsgIntent = new Intent(
					CbbConstants.updateChatMsgStr);

			try {
				JSONObject jsonObject = new JSONObject(custom);
				// Missing or JSON-null key1 skips all handling. Any other key1 value is silently
				// ignored.
				if (!jsonObject.isNull("key1")) {
					if (jsonObject.optString("key1", "").equals("getSingleMsg")) {
						Bundle bd = new Bundle();
						// key2 is always put on the intent, as an empty string when absent.
						bd.putString("key2", jsonObject.optString("key2", ""));
						updateMsgIntent.putExtras(bd);
						// 如果在首页
						if (homePageRunning) {
							context.sendBroadcast(updateMsgIntent);
						} else { 
							// 通知
							XGLocalMessage msg = new XGLocalMessage();
							msg.setTitle("车包包");
							msg.setContent(message.getContent());
							// The substrings need at least twelve characters. The first eight are
							// the date, the next two the hour and the next two the minute. A
							// shorter string throws StringIndexOutOfBoundsException, which the
							// JSONException catch does not handle.
							String dateStr = Utility.formatDateToString(new Date());
							String date = dateStr.substring(0, 8);
							String hour = dateStr.substring(8, 10);
							String min = dateStr.substring(10, 12);

							msg.setDate(date);
							msg.setHour(hour);
							msg.setMin(min);
							XGPushManager.addLocalNotification(context, msg);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always posts with id 0, so each call replaces the previous notification. A null str posts
	 * nothing.
	 */
	private void createNotification(Context context, String str) {
		int notificationid = 0;
		// 绑定了界面，点击到绑定界面，定义了Action也同样点到指定界面
		boolean notifiIsBindActivity = false;
		boolean notifiHasAction = false;
		/**
		 * 创建对象
		 */
		NotificationManager updateNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification updateNotification = new Notification();

		/**
		 * 设置属性信息
		 */
		updateNotification.defaults |= Notification.DEFAULT_VIBRATE;// 最好使用defaults属性，可以组合
		// The all-bits value overrides the vibrate-only value set on the line above, turning on
		// every default.
		updateNotification.defaults = 0xFFFFFFFF;
		updateNotification.flags = Notification.FLAG_AUTO_CANCEL;

		// 设置通知点击事件
		PendingIntent contentIntent = null;
		if (str != null) {
			// Both flags are false, so this branch always runs and the tap opens InitActivity as a
			// launcher entry.
			if (!notifiIsBindActivity || !notifiHasAction) {
				Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				notificationIntent.setClass(context, InitActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				contentIntent = PendingIntent.getActivity(context, 0,
						notificationIntent, 0);
			}

			// 通知显示图标
			updateNotification.icon = R.drawable.ic_launcher;
			// 通知到来时状态栏显示的信息
			updateNotification.tickerText = str;
			// Sound is already included by the all-bits defaults, so this OR changes nothing.
			updateNotification.defaults |= Notification.DEFAULT_SOUND;
			updateNotification
					.setLatestEventInfo(context, "车包包", str, contentIntent);
			updateNotificationManager.notify(notificationid,
					updateNotification);

		}

	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult nResult) {

	}

}
