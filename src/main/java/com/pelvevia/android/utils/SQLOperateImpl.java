/*
 * Reads and writes several local SQLite tables. The regions, CarBrands, CarSeries, CarSpecs and
 * brands tables are only queried, while MyCard and CardLock are created on first use and written
 * per user. Most readers run a query, map each cursor row to an entity, close the cursor, and
 * yield null or zero when the query threw; findBrandByParentId lets exceptions propagate instead.
 * tabIsExist guards table creation, so addMyCard, findCards, setLock and isLock can each be the
 * first call, while updateMyCard and removeMyCard assume MyCard already exists.
 */
package com.pelvevia.android.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.entity.CarBrand;
import com.pelvevia.android.entity.CarFactory;
import com.pelvevia.android.entity.CarSeries;
import com.pelvevia.android.entity.CarSpecs;
import com.pelvevia.android.entity.Region;
import com.pelvevia.android.entity.UserCard;

import java.util.ArrayList;
import java.util.List;

public class SQLOperateImpl implements SQLOperate {

	@Override
	public void delete(int id) {

	}

	@Override
	public void updata(Region r) {

	}

	/**
	 * String.valueOf turns a null parentId into the text "null", so the bind never receives a Java
	 * null. Returns null only when the query throws.
	 */
	@Override
	public List<Region> findByParentId(SQLiteDatabase db, String parentId) {
		List<Region> Regions = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from regions where parentId = ?",
					new String[] { String.valueOf(parentId) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			Regions = new ArrayList<Region>();
			while (cursor.moveToNext()) {
				Regions.add(getRegion(cursor));
			}
			cursor.close();
		}
		return Regions;
	}

	@Override
	public List<Region> findAll(SQLiteDatabase db) {
		List<Region> Regions = null;
		Cursor cursor = null;
		try {
			cursor = db.query("regions", null, null, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			Regions = new ArrayList<Region>();
			while (cursor.moveToNext()) {
				Regions.add(getRegion(cursor));
			}
			cursor.close();
		}
		return Regions;
	}
	
	@Override
	public void addMyCard(SQLiteDatabase db, UserCard userCard){
		if (!tabIsExist(db, "MyCard")) {
			db.execSQL("CREATE TABLE MyCard (id INTEGER PRIMARY KEY AUTOINCREMENT,image TEXT,name TEXT,userId INTEGER )");
		}
		ContentValues values = new ContentValues();
		values.put("image", userCard.getImage());
		values.put("name", userCard.getName());
		values.put("userId", CbbConfig.user.getUserId());
		db.insert("myCard", null, values);
	}
	
	/**
	 * Rewrites name and image of the row whose id matches the card, leaving userId unchanged; an
	 * unknown id changes zero rows without error.
	 */
	public  void  updateMyCard(SQLiteDatabase db,UserCard userCard) {
		ContentValues values = new ContentValues();
		values.put("name", userCard.getName());
		values.put("image", userCard.getImage());
		db.update("myCard", values, "id=?", new String[] { "" +userCard.getId() });
	}
	
	public  void  removeMyCard(SQLiteDatabase db,UserCard userCard) {
		db.delete("myCard", "id=?", new String[] { "" +userCard.getId() });
	}
	
	/**
	 * Filters by the userId argument rather than the current user. The column is written userid
	 * here, which matches userId because SQLite compares column names case-insensitively.
	 */
	public List<UserCard> findCards(SQLiteDatabase db, long userId) {
		if (!tabIsExist(db, "MyCard")) {
			db.execSQL("CREATE TABLE MyCard (id INTEGER PRIMARY KEY AUTOINCREMENT,image TEXT,name TEXT,userId INTEGER )");
		}
		List<UserCard> Regions = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from MyCard where userid="+userId,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			Regions = new ArrayList<UserCard>();
			while (cursor.moveToNext()) {
				Regions.add(getUserCard(cursor));
			}
			cursor.close();
		}
		return Regions;
	}
	
	
	private UserCard getUserCard(Cursor cursor) {
		UserCard userCard = new UserCard();
		String image =  cursor.getString(cursor.getColumnIndex("image"));
		String name =  cursor.getString(cursor.getColumnIndex("name"));
		userCard.setImage(image);
		userCard.setName(name);
		userCard.setId(cursor.getInt(cursor.getColumnIndex("id")));
		userCard.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
		return userCard;
	}

