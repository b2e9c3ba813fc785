/*
 * Carries one forum topic as a serializable bean: author data, text, place, share link, three
 * flags, two counters and two lists, each with a plain getter and setter that does no checking.
 * Both lists start as empty ArrayLists, so a new topic reads as empty rather than null, though a
 * setter can still put null there. The nested BBsReply and Images objects are serializable too, so
 * a topic is written together with its pictures and replies.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A forum topic with its author, pictures, counters and the first replies; createTime is
 * "yyyy-MM-dd HH:mm:ss" text. Passed between screens as a Serializable extra.
 */
public class BBsTopic implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long topicId;
	private long userId;
	private String userHeadImage;
	private String userNickname;
	private String carBrandImage;
	private String content;
	private String address;
	/**
	 * Stored as a String, so this class neither parses nor checks the format.
	 */
	private String createTime;
	private String shareUrl;
	/**
	 * All three flags default to false until a setter runs.
	 */
	private boolean essence;
	private boolean praise;
	private boolean report;
	/**
	 * Plain ints starting at 0. Nothing here keeps praiseCount in step with the praise flag, or
	 * replyCount in step with the size of bbsReplyList.
	 */
	private int praiseCount;
	private int replyCount;
	private List<Images> images = new ArrayList<Images>();
	/**
	 * Each reply placed here is serialized with the topic, along with that reply's own sub-reply
	 * list.
	 */
	private List<BBsReply> bbsReplyList = new ArrayList<BBsReply>();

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

	public String getCarBrandImage() {
		return carBrandImage;
	}

	public void setCarBrandImage(String carBrandImage) {
		this.carBrandImage = carBrandImage;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public boolean isEssence() {
		return essence;
	}

	public void setEssence(boolean essence) {
		this.essence = essence;
	}

	public boolean isPraise() {
		return praise;
	}

	public void setPraise(boolean praise) {
		this.praise = praise;
	}

	public boolean isReport() {
		return report;
	}

	public void setReport(boolean report) {
		this.report = report;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public List<Images> getImages() {
		return images;
	}

	public void setImages(List<Images> images) {
		this.images = images;
	}

	public List<BBsReply> getBbsReplyList() {
		return bbsReplyList;
	}

	/**
	 * Replaces the list by reference, so the caller and the topic share one list afterwards.
	 */
	public void setBbsReplyList(List<BBsReply> bbsReplyList) {
		this.bbsReplyList = bbsReplyList;
	}
}
