/*
 * Opens the bundled car SQLite database from the app's private data directory, copying it from a
 * raw resource when no file exists, and replaces the copy when the version stored in it is lower
 * than the built-in one. Callers run openDatabase first, then getDatabase, and closeDatabase when
 * done. The private openDatabase records the path in dbfile, and copyDataBase writes to that path,
 * so copyDataBase only works after dbfile has been set.
 */
package com.pelvevia.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.pelvevia.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CarDBManager {
	private final int BUFFER_SIZE = 400000;
	public static final String DB_NAME = "car.db";
	public static final String PACKAGE_NAME = "com.pelvevia.android";
	/**
	 * With the usual data directory of /data, this gives /data/data/com.pelvevia.android.
	 */
	public static final String DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + PACKAGE_NAME;
	private SQLiteDatabase database = null;
	private Context context;
	private String dbfile;
	/**
	 * This is the version the bundled raw database is expected to carry. A local copy that reports
	 * a lower version is deleted and copied again.
	 */
	private int nowVersion=6;
	public CarDBManager(Context context) {
		super();
		this.context = context;
	}

	public SQLiteDatabase getDatabase() {
		return this.database;
	}

	public void openDatabase() {
		this.database = this.openDatabase(DB_PATH + "/" + DB_NAME);
		SQLiteDatabase sql=getDatabase();
		CarSQLOperateImpl sqlo=new CarSQLOperateImpl();
		// If the version table is missing, getVersionn creates it with 0. A file without that
		// table therefore reads as version 0 and is replaced, since nowVersion is 6.
		CbbConfig.carVersion=sqlo.getVersionn(sql);
		// Outdated local copy: delete it and copy the bundled database again
		if(nowVersion>CbbConfig.carVersion){
			File file=new File(DB_PATH + "/" + DB_NAME);
			// Deleting the file makes the next open find no file, so the resource is copied again.
			// The new copy's version is not checked again.
			file.delete();
			this.database = this.openDatabase(DB_PATH + "/" + DB_NAME);
			
		}

	}

	public void copyDataBase() {
		try {
			InputStream is = context.getResources().openRawResource(R.raw.car);
			// The data goes to a .tmp file that is renamed only after the whole stream has been
			// written. If reading fails, no partial file appears under the real name.
			FileOutputStream fos = new FileOutputStream(dbfile + ".tmp");
			byte[] buffer = new byte[BUFFER_SIZE];
			int count = 0;
			// read returns -1 at the end of the stream, which ends the loop. Each chunk is at most
			// 400000 bytes.
			while ((count = is.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
			fos.close();
			is.close();
			new File(dbfile + ".tmp").renameTo(new File(dbfile));
		} catch (FileNotFoundException e) {
			Log.e("Database", "File not found");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("Database", "IO exception");
			e.printStackTrace();
		}

	}

	private SQLiteDatabase openDatabase(String dbfile) {

		this.dbfile = dbfile;
		File file = new File(dbfile);
		if (!file.exists()) {
			this.copyDataBase();
		}
		// If the copy failed and there is still no file, openOrCreateDatabase creates an empty
		// database at this path.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		return db;
	}

	public void closeDatabase() {
		this.database.close();
	}

}
