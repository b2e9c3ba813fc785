package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * One named part of a car review (the part "标题" is the headline).
 */
public class PraiseInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Matched as text, so the headline part must be named exactly "标题".
	 */
	private String name;
	private String content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
