package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A car brand or model of the review section; imgName is its icon URL.
 */
public class Brand implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A long id, unlike the int ids of the car.db rows.
	 */
	private long id;
	private String brandName;
	/**
	 * Holds the icon URL, despite the name.
	 */
	private String imgName;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getImgName() {
		return imgName;
	}

	public void setImgName(String imgName) {
		this.imgName = imgName;
	}
}
