/*
 * Holds one car factory row. All three fields have setters and no getters, so their values come
 * back only through serialization or reflection.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A row of the CarFactorys table of car.db.
 */
public class CarFactory implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int factoryId;
	private String factoryName;
	private String ffirstletter;

	public void setFactoryId(int factoryId) {
		this.factoryId = factoryId;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	public void setFfirstletter(String ffirstletter) {
		this.ffirstletter = ffirstletter;
	}
}
