/*
 * Stores free-text oil parameter strings in a local SQLite table named Oil, one row per entry
 * tagged with the current user's id from CbbConfig.user. addOil and getOilList create the table
 * when tabIsExist reports it missing, so either can be the first call. updateOil and deleteOil
 * assume the table already exists and address rows by their autoincrement id. getOil turns one
 * cursor row into an Oil entity.
 */
package com.pelvevia.android.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvevia.android.entity.Oil;

import java.util.ArrayList;
import java.util.List;

public class OilSQLOperateImpl {

	/**
	 * Counts sqlite_master entries of type table whose name equals the trimmed argument. Any
	 * exception is swallowed and reported as false, so a failing query looks the same as a missing
	 * table.
	 */
	public boolean tabIsExist(SQLiteDatabase db, String tabName) {
		boolean result = false;
		if (tabName == null) {
			return false;
		}

		try {
			String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
			Cursor cursor = db.rawQuery(sql, new String[] { tabName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();
		} catch (Exception e) {

		}
		return result;
	}
	
	public  void  addOil(SQLiteDatabase db, String param) {
		if (!tabIsExist(db, "Oil")) {
			db.execSQL("CREATE TABLE Oil (id INTEGER PRIMARY KEY AUTOINCREMENT,param TEXT,userId INTEGER)");
		}
		ContentValues values = new ContentValues();
		values.put("param", param);
		values.put("userId", CbbConfig.user.getUserId());
		db.insert("Oil", null, values);
	}

	public  void  updateOil(SQLiteDatabase db, String param, int id) {
		ContentValues values = new ContentValues();
		values.put("param", param);
		db.update("Oil", values, "id=?", new String[] { "" + id });
	}
	
	public  void  deleteOil(SQLiteDatabase db,int id) {
		db.delete("Oil", "id=?", new String[] { "" + id });
	}

	/**
	 * Returns null only if the query throws; an empty table gives an empty list. Rows are filtered
	 * by the current user's id.
	 */
	public List<Oil>  getOilList(SQLiteDatabase db ) {
		if (!tabIsExist(db, "Oil")) {
			db.execSQL("CREATE TABLE Oil (id INTEGER PRIMARY KEY AUTOINCREMENT,param TEXT,userId INTEGER)");
		}
		List<Oil> oillist = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from Oil where userid="+CbbConfig.user.getUserId(),
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			oillist = new ArrayList<Oil>();
			while (cursor.moveToNext()) {
				oillist.add(getOil(cursor));
			}
			cursor.close();
		}
		return oillist;
	}
	
	/**
	 * Reads only param and id; userId is left unset on the returned Oil.
	 */
	private Oil getOil(Cursor cursor) {
		Oil oil = new Oil();
		String param =  cursor.getString(cursor.getColumnIndex("param"));
		oil.setParams(param);
		oil.setId(cursor.getInt(cursor.getColumnIndex("id")));
		return oil;
	}
	
}
