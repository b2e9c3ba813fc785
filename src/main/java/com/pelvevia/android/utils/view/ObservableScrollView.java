package com.pelvevia.android.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports the direction of each scroll: isUp is true when the content moves
 * back towards its top.
 */
public class ObservableScrollView extends ScrollView {

	private ScrollViewListener scrollViewListener;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// Horizontal-only changes are skipped. A smaller y means the content moved back towards
		// its top.
		if (scrollViewListener != null && y != oldy) {
			scrollViewListener.onScrollChanged(y < oldy);
		}
	}

	public interface ScrollViewListener {
		void onScrollChanged(boolean isUp);
	}
}
