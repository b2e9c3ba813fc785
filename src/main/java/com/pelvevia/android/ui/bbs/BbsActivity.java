/*
 * Forum screen: a pager of FragmentPager pages under a grid of tab labels, with an indicator line
 * that follows the scroll. The tab count comes from CbbConstants.BBSTYPENAME, minus the last entry
 * when no user is logged in or the user has no car. Each page receives its index, the forum type
 * id from the launching intent, and its tab name. The write button asks for login first; otherwise
 * it opens the post screen from the current page's fragment. A broadcast with this activity's
 * action rebuilds the pages.
 */
package com.pelvevia.android.ui.bbs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.MainFragmentAdapter;
import com.pelvevia.android.ui.BaseFragmentActivity;
import com.pelvevia.android.ui.bbs.fragment.FragmentPager;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.CustomViewPager;
import com.pelvevia.android.utils.view.MyGridView;
import com.umeng.analytics.MobclickAgent;

import com.pelvevia.android.entity.BBsTypeResVo;

import java.util.ArrayList;
import java.util.List;

public class BbsActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	// ---------本地控制部分
	private CustomViewPager pager;
	/**
	 * Replaced by a new adapter each time intFragment runs.
	 */
	private FragmentPagerAdapter pagerAdapter;
	/**
	 * Used as the number of pages, the grid's column count, the indicator's weight sum and the
	 * adapter's count.
	 */
	private int typeSize;

	private TextView topLine;

	private MyGridView topListView;
	private MyTopAdapter topAdapter;

	private MyBroadCastReceiver broadCastReceiver;

	// ----------传值部分
	private int bbsTypeId;// 传过来的BBSID
	private String bbsTypeName;
	public static List<BBsTypeResVo> typeLists;// 版块及公告

	// --------处理UI部分
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// 根据滑动位置修改指示线
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, 0, msg.getData().getFloat("set"));
			topLine.setLayoutParams(params);
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bbs);
		// Falls back to type id 1 when the extra is missing.
		bbsTypeId = getIntent().getIntExtra("typeId", 1);
		// Used as the title and as the analytics page name.
		bbsTypeName = getIntent().getStringExtra("typeName");
		// 初始化ViewPage
		initViews();
		// 初始化actionBar
		initActionBar();

		broadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.BbsActivity");
		// MyBroadCastReceiver rebuilds the pages on this action, and onDestroy unregisters it.
		registerReceiver(broadCastReceiver, filter);

	}

	/***
	 * viewpage初始化
	 */
	private void intFragment() {
		typeSize = CbbConstants.BBSTYPENAME.length;
		// With no user, or a user without a car, the last tab is dropped; for example, four names
		// give three tabs.
		if (CbbConfig.user == null || !CbbConfig.user.isUserCar()) {// 未登录或无车
			typeSize--;
		}
		List<SherlockFragment> mFragmentList = new ArrayList<SherlockFragment>();

		topListView.setNumColumns(typeSize);

		LinearLayout layout = (LinearLayout) findViewById(R.id.bbs_topLine);
		layout.setWeightSum(typeSize);

		for (int i = 0; i < typeSize; i++) {
			FragmentPager fragment = FragmentPager.newInstance();
			Bundle bd = new Bundle();
			// flag is the page index, which matches the tab position in the grid.
			bd.putInt("flag", i);
			bd.putInt("id", bbsTypeId);
			bd.putString("text", CbbConstants.BBSTYPENAME[i]);
			fragment.setArguments(bd);
			mFragmentList.add(fragment);
		}
		// Each call builds a new list of fragments and a new adapter for the pager.
		pagerAdapter = new MainFragmentAdapter(getSupportFragmentManager(),
				mFragmentList);
		pager.setAdapter(pagerAdapter);

	}

	/**
	 * 初始化组件
	 */
	private void initViews() {
		// 初始化自定义dialog 悬浮于上层
		mDialog = CustomAlertDialogFactory.createProgressDialog(this,
				"\u8bf7\u7a0d\u5019\u2026", true);

		pager = (CustomViewPager) findViewById(R.id.bbs_pager);
		topLine = (TextView) findViewById(R.id.bbs_topLineBg);
		topListView = (MyGridView) findViewById(R.id.bbs_top);

		topAdapter = new MyTopAdapter();
		topListView.setAdapter(topAdapter);

		// Must run after the findViewById calls above, because it uses pager and topListView.
		intFragment();

		pager.setOffscreenPageLimit(0);// 设定界面初始化数量

		pager.setOnPageChangeListener(new CustomViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				Message msg = new Message();
				Bundle data = new Bundle();
				// The integer page plus the fraction scrolled toward the next page; for example,
				// position 2 with offset 0.25 gives 2.25.
				data.putFloat("set", (position * 1) + positionOffset);
				if (positionOffset == 0) {
					data.putFloat("set", position);
				}
				msg.setData(data);
				handler.sendMessage(msg);
			}

			@Override
			public void onPageSelected(int position) {
				// Moves the highlight to the selected tab and redraws the grid.
				topAdapter.setSelectItem(position);
				topAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 初始化actionbar
	 */
	private void initActionBar() {
		// 允许自定义视图
		this.getSupportActionBar().setDisplayShowCustomEnabled(true);
		this.getSupportActionBar().setDisplayShowTitleEnabled(false);
		// 不显示主页标识
		this.getSupportActionBar().setDisplayShowHomeEnabled(false);
		// 自定义样式
		this.getSupportActionBar().setBackgroundDrawable(
				this.getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);
		// The custom view replaces the title and home icon that were hidden above.
		this.getSupportActionBar().setCustomView(mainActionBarView);

		mainActionBarView.findViewById(R.id.return_main).setVisibility(
				View.VISIBLE);// 返回键

		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(
				View.VISIBLE);
		((ImageView) mainActionBarView.findViewById(R.id.title_menu1))
				.setImageResource(R.drawable.bbs_write);
		// Clicks on the write button are handled in onClick.
		mainActionBarView.findViewById(R.id.title_menu1).setOnClickListener(
				this);

		TextView titleText = (TextView) mainActionBarView
				.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(bbsTypeName);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (broadCastReceiver != null) {
			unregisterReceiver(broadCastReceiver);
		}
	}

	/**
	 * Does nothing for this screen.
	 */
	@Override
	public void cancleRequest() {
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd and onPause in onPause, under the same page name.
		MobclickAgent.onPageStart(bbsTypeName);

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(bbsTypeName);
		MobclickAgent.onPause(this);
	}

	/**
	 * Builds the tab grid: one label per page, with the selected one coloured; tapping a label
	 * moves the pager to that page.
	 */
	class MyTopAdapter extends BaseAdapter {
		private int selectItem = 0;
		private LayoutInflater mInflater;

		public MyTopAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		public int getSelectItem() {
			return selectItem;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}

		@Override
		public int getCount() {
			// typeSize rather than the array length, so a dropped tab has no label.
			return typeSize;
		}

		@Override
		public Object getItem(int position) {
			// Returns the BBSTYPENAME entry, while getView shows the BBSTYPENAMENOTICE entry for
			// the same position.
			return CbbConstants.BBSTYPENAME[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A recycled view keeps its ViewHolder in the tag, so the inflate and lookup run only
			// once per view.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.bbs_type_top_item,
						null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.top_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (selectItem == position) {
				holder.text.setTextColor(getResources().getColor(
						R.color.green_2eb473));
			} else {
				holder.text.setTextColor(getResources().getColor(
						R.color.black_4C4C4C));
			}
			holder.text
					.setText(CbbConstants.BBSTYPENAMENOTICE[position]);

			// Set again on every bind, so a recycled view jumps to its current position and not to
			// an old one.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView text;
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_menu1:
			// 判断是否登陆
			if (CbbConfig.user == null) {
				new CustomDialog.Builder(this).setMessage("\u793e\u533a\u529f\u80fd\u9700\u8981\u767b\u5f55")
						.setNegativeButton("\u786e\u8ba4",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										Intent intent = new Intent(
												BbsActivity.this,
												LoginRegisterActivity.class);
										startActivityForResult(intent, 101);
									}
								})
						.setPositiveButton("\u53d6\u6d88",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create().show();
				// Stops here, so the post screen does not open without a login.
				return;
			}
			intent.setClass(BbsActivity.this, BbsPostsActivity.class);
			intent.putExtra("id", bbsTypeId);
			// Starting it from the current page's fragment sends the result for request code 102
			// to that fragment.
			pagerAdapter.getItem(pager.getCurrentItem()).startActivityForResult(
					intent, 102);

			break;
		default:
			break;
		}
	}

	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds every page and reads the login and car state again, so the tab count can
			// change.
			intFragment();
		}

	}
}
