/*
 * Keeps the chat account's user name and password in memory and in SharedPreferences, so a login
 * lasts across restarts. onInit starts the SDK and loads the saved values, the setters update both
 * copies, and logout clears them before asking EMChatManager to log out. onInit must run before
 * the setters can store anything, because save does nothing while prefs is null.
 */
package com.pelvevia.android.ease.chatui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

/**
 * 环信账号状态: 登录成功后保存用户名和密码, 退出时清除
 */
public class DemoHXSDKHelper {
	private static final String PREF_NAME = "hx_account";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";

	private static DemoHXSDKHelper instance;

	/**
	 * Null until onInit; save checks it before writing.
	 */
	private SharedPreferences prefs;
	private String hxId;
	private String password;

	public static synchronized DemoHXSDKHelper getInstance() {
		if (instance == null) {
			instance = new DemoHXSDKHelper();
		}
		return instance;
	}

	/** 由 Application 调用, 启动环信 SDK 并读取已保存的账号 */
	public void onInit(Context context) {
		EMChat.getInstance().init(context);
		prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Null when nothing was saved; the same applies to password.
		hxId = prefs.getString(KEY_USERNAME, null);
		password = prefs.getString(KEY_PASSWORD, null);
	}

	public void setHXId(String hxId) {
		this.hxId = hxId;
		save(KEY_USERNAME, hxId);
	}

	public void setPassword(String password) {
		this.password = password;
		save(KEY_PASSWORD, password);
	}

	/** 已登录过且未退出 */
	public boolean isLogined() {
		// True only when both values are non-empty, so a saved name without a password counts as
		// logged out.
		return !TextUtils.isEmpty(hxId) && !TextUtils.isEmpty(password);
	}

	/** 清除账号并退出环信 */
	public void logout(EMCallBack callback) {
		// Cleared before the SDK logout call, so isLogined turns false at once, whatever the
		// callback later reports.
		setHXId(null);
		setPassword(null);
		EMChatManager.getInstance().logout(callback);
	}

	private void save(String key, String value) {
		if (prefs != null) {
			// putString with a null value removes the key, and commit writes synchronously on the
			// calling thread.
			prefs.edit().putString(key, value).commit();
		}
	}
}
