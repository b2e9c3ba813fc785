/*
 * Serializable bean for one region row, where every column is a String. Only name, id, parent,
 * plate prefix and level can be read back.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A row of the regions table (province, city or county); every value is kept as text.
 */
public class Region implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Ids stay text, so comparing them needs equals and not numeric comparison.
	 */
	private String regionId;
	private String name;
	private String parentId;
	private String plateNumPrefix;
	/**
	 * Level is text as well, so any check on the level compares strings.
	 */
	private String level;
	/**
	 * Lat and lng have setters but no getters, so this class stores them without exposing them.
	 */
	private String lat;
	private String lng;

	public String getRegionId() {
		return regionId;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getPlateNumPrefix() {
		return plateNumPrefix;
	}

	public void setPlateNumPrefix(String plateNumPrefix) {
		this.plateNumPrefix = plateNumPrefix;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
}
