/*
 * Builds, in the constructor, a ScrollView holding a vertical LinearLayout whose first child is a
 * FrameLayout header container; setZoomView puts the zoom view at the back of that container,
 * setHeaderView adds the header on top, and setScrollContentView appends the content below it.
 * setHeaderLayoutParams records the resting header height, which the touch handling needs. When a
 * zoom view is set and that height is positive, a downward drag past the touch slop with the
 * scroll view at its top is intercepted. Each move then grows the header container, and release or
 * cancel animates it back, with mInitialY and mIsBeingDragged shared by both touch methods.
 */
package com.pelvevia.android.utils.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A ScrollView whose top part (a zoom view behind a header view) stretches when pulled down at
 * the top and springs back on release. The content view follows below the header.
 */
public class PullToZoomScrollViewEx extends LinearLayout implements IPullToZoom<ScrollView> {

	/**
	 * Divides finger travel to get header growth, so a 120 px pull adds 60 px of height.
	 */
	private static final float FRICTION = 2.0f;

	private ScrollView mRootView;
	private LinearLayout mRootContainer;
	private FrameLayout mHeaderContainer;
	private View mHeaderView;
	private View mZoomView;
	private View mContentView;
	/**
	 * Resting height of the header container, set only by setHeaderLayoutParams; while it is 0 or
	 * below, interception stays off.
	 */
	private int mHeaderHeight;

	private boolean mIsBeingDragged = false;
	private boolean mIsZooming = false;
	private float mInitialY;
	/**
	 * Smallest downward travel, in pixels, before a move at the top counts as a pull.
	 */
	private final int mTouchSlop;

	public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRootView = new ScrollView(context);
		// Lets content shorter than the screen still stretch to fill the scroll view.
		mRootView.setFillViewport(true);
		mRootContainer = new LinearLayout(context);
		mRootContainer.setOrientation(VERTICAL);
		mHeaderContainer = new FrameLayout(context);
		mRootContainer.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mRootView.addView(mRootContainer, new ScrollView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(mRootView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setZoomView(View zoomView) {
		if (mZoomView != null) {
			mHeaderContainer.removeView(mZoomView);
		}
		mZoomView = zoomView;
		// Behind the header view, filling the header container as it grows.
		mHeaderContainer.addView(zoomView, 0, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setHeaderView(View headerView) {
		if (mHeaderView != null) {
			mHeaderContainer.removeView(mHeaderView);
		}
		mHeaderView = headerView;
		mHeaderContainer.addView(headerView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setScrollContentView(View contentView) {
		if (mContentView != null) {
			mRootContainer.removeView(mContentView);
		}
		mContentView = contentView;
		mRootContainer.addView(contentView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Sets the resting size of the header part. */
	public void setHeaderLayoutParams(LinearLayout.LayoutParams layoutParams) {
		// MATCH_PARENT and WRAP_CONTENT are negative constants, so passing either leaves pulling
		// disabled; a positive value is also the target of the spring back.
		mHeaderHeight = layoutParams.height;
		mHeaderContainer.setLayoutParams(layoutParams);
	}

	@Override
	public void handleStyledAttributes(TypedArray attrs) {
	}

	@Override
	public boolean isZooming() {
		return mIsZooming;
	}

	@Override
	public boolean isParallax() {
		return false;
	}

	@Override
	public boolean isHideHeader() {
		return false;
	}

	@Override
	public boolean isPullToZoomEnabled() {
		return mZoomView != null;
	}

	@Override
	public ScrollView getPullRootView() {
		return mRootView;
	}

	@Override
	public View getZoomView() {
		return mZoomView;
	}

	@Override
	public View getHeaderView() {
		return mHeaderView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Without a zoom view or a positive resting height there is nothing to stretch, so every
		// touch goes to the scroll view.
		if (!isPullToZoomEnabled() || mHeaderHeight <= 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			// Cleared on each down so a new gesture starts unclaimed.
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mInitialY;
			// Only a downward move beyond the slop while scrolled to the very top starts a pull;
			// upward moves, or moves with the scroll view scrolled down, stay with the scroll
			// view.
			if (mRootView.getScrollY() == 0 && dy > mTouchSlop) {
				mIsBeingDragged = true;
			}
			break;
		default:
			break;
		}
		// Returning true takes the rest of the gesture from the scroll view, so later events
		// arrive at onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsBeingDragged) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Measured from the down point, not the last move, and clamped at 0, so moving back
			// above the start leaves the resting height. Resting 300 px with the finger 150 px
			// below the start gives pull 75 and height 375.
			int pull = (int) Math.max(0, (event.getY() - mInitialY) / FRICTION);
			mIsZooming = pull > 0;
			setHeaderContainerHeight(mHeaderHeight + pull);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			smoothScrollToTop();
			return true;
		default:
			return true;
		}
	}

	private void setHeaderContainerHeight(int height) {
		// Writing the height into the same params and setting them again makes the container lay
		// out anew.
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
	}

	private void smoothScrollToTop() {
		// Starts from the current height, so a release at 375 px animates 375 down to 300 in 200
		// ms.
		int from = mHeaderContainer.getLayoutParams().height;
		ValueAnimator animator = ValueAnimator.ofInt(from, mHeaderHeight);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderContainerHeight((Integer) animation.getAnimatedValue());
			}
		});
		animator.start();
		// Cleared as the animation starts, not when it ends.
		mIsZooming = false;
	}
}
