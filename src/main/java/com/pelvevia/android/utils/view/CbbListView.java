/*
 * Adds pull-to-refresh and load-more to a list by driving two state machines from touch and scroll
 * callbacks. A downward drag at the top of the list grows the header content's layout height by a
 * damped amount. Releasing past the measured natural height calls startRefresh, which holds the
 * header open and calls onRefresh until stopRefresh collapses it. Load-more starts from a footer
 * tap or from onScroll reaching the last row; it is refused while a load or refresh runs or after
 * setLoadMoreDone, and stopLoadMore, setLoadMoreDone or setLoadMoreFault end it. The list is its
 * own scroll listener and forwards scroll events to the listener given to setOnScrollListener.
 */
package com.pelvevia.android.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevia.android.R;

/**
 * ListView with a pull-to-refresh header and a load-more footer, on top of MyListView's empty
 * view. The header is the first header view, so item positions given by the list start at 1.
 */
public class CbbListView extends MyListView implements AbsListView.OnScrollListener {

	/**
	 * Damping divisor for drag distance: a finger move of 18 px opens the header by 10 px (18 /
	 * 1.8).
	 */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * Gets onRefresh and onLoadMore; when it is null the header and footer still change state but
	 * no one is told.
	 */
	private IXListViewListener mListViewListener;
	/**
	 * Outside scroll listener; setOnScrollListener stores it here because the list's own listener
	 * slot holds this view.
	 */
	private AbsListView.OnScrollListener mScrollListener;

	// header
	private LinearLayout mHeaderContainer;
	/**
	 * Its layout height is what shows or hides the header; the container around it keeps
	 * wrap-content height.
	 */
	private View mHeaderContent;
	private TextView mHeaderText;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;
	/**
	 * Natural height of the header content, measured once at construction; it is both the release
	 * threshold and the open height while refreshing.
	 */
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// footer
	private View mFooterView;
	private TextView mFooterText;
	private ProgressBar mFooterProgress;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	/**
	 * Set by setLoadMoreDone; blocks startLoadMore and stops stopLoadMore from resetting the
	 * footer text, until setPullLoadEnable(true) or setLoadMoreFault clears it.
	 */
	private boolean mLoadDone = false;
	/**
	 * Stops the footer from being added twice when setAdapter is called more than once.
	 */
	private boolean mIsFooterReady = false;

	/**
	 * Raw Y of the last touch event; -1 between gestures, so the first event of a new gesture
	 * seeds it.
	 */
	private float mLastY = -1;

	public CbbListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// Calls the superclass method because this class's override only stores an outside
		// listener and would leave the list without its own scroll callbacks.
		super.setOnScrollListener(this);

		mHeaderContent = LayoutInflater.from(context).inflate(R.layout.cbb_list_header, null);
		mHeaderText = (TextView) mHeaderContent.findViewById(R.id.cbb_header_text);
		mHeaderTime = (TextView) mHeaderContent.findViewById(R.id.cbb_header_time);
		mHeaderProgress = (ProgressBar) mHeaderContent.findViewById(R.id.cbb_header_progress);
		mHeaderContainer = new LinearLayout(context);
		mHeaderContainer.setGravity(android.view.Gravity.BOTTOM);
		// ListView measures a row given a height of 0 as unspecified, so the shown height is the content's.
		mHeaderContainer.addView(mHeaderContent, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderContainer.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Added as a non-selectable header with no data, so list position 0 is this container.
		addHeaderView(mHeaderContainer, null, false);

		// Measures the content before it is attached, with unspecified specs, so the result is its
		// natural height.
		mHeaderContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeaderContent.getMeasuredHeight();

		mFooterView = LayoutInflater.from(context).inflate(R.layout.cbb_list_footer, null);
		mFooterText = (TextView) mFooterView.findViewById(R.id.cbb_footer_text);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.cbb_footer_progress);
		mFooterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Stays hidden until setPullLoadEnable(true), so a list with load-more off shows no
		// footer.
		mFooterView.setVisibility(View.GONE);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added once, before the adapter, so it stays the last row.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mScrollListener = l;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			// Collapses a header left open; a refresh already running keeps mPullRefreshing set
			// until stopRefresh.
			setHeaderVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Clearing mLoadDone and mPullLoading lets a list that reported the end load again.
			mLoadDone = false;
			mPullLoading = false;
			mFooterView.setVisibility(View.VISIBLE);
			mFooterProgress.setVisibility(View.GONE);
			mFooterText.setText("查看更多");
		} else {
			mFooterView.setVisibility(View.GONE);
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
		}
		mHeaderProgress.setVisibility(View.INVISIBLE);
		mHeaderText.setText("下拉刷新");
		// The listener must call this after its refresh work ends; until then mPullRefreshing
		// stays true and drags on the header are ignored.
		setHeaderVisibleHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		// After setLoadMoreDone, the "no more" text stays.
		if (!mLoadDone) {
			mFooterText.setText("查看更多");
		}
	}

	/** 没有更多数据 */
	public void setLoadMoreDone() {
		mPullLoading = false;
		mLoadDone = true;
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText("没有更多了");
	}

	/** 加载失败，点击重试 */
	public void setLoadMoreFault() {
		// The footer stays clickable, and with mLoadDone false a tap on it calls startLoadMore
		// again.
		mPullLoading = false;
		mLoadDone = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText("加载失败，点击重试");
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void setHeaderVisibleHeight(int height) {
		// Upward drags produce negative heights; they are clamped so the header never gets a
		// negative layout height.
		if (height < 0) {
			height = 0;
		}
		// These are the LinearLayout params set when the content was added to the container.
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		lp.height = height;
		mHeaderContent.setLayoutParams(lp);
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void startRefresh() {
		mPullRefreshing = true;
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderText.setText("正在刷新...");
		// Holds the header at its natural height even if the user released it further down.
		setHeaderVisibleHeight(mHeaderHeight);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Refresh and load-more never overlap: a load is refused while a refresh runs, and a
		// second load while one is pending.
		if (!mEnablePullLoad || mPullLoading || mLoadDone || mPullRefreshing) {
			return;
		}
		mPullLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterText.setText("正在加载...");
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the last Y when this view did not get the gesture's ACTION_DOWN, so the first move
		// does not jump.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Pulls only with the header row at the top, and either the header already partly open
			// (so upward drags can close it) or the finger moving down. Example: header open 40 px
			// and finger up 18 px gives 40 - 10 = 30.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				int height = (int) (getHeaderVisibleHeight() + deltaY / OFFSET_RADIO);
				setHeaderVisibleHeight(height);
				mHeaderText.setText(height > mHeaderHeight ? "松开刷新" : "下拉刷新");
				// Keeps the list at the top while the header grows; returning true keeps the list
				// from also scrolling by the drag.
				setSelection(0);
				return true;
			}
			break;
		default:
			// Up, cancel and every other action end the gesture: a header opened past its natural
			// height starts a refresh, and a smaller one snaps shut.
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& getHeaderVisibleHeight() > 0) {
				if (getHeaderVisibleHeight() > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderVisibleHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Reaching the footer of a list longer than the screen loads the next page.
		if (visibleItemCount < totalItemCount
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();

		public void onClickItem(int position);
	}
}
