/*
 * Maps index 0 to count - 1 onto minValue plus index as decimal text, and gives null outside that
 * range; for 1 to 12 there are 12 items and index 0 reads "1".
 */
package com.pelvevia.android.utils.view.spinnerwheel.adapters;

import android.content.Context;

/**
 * Wheel items for the whole numbers minValue..maxValue.
 */
public class NumericWheelAdapter {

	private final Context context;
	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public CharSequence getItemText(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return Integer.toString(minValue + index);
		}
		return null;
	}
}
