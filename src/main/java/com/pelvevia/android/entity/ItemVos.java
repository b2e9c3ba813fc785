package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A choice of a picker menu (a maintenance method, a fuel type or a photo source), with
 * its id and display colour.
 */
public class ItemVos implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Also used for fuel types and photo sources, despite the name.
	 */
	private int methodId;
	private String methodName;
	/**
	 * A colour value used to show the choice.
	 */
	private int methodColor;

	public int getMethodId() {
		return methodId;
	}

	public void setMethodId(int methodId) {
		this.methodId = methodId;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public int getMethodColor() {
		return methodColor;
	}

	public void setMethodColor(int methodColor) {
		this.methodColor = methodColor;
	}
}
