/*
 * Holds one forum reply as a serializable bean whose getters and setters store and return values
 * with no checks. The two lists are created when the object is built, so a new reply returns empty
 * lists rather than null. Their setters accept any list, including null, and replace those
 * defaults. A reply can carry replies of its own type, so one reply can hold a whole tree.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A reply in a forum topic. A level above 1 means it answers another reply (toUserNickname).
 * The image and sub-reply lists start empty, so a reply built by hand can be shown at once.
 */
public class BBsReply implements Serializable
{
	/**
	 * Fixed serialization version; if it changes, replies serialized under the old value fail to
	 * deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private long replyId;
	private long topicId;
	private long userId;
	private String userHeadImage;
	private String userNickname;
	private String toUserNickname;
	private String content;
	private String carBrandImage;
	private String createTime;
	private int level;
	private boolean praise;
	private int praiseCount;
	/**
	 * Elements are written along with the reply when it is serialized, which works because Images
	 * implements Serializable.
	 */
	private List<Images> images = new ArrayList<Images>();
	/**
	 * Nested replies are serialized recursively, so serializing one reply also writes its whole
	 * sub-reply tree.
	 */
	private List<BBsReply> bbsReplyList = new ArrayList<BBsReply>();

	public long getReplyId() {
		return replyId;
	}

	public void setReplyId(long replyId) {
		this.replyId = replyId;
	}

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserHeadImage() {
		return userHeadImage;
	}

	public void setUserHeadImage(String userHeadImage) {
		this.userHeadImage = userHeadImage;
	}

	public String getUserNickname() {
		return userNickname;
	}

	public void setUserNickname(String userNickname) {
		this.userNickname = userNickname;
	}

	public String getToUserNickname() {
		return toUserNickname;
	}

	public void setToUserNickname(String toUserNickname) {
		this.toUserNickname = toUserNickname;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCarBrandImage() {
		return carBrandImage;
	}

	public void setCarBrandImage(String carBrandImage) {
		this.carBrandImage = carBrandImage;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isPraise() {
		return praise;
	}

	public void setPraise(boolean praise) {
		this.praise = praise;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public List<Images> getImages() {
		return images;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes the caller makes show through
	 * getImages.
	 */
	public void setImages(List<Images> images) {
		this.images = images;
	}

	public List<BBsReply> getBbsReplyList() {
		return bbsReplyList;
	}

	public void setBbsReplyList(List<BBsReply> bbsReplyList) {
		this.bbsReplyList = bbsReplyList;
	}
}
