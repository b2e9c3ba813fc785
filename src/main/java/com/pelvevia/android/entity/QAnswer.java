/*
 * Serializable bean that holds one question text and its answer text.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A question with its answer (aText is HTML).
 */
public class QAnswer implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String qText;
	private String aText;

	/**
	 * The lowercase q in getqText and the lowercase a in getaText let bean-style mappers see the
	 * property names qText and aText.
	 */
	public String getqText() {
		return qText;
	}

	public void setqText(String qText) {
		this.qText = qText;
	}

	public String getaText() {
		return aText;
	}

	public void setaText(String aText) {
		this.aText = aText;
	}
}
