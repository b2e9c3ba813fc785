/*
 * Hosts the Q&A tab: it inflates its layout, retitles the activity's shared custom action bar to
 * "问答", and reports page start and end to analytics on resume and pause.
 */
package com.pelvevia.android.ui.frame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * Description :  问答模块
 */
public class FragmentQuestion extends BaseFragment{
	/**
	 * Each newInstance call overwrites this field, so it holds only the most recently created
	 * fragment.
	 */
	public static FragmentQuestion fragment;
	
	public static FragmentQuestion newInstance(){
		fragment = new FragmentQuestion();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contenView = inflater.inflate(R.layout.fragment_question, null);
		intActionBar();
		return contenView;
	}

	/**
	 * 设置标题栏文字
	 */
	public void intActionBar()
	{
		// Assumes the host activity has already set a custom action bar view that contains
		// title_text.
		ActionBar bar = this.getSherlockActivity().getSupportActionBar();
		View mainActionBarView = bar.getCustomView();
		TextView titleName = (TextView)mainActionBarView.findViewById(R.id.title_text);
		titleName.setText("问答");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("问答页面"); //统计页面
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("问答页面"); //统计页面
	}

}
