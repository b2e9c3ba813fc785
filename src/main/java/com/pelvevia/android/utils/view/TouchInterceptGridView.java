package com.pelvevia.android.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * Full-height GridView of pictures inside a list row that never consumes touches, so a tap on
 * the pictures is a tap on the row.
 */
public class TouchInterceptGridView extends GridView {

	public TouchInterceptGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with the largest size a MeasureSpec can hold (its top two bits carry the
		// mode) makes the grid as tall as all its rows, so it never scrolls.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Keeps the events from the picture cells too, so none of them handles the tap.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The row below gets the tap, since no event is consumed here.
		return false;
	}
}
