package com.pelvevia.android.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.SystemMsgAdapter;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseActivity;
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
 * 系统消息
 * 
 */
public class SystemMessageActivity extends BaseActivity implements CbbListView.IXListViewListener,AdapterView.OnItemClickListener{
	/**
	 * System message list, paged 10 at a time the same way as the praise list; tapping an item
	 * does nothing.
	 */
	private SystemMsgAdapter adapter;
	private CbbListView listView;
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
		adapter = new SystemMsgAdapter(getApplicationContext(), listData);
		listView.setAdapter(adapter);		
		listView.setOnItemClickListener(this);
	}

	/**
	 * 加载系统消息列表
	 */
	private void getListdata() {
		// A first load or a refresh resets paging and clears the list; load-more goes on from the
		// page the server returned.
		if(page == null || isRefresh) {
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
				// The adapter wraps this list, so every later load edits the same list and then
				// calls notifyDataSetChanged.
				showList();
			} else {
				listData.clear();
				adapter.notifyDataSetChanged();
			}
			// Cancels earlier requests with this tag so a stale page cannot land in the list that
			// was just cleared.
			CbbConfig.requestQueue.cancelAll("getSystemMsgList");
		}
		String reqUrl = CbbConfig.BASE_URL + "/systemMessages/list";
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
						// A null data throws here, and the empty catch below swallows it; the
						// loading view is still stopped afterwards.
						JSONArray array = data.optJSONArray("systemMessagesVos");
						if(array != null) {
							for (int i = 0; i < array.length(); i++) {	
								listData.add(array.optString(i));
							}
						}
						// Result code 3 matches this screen's request code in NewMsgActivity,
						// whose result handling has no case for 3.
						setResult(3);
						JSONObject page = data.optJSONObject("page");
						int size = array != null ? array.length()
								: 0;
						// Under 10 items means the last page was reached. With the cursor still at
						// the zero ids nothing more is done, otherwise the footer shows that
						// everything is loaded.
						if (size < 10) {
							listView.setPullLoadEnable(false);
							if (SystemMessageActivity.this.page.getMinId() == 0
									&& SystemMessageActivity.this.page.getMaxId() == 0) {
								// 下拉刷新数据为空
							} else {
								// 上拉加载数据为空
								listView.setLoadMoreDone();
							}
						} else {
							listView.setPullLoadEnable(true);
							listView.stopLoadMore();
						}
						// The server's page object replaces the cursor for the next load-more. If
						// parsing fails, the old cursor is kept.
						SystemMessageActivity.this.page = _mapper.readValue(page.toString(), Page.class);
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
						// With no error text, a failed refresh shows a full-page fault, while a
						// failed load-more marks only the footer.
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
				"getSystemMsgList");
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
		titleText.setText("系统消息");
	}

	// 友盟
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("系统消息");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("系统消息");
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
	}
	
	
	@Override
	public void cancleRequest() {
		// Must match the tag given to newJsonRequest in getListdata.
		CbbConfig.requestQueue.cancelAll("getSystemMsgList");
	}
}
