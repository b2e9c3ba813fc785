package com.pelvevia.android.entity;

import android.graphics.drawable.Drawable;

/**
 * The header row of a car-use record list: cover picture key, intro text, the owner's
 * head picture and nickname. Built by hand, never sent.
 */
public class ArtBg
{
	/**
	 * A picture key, per the class comment, not necessarily a full URL.
	 */
	private String bg_url;
	private String intro;
	/**
	 * Drawable is not Serializable, so this class cannot be made Serializable while it holds one.
	 */
	private Drawable head_pic;
	private String nickName;

	public String getBg_url() {
		return bg_url;
	}

	public void setBg_url(String bg_url) {
		this.bg_url = bg_url;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setHead_pic(Drawable head_pic) {
		this.head_pic = head_pic;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
