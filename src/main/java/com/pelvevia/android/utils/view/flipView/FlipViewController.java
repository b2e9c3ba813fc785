/*
 * Keeps exactly one adapter page as its only child. showPage clears the children, wraps the index
 * into range, asks the adapter for the view while passing its cached view back for reuse, adds it
 * and can play a grow-and-fade animation. A vertical drag beyond the touch slop is intercepted
 * from the page, and onTouchEvent flips once per gesture after four times the slop. The data
 * observer reshows the current page, clamped to the new count, whenever the data changes, and
 * FlipCards lets other code flip from a given index.
 */
package com.pelvevia.android.utils.view.flipView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows the pages of an Adapter one at a time, like cards: a swipe up flips to the next page, a
 * swipe down to the previous one; after the last page comes the first again.
 */
public class FlipViewController extends FrameLayout {

	private static final long FLIP_DURATION = 300;

	private Adapter adapter;
	/**
	 * Last view returned for each index, handed back to getView as the view to reuse; cleared when
	 * the adapter or its data changes.
	 */
	private final SparseArray<View> pageViews = new SparseArray<View>();
	private int currentIndex = 0;
	private final FlipCards cards = new FlipCards();
	private final int touchSlop;
	private float downY;
	/**
	 * Set after the first flip of a gesture so one long drag moves only one page.
	 */
	private boolean flipped;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			pageViews.clear();
			// Going from 5 pages to 3 while on index 4 shows index 2; with no pages showPage
			// leaves the controller empty.
			showPage(Math.min(currentIndex, Math.max(0, getCount() - 1)), false);
		}
	};

	public FlipViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		pageViews.clear();
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		showPage(0, false);
	}

	public FlipCards getCards() {
		return cards;
	}

	private int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	private View getPage(int index) {
		View view = pageViews.get(index);
		// Only reached from showPage after a non-zero count, so the adapter is set here.
		view = adapter.getView(index, view, this);
		pageViews.put(index, view);
		return view;
	}

	private void showPage(int index, boolean animate) {
		removeAllViews();
		int count = getCount();
		if (count == 0) {
			return;
		}
		// Wraps both ways: with 4 pages, -1 becomes 3 and 4 becomes 0.
		currentIndex = ((index % count) + count) % count;
		View page = getPage(currentIndex);
		// A cached view can still sit in another parent, and addView would throw for a child that
		// already has one.
		if (page.getParent() instanceof ViewGroup) {
			((ViewGroup) page.getParent()).removeView(page);
		}
		addView(page, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		if (animate) {
			AnimationSet set = new AnimationSet(true);
			// Grows the page vertically from nothing around its centre while it fades in from 0.3.
			set.addAnimation(new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f));
			set.addAnimation(new AlphaAnimation(0.3f, 1f));
			set.setDuration(FLIP_DURATION);
			page.startAnimation(set);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			flipped = false;
			// Not taking the down lets the page's own views still receive taps.
			return false;
		case MotionEvent.ACTION_MOVE:
			// Once this returns true the children get a cancel and the rest of the gesture comes
			// to onTouchEvent.
			return Math.abs(ev.getY() - downY) > touchSlop;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			// A down reaches this method only when no child took it, so the start point is set
			// again here.
			flipped = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			// With an 8 px slop a flip needs 32 px; a finger moving up (negative dy) shows the
			// next page and moving down the previous one.
			if (!flipped && Math.abs(dy) > touchSlop * 4) {
				flipped = true;
				showPage(dy < 0 ? currentIndex + 1 : currentIndex - 1, true);
			}
			return true;
		default:
			return true;
		}
	}

	/**
	 * The card stack of this controller.
	 */
	public class FlipCards {

		/** Flips the card at index over, showing the one after it. */
		public void flipIndex(int index) {
			// Shows the page after index itself, wrapped by showPage, whatever page is current.
			showPage(index + 1, true);
		}
	}
}
