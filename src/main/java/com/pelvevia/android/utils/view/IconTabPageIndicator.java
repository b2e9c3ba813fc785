/*
 * Builds one tab per adapter page: a FrameLayout holding icon and title, plus a hidden red dot
 * found later by its tag. Binding a pager registers this view as the pager's page-change listener,
 * rebuilds the tabs and reselects the remembered index. Page selection from swipes updates tab
 * selection and is forwarded to the outside listener. A tab tap goes to the item click listener
 * when one is set and otherwise switches the pager page. notifyDataSetChanged rebuilds every tab,
 * so red dots set earlier are hidden again.
 */
package com.pelvevia.android.utils.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bottom tab bar for a CustomViewPager: one tab per page with the adapter's icon
 * (IconPagerAdapter) and page title, and a red dot per tab set with setTipState. Taps go to the
 * OnItemClickListener, page events are passed on to the listener set with setOnPageChangeListener.
 */
public class IconTabPageIndicator extends LinearLayout implements PageIndicator {

	/**
	 * Must be bound with setViewPager before setCurrentItem, which throws otherwise;
	 * notifyDataSetChanged also needs it.
	 */
	private CustomViewPager mViewPager;
	/**
	 * Gets each page event after this view has updated its tabs, because the pager's own listener
	 * slot holds this view.
	 */
	private CustomViewPager.OnPageChangeListener mListener;
	private OnItemClickListener mItemClickListener;
	/**
	 * Index of the selected tab, kept across rebuilds and clamped to the new page count.
	 */
	private int mSelectedIndex;

	public IconTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	public void setViewPager(CustomViewPager view) {
		// Rebinding the same pager does nothing, so tabs and listener are not rebuilt.
		if (mViewPager == view) {
			return;
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		// Takes the pager's single listener slot; an outside listener must be set through this
		// indicator's setOnPageChangeListener.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(CustomViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mSelectedIndex = item;
		mViewPager.setCurrentItem(item);
		for (int i = 0; i < getChildCount(); i++) {
			// Marks tabs directly as well, which covers the case where the pager's page does not
			// change; child views share the state through duplicate parent state.
			getChildAt(i).setSelected(i == item);
		}
	}

	@Override
	public void setOnPageChangeListener(CustomViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Shows (View.VISIBLE) or hides (View.INVISIBLE / GONE) the red dot of a tab.
	 */
	public void setTipState(int index, int visibility) {
		// An out-of-range index is ignored, for example before any tabs exist.
		if (index < 0 || index >= getChildCount()) {
			return;
		}
		View tab = getChildAt(index);
		View tip = tab.findViewWithTag(TIP_TAG);
		if (tip != null) {
			tip.setVisibility(visibility);
		}
	}

	private static final String TIP_TAG = "tabTip";

	@Override
	public void notifyDataSetChanged() {
		// Old tabs are dropped together with their red dots.
		removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		IconPagerAdapter iconAdapter = null;
		if (adapter instanceof IconPagerAdapter) {
			iconAdapter = (IconPagerAdapter) adapter;
		}
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			// 0 means no icon, and addTab then shows only the title.
			int iconResId = iconAdapter != null ? iconAdapter.getIconResId(i) : 0;
			addTab(i, title, iconResId);
		}
		// Example: tab 4 was selected and the adapter now has 3 pages, so the index becomes 2;
		// with 0 pages it becomes -1 and no tab is selected.
		if (mSelectedIndex >= count) {
			mSelectedIndex = count - 1;
		}
		setCurrentItem(mSelectedIndex);
		requestLayout();
	}

	private void addTab(final int index, CharSequence text, int iconResId) {
		Context context = getContext();
		FrameLayout tab = new FrameLayout(context);
		tab.setFocusable(true);
		// The final index is captured, so each tab reports its own page.
		tab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					// With a click listener, the page changes only if the listener changes it.
					mItemClickListener.onItemClick(index);
				} else if (mViewPager != null) {
					mViewPager.setCurrentItem(index);
				}
			}
		});

		LinearLayout body = new LinearLayout(context);
		body.setOrientation(VERTICAL);
		body.setGravity(Gravity.CENTER);
		// The body and its icon and title take the tab's pressed and selected states, so selector
		// drawables in them can react.
		body.setDuplicateParentStateEnabled(true);
		int pad = dp(4);
		body.setPadding(0, pad, 0, pad);
		if (iconResId != 0) {
			ImageView icon = new ImageView(context);
			icon.setImageResource(iconResId);
			icon.setDuplicateParentStateEnabled(true);
			body.addView(icon, new LinearLayout.LayoutParams(dp(26), dp(26)));
		}
		TextView title = new TextView(context);
		title.setText(text);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		title.setGravity(Gravity.CENTER);
		title.setDuplicateParentStateEnabled(true);
		body.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		tab.addView(body, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		View tip = new View(context);
		tip.setTag(TIP_TAG);
		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(Color.RED);
		tip.setBackgroundDrawable(dot);
		tip.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams tipParams = new FrameLayout.LayoutParams(dp(8), dp(8),
				Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// Shifts the dot 16 dp right of center and 4 dp down from the top.
		tipParams.leftMargin = dp(16);
		tipParams.topMargin = dp(4);
		tab.addView(tip, tipParams);

		// Zero width with weight 1 gives every tab an equal share of the bar.
		addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: 8 dp at density 1.33 gives 10.64 + 0.5, cut to 11.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Kept for the next rebuild, so a data change keeps the swiped-to tab selected.
		mSelectedIndex = position;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	public interface OnItemClickListener {
		public void onItemClick(int position);
	}
}
