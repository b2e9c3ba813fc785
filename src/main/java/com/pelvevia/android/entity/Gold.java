/*
 * Records one change to a user's coin balance as a serializable bean with plain getters and
 * setters.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A change of the user's coins: amount (negative when spent), reason and time.
 */
public class Gold implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long goldId;
	/**
	 * A signed int with no range check, so negative amounts such as -20 are stored as given.
	 */
	private int gold;
	private String content;
	private String createTime;

	public long getGoldId() {
		return goldId;
	}

	public void setGoldId(long goldId) {
		this.goldId = goldId;
	}

	public int getGold() {
		return gold;
	}

	public void setGold(int gold) {
		this.gold = gold;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
