/*
 * Serializable bean that carries two groups of fields. One group holds what a locally stored row
 * needs (id, params, local), and the other holds the refuelling values the server uses. Each
 * accessor reads or writes one field with no checks, and no value is derived from another here.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A refuelling record. Server records carry oilConsumptionId and createTimestamp; records kept
 * offline hold the whole request JSON in params (table Oil, row id) and are marked local.
 */
public class Oil implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Local row id; it stays 0 for records built from server data unless it is set.
	 */
	private int id;
	private String params;
	/**
	 * Defaults to false, so a record counts as a server record until setLocal(true) is called.
	 */
	private boolean local;
	private long oilConsumptionId;
	private double mileage;
	/**
	 * An int code, the same type as OilType.getOilConsumptionTypeId.
	 */
	private int oilType;
	private double oilMeter;
	/**
	 * Price, oilMeter and totalMoney are stored independently. No method here computes totalMoney
	 * from the other two, so whoever fills the record must keep them consistent.
	 */
	private double price;
	private double totalMoney;
	private String startTime;
	/**
	 * These three flags default to false until they are set.
	 */
	private boolean fillOil;
	private boolean lampLight;
	private boolean forget;
	/**
	 * Held as a String, as with startTime; neither value is parsed here.
	 */
	private String createTimestamp;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public long getOilConsumptionId() {
		return oilConsumptionId;
	}

	public void setOilConsumptionId(long oilConsumptionId) {
		this.oilConsumptionId = oilConsumptionId;
	}

	public double getMileage() {
		return mileage;
	}

	public void setMileage(double mileage) {
		this.mileage = mileage;
	}

	public int getOilType() {
		return oilType;
	}

	public void setOilType(int oilType) {
		this.oilType = oilType;
	}

	public double getOilMeter() {
		return oilMeter;
	}

	public void setOilMeter(double oilMeter) {
		this.oilMeter = oilMeter;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getTotalMoney() {
		return totalMoney;
	}

	public void setTotalMoney(double totalMoney) {
		this.totalMoney = totalMoney;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public boolean isFillOil() {
		return fillOil;
	}

	public void setFillOil(boolean fillOil) {
		this.fillOil = fillOil;
	}

	public boolean isLampLight() {
		return lampLight;
	}

	public void setLampLight(boolean lampLight) {
		this.lampLight = lampLight;
	}

	public boolean isForget() {
		return forget;
	}

	public void setForget(boolean forget) {
		this.forget = forget;
	}

	public String getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(String createTimestamp) {
		this.createTimestamp = createTimestamp;
	}
}
