/*
 * Groups brands under a parent brand name. The list starts as null, and the setter stores the
 * caller's list itself, so getBrands returns null until it is set.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A group of brands under the name of their parent brand.
 */
public class Brands implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String fatherBrandName;
	private List<Brand> brands;

	public String getFatherBrandName() {
		return fatherBrandName;
	}

	public void setFatherBrandName(String fatherBrandName) {
		this.fatherBrandName = fatherBrandName;
	}

	public List<Brand> getBrands() {
		return brands;
	}

	public void setBrands(List<Brand> brands) {
		this.brands = brands;
	}
}
