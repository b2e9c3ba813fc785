/*
 * Holds one maintenance item of a reminder plan as a serializable bean with plain getters and
 * setters and no checks.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * One maintenance item of the reminder plan: the suggested method (doMethods), the methods
 * allowed ("1,3,..." in doMethodsResultList) and the user's chosen method name and colour.
 */
public class BaoYang implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long userCarBaoYangContentId;
	/**
	 * An int code. This class does not check that it appears among the codes in
	 * doMethodsResultList.
	 */
	private int doMethods;
	private String itemName;
	private String baoYangContent;
	/**
	 * An int that stays 0 until its setter runs.
	 */
	private int contentColor;
	/**
	 * Kept as one comma-separated string, so callers must split it themselves; for example "1,3"
	 * yields the codes 1 and 3.
	 */
	private String doMethodsResultList;
	/**
	 * Defaults to false, like every boolean field in these beans.
	 */
	private boolean showFlag;
	/**
	 * Set separately from doMethods; nothing here keeps the name matching the code.
	 */
	private String methodName;

	public long getUserCarBaoYangContentId() {
		return userCarBaoYangContentId;
	}

	public void setUserCarBaoYangContentId(long userCarBaoYangContentId) {
		this.userCarBaoYangContentId = userCarBaoYangContentId;
	}

	public int getDoMethods() {
		return doMethods;
	}

	public void setDoMethods(int doMethods) {
		this.doMethods = doMethods;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getBaoYangContent() {
		return baoYangContent;
	}

	public void setBaoYangContent(String baoYangContent) {
		this.baoYangContent = baoYangContent;
	}

	public int getContentColor() {
		return contentColor;
	}

	public void setContentColor(int contentColor) {
		this.contentColor = contentColor;
	}

	public String getDoMethodsResultList() {
		return doMethodsResultList;
	}

	public void setDoMethodsResultList(String doMethodsResultList) {
		this.doMethodsResultList = doMethodsResultList;
	}

	public boolean isShowFlag() {
		return showFlag;
	}

	public void setShowFlag(boolean showFlag) {
		this.showFlag = showFlag;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
}
