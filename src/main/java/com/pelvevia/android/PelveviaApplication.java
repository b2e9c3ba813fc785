/*
 * Application subclass that, at process start, stores itself in a static field, sets up the
 * request queue and then the chat helper. The username, password and logout methods only forward
 * to that helper's singleton, so they need onInit to have run first.
 */
package com.pelvevia.android;

import android.app.Application;

import com.easemob.EMCallBack;
import com.pelvevia.android.ease.chatui.DemoHXSDKHelper;
import com.pelvevia.android.utils.model.RequestManager;

/**
 * 应用入口: 全局请求队列, 环信账号
 */
public class PelveviaApplication extends Application {

	/**
	 * Set in onCreate and stays null until the framework has created the application.
	 */
	private static PelveviaApplication instance;

	/** 当前用户在聊天中显示的昵称 */
	public static String currentUserNick = "";

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		RequestManager.init(this);
		DemoHXSDKHelper.getInstance().onInit(this);
	}

	public static PelveviaApplication getInstance() {
		return instance;
	}

	/** 环信用户名 */
	public void setUserName(String username) {
		DemoHXSDKHelper.getInstance().setHXId(username);
	}

	/** 环信密码 */
	public void setPassword(String pwd) {
		DemoHXSDKHelper.getInstance().setPassword(pwd);
	}

	/** 退出环信 */
	public void logout(EMCallBack callback) {
		DemoHXSDKHelper.getInstance().logout(callback);
	}
}
