package com.pelvevia.android.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Banner gallery that moves one picture per fling, like a pager.
 */
@SuppressWarnings("deprecation")
public class MsgImgGallery extends Gallery {

	private Context mContext;

	public MsgImgGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setmContext(Context context) {
		mContext = context;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling moves by exactly one picture, in the fling's direction.
		int keyCode = (e1 != null && e2 != null && e2.getX() > e1.getX())
				? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		// A D-pad key moves Gallery by one item. Returning true stops its normal fling, and
		// missing events count as a fling to the next picture.
		onKeyDown(keyCode, null);
		return true;
	}
}
