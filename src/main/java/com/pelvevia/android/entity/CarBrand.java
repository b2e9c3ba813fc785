/*
 * Holds one car brand row as a serializable bean. brandName and brandImage have setters but no
 * getters, so outside code can write them but not read them.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A row of the CarBrands table of car.db.
 */
public class CarBrand implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int brandId;
	private String brandName;
	/**
	 * Stored as given, with no check on its length or case.
	 */
	private String bfirstletter;
	private String brandImage;

	public int getBrandId() {
		return brandId;
	}

	public void setBrandId(int brandId) {
		this.brandId = brandId;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getBfirstletter() {
		return bfirstletter;
	}

	public void setBfirstletter(String bfirstletter) {
		this.bfirstletter = bfirstletter;
	}

	public void setBrandImage(String brandImage) {
		this.brandImage = brandImage;
	}
}
