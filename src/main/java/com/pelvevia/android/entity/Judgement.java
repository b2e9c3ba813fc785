/*
 * Holds one review as a serializable bean of author, update time and text, with plain getters and
 * setters.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A review of a car model; updated is an ISO time ("...T...").
 */
public class Judgement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String author;
	/**
	 * Stored as raw text; this class neither parses nor checks the time format.
	 */
	private String updated;
	private String content;

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
