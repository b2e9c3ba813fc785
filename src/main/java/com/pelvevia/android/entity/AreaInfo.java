package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * Province, city and county names picked on the area screen; passed back in a Bundle.
 */
public class AreaInfo implements Serializable
{
	/**
	 * Keep this fixed, since the object travels serialized in a Bundle and a changed value fails
	 * to read back.
	 */
	private static final long serialVersionUID = 1L;

	private String province;
	private String city;
	/**
	 * Read back together with province and city as one choice.
	 */
	private String county;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}
}
