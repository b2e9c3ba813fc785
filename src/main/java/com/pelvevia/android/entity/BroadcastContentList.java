package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A row of a broadcast's article list: title and picture (qiNiuImage first, else picUrl).
 */
public class BroadcastContentList implements Serializable
{
	/**
	 * Keep fixed for serialized rows.
	 */
	private static final long serialVersionUID = 1L;

	private String title;
	private String picUrl;
	/**
	 * Preferred over picUrl for the picture, per the class comment. Fall back to picUrl when this
	 * is absent.
	 */
	private String qiNiuImage;

	public String getTitle() {
		return title;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getQiNiuImage() {
		return qiNiuImage;
	}
}
