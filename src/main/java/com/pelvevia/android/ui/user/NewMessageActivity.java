/*
 * Lists the latest replies to the user's topics or diary entries, chosen by the "isRecord" extra,
 * and opens the matching detail screen when a row is tapped. Refresh, load-more and the empty-view
 * click set isRefresh and call getListdata. On a refresh, getListdata resets the Page cursor and
 * clears the list; it then posts the cursor to the reply-list endpoint and appends each returned
 * item to listData as raw JSON text. Each successful load also sets this activity's result code to
 * 1 for diary replies or 0 for topic replies.
 */
package com.pelvevia.android.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.NewMsgAdapter;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.bbs.BbsMessageActivity;
import com.pelvevia.android.ui.record.RecordReplyDetailActivity;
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

/**
 * 最新回复信息列表
 */
public class NewMessageActivity extends BaseActivity implements CbbListView.IXListViewListener,AdapterView.OnItemClickListener{
	
	private CbbListView listView;
	private NewMsgAdapter adapter;
	/**
	 * Each entry is one reply as JSON text; the click handler reads the tapped item back through
	 * adapter.getItem and takes its nested reply object.
	 */
	private List<String> listData;
	private Page page;
	private boolean isRefresh = false;
	/**
	 * Selects the endpoint, title, analytics page name, result code and the detail screen opened
	 * on a tap.
	 */
	private boolean isRecord;//是否是日志回复，false：不是 ， true：是日志回复			

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		isRecord = getIntent().getBooleanExtra("isRecord", false);
		
