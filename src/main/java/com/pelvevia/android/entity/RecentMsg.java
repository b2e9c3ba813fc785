/*
 * Summarizes one conversation: the highest message id on each side, the other party's id, name and
 * head picture, and the last send time and text as strings. It also keeps an online flag, a
 * message id and an unread count. getMsgInfo flattens most of these into one line of text.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

public class RecentMsg implements Serializable
{
	private long selfMaxMsgId;
	
	private long oppositeMaxMsgId;
	
	private long darenId;
	
	private String sendMsgUserName;
	
	private String lastSendMsgTime;
	
	private boolean bOnline;
	
	/**
	 * An int, unlike the long selfMaxMsgId and oppositeMaxMsgId.
	 */
	private int msgId;
	
	private int unReadMsgCount;
	
	private String lastMsgText;
	
	private String sendMsgUserHeadPic;
	
	
	public long getSelfMaxMsgId() {
		return selfMaxMsgId;
	}

	public void setSelfMaxMsgId(long selfMaxMsgId) {
		this.selfMaxMsgId = selfMaxMsgId;
	}

	public long getOppositeMaxMsgId() {
		return oppositeMaxMsgId;
	}

	public void setOppositeMaxMsgId(long oppositeMaxMsgId) {
		this.oppositeMaxMsgId = oppositeMaxMsgId;
	}

	public long getDarenId() {
		return darenId;
	}

	public void setDarenId(long darenId) {
		this.darenId = darenId;
	}

	public String getSendMsgUserName() {
		return sendMsgUserName;
	}

	public void setSendMsgUserName(String sendMsgUserName) {
		this.sendMsgUserName = sendMsgUserName;
	}

	public String getLastSendMsgTime() {
		return lastSendMsgTime;
	}

	public void setLastSendMsgTime(String lastSendMsgTime) {
		this.lastSendMsgTime = lastSendMsgTime;
	}

	public boolean isbOnline() {
		return bOnline;
	}

	public void setbOnline(boolean bOnline) {
		this.bOnline = bOnline;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getUnReadMsgCount() {
		return unReadMsgCount;
	}

	public void setUnReadMsgCount(int unReadMsgCount) {
		this.unReadMsgCount = unReadMsgCount;
	}

	public String getLastMsgText() {
		return lastMsgText;
	}

	public void setLastMsgText(String lastMsgText) {
		this.lastMsgText = lastMsgText;
	}

	public String getSendMsgUserHeadPic() {
		return sendMsgUserHeadPic;
	}

	public void setSendMsgUserHeadPic(String sendMsgUserHeadPic) {
		this.sendMsgUserHeadPic = sendMsgUserHeadPic;
	}
	
	/**
	 * Joins eight fields as name:value pairs split by commas, with no comma after the last.
	 * selfMaxMsgId and oppositeMaxMsgId are left out, and null strings print as "null", e.g.
	 * "darenId:5,sendMsgUserName:null,...".
	 */
	public String getMsgInfo()
	{
		String info = "";
		
		info+=("darenId:" + darenId + ",");
		info+=("sendMsgUserName:" + sendMsgUserName + ",");
		info+=("lastSendMsgTime:" + lastSendMsgTime + ",");
		info+=("bOnline:" + bOnline + ",");
		info+=("msgId:" + msgId + ",");
		info+=("unReadMsgCount:" + unReadMsgCount + ",");
		info+=("lastMsgText:" + lastMsgText + ",");
		info+=("sendMsgUserHeadPic:" + sendMsgUserHeadPic);
		
		return info;
	}

	/**
	 * Fixed at 1 so serialized forms stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

}
