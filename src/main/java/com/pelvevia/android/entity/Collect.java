/*
 * Holds one favourite as a serializable bean: its id, title, two picture fields and a time text,
 * each with a plain getter and setter.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A favourite of the user (a collected news article).
 */
public class Collect implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A long that stays 0 until its setter runs.
	 */
	private long collectId;
	private String title;
	private String qiNiuImage;
	private String image;
	/**
	 * Time is kept as text; this class does no parsing.
	 */
	private String createTime;

	public long getCollectId() {
		return collectId;
	}

	public void setCollectId(long collectId) {
		this.collectId = collectId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getQiNiuImage() {
		return qiNiuImage;
	}

	public void setQiNiuImage(String qiNiuImage) {
		this.qiNiuImage = qiNiuImage;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
