/*
 * Holds one city's settings for the violation query as a serializable bean with plain getters and
 * setters.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A city of the violation query service. classa/engine say whether the frame/engine number is
 * needed; classno/engineno how many of its last characters (0 = all).
 */
public class Citys implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String city_name;
	/**
	 * Kept as text, so any leading characters such as zeros are kept exactly as given.
	 */
	private String city_code;
	private String abbr;
	/**
	 * All four are plain ints that start at 0, with no range check, so a negative value is stored
	 * as given.
	 */
	private int classa;
	private int classno;
	private int engine;
	private int engineno;

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public String getCity_code() {
		return city_code;
	}

	public void setCity_code(String city_code) {
		this.city_code = city_code;
	}

	public String getAbbr() {
		return abbr;
	}

	public void setAbbr(String abbr) {
		this.abbr = abbr;
	}

	public int getClassa() {
		return classa;
	}

	public void setClassa(int classa) {
		this.classa = classa;
	}

	public int getClassno() {
		return classno;
	}

	public void setClassno(int classno) {
		this.classno = classno;
	}

	public int getEngine() {
		return engine;
	}

	public void setEngine(int engine) {
		this.engine = engine;
	}

	public int getEngineno() {
		return engineno;
	}

	public void setEngineno(int engineno) {
		this.engineno = engineno;
	}
}
