/*
 * Serializable bean that gathers the values of a cover submission: owner and car ids, title,
 * content, image, address and position. Each accessor reads or writes one field.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * The cover of the user's car-use record, as sent to the server.
 */
public class SubmitFrontCoverInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The ids are longs and default to 0 until they are set.
	 */
	private long userId;
	private long carId;
	private String title;
	private String content;
	private String imageUrl;
	private String address;
	/**
	 * Stored separately from lat and lng; nothing here computes one from the other, so the caller
	 * must keep them consistent.
	 */
	private String geoHash;
	/**
	 * Both coordinates default to 0.0 until they are set.
	 */
	private double lat;
	private double lng;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getCarId() {
		return carId;
	}

	public void setCarId(long carId) {
		this.carId = carId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getGeoHash() {
		return geoHash;
	}

	public void setGeoHash(String geoHash) {
		this.geoHash = geoHash;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
