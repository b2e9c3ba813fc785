/*
 * Hosts two pages for one list item, the advice fragment at position 0 and the reply fragment at
 * position 1, and opens on the page given by the "index" extra. Both fragments receive the same
 * id, id1 and position read from the launching intent. Two action-bar labels act as tab switches,
 * and setTitleText restyles them whenever the page changes. initActionBar must run before
 * initViews, because setTitleText uses the label views it assigns. A share button builds the same
 * share bundle as the list screen.
 */
package com.pelvevia.android.ui.symptom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.MainFragmentAdapter;
import com.pelvevia.android.shared.SharedActivity;
import com.pelvevia.android.ui.BaseFragmentActivity;
import com.pelvevia.android.ui.symptom.fragment.SymptomAdviceFragment;
import com.pelvevia.android.ui.symptom.fragment.SymptomReplyFragment;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.view.CustomViewPager;
import com.pelvevia.android.utils.view.MyViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SymptomDetailActivity extends BaseFragmentActivity implements View.OnClickListener {
	
	/**
	 * viewPager
	 */
	private MyViewPager pager;
	
	/**
	 * 当前viewpager的位置
	 */
	private int index= 0;
	
	
	/**
	 * 子项在list中的位置，返回时需要返回
	 */
	private int position;
	
	/**
	 * 当前故障问题的id
	 */
	private int id;
	
	/**
	 * 当前故障问题所属文章id
	 */
	private int id1;
	
	/**
	 * 分享时分享文章标题
	 */
	private String title;
	
	/**
	 * Right-hand label, for page 1; titleTextLeft is the left label, for page 0. Both are assigned
	 * in initActionBar.
	 */
	private TextView titleText;
	
	private TextView titleTextLeft;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_regedit);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Missing int extras give 0, and a missing title gives null, which is then shared as the
		// content.
		index = getIntent().getIntExtra("index", 0);
		id = getIntent().getIntExtra("id", 0);
		position = getIntent().getIntExtra("position", 0);
		id1 = getIntent().getIntExtra("id1", 0);
		title = getIntent().getStringExtra("title");
		initActionBar();
		initViews();
	}

	private void initViews() {
		List<SherlockFragment> mFragmentList = new ArrayList<SherlockFragment>();

		// 专家建议
		SymptomAdviceFragment fragmen1 = SymptomAdviceFragment.newInstance();
		// Each fragment gets its own Bundle with the same three values.
		Bundle bd = new Bundle(); 
		bd.putInt("id", id);
		bd.putInt("id1", id1);
		bd.putInt("position", position);
		fragmen1.setArguments(bd); 

		// 车友评论
		SymptomReplyFragment fragmen2 = SymptomReplyFragment.newInstance();
		Bundle bd1 = new Bundle(); 
		bd1.putInt("id", id);
		bd1.putInt("id1", id1);
		bd1.putInt("position", position);
		fragmen2.setArguments(bd1); 
		
		// Adding order fixes the page positions used by "index", setTitleText and onClick: 0
		// advice, 1 reply.
		mFragmentList.add(fragmen1);
		mFragmentList.add(fragmen2);
		
		FragmentPagerAdapter adapter = new MainFragmentAdapter(getSupportFragmentManager(), mFragmentList);

		pager = (MyViewPager) findViewById(R.id.login_pager);
		pager.setAdapter(adapter);
		// An index other than 0 or 1 matches no case in setTitleText, so the labels keep their
		// initActionBar styling.
		pager.setCurrentItem(index);
		setTitleText(index);

		pager.setOnPageChangeListener(new CustomViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// Runs both for swipes and for the page switches made in onClick.
				setTitleText(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}

	@SuppressWarnings("deprecation")
	private void setTitleText(int which){
		// Page 0: left label white at 20sp, right label green at 16sp. Page 1 swaps these colors
		// and sizes; other values change nothing.
		switch (which) {
		case 0:
			titleText.setTextColor(this.getResources().getColor(R.color.green_52d27f));
			titleTextLeft.setTextColor(this.getResources().getColor(R.color.white));
			titleText.setTextSize(16);
			titleTextLeft.setTextSize(20);
			break;
		case 1:
			titleText.setTextColor(this.getResources().getColor(R.color.white));
			titleTextLeft.setTextColor(this.getResources().getColor(R.color.green_52d27f));
			titleText.setTextSize(20);
			titleTextLeft.setTextSize(16);
			break;
		}
	}
	
	/**
	 * 接收跳转到此activity的某些fragment返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result code of 1 from an activity started from here is passed on as this activity's
		// own result.
		if(resultCode == 1){
			setResult(1);
		}
		
	}

	private void initActionBar() {

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);

		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);

		// title_menu1 is reused as the share button, handled in onClick.
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.VISIBLE);
		((ImageView) mainActionBarView.findViewById(R.id.title_menu1)).setImageResource(R.drawable.bbs_shared);
		mainActionBarView.findViewById(R.id.title_menu1).setOnClickListener(this);
		
		titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("车友评论");
		
		titleTextLeft = (TextView) mainActionBarView.findViewById(R.id.title_textLeft);
		titleTextLeft.setVisibility(View.VISIBLE);
		titleTextLeft.setText("专家建议");
		
		// These starting styles hold only until initViews calls setTitleText.
		titleText.setTextColor(this.getResources().getColor(R.color.white));
		titleTextLeft.setTextColor(this.getResources().getColor(R.color.white_fefefe));
		
		titleText.setTextSize(20);
		titleTextLeft.setTextSize(18);
		
		titleText.setOnClickListener(this);
		titleTextLeft.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Sends no tagged requests of its own, so there is nothing to cancel.
	 */
	@Override
	public void cancleRequest() {}

	@Override
	public void onClick(View v) {
		
		// Label clicks only move the pager; onPageSelected then restyles the labels.
		switch(v.getId()){
		case R.id.title_text://车友评论
			pager.setCurrentItem(1);
			break;
		case R.id.title_menu1://分享按钮
			Bundle bundle = new Bundle();
			bundle.putString("content", title);
			bundle.putString("title", "【非故障】汽车的冤枉开支就是这么来的!");
			bundle.putInt("picId", R.drawable.shared);
			bundle.putString("type", "UserZhishiku02Share");
			// Same link format as the list screen's share button, built from id and id1.
			bundle.putString("url", CbbConfig.WAP_URL + "/zhishiku?userZhishiku02Id=" + id+"&zhishiku02Id="+id1);
			ActivityUtil.next(this, SharedActivity.class,
					bundle, 601, R.anim.abc_fade_in, R.anim.abc_fade_out);
			break;
		case R.id.title_textLeft://专家建议
			pager.setCurrentItem(0);
			break;	
		}
	}
}
