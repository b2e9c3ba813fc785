/*
 * Displays the user agreement: it inflates a static layout, sets the action-bar title, and records
 * page start and end with MobclickAgent in onResume and onPause.
 */
package com.pelvevia.android.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * 类: FragmentProtocal.java <br/>
 * 功能：用户协议
 */
public class FragmentProtocal extends BaseFragment implements View.OnClickListener {
	public static FragmentProtocal newInstance() {
		FragmentProtocal f = new FragmentProtocal();
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Nothing in this layout is wired or kept, so the view is only returned.
		View contenView = inflater.inflate(R.layout.fragment_protocal, null);
		intActionBar();
		return contenView;
	}
	
	public void intActionBar() {
		View customView = getSherlockActivity().getSupportActionBar().getCustomView();
		TextView titlebarText = (TextView) customView.findViewById(R.id.title_text);
		titlebarText.setText("用户协议");
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("用户协议页面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("用户协议页面");
	}
	
	/**
	 * Required by View.OnClickListener; no view in this fragment registers it as a listener, so it
	 * does nothing.
	 */
	@Override
	public void onClick(View v) {
		
	}

}
