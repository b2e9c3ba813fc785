package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A picture URL (or upload key) of a topic, reply or maintenance record.
 */
public class Images implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * May be a full URL or an upload key. Check which before loading.
	 */
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
