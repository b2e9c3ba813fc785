/*
 * Holds the title and content of one notice as a serializable bean. Both strings are null until
 * their setters run.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A notice shown on the coin screen.
 */
public class GoldNotice implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String title;
	private String content;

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
}
