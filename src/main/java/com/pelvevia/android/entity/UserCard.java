/*
 * Serializable bean for one stored card: its local row id, image, name and owning user.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A card kept in the local card wallet (table MyCard).
 */
public class UserCard implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Local row id; it defaults to 0 until it is set.
	 */
	private int id;
	private String image;
	private String name;
	/**
	 * A long user id, which defaults to 0.
	 */
	private long userId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
