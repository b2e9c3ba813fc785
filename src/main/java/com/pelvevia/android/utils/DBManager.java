package com.pelvevia.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvevia.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 本地数据库: 地区表 regions (第一次打开时从 res/raw/regions 复制), 以及 SQLOperateImpl
 * 按需建立的卡包 MyCard 与卡包锁 CardLock.
 */
public class DBManager {
	private final int BUFFER_SIZE = 400000;
	public static final String DB_NAME = "regions.db";

	private SQLiteDatabase database = null;
	private Context context;

	public DBManager(Context context) {
		this.context = context;
	}

	public SQLiteDatabase getDatabase() {
		return this.database;
	}

	public void openDatabase() {
		try {
			File file = context.getDatabasePath(DB_NAME);
			if (!file.exists()) {
				copyDataBase(file);
			}
			database = SQLiteDatabase.openOrCreateDatabase(file, null);
		} catch (Exception e) {
			Log.e("Database", "open " + DB_NAME + " failed", e);
			database = null;
		}
	}

	private void copyDataBase(File file) throws IOException {
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		InputStream is = context.getResources().openRawResource(R.raw.regions);
		File tmp = new File(file.getPath() + ".tmp");
		FileOutputStream fos = new FileOutputStream(tmp);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = is.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
		} finally {
			fos.close();
			is.close();
		}
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new IOException("rename " + tmp + " failed");
		}
	}

	public void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}
}
