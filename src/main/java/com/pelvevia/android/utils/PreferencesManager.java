/*
 * Reads and writes values in one private SharedPreferences file of the app. Each write or delete
 * opens its own editor and commits at once, so the change is on disk when the call returns. A
 * value must be read with the same type it was stored with.
 */
package com.pelvevia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写封装
 */
public class PreferencesManager {
	public static final String PREFS_NAME = "pelvevia";

	private SharedPreferences sp;

	public PreferencesManager(Context context) {
		// Taking the file from the application context means this object keeps no activity alive.
		sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean contains(String key) {
		return sp.contains(key);
	}

	public String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return sp.getInt(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public void write(String key, String value) {
		// commit writes synchronously on the calling thread; its success flag is dropped.
		sp.edit().putString(key, value).commit();
	}

	public void write(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public void write(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}

	public void write(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public void delete(String key) {
		sp.edit().remove(key).commit();
	}
}
