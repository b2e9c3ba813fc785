/*
 * Serializable bean that pairs a record-type id with its display name.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A kind of snapshot diary.
 */
public class RecordType implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A long id, and 0 until it is set.
	 */
	private long recordTypeId;
	private String typeName;

	public long getRecordTypeId() {
		return recordTypeId;
	}

	public void setRecordTypeId(long recordTypeId) {
		this.recordTypeId = recordTypeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
}
