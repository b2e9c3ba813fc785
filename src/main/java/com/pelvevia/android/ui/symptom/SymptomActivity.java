/*
 * Shows a pull-to-refresh list of items fetched by POST from "/symptom/getSymptomList", five rows
 * per request, and lets each row open a detail screen or a share screen. Every load goes through
 * getListdata: a refresh (or the first call) resets the page cursor and clears listData, while a
 * load-more reuses the Page the server returned last time. The success callback appends each
 * returned array element to listData as a string and replaces page with the server's page object.
 * A broadcast receiver adds one to a row's "replyNum" when told a row position.
 */
package com.pelvevia.android.ui.symptom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.SymptomAdapter;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.shared.SharedActivity;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymptomActivity extends BaseActivity implements CbbListView.IXListViewListener,  SymptomAdapter.MyItemClickListener {

	/**
	 * listView 控件
	 */
	private CbbListView listView;
	/**
	 * 返回数据集合
	 */
	private List<String> listData;
	/**
	 * adapter
	 */
	private SymptomAdapter adapter;
	
	/**
	 * page
	 */
	private Page page;

	/**
	 * 是否是刷新列表，true：刷新，false：加载更多
	 */
	private boolean isRefresh = true;
	
	/**
	 * Registered in initView and unregistered in onDestroy; it bumps the reply count of one row.
	 */
	private MyBroadCastReceiver broadCastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores this activity's default display in the shared static CbbConfig before the layout
		// is inflated.
		CbbConfig.display = getWindowManager().getDefaultDisplay();
		setContentView(R.layout.activity_symptom);
		
		// Order matters: getListdata uses listView and adapter, which only initView creates.
		initActionBar();
		initView();
		getListdata();
	}

	private void initView() {
		listView = (CbbListView) findViewById(R.id.sysmptom_list);
		listView.setXListViewListener(this);
		// Load-more stays off until a reply brings a full page of 5 rows, when onSuccess turns it
		// on.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		// A click on the empty or fault view comes back through onEmptyClick.
		listView.initEmptyView(this);
		listView.setEmptyOnClickListener(this);
		listData = new ArrayList<String>();
				
	    adapter = new SymptomAdapter(this, listData);
	    adapter.setItemClickListener(this);
		listView.setAdapter(adapter);
		
		broadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SymptomActivity");
		// The receiver must be unregistered in onDestroy, which happens only while
		// broadCastReceiver is non-null.
		SymptomActivity.this.registerReceiver(broadCastReceiver, filter);
	}
	
	/**
	 * 获取非故障列表数据
	 */
	private void getListdata() {
		
		// page is null only before the first request, so the first call always resets, whatever
		// isRefresh holds.
		if(page==null || isRefresh){
			// netWorkStates is inherited from BaseActivity; when offline, a refresh shows the
			// fault view and sends nothing. A load-more skips this check.
			if(!netWorkStates){
				listView.showFaultView();
				return;
			}
			// initView already creates listData, so normally the else branch runs and the old rows
			// are cleared.
			if(listData == null){
				listData = new ArrayList<String>();
				adapter.setDataList(listData);
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
			}else{
				listData.clear();
			}
			// Both ids at 0 mark a first-page request; onSuccess reads nonzero ids as a request
			// for a later page.
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			listView.showLoadingView();
			// This cancels requests tagged "getSymptomList", the tag this screen gives its own
			// request, so a load-more still in flight is cancelled by a refresh.
			CbbConfig.requestQueue.cancelAll("getSymptomList");
		}
    	String reqUrl = CbbConfig.BASE_URL + "/symptom/getSymptomList";
    		
    	JSONObject param = new JSONObject();
    	JSONObject pageObj = new JSONObject();
    	
    	// A JSONException is only printed, and the request still goes out with whatever fields
    	// were put.
    	try {
    		pageObj.put("direction", page.getDirection());
    		pageObj.put("maxId", page.getMaxId());
    		pageObj.put("minId", page.getMinId());
			
    		param.put("page", pageObj);
			// Five rows are requested; a reply of fewer than 5 is the last page.
			param.put("limit", 5);
			// CbbConfig.user must be set before this screen loads, or this line throws.
			param.put("userId", CbbConfig.user.getUserId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	
		sPrint(reqUrl);
		sPrint(param.toString());

		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				// A missing statusCode reads as 0 and takes the error branch.
				int statusCode = response.optInt("statusCode", 0);

				if (statusCode == 1) {

					try {
						JSONObject data = response.optJSONObject("data");
						if (data != null) {
							// Each element is stored through optString, so object elements are
							// kept as their JSON text.
							JSONArray array = data.optJSONArray("userZhishiku02List");
							if (array != null) {
								for (int i = 0; i < array.length(); i++) {
									listData.add(array.optString(i));
								}
							}
							
							JSONObject pageObject = data.optJSONObject("page");
							// page still holds the request's cursor here. Example: 3 rows on a
							// first request (ids 0) only turns load-more off; 3 rows on a later
							// request also shows the "no more" footer.
							int length = array!= null?array.length():0;
							if(length < 5){
								//服务器数据不足一页，则不显示加载更多控件
								listView.setPullLoadEnable(false);
								if (page.getMinId() != 0
										|| page.getMaxId() != 0) {
									//加载提示控件————底部提示“没有更多”
									listView.setLoadMoreDone();
								}
							}else{
								//底部还有数据可加载
								listView.setPullLoadEnable(true);
								// 正在加载控件消失
								listView.stopLoadMore();
							}
							
							// The server's page becomes the cursor for the next load-more. Without
							// a "page" object, toString throws and the empty catch skips
							// notifyDataSetChanged and stopRefresh.
							page = _mapper.readValue(
									pageObject.toString(), Page.class);
							
							adapter.notifyDataSetChanged();
						}
						listView.stopRefresh();
						//设置当前刷新时间
						listView.setRefreshTime(Utility.getStringDate());
						
					} catch (Exception e) {
					}

					// Runs after parsing whether or not the try block finished.
					listView.stopLoadingView();

				} else {
					// A non-blank server message is shown as a toast; with none, the fault view
					// depends on whether this was a refresh or a load-more.
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						// 提示从后台返回的错误信息
						toast(errMsg);
						listView.stopLoadingView();
					} else {
						//自定义的错误提示页面
						if(isRefresh){
							//首次加载数据失败提示
							listView.showServerFaultView();
						}else{
							//加载更多数据失败提示
							listView.setLoadMoreFault();
						}
					}

				}
			}

			@Override
			public void onError(VolleyError ve) {
				//区别是请求服务器失败还是网络不可用
				if(ve.networkResponse != null){
					listView.showServerFaultView();
				}else{
					if(isRefresh){
						//首次加载数据失败提示
						listView.showFaultView();
					}else{
						//加载更多数据失败提示
						listView.setLoadMoreFault();
					}
				}
			}
		};

		// 1 为 POST 请求
		HttpUtil.newJsonRequest(this, 1, reqUrl, param, onBack, "getSymptomList");
	}

	/**
	 * 点击空白提示页面重新加载数据
	 */
	@Override
	public void onEmptyClick() {
		// When offline the click does nothing and the fault view stays.
		if(netWorkStates){
			listView.showLoadingView();
			isRefresh = true;
			getListdata();
		}
	}
	
	/**
	 * 初始化actionbar
	 */
	private void initActionBar() {

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("非故障");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the onPageEnd call in onPause.
		MobclickAgent.onPageStart("非故障页面");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("非故障页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void cancleRequest() {
		// Uses the same tag that getListdata gives its request.
		CbbConfig.requestQueue.cancelAll("getSymptomList");
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		getListdata();
	}

	@Override
	public void onLoadMore() {
		// isRefresh false keeps page, so getListdata asks for the rows after the last reply and
		// appends them.
		isRefresh = false;
		getListdata();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(broadCastReceiver!= null){
			SymptomActivity.this.unregisterReceiver(broadCastReceiver);
		}
	}

	@Override
	public void onClickItem(int position) {
	}

	@Override
	public void onItemClick(View v, int id, int id1, int position, String title) {
		// The advice and reply buttons open the same detail screen; only "index" differs (0 or 1),
		// choosing its starting tab.
		switch (v.getId()) {
		case R.id.symptomItem_adviceBtn://专家建议按钮
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, SymptomDetailActivity.class);
			Bundle bd = new Bundle(); 
			bd.putInt("id", id);
			bd.putInt("id1", id1);
			bd.putInt("index", 0);
			bd.putInt("position", position);
			bd.putString("title", title);
			intent.putExtras(bd);
			// Both detail buttons use request code 5.
			startActivityForResult(intent, 5);
			break;
		case R.id.symptomItem_replyBtn://车友评论按钮
			Intent intent1 = new Intent();
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.setClass(this, SymptomDetailActivity.class);
			Bundle bd1 = new Bundle(); 
			bd1.putInt("id", id);
			bd1.putInt("id1", id1);
			bd1.putInt("index", 1);
			bd1.putInt("position", position);
			bd1.putString("title", title);
			intent1.putExtras(bd1);
			startActivityForResult(intent1, 5);
			break;
		case R.id.symptomItem_sharedBtn://分享按钮
			Bundle bundle = new Bundle();
			bundle.putString("content", title);
			bundle.putString("title", "【非故障】汽车的冤枉开支就是这么来的!");
			bundle.putInt("picId", R.drawable.shared);
			bundle.putString("type", "UserZhishiku02Share");
			// The share link carries both row ids, id and id1, as query parameters.
			bundle.putString("url", CbbConfig.WAP_URL + "/zhishiku?userZhishiku02Id=" + id+"&zhishiku02Id="+id1);
			ActivityUtil.next(SymptomActivity.this, SharedActivity.class,
					bundle, 601, R.anim.abc_fade_in, R.anim.abc_fade_out);
			break;
		}
	}
	
	
	/**
	 * Updates one row's reply count from a broadcast carrying a "position" extra.
	 */
	class MyBroadCastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0, so the first row is updated.
			int position = intent.getIntExtra("position", 0);
			// Out-of-range positions, such as one taken before a refresh shortened the list, are
			// ignored.
			if (listData == null || position < 0 || position >= listData.size()) {
				return;
			}
			JSONObject item = adapter.getItem(position);
			if (item == null) {
				return;
			}
			
			try {
				// A missing "replyNum" reads as 0 and becomes 1.
				item.put("replyNum", item.optInt("replyNum") + 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The updated JSON text replaces the old string at the same index, so row order is
			// kept.
			listData.remove(position);
			listData.add(position, item.toString());
			adapter.setDataList(listData);
			adapter.notifyDataSetChanged();
		}
	}
}
