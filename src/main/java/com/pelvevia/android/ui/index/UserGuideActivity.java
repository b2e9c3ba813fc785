/*
 * Shows the first-use guide as a pager of three pages built from the titles and notices arrays,
 * with an n/3 counter above it. The next buttons step forward. The start button on the last page,
 * or Back there, calls goHome, which clears the first-use flag in memory and in preferences, opens
 * MainActivity and finishes. While it is alive, the instance registers itself in
 * CbbConfig.userGuideActivity so the login screens can close it.
 */
package com.pelvevia.android.ui.index;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.umeng.analytics.MobclickAgent;

/**
 * 首次使用引导页: a few swipeable pages; the button on the last one marks the guide as seen
 * (pref isFirstUse3.0, read by InitActivity) and opens the home screen.
 */
public class UserGuideActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * titles and notices run in parallel: index i fills page i, and titles.length sets both the
	 * page count and the counter, so a new page needs an entry in both arrays.
	 */
	private final String[] titles = { "每日资讯", "车友社区", "爱车管家" };
	private final String[] notices = { "用车资讯每天送达，随时收藏分享",
			"和车友聊车、晒日记，分享用车心得", "里程、油耗、保养提醒，一手掌握" };

	private ViewPager pager;
	private TextView pageNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_user_guide);
		// Login and register screens close this page through CbbConfig.userGuideActivity.
		CbbConfig.userGuideActivity = this;

		pageNum = (TextView) findViewById(R.id.guide_pageNum);
		pager = (ViewPager) findViewById(R.id.guide_pager);
		pager.setAdapter(new GuideAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Positions count from zero, so position 2 shows "3/3".
				pageNum.setText((position + 1) + "/" + titles.length);
			}
		});
		// The first page's counter is set here by hand because page selection is only reported on
		// a change.
		pageNum.setText("1/" + titles.length);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_start:
			goHome();
			break;
		case R.id.guide_next:
			// The next button is hidden on the last page, so this step only runs from earlier
			// pages.
			pager.setCurrentItem(pager.getCurrentItem() + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * 引导结束: the flag is stored so the next start goes straight home.
	 */
	private void goHome() {
		CbbConfig.isFirstUsing = false;
		// Writes false under the key isFirstUse3.0, so the next start skips the guide.
		preferencesManager.write("isFirstUse3.0", false);
		Intent it = new Intent(UserGuideActivity.this, MainActivity.class);
		startActivity(it);
		overridePendingTransition(R.anim.appear, R.anim.disappear);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the last page leaves the guide like the start button does.
		if (keyCode == KeyEvent.KEYCODE_BACK && pager.getCurrentItem() == titles.length - 1) {
			goHome();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The reference is cleared only while it still points at this instance, so a newer guide's
		// registration is kept.
		if (CbbConfig.userGuideActivity == this) {
			CbbConfig.userGuideActivity = null;
		}
	}

	@Override
	public void cancleRequest() {
		// 无请求
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("新手引导页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("新手引导页面");
		MobclickAgent.onPause(this);
	}

	class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view is inflated without being attached and is then added below; returning it as
			// the key lets isViewFromObject compare by identity.
			View view = LayoutInflater.from(UserGuideActivity.this).inflate(
					R.layout.user_guide_item, container, false);
			((TextView) view.findViewById(R.id.guide_title)).setText(titles[position]);
			((TextView) view.findViewById(R.id.guide_notice)).setText(notices[position]);
			View start = view.findViewById(R.id.guide_start);
			View next = view.findViewById(R.id.guide_next);
			// Only the last page offers the start button; the others move on.
			if (position == titles.length - 1) {
				start.setVisibility(View.VISIBLE);
				next.setVisibility(View.GONE);
			} else {
				start.setVisibility(View.GONE);
				next.setVisibility(View.VISIBLE);
			}
			// Both listeners are set on every page; only the visible button can be tapped.
			start.setOnClickListener(UserGuideActivity.this);
			next.setOnClickListener(UserGuideActivity.this);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
