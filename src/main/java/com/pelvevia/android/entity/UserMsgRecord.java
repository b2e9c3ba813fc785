/*
 * Holds one message between two users: a type code, both user ids and head pictures, the text, the
 * send time as a string, a message id and a delivery state string.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

public class UserMsgRecord implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int msgType;
	
	private long fromUserId;
	
	private long toUserId;
	
	private String fromUserHeadPic;
	
	private String toUserHeadPic;
	
	private String msgText;
	
	private String sendTime;
	
	private long msgId;
	
	/**
	 * Refers to SENT, declared below. This is allowed because static constants exist before any
	 * instance, so each new record starts as "sent".
	 */
	private String state = SENT;
	
	public static final String SENT = "sent";
	public static final String SENDING = "sending";
	public static final String FAILED = "failed";

	public long getToUserId() {
		return toUserId;
	}

	public void setToUserId(long toUserId) {
		this.toUserId = toUserId;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getToUserHeadPic() {
		return toUserHeadPic;
	}

	public void setToUserHeadPic(String toUserHeadPic) {
		this.toUserHeadPic = toUserHeadPic;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public String getFromUserHeadPic() {
		return fromUserHeadPic;
	}

	public void setFromUserHeadPic(String fromUserHeadPic) {
		this.fromUserHeadPic = fromUserHeadPic;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public long getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(long fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getMsgText() {
		return msgText;
	}

	public void setMsgText(String msgText) {
		this.msgText = msgText;
	}
	
	/**
	 * Stores any string, null included, with no check against SENT, SENDING or FAILED, so call
	 * equals on the constant when comparing.
	 */
	public void setState(String s)
	{
		this.state = s;
	}

	public String getState() {
		return state;
	}
}
