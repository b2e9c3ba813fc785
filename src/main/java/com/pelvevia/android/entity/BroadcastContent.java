/*
 * Holds one news article as a serializable bean with text fields for the title, time, HTML body
 * and several links, plus a favourite flag and its id. Each field has a plain getter and setter.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * One article of a news broadcast; content is its HTML body. collected and collectId
 * follow the user's favourite state.
 */
public class BroadcastContent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String title;
	private String createTime;
	private String content;
	/**
	 * Two picture fields are held side by side; this class has no logic that picks one of them.
	 */
	private String image;
	private String picUrl;
	private String shareUrl;
	private String contextUrl;
	/**
	 * collected and collectId are set separately. Nothing here stops collected being false while
	 * collectId still holds an old id, and collectId is 0 until it is set.
	 */
	private boolean collected;
	private long collectId;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getContextUrl() {
		return contextUrl;
	}

	public void setContextUrl(String contextUrl) {
		this.contextUrl = contextUrl;
	}

	public boolean isCollected() {
		return collected;
	}

	public void setCollected(boolean collected) {
		this.collected = collected;
	}

	public long getCollectId() {
		return collectId;
	}

	public void setCollectId(long collectId) {
		this.collectId = collectId;
	}
}
