package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A row of the brand index: either a pinyin letter header (type_py, py) or a brand (type_br, br).
 */
public class PraiseItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String type_py = "py";
	public static final String type_br = "br";

	/**
	 * Either type_py or type_br. It says which of py and br is filled.
	 */
	private String type;
	private String py;
	private Brand br;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPy() {
		return py;
	}

	public void setPy(String py) {
		this.py = py;
	}

	public Brand getBr() {
		return br;
	}

	public void setBr(Brand br) {
		this.br = br;
	}
}
