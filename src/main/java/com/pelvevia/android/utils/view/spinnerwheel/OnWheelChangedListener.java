package com.pelvevia.android.utils.view.spinnerwheel;

/**
 * Told whenever a wheel's current item changes.
 */
public interface OnWheelChangedListener {

	/**
	 * Called only when the value really differs, after it is stored.
	 */
	void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
