/*
 * Holds one follow relation between two users, with a nickname, a head image and two flags, as a
 * serializable bean with plain getters and setters.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A follow relation: fromUserId follows toUserId. each is set when both follow each other,
 * attention when the user follows the other one.
 */
public class Fans implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long fromUserId;
	private long toUserId;
	private String userNickname;
	private String userHeadImage;
	/**
	 * The two flags are stored separately and default to false. Nothing here makes each true only
	 * when attention is also true.
	 */
	private boolean each;
	private boolean attention;

	public long getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(long fromUserId) {
		this.fromUserId = fromUserId;
	}

	public long getToUserId() {
		return toUserId;
	}

	public void setToUserId(long toUserId) {
		this.toUserId = toUserId;
	}

	public String getUserNickname() {
		return userNickname;
	}

	public void setUserNickname(String userNickname) {
		this.userNickname = userNickname;
	}

	public String getUserHeadImage() {
		return userHeadImage;
	}

	public void setUserHeadImage(String userHeadImage) {
		this.userHeadImage = userHeadImage;
	}

	public boolean isEach() {
		return each;
	}

	public void setEach(boolean each) {
		this.each = each;
	}

	public boolean isAttention() {
		return attention;
	}

	public void setAttention(boolean attention) {
		this.attention = attention;
	}
}
