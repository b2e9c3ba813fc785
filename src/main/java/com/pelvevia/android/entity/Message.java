/*
 * Serializable bean for one help message: its id, its text and its creation time. Each accessor
 * reads or writes one field.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * One message of the user's help history; msgInfoId orders them.
 */
public class Message implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long msgInfoId;
	private String msgText;
	/**
	 * Kept as the text it was given; nothing in this class parses it into a date.
	 */
	private String createTime;

	public long getMsgInfoId() {
		return msgInfoId;
	}

	public void setMsgInfoId(long msgInfoId) {
		this.msgInfoId = msgInfoId;
	}

	public String getMsgText() {
		return msgText;
	}

	public void setMsgText(String msgText) {
		this.msgText = msgText;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
