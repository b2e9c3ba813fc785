/*
 * Serializable bean that pairs a question id with its question text.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A common question of a category.
 */
public class QListItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Held as text, although QClass keeps one of its ids as an int.
	 */
	private String qId;
	private String qText;

	public String getqId() {
		return qId;
	}

	public void setqId(String qId) {
		this.qId = qId;
	}

	public String getqText() {
		return qText;
	}

	public void setqText(String qText) {
		this.qText = qText;
	}
}
