package com.pelvevia.android.utils.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The app's pager. CustomViewPager.OnPageChangeListener is ViewPager's own listener interface,
 * inherited as a member type, so indicators and screens name it through this class.
 */
public class CustomViewPager extends ViewPager {

	/**
	 * Only the inflation constructor exists, so this pager is created from layouts.
	 */
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
