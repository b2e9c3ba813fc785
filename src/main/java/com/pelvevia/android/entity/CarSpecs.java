/*
 * Holds one car model row with its name, year and the ids of its series, factory and brand. Only
 * yearname has a getter; the other fields can be written but not read.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A row of the CarSpecs table of car.db: one model of a series and year.
 */
public class CarSpecs implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int specsId;
	private String specsName;
	/**
	 * yearId and yearname are set separately, so nothing keeps the id and the name matching.
	 */
	private int yearId;
	private String yearname;
	/**
	 * Holds plain ids rather than objects, unlike CarSeries, which keeps a whole CarFactory.
	 */
	private int serieId;
	private int factoryId;
	private int brandId;

	public void setSpecsId(int specsId) {
		this.specsId = specsId;
	}

	public void setSpecsName(String specsName) {
		this.specsName = specsName;
	}

	public void setYearId(int yearId) {
		this.yearId = yearId;
	}

	public String getYearname() {
		return yearname;
	}

	public void setYearname(String yearname) {
		this.yearname = yearname;
	}

	public void setSerieId(int serieId) {
		this.serieId = serieId;
	}

	public void setFactoryId(int factoryId) {
		this.factoryId = factoryId;
	}

	public void setBrandId(int brandId) {
		this.brandId = brandId;
	}
}
