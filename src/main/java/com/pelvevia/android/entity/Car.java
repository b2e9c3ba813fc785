/*
 * Holds a user's car as a serializable bean of ids, plate text, name, image and brand id, with
 * plain getters and setters.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * The user's certified car, as sent to and returned by the server.
 */
public class Car implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The long ids start at 0 until set; this class does not check that they are positive.
	 */
	private long carId;
	private long userId;
	/**
	 * The plate text is stored as given, with no trimming or format check.
	 */
	private String carNum;
	private String carName;
	private String carImage;
	private long carBrandId;

	public long getCarId() {
		return carId;
	}

	public void setCarId(long carId) {
		this.carId = carId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getCarNum() {
		return carNum;
	}

	public void setCarNum(String carNum) {
		this.carNum = carNum;
	}

	public String getCarName() {
		return carName;
	}

	public void setCarName(String carName) {
		this.carName = carName;
	}

	public String getCarImage() {
		return carImage;
	}

	public void setCarImage(String carImage) {
		this.carImage = carImage;
	}

	public long getCarBrandId() {
		return carBrandId;
	}

	public void setCarBrandId(long carBrandId) {
		this.carBrandId = carBrandId;
	}
}
