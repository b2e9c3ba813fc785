/*
 * Holds one circle as a Serializable record: its id, the creator's user id, a name, head and back
 * picture strings, a description, an int regulation code, a boolean createTime, and the title and
 * id of its first post.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * Java serialization writes every field, since none is transient.
 */
public class CircleInfo implements Serializable
{
	/**
	 * All ids are longs that default to 0 until set.
	 */
	private long id;
	
	//车友圈创建用户id
	private long createUserId;
	private String circleName;
	private String headPic;
	private String backPic;
	private String circleDec;
	/**
	 * A raw int code; no set of values is defined here.
	 */
	private int regulation;
	
	//创建时间
	private boolean createTime;
	
	//第一个贴子的标题
	private String firstTieZiTitle;
	
	//第一个贴子的id
	private long firstTieZiId;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getCreateUserId() {
		return createUserId;
	}
	public void setCreateUserId(long createUserId) {
		this.createUserId = createUserId;
	}
	public String getCircleName() {
		return circleName;
	}
	public void setCircleName(String circleName) {
		this.circleName = circleName;
	}
	public String getHeadPic() {
		return headPic;
	}
	public void setHeadPic(String headPic) {
		this.headPic = headPic;
	}
	public String getBackPic() {
		return backPic;
	}
	public void setBackPic(String backPic) {
		this.backPic = backPic;
	}
	public String getCircleDec() {
		return circleDec;
	}
	public void setCircleDec(String circleDec) {
		this.circleDec = circleDec;
	}
	public int getRegulation() {
		return regulation;
	}
	public void setRegulation(int regulation) {
		this.regulation = regulation;
	}
	public boolean isCreateTime() {
		return createTime;
	}
	public void setCreateTime(boolean createTime) {
		this.createTime = createTime;
	}
	public String getFirstTieZiTitle() {
		return firstTieZiTitle;
	}
	public void setFirstTieZiTitle(String firstTieZiTitle) {
		this.firstTieZiTitle = firstTieZiTitle;
	}
	/**
	 * Pairs with firstTieZiTitle; both stay 0 or null until set.
	 */
	public long getFirstTieZiId() {
		return firstTieZiId;
	}
	public void setFirstTieZiId(long firstTieZiId) {
		this.firstTieZiId = firstTieZiId;
	}
}
