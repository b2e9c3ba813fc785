package com.pelvevia.android.entity;

import java.io.Serializable;

/**
 * A hot post of the car friends circle; none of its values is shown.
 */
public class Tiezi implements Serializable
{
	/**
	 * There are no fields, so a serialized instance carries no data.
	 */
	private static final long serialVersionUID = 1L;
}
