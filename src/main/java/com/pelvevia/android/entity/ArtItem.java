/*
 * Holds one list entry: an ArtBg or an Article, a type of TYPE_BG (0) or TYPE_ITEM (1), and a like
 * flag.
 */
package com.pelvevia.android.entity;

public class ArtItem
{
	public static final int TYPE_BG = 0;
	public static final int TYPE_ITEM = 1;
	
	private Article mArticle;
	
	private ArtBg mArtBg;
	
	/**
	 * Starts at 0, which equals TYPE_BG, until setType is called.
	 */
	private int type;
	
	private boolean bLike;

	public ArtBg getmArtBg() {
		return mArtBg;
	}

	public void setmArtBg(ArtBg mArtBg) {
		this.mArtBg = mArtBg;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Article getmArticle() {
		return mArticle;
	}

	public void setmArticle(Article mArticle) {
		this.mArticle = mArticle;
	}

	public boolean isbLike() {
		return bLike;
	}

	public void setbLike(boolean bLike) {
		this.bLike = bLike;
	}

}
