/*
 * Holds one article as Jackson reads and writes it: ids, title and content, a photo string, three
 * timestamps, counters, coordinates, an address, flags and a search keyword. The three dates pass
 * through the paired y_M_d_h_m_s serializer and deserializer. On input, empty text or "0" gives
 * null, and unparsable text gives the current time. Most fields start with non-null defaults, so a
 * fresh object has empty strings, zeros and the current time. compareTo orders articles by
 * eventTime, earliest first.
 */
package com.pelvevia.android.entity;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

public class Article implements Comparable<Article>
{
	//与mysql 的关联id
	private long mysqlId;
	
	private long articaleId;
	
	/**
	 * Defaults to 0 when the input leaves it out; mysqlId, articaleId and shareUserId have no
	 * initializer and also start at 0.
	 */
	private long userId=0;
	
	private long shareUserId;
	
	
	// 用户车型id
	private long carId=0;
	
	//车品牌
	private long carBrandId=0;
	
	/**
	 * title and content start as empty strings, so they are not null unless a caller sets null.
	 */
	private String title="";
	
	private String content="";
	
	//照片 url
	private String carPhohos="";
	
	//创建时间
	@JsonSerialize(using = DateSerializer_y_M_d_h_m_s.class)
	@JsonDeserialize(using = DateDserializer_y_M_d_h_m_s.class)
	private Date  createTime = new Date();
	
	//更新时间
	@JsonSerialize(using = DateSerializer_y_M_d_h_m_s.class)
	@JsonDeserialize(using = DateDserializer_y_M_d_h_m_s.class)
	private Date updateTime = new Date();
	
	//事件发生时间
	@JsonSerialize(using = DateSerializer_y_M_d_h_m_s.class)
	@JsonDeserialize(using = DateDserializer_y_M_d_h_m_s.class)
	private Date eventTime = new Date();
	
	//作品类型
	private short articleType=0;
	
	//点赞数目
	private long goodNum=0;
	/**
	 * lat and lng are stored as whole longs; this class does no scaling or conversion.
	 */
	private long lat=0;
	private long lng=0;
	
	//事件发生时地址
	private String address="";
	
	//评论数目
	private long commentNum=0;
	
	//未看评论数目
	private int notLookNum=0;
	
	//分享数目
	private long shareNum=0;
	
	//事件发生地点的GEOHASH
	private String geoHash="";
	
	private String toReminders="";
	
	/**
	 * Because the accessors are isDelete and setDelete, Jackson's bean naming exposes this field
	 * as "delete", and isCover likewise as "cover".
	 */
	private boolean isDelete=false;
	
	//是否为封面
	private boolean isCover=false;
	
	
	/**
	 * Starts true, unlike the other flags; its accessors keep the property name "binChina".
	 */
	private boolean binChina=true;
	
	private int answerSatisfaction=0;
	
	//搜索关键字
	private String searchKeyWord="";
	public long getArticaleId() {
		return articaleId;
	}
	public void setArticaleId(long articaleId) {
		this.articaleId = articaleId;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public long getCarId() {
		return carId;
	}
	public void setCarId(long carId) {
		this.carId = carId;
	}
	public long getCarBrandId() {
		return carBrandId;
	}
	public void setCarBrandId(long carBrandId) {
		this.carBrandId = carBrandId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCarPhohos() {
		return carPhohos;
	}
	public void setCarPhohos(String carPhohos) {
		this.carPhohos = carPhohos;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	public Date getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	public Date getEventTime() {
		return eventTime;
	}
	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}
	public short getArticleType() {
		return articleType;
	}
	public void setArticleType(short articleType) {
		this.articleType = articleType;
	}
	public long getGoodNum() {
		return goodNum;
	}
	public void setGoodNum(long goodNum) {
		this.goodNum = goodNum;
	}
	public long getLat() {
		return lat;
	}
	public void setLat(long lat) {
		this.lat = lat;
	}
	public long getLng() {
		return lng;
	}
	public void setLng(long lng) {
		this.lng = lng;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public long getCommentNum() {
		return commentNum;
	}
	public void setCommentNum(long commentNum) {
		this.commentNum = commentNum;
	}
	public int getNotLookNum() {
		return notLookNum;
	}
	public void setNotLookNum(int notLookNum) {
		this.notLookNum = notLookNum;
	}
	public long getShareNum() {
		return shareNum;
	}
	public void setShareNum(long shareNum) {
		this.shareNum = shareNum;
	}
	public String getGeoHash() {
		return geoHash;
	}
	public void setGeoHash(String geoHash) {
		this.geoHash = geoHash;
	}
	public String getToReminders() {
		return toReminders;
	}
	public void setToReminders(String toReminders) {
		this.toReminders = toReminders;
	}
	public boolean isDelete() {
		return isDelete;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
	public boolean isCover() {
		return isCover;
	}
	public void setCover(boolean isCover) {
		this.isCover = isCover;
	}
	public long getMysqlId() {
		return mysqlId;
	}
	public void setMysqlId(long mysqlId) {
		this.mysqlId = mysqlId;
	}
	public boolean isBinChina() {
		return binChina;
	}
	public void setBinChina(boolean binChina) {
		this.binChina = binChina;
	}
	public int getAnswerSatisfaction() {
		return answerSatisfaction;
	}
	public void setAnswerSatisfaction(int answerSatisfaction) {
		this.answerSatisfaction = answerSatisfaction;
	}
	public String getSearchKeyWord() {
		return searchKeyWord;
	}
	public void setSearchKeyWord(String searchKeyWord) {
		this.searchKeyWord = searchKeyWord;
	}
	/**
	 * Compares eventTime in milliseconds: 1000 against 2000 gives -1, so a sort puts the earlier
	 * event first. Long.compare avoids the overflow that subtracting two longs and casting to int
	 * could cause.
	 */
	@Override
	public int compareTo(Article other) {
		// A null eventTime on either side, which the deserializer returns for empty or "0" input,
		// throws NullPointerException here.
		long sT = this.eventTime.getTime();
		long eT = other.getEventTime().getTime();
		return Long.compare(sT, eT);
	}
	public long getShareUserId() {
		return shareUserId;
	}
	public void setShareUserId(long shareUserId) {
		this.shareUserId = shareUserId;
	}
}
