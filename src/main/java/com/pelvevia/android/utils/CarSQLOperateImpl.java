/*
 * Maps JSON records onto five tables for brands, factories, series, years and specs. Their names,
 * JSON keys and id columns sit in parallel arrays ordered from the top level down. findTableSort
 * turns a table name into an index into those arrays. jsonToValues walks from that index up to the
 * brands level, while update, delete and findTableSum walk from it down to the specs table,
 * because each lower table repeats the id columns of the levels above it. A separate brandsVersion
 * table holds one version number, and callers pass in an open SQLiteDatabase.
 */
package com.pelvevia.android.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class CarSQLOperateImpl {
	/**
	 * These are the allowed column names, indexed like tableNames. jsonToValues keeps a key only
	 * if it is in the set for the level whose JSON object is being read.
	 */
	private static List<Set<String>> columnNams = new ArrayList<Set<String>>();
	static {
		Set<String> set = new HashSet<String>();
		set.add("brandId");// (与JSON中的字段名一致)
		set.add("brandName");
		set.add("bfirstletter");
		set.add("brandImage");
		columnNams.add(set);

		set = new HashSet<String>();
		set.add("factoryId");
		set.add("factoryName");
		set.add("ffirstletter");
		set.add("brandId");
		set.add("brandName");
		set.add("bfirstletter");
		set.add("brandImage");
		columnNams.add(set);

		set = new HashSet<String>();
		set.add("seriesId");
		set.add("serieName");
		set.add("sfirstletter");
		set.add("seriesorder");
		set.add("seriesstate");
		set.add("brandId");
		set.add("brandName");
		set.add("bfirstletter");
		set.add("factoryId");
		set.add("factoryName");
		set.add("ffirstletter");
		set.add("brandImage");
		columnNams.add(set);

		// No new set is created before these additions, so the year columns go into the series
		// set. Entries 2 and 3 are the same object, and both levels accept the combined keys.
		set.add("yearId");
		set.add("yearName");
		set.add("brandId");
		set.add("brandName");
		set.add("bfirstletter");
		set.add("factoryId");
		set.add("factoryName");
		set.add("ffirstletter");
		set.add("seriesId");
		set.add("serieName");
		set.add("sfirstletter");
		set.add("seriesorder");
		set.add("seriesstate");
		set.add("brandImage");
		columnNams.add(set);

		set = new HashSet<String>();
		set.add("specsId");
		set.add("specsName");
		set.add("minprice");
		set.add("maxprice");
		set.add("state");
		set.add("specisimage");
		set.add("brandId");
		set.add("brandName");
		set.add("bfirstletter");
		set.add("factoryId");
		set.add("factoryName");
		set.add("ffirstletter");
		set.add("seriesId");
		set.add("serieName");
		set.add("sfirstletter");
		set.add("seriesorder");
		set.add("seriesstate");
		set.add("yearId");
		set.add("yearName");
		set.add("brandImage");
		columnNams.add(set);

	}

	private String[] tableNames = { "CarBrands", "CarFactorys", "CarSeries",
			"CarYears", "CarSpecs" };

	/**
	 * These are the JSON keys under which a record holds its object for each level, in the same
	 * order as tableNames.
	 */
	private String[] tableNamesLower = { "carBrands", "carFactorys",
			"carSeries", "carYears", "carSpecs" };

	/**
	 * These are the id columns, in the same order. Each lower table's column set also holds the
	 * ids of every level above it.
	 */
	private String[] tableIds = { "brandId", "factoryId", "seriesId",
			"yearId", "specsId" };

	/**
	 * 2、根据一个表名获取其相应的id字段名字 findTableIdForName("CarBrands") =
	 * "brandId"
	 * 
	 * @param name
	 * @return
	 */
	public String findTableIdForName(String name) {
		// An unknown name returns the empty string.
		String id = "";
		for (int i = 0; i < tableNames.length; i++) {
			if (name.equals(tableNames[i])) {
				id = tableIds[i];
				break;
			}
		}
		return id;
	}

	/**
	 * 3、从一个JSONObject中解析出其相应表对应的值，空值与"null"跳过
	 * 
	 * @param data
	 * @param name
	 * @return
	 */
	public ContentValues jsonToValues(JSONObject data, String name) {
		ContentValues values = new ContentValues();
		int temp=0;
		// An unknown name gives index 0, so only the carBrands object is read.
		temp = findTableSort(name);
		
		// The loop reads from the record's own level up to brands, and a later put replaces an
		// earlier one. Example: for CarSeries, it reads carSeries, then carFactorys, then
		// carBrands, so a brandName in carBrands replaces one from carSeries.
		for (int i= temp; i >= 0; i--) {
			JSONObject obj = data.optJSONObject(tableNamesLower[i]);
			if (null != obj) {
				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					String value = obj.optString(key);
					String keyTemp = key;
					// The JSON spells the series id key serieId, but it is stored under the
					// seriesId column. The value is still read with the original key.
					if(key.equals("serieId")){
						keyTemp = "seriesId" ;
					}
					/** 字段不为空，且在相应表结构中包含 */
					if (!TextUtils.isEmpty(value) && !value.equals("null")) {
						if (columnNams.get(i).contains(keyTemp)) {
							values.put(keyTemp, obj.optString(key));
						}
					}
				}
			}
		}
		return values;
	}
	/**
	 * Deletes rows with the record's id from its own table and from every table below it. Example:
	 * tableName CarFactorys gives factoryId and index 1, so rows with that factoryId are removed
	 * from CarFactorys, CarSeries, CarYears and CarSpecs.
	 */
	public void delete(SQLiteDatabase mDatabase,JSONObject data) {
		if(data==null||data.length()==0){
			return;
		}
		/** 删除多表时的种子，及从那个表开始 */
		String tableName = data.optString("tableName");
		/** 删除的id字段名字 */
		String tableId=findTableIdForName(tableName);
		String temp = tableId;
		// Only the id value is read under serieId. The WHERE clause still uses the seriesId
		// column.
		if(tableId.equals("seriesId")){
			temp = "serieId" ;
		}
		JSONObject obj=data.optJSONObject(Utility.firstLetterToLower(tableName));
		String id=obj.optString(temp);
		
		int temps=findTableSort(tableName);
		for (int i= temps;i<tableNames.length;i++) {
			mDatabase.delete(tableNames[i], tableId + "=?", new String[] { id });
		}
	}
	/**
	 * 4、根据JSONObject对应数据库表的更新方法
	 * 
	 * @param data
	 */
	public void update(SQLiteDatabase mDatabase,JSONObject data) {
		if(data==null||data.length()==0){
			return;
		}
		/** 更新多表时的种子，及从那个表开始 */		
		String name=data.optString("tableName");
		/** 更新的id字段名字 */
		String tableId=findTableIdForName(name);
		ContentValues values = jsonToValues(data, name);
		String brandIcon = data.optString("brandIcon");
		if (!TextUtils.isEmpty(brandIcon)&&!brandIcon.equals("null")) {
			values.put("brandIcon", brandIcon);
		}
		
		int temp = findTableSort(name);
		for (int i = temp; i < tableNames.length; i++) {
			String s = tableNames[i] + tableId+"=" + values.getAsString(tableId);
			mDatabase.update(tableNames[i], values, tableId + "=?",
					new String[] { values.getAsString(tableId) });
		}
		
	}

	/**
	 * 5、根据JSONObject对应数据库表的插入方法
	 * 
	 * @param data
	 */
	public void insert(SQLiteDatabase mDatabase,JSONObject data) {
		// Inserts one row into the table named by tableName. The values come from jsonToValues, so
		// a lower-level row also gets its ancestors' columns. A constraint exception is printed,
		// and the caller is not told about it.
		if(data==null||data.length()==0){
			return;
		}
		/** 插入的表名 */
		String name=data.optString("tableName");
		ContentValues values = jsonToValues(data, name);
		String brandIcon = data.optString("brandIcon");
		if (!TextUtils.isEmpty(brandIcon)&&!brandIcon.equals("null")) {
			values.put("brandIcon", brandIcon);
		}
		try {
			mDatabase.insert(name, null, values);
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 6、根据一个表名，获取相关名字在tableNames中的相应位置
	 * findTableSort("CarSeries") = 2
	 * 
	 * @param name
	 * @return
	 */
	public int findTableSort(String name) {
		// An unknown name maps to 0, the brands table. A caller that loops down from this index
		// then covers all five tables.
		int sort = 0;
		for (int i = 0; i < tableNames.length; i++) {
			if (name.equals(tableNames[i])) {
				sort = i;
				break;
			}
		}
		return sort;
	}
	/**
	 * 7、保存当前已下载数据库版本号
	 *  @param db 
	 *  @param version 
	 */
	public void saveVersion(SQLiteDatabase db,int version) {
		// On first use, this creates the table with one row holding the version. After that, an
		// update with no WHERE clause sets the version on every row, and there is only the one row
		// this method inserted.
		if (!tabIsExist(db,"brandsVersion")) {
			String sql = "CREATE TABLE brandsVersion (id INTEGER PRIMARY KEY AUTOINCREMENT,version INTEGER)";
			db.execSQL(sql);

			ContentValues values = new ContentValues();
			values.put("version", version);
			db.insert("brandsVersion", null, values);
		}else{
			ContentValues values = new ContentValues();
			values.put("version", version);
			db.update("brandsVersion", values,null,null);
		}
		
	}
	/**
	 * 8、获取当前已下载数据库版本号
	 *  @param db 
	 *  @return
	 */
	public int getVersionn(SQLiteDatabase db) {
		// A missing table is created with a row holding 0, and 0 is returned. Otherwise the
		// version column of the first row is read.
		int version=0;
		if (!tabIsExist(db,"brandsVersion")) {
			String sql = "CREATE TABLE brandsVersion (id INTEGER PRIMARY KEY AUTOINCREMENT,version INTEGER)";
			db.execSQL(sql);

			ContentValues values = new ContentValues();
			values.put("version", 0);
			db.insert("brandsVersion", null, values);
		}else{
			Cursor cursor=null;
			try {
				cursor = db.rawQuery("select * from brandsVersion", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cursor != null) {
				cursor.moveToFirst();
				version = cursor.getInt(cursor.getColumnIndex("version"));	
				cursor.close();
			}
		}
		return version;
	}

	/** 
	 * 9、判断指定表是否存在 
	 *  
	 * @param tabName 
	 *            表名 
	 * @return 
	 */ 
	public boolean tabIsExist(SQLiteDatabase db,String tabName) { 
	    boolean result = false; 
	    if (tabName == null) { 
	        return false; 
	    } 
	    Cursor cursor = null; 
	    try { 
	        // count(*) always returns a single row, and the name is trimmed before it is matched.
	        // Any exception leaves result false.
	        String sql = "select count(*) as c from sqlite_master where type ='table' and name =?"; 
	        cursor = db.rawQuery(sql, new String[] { tabName.trim() }); 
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
	/**
	 * 10、通过一个表名与id字段，查询此id字段在table中所有的个数
	 * @param db
	 * @param name
	 * @param tableIds
	 * @param id
	 * @return
	 */
	public int findTableSum(SQLiteDatabase db,String name,String tableIds,String id)
	{
		// Adds up the rows matching the id in the given column, across the named table and every
		// table below it. Example: name CarSeries with column seriesId counts rows in CarSeries,
		// CarYears and CarSpecs.
		int num=0;
		int temp = 0;
		temp = findTableSort(name);
		
		for (int i = temp; i < tableNames.length; i++) {
			String tableName = tableNames[i];
			Cursor cursor = null;
			cursor = db
						.rawQuery("select count(*) from "+tableName+" where " + tableIds + " = ?", new String[] {id});
			Utility.log("select count(*) from "+tableName+" where " + tableIds + "="+id);
			cursor.moveToFirst();
			// The compound assignment narrows each long count to int as it is added.
			num+=cursor.getLong(0);
		}
		return num;
	}
	
	 /** 
	   * 11、获取指定表的所有列名 
	   *  
	   * @param tabName 
	   *            表名 
	   * @return 
	   */ 
	
	public String findAllColumnName(SQLiteDatabase db,String tabName){
		// Returns one set.add("column") line for each column, in the form the static block uses.
		// Returns null if the query throws. The column names are available even when the table has
		// no rows.
		String columnNames=null;
		Cursor cursor=null;
		try {
			cursor = db.rawQuery("select * from "+tabName, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			columnNames="";
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				columnNames+="set.add(\""+cursor.getColumnName(i)+"\")\n";
			}
			
		}
		
		return columnNames;
	}

	  
}
