/*
 * Declares the single callback through which an index bar passes a touch height, a position and
 * the index character.
 */
package com.pelvevia.android.ui.car.view;

public interface IIndexBarFilter {
	void filterList(float height,int current,String indexchar);
}
