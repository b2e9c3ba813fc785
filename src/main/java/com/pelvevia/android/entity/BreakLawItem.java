/*
 * Holds one violation entry as five plain strings with no parsing, so callers must convert the
 * times and fine amounts themselves.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

public class BreakLawItem implements Serializable
{
	/**
	 * Fixed at 1 so serialized forms stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The fields begin with capitals, but bean tools go by the accessors and see violationTime,
	 * cityViolationRoad, porint, fineAmount and regulationName.
	 */
	private String ViolationTime;
	private String CityViolationRoad;
	private String Porint;
	private String FineAmount;
	private String RegulationName;
	
	
	
	public String getViolationTime() {
		return ViolationTime;
	}
	public void setViolationTime(String violationTime) {
		this.ViolationTime = violationTime;
	}
	public String getCityViolationRoad() {
		return CityViolationRoad;
	}
	public void setCityViolationRoad(String cityViolationRoad) {
		this.CityViolationRoad = cityViolationRoad;
	}
	public String getPorint() {
		return Porint;
	}
	public void setPorint(String porint) {
		this.Porint = porint;
	}
	public String getFineAmount() {
		return FineAmount;
	}
	public void setFineAmount(String fineAmount) {
		this.FineAmount = fineAmount;
	}
	public String getRegulationName() {
		return RegulationName;
	}
	public void setRegulationName(String regulationName) {
		this.RegulationName = regulationName;
	}
	
	
	
}
