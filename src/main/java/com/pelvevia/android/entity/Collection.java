/*
 * Holds one saved item: its own id, a collectType code, the id of the saved content, the
 * collector's user id, the date as a string, and a title and content. The class name matches
 * java.util.Collection, so a file that uses both must fully qualify one of them.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

public class Collection implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	
	private int collectType;

	private long collectContextId;
	
	/**
	 * Kept as text; no date format is applied in this class.
	 */
	private String collectDate;
	
	private String title;
	
	private String content;
	
	private long collectorId;

	public long getCollectorId() {
		return collectorId;
	}

	public void setCollectorId(long collectorId) {
		this.collectorId = collectorId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCollectDate() {
		return collectDate;
	}

	public void setCollectDate(String collectDate) {
		this.collectDate = collectDate;
	}

	public int getCollectType() {
		return collectType;
	}

	public void setCollectType(int collectType) {
		this.collectType = collectType;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCollectContextId() {
		return collectContextId;
	}

	public void setCollectContextId(long collectContextId) {
		this.collectContextId = collectContextId;
	}
}
