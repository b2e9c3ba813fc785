/*
 * Describes one forum board as a serializable bean with an id, name, description, notice text, two
 * image fields and a topic count, each with a plain getter and setter.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A forum board. message holds a notice with an "[N]" placeholder for bbsTopicNum.
 */
public class BBsType implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int bbsTypeId;
	private String bbsTypeName;
	private String description;
	/**
	 * The placeholder is not filled in here. getMessage returns the raw text, so whoever shows it
	 * must put bbsTopicNum in place of "[N]".
	 */
	private String message;
	/**
	 * Two separate image fields are kept; this class does not choose between them.
	 */
	private String qiNiuImage;
	private String image;
	/**
	 * A plain int, 0 until set, with no check against negative values.
	 */
	private int bbsTopicNum;

	public int getBbsTypeId() {
		return bbsTypeId;
	}

	public void setBbsTypeId(int bbsTypeId) {
		this.bbsTypeId = bbsTypeId;
	}

	public String getBbsTypeName() {
		return bbsTypeName;
	}

	public void setBbsTypeName(String bbsTypeName) {
		this.bbsTypeName = bbsTypeName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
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

	public int getBbsTopicNum() {
		return bbsTopicNum;
	}

	public void setBbsTopicNum(int bbsTopicNum) {
		this.bbsTopicNum = bbsTopicNum;
	}
}
