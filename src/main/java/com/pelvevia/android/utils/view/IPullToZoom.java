package com.pelvevia.android.utils.view;

import android.content.res.TypedArray;
import android.view.View;

/**
 * Contract for pull-to-zoom containers: T is the scrollable root and the zoom and header views
 * come from the implementer.
 */
public interface IPullToZoom<T extends View> {

	/**
	 * Handle the custom attributes in xml layout file. e.g. When you declare
	 * your own styleable attributes.
	 * 
	 * @param attrs TypedArray.
	 */
	void handleStyledAttributes(TypedArray attrs);

	/**
	 * Whether or not currently is zooming.
	 * 
	 * @return true if it's zooming.
	 */
	boolean isZooming();

	/**
	 * Should parallax or not.
	 * 
	 * @return true if parallax.
	 */
	boolean isParallax();

	/**
	 * Should hide header view while start refreshing or not.
	 * 
	 * @return true if hide header while start refreshing.
	 */
	boolean isHideHeader();

	/**
	 * Whether or not the PullToZoom feature enabled.
	 * 
	 * @return true if PullToZoom enabled.
	 */
	boolean isPullToZoomEnabled();

	/**
	 * Get PullRootView.
	 * 
	 * @return The PullToZoom root view in the PullToZoom view.
	 */
	T getPullRootView();

	/**
	 * Get ZoomView.
	 * 
	 * @return The view which should be zooming in the PullToZoom view.
	 */
	View getZoomView();

	/**
	 * Get HeaderView.
	 * 
	 * @return The refresh header view in the Pull-To-Refresh view.
	 */
	View getHeaderView();

}