	/**
	 * 设置锁屏状态
	 */
	public void setLock(SQLiteDatabase db,boolean islock) {
		// A freshly created table is seeded with an unlocked row for the current user, so the
		// update below finds it. Example: user 7 with no table gets the seed row (islock 0, userId
		// 7), then the update sets islock to 1 for userId 7, one row changes, and no second insert
		// happens.
		if (!tabIsExist(db, "CardLock")) {
			db.execSQL("CREATE TABLE CardLock (id INTEGER PRIMARY KEY AUTOINCREMENT,islock INTEGER ,userId INTEGER)");
			ContentValues values = new ContentValues();
			values.put("islock", false);
			values.put("userId", CbbConfig.user.getUserId());
			db.insert("CardLock", null, values);
		}
		ContentValues values = new ContentValues();
		// The boolean is stored as integer 1 or 0, which isLock reads back with getInt.
		values.put("islock",islock);
		values.put("userId", CbbConfig.user.getUserId());
		// Only the current user's row changes; a user without a row gets one.
		if (db.update("CardLock", values, "userId=?", new String[] { "" + CbbConfig.user.getUserId() }) == 0) {
			db.insert("CardLock", null, values);
		}
	}

	/**
	 * Returns false when no row matches userId; with several matching rows the last one read
	 * decides, and any nonzero islock counts as locked. The seed row written on table creation
	 * belongs to CbbConfig.user, not to the userId argument.
	 */
	public boolean isLock(SQLiteDatabase db,long userId) {
		boolean isLock= false;
		if (!tabIsExist(db, "CardLock")) {
			 db.execSQL("CREATE TABLE CardLock (id INTEGER PRIMARY KEY AUTOINCREMENT,islock INTEGER,userId INTEGER )");
			ContentValues values = new ContentValues();
			values.put("islock", false);
			values.put("userId", CbbConfig.user.getUserId());
			db.insert("CardLock", null, values);
		}
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from CardLock where userId="+userId,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int temp	= cursor.getInt(cursor.getColumnIndex("islock"));
				if(temp==0){
					isLock=false;
				}else
					isLock=true;
			}
			cursor.close();
		}
		return isLock;
	}
	

	/**
	 * Counts sqlite_master tables with the trimmed name; any exception is swallowed and reads as
	 * false.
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

	@Override
	public Region findByName(SQLiteDatabase db, String name) {
		Region region = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from regions where name = ?",
					new String[] { String.valueOf(name) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			region = new Region();
			while (cursor.moveToNext()) {
				region = getRegion(cursor);
			}
			cursor.close();
		}
		return region;
	}

	/**
	 * Matches on regionId, with the same empty-Region and last-row rules as findByName.
	 */
	@Override
	public Region findById(SQLiteDatabase db, String id) {
		Region region = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from regions where regionId = ?",
					new String[] { String.valueOf(id) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			region = new Region();
			while (cursor.moveToNext()) {
				region = getRegion(cursor);
			}
			cursor.close();
		}
		return region;
	}

	/**
	 * All seven columns are read as strings, including ids and coordinates; a missing column makes
	 * getColumnIndex return -1.
	 */
	private Region getRegion(Cursor cursor) {
		Region br = new Region();
		String regionId = cursor.getString(cursor.getColumnIndex("regionId"));
		String plateNumPrefix = cursor.getString(cursor
				.getColumnIndex("plateNumPrefix"));
		String parentId = cursor.getString(cursor.getColumnIndex("parentId"));
		String lng = cursor.getString(cursor.getColumnIndex("lng"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String level = cursor.getString(cursor.getColumnIndex("level"));
		String lat = cursor.getString(cursor.getColumnIndex("lat"));

		br.setLat(lat);
		br.setLevel(level);
		br.setLng(lng);
		br.setName(name);
		br.setParentId(parentId);
		br.setPlateNumPrefix(plateNumPrefix);
		br.setRegionId(regionId);
		return br;
	}


	/**
	 * upper() makes the first-letter ordering ignore case for ASCII letters, so "a" and "A" sort
	 * together. The brandIcon column feeds the entity's brand image.
	 */
	public List<CarBrand> findCarBrand(SQLiteDatabase db) {
		List<CarBrand> brands = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from CarBrands order by upper(bfirstletter)", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			brands = new ArrayList<CarBrand>();
			while (cursor.moveToNext()) {
				CarBrand bd = new CarBrand();
				bd.setBrandId(cursor.getInt(cursor.getColumnIndex("brandId")));
				bd.setBrandName(cursor.getString(cursor.getColumnIndex("brandName")));
				bd.setBfirstletter(cursor.getString(cursor.getColumnIndex("bfirstletter")));
				bd.setBrandImage(cursor.getString(cursor.getColumnIndex("brandIcon")));
				brands.add(bd);
			}
			cursor.close();
		}
		return brands;
	}
	
	/**
	 * Each row carries both series and factory columns, so one CarFactory is built per series.
	 * Ordering by the factory's first letter keeps series whose factories share that letter
	 * adjacent. The series name comes from the serieName column.
	 */
	public List<CarSeries> findByCarBrandId(SQLiteDatabase db,int parentId) {
		List<CarSeries> series = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from CarSeries where brandId="+ parentId +" order by upper(ffirstletter)", null);
			System.out.println("##select * from CarSeries where brandId="+ parentId +" order by upper(ffirstletter)");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			series = new ArrayList<CarSeries>();
			while (cursor.moveToNext()) {
				CarSeries cf = new CarSeries();
				cf.setSeriesId(cursor.getInt(cursor.getColumnIndex("seriesId")));
				cf.setSeriesName(cursor.getString(cursor.getColumnIndex("serieName")));
				cf.setSfirstletter(cursor.getString(cursor.getColumnIndex("sfirstletter")));
				CarFactory factory = new CarFactory();
				factory.setFactoryId(cursor.getInt(cursor.getColumnIndex("factoryId")));
				factory.setFactoryName(cursor.getString(cursor.getColumnIndex("factoryName")));
				factory.setFfirstletter(cursor.getString(cursor.getColumnIndex("ffirstletter")));
				cf.setFactory(factory);
				series.add(cf);
			}
			cursor.close();
		}
		return series;
	}
	
	/**
	 * parentId is an int, so the concatenated filter is always a plain number; rows come back by
	 * yearName descending.
	 */
	public List<CarSpecs> findByCarSeriesId(SQLiteDatabase db,int parentId) {
		List<CarSpecs> specs = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from CarSpecs where seriesId="+ parentId +" order by yearName desc", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("##select * from CarSpecs where seriesId="+ parentId +" order by yearName desc");
		if (cursor != null) {
			specs = new ArrayList<CarSpecs>();
			while (cursor.moveToNext()) {
				CarSpecs cs = new CarSpecs();
				cs.setYearId(cursor.getInt(cursor.getColumnIndex("yearId")));
				cs.setSpecsId(cursor.getInt(cursor.getColumnIndex("specsId")));
				cs.setSerieId(cursor.getInt(cursor.getColumnIndex("seriesId")));
				cs.setFactoryId(cursor.getInt(cursor.getColumnIndex("factoryId")));
				cs.setBrandId(cursor.getInt(cursor.getColumnIndex("brandId")));
				cs.setYearname(cursor.getString(cursor.getColumnIndex("yearName")));
				cs.setSpecsName(cursor.getString(cursor.getColumnIndex("specsName")));
				specs.add(cs);
			}
			cursor.close();
		}
		return specs;
	}
	
	/**
	 * tableName and idName are spliced into the SQL text while brandId is bound. count(*) always
	 * yields exactly one row, so moveToFirst succeeds, and the long is narrowed into the int sum.
	 * Example: 12 matching rows give 12, and a query that throws gives 0.
	 */
	public int getCountByCarBrandId(SQLiteDatabase db,String tableName,String idName,int brandId) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select count(*) from "+tableName+" where "+idName+"=?",new String[]{String.valueOf(brandId)});
			Logger.e("select * from "+tableName+" where "+idName+"="+brandId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int count = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			count +=cursor.getLong(0);
			cursor.close();
		}
		return count;
	}


	/** 口碑品牌树: 某品牌下的子品牌或车型 */
	public List<Brand> findBrandByParentId(SQLiteDatabase db, String parentId) {
		// No match gives an empty list, never null, and a query error reaches the caller.
		List<Brand> brands = new ArrayList<Brand>();
		Cursor cursor = db.rawQuery("select * from brands where parentId = ?", new String[] { parentId });
		while (cursor.moveToNext()) {
			Brand b = new Brand();
			b.setId(cursor.getLong(cursor.getColumnIndex("id")));
			b.setBrandName(cursor.getString(cursor.getColumnIndex("brandName")));
			b.setImgName(cursor.getString(cursor.getColumnIndex("imgName")));
			brands.add(b);
		}
		cursor.close();
		return brands;
	}
}
