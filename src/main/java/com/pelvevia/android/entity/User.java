/*
 * Serializable bean with one field per user attribute. Each accessor reads or writes one field
 * with no checks, so a setter can still put null into a text field that starts as an empty string.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A user as the server sends it (login, profile, expert lists) and as CbbConfig.user keeps it.
 * userType 2 is an expert; gender -1 unset, 0 female, 1 male; passWord is the md5 of the password;
 * back is set when the user is blacklisted from the forum. Text values default to "".
 */
public class User implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0 until the server value or setUserId fills it.
	 */
	private long userId;
	private String userName = "";
	private String headImage = "";
	/**
	 * A new instance starts at 0, the female value, and not at the unset value -1. Code that
	 * builds a User by hand must set the gender explicitly.
	 */
	private short gender;
	private String phone = "";
	/**
	 * Holds whatever string it is given; nothing here hashes or checks it.
	 */
	private String passWord = "";
	private String bobooNum = "";
	private String signature = "";
	private String provinceId = "";
	private String cityId = "";
	private String districtId = "";
	private String qq = "";
	private String sina = "";
	/**
	 * Defaults to 0, so a new instance counts as a non-expert until the value is set.
	 */
	private int userType;
	/**
	 * The IM name and password are plain text fields that default to "".
	 */
	private String imUserName = "";
	private String imUserPassword = "";
	/**
	 * Defaults to false until it is set.
	 */
	private boolean userCar;
	/**
	 * Defaults to false, so a new instance counts as not blacklisted.
	 */
	private boolean back;
	/**
	 * The accessors isbOnline and setbOnline keep the lowercase b, so bean-style mappers see the
	 * property name bOnline.
	 */
	private boolean bOnline;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHeadImage() {
		return headImage;
	}

	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}

	public short getGender() {
		return gender;
	}

	public void setGender(short gender) {
		this.gender = gender;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getBobooNum() {
		return bobooNum;
	}

	public void setBobooNum(String bobooNum) {
		this.bobooNum = bobooNum;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getDistrictId() {
		return districtId;
	}

	public void setDistrictId(String districtId) {
		this.districtId = districtId;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getSina() {
		return sina;
	}

	public void setSina(String sina) {
		this.sina = sina;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getImUserName() {
		return imUserName;
	}

	public void setImUserName(String imUserName) {
		this.imUserName = imUserName;
	}

	public String getImUserPassword() {
		return imUserPassword;
	}

	public void setImUserPassword(String imUserPassword) {
		this.imUserPassword = imUserPassword;
	}

	public boolean isUserCar() {
		return userCar;
	}

	public void setUserCar(boolean userCar) {
		this.userCar = userCar;
	}

	public boolean isBack() {
		return back;
	}

	public void setBack(boolean back) {
		this.back = back;
	}

	public boolean isbOnline() {
		return bOnline;
	}

	public void setbOnline(boolean bOnline) {
		this.bOnline = bOnline;
	}
}
