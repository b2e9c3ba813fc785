/*
 * Serializable bean for one province name and the list of its cities.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A province of the violation query service with its cities.
 */
public class Province implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String province;
	/**
	 * Starts as an empty list, so getCitys never returns null unless setCitys(null) is called.
	 */
	private List<Citys> citys = new ArrayList<Citys>();

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public List<Citys> getCitys() {
		return citys;
	}

	public void setCitys(List<Citys> citys) {
		this.citys = citys;
	}
}
