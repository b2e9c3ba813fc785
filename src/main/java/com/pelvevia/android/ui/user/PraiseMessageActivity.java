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
import com.pelvevia.android.adapter.PraiseMsgAdapter;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.bbs.BbsMessageActivity;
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
 * 赞过我的
 * 
 */
public class PraiseMessageActivity extends BaseActivity implements CbbListView.IXListViewListener,AdapterView.OnItemClickListener{
	/**
	 * Praise list, paged 10 at a time by maxId and minId; pull-to-refresh starts again from the
	 * first page.
	 */
	private PraiseMsgAdapter adapter;
	private CbbListView listView;
	/**
	 * Each entry is the raw JSON text of one item; the adapter's getItem returns an object with
	 * optLong.
	 */
	private List<String> listData;
	private Page page;
	private boolean isRefresh = false;// 是否刷新

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initActionBar();
		initView();
		listView.showLoadingView();
		getListdata();
	}

	private void initView() {
		listView = (CbbListView) findViewById(R.id.list);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);//上拉加载更多
		listView.setPullRefreshEnable(true);//下拉刷新
		listView.initEmptyView(this);
		listView.setEmptyOnClickListener(this);
	}
	/**
	 * 初始化listview
	 */
	private void showList() {
		adapter = new PraiseMsgAdapter(getApplicationContext(), listData);
		listView.setAdapter(adapter);		
		listView.setOnItemClickListener(this);
	}

	/**
	 * 加载帖子列表
	 */
	private void getListdata() {
		// A first load or a refresh resets paging and clears the list. Load-more keeps the page
		// the server returned last time.
		if(page == null || isRefresh) {
			// Without a connection a refresh shows the fault view and the current page state is
			// left untouched.
			if(!netWorkStates) {
				listView.showFaultView();
				return;
			}
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			if(listData == null) {
				listData = new ArrayList<String>();
				// The adapter is built once around this list, so later loads change the list in
				// place and call notifyDataSetChanged.
				showList();
			} else {
				listData.clear();
				adapter.notifyDataSetChanged();
			}
			// Drops any in-flight page request so an older response cannot add items to the list
			// that was just cleared.
			CbbConfig.requestQueue.cancelAll("getUnreadList");
		}
		String reqUrl = CbbConfig.BASE_URL + "/bbsTopic/praiseTopicList";
		JSONObject param = new JSONObject();
		JSONObject pageObj = new JSONObject();
		try {
			pageObj.put("direction", page.getDirection());
			pageObj.put("maxId", page.getMaxId());
			pageObj.put("minId", page.getMinId());
			param.put("page", pageObj);
			param.put("limit", 10);
			if(CbbConfig.user != null) {
				param.put("userId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(reqUrl);
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if(statusCode == 1) {
					try {
						JSONObject data=response.optJSONObject("data");
						// data is read without a null check; a null data throws and the catch
						// below ignores it, only stopping the loading view.
						JSONArray array = data.optJSONArray("praiseListVos");
						if(array != null) {
							for (int i = 0; i < array.length(); i++) {	
								listData.add(array.optString(i));
							}
						}
						// Result code 2 matches the request code NewMsgActivity uses for this
						// screen; NewMsgActivity ignores it.
						setResult(2);
						JSONObject page = data.optJSONObject("page");
						int size = array != null ? array.length()
								: 0;
						// Fewer than 10 items means there is no further page, so load-more is
						// turned off. The all-zero ids tell a first page from a later one.
						if (size < 10) {
							listView.setPullLoadEnable(false);
							if (PraiseMessageActivity.this.page.getMinId() == 0
									&& PraiseMessageActivity.this.page.getMaxId() == 0) {
								// 下拉刷新数据为空
							} else {
								// 上拉加载数据为空
								listView.setLoadMoreDone();
							}
						} else {
							listView.setPullLoadEnable(true);
							listView.stopLoadMore();
						}
						// The page cursor comes from the response and drives the next load-more
						// request.
						PraiseMessageActivity.this.page = _mapper.readValue(page.toString(), Page.class);
						adapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.setRefreshTime(Utility.getStringDate());
					} catch (Exception e) {
					
					}
					listView.stopLoadingView();
				} else {
					String errMsg = response.optString("errorDesp", "");
					if(!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
						listView.stopLoadingView();
					} else {
						if(isRefresh) {
							listView.showServerFaultView();
						} else {
							listView.setLoadMoreFault();
						}
					}
				}
			}

			@Override
			public void onError(VolleyError ve) {
				if(ve.networkResponse != null) {
					listView.showServerFaultView();
				} else {
					if(isRefresh || listData.isEmpty()) {
						listView.showFaultView();
					} else {
						listView.setLoadMoreFault();
					}
				}
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack,
				"getUnreadList");
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		
		mainActionBarView.findViewById(R.id.return_main).setVisibility(
				View.VISIBLE);
		TextView titleText = (TextView) mainActionBarView
				.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("赞过我的");
	}

	// 友盟
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("赞过我的");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("赞过我的");
		MobclickAgent.onPause(this);

	}

	@Override
	public void onClickItem(int postion) {
		
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		getListdata();
	}

	@Override
	public void onLoadMore() {
		isRefresh = false;
		getListdata();
	}

	@Override
	public void onEmptyClick() {
		if(netWorkStates) {
			listView.showLoadingView();
			isRefresh = true;
			getListdata();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent=new Intent();
		intent.setClass(this, BbsMessageActivity.class);
		// List positions count header views, so the header count is taken off to get the adapter
		// index.
		intent.putExtra("topicId", adapter.getItem(position-listView.getHeaderViewsCount()).optLong("topicId"));
		intent.putExtra("position", position-listView.getHeaderViewsCount());
		startActivity(intent);
	}
	@Override
	public void cancleRequest() {
		CbbConfig.requestQueue.cancelAll("getUnreadList");
	}
}
