/*
 * Serializable bean for one car of a user: its ids, its plate, frame and engine numbers, and its
 * city. Each accessor reads or writes one field.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * The user's car: plate (province prefix + number), frame and engine numbers and the city
 * where it is registered.
 */
public class UserCar implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The two ids are longs and default to 0 until they are set.
	 */
	private long carId;
	private long userId;
	/**
	 * Holds the whole plate, prefix included, as one string; nothing here splits it or checks its
	 * format.
	 */
	private String carNum;
	private String frameNum;
	private String engineNum;
	/**
	 * A String, unlike the long ids, which matches the text ids used by Region and User.
	 */
	private String cityId;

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

	public String getFrameNum() {
		return frameNum;
	}

	public void setFrameNum(String frameNum) {
		this.frameNum = frameNum;
	}

	public String getEngineNum() {
		return engineNum;
	}

	public void setEngineNum(String engineNum) {
		this.engineNum = engineNum;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}
}
