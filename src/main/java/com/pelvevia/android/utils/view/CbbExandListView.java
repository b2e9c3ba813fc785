/*
 * Adds pull-to-refresh, a tap-to-load-more footer and a loading, empty or error placeholder to an
 * animated expandable list. The visible pull distance is the layout height of the header's inner
 * view, which starts at 0. onTouchEvent grows it while the list is at its top. On release it
 * either starts a refresh, holding the header at full height, or collapses it. The listener's
 * onRefresh and onLoadMore fire from startRefresh and startLoadMore, and the owner ends them with
 * stopRefresh, stopLoadMore or setLoadMoreFault.
 */
package com.pelvevia.android.utils.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevia.android.R;

/**
 * AnimatedExpandableListView with the same pull-to-refresh header, load-more footer and empty
 * view as CbbListView / MyListView. initEmptyView needs a RelativeLayout parent.
 */
public class CbbExandListView extends AnimatedExpandableListView {

	/**
	 * Finger travel is divided by this, so a 90 px drag opens the header by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	private IXListViewListener mListViewListener;

	private LinearLayout mHeaderContainer;
	private TextView mHeaderText;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private View mFooterView;
	private TextView mFooterText;
	private ProgressBar mFooterProgress;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	private boolean mIsFooterReady = false;

	/**
	 * -1 means no gesture is in progress; a move that arrives without a down then starts from its
	 * own position with zero delta.
	 */
	private float mLastY = -1;

	// empty view, as in MyListView
	private AnimationDrawable loadinDrawable;
	private ImageView emptyImageView;
	private TextView emptyTextView;
	private MyListView.EmptyOnClickListener emptyOnClickListener;

	public CbbExandListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		View headerContent = LayoutInflater.from(context).inflate(R.layout.cbb_list_header, null);
		mHeaderText = (TextView) headerContent.findViewById(R.id.cbb_header_text);
		mHeaderTime = (TextView) headerContent.findViewById(R.id.cbb_header_time);
		mHeaderProgress = (ProgressBar) headerContent.findViewById(R.id.cbb_header_progress);
		mHeaderContainer = new LinearLayout(context);
		mHeaderContainer.setGravity(android.view.Gravity.BOTTOM);
		// ListView measures a row given a height of 0 as unspecified, so the shown height is the content's.
		mHeaderContainer.addView(headerContent, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderContainer.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Not selectable, so taps on the header are not reported as item clicks.
		addHeaderView(mHeaderContainer, null, false);
		// Unspecified specs give the content's natural height, which is both the
		// release-to-refresh threshold and the height held while refreshing.
		headerContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = headerContent.getMeasuredHeight();

		mFooterView = LayoutInflater.from(context).inflate(R.layout.cbb_list_footer, null);
		mFooterText = (TextView) mFooterView.findViewById(R.id.cbb_footer_text);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.cbb_footer_progress);
		// In this class, tapping the footer is the only trigger for load-more.
		mFooterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterView.setVisibility(View.GONE);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		// The footer is added once, before the first adapter, since older ListView versions reject
		// footers added after setAdapter. The flag stops a later setAdapter from adding it again.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Disabling collapses the header but does not end a refresh already under way.
		if (!enable) {
			setHeaderVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Whether enabling or disabling, this resets any running load and the footer text.
		mPullLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText("查看更多");
		mFooterView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		mHeaderProgress.setVisibility(View.INVISIBLE);
		mHeaderText.setText("下拉刷新");
		setHeaderVisibleHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText("查看更多");
	}

	/** 加载失败，点击重试 */
	public void setLoadMoreFault() {
		mPullLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText("加载失败，点击重试");
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getChildAt(0).getLayoutParams();
		// Negative heights from an upward drag are clamped to 0.
		lp.height = Math.max(0, height);
		mHeaderContainer.getChildAt(0).setLayoutParams(lp);
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContainer.getChildAt(0).getLayoutParams().height;
	}

	private void startRefresh() {
		mPullRefreshing = true;
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderText.setText("正在刷新...");
		setHeaderVisibleHeight(mHeaderHeight);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Returns early when load-more is disabled, a load is running or a refresh is running.
		// Repeated taps therefore send one request, and loading never overlaps refreshing.
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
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
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Pulling applies only at the top of the list, and only when the header is already
			// open or the finger moves down, so moving up on an open header shrinks it.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// With the header at 40 px, a 36 px downward move gives 40 + 20 = 60.
				int height = (int) (getHeaderVisibleHeight() + deltaY / OFFSET_RADIO);
				setHeaderVisibleHeight(height);
				mHeaderText.setText(height > mHeaderHeight ? "松开刷新" : "下拉刷新");
				// Keeps the first row in view; returning true consumes the move so the list does
				// not also scroll.
				setSelection(0);
				return true;
			}
			break;
		// Any action other than down or move, such as up or cancel, ends the gesture.
		default:
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing && getHeaderVisibleHeight() > 0) {
				// A header opened beyond its full content height starts a refresh; anything less
				// springs back to 0.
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

	/**
	 * Adds the empty view to the parent (a RelativeLayout), as MyListView does.
	 */
	public void initEmptyView(Context context) {
		// Must be called after this view is in its parent, which must be a RelativeLayout because
		// the empty view gets RelativeLayout parameters.
		loadinDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.loadind);
		View emptyView = LayoutInflater.from(context).inflate(R.layout.list_empty_layout, null);
		emptyImageView = (ImageView) emptyView.findViewById(R.id.list_emptyImageView);
		emptyTextView = (TextView) emptyView.findViewById(R.id.list_emptyTextView);
		ViewGroup parentView = (ViewGroup) getParent();
		// Added as the last child so it draws above the list. setEmptyView then switches between
		// the two depending on whether the adapter is empty.
		parentView.addView(emptyView, parentView.getChildCount());
		emptyView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setEmptyView(emptyView);
		// An empty click handler makes the empty view absorb taps so they do not reach the views
		// beneath.
		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		emptyImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (emptyOnClickListener != null) {
					emptyOnClickListener.onEmptyClick();
				}
			}
		});
	}

	public void setEmptyOnClickListener(MyListView.EmptyOnClickListener emptyOnClickListener) {
		this.emptyOnClickListener = emptyOnClickListener;
	}

	/**
	 * This and the methods below need initEmptyView to have run, because they use the drawable and
	 * views it sets.
	 */
	public void showLoadingView() {
		emptyImageView.setImageDrawable(loadinDrawable);
		loadinDrawable.start();
		emptyTextView.setText("");
	}

	public void stopLoadingView() {
		loadinDrawable.stop();
		emptyTextView.setText(R.string.no_empty);
		emptyImageView.setImageResource(R.drawable.no_empty);
	}

	/**
	 * stopLoadingView runs first to stop the animation, then the network-error image and text
	 * replace its defaults.
	 */
	public void showFaultView() {
		stopLoadingView();
		emptyImageView.setImageResource(R.drawable.net_fault);
		emptyTextView.setText(R.string.net_fault);
	}

	public void showServerFaultView() {
		stopLoadingView();
		emptyImageView.setImageResource(R.drawable.server_fault);
		emptyTextView.setText(R.string.server_fault);
	}

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();

		public void onClickItem(int position);
	}
}
