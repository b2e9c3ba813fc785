package com.pelvevia.android.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager whose pages are changed only in code (tabs, settings steps): it ignores swipes.
 */
public class MyViewPager extends CustomViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepts, so the pages' children get every touch.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Swipes do nothing; only setCurrentItem changes the page.
		return false;
	}
}
