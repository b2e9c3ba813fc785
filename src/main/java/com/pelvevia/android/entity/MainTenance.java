/*
 * Serializable bean for one maintenance entry. Each accessor reads or writes one field, with no
 * checks.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A maintenance record: text, "yyyy-MM-dd HH:mm:ss" time and its pictures.
 */
public class MainTenance implements Serializable
{
	/**
	 * Fixed so that serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private long userCarBaoYangRecordId;
	private String createTime;
	private String content;
	/**
	 * Starts as an empty list, so getImages returns a list and not null until setImages is called.
	 * setImages keeps the list it is given, and passing null replaces this empty list.
	 */
	private List<Images> images = new ArrayList<Images>();

	public long getUserCarBaoYangRecordId() {
		return userCarBaoYangRecordId;
	}

	public void setUserCarBaoYangRecordId(long userCarBaoYangRecordId) {
		this.userCarBaoYangRecordId = userCarBaoYangRecordId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<Images> getImages() {
		return images;
	}

	public void setImages(List<Images> images) {
		this.images = images;
	}
}
