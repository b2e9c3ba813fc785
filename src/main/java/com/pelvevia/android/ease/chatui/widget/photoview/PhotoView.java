package com.pelvevia.android.ease.chatui.widget.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can be zoomed with a pinch or a double tap and dragged while zoomed; the
 * gestures are handled by its PhotoViewAttacher.
 */
public class PhotoView extends ImageView {

	private PhotoViewAttacher mAttacher;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attacher positions the picture with setImageMatrix, which only takes effect in
		// MATRIX scale type.
		super.setScaleType(ScaleType.MATRIX);
		mAttacher = new PhotoViewAttacher(this);
	}

	public PhotoViewAttacher getmAttacher() {
		return mAttacher;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// mAttacher is still null when ImageView's own constructor sets an image from XML.
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		// The fit depends on the view size, so it is redone whenever layout changes the frame.
		if (changed && mAttacher != null) {
			mAttacher.update();
		}
		return changed;
	}
}
