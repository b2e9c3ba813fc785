package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * An expert to chat with: chat account, nickname, user id and the count of messages
 * waiting for him (text holding a number).
 */
public class ImUser implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A String here, unlike the long user ids of the other classes. Convert before comparing them.
	 */
	private String userId;
	private String imUserName;
	private String imNickname;
	/**
	 * A count held as text, such as "3". Integer.parseInt throws on null or non-numeric text.
	 */
	private String offlineMsgCount;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getImUserName() {
		return imUserName;
	}

	public void setImUserName(String imUserName) {
		this.imUserName = imUserName;
	}

	public String getImNickname() {
		return imNickname;
	}

	public void setImNickname(String imNickname) {
		this.imNickname = imNickname;
	}

	public String getOfflineMsgCount() {
		return offlineMsgCount;
	}

	public void setOfflineMsgCount(String offlineMsgCount) {
		this.offlineMsgCount = offlineMsgCount;
	}
}
