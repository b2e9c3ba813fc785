/*
 * Serializable bean for one question category: two ids, the display text, a sort key and a count.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A question category. Categories sort by orderNum.
 */
public class QClass implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String classId;
	private int qClassId;
	private String text;
	/**
	 * A boxed Integer, unlike the other numeric fields, so it can be null. A comparison that
	 * unboxes it must handle that case.
	 */
	private Integer orderNum;
	/**
	 * Defaults to 0 until it is set.
	 */
	private int count;

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public int getqClassId() {
		return qClassId;
	}

	public void setqClassId(int qClassId) {
		this.qClassId = qClassId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(Integer orderNum) {
		this.orderNum = orderNum;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
