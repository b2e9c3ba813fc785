/*
 * Holds one news broadcast: an id, the cover title, cover link, picture link, creation time and
 * its list of articles. Each field has a plain getter and setter.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A news broadcast: its cover (title, picture, page URL) and the articles it carries.
 */
public class BroadcastMsg implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long broadcastMsgId;
	private String coverTitle;
	private String coverUrl;
	private String picUrl;
	private String createTime;
	/**
	 * Starts as an empty list, so a new broadcast has no articles rather than null. Serializing
	 * the broadcast also writes every BroadcastContent in the list.
	 */
	private List<BroadcastContent> broadcastContentList = new ArrayList<BroadcastContent>();

	public long getBroadcastMsgId() {
		return broadcastMsgId;
	}

	public void setBroadcastMsgId(long broadcastMsgId) {
		this.broadcastMsgId = broadcastMsgId;
	}

	public String getCoverTitle() {
		return coverTitle;
	}

	public void setCoverTitle(String coverTitle) {
		this.coverTitle = coverTitle;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public List<BroadcastContent> getBroadcastContentList() {
		return broadcastContentList;
	}

	/**
	 * Stores the caller's list by reference and accepts null, which would replace the empty-list
	 * default.
	 */
	public void setBroadcastContentList(List<BroadcastContent> broadcastContentList) {
		this.broadcastContentList = broadcastContentList;
	}
}
