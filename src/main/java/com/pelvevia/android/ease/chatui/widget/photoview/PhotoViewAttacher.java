/*
 * Draws the ImageView through three matrices. mBaseMatrix fits the drawable centred in the view,
 * mSuppMatrix holds the user's zoom and pan, and mDrawMatrix is their product handed to the view.
 * Touches go to the scale detector and then the gesture detector. Every change to mSuppMatrix ends
 * in checkAndDisplayMatrix, which pulls the picture back into bounds before drawing. update resets
 * both matrices and has to run whenever the drawable or the view size changes.
 */
package com.pelvevia.android.ease.chatui.widget.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zoom and pan for an ImageView in MATRIX scale type: the picture is fitted to the view, a pinch
 * or a double tap zooms (1x..3x), a drag moves a zoomed picture, a single tap goes to the
 * OnViewTapListener and a long press to the view's long-click listener.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

	/**
	 * Zoom limits relative to the fitted picture. A double tap switches between 1 and 2.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.0f;
	private static final float MAX_SCALE = 3.0f;

	private final ImageView mImageView;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	/**
	 * Scratch array reused by every getScale call.
	 */
	private final float[] mValues = new float[9];
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	private OnViewTapListener mViewTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		// The attacher takes the view's only OnTouchListener slot, so setting another listener on
		// the view would cut off every gesture here.
		imageView.setOnTouchListener(this);
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScale();
						float factor = detector.getScaleFactor();
						// Zooming out is refused at or below 1, and zooming in at or above 3.
						// Otherwise the factor is clamped so the result stays in range. For
						// example, scale 2.5 with factor 1.5 becomes min(3/2.5, 1.5) = 1.2, which
						// ends at exactly 3.
						if ((scale < MAX_SCALE || factor < 1f) && (scale > MIN_SCALE || factor > 1f)) {
							factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, factor));
							mSuppMatrix.postScale(factor, factor, detector.getFocusX(),
									detector.getFocusY());
							checkAndDisplayMatrix();
						}
						return true;
					}
				});
		mGestureDetector = new GestureDetector(imageView.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						// Claiming the down makes onTouch return true, so the view keeps receiving
						// the rest of the gesture.
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						// Fires only on a confirmed single tap, never as the first half of a
						// double tap.
						if (mViewTapListener != null) {
							mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
							return true;
						}
						return false;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						float scale = getScale();
						// Below 2 the picture zooms to 2 around the tap point, and at 2 or above
						// it goes back to 1. For example, from 2.5 the factor is 1/2.5 = 0.4.
						float target = scale < MID_SCALE ? MID_SCALE : MIN_SCALE;
						mSuppMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
						checkAndDisplayMatrix();
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
						// Drags are ignored during a pinch so both gestures do not move the
						// picture at once.
						if (mScaleDetector.isInProgress()) {
							return false;
						}
						// The distances are the previous position minus the new one, so they are
						// negated to move the picture with the finger.
						mSuppMatrix.postTranslate(-distanceX, -distanceY);
						checkAndDisplayMatrix();
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						mImageView.performLongClick();
					}
				});
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		mViewTapListener = listener;
	}

	/** The current zoom, 1 when the picture is fitted to the view. */
	public float getScale() {
		mSuppMatrix.getValues(mValues);
		// Reads mSuppMatrix only, so 1 means fitted whatever the picture's own size. This relies
		// on the matrix holding only scale and translation, which is all this class adds.
		return mValues[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mImageView.getDrawable() == null) {
			return false;
		}
		// While zoomed the parent (a pager) must not take the drag.
		if (v.getParent() != null) {
			// The parent may intercept only while the picture is fitted and a single finger is
			// down.
			v.getParent().requestDisallowInterceptTouchEvent(
					getScale() > MIN_SCALE || event.getPointerCount() > 1);
		}
		boolean handled = mScaleDetector.onTouchEvent(event);
		// Both detectors always see the event. Using |= rather than a short-circuit keeps the
		// gesture detector from being skipped.
		handled |= mGestureDetector.onTouchEvent(event);
		return handled;
	}

	/**
	 * Fits the picture to the view again and drops the zoom; called when the picture or the
	 * view's size changes.
	 */
	public void update() {
		Drawable d = mImageView.getDrawable();
		int viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft()
				- mImageView.getPaddingRight();
		int viewHeight = mImageView.getHeight() - mImageView.getPaddingTop()
				- mImageView.getPaddingBottom();
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		// Without a drawable, a laid-out view or positive intrinsic sizes, the base matrix stays
		// identity.
		if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0
				&& d.getIntrinsicHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, viewWidth, viewHeight);
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		checkAndDisplayMatrix();
	}

	private void checkAndDisplayMatrix() {
		checkBounds();
		// Bounds are fixed in mSuppMatrix first, then the draw matrix is rebuilt as base followed
		// by supp.
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mImageView.setImageMatrix(mDrawMatrix);
	}

	/** Keeps the picture centred when smaller than the view and its edges inside it otherwise. */
	private void checkBounds() {
		Drawable d = mImageView.getDrawable();
		if (d == null) {
			return;
		}
		// Maps the drawable's rectangle through base then supp to find where it lands in the view.
		Matrix m = new Matrix(mBaseMatrix);
		m.postConcat(mSuppMatrix);
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(rect);
		// Uses the full view size including padding, while update subtracts the padding.
		float viewWidth = mImageView.getWidth();
		float viewHeight = mImageView.getHeight();
		float dx = 0;
		float dy = 0;
		if (rect.width() <= viewWidth) {
			// A picture narrower than the view is centred. For example, width 600 in a view 1000
			// wide with left at 50 gives dx = 200 - 50 = 150. A wider picture only has a gap at
			// its left or right edge closed.
			dx = (viewWidth - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < viewWidth) {
			dx = viewWidth - rect.right;
		}
		if (rect.height() <= viewHeight) {
			dy = (viewHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < viewHeight) {
			dy = viewHeight - rect.bottom;
		}
		// The correction is stored in mSuppMatrix, so the next gesture starts from the corrected
		// position.
		mSuppMatrix.postTranslate(dx, dy);
	}

	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}
}
