/*
 * Serializable bean that pairs a fuel-type id with its display name.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A kind of fuel.
 */
public class OilType implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Int id, matching the int type that Oil.oilType holds.
	 */
	private int oilConsumptionTypeId;
	private String typeName;

	public int getOilConsumptionTypeId() {
		return oilConsumptionTypeId;
	}

	public void setOilConsumptionTypeId(int oilConsumptionTypeId) {
		this.oilConsumptionTypeId = oilConsumptionTypeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
}
