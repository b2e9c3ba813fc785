/*
 * Declares region lookups and per-user card storage, most of them over a caller-supplied
 * SQLiteDatabase; delete and updata take no database argument.
 */
package com.pelvevia.android.utils;

import android.database.sqlite.SQLiteDatabase;

import com.pelvevia.android.entity.Region;
import com.pelvevia.android.entity.UserCard;

import java.util.List;

public interface SQLOperate {

	public void delete(int id);

	public void updata(Region r);

	public List<Region> findByParentId(SQLiteDatabase db, String parentId);

	public List<Region> findAll(SQLiteDatabase db);

	public Region findByName(SQLiteDatabase db, String name);

	public Region findById(SQLiteDatabase db, String id);
	
	public void addMyCard(SQLiteDatabase db, UserCard userCard);
	
	public List<UserCard> findCards(SQLiteDatabase db, long userId);
}
