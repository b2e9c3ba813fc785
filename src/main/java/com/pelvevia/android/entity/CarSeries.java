package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A row of the CarSeries table of car.db with the factory that makes it.
 */
public class CarSeries implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The series id, matching the CarSeries table row.
	 */
	private int seriesId;
	private String seriesName;
	private String sfirstletter;
	/**
	 * Held as an object rather than an id, so serializing a series also writes its factory.
	 */
	private CarFactory factory;

	public int getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(int seriesId) {
		this.seriesId = seriesId;
	}

	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}

	public void setSfirstletter(String sfirstletter) {
		this.sfirstletter = sfirstletter;
	}

	public void setFactory(CarFactory factory) {
		this.factory = factory;
	}
}
