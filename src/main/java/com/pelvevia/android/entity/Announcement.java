package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A notice of a forum board; only its text is shown.
 */
public class Announcement implements Serializable
{
	/**
	 * Changing this makes copies serialized with the old value fail to read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Has no setter, so an instance built in code keeps null here.
	 */
	private String content;

	public String getContent() {
		return content;
	}
}
