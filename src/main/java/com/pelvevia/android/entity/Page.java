package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * The paging cursor the list requests send and the server returns in data.page.
 */
public class Page implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int direction;
	private int maxId;
	private int minId;

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getMaxId() {
		return maxId;
	}

	public void setMaxId(int maxId) {
		this.maxId = maxId;
	}

	public int getMinId() {
		return minId;
	}

	public void setMinId(int minId) {
		this.minId = minId;
	}

	/**
	 * Back to the start: the newest page (direction 0) when refreshing, else direction 1, both
	 * with no ids.
	 */
	public void init(boolean refresh) {
		// 0 asks for the newest page and 1 pages onward.
		direction = refresh ? 0 : 1;
		// Zero ids mean there is no cursor yet, so the next request starts from the beginning.
		maxId = 0;
		minId = 0;
	}
}
