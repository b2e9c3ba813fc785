/*
 * Gives the button a green circle background unless the layout already set a GradientDrawable. It
 * follows a list's scroll: moving toward later rows hides it with INVISIBLE, which keeps its
 * layout space, and scrolling back shows it. Direction comes from comparing the first visible row
 * and that row's top offset with their values at the previous scroll callback.
 */
package com.pelvevia.android.utils.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;

/**
 * Round action button that hides while its list scrolls down and comes back when it scrolls up.
 */
public class FloatingActionButton extends ImageButton {

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		if (getBackground() == null || !(getBackground() instanceof GradientDrawable)) {
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(Color.rgb(76, 175, 80));
			setBackgroundDrawable(circle);
		}
	}

	/**
	 * Takes the list's scroll listener slot to follow its scroll direction.
	 */
	public void attachToListView(AbsListView listView) {
		// Replaces any scroll listener already on the list; a CbbListView keeps this as its
		// outside listener and still forwards events to it.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int lastFirst = 0;
			private int lastTop = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// An empty list has no row to measure, and the stored values stay unchanged.
				if (view.getChildCount() == 0) {
					return;
				}
				int top = view.getChildAt(0).getTop();
				// Same first row: a smaller top means content moved toward later rows. Example:
				// top 0 then -10 hides the button.
				if (firstVisibleItem == lastFirst) {
					if (top < lastTop) {
						hide();
					} else if (top > lastTop) {
						show();
					}
				} else if (firstVisibleItem > lastFirst) {
					hide();
				} else {
					show();
				}
				// Kept in the anonymous listener, so each attached list tracks its own last
				// position.
				lastFirst = firstVisibleItem;
				lastTop = top;
			}
		});
	}

	private void show() {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
	}

	private void hide() {
		if (getVisibility() == View.VISIBLE) {
			setVisibility(View.INVISIBLE);
		}
	}
}
