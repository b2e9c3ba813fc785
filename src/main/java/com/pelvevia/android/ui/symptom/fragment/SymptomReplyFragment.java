/*
 * Shows a web comment page for one entry and lets the user open a reply screen from it.
 * onCreateView reads the "id", "id1" and "position" arguments before initView builds the page URL
 * from id and id1. The WebViewClient drives MyEmptyView: it shows the loading view when a page
 * starts, the fault view on an error (setting isError), and stops loading on finish only if no
 * error was seen. Tapping the empty view, or getting result 1 back from the reply screen, clears
 * isError and reloads. Result 1 also passes position on to the hosting activity.
 */
package com.pelvevia.android.ui.symptom.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.symptom.SymptomPotsActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.umeng.analytics.MobclickAgent;

public class SymptomReplyFragment extends BaseFragment implements CbbListView.IXListViewListener, View.OnClickListener {

	private View contentView;
	/**
	 * newInstance overwrites this static field on every call, so it only refers to the most
	 * recently created fragment.
	 */
	public static SymptomReplyFragment fragment;
	private RelativeLayout view;
	private WebView webView;
	private String title,url;
	private int id,id1,position;
	/**
	 * Set by onReceivedError and cleared only just before a reload. onPageFinished still fires
	 * after an error, and this flag keeps it from hiding the fault view.
	 */
	private boolean isError;
	private MyEmptyView myEmptyView;
	public static SymptomReplyFragment newInstance() {
		fragment = new SymptomReplyFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_symptom_reply, null);
		// getArguments must be non-null, and newInstance does not set any arguments, so the caller
		// has to call setArguments. A missing int key reads as 0.
		id=getArguments().getInt("id");
		id1=getArguments().getInt("id1");
		position=getArguments().getInt("position");
		initView();
		return contentView;
	}
	/**
	 * 初始化视图
	 */
	
	private void initView() {
		contentView.findViewById(R.id.symptomReplyBtn).setOnClickListener(this);
		myEmptyView = (MyEmptyView)contentView.findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		webView=(WebView)contentView.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// For example, id 12 and id1 34 load WAP_URL +
		// "/zhishiku/comment?userZhishiku02Id=12&zhishiku02Id=34".
		webView.loadUrl(CbbConfig.WAP_URL + "/zhishiku/comment?userZhishiku02Id="
				+ id +"&zhishiku02Id="+ id1);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
			 // Loading each link in this same WebView and returning true keeps navigation inside
			 // the fragment instead of handing it to another app.
			 view.loadUrl(url);
			 return true;
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(!isError){
					myEmptyView.stopLoadingView();
				}
			}
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				myEmptyView.showLoadingView();
			}
			 
			public void onReceivedError(WebView view,
					int errorCode, String description, String failingUrl) {
				isError=true;
				myEmptyView.showFaultView();
			}
			 
			});
		
	}

	@Override
	public void onEmptyClick() {
		// Clearing the flag before the reload lets onPageFinished stop the loading view again,
		// unless a new error arrives.
		isError=false;
		webView.reload();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("假故障评论详情页面"); 
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("假故障评论详情页面"); 
	}

	

	

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}
	
	@Override
	public void onClickItem(int position) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 from the reply screen, started with request code 5, means a reply was
		// posted. The page is reloaded and position is returned with code 1 so the caller knows
		// which row changed.
		if (resultCode == 1) {
			isError=false;
			webView.reload();
			Intent intent = new Intent();
			intent.putExtra("position", position);
			getSherlockActivity().setResult(1, intent);
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.symptomReplyBtn:
			Bundle bd = new Bundle();
			// The reply screen receives id1 under the key "id", not this fragment's id.
			bd.putInt("id", this.id1);
			bd.putInt("position", position);
			Intent intent = new Intent(getSherlockActivity(), SymptomPotsActivity.class);
			intent.putExtras(bd);
			startActivityForResult(intent, 5);
			break;

		default:
			break;
		}
	}


}