		initActionBar();
		initView();
		listView.showLoadingView();
		// isRefresh is still false here, but page is null, so getListdata still builds the cursor
		// and the list on this first call.
		getListdata();
	}
	
	// 初始化对象
	private void initView(){
		listView = (CbbListView) findViewById(R.id.list);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		// 初始化空白页面
		listView.initEmptyView(this);
		listView.setEmptyOnClickListener(this);
	}

	private void showList(){
		// The activity listens for row taps here; the adapter is given the same list and isRecord.
		adapter = new NewMsgAdapter(getApplicationContext(), listData , isRecord);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	// 获取最新回复的列表
	private void getListdata(){

		// A refresh, or the first call while page is null, starts from scratch; load-more keeps
		// the cursor from the last response.
		if(page == null || isRefresh){
			if(!netWorkStates){// 网络连接错误
				listView.showFaultView();
				return;
			}

			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);

			if(listData == null){
				listData = new ArrayList<String>();
				showList();
			}else{
				listData.clear();
				adapter.notifyDataSetChanged();
			}
			// Drops any reply-list request still pending, so an older reply does not land in the
			// list that was just cleared.
			CbbConfig.requestQueue.cancelAll("getUnreadList");
		}
		String reqUrl = CbbConfig.BASE_URL + "/userMessage/bbsReplyList";//获取话题回复列表
		if(isRecord){
			reqUrl = CbbConfig.BASE_URL + "/userMessage/recordReplyList";//获取日志回复列表
		}
		JSONObject param = new JSONObject();
		JSONObject pageObj = new JSONObject();
		try {
			pageObj.put("direction", page.getDirection());
			pageObj.put("maxId", page.getMaxId());
			pageObj.put("minId", page.getMinId());

			param.put("page", pageObj);
			param.put("limit", 10);
			if(CbbConfig.user != null){
				param.put("userId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		sPrint(reqUrl);
		sPrint(param.toString());

		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {// 回调方法

			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if(statusCode == 1){ // 获取成功
					try{
						JSONObject data = response.optJSONObject("data");
						JSONArray array = data.optJSONArray("userMessages");
						// A missing userMessages array adds nothing and counts as 0 rows in the
						// page-size check below.
						if(array != null){
							for(int i=0;i<array.length();i++){
								listData.add(array.optString(i));
							}
						}
						// Set on each successful load, so once a load has succeeded the caller
						// gets 1 for diary replies or 0 for topic replies.
						if(isRecord){
							setResult(1);
						}else{
							setResult(0);
						}
						JSONObject pageObject = data.optJSONObject("page");
						// Fewer than 10 rows ends paging; the done footer appears only when the
						// request cursor was past the first page. Example: a first page of 3 rows
						// just disables load-more.
						if((array != null ?array.length() : 0) < 10){
							listView.setPullLoadEnable(false);
							if(page.getMinId() != 0 || page.getMaxId()!=0){
								listView.setLoadMoreDone();
							}
						}else{
							listView.setPullLoadEnable(true);
							listView.stopLoadMore();
						}

						// The returned page becomes the cursor for the next load-more; it is read
						// after the check above, which needs the request cursor.
						page = _mapper.readValue(pageObject.toString(), Page.class);
						adapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.setRefreshTime(Utility.getStringDate());

					}catch(Exception e){
					}


					listView.stopLoadingView();
				}else{// 返回失败
					String errMsg = response.optString("errorDesp", "");
					if(!TextUtils.isEmpty(errMsg.trim())){
						toast(errMsg);
						listView.stopLoadingView();
					}else{
						if(isRefresh){
							listView.showServerFaultView();
						}else{
							listView.setLoadMoreFault();
						}
					}
				}
			}

			@Override
			public void onError(VolleyError ve) {// 网络错误
				if(ve.networkResponse != null){
					// 服务器处理错误
					listView.showServerFaultView();
				}else{
					// Without a response, an empty list gets the full fault view even on
					// load-more, because there are no rows to show a footer under.
					if(isRefresh || listData.isEmpty()){
						listView.showFaultView();
					}else{
						listView.setLoadMoreFault();
					}
				}
			}
		};

		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack , "getUnreadList");

	}

	/**
	 * 设置action bar
	 */
	private void initActionBar(){
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		LayoutInflater inflator = LayoutInflater.from(this);
		View mainActionBarView = inflator.inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);

		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);

		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		if(isRecord){
			titleText.setText("日记回复");
		}else{
			titleText.setText("话题回复");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isRecord){
			MobclickAgent.onPageStart("日记回复");
		}else{
			MobclickAgent.onPageStart("话题回复");
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(isRecord){
			MobclickAgent.onPageEnd("日记回复");
		}else{
			MobclickAgent.onPageEnd("话题回复");
		}
		MobclickAgent.onPause(this);
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		isRefresh = true;
		getListdata();
	}

	// 上拉加载更多
	@Override
	public void onLoadMore() {
		isRefresh = false;
		getListdata();
	}

	// 空白页面点击时相应的操作
	@Override
	public void onEmptyClick() {
		if(netWorkStates){
			listView.showLoadingView();
			isRefresh = true;
			getListdata();
		}
	}

	// 普通的IXListView被点击
	@Override
	public void onClickItem(int position) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//判断是日记回复还是话题回复
		if(isRecord){//跳到对应的日记详情页面
			Intent intent = new Intent();
			intent.setClass(this, RecordReplyDetailActivity.class);
			// The list position counts header views, so the header count is subtracted to index
			// the adapter; with one header, position 3 reads item 2. Diary replies open with
			// request code 2, while topic replies start without a result and also pass that item
			// index.
			intent.putExtra("recordId", adapter.getItem(position-listView.getHeaderViewsCount()).optJSONObject("recordReply").optLong("recordId"));
			startActivityForResult(intent, 2);
		}else{//跳到对应的话题详情页面
			Intent intent = new Intent();
			intent.setClass(this, BbsMessageActivity.class);
			intent.putExtra("topicId", adapter.getItem(position-listView.getHeaderViewsCount()).optJSONObject("bbsReply").optLong("topicId"));
			intent.putExtra("position", position-listView.getHeaderViewsCount());
			startActivity(intent);
		}

	}

	@Override
	public void cancleRequest() {
		// Uses the same tag as the list request, so it cancels any pending reply-list load.
		CbbConfig.requestQueue.cancelAll("getUnreadList");
	}
}
