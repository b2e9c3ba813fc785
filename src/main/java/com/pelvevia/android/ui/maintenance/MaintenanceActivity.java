/*
 * Shows the user's maintenance records as a paged list, with pull-to-refresh, load-more and a
 * mileage summary, all fed by one POST request. getRecord sends the current page cursor, then on
 * success appends parsed records to list and the raw entries to array, so both stay index-aligned
 * for the adapter and the click handler. Refresh, or a returning screen with result code 2004,
 * discards list, array and page before requesting again. Load-more keeps them and sends the page
 * object returned by the previous response.
 */
package com.pelvevia.android.ui.maintenance;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.adapter.MaintenAdapter;
import com.pelvevia.android.entity.MainTenance;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceActivity extends BaseActivity implements
		CbbListView.IXListViewListener, View.OnClickListener, MaintenAdapter.MyItemCickListener {

	private View mainActionBarView;
	private CbbListView listView;
	
	private MaintenAdapter adapter;
	private List<MainTenance> list;
	/**
	 * Raw JSON of every loaded entry, kept in the same order as list so a list position also
	 * indexes this array.
	 */
	private JSONArray array;
	/**
	 * Paging cursor. It is null until the first request and is replaced by the server's page
	 * object after each successful response.
	 */
	private Page page;
	/**
	 * Set true by onRefresh and onActivityResult and false by onLoadMore; when true, getRecord
	 * starts over from an empty first page.
	 */
	private boolean isRefresh = false;
	private TextView maxMileage ,overMileage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintenance);
		this.initActionBar();
		this.initView();
		
		
		this.getRecord();
	}

	private void initView() {
		listView = (CbbListView) findViewById(R.id.mainten_list);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setEmptyView(findViewById(R.id.list_emptyView));
		findViewById(R.id.mainten_plan).setOnClickListener(this);
		maxMileage = (TextView) findViewById(R.id.mainten_max);
		overMileage = (TextView) findViewById(R.id.mainten_over);
	}
	
	/**
	 * Binds a new adapter to the current list instance, so it must run whenever list is replaced
	 * or the adapter would keep showing the old list.
	 */
	private void initDate(){
		adapter = new MaintenAdapter(getApplicationContext(), list);
		adapter.setCickListener(this);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Loads the maintenance records for the current page and appends them to the list.
	 */
	private void getRecord(){
		mDialog.show();
		
		// On the first call page is null, so this branch also runs then, starting with direction 1
		// and both ids at 0.
		if (page == null || isRefresh) {
			list = new ArrayList<MainTenance>();
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			array = new JSONArray();
			initDate();
		}
		String reqUrl = CbbConfig.BASE_URL + "/userCarBaoYangRecord/list";
		JSONObject param = new JSONObject();
		JSONObject pageObj = new JSONObject();
		try {
			pageObj.put("direction",page.getDirection());
			pageObj.put("maxId", page.getMaxId());
			pageObj.put("minId", page.getMinId());
			param.put("page", pageObj);
			// userId is sent only when a user is set; otherwise the request carries just the page
			// object.
			if (CbbConfig.user != null) {
				param.put("userId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("##"+param.toString());
		HttpUtil.RequestBack onBack  = new HttpUtil.RequestBack(){
			@Override
			public void onSuccess(JSONObject response) {
				
				// A missing statusCode defaults to 0 and takes the error branch, as does any value
				// other than 1.
				if (response.optInt("statusCode", 0) == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray pageArray = data.optJSONArray("recordVoList");
						List<MainTenance> temp = new ArrayList<MainTenance>();
						for (int i = 0; i < pageArray.length(); i++) {
							// Only the nested baoYangRecord object is mapped to MainTenance, while
							// the whole entry goes into array for the detail screen.
							MainTenance tenance = _mapper.readValue(pageArray.optJSONObject(i).optJSONObject("baoYangRecord").toString(), MainTenance.class);
							temp.add(tenance);
							array.put(pageArray.optJSONObject(i));
						}
						list.addAll(temp);
						
						JSONObject pageObject = data.optJSONObject("page");
						page = _mapper.readValue(pageObject.toString(), Page.class);
	
						// A short page marks the end of the data. If pageSize were 10, a reply
						// with 7 records would disable load-more and a reply with 10 would keep it
						// on.
						if (temp.size() < CbbConfig.pageSize) {
							listView.setPullLoadEnable(false);
						}else{
							listView.setPullLoadEnable(true);
						}
						adapter.notifyDataSetChanged();
						listView.stopLoadMore();
						listView.stopRefresh();
						listView.setRefreshTime(Utility.getStringDate());
						
						// optInt returns 0 for missing keys, so absent mileage values show as 0.
						int max = data.optInt("maxMileage");
						int now = data.optInt("mileage");
						maxMileage.setText(String.valueOf(max));
						// The sign picks the prefix and the absolute value follows it. For
						// example, max 5000 and mileage 3200 give over 1800, which takes the first
						// prefix and shows 1800. Mileage 5300 gives -300, which takes the second
						// prefix and shows 300. Zero also takes the second prefix.
						int over = max-now;
						String text = over>0?"剩余":"超过";
						text += Math.abs( over );
						overMileage.setText(String.valueOf(text));
						
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					listView.stopLoadMore();
					listView.stopRefresh();
					// A blank or whitespace-only error description falls back to the generic
					// network message.
					String errMsg = response.optString("errorDesp","");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					}else{
						toast("网络错误");
					}
				}
				// Reached after both branches, including when parsing exceptions were caught, so
				// the dialog shown at the start is closed.
				mDialog.dismiss();
			}

			@Override
			public void onError() {
				listView.stopLoadMore();
				listView.stopRefresh();
				mDialog.dismiss();
			}
			
		};
		// The "getMaintenance" tag is what cancleRequest uses to cancel this request.
		HttpUtil.newJsonRequest(this, com.android.volley.Request.Method.POST, reqUrl, param, onBack , "getMaintenance");
		
	}


	private void initActionBar() {
		// Display Custom View
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));
		// Inflate the custom view
		mainActionBarView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);
		this.getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(
				View.VISIBLE);
		// menu
		mainActionBarView.findViewById(R.id.title_menu).setVisibility(
				View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu).setOnClickListener(this);
		((TextView) mainActionBarView.findViewById(R.id.title_textsRight))
				.setVisibility(View.GONE);
		TextView titleText = (TextView) mainActionBarView
				.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("保养记录");

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd and onPause in onPause so analytics time this page while it is
		// visible.
		MobclickAgent.onPageStart("保养记录页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("保养记录页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		getRecord();
	}

	@Override
	public void onLoadMore() {
		// Keeps the loaded data and sends the cursor from the last response, so new records are
		// appended.
		isRefresh = false;
		getRecord();
	}
	@Override
	public void onClickItem(int position) {

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2004 triggers a full reload from the first page; other results leave
		// the list as it is.
		if (resultCode == 2004) {
			isRefresh = true;
			getRecord();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_menu:
			Intent intent = new Intent();
			intent.setClass(MaintenanceActivity.this, MaintenancePostsActivity.class);
			startActivityForResult(intent, 2003);
			break;
		}
	}

	@Override
	public void click(int position) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// An entry with at least one image opens the photo detail screen; a null or empty image
		// list opens the plain one.
		if (list.get(position).getImages() != null
				&& list.get(position).getImages().size() != 0) {
			intent.setClass(MaintenanceActivity.this,
					MaintenanceDetailPhotoActivity.class);
		} else {
			intent.setClass(MaintenanceActivity.this,
					MaintenanceDetailActivity.class);
		}
		// The detail screen receives the raw JSON of the entry at this position; array keeps
		// every page loaded, in the order of list.
		bundle.putString("data", array.optString(position));
		intent.putExtras(bundle);
		this.startActivityForResult(intent, 2004);
	
	}
	@Override
	public void cancleRequest() {
		// Cancels every queued request with the tag used in getRecord.
		CbbConfig.requestQueue.cancelAll("getMaintenance");
	}
}
