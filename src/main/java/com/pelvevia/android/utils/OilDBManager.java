/*
 * Opens and closes one SQLite database file in the app's database directory. openDatabase must run
 * before getDatabase returns anything, and if opening fails it leaves the handle null.
 */
package com.pelvevia.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/**
 * 油耗本地数据库, Oil 表由 OilSQLOperateImpl 按需建立.
 */
public class OilDBManager {
	public static final String DB_NAME = "oil.db";

	private SQLiteDatabase database = null;
	private Context context;

	public OilDBManager(Context context) {
		this.context = context;
	}

	public SQLiteDatabase getDatabase() {
		return this.database;
	}

	public void openDatabase() {
		try {
			File file = context.getDatabasePath(DB_NAME);
			// The databases directory is created first, because SQLite cannot create a file in a
			// missing directory.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			database = SQLiteDatabase.openOrCreateDatabase(file, null);
		} catch (Exception e) {
			Log.e("Database", "open " + DB_NAME + " failed", e);
			database = null;
		}
	}

	/**
	 * The field is not cleared here, so getDatabase keeps returning the closed handle afterwards.
	 */
	public void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}
}
